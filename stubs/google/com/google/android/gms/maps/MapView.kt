// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// a plain, empty view that a layout can inflate; getMapAsync hands out its one GoogleMap.
package com.google.android.gms.maps

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View

class MapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val map = GoogleMap()
    private var destroyed = false

    /** Answers later on the main thread, always with the same map; not after onDestroy. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (!destroyed) callback.onMapReady(map) }
    }

    fun onCreate(savedInstanceState: Bundle?) {}

    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}

    fun onSaveInstanceState(outState: Bundle) {}

    fun onDestroy() {
        destroyed = true
    }

    fun onLowMemory() {}
}
