// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// how line segments are joined.
package com.google.android.gms.maps.model

object JointType {
    const val ROUND = 2
}
