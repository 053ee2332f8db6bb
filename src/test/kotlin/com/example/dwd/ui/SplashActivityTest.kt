/*
 * Launches SplashActivity, lets its delay pass, and checks which screen it opens. It goes to login
 * when there is no session, or when the device is not bound to the signed-in customer. It goes
 * home when the device is bound, and to live tracking when that customer has a booking with an
 * assigned driver.
 */
package com.example.dwd.ui

import android.provider.Settings
import com.example.dwd.AppTest
import com.example.dwd.backend.Backend
import com.example.dwd.backend.Loc
import com.example.dwd.ui.home.CustomerHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : AppTest() {

    private fun routeFromSplash(): String {
        val splash = launch<SplashActivity>().get()
        // Advances the main looper by 1.2 s so a delayed hand-off from the splash can run before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        return waitForStart(splash).component!!.className
    }

    /**
     * Uses the ANDROID_ID lookup with an "UnknownID" fallback, so bindDevice receives the id this
     * device reports.
     */
    private fun deviceId() = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID) ?: "UnknownID"

    @Test
    fun withoutSessionGoesToLogin() {
        assertEquals(LoginActivity::class.java.name, routeFromSplash())
    }

    @Test
    fun knownDeviceRestoresSessionAndGoesHome() {
        val guid = signIn("9876500001")
        Backend.store.bindDevice(deviceId(), guid)
        assertEquals(CustomerHomeActivity::class.java.name, routeFromSplash())
    }

    @Test
    fun activeTripGoesToLiveTracking() {
        val guid = signIn("9876500002")
        Backend.store.bindDevice(deviceId(), guid)
        val booking = Backend.store.createBooking(guid, 1, null, Loc("MG Road", 12.97, 77.60), Loc("Airport", 13.19, 77.70), null)
        Backend.store.assignDriver(booking.bookingId, "Ravi", "9000000002", "KA01 AB 1234")
        assertEquals(LiveTrackingActivity::class.java.name, routeFromSplash())
    }

    @Test
    fun unknownDeviceMustLogInAgain() {
        // Signing in alone, without bindDevice, is not enough to skip login.
        signIn("9876500003")
        assertEquals(LoginActivity::class.java.name, routeFromSplash())
    }
}
