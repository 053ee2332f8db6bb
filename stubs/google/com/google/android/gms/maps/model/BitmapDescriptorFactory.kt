// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// makes marker images (empty, as nothing is drawn) and names the default marker hues.
package com.google.android.gms.maps.model

import android.graphics.Bitmap

object BitmapDescriptorFactory {
    const val HUE_RED = 0f
    const val HUE_ORANGE = 30f
    const val HUE_GREEN = 120f

    @JvmStatic
    fun defaultMarker() = BitmapDescriptor()

    @JvmStatic
    fun defaultMarker(hue: Float): BitmapDescriptor {
        require(hue >= 0f && hue < 360f) { "Hue must be in [0, 360): $hue" }
        return BitmapDescriptor()
    }

    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor()
}
