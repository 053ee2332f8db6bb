// Stand-in for the Google Maps SDK (which needs Google Play services, not available here):
// a fragment (usable from a layout's <fragment> tag) showing an empty view; getMapAsync hands
// out its one GoogleMap.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class SupportMapFragment : Fragment() {

    private val map = GoogleMap()
    private var destroyed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        View(inflater.context)

    /** Answers later on the main thread, always with the same map; not after onDestroy. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { if (!destroyed) callback.onMapReady(map) }
    }

    override fun onDestroy() {
        destroyed = true
        super.onDestroy()
    }
}
