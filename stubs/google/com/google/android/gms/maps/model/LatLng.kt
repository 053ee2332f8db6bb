// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// a point in degrees. Public JVM fields, as android-maps-utils' SphericalUtil reads them.
package com.google.android.gms.maps.model

data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)
