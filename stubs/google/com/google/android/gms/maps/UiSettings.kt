// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// the map's UI switches, only stored.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    var isZoomControlsEnabled = false
}
