// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// what to put on the map. Only position and title are kept; the look (icon, flat, anchor) is
// accepted and dropped, since nothing is drawn.
package com.google.android.gms.maps.model

class MarkerOptions {
    internal var position: LatLng? = null
    internal var title: String? = null

    fun position(latLng: LatLng) = apply { position = latLng }

    fun title(title: String?) = apply { this.title = title }

    fun icon(icon: BitmapDescriptor?) = this

    fun flat(flat: Boolean) = this

    fun anchor(u: Float, v: Float) = this
}
