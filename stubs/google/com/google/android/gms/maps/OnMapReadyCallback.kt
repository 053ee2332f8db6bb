// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// the callback that getMapAsync answers with the view's or fragment's GoogleMap.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
