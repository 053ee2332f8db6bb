// Stand-in for the fused location provider (which needs Google Play services, not available here):
// answers from android.location.LocationManager's GPS provider (which Robolectric lets tests feed):
// the last known fix first, if there is one, then each new fix, until maxUpdates were delivered or
// the callback is removed. Results run on the looper given with the request.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

class FusedLocationProviderClient internal constructor(context: Context) {

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = ConcurrentHashMap<LocationCallback, LocationListener>()

    /** Location permission is not checked here (Robolectric's LocationManager does not either). */
    @SuppressLint("MissingPermission")
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        // A second request with the same callback replaces the first.
        removeLocationUpdates(callback)

        val listener = object : LocationListener {
            private var delivered = 0

            override fun onLocationChanged(location: Location) {
                if (listeners[callback] !== this) return // removed meanwhile
                delivered++
                // Unregistered before the callback runs, so the callback may request again.
                if (delivered >= request.maxUpdates) removeLocationUpdates(callback)
                callback.onLocationResult(LocationResult(location))
            }
        }
        listeners[callback] = listener
        locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { last ->
            Handler(looper).post { listener.onLocationChanged(last) }
        }
        // Every new fix is passed on; the request's interval does not throttle them here.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, looper)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
