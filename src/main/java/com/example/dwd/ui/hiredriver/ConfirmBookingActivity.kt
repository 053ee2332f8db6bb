/*
 * Lets a customer put together a driver booking and send it. Pickup and drop come from a map
 * picker started for result with request codes 101 and 102; pickup can instead come from the
 * device location. Date and time come from Material pickers. The confirm button works in two
 * steps: while no vehicle is chosen it loads the customer's vehicles into a selection sheet, and
 * once one is chosen it submits. All choices sit in mutable fields that confirmBooking reads.
 * confirmBooking checks the session and the required fields before calling
 * CustomerApi.createBooking, and on success it clears the task and opens MyBookingsActivity.
 */
package com.example.dwd.ui.hiredriver

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.example.dwd.R
import com.example.dwd.models.VehicleCustomer
import com.example.dwd.network.CustomerApi
import com.example.dwd.ui.BaseActivity
import com.example.dwd.ui.MyBookingsActivity
import com.example.dwd.ui.home.AddCustomerVehicleActivity
import com.example.dwd.ui.home.VehicleSelectionSheet
import com.example.dwd.ui.map.GoogleMapPickerActivity
import com.example.dwd.utils.PermissionManager
import com.example.dwd.utils.SessionManager
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class ConfirmBookingActivity : BaseActivity() {
    /**
     * Read from the launching intent in onCreate and passed unchanged to createBooking; it stays 0
     * when the extra is missing.
     */
    private var servicePackageId = 0

    // UI Elements
    private lateinit var etPickup: EditText
    private lateinit var etDrop: EditText
    private lateinit var etDate: EditText
    private lateinit var etTime: EditText
    private lateinit var btnConfirm: Button
    private lateinit var btnMyLocation: ImageButton
    private lateinit var tvVehicle: TextView
    /**
     * Set together with disabling btnConfirm before a submit. It is cleared when validation fails
     * or when the API callback runs, so fast repeated taps send only one request.
     */
    private var bookingInProgress = false


    // Data
    private var pickupLat = 0.0
    private var pickupLng = 0.0
    private var dropLat = 0.0
    private var dropLng = 0.0
    /**
     * A selYear of 0 means no date has been picked. If no time is picked, selHour and selMinute
     * stay 0 and the booking goes out for 00:00.
     */
    private var selYear = 0
    /**
     * Stored 1-based, from Calendar.MONTH + 1, and turned back to 0-based in confirmBooking.
     */
    private var selMonth = 0
    private var selDay = 0
    private var selHour = 0
    private var selMinute = 0
    private var myVehicleList: List<VehicleCustomer> = ArrayList()
    private var selectedVehicle: VehicleCustomer? = null
    private var selectedVehicleId: Int? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_booking)
        tvVehicle = findViewById(R.id.tvSelectedVehicle)
        initViews()

        servicePackageId = intent.getIntExtra("servicePackageId", 0)

        setupDatePicker()
        setupTimePicker()
        setupClickListeners()
    }

    private fun initViews() {
        etPickup = findViewById(R.id.etPickup)
        etDrop = findViewById(R.id.etDrop)
        etDate = findViewById(R.id.etDate)
        etTime = findViewById(R.id.etTime)
        btnConfirm = findViewById(R.id.btnConfirm)
        btnMyLocation = findViewById(R.id.btnMyLocation)
        }

    private fun setupClickListeners() {

        // Pickup and drop open the same picker, and only the request code tells onActivityResult
        // which fields to fill.
        etPickup.setOnClickListener {
            startActivityForResult(Intent(this, GoogleMapPickerActivity::class.java), 101)
        }

        etDrop.setOnClickListener {
            startActivityForResult(Intent(this, GoogleMapPickerActivity::class.java), 102)
        }

        btnMyLocation.setOnClickListener {
            // Only the pickup coordinates are overwritten. The field shows a fixed label instead
            // of an address, and that label is what gets sent as the pickup address.
            PermissionManager.checkAndExecute(this, SessionManager.getInstance(this)) {
                PermissionManager.fetchLocation(this) { lat, lng ->
                    pickupLat = lat
                    pickupLng = lng
                    etPickup.setText("Current Location")
                }
            }
        }

        btnConfirm.setOnClickListener {

            // First press with no vehicle opens the sheet; choosing a vehicle relabels the button,
            // and a later press submits. Nothing here clears selectedVehicle, so every press after
            // that submits.
            if (selectedVehicle == null) {

                loadCustomerVehiclesAndShowSheet()

            } else {

                // The flag and the disabled button are set before the asynchronous call, so a
                // second tap during the request does nothing.
                if (!bookingInProgress) {
                    bookingInProgress = true
                    btnConfirm.isEnabled = false
                    confirmBooking(selectedVehicle?.id)
                }

            }

        }
    }


    private fun loadCustomerVehiclesAndShowSheet() {
        val api = CustomerApi()
        // The callback is moved onto the UI thread before it touches views. The success flag is
        // ignored, and a null list is shown as an empty sheet. Each press with no vehicle chosen
        // fetches the list again.
        api.getMyVehicles(session.getUserGuid()) { success, vehicles ->
            runOnUiThread {
                val safeList = vehicles ?: emptyList()
                val sheet =
                    VehicleSelectionSheet(
                        safeList,
                        onVehicleSelected = { vehicle ->
                            selectedVehicle = vehicle
                            tvVehicle.text =
                                "Vehicle: ${vehicle.brand} ${vehicle.modelName} (${vehicle.registrationNumber})"
                            tvVehicle.visibility = View.VISIBLE
                            btnConfirm.text = "Confirm Booking"
                            Toast.makeText(this, "Vehicle Selected!", Toast.LENGTH_SHORT).show()
                        },
                        onAddNewVehicle = {
                            startActivity(Intent(this, AddCustomerVehicleActivity::class.java))
                        })


                sheet.show(supportFragmentManager, "VehicleSelection")
            }
        }
    }


    private fun processBookingWithVehicle(selectedVehicleId: Int) {
        confirmBooking(selectedVehicleId)
    }


    private fun setupDatePicker() {
        etDate.setOnClickListener {
            // 1. Build the Material Date Picker with custom theme
            val datePicker = MaterialDatePicker.Builder.datePicker()
                .setTheme(R.style.ThemeOverlay_App_DatePicker)
                .setTitleText("Select Booking Date")
                .build()

            // 2. Show the picker
            datePicker.show(supportFragmentManager, "DATE_PICKER")

            // 3. Handle the selection result
            datePicker.addOnPositiveButtonClickListener { selection ->
                // selection is in milliseconds (UTC)
                val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                // The picker returns midnight UTC of the chosen day, so it is read in UTC. With a
                // local calendar at UTC-5, a selection for the 5th would read as 19:00 on the 4th.
                calendar.timeInMillis = selection

                // Store values for later API call
                selYear = calendar.get(Calendar.YEAR)
                // Calendar.MONTH is 0-based: March gives 2 and is stored as 3.
                selMonth = calendar.get(Calendar.MONTH) + 1
                selDay = calendar.get(Calendar.DAY_OF_MONTH)

                // Format for UI
                val sdf = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
                // Formatting in UTC keeps the shown date the same as the stored day for the reason
                // given above.
                sdf.timeZone = calendar.timeZone
                etDate.setText(sdf.format(calendar.time))
            }
        }
    }

    private fun setupTimePicker() {
        etTime.setOnClickListener {
            // The picker's clock face follows the system 24-hour setting, but the text written to
            // etTime is in 12-hour AM/PM form either way.
            val isSystem24Hour = DateFormat.is24HourFormat(this)
            val clockFormat = if (isSystem24Hour) TimeFormat.CLOCK_24H
            else TimeFormat.CLOCK_12H

            val picker = MaterialTimePicker.Builder()
                .setTimeFormat(clockFormat)
                .setHour(12) // Default to noon
                .setMinute(0)
                .setTitleText("Select Pickup Time")
                .build()

            picker.show(supportFragmentManager, "TIME_PICKER")

            picker.addOnPositiveButtonClickListener {
                selHour = picker.hour
                selMinute = picker.minute

                val isPm = selHour >= 12
                // Examples: hour 0 gives 12 AM, 12 gives 12 PM, 13 gives 1 PM, and 23 gives 11 PM.
                val displayHour = when {
                    selHour == 0 -> 12
                    selHour > 12 -> selHour % 12
                    else -> selHour
                }

                val timeStr = String.format(Locale.getDefault(), "%02d:%02d %s", displayHour, selMinute, if (isPm) "PM" else "AM")
                etTime.setText(timeStr)
            }
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled results and results without data are ignored. Missing lat or lng extras become
        // 0.0, which confirmBooking then treats as not chosen.
        if (resultCode == Activity.RESULT_OK && data != null) {
            val lat = data.getDoubleExtra("lat", 0.0)
            val lng = data.getDoubleExtra("lng", 0.0)
            val address = data.getStringExtra("address") ?: ""

            // Request codes other than 101 and 102 fall through with no effect.
            when (requestCode) {
                101 -> { // PICKUP
                    pickupLat = lat
                    pickupLng = lng
                    etPickup.setText(address)
                }

                102 -> { // DROP
                    dropLat = lat
                    dropLng = lng
                    etDrop.setText(address)
                }
            }
        }
    }

    private fun confirmBooking(customerVehicleId: Int? = null) {
        // The session is checked before any field validation, and this path returns without
        // resetting bookingInProgress or the button.
        if (!session.isSessionValid()) {
            Toast.makeText(this, "Session expired. Please login again.", Toast.LENGTH_LONG).show()
            performLogout()
            return
        }

        val phone = session.getPhone()
        val customerGuid = session.getUserGuid()
        // Validation
        if (pickupLat == 0.0 || dropLat == 0.0 || selYear == 0) {
            Toast.makeText(this, "Please select pickup, drop, date & time", Toast.LENGTH_SHORT)
                .show()
            bookingInProgress = false
            btnConfirm.isEnabled = true
            return
        }

        // Pickup datetime in the device's local time zone
        val calendar = Calendar.getInstance()
        calendar.set(selYear, selMonth - 1, selDay, selHour, selMinute, 0)

        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        val pickupDateTime = sdf.format(calendar.time)

        Log.d("BOOKING_DEBUG", "PickupDateTime: $pickupDateTime")

        val api = CustomerApi()

        // The address arguments are the current field texts, which may be the fixed
        // current-location label rather than a picked address.
        api.createBooking(
            customerGuid,
            phone,
            servicePackageId,
            customerVehicleId,
            pickupLat,
            pickupLng,
            etPickup.text.toString(),
            dropLat,
            dropLng,
            etDrop.text.toString(),
            pickupDateTime
        ) { success, msg, bookingId ->

            if (isFinishing || isDestroyed) return@createBooking

            // The activity may finish between the network callback and this UI-thread block, so it
            // checks again before touching views.
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // The guard is reset on both success and failure, so after a failure the button
                // can be used again.
                bookingInProgress = false
                btnConfirm.isEnabled = true
                if (success) {
                    Toast.makeText(this, "Booking #$bookingId Created Successfully", Toast.LENGTH_SHORT).show()

                    // Clearing the task removes this screen from the back stack, so going back
                    // from the bookings list does not return to a booking that was already sent.
                    val intent = Intent(this, MyBookingsActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    startActivity(intent)

                } else {
                    // A null message from the API is shown as a generic "Error".
                    Toast.makeText(this, msg ?: "Error", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
