// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// one piece of a line's dash pattern (see Dash and Gap).
package com.google.android.gms.maps.model

open class PatternItem internal constructor()
