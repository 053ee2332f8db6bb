/*
 * Drives the customer home screen under Robolectric against the in-process Backend. Its service
 * tiles and drawer menu must start the right screens or show coming-soon toasts, and its booking
 * card must appear after a refresh once a driver is assigned. Live hub pushes must open tracking
 * and update the status line, and logout must clear the session and stored preferences and drop
 * the hub connection. Bookings are seeded and moved along straight through Backend.store rather
 * than the HTTP driver routes, and UI checks after such a change poll with waitFor instead of
 * asserting at once.
 */
package com.example.dwd.ui.home

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.example.dwd.AppTest
import com.example.dwd.R
import com.example.dwd.backend.Backend
import com.example.dwd.backend.Loc
import com.example.dwd.network.SignalRManager
import com.example.dwd.ui.LiveTrackingActivity
import com.example.dwd.ui.LoginActivity
import com.example.dwd.ui.MyBookingsActivity
import com.example.dwd.ui.cab.CabBookingActivity
import com.example.dwd.ui.hiredriver.SelectVariantActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CustomerHomeActivityTest : AppTest() {

    /**
     * Seeds a booking for service package 1 with no customer vehicle and no pickup time, from MG
     * Road to the Airport, and returns just its id; the Airport latitude 13.1989 is what the
     * tracking intent is later expected to carry as dropLat.
     */
    private fun pendingBooking(guid: String) =
        Backend.store.createBooking(guid, 1, null, Loc("MG Road", 12.9756, 77.6066), Loc("Airport", 13.1989, 77.7068), null).bookingId

    /**
     * Clicks the view and returns the class name of whatever nextStarted reports afterwards, or
     * null when it reports nothing, which is how the coming-soon tiles are told apart from working
     * ones.
     */
    private fun startedBy(activity: CustomerHomeActivity, id: Int): String? {
        activity.click(id)
        return nextStarted(activity)?.component?.className
    }

    /**
     * SwipeRefreshLayout has no getter for its refresh listener, so the private mListener field is
     * read by reflection and its onRefresh called directly, without a swipe gesture; if the
     * library renames that field, getDeclaredField throws NoSuchFieldException and every test
     * using this helper fails.
     */
    private fun pullToRefresh(home: CustomerHomeActivity) {
        val swipe = home.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun tilesOpenTheirServices() {
        signIn("9876533331")
        val home = launch<CustomerHomeActivity>().get()
        assertEquals(SelectVariantActivity::class.java.name, startedBy(home, R.id.tileDriver))
        assertEquals(CabBookingActivity::class.java.name, startedBy(home, R.id.tileCab))
        assertEquals(MyBookingsActivity::class.java.name, startedBy(home, R.id.cardMyBookings))
        // The Auto and Bike tiles start nothing; getTextOfLatestToast reads only the most recent
        // toast, so each toast check has to follow its own click directly.
        assertNull(startedBy(home, R.id.tileAuto))
        assertEquals("Auto/Tempo Service Coming Soon!", ShadowToast.getTextOfLatestToast())
        assertNull(startedBy(home, R.id.tileBike))
        assertEquals("Bike Pilot Service Coming Soon!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refreshShowsTheActiveBookingCardWhichOpensTracking() {
        val guid = signIn("9876533332")
        val bookingId = pendingBooking(guid)
        val home = launch<CustomerHomeActivity>().get()
        val card = home.findViewById<View>(R.id.cardBooking)
        // Waiting for the "Refreshing..." toast before checking the card keeps the hidden-card
        // assertion from passing merely because no fetch has happened yet; the booking has no
        // driver at this point.
        waitFor("first fetch") { ShadowToast.getTextOfLatestToast() == "Refreshing..." }
        assertFalse(card.isShown)

        // Arguments are driver name, driver phone and vehicle, in the same order as the
        // api/driver/assign route; only the name is checked on screen.
        Backend.store.assignDriver(bookingId, "Ravi", "9000000002", "KA01 AB 1234")
        pullToRefresh(home)

        waitFor("active booking card") { card.isShown }
        // The card reuses txtPickup and txtTime to show the booking id and the driver name, so
        // these ids hold neither pickup nor time text here.
        assertEquals("Booking ID: #$bookingId", home.text(R.id.txtPickup))
        assertEquals("Driver: Ravi", home.text(R.id.txtTime))
        card.performClick()
        val tracking = nextStarted(home)!!
        assertEquals(LiveTrackingActivity::class.java.name, tracking.component!!.className)
        assertEquals(bookingId, tracking.getIntExtra("bookingId", 0))
        // 13.1989 is the Airport drop from pendingBooking, which the active-booking reply passes
        // on as dropLat; the 1e-9 delta allows only rounding noise.
        assertEquals(13.1989, tracking.getDoubleExtra("dropLat", 0.0), 1e-9)
    }

    @Test
    fun liveEventsUpdateTheCardAndDriverAssignedOpensTracking() {
        val guid = signIn("9876533333")
        val bookingId = pendingBooking(guid)
        // The hub is started for this customer before launch, and assignDriver waits until
        // hubConnected reports the connection, since Hubs.toCustomer sends only to bookingHub
        // connections already handshaken under that GUID.
        SignalRManager.initialize(guid)
        val home = launch<CustomerHomeActivity>().get()
        waitFor("booking hub") { hubConnected(guid) }
        pullToRefresh(home)

        Backend.store.assignDriver(bookingId, "Ravi", "9000000002", "KA01 AB 1234")
        // Nothing is clicked here: the tracking screen has to be started by the home screen itself
        // in reaction to the assignment, and its extras must carry the booking id and driver name.
        val tracking = waitForStart(home)
        assertEquals(LiveTrackingActivity::class.java.name, tracking.component!!.className)
        assertEquals(bookingId, tracking.getIntExtra("bookingId", 0))
        assertEquals("Ravi", tracking.getStringExtra("driverName"))

        Backend.store.arrived(bookingId)
        // No further refresh is triggered after arrived, so this text is expected to change
        // through the live update.
        waitFor("status text") { home.text(R.id.txtStatus) == "Driver arrived at pickup" }
    }

    @Test
    fun menuOpensScreensAndLogoutClearsEverything() {
        val guid = signIn("9876533334")
        // Writes user_guid into the CustomerSession preferences directly as well, so the emptiness
        // check after logout proves that file is wiped and not just left unset.
        app.getSharedPreferences("CustomerSession", Context.MODE_PRIVATE).edit().putString("user_guid", guid).commit()
        SignalRManager.initialize(guid)
        val home = launch<CustomerHomeActivity>().get()
        waitFor("booking hub") { hubConnected(guid) }
        val menu = shadowOf(home)

        // clickMenuItem's result is asserted true for the two entries that open screens; the
        // profile entry is only expected to toast.
        assertTrue(menu.clickMenuItem(R.id.menu_my_vehicles))
        assertEquals(CustomerVehiclesActivity::class.java.name, nextStarted(home)!!.component!!.className)
        assertTrue(menu.clickMenuItem(R.id.menu_bookings))
        assertEquals(MyBookingsActivity::class.java.name, nextStarted(home)!!.component!!.className)
        menu.clickMenuItem(R.id.menu_profile)
        assertEquals("Opening Profile...(Coming Soon..)", ShadowToast.getTextOfLatestToast())

        menu.clickMenuItem(R.id.menu_logout)
        val login = nextStarted(home)!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // assertEquals on the whole flags value makes any additional flag on the login intent fail
        // this check, not only a missing one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(home.isFinishing)
        assertFalse(session.isSessionValid())
        assertTrue(app.getSharedPreferences("CustomerSession", Context.MODE_PRIVATE).all.isEmpty())
        // Polled, because the hub disconnect on logout is not expected to finish synchronously.
        waitFor("hub disconnected") { !hubConnected(guid) }
    }
}
