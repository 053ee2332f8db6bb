/*
 * Tests the map place picker under Robolectric. With a simulated GPS fix, typing a query lists
 * matches nearest first. Picking one fills the address line, places a single marker and records a
 * recent place, and confirming finishes with RESULT_OK and the address and coordinates as extras.
 * Confirming with nothing picked only shows the invalid_location message.
 */
package com.example.dwd.ui.map

import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dwd.AppTest
import com.example.dwd.R
import com.example.dwd.backend.Backend
import com.example.dwd.backend.Place
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GoogleMapPickerActivityTest : AppTest() {

    @Test
    fun searchNearestFirstPickShowsOnMapAndConfirmReturnsIt() {
        signIn("9876510801")
        grantAllPermissions()
        // The fix at 12.977, 77.571 lies next to the Bus Station (12.9767, 77.5713) and far from
        // the Airport, so the Bus Station is expected first among the suggestions.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 12.977; longitude = 77.571; time = System.currentTimeMillis() })
        val picker = launch<GoogleMapPickerActivity>().get()
        var map: GoogleMap? = null
        // The map is captured from the async callback for the marker check; map!! later assumes
        // the callback has run by then.
        picker.findViewById<MapView>(R.id.map).getMapAsync { map = it }

        picker.findViewById<EditText>(R.id.etSearch).setText("Kempegowda")
        val rv = picker.findViewById<RecyclerView>(R.id.rvSuggestions)
        waitFor("suggestions") { rv.adapter?.itemCount == 2 }
        // Forced layout so that view holders exist for both suggestion rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        val rows = (0..1).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("Kempegowda Bus Station", "Kempegowda International Airport"),
            rows.map { it.findViewById<TextView>(android.R.id.text1).text.toString() })

        rows[0].performClick()
        // Expected place, compared by == with the first recent place.
        val bus = Place("Kempegowda Bus Station", "Majestic, Gandhi Nagar, Bengaluru, Karnataka 560009", 12.9767, 77.5713)
        // The returned address joins title and street address with a comma and a space.
        val address = "${bus.title}, ${bus.address}"
        assertEquals(address, picker.text(R.id.tvSelectedAddress))
        assertEquals(listOf(LatLng(bus.lat, bus.lng)), map!!.markers.map { it.position })
        waitFor("recent place") { Backend.store.recentPlaces().firstOrNull() == bus }

        picker.click(R.id.btnConfirm)
        assertTrue(picker.isFinishing)
        val result = shadowOf(picker).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        assertEquals(address, result.getStringExtra("address"))
        // A delta of 0.0 demands that the coordinates come back exactly unchanged.
        assertEquals(bus.lat, result.getDoubleExtra("lat", 0.0), 0.0)
        assertEquals(bus.lng, result.getDoubleExtra("lng", 0.0), 0.0)
    }

    @Test
    fun confirmWithoutPickStays() {
        // No sign-in or permissions are set up for this case.
        val picker = launch<GoogleMapPickerActivity>().get()
        picker.click(R.id.btnConfirm)
        assertEquals(picker.getString(R.string.invalid_location), ShadowToast.getTextOfLatestToast())
        assertFalse(picker.isFinishing)
    }
}
