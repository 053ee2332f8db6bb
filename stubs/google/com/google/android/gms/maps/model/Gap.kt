// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// a gap of the given length in pixels in a line pattern.
package com.google.android.gms.maps.model

class Gap(@JvmField val length: Float) : PatternItem()
