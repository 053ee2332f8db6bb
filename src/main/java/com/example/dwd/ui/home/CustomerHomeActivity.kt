/*
 * Customer home screen: tiles open the driver-hire, cab and bookings screens, and a booking card
 * shows the customer's current trip. On resume, a valid session triggers a CustomerApi lookup of
 * the active booking and registers a SignalRManager listener. Push events either open live
 * tracking for DriverAssigned or pass their data to updateBookingStatusUI as a status name. The
 * REST result and push events both write to the same card and status views, so whichever runs last
 * decides what is shown. The listener is removed in onPause, so events reach this screen only
 * while it is in the foreground.
 */
package com.example.dwd.ui.home

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.dwd.R
import com.example.dwd.network.CustomerApi
import com.example.dwd.network.SignalRManager
import com.example.dwd.ui.BaseActivity
import com.example.dwd.ui.LiveTrackingActivity
import com.example.dwd.ui.MyBookingsActivity
import com.example.dwd.ui.cab.CabBookingActivity
import com.example.dwd.ui.hiredriver.SelectVariantActivity
import com.google.android.material.card.MaterialCardView

import org.json.JSONObject

class CustomerHomeActivity : BaseActivity() {

    private val customerApi = CustomerApi()
    /**
     * These lateinit views are assigned in onCreate after setContentView; reading one earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var tileDriver: MaterialCardView
    private lateinit var tileCab: MaterialCardView
    private lateinit var cardBooking: MaterialCardView
    private lateinit var txtStatus: TextView
    private lateinit var txtPickup: TextView
    private lateinit var txtTime: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_home)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        tileDriver = findViewById(R.id.tileDriver)
        tileCab = findViewById(R.id.tileCab)
        cardBooking = findViewById(R.id.cardBooking)
        txtStatus = findViewById(R.id.txtStatus)
        txtPickup = findViewById(R.id.txtPickup)
        txtTime = findViewById(R.id.txtTime)

        swipeRefresh = findViewById(R.id.swipeRefresh)
        val cardMyBookings = findViewById<View>(R.id.cardMyBookings)
        val tileAuto = findViewById<View>(R.id.tileAuto)
        val tileBike = findViewById<View>(R.id.tileBike)

        tileDriver.setOnClickListener {
            startActivity(Intent(this, SelectVariantActivity::class.java))
        }

        tileCab.setOnClickListener {
            startActivity(Intent(this, CabBookingActivity::class.java))
        }

        cardMyBookings.setOnClickListener {
            startActivity(Intent(this, MyBookingsActivity::class.java))
        }
        tileAuto.setOnClickListener {
            Toast.makeText(this, "Auto/Tempo Service Coming Soon!", Toast.LENGTH_SHORT).show()
        }
        tileBike.setOnClickListener {
            Toast.makeText(this, "Bike Pilot Service Coming Soon!", Toast.LENGTH_SHORT).show()
        }
        
        swipeRefresh.setOnRefreshListener {
            hardRefreshHome()
        }

        // The card starts hidden and appears only after a fetch finds a booking or a push event
        // arrives.
        cardBooking.visibility = View.GONE
    }

    // Reloads the active booking and stops the refresh indicator
    private fun hardRefreshHome() {
        Toast.makeText(this, "Refreshing...", Toast.LENGTH_SHORT).show()

        // session is inherited from BaseActivity.
        val customerGuid = session.getUserGuid()
        // With a blank GUID the card keeps its current state.
        if (customerGuid.isNotBlank()) {
            fetchActiveBooking(customerGuid)
        }

        // This runs as soon as the request is started, not when its response arrives, because
        // fetchActiveBooking returns its result through a callback.
        swipeRefresh.isRefreshing = false
    }

    override fun onResume() {
        super.onResume()
        // Returning early skips both the fetch and the listener registration, so without a valid
        // session this screen gets no push updates.
        if (!session.isSessionValid()) return // Session check from BaseActivity

        val customerGuid = session.getUserGuid()
        if (customerGuid.isNotBlank()) {
            fetchActiveBooking(customerGuid)
        }

        // This shows the "Refreshing..." toast on every resume and clears the swipe indicator.
        hardRefreshHome()

        // The callback may arrive off the main thread, so view work is posted with runOnUiThread.
        // For DriverAssigned, data is parsed as JSON; for any other event, data is used as a
        // status name, so data "OnPickup" shows "Driver is coming to pickup".
        SignalRManager.setListener { eventName, data ->
            runOnUiThread {
                if (eventName == "DriverAssigned") {
                    handleDriverAssigned(data)
                } else {
                    updateBookingStatusUI(data)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // This is paired with setListener in onResume, so only the visible screen receives events.
        SignalRManager.removeListener()
    }

    private fun fetchActiveBooking(customerGuid: String) {
        println("📤 FETCHING ACTIVE TRIP FOR: $customerGuid")
        // The callback delivers the success flag, the booking flag and eight booking fields, and
        // the views are touched only inside runOnUiThread.
        customerApi.checkActiveBooking(customerGuid) { ok, hasBooking, bookingId, driverName, driverPhone, pickupLat, pickupLng, dropLat, dropLng, carDetails ->

            runOnUiThread {
                // Both flags must be true; a failed call (ok false) is treated like having no
                // booking and hides the card.
                if (ok && hasBooking) {
                    println("📥 ACTIVE TRIP FOUND: ID #$bookingId")
                    cardBooking.visibility = View.VISIBLE
                    txtStatus.text = "Driver Assigned ✔"
                    txtStatus.setTextColor(Color.parseColor("#10B981"))
                    txtPickup.text = "Booking ID: #$bookingId"
                    // A null driverName shows "Driver: Allocating...".
                    txtTime.text = "Driver: ${driverName ?: "Allocating..."}"

                    // Each successful fetch replaces the card's click listener, so a tap always
                    // opens tracking with the most recently fetched values.
                    cardBooking.setOnClickListener {
                        val intent = Intent(this, LiveTrackingActivity::class.java).apply {
                            putExtra("bookingId", bookingId)
                            // Null text fields become empty strings, so LiveTrackingActivity
                            // receives a String extra rather than a missing one.
                            putExtra("driverName", driverName ?: "")
                            putExtra("driverPhone", driverPhone ?: "")
                            putExtra("pickupLat", pickupLat)
                            putExtra("pickupLng", pickupLng)
                            putExtra("dropLat", dropLat)
                            putExtra("dropLng", dropLng)
                            putExtra("carDetails", carDetails ?: "")
                        }
                        swipeRefresh.isRefreshing = false // stop loader while navigating
                        startActivity(intent)
                    }
                } else {
                    println("📥 NO ACTIVE TRIP FOR THIS USER")
                    cardBooking.visibility = View.GONE
                    swipeRefresh.isRefreshing = false // stop the refresh indicator
                }
            }
        }
    }

    // Shows the booking card with a text and colour for the given status
    private fun updateBookingStatusUI(status: String) {
        // The card is shown for every status, including unknown ones. Those fall to else, show the
        // raw string and keep the previous colour.
        cardBooking.visibility = View.VISIBLE
        when (status) {
            "Pending", "SearchingDrivers" -> {
                txtStatus.text = "Searching for nearby drivers..."
                txtStatus.setTextColor(Color.parseColor("#FFB300"))
            }
            "DriverOffered" -> {
                txtStatus.text = "Driver notified..."
                txtStatus.setTextColor(Color.parseColor("#FB8C00"))
            }
            "DriverAccepted", "DriverAssigned" -> {
                txtStatus.text = "Driver Assigned ✔"
                txtStatus.setTextColor(Color.parseColor("#10B981"))
            }
            "OnPickup" -> {
                txtStatus.text = "Driver is coming to pickup"
                txtStatus.setTextColor(Color.parseColor("#1976D2"))
            }
            "InProgress" -> {
                txtStatus.text = "Trip Started 🚗"
                txtStatus.setTextColor(Color.parseColor("#1976D2"))
            }
            "ArrivedAtPickup" -> {
                txtStatus.text = "Driver arrived at pickup"
                txtStatus.setTextColor(Color.parseColor("#0288D1"))
            }
            "Completed" -> {
                txtStatus.text = "Trip Completed 🎉"
                txtStatus.setTextColor(Color.parseColor("#4A4A4A"))
                // Hide the card after 5 seconds
                cardBooking.postDelayed({ cardBooking.visibility = View.GONE }, 5000)
            }
            "Cancelled" -> {
                txtStatus.text = "Trip Cancelled"
                txtStatus.setTextColor(Color.RED)
                // The delayed hide runs even if a later status has made the card visible again in
                // the meantime.
                cardBooking.postDelayed({ cardBooking.visibility = View.GONE }, 3000)
            }
            else -> txtStatus.text = status
        }
    }

    /**
     * The card is updated first, and then LiveTrackingActivity is always opened. Missing keys fall
     * back to their defaults, so {"bookingId":42} gives driverName "Your Driver". Malformed JSON
     * makes JSONObject throw, and the catch then opens tracking with no extras.
     */
    private fun handleDriverAssigned(dataString: String) {
        updateBookingStatusUI("DriverAssigned")
        try {
            val json = JSONObject(dataString)
            val bookingId = json.optInt("bookingId", 0)
            val driverName = json.optString("driverName", "Your Driver")

            val intent = Intent(this, LiveTrackingActivity::class.java).apply {
                putExtra("bookingId", bookingId)
                putExtra("driverName", driverName)
            }
            startActivity(intent)
        } catch (e: Exception) {
            startActivity(Intent(this, LiveTrackingActivity::class.java))
        }
    }
}
