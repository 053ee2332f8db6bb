// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// a line the map keeps until remove() or GoogleMap.clear().
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polyline internal constructor(private val map: GoogleMap, val points: List<LatLng>) {

    fun remove() = map.removePolyline(this)
}
