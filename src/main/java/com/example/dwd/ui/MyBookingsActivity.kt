/*
 * Shows the signed-in customer's bookings: a scheduled tab, a history tab, and a card for the
 * current booking. onCreate wires the views, list, tabs and toolbar, then fetchBookings loads
 * everything in one request. The results are cached in scheduledList and historyList, and
 * applyTabFilter copies the selected one into bookingAdapter. Tapping a booking routes by status
 * to the cancel dialog, live tracking or the bill. A successful cancellation calls fetchBookings
 * again so every section refreshes together.
 */
package com.example.dwd.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.dwd.R
import com.example.dwd.adapters.BookingAdapter
import com.example.dwd.models.Booking
import com.example.dwd.models.MyBookingsResponse
import com.example.dwd.network.CustomerApi
import com.example.dwd.network.RetrofitClient
import com.google.android.material.tabs.TabLayout

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyBookingsActivity : BaseActivity() {

    private lateinit var tabLayout: TabLayout
    private lateinit var rvBookings: RecyclerView
    private lateinit var cvCurrentBooking: CardView
    private lateinit var tvCurrentStatus: TextView
    private lateinit var tvCurrentDetails: TextView
    private lateinit var btnCurrentAction: Button
    private lateinit var progressBar: ProgressBar

    private lateinit var bookingAdapter: BookingAdapter

    /**
     * Both lists are replaced as a whole on each successful fetch, so switching tabs never
     * triggers a new request.
     */
    private var scheduledList: List<Booking> = emptyList()
    private var historyList: List<Booking> = emptyList()

    /**
     * The order matters: initViews must fill the lateinit views before setupRecycler and setupTabs
     * use them. bookingAdapter must exist before a fetch response reaches applyTabFilter.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bookings)

        setupToolbar()
        initViews()
        setupRecycler()
        setupTabs()
        fetchBookings()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = "My Bookings"
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun initViews() {
        rvBookings = findViewById(R.id.rvBookings)
        tabLayout = findViewById(R.id.tabLayout)
        cvCurrentBooking = findViewById(R.id.cvCurrentBooking)
        tvCurrentStatus = findViewById(R.id.tvCurrentStatus)
        tvCurrentDetails = findViewById(R.id.tvCurrentDetails)
        btnCurrentAction = findViewById(R.id.btnCurrentAction)
        progressBar = findViewById(R.id.progressBar)
    }

    /**
     * This is only toggled around cancellation; loading the bookings does not show the progress
     * bar.
     */
    private fun showLoading(isLoading: Boolean) {
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    private fun setupRecycler() {
        rvBookings.layoutManager = LinearLayoutManager(this)
        // The adapter starts empty and receives its rows later through updateData in
        // applyTabFilter.
        bookingAdapter = BookingAdapter(
            emptyList(),
            { booking ->
                when (booking.status) {
                    // Status 1 opens the cancel dialog, 2 and 3 open live tracking, and 4 opens
                    // the bill; any other status only shows a toast.
                    1 -> showCancelDialog(booking)
                    2, 3 -> openTrackingScreen(booking)
                    4 -> {
                        openBillScreen(booking)
                    }
                    else -> Toast.makeText(this, "No action available", Toast.LENGTH_SHORT).show()
                }
            },
            { booking ->
                showCancelDialog(booking)
            }
        )
        rvBookings.adapter = bookingAdapter
    }

    private fun showCancelDialog(booking: Booking) {
        val reasons = arrayOf("I changed my plan", "Booked somewhere else", "Booked offline", "Other")
        // The default matches the checked index 0, so confirming without tapping a choice sends
        // the first reason.
        var selectedReason = reasons[0]

        // The negative button passes a null listener, so "Back" only closes the dialog and nothing
        // is cancelled.
        AlertDialog.Builder(this)
            .setTitle("Cancel Booking")
            .setSingleChoiceItems(reasons, 0) { _, which ->
                selectedReason = reasons[which]
            }
            .setPositiveButton("Confirm Cancellation") { _, _ ->
                performBookingCancellation(booking.bookingId, selectedReason)
            }
            .setNegativeButton("Back", null)
            .show()
    }

    private fun performBookingCancellation(bookingId: Int, reason: String) {
        showLoading(true)
        val api = CustomerApi()
        // The UI work is wrapped in runOnUiThread so the progress bar and toasts are touched on
        // the main thread, whichever thread CustomerApi calls back on.
        api.cancelBooking(bookingId, reason) { success, message ->
            runOnUiThread {
                showLoading(false)
                if (success) {
                    Toast.makeText(this, "Booking cancelled successfully!", Toast.LENGTH_SHORT).show()
                    // A refetch replaces both lists and the current-booking card, so the cancelled
                    // booking moves out of the scheduled tab.
                    fetchBookings()
                } else {
                    Toast.makeText(this, "Cancellation failed: $message", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun setupTabs() {
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to position 0, which shows the scheduled list.
                applyTabFilter(tab?.position ?: 0)
            }
            // Only selection changes matter; reselecting a tab does not refresh it.
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    private fun fetchBookings() {
        val guid = session.getUserGuid()
        // Without a user GUID no request is made, so both lists stay empty and the card keeps its
        // layout default.
        if (guid == null) {
            Toast.makeText(this, "User not logged in", Toast.LENGTH_SHORT).show()
            return
        }

        // Retrofit's enqueue delivers these callbacks on the Android main thread, so views are
        // updated here directly.
        RetrofitClient.instance.getMyBookings(guid, null).enqueue(object : Callback<MyBookingsResponse> {
            override fun onResponse(call: Call<MyBookingsResponse>, response: Response<MyBookingsResponse>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    // A successful response with a null body gives two empty lists and a hidden
                    // current-booking card.
                    scheduledList = body?.scheduledBookings ?: emptyList()
                    historyList = body?.historyBookings ?: emptyList()

                    showCurrentBooking(body?.currentBooking)
                    // The refreshed data goes into whichever tab is currently selected rather than
                    // resetting to the first tab.
                    applyTabFilter(tabLayout.selectedTabPosition)
                } else {
                    // On an HTTP error or network failure, the previously loaded lists and card
                    // stay as they were.
                    Toast.makeText(this@MyBookingsActivity, "Error loading bookings", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<MyBookingsResponse>, t: Throwable) {
                Toast.makeText(this@MyBookingsActivity, "Network error", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showCurrentBooking(booking: Booking?) {
        // A null booking hides the card entirely.
        if (booking == null) {
            cvCurrentBooking.visibility = View.GONE
            return
        }
        cvCurrentBooking.visibility = View.VISIBLE
        val from = booking.pickupLocation?.address ?: "Unknown"
        val to = booking.dropLocation?.address ?: "Unknown"

        tvCurrentDetails.text = "From: $from\nTo: $to"

        // Only statuses 2 and 3 set a label and button text.
        when (booking.status) {
            2 -> {
                tvCurrentStatus.text = "Driver Assigned"
                btnCurrentAction.text = "VIEW TRIP"
            }
            3 -> {
                tvCurrentStatus.text = "Trip Ongoing"
                btnCurrentAction.text = "TRACK LIVE"
            }
        }
        // Each call replaces the previous listener, so the button always tracks the booking passed
        // in most recently.
        btnCurrentAction.setOnClickListener { openTrackingScreen(booking) }
    }

    /**
     * Builds the bill as JSON from the booking and its bill and opens BillActivity with it.
     */
    private fun openBillScreen(booking: Booking) {
        // JSONObject.put throws JSONException for NaN or infinite doubles; that exception is
        // caught below and shown as a toast instead of crashing.
        try {
            val bookingBill = booking.bookingBill

            val billJson = JSONObject().apply {
                put("bookingId", booking.bookingId)
                // A missing bill sends 0.0 for every amount.
                put("finalAmount", bookingBill?.finalAmount ?: 0.0)
                put("baseFare", bookingBill?.baseAmount ?: 0.0)
                put("extraKmCharge", bookingBill?.extraKmAmount ?: 0.0)
                put("nightCharge", bookingBill?.nightCharge ?: 0.0)
                put("toll", bookingBill?.tollCharge ?: 0.0)
                put("parking", bookingBill?.parkingCharge ?: 0.0)

                val startOdo = booking.startOdometerKm ?: 0
                val endOdo = booking.endOdometerKm ?: 0
                // For example, an odometer reading of 1200 at start and 1350 at end gives 150.0
                // km. If only the start is set, the result is 0 - 1200 = -1200, which the check
                // below clamps to 0.0.
                val distance = endOdo - startOdo
                put("totalDistance", if (distance > 0) distance.toDouble() else 0.0)
            }

            val intent = Intent(this, BillActivity::class.java)
            // The bill travels as a JSON string under BILL_DATA, so BillActivity must read these
            // same keys.
            intent.putExtra("BILL_DATA", billJson.toString())
            startActivity(intent)

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "Error building bill: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    private fun openTrackingScreen(booking: Booking) {
        val intent = Intent(this, LiveTrackingActivity::class.java).apply {
            putExtra("bookingId", booking.bookingId)
            putExtra("driverName", booking.driverName ?: "Driver Partner")
            // A missing location sends 0.0 for both its latitude and longitude.
            putExtra("pickupLat", booking.pickupLocation?.latitude ?: 0.0)
            putExtra("pickupLng", booking.pickupLocation?.longitude ?: 0.0)
            putExtra("dropLat", booking.dropLocation?.latitude ?: 0.0)
            putExtra("dropLng", booking.dropLocation?.longitude ?: 0.0)
        }
        startActivity(intent)
    }

    private fun applyTabFilter(index: Int) {
        // Position 0 shows scheduled bookings; any other position shows history.
        val listToShow = if (index == 0) scheduledList else historyList
        bookingAdapter.updateData(listToShow)
    }
}
