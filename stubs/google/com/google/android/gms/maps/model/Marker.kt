// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// a marker the map keeps; changing it changes only these fields.
package com.google.android.gms.maps.model

class Marker internal constructor(position: LatLng, title: String?) {
    var position: LatLng = position
    var rotation: Float = 0f
    var title: String? = title
}
