// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// a map that draws nothing and only keeps what it was given, so tests can read it back.
package com.google.android.gms.maps

import android.os.Looper
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap internal constructor() {

    private val markerList = mutableListOf<Marker>()
    private val polylineList = mutableListOf<Polyline>()

    /** A copy of the markers added since the last clear(), oldest first. Not in the real SDK: for tests. */
    val markers: List<Marker> get() = markerList.toList()

    /** A copy of the polylines added and not yet removed or cleared, oldest first. Not in the real SDK: for tests. */
    val polylines: List<Polyline> get() = polylineList.toList()

    /** Where the last moveCamera/animateCamera pointed; starts at 0,0 with zoom 0. */
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set

    val uiSettings = UiSettings()
    var mapType = MAP_TYPE_NORMAL
    var isMyLocationEnabled = false

    fun addMarker(options: MarkerOptions): Marker? {
        checkMainThread()
        val position = requireNotNull(options.position) { "latlng cannot be null - a position is required." }
        return Marker(position, options.title).also { markerList.add(it) }
    }

    fun addPolyline(options: PolylineOptions): Polyline {
        checkMainThread()
        return Polyline(this, options.points.toList()).also { polylineList.add(it) }
    }

    internal fun removePolyline(polyline: Polyline) {
        checkMainThread()
        polylineList.remove(polyline)
    }

    /** Removes every marker and polyline; the camera stays where it is. */
    fun clear() {
        checkMainThread()
        markerList.clear()
        polylineList.clear()
    }

    fun moveCamera(update: CameraUpdate) {
        checkMainThread()
        cameraPosition = update.applyTo(cameraPosition)
    }

    /** There is nothing to animate, so the camera lands on the target at once. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    // The real map refuses calls from other threads too.
    private fun checkMainThread() = check(Looper.myLooper() == Looper.getMainLooper()) { "Not on the main thread" }

    companion object {
        const val MAP_TYPE_NORMAL = 1
    }
}
