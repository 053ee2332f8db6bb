package com.example.dwd.ui

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.example.dwd.AppTest
import com.example.dwd.R
import com.example.dwd.backend.Backend
import com.example.dwd.backend.Loc
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LiveTrackingActivityTest : AppTest() {

    /**
     * The map arrives by callback, and waitFor keeps running the main looper until it has been
     * delivered.
     */
    private fun mapOf(activity: FragmentActivity): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment).getMapAsync { map = it }
        waitFor("map") { map != null }
        return map!!
    }

    @Test
    fun followsTheDriverFromAssignmentToCompletion() {
        val guid = signIn("9876544441")
        // The pickup coordinates given here are the ones the route to pickup is later expected to
        // end at.
        val id = Backend.store.createBooking(guid, 1, null, Loc("MG Road", 12.9756, 77.6066), Loc("Airport", 13.1989, 77.7068), null).bookingId
        Backend.store.assignDriver(id, "Ravi", "9000000002", "KA01 AB 1234")
        val screen = launch<LiveTrackingActivity>(Intent(app, LiveTrackingActivity::class.java).putExtra("bookingId", id))
        val activity = screen.get()

        waitFor("trip details") { activity.text(R.id.txtDriverName) == "Ravi" }
        assertEquals("Driver Assigned ✔", activity.text(R.id.tvStatus))
        assertEquals("Contact: 9000000002", activity.text(R.id.tvDriverPhone))
        assertEquals("Vehicle: KA01 AB 1234", activity.text(R.id.tvCarDetails))
        val map = mapOf(activity)
        // Only the pickup and drop markers exist before any driver location arrives.
        assertEquals(listOf("Pickup Location", "Destination Drop Point"), map.markers.map { it.title })

        // The driver location is pushed only after some connection has joined the group named by
        // the booking id.
        waitFor("trip group") { tripJoined(id) }
        Backend.store.driverLocation(id, 12.9000, 77.5000)
        // The Directions reply's encoded polyline is decoded into the dashed leg to the pickup
        waitFor("route to pickup") { map.polylines.isNotEmpty() }
        val route = map.polylines.single().points
        // The route runs from the driver at 12.9000, 77.5000 to the pickup at 12.9756, 77.6066,
        // within 1e-5 degrees.
        assertEquals(12.9000, route.first().latitude, 1e-5)
        assertEquals(77.5000, route.first().longitude, 1e-5)
        assertEquals(12.9756, route.last().latitude, 1e-5)
        assertEquals(77.6066, route.last().longitude, 1e-5)
        assertTrue(map.markers.any { it.title == "Driver Partner" })

        activity.click(R.id.fabMyLocation)
        // The my-location button centres the camera on the driver's latitude.
        assertEquals(12.9000, map.cameraPosition.target.latitude, 1e-9)

        activity.click(R.id.btnCallDriver)
        val dial = nextStarted(activity)!!
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals(Uri.parse("tel:9000000002"), dial.data)

        activity.click(R.id.btnReportDriver)
        val support = ShadowDialog.getLatestDialog() as AlertDialog
        // The first support option dials a support number, not the driver's.
        support.listView.performItemClick(null, 0, 0)
        assertEquals(Uri.parse("tel:9000000001"), nextStarted(activity)!!.data)

        Backend.store.startTrip(id, 1200)
        waitFor("trip started") { activity.text(R.id.tvStatus) == "Trip In Progress 🚀" }
        // Once the trip has started, the cancel button is disabled.
        assertTrue(!activity.findViewById<android.view.View>(R.id.btnCancelRide).isEnabled)

        Backend.store.completeTrip(id, 1260, 50.0, 20.0)
        waitFor("trip completed") { activity.isFinishing }
        // After completion finishes the screen, destroying it must also make it leave the trip
        // group.
        screen.pause().stop().destroy()
        waitFor("trip hub closed") { !tripJoined(id) }
    }

    @Test
    fun refreshWhoseDetailsFailKeepsFollowingTheDriver() {
        val guid = signIn("9876544442")
        val id = Backend.store.createBooking(guid, 1, null, Loc("MG Road", 12.9756, 77.6066), null, null).bookingId
        Backend.store.assignDriver(id, "Ravi", "9000000002", "KA01 AB 1234")
        val activity = launch<LiveTrackingActivity>(Intent(app, LiveTrackingActivity::class.java).putExtra("bookingId", id)).get()
        val map = mapOf(activity)
        waitFor("trip group") { tripJoined(id) }

        // A snapshot of the current connections, so a connection opened by the refresh can be told
        // apart.
        val before = Backend.hubs.connections.keys.toSet()
        // Removing the booking under the store's lock makes the refresh's details fetch fail. The
        // toast confirms the refresh has begun before the booking is put back.
        val booking = synchronized(Backend.store) { Backend.store.bookings.remove(id)!! }
        activity.click(R.id.btnRefreshTrip)
        waitForToast("Sync active database states...")
        synchronized(Backend.store) { Backend.store.bookings[id] = booking }

        // A connection missing from the snapshot that joins the trip group shows the refresh
        // reconnected despite the failed details.
        waitFor("a new trip connection") { Backend.hubs.connections.any { (ws, c) -> ws !in before && "$id" in c.groups } }
        Backend.store.driverLocation(id, 12.9000, 77.5000)
        waitFor("driver marker") { map.markers.any { it.title == "Driver Partner" } }
    }
}
