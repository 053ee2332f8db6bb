/*
 * Holds one parsed place suggestion: its display text and coordinates, which may be NaN.
 */
package com.example.dwd.network

data class SearchResult(
    val title: String,
    val address: String,
    val lat: Double,
    val lng: Double
)
