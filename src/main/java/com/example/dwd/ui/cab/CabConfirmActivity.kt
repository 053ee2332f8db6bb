/*
 * Shows a cab booking summary built from intent extras and sends the booking once the user ticks
 * the acceptance checkbox and taps confirm. onCreate fills the views and wires the checkbox to
 * enable the button. The click handler sets a busy flag and calls performBooking. performBooking
 * checks the session, reads coordinates from the same intent and calls
 * CustomerApi.createCabBooking. Its callback runs on the UI thread and either opens the success
 * screen or clears the flag and re-enables the button.
 */
package com.example.dwd.ui.cab

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.example.dwd.R
import com.example.dwd.network.CustomerApi
import com.example.dwd.ui.BaseActivity
import com.example.dwd.ui.BookingSuccessActivity

class CabConfirmActivity : BaseActivity() {

    /**
     * Blocks double submission: it is set on click and cleared only on the failure paths, because
     * on success the activity finishes anyway.
     */
    private var bookingInProgress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cab_confirm)

        val txtPackageName = findViewById<TextView>(R.id.txtPackageName)
        val txtPickup = findViewById<TextView>(R.id.txtPickup)
        val txtDrop = findViewById<TextView>(R.id.txtDrop)
        val txtPrice = findViewById<TextView>(R.id.txtPrice)
        val chkAccept = findViewById<CheckBox>(R.id.chkAccept)
        val btnConfirm = findViewById<Button>(R.id.btnConfirmBooking)

        // 1. Get Data from Intent
        val servicePackageId = intent.getIntExtra("servicePackageId", 0)
        val title = intent.getStringExtra("title") ?: "Standard Cab"

        // Get Vehicle Type string from Intent
        val vehicleType = intent.getStringExtra("vehicleType") ?: "Cab"

        val finalFare = intent.getDoubleExtra("finalFare", 0.0)
        val pickupAddr = intent.getStringExtra("pickup_addr") ?: "Unknown"
        val dropAddr = intent.getStringExtra("drop_addr") ?: "Unknown"

        // 2. Populate UI
        // Display both Title and Type, e.g. "Standard Cab (Cab)"
        txtPackageName.text = "$title ($vehicleType)"

        // Shows two decimals after the rupee sign, e.g. 349.5 becomes ₹349.50; String.format uses
        // the default locale, so the decimal separator can differ.
        txtPrice.text = "\u20b9" + String.format("%.2f", finalFare)
        txtPickup.text = pickupAddr
        txtDrop.text = dropAddr

        // 3. Logic
        btnConfirm.isEnabled = false
        // Unticking disables the button again; re-ticking during a request re-enables it, so the
        // bookingInProgress check still has to stop a second tap.
        chkAccept.setOnCheckedChangeListener { _, isChecked ->
            btnConfirm.isEnabled = isChecked
        }

        btnConfirm.setOnClickListener {
            if (bookingInProgress) return@setOnClickListener
            bookingInProgress = true
            btnConfirm.isEnabled = false
            performBooking(servicePackageId)
        }
    }

    private fun performBooking(servicePackageId: Int) {
        if (!session.isSessionValid()) {
            Toast.makeText(this, "Session expired. Please login again.", Toast.LENGTH_LONG).show()
            performLogout()
            return
        }

        val guid = session.getUserGuid()
        val pLat = intent.getDoubleExtra("pickup_lat", 0.0)
        val pLng = intent.getDoubleExtra("pickup_lng", 0.0)
        val dLat = intent.getDoubleExtra("drop_lat", 0.0)
        val dLng = intent.getDoubleExtra("drop_lng", 0.0)

        // A coordinate of exactly 0.0 counts as missing, since 0.0 is also the default when the
        // extra is absent; a pickup latitude of 0.0 rejects the booking.
        if (pLat != 0.0 && pLng != 0.0 && dLat != 0.0 && dLng != 0.0) {
            Toast.makeText(this, "Booking request sent...", Toast.LENGTH_SHORT).show()

            val api = CustomerApi()
            // Missing addresses are sent as empty strings here, unlike the "Unknown" shown in the
            // views.
            val pAddr = intent.getStringExtra("pickup_addr") ?: ""
            val dAddr = intent.getStringExtra("drop_addr") ?: ""

            api.createCabBooking(
                guid, servicePackageId,
                pLat, pLng, pAddr,
                dLat, dLng, dAddr,
                intent.getStringExtra("pickup_datetime")
            ) { success, msg, returnedBookingId ->

                runOnUiThread {
                    if (success) {
                        // SUCCESS: Navigate to Success Screen
                        val intent = Intent(this, BookingSuccessActivity::class.java).apply {
                            // Pass the booking ID returned by the server
                            putExtra("BOOKING_ID", returnedBookingId)
                            putExtra("SERVICE_TYPE", "Cab Booking")
                        }
                        startActivity(intent)
                        finish() // Close this screen so they can't go back
                    } else {
                        // Clears the flag and re-enables the button so the user can retry; the
                        // button is looked up again because the onCreate local is out of scope
                        // here.
                        bookingInProgress = false
                        val btnConfirm = findViewById<Button>(R.id.btnConfirmBooking)
                        btnConfirm.isEnabled = true
                        Toast.makeText(this, "Error: ${msg ?: "Unknown"}", Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else {
            Toast.makeText(this, "Invalid pickup/drop location", Toast.LENGTH_LONG).show()
            bookingInProgress = false
            findViewById<Button>(R.id.btnConfirmBooking).isEnabled = true
        }
    }
}
