/*
 * Covers hiring a driver. The variant and trip-type screens pass isInCity and isRoundTrip on to
 * the package list, where only one row can be open at a time. ConfirmBookingActivity then gathers
 * pickup, drop, date, time and a customer vehicle before writing a booking. Pickers are driven
 * through their dialog fragments, found by tag and laid out at a fixed 1080 by 1920 so their rows
 * can be read and clicked. Bookings are looked up in Backend.store by the guid of a customer
 * signed in with a phone number unique to the test. Tests that change the store's package list or
 * the default time zone restore them in a finally block.
 */
package com.example.dwd.ui.hiredriver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.dwd.AppTest
import com.example.dwd.R
import com.example.dwd.backend.Backend
import com.example.dwd.backend.Loc
import com.example.dwd.ui.MyBookingsActivity
import com.example.dwd.ui.home.AddCustomerVehicleActivity
import com.example.dwd.ui.map.GoogleMapPickerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import com.google.android.material.R as M

@RunWith(RobolectricTestRunner::class)
class HireDriverFlowTest : AppTest() {

    private fun <T : View> T.laidOut() = apply {
        // Exact measure specs give every child a real size; RecyclerView and GridView bind rows
        // only after measure and layout.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Lays the list out again on each call, because expanding or collapsing rows changes what must
     * be bound.
     */
    private fun RecyclerView.row(i: Int): View = laidOut().findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun inCityRoundTripListsPackagesAndContinueOpensConfirm() {
        val variant = launch<SelectVariantActivity>().get()
        variant.click(R.id.cardInCity)
        val toType = nextStarted(variant)!!
        assertEquals(HireDriverTripTypeActivity::class.java.name, toType.component!!.className)
        val type = launch<HireDriverTripTypeActivity>(toType).get()
        type.click(R.id.btnRoundTrip)
        val toPackages = nextStarted(type)!!
        assertEquals(DriverPackagesActivity::class.java.name, toPackages.component!!.className)
        // Both flags must be true: the in-city card sets isInCity, and the round-trip button adds
        // isRoundTrip.
        assertTrue(toPackages.getBooleanExtra("isInCity", false) && toPackages.getBooleanExtra("isRoundTrip", false))

        val screen = launch<DriverPackagesActivity>(toPackages).get()
        val rv = screen.findViewById<RecyclerView>(R.id.recyclerPackages)
        waitFor("packages") { rv.adapter != null }
        val expected = Backend.store.packages(isInCity = true, isRoundTrip = true)
        // The listed titles must match the store's in-city round-trip packages, in the same order.
        assertEquals(expected.map { it.title }, expected.indices.map { rv.row(it).text(R.id.txtName) })
        assertEquals(expected.size, rv.adapter!!.itemCount)

        // Opening row 0 shows its details and Continue. Opening row 1 must hide them again in row
        // 0, so only one row is expanded at a time.
        rv.row(0).performClick()
        assertTrue(rv.row(0).shown(R.id.layoutDetails) && rv.row(0).shown(R.id.btnContinue))
        rv.row(1).performClick()
        assertFalse(rv.row(0).shown(R.id.layoutDetails) || rv.row(0).shown(R.id.btnContinue))
        assertTrue(rv.row(1).shown(R.id.btnContinue))
        // The expanded row's details text must include that package's duration.
        assertTrue(rv.row(1).text(R.id.txtDetails).contains("Duration: ${expected[1].duration}"))

        rv.row(1).findViewById<View>(R.id.btnContinue).performClick()
        val confirm = nextStarted(screen)!!
        assertEquals(ConfirmBookingActivity::class.java.name, confirm.component!!.className)
        assertEquals(expected[1].servicePackageId, confirm.getIntExtra("servicePackageId", 0))
    }

    @Test
    fun packagesWithoutInCityExtraFinishes() {
        val screen = launch<DriverPackagesActivity>(Intent(app, DriverPackagesActivity::class.java)).get()
        // Without the isInCity extra, the screen refuses the flow and closes at once.
        assertEquals("Invalid flow", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun combinationWithoutPackagesToastsNoPackages() {
        val store = Backend.store
        // While holding the store's monitor, removes every package that is neither in-city nor
        // round-trip, and keeps the removed list for restoring.
        val removed = synchronized(store) { store.driverPackages.filter { !it.isInCity && !it.isRoundTrip }.also { store.driverPackages.removeAll(it) } }
        try {
            val intent = Intent(app, DriverPackagesActivity::class.java).putExtra("isInCity", false).putExtra("isRoundTrip", false)
            val screen = launch<DriverPackagesActivity>(intent).get()
            waitForToast("No packages found")
            // No adapter is set when the chosen combination has no packages.
            assertNull(screen.findViewById<RecyclerView>(R.id.recyclerPackages).adapter)
        } finally {
            // Puts the packages back even if an assertion failed, so later tests see the full
            // list.
            synchronized(store) { store.driverPackages.addAll(removed) }
        }
    }

    // ---------- confirm booking ----------

    private fun confirmScreen(phone: String): Pair<ConfirmBookingActivity, String> {
        val guid = signIn(phone)
        grantAllPermissions()
        // servicePackageId 2 is the package the created booking must later carry.
        val intent = Intent(app, ConfirmBookingActivity::class.java).putExtra("servicePackageId", 2)
        return launch<ConfirmBookingActivity>(intent).get() to guid
    }

    private fun pickPlace(a: Activity, field: Int, code: Int, address: String, lat: Double, lng: Double) {
        a.click(field)
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(GoogleMapPickerActivity::class.java.name, req.intent.component!!.className)
        // The request code tells pickup (101) from drop (102); a swapped code would fill the wrong
        // field.
        assertEquals(code, req.requestCode)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK,
            Intent().putExtra("address", address).putExtra("lat", lat).putExtra("lng", lng))
    }

    private fun dialogView(a: AppCompatActivity, tag: String): View {
        var f: DialogFragment? = null
        // The dialog exists only after the fragment transaction runs, so the loop polls until the
        // tagged fragment has created it.
        waitFor("dialog $tag") { f = a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?; f?.dialog != null }
        return f!!.dialog!!.window!!.decorView.laidOut()
    }

    private fun openSheet(a: AppCompatActivity): View {
        a.click(R.id.btnConfirm)
        // Confirm is pressed before any vehicle is chosen, which opens the tagged VehicleSelection
        // sheet instead of booking.
        return dialogView(a, "VehicleSelection")
    }

    private fun bookings(guid: String) = Backend.store.bookings.values.filter { it.customerGuid == guid }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun confirmBookingCreatesBookingWithChosenVehicle() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")) // the picked day must not shift west of UTC
        try {
            val (a, guid) = confirmScreen("9876510701")
            val car = Backend.store.addVehicle(guid, "Honda", "City", "KA01AB1234", "Sedan", "Petrol", "Manual")

            pickPlace(a, R.id.etPickup, 101, "MG Road", 12.9756, 77.6066)
            pickPlace(a, R.id.etDrop, 102, "Airport", 13.1989, 77.7068)
            assertEquals("MG Road", a.text(R.id.etPickup))
            assertEquals("Airport", a.text(R.id.etDrop))

            a.click(R.id.btnMyLocation)
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
                Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.9716; longitude = 77.5946; time = System.currentTimeMillis() })
            // The GPS fix replaces the MG Road pickup chosen above with "Current Location" and the
            // fix's coordinates.
            waitFor("my location") { a.text(R.id.etPickup) == "Current Location" }

            a.click(R.id.etDate)
            val grid = dialogView(a, "DATE_PICKER").findViewById<GridView>(M.id.month_grid)
            // The month grid's items are read as epoch millis, with null for empty cells, and
            // converted in UTC; the first cell on the 15th is chosen.
            val day15 = (0 until grid.adapter.count).first { p ->
                (grid.adapter.getItem(p) as Long?)?.let { LocalDateTime.ofEpochSecond(it / 1000, 0, java.time.ZoneOffset.UTC).dayOfMonth == 15 } == true
            }
            val date = LocalDateTime.ofEpochSecond((grid.adapter.getItem(day15) as Long) / 1000, 0, java.time.ZoneOffset.UTC).toLocalDate()
            grid.performItemClick(null, day15, 0)
            // The grid click only marks the day; the date picker reports the selection after its
            // confirm button is pressed.
            dialogView(a, "DATE_PICKER").findViewById<View>(M.id.confirm_button).performClick()
            assertEquals(date.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault())), a.text(R.id.etDate))

            a.click(R.id.etTime)
            // OK is pressed without changing the time, and the field must then read 12:00 PM.
            dialogView(a, "TIME_PICKER").findViewById<View>(M.id.material_timepicker_ok_button).performClick()
            assertEquals("12:00 PM", a.text(R.id.etTime))

            val rv = openSheet(a).findViewById<RecyclerView>(R.id.rvVehicleSelection)
            // Only the one vehicle added for this customer may be listed.
            waitFor("vehicle rows") { rv.laidOut().adapter?.itemCount == 1 }
            assertEquals("Honda City", rv.row(0).text(R.id.tvCarName))
            assertEquals("KA01AB1234", rv.row(0).text(R.id.tvCarNumber))
            rv.row(0).performClick()
            assertEquals("Vehicle: Honda City (KA01AB1234)", a.text(R.id.tvSelectedVehicle))
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvSelectedVehicle).visibility)

            a.click(R.id.btnConfirm)
            // Drains the started intents until one targets MyBookingsActivity. generateSequence
            // stops when nextStarted returns null, and waitFor retries.
            waitFor("bookings screen") { generateSequence { nextStarted(a) }.any { it.component?.className == MyBookingsActivity::class.java.name } }
            val b = bookings(guid).single()
            assertEquals(2, b.servicePackageId)
            assertEquals(car.id, b.customerVehicleId)
            // The pickup reflects the later location fix, not the chosen MG Road, while the drop
            // keeps the chosen airport.
            assertEquals(Loc("Current Location", 12.9716, 77.5946), b.pickup)
            assertEquals(Loc("Airport", 13.1989, 77.7068), b.drop)
            // The stored time combines the day picked in the calendar with 12:00 from the time
            // picker.
            assertEquals(date.atTime(12, 0), b.pickupDateTime)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun myLocationAsksForLocationWithoutBackgroundAccess() {
        signIn("9876510703")
        val a = launch<ConfirmBookingActivity>(Intent(app, ConfirmBookingActivity::class.java).putExtra("servicePackageId", 2)).get()
        a.click(R.id.btnMyLocation)
        // From Android 11 the system refuses a request that holds background location whole
        val asked = shadowOf(a).lastRequestedPermission.requestedPermissions
        assertFalse(Manifest.permission.ACCESS_BACKGROUND_LOCATION in asked)

        // Granting exactly what was asked and clicking again must be enough for the next fix to
        // fill the pickup.
        shadowOf(app).grantPermissions(*asked)
        a.click(R.id.btnMyLocation)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.9716; longitude = 77.5946; time = System.currentTimeMillis() })
        waitFor("my location") { a.text(R.id.etPickup) == "Current Location" }
    }

    @Test
    fun recreatedScreenClosesTheVehicleSheet() {
        signIn("9876510704")
        grantAllPermissions()
        val screen = launch<ConfirmBookingActivity>(Intent(app, ConfirmBookingActivity::class.java).putExtra("servicePackageId", 2))
        openSheet(screen.get())
        // After recreation, the sheet fragment must not come back with the new activity.
        screen.recreate()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(screen.get().supportFragmentManager.findFragmentByTag("VehicleSelection"))
    }

    @Test
    fun sheetAddsVehicleAndConfirmNeedsPickupDropAndDate() {
        val (a, guid) = confirmScreen("9876510702")
        Backend.store.addVehicle(guid, "Maruti", "Swift", "KA02CD5678", "Hatchback", "Petrol", "Manual")

        openSheet(a).findViewById<View>(R.id.btnAddVehicle).performClick()
        assertEquals(AddCustomerVehicleActivity::class.java.name, nextStarted(a)!!.component!!.className)

        // Opens the sheet again after the add-vehicle screen was started; this customer has the
        // one vehicle added above.
        val rv = openSheet(a).findViewById<RecyclerView>(R.id.rvVehicleSelection)
        waitFor("vehicle rows") { rv.laidOut().adapter?.itemCount == 1 }
        rv.row(0).performClick()

        val missing = "Please select pickup, drop, date & time"
        // Step 0 has nothing set, step 1 only the pickup, and step 2 the pickup and drop. No date
        // or time is ever picked, so every click must give the same toast and leave Confirm
        // enabled.
        for (step in 0..2) {
            when (step) {
                1 -> pickPlace(a, R.id.etPickup, 101, "MG Road", 12.9756, 77.6066)
                2 -> pickPlace(a, R.id.etDrop, 102, "Airport", 13.1989, 77.7068)
            }
            // Clearing toasts makes the assertion see the toast from this click, not one left over
            // from the previous step.
            ShadowToast.reset()
            a.click(R.id.btnConfirm)
            assertEquals(missing, ShadowToast.getTextOfLatestToast())
            assertTrue(a.findViewById<View>(R.id.btnConfirm).isEnabled)
        }
        // Gives any background work started by the clicks time to finish before checking that no
        // booking was written.
        Thread.sleep(200)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(bookings(guid).isEmpty())
    }
}
