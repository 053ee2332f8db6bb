/*
 * Confirms a new booking using the BOOKING_ID and SERVICE_TYPE extras, with fallback text when
 * either is missing. Both buttons and Back lead to the home screen on a cleared task.
 */
package com.example.dwd.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import com.example.dwd.R
import com.example.dwd.ui.home.CustomerHomeActivity

class BookingSuccessActivity : BaseActivity() {

    private lateinit var tvBookingId: TextView
    private lateinit var tvServiceType: TextView
    private lateinit var btnGoHome: Button
    private lateinit var btnAnotherBooking: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_booking_success)

        tvBookingId = findViewById(R.id.tvBookingId)
        tvServiceType = findViewById(R.id.tvServiceType)
        btnGoHome = findViewById(R.id.btnGoHome)
        btnAnotherBooking = findViewById(R.id.btnAnotherBooking)

        val bookingId = intent.getIntExtra("BOOKING_ID", 0)
        val serviceType = intent.getStringExtra("SERVICE_TYPE")
            ?: "Drive With Driver Service"

        // A missing BOOKING_ID extra reads as 0, so zero or a negative ID shows a generic success
        // line with no number.
        if (bookingId > 0) {
            tvBookingId.text = "Booking ID: #$bookingId"
        } else {
            tvBookingId.text = "Booking Created Successfully"
        }

        tvServiceType.text = "Service: $serviceType"

        btnGoHome.setOnClickListener {
            openHome()
        }

        // Another booking also opens the home screen, the same as Go Home.
        btnAnotherBooking.setOnClickListener {
            openHome()
        }
    }

    private fun openHome() {
        val intent = Intent(this, CustomerHomeActivity::class.java)
        // Clearing the task drops this screen and the booking flow behind it from the back stack.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        openHome()
    }
}
