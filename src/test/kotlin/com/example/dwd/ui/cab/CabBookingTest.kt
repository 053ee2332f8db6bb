/*
 * Tests the cab path end to end. It covers the map screen that takes a GPS pickup and a picked
 * drop and lists fares, the confirm screen that writes the booking, and the success screen. Pickup
 * addresses come from the AddressGeocoder shadow, and drop places arrive through a faked map
 * picker result, so every expected text and coordinate is known in advance. Expected fares are
 * recomputed from the great-circle distance with Backend.store.estimates and compared row by row.
 * The rules test pins the default time zone so that midnight today is always past, and restores it
 * afterwards.
 */
package com.example.dwd.ui.cab

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.example.dwd.AppTest
import com.example.dwd.R
import com.example.dwd.backend.Backend
import com.example.dwd.backend.Loc
import com.example.dwd.ui.BookingSuccessActivity
import com.example.dwd.ui.home.CustomerHomeActivity
import com.example.dwd.ui.map.GoogleMapPickerActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil
import com.google.android.material.R as M
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CabBookingTest.AddressGeocoder::class])
class CabBookingTest : AppTest() {

    /** The app makes its own Geocoder, so the address comes from a shadow: "Near <lat>,<lng>". */
    @Implements(Geocoder::class)
    class AddressGeocoder {
        @Implementation
        fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
            listOf(Address(Locale.US).apply { setAddressLine(0, "Near $lat,$lng") })
    }

    private val home = LatLng(12.9756, 77.6066)

    private fun openCabScreen(phone: String, gpsFix: Boolean = true): Activity {
        signIn(phone)
        grantAllPermissions()
        // The simulated fix at home is what the screen reverse-geocodes into the pickup text
        // checked later.
        if (gpsFix) shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = home.latitude; longitude = home.longitude })
        return launch<CabBookingActivity>().get()
    }

    private fun Activity.map(): GoogleMap {
        var m: GoogleMap? = null
        // getMapAsync delivers the map through a callback. Idling the main looper lets the
        // callback run so m is set, and m!! throws if it never ran.
        findViewById<MapView>(R.id.map).getMapAsync { m = it }
        shadowOf(Looper.getMainLooper()).idle()
        return m!!
    }

    private fun Activity.pickDrop(at: LatLng, address: String) {
        click(R.id.txtDropLocation)
        // Taking the pending request both checks that the picker was opened and supplies the
        // intent to answer.
        val req = shadowOf(this).nextStartedActivityForResult
        assertEquals(GoogleMapPickerActivity::class.java.name, req.intent.component!!.className)
        // Answers as if the user had picked a place, sending address, lat and lng with RESULT_OK;
        // the idle then lets the screen handle the result.
        shadowOf(this).receiveResult(req.intent, Activity.RESULT_OK,
            Intent().putExtra("address", address).putExtra("lat", at.latitude).putExtra("lng", at.longitude))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun estimatesForGpsPickupAndPickedDropOpenConfirm() {
        val act = openCabScreen("9876510001")
        waitFor("geocoded pickup") { act.text(R.id.txtPickupLocation) == "Near 12.9756,77.6066" }
        // Before a drop is chosen, only the Pickup marker exists, placed at the GPS fix.
        assertEquals(listOf("Pickup" to home), act.map().markers.map { it.title to it.position })

        val drop = LatLng(13.1989, 77.7068)
        act.pickDrop(drop, "Airport")
        assertEquals("Airport", act.text(R.id.txtDropLocation))
        assertEquals(listOf("Pickup", "Drop"), act.map().markers.map { it.title })
        // Once both ends are set, the map has both markers and one route line.
        assertEquals(1, act.map().polylines.size)

        act.click(R.id.btnBookCab)
        var rv: RecyclerView? = null
        waitFor("estimates sheet") { rv = ShadowDialog.getLatestDialog()?.findViewById(R.id.rvEstimates); rv != null }
        // From home to the airport is about 27.1 km, so estimates receives about 27.1 and 54.
        val km = SphericalUtil.computeDistanceBetween(home, drop) / 1000
        val expected = Backend.store.estimates(km, (km * 2).toInt())
        // The sheet's RecyclerView must be measured and laid out before its view holders exist.
        rv!!.measure(0, 0); rv!!.layout(0, 0, 1080, 1920)
        val rows = (0 until rv!!.adapter!!.itemCount).map { rv!!.findViewHolderForAdapterPosition(it)!!.itemView }
        fun View.t(id: Int) = findViewById<TextView>(id).text.toString()
        // Each row must show the title, the vehicle type and the fare after the rupee sign, in the
        // order estimates returned them.
        assertEquals(expected.map { (c, fare) -> listOf(c.title, c.vehicleType, "₹$fare") },
            rows.map { listOf(it.t(R.id.txtVehicleTitle), it.t(R.id.txtVehicleType), it.t(R.id.txtVehicleFare)) })
        assertTrue(act.findViewById<View>(R.id.btnBookCab).isEnabled)

        // Choosing the second estimate checks that the confirm intent carries that row's package
        // id and fare, not the first row's.
        rows[1].performClick()
        val next = waitForStart(act)
        assertEquals(CabConfirmActivity::class.java.name, next.component!!.className)
        assertEquals(expected[1].first.servicePackageId, next.getIntExtra("servicePackageId", 0))
        assertEquals(expected[1].second, next.getDoubleExtra("finalFare", 0.0), 0.0)
        assertEquals("Near 12.9756,77.6066" to "Airport", next.getStringExtra("pickup_addr") to next.getStringExtra("drop_addr"))
        assertEquals(listOf(home.latitude, home.longitude, drop.latitude, drop.longitude),
            listOf("pickup_lat", "pickup_lng", "drop_lat", "drop_lng").map { next.getDoubleExtra(it, 0.0) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bookingRulesStopBeforeEstimates() {
        // Local time near noon, so 00:00 of the default day (ten minutes ahead) is always past
        val zone = TimeZone.getDefault()
        // The offset is 12 minus the UTC hour, which puts local time between 12:00 and 12:59. At
        // 03:xx UTC the offset is +9, and the range stays within -11 to +12.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).hour)))
        try {
            val act = openCabScreen("9876510002")
            waitFor("pickup") { act.map().markers.isNotEmpty() }
            act.click(R.id.btnBookCab)
            // With only the GPS pickup set, booking is refused before any distance check.
            assertEquals("Select both locations", ShadowToast.getTextOfLatestToast())

            act.pickDrop(LatLng(12.9790, 77.6066), "Next street") // ~380 m
            act.click(R.id.btnBookCab)
            assertEquals("Pickup and Drop location must be at least 800 meters apart for Cab booking.", ShadowToast.getTextOfLatestToast())
            // The button stays enabled after a refusal, so the user can change the places and try
            // again.
            assertTrue(act.findViewById<View>(R.id.btnBookCab).isEnabled)

            act.pickDrop(LatLng(13.1989, 77.7068), "Airport")
            act.click(R.id.txtTime)
            val picker = (act as FragmentActivity).supportFragmentManager.findFragmentByTag("TIME_PICKER") as DialogFragment
            val root = picker.dialog!!.window!!.decorView
            // Switches the material time picker to keyboard input, so the hour and minute can be
            // typed instead of dragged on the clock.
            root.findViewById<View>(M.id.material_timepicker_mode_button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            fun input(id: Int) = root.findViewById<View>(id).findViewById<EditText>(M.id.material_timepicker_edit_text)
            input(M.id.material_hour_text_input).setText("12")
            input(M.id.material_minute_text_input).setText("00")
            // The AM toggle is clicked only if it exists. With 12 and AM, the chosen time is
            // midnight, shown as 12:00 AM.
            root.findViewById<View>(M.id.material_clock_period_am_button)?.performClick()
            root.findViewById<View>(M.id.material_timepicker_ok_button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("12:00 AM", act.text(R.id.txtTime))
            act.click(R.id.btnBookCab)
            assertEquals("You cannot schedule a cab for a past time.", ShadowToast.getTextOfLatestToast())
        } finally {
            // The default zone is process-wide, so it is restored even on failure; otherwise later
            // tests would run in the shifted zone.
            TimeZone.setDefault(zone)
        }
    }

    /**
     * Builds the same extras the estimates sheet is shown to send. pickupLat is the only value a
     * test varies, and the zero-coordinate test sets it to 0.0.
     */
    private fun confirmIntent(pickupLat: Double = 12.9756) = Intent(app, CabConfirmActivity::class.java)
        .putExtra("servicePackageId", 102).putExtra("title", "Cab Sedan").putExtra("vehicleType", "Sedan")
        .putExtra("finalFare", 250.5).putExtra("pickup_addr", "MG Road").putExtra("drop_addr", "Airport")
        .putExtra("pickup_lat", pickupLat).putExtra("pickup_lng", 77.6066)
        .putExtra("drop_lat", 13.1989).putExtra("drop_lng", 77.7068)

    private fun Activity.acceptAndConfirm() {
        // Confirm starts disabled and is enabled only by ticking the accept box, so both states
        // are asserted before the click.
        assertFalse(findViewById<View>(R.id.btnConfirmBooking).isEnabled)
        findViewById<CheckBox>(R.id.chkAccept).isChecked = true
        assertTrue(findViewById<View>(R.id.btnConfirmBooking).isEnabled)
        click(R.id.btnConfirmBooking)
    }

    @Test
    fun confirmCreatesCabBookingAndShowsSuccess() {
        val guid = signIn("9876510003")
        // The ISO pickup_datetime extra must end up as LocalDateTime 2030-05-17 18:30 on the
        // stored booking.
        val act = launch<CabConfirmActivity>(confirmIntent().putExtra("pickup_datetime", "2030-05-17T18:30:00")).get()
        assertEquals("Cab Sedan (Sedan)", act.text(R.id.txtPackageName))
        // The fare of 250.5 is shown with two decimals.
        assertEquals("₹250.50", act.text(R.id.txtPrice))
        act.acceptAndConfirm()
        val next = waitForStart(act)
        // single fails if the confirm click produced no booking, or more than one, for this
        // customer.
        val b = Backend.store.bookings.values.single { it.customerGuid == guid }
        assertEquals(listOf(guid, true, 102, Loc("MG Road", 12.9756, 77.6066), Loc("Airport", 13.1989, 77.7068), LocalDateTime.of(2030, 5, 17, 18, 30)),
            listOf(b.customerGuid, b.isCab, b.servicePackageId, b.pickup, b.drop, b.pickupDateTime))
        assertEquals(BookingSuccessActivity::class.java.name, next.component!!.className)
        assertEquals(b.bookingId, next.getIntExtra("BOOKING_ID", 0))
        // The confirm screen finishes itself once the success screen is started.
        assertTrue(act.isFinishing)
    }

    @Test
    fun zeroCoordinateIsRefused() {
        val guid = signIn("9876510004")
        val act = launch<CabConfirmActivity>(confirmIntent(pickupLat = 0.0)).get()
        act.acceptAndConfirm()
        waitForToast("Invalid pickup/drop location")
        // A zero pickup latitude is refused before anything is stored, and the button becomes
        // usable again.
        assertTrue(Backend.store.bookings.values.none { it.customerGuid == guid })
        assertTrue(act.findViewById<View>(R.id.btnConfirmBooking).isEnabled)
    }

    @Test
    fun successScreenShowsIdAndEveryExitGoesHomeOnClearedTask() {
        val withId = Intent(app, BookingSuccessActivity::class.java).putExtra("BOOKING_ID", 42).putExtra("SERVICE_TYPE", "Cab Booking")
        val first = launch<BookingSuccessActivity>(withId).get()
        assertEquals("Booking ID: #42", first.text(R.id.tvBookingId))
        assertEquals("Service: Cab Booking", first.text(R.id.tvServiceType))
        // Home, Another Booking and Back must each lead to the same place. Each exit gets a
        // freshly launched screen, so one exit's finish cannot affect the next.
        val exits = listOf<(Activity) -> Unit>({ it.click(R.id.btnGoHome) }, { it.click(R.id.btnAnotherBooking) }, { it.onBackPressed() })
        for (exit in exits) {
            val act = launch<BookingSuccessActivity>(withId).get()
            exit(act)
            val next = nextStarted(act)!!
            assertEquals(CustomerHomeActivity::class.java.name, next.component!!.className)
            // The flags must be exactly NEW_TASK plus CLEAR_TASK, so home starts on an emptied
            // back stack.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
            assertTrue(act.isFinishing)
        }
        val noId = launch<BookingSuccessActivity>(Intent(app, BookingSuccessActivity::class.java)).get()
        // Without a BOOKING_ID extra, the id line falls back to a generic success message.
        assertEquals("Booking Created Successfully", noId.text(R.id.tvBookingId))
    }
}
