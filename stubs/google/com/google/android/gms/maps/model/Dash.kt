// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// a dash of the given length in pixels in a line pattern.
package com.google.android.gms.maps.model

class Dash(@JvmField val length: Float) : PatternItem()
