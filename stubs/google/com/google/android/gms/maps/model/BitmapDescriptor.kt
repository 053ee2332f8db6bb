// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// a marker image; nothing is drawn, so it holds nothing.
package com.google.android.gms.maps.model

class BitmapDescriptor internal constructor()
