/*
 * Splash screen that waits briefly, then tries to restore the stored session without asking for an
 * OTP. If the backend confirms the device, it saves the session, starts SignalR and checks for an
 * active trip. It then opens live tracking or the customer home; otherwise it sends the user to
 * login. The isNavigated flag lets only one of routeUser or goToLogin start a next screen.
 */
package com.example.dwd.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.example.dwd.R
import com.example.dwd.network.CustomerApi
import com.example.dwd.network.SignalRManager
import com.example.dwd.ui.home.CustomerHomeActivity
import com.example.dwd.utils.SessionManager

class SplashActivity : AppCompatActivity() {

    private lateinit var api: CustomerApi
    private val session by lazy { SessionManager.getInstance(this) }
    /**
     * This flag is set by whichever navigation path runs first, so the splash never launches two
     * screens.
     */
    private var isNavigated = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        api = CustomerApi()

        // If ANDROID_ID is null, the placeholder "UnknownID" is sent to login as the device id.
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            ?: "UnknownID"

        // This runs on the main looper after 1200 ms. The check below skips all work if the
        // activity is already closing.
        Handler(Looper.getMainLooper()).postDelayed({
            if (isFinishing || isDestroyed) return@postDelayed

            // Check that the stored session is valid before logging in over the network
            if (!session.isSessionValid()) {
                goToLogin("Invalid session state on startup")
                return@postDelayed
            }

            autoLogin(deviceId)
        }, 1200)
    }

    private fun autoLogin(deviceId: String) {
        val phone = session.getPhone()
        // An empty stored phone goes straight to login without any network call.
        if (phone.isEmpty()) {
            goToLogin("Phone tracking parameter missing")
            return
        }

        // The activity state is checked again because the login reply arrives asynchronously,
        // possibly after the user has left.
        api.login(phone, deviceId) { isSuccess, skipOtp, userGuid ->
            if (isFinishing || isDestroyed) return@login

            runOnUiThread {
                // All three must hold: a successful login that allows skipping the OTP but returns
                // a blank GUID is still treated as a failure.
                if (isSuccess && skipOtp && userGuid.isNotBlank()) {
                    Log.d("SPLASH_AUTH", "Device match confirmed by backend. Proceeding with silent session restore.")

                    // The session is saved and SignalR initialized before routing, so the next
                    // screen starts with both ready.
                    session.saveSession(userGuid, phone)
                    SignalRManager.initialize(userGuid)
                    routeUser(userGuid)
                } else {
                    // Login fails or the device needs an OTP again
                    val reason = if (!isSuccess) "Backend validation rejected" else "Device token change / OTP required"
                    goToLogin(reason)
                }
            }
        }
    }

    /**
     * Opens live tracking if the user has an active trip, otherwise the customer home.
     */
    private fun routeUser(userGuid: String) {
        // The flag is set before the asynchronous check, so a later goToLogin call cannot also
        // navigate.
        if (isNavigated) return
        isNavigated = true

        api.checkActiveBooking(userGuid) { isSuccess, hasActive, bookingId, driverName, driverPhone, pLat, pLng, dLat, dLng, carDetails ->
            if (isFinishing || isDestroyed) return@checkActiveBooking

            runOnUiThread {
                if (isSuccess && hasActive) {
                    Log.d("SPLASH_ROUTING", "Active trip state verified (#$bookingId). Intercepting default flow to Live Tracking.")

                    val liveMapIntent = Intent(this, LiveTrackingActivity::class.java).apply {
                        putExtra("bookingId", bookingId)
                        putExtra("driverName", driverName ?: "Driver Partner")
                        putExtra("driverPhone", driverPhone ?: "")
                        putExtra("pickupLat", pLat)
                        putExtra("pickupLng", pLng)
                        putExtra("dropLat", dLat)
                        putExtra("dropLng", dLng)
                        putExtra("carDetails", carDetails ?: "")
                    }
                    startActivity(liveMapIntent)
                } else {
                    Log.d("SPLASH_ROUTING", "No active workflows detected. Routing context to Customer Home.")
                    startActivity(Intent(this, CustomerHomeActivity::class.java))
                }
                // The splash finishes in both branches, so Back does not return to it.
                finish()
            }
        }
    }

    private fun goToLogin(reason: String) {
        if (isNavigated) return
        isNavigated = true

        Log.d("CUSTOMER_SPLASH", "Redirecting execution pipeline to Login. Reason: $reason")
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
