// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// where the map's camera points, as GoogleMap.cameraPosition reports it.
package com.google.android.gms.maps.model

data class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float)
