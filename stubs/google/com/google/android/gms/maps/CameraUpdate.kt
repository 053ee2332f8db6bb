// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// a camera move made by CameraUpdateFactory; a null zoom keeps the map's current zoom.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(private val target: LatLng, private val zoom: Float?) {

    internal fun applyTo(current: CameraPosition) = CameraPosition(target, zoom ?: current.zoom)
}
