/*
 * Seeds one customer's bookings in four states directly through Backend.store, then checks how
 * MyBookingsActivity shows them. The assigned ride goes on the current card, the pending ride in
 * the scheduled list, and the cancelled and completed rides under the second tab. Buttons on the
 * card and rows are followed to the tracking and bill screens, and their intent extras are
 * compared with the seeded places and the stored bill. Cancelling the pending row goes through the
 * confirmation dialog and must change the stored booking and empty the refetched list.
 */
package com.example.dwd.ui

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.dwd.AppTest
import com.example.dwd.R
import com.example.dwd.backend.Backend
import com.example.dwd.backend.Loc
import com.google.android.material.tabs.TabLayout
import java.time.LocalDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MyBookingsActivityTest : AppTest() {

    private val from = Loc("MG Road", 12.9756, 77.6066)
    private val to = Loc("Airport", 13.1989, 77.7068)

    /** Ids of one booking per kind: pending, assigned, completed (odometer 1200 -> 1250), cancelled. */
    private fun seed(phone: String): List<Int> {
        val guid = signIn(phone)
        val s = Backend.store
        // All four bookings share the same places and pickup time, so only the state changes made
        // after creation tell them apart.
        fun book() = s.createBooking(guid, 1, null, from, to, LocalDateTime.of(2030, 1, 5, 10, 0)).bookingId
        val pending = book()
        val assigned = book().also { s.assignDriver(it, "Ravi", "9000000002", "KA01") }
        // The odometer goes from 1200 to 1250, which the bill check later reads as totalDistance
        // 50.0, with 30.0 as toll and 20.0 as parking.
        val completed = book().also { s.assignDriver(it, "Ravi", "9000000002", "KA01"); s.startTrip(it, 1200); s.completeTrip(it, 1250, 30.0, 20.0) }
        val cancelled = book().also { s.cancelBooking(it, "Other") }
        return listOf(pending, assigned, completed, cancelled)
    }

    private fun Activity.rows(): List<View> {
        val rv = findViewById<RecyclerView>(R.id.rvBookings)
        // RecyclerView binds no view holders until it is measured and laid out; without this,
        // findViewHolderForAdapterPosition would return null.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsCurrentScheduledAndHistoryAndOpensTripAndBill() {
        val (pending, assigned, completed, cancelled) = seed("9876520001")
        val act = launch<MyBookingsActivity>().get()
        // The screen loads asynchronously, so the test polls until the current card becomes
        // visible.
        waitFor("current card") { act.findViewById<View>(R.id.cvCurrentBooking).visibility == View.VISIBLE }
        assertEquals("Driver Assigned", act.text(R.id.tvCurrentStatus))
        assertEquals("VIEW TRIP", act.text(R.id.btnCurrentAction))
        assertEquals("From: MG Road\nTo: Airport", act.text(R.id.tvCurrentDetails))
        // Only the pending booking is listed as scheduled, because the assigned one is shown on
        // the card instead.
        assertEquals(listOf("DWD-$pending"), act.rows().map { it.text(R.id.tvBookingId) })

        act.click(R.id.btnCurrentAction)
        val track = waitForStart(act)
        assertEquals(LiveTrackingActivity::class.java.name, track.component!!.className)
        assertEquals(assigned, track.getIntExtra("bookingId", 0))
        assertEquals(listOf(from.lat, from.lng, to.lat, to.lng),
            listOf("pickupLat", "pickupLng", "dropLat", "dropLng").map { track.getDoubleExtra(it, 0.0) })

        act.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        val history = act.rows()
        // The cancelled booking, created last, is listed before the completed one.
        assertEquals(listOf("DWD-$cancelled", "DWD-$completed"), history.map { it.text(R.id.tvBookingId) })
        history[1].findViewById<View>(R.id.btnTrack).performClick()
        val bill = waitForStart(act)
        assertEquals(BillActivity::class.java.name, bill.component!!.className)
        val json = JSONObject(bill.getStringExtra("BILL_DATA")!!)
        val stored = Backend.store.booking(completed).bill!!
        // bookingId is compared as a double because all five fields are read with getDouble.
        assertEquals(listOf(completed.toDouble(), stored.finalAmount, 50.0, 30.0, 20.0),
            listOf("bookingId", "finalAmount", "totalDistance", "toll", "parking").map { json.getDouble(it) })
    }

    @Test
    fun cancellingPendingRideUpdatesBackendAndRefetches() {
        val pending = seed("9876520002")[0]
        val act = launch<MyBookingsActivity>().get()
        // The list loads asynchronously, so the test waits for the single scheduled row before
        // touching it.
        waitFor("scheduled row") { act.rows().size == 1 }
        val cancel = act.rows()[0].findViewById<TextView>(R.id.btnTrack)
        assertEquals("CANCEL RIDE", cancel.text.toString())
        cancel.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("refetched list") { act.rows().isEmpty() }
        // Reading the store directly proves the cancel reached the backend, not only the on-screen
        // list.
        assertEquals(5, Backend.store.booking(pending).status)
    }
}
