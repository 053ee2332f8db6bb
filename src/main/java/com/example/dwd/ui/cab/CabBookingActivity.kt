/*
 * Lets a user choose pickup and drop points and a pickup date and time, then fetches fare
 * estimates and hands the chosen ride to CabConfirmActivity. Points come from
 * GoogleMapPickerActivity through mapPickerLauncher, where isSelectingPickup decides which end the
 * result fills. The pickup point can also come from a single high-accuracy location fix, which is
 * reverse-geocoded on a background thread. Each change to the points calls refreshMap, which
 * redraws the markers and, once both exist, draws a line and fits the camera to it. Booking needs
 * both points and a future time, rejects points under 800 m apart, derives a minute estimate and
 * posts it with the distance to the fare API, then lists the estimates in a bottom sheet.
 */
package com.example.dwd.ui.cab

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Geocoder
import android.os.Bundle
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dwd.R
import com.example.dwd.adapters.CabEstimateAdapter
import com.example.dwd.models.EstimateRequest
import com.example.dwd.models.EstimateResponse
import com.example.dwd.network.CustomerApi
import com.example.dwd.network.RetrofitClient
import com.example.dwd.ui.BaseActivity
import com.example.dwd.ui.map.GoogleMapPickerActivity
import com.example.dwd.utils.PermissionManager
import com.example.dwd.utils.SessionManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.DateValidatorPointForward
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import com.google.maps.android.SphericalUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch

class CabBookingActivity : BaseActivity(), OnMapReadyCallback {

    private lateinit var map: MapView
    /**
     * Stays null until onMapReady runs, so every use goes through a safe call, and drawing
     * requested before then is silently skipped.
     */
    private var googleMap: GoogleMap? = null

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * Both stay null until set by the picker or, for pickup only, by the location fix; the book
     * button refuses to go on while either is null.
     */
    private var pickupPoint: LatLng? = null
    private var dropPoint: LatLng? = null

    /**
     * Shown until the geocoder or the picker replaces it, and sent to the confirm screen exactly
     * as it stands at that moment.
     */
    private var pickupAddress: String = "Detecting..."
    private var dropAddress: String = ""

    /**
     * Written by the location click listeners just before the picker launches, and read when its
     * result comes back to decide which end is filled.
     */
    private var isSelectingPickup = false

    private lateinit var btnBookCab: Button
    private lateinit var pbLoading: ProgressBar

    private lateinit var txtDate: TextView
    private lateinit var txtTime: TextView
    /**
     * Holds the scheduled pickup in the device time zone; the date picker changes only year, month
     * and day, the time picker only hour and minute, so seconds keep their value from when the
     * activity was created.
     */
    private val selectedCalendar = Calendar.getInstance()

    // Receives the address and coordinates picked on the map
    private val mapPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Missing extras fall back to an empty address and 0.0 coordinates, so a result
            // without coordinates places the point at latitude 0, longitude 0.
            val address = result.data?.getStringExtra("address") ?: ""
            val lat = result.data?.getDoubleExtra("lat", 0.0) ?: 0.0
            val lng = result.data?.getDoubleExtra("lng", 0.0) ?: 0.0

            if (isSelectingPickup) {
                pickupPoint = LatLng(lat, lng)
                pickupAddress = address
                findViewById<TextView>(R.id.txtPickupLocation).text = address
            } else {
                dropPoint = LatLng(lat, lng)
                dropAddress = address
                findViewById<TextView>(R.id.txtDropLocation).text = address
            }
            // Runs after either branch so the marker, line and camera reflect the new point at
            // once.
            refreshMap()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cab_booking)

        val toolbar: Toolbar = findViewById(R.id.customToolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        map = findViewById(R.id.map)

        PermissionManager.checkAndExecute(this, SessionManager.getInstance(this)) {
            map.getMapAsync(this)
        }
        // The MapView must receive onCreate with the saved bundle before it renders; the later
        // getMapAsync delivers onMapReady, which starts the location permission flow.
        map.onCreate(savedInstanceState)
        map.getMapAsync(this)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        txtDate = findViewById(R.id.txtDate)
        txtTime = findViewById(R.id.txtTime)
        btnBookCab = findViewById(R.id.btnBookCab)

        // Initialize ProgressBar
        pbLoading = findViewById(R.id.pbLoading)

        // Default date and time
        selectedCalendar.add(Calendar.MINUTE, 10) // Pre-selects 10 mins from now
        // Called before any picker opens so the fields show the default time from the start.
        updateDateTimeUI()

        setupClickListeners()
    }

    private fun setupClickListeners() {
        findViewById<TextView>(R.id.txtPickupLocation).setOnClickListener {
            isSelectingPickup = true
            mapPickerLauncher.launch(Intent(this, GoogleMapPickerActivity::class.java))
        }

        findViewById<TextView>(R.id.txtDropLocation).setOnClickListener {
            isSelectingPickup = false
            mapPickerLauncher.launch(Intent(this, GoogleMapPickerActivity::class.java))
        }
        txtDate.setOnClickListener { openDatePicker() }
        txtTime.setOnClickListener { openTimePicker() }
        btnBookCab.setOnClickListener {
            // The past check compares the full timestamp, seconds included; for example, the
            // default of now plus 10 minutes fails if the user waits more than 10 minutes before
            // tapping.
            if (pickupPoint != null && dropPoint != null) {
                // --- CHECK: Warning if user tries to book in the past ---
                val now = Calendar.getInstance()
                if (selectedCalendar.before(now)) {
                    Toast.makeText(this, "You cannot schedule a cab for a past time.", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }

                // Change button UI immediately to show user something is happening
                setLoadingState(true)
                // The loading state set above is cleared either by the short-distance exit in
                // calculateDistanceAndFetchEstimates or by the finally block of the fetch.
                calculateDistanceAndFetchEstimates()
            } else {
                Toast.makeText(this, "Select both locations", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Toggles the button and progress bar while estimates are loading
    private fun setLoadingState(isLoading: Boolean) {
        // While loading, the button is disabled, which blocks a second tap from starting another
        // request.
        if (isLoading) {
            btnBookCab.isEnabled = false
            btnBookCab.text = "Loading package details..."
            pbLoading.visibility = View.VISIBLE
        } else {
            btnBookCab.isEnabled = true
            btnBookCab.text = "Book Cab"
            pbLoading.visibility = View.GONE
        }
    }

    /**
     * DateValidatorPointForward.now() greys out every day before today, but a time earlier today
     * can still be chosen, so the book button keeps its own past-time check.
     */
    private fun openDatePicker() {
        // Block past dates
        val constraintsBuilder = CalendarConstraints.Builder()
            .setValidator(DateValidatorPointForward.now())

        val datePicker = MaterialDatePicker.Builder.datePicker()
            .setTitleText("Select Date")
            // The picker reads its selection as a UTC day, so the local day is shifted into UTC.
            .setSelection(selectedCalendar.timeInMillis + selectedCalendar.timeZone.getOffset(selectedCalendar.timeInMillis))
            .setCalendarConstraints(constraintsBuilder.build())
            .build()

        datePicker.show(supportFragmentManager, "DATE_PICKER")

        // The selection is midnight UTC of the picked day; in a UTC-5 zone, midnight UTC on 5
        // March is 19:00 on 4 March, so reading it with a UTC calendar is what keeps the picked
        // day.
        datePicker.addOnPositiveButtonClickListener { selection ->
            val tempCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            tempCal.timeInMillis = selection

            // Only the date fields are copied, so the hour and minute chosen earlier are kept.
            selectedCalendar.set(Calendar.YEAR, tempCal.get(Calendar.YEAR))
            selectedCalendar.set(Calendar.MONTH, tempCal.get(Calendar.MONTH))
            selectedCalendar.set(Calendar.DAY_OF_MONTH, tempCal.get(Calendar.DAY_OF_MONTH))

            updateDateTimeUI()
        }
    }

    private fun openTimePicker() {
        // The clock style follows the device's 12/24-hour setting; the text field still shows the
        // 12-hour "hh:mm a" pattern either way.
        val clockFormat = if (DateFormat.is24HourFormat(this)) {
            TimeFormat.CLOCK_24H
        } else {
            TimeFormat.CLOCK_12H
        }

        val timePicker = MaterialTimePicker.Builder()
            .setTimeFormat(clockFormat)
            .setHour(selectedCalendar.get(Calendar.HOUR_OF_DAY))
            .setMinute(selectedCalendar.get(Calendar.MINUTE))
            .setTitleText("Select Time")
            .build()

        timePicker.show(supportFragmentManager, "TIME_PICKER")

        timePicker.addOnPositiveButtonClickListener {
            // Only hour and minute change, and nothing here rejects a past time; that check waits
            // until the book button is tapped.
            selectedCalendar.set(Calendar.HOUR_OF_DAY, timePicker.hour)
            selectedCalendar.set(Calendar.MINUTE, timePicker.minute)

            updateDateTimeUI()
        }
    }

    // Shows the selected date and time on the TextViews
    private fun updateDateTimeUI() {
        // Formatters are built on each call with the default locale, so month names and the AM/PM
        // marker follow the device language.
        val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        val timeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())

        txtDate.text = dateFormat.format(selectedCalendar.time)
        txtTime.text = timeFormat.format(selectedCalendar.time)
    }

    override fun onMapReady(gMap: GoogleMap) {
        // Stores the map before the permission check, since the check enables the my-location
        // layer on this same reference.
        googleMap = gMap
        checkLocationPermission()
    }

    private fun refreshMap() {
        // Clearing first removes every marker and line, so repeated calls never stack duplicates.
        googleMap?.clear()
        pickupPoint?.let { googleMap?.addMarker(MarkerOptions().position(it).title("Pickup")) }
        dropPoint?.let { googleMap?.addMarker(MarkerOptions().position(it).title("Drop")) }

        if (pickupPoint != null && dropPoint != null) {
            // The line is a straight segment between the two points, not a road route; the
            // 150-pixel padding keeps both markers off the screen edges.
            googleMap?.addPolyline(PolylineOptions().add(pickupPoint!!, dropPoint!!).color(Color.BLUE).width(10f))
            val bounds = LatLngBounds.Builder().include(pickupPoint!!).include(dropPoint!!).build()
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 150))
        }
    }

    private fun calculateDistanceAndFetchEstimates() {
        // Gives the great-circle distance in meters; the points are non-null here because the book
        // button checks them first.
        val distMeters = SphericalUtil.computeDistanceBetween(pickupPoint, dropPoint)
        if (distMeters < 800) {
            Toast.makeText(this, "Pickup and Drop location must be at least 800 meters apart for Cab booking.", Toast.LENGTH_LONG).show()
            setLoadingState(false)
            return
        }
        val distKm = distMeters / 1000.0
        // Assumes two minutes per kilometer and truncates, so 5,300 m gives 5.3 km and 10.6,
        // stored as 10 minutes.
        val estimatedMinutes = (distKm * 2).toInt()
        fetchCabEstimates(distKm, estimatedMinutes)
    }

    private fun fetchCabEstimates(dist: Double, mins: Int) {
        // Running in lifecycleScope cancels the request when the activity is destroyed, and
        // finally restores the button whether the call succeeds, fails, throws or is cancelled.
        lifecycleScope.launch {
            try {
                val result = RetrofitClient.cabApi.getFareEstimates(
                    EstimateRequest(dist, mins)
                )

                // A non-2xx response or a null body shows the no-cabs message; a successful empty
                // list still opens an empty sheet.
                if (result.isSuccessful && result.body() != null) {
                    showBottomSheet(result.body()!!)
                } else {
                    Toast.makeText(this@CabBookingActivity, "No cabs available right now", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@CabBookingActivity, "Error fetching fares: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
            } finally {
                setLoadingState(false) // Reset UI after fetch completes
            }
        }
    }

    // Lists the fare estimates; picking one opens CabConfirmActivity
    fun showBottomSheet(estimates: List<EstimateResponse>) {
        // The sheet is built afresh on each call; an estimate row closes it before starting the
        // confirm screen.
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_estimates, null)

        val rv = view.findViewById<RecyclerView>(R.id.rvEstimates)
        rv.layoutManager = LinearLayoutManager(this)

        rv.adapter = CabEstimateAdapter(estimates) { selectedRide ->
            dialog.dismiss()

            // Format the pickup date & time
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
            // The time is written in local time with no zone offset, so the receiver must read it
            // in the same zone.
            val pickupDateTime = sdf.format(selectedCalendar.time)

            // Pass the ride details on to CabConfirmActivity
            val intent = Intent(this, CabConfirmActivity::class.java).apply {
                putExtra("servicePackageId", selectedRide.servicePackageId)
                putExtra("title", selectedRide.title)
                putExtra("vehicleType", selectedRide.vehicleType)
                putExtra("finalFare", selectedRide.finalFare)

                putExtra("pickup_addr", pickupAddress)
                putExtra("drop_addr", dropAddress)
                // The fallbacks of 0.0 are only used if a point is null, and the book button only
                // reaches this path with both points set.
                putExtra("pickup_lat", pickupPoint?.latitude ?: 0.0)
                putExtra("pickup_lng", pickupPoint?.longitude ?: 0.0)
                putExtra("drop_lat", dropPoint?.latitude ?: 0.0)
                putExtra("drop_lng", dropPoint?.longitude ?: 0.0)

                // Pass the selected date & time
                putExtra("pickup_datetime", pickupDateTime)
            }
            startActivity(intent)
        }

        dialog.setContentView(view)
        dialog.show()
    }

    private fun callCreateCabApi(ride: EstimateResponse) {
        if (!session.isSessionValid()) {
            Toast.makeText(this, "Session expired. Please login again.", Toast.LENGTH_LONG).show()
            performLogout()
            return
        }

        val customerApi = CustomerApi()

        customerApi.createCabBooking(
            session.getUserGuid(),
            ride.servicePackageId,
            pickupPoint!!.latitude,
            pickupPoint!!.longitude,
            pickupAddress,
            dropPoint!!.latitude,
            dropPoint!!.longitude,
            dropAddress
        ) { success, message, _ ->
            runOnUiThread {
                Toast.makeText(this, if (success) "Confirmed!" else "Error: $message", Toast.LENGTH_SHORT).show()
            if (success) finish()
            }
        }
    }

    private fun checkLocationPermission() {
        // Only fine location is checked, while both fine and coarse are requested; request code
        // 101 is the value matched in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                101
            )
            return
        }

        googleMap?.isMyLocationEnabled = true
        fetchCurrentLocation()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked, which is fine location because it comes first in the
        // request array; on a grant, the check runs again to enable the location layer and fetch a
        // fix.
        if (requestCode == 101 &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            checkLocationPermission()
        } else {
            Toast.makeText(
                this,
                "Location permission is required to fetch current address.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun fetchCurrentLocation() {
        googleMap?.isMyLocationEnabled = true

        // With setMaxUpdates(1), the request ends after one fix; the 1000 ms interval only
        // controls how soon that fix is sought.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            1000L
        ).setMaxUpdates(1).build()

        // Callbacks arrive on the main looper, so pickupPoint and the map can be changed here
        // directly.
        fusedLocationClient.requestLocationUpdates(
            request,
            object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {

                    // A result without a location is ignored, and the pickup field then keeps
                    // showing "Detecting...".
                    val loc = result.lastLocation ?: return
                    // A pickup already chosen on the map is kept.
                    if (pickupPoint != null) return
                    pickupPoint = LatLng(loc.latitude, loc.longitude)

                    refreshMap()

                    // Reverse-geocode the location off the main thread
                    Thread {
                        try {
                            // Geocoder lookups block, so they run on this plain thread, and each
                            // result is posted back with runOnUiThread before the address field or
                            // text is touched.
                            val geo = Geocoder(this@CabBookingActivity, Locale.getDefault())
                            val list = geo.getFromLocation(loc.latitude, loc.longitude, 1)

                            // A null or empty list gives "Location not found", and any exception
                            // gives "Error getting address"; either text becomes pickupAddress and
                            // is passed on as is.
                            if (!list.isNullOrEmpty()) {
                                val mainAddress = list[0].getAddressLine(0)
                                runOnUiThread {
                                    pickupAddress = mainAddress
                                    findViewById<TextView>(R.id.txtPickupLocation).text = pickupAddress
                                }
                            } else {
                                runOnUiThread {
                                    pickupAddress = "Location not found"
                                    findViewById<TextView>(R.id.txtPickupLocation).text = pickupAddress
                                }
                            }

                        } catch (e: Exception) {
                            runOnUiThread {
                                pickupAddress = "Error getting address"
                                findViewById<TextView>(R.id.txtPickupLocation).text = pickupAddress
                            }
                        }

                    }.start()
                }
            },
            Looper.getMainLooper()
        )
    }

    /**
     * Start, resume, pause, stop, saved-state, destroy and low-memory events are passed on to the
     * MapView, as it requires.
     */
    override fun onStart() {
        super.onStart()
        // Each forwarded call follows the super call, which keeps the MapView in step with the
        // activity's state.
        map.onStart()
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }

    override fun onStop() {
        super.onStop()
        map.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        map.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        map.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        map.onLowMemory()
    }
}
