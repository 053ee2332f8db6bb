/*
 * Builds the runtime permission list for the running Android version, gates it behind a stored
 * login session, and takes a single high-accuracy location fix. checkAndExecute first requires a
 * valid SessionManager session, then either runs the caller's action, shows a rationale dialog, or
 * asks the system directly. fetchLocation relies on location permission already being granted
 * through that flow.
 */
package com.example.dwd.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

object PermissionManager {
    const val REQ_CODE_ALL = 1001

    /**
     * Example: on Android 14 the list is fine and coarse location, notifications and both
     * foreground-service permissions, five entries; on Android 10 it is the two location
     * permissions plus background location, three entries.
     */
    fun getRequiredPermissions(): Array<String> {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // From Android 11 the system ignores a request that asks for background location together
        // with the foreground ones, so it is asked for only on Android 10.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            perms.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            perms.add(Manifest.permission.FOREGROUND_SERVICE_LOCATION)
            perms.add(Manifest.permission.FOREGROUND_SERVICE)
        }
        return perms.toTypedArray()
    }

    fun checkAndExecute(activity: Activity, session: SessionManager, onGranted: () -> Unit) {
        if (!session.isSessionValid()) {
            Toast.makeText(activity, "Session expired, please login again.", Toast.LENGTH_LONG).show()
            return
        }

        val required = getRequiredPermissions()
        val denied = required.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }

        when {
            // onGranted runs only when nothing is denied; on the other paths the outcome reaches
            // the activity's permission result callback under REQ_CODE_ALL, and onGranted is not
            // run here.
            denied.isEmpty() -> onGranted()
            // A rationale for any one denied permission sends the whole denied set through the
            // dialog.
            denied.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) } -> {
                showRationaleDialog(activity, denied.toTypedArray())
            }
            else -> ActivityCompat.requestPermissions(activity, denied.toTypedArray(), REQ_CODE_ALL)
        }
    }

    /**
     * Grant repeats the request with the same denied set; Exit finishes the activity without
     * requesting.
     */
    private fun showRationaleDialog(activity: Activity, permissions: Array<String>) {
        AlertDialog.Builder(activity)
            .setTitle("Permissions Needed")
            .setMessage("Driver app ko kaam karne ke liye location, notification aur background services ki zaroorat hai.")
            .setPositiveButton("Grant") { _, _ -> ActivityCompat.requestPermissions(activity, permissions, REQ_CODE_ALL) }
            .setNegativeButton("Exit") { _, _ -> activity.finish() }
            .show()
    }

    /**
     * Callers must hold location permission before calling.
     */
    @SuppressLint("MissingPermission")
    fun fetchLocation(activity: Activity, onLocationReceived: (Double, Double) -> Unit) {
        val fusedClient = LocationServices.getFusedLocationProviderClient(activity)
        // The 1000 ms interval is capped at one update, so at most one fix is delivered.
        val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000)
            .setMaxUpdates(1)
            .build()

        fusedClient.requestLocationUpdates(locationRequest, object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // A result without a location is skipped; after a fix the callback unregisters
                // itself, running on the main thread because of the main looper.
                result.lastLocation?.let {
                    onLocationReceived(it.latitude, it.longitude)
                    fusedClient.removeLocationUpdates(this)
                }
            }
        }, Looper.getMainLooper())
    }
}
