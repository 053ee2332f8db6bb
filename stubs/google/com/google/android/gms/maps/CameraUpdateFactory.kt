// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// builds camera moves. With no screen to fit, bounds move the target to their center and keep the zoom.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds

object CameraUpdateFactory {

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)

    /** The padding (pixels) is ignored. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate(bounds.center, null)
}
