// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// the points of a line. Only the points are kept; the look (color, width, pattern, ...) is
// accepted and dropped, since nothing is drawn.
package com.google.android.gms.maps.model

class PolylineOptions {
    internal val points = mutableListOf<LatLng>()

    fun add(vararg points: LatLng) = apply { this.points.addAll(points) }

    fun addAll(points: Iterable<LatLng>) = apply { this.points.addAll(points) }

    fun color(color: Int) = this

    fun width(width: Float) = this

    fun pattern(pattern: List<PatternItem>?) = this

    fun geodesic(geodesic: Boolean) = this

    fun jointType(jointType: Int) = this
}
