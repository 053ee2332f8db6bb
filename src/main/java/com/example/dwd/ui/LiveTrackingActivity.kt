/*
 * Shows a live map for one booking. It reads the booking id, coordinates and driver details from
 * the intent, asks CustomerApi for trip details, then opens a SignalR hub that pushes driver
 * positions and status changes. The map callback and the details callback can arrive in either
 * order, so both call refreshMapMarkers, which waits for the map. Each driver position animates a
 * car marker and can start a Directions request on one background thread, whose decoded path is
 * drawn on the UI thread. currentStatus, set by the fetch and by hub updates, picks the banner,
 * the cancel button state and which leg of the route is drawn.
 */
package com.example.dwd.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.example.dwd.R
import com.example.dwd.config.AppConfig
import com.example.dwd.models.TripDetailsResponse
import com.example.dwd.network.CustomerApi
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState

import java.net.URL

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import org.json.JSONObject

class LiveTrackingActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * Booking id and coordinates start at zero, and the rest of the screen treats a zero
     * coordinate as not yet known.
     */
    private var bookingId = 0
    private var pickupLat = 0.0
    private var pickupLng = 0.0
    private var dropLat = 0.0
    private var dropLng = 0.0
    private var driverPhone = ""

    /**
     * Updated by every successful fetch and every hub status update; it decides which leg a new
     * route is drawn for.
     */
    private var currentStatus = "DriverAssigned"
    /**
     * Reset to null whenever the map is cleared, so the next driver position adds a fresh marker
     * instead of moving a removed one.
     */
    private var driverMarker: Marker? = null
    /**
     * Set only in onMapReady; fetchTripDetails checks it so markers are drawn by whichever of the
     * two callbacks finishes last.
     */
    private var isMapReady = false
    private var googleMap: GoogleMap? = null
    private var hubConnection: HubConnection? = null

    private lateinit var tvStatus: TextView
    private lateinit var tvTrackingStatus: TextView
    private lateinit var tvDriverName: TextView
    private lateinit var tvDriverPhone: TextView
    private lateinit var tvCarDetails: TextView
    private lateinit var btnCallDriver: Button
    private lateinit var btnCancelRide: Button
    private lateinit var btnRefreshTrip: ImageView
    private lateinit var btnBack: ImageView
    private lateinit var progressBar: ProgressBar
    private lateinit var imgDriverProfile: ImageView
    private lateinit var btnShareTrip: Button
    private lateinit var btnReportDriver: Button
    private lateinit var fabMyLocation: FloatingActionButton

    private lateinit var api: CustomerApi
    /**
     * Latest position pushed by the hub; zero until the first update, which the my-location button
     * and the InProgress redraw use as "no driver position yet".
     */
    private var driverLat = 0.0
    private var driverLng = 0.0
    private var pickupRoutePolyline: Polyline? = null
    private var dropRoutePolyline: Polyline? = null
    /**
     * Becomes true only on the UI thread after a route is drawn, so until the first response lands
     * each location update can start another Directions request.
     */
    private var isRouteFetched = false
    /**
     * A single thread runs Directions requests one at a time in submission order; it is shut down
     * in onDestroy.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * End point of the last animation; the next animation starts here even if the marker has not
     * finished moving.
     */
    private var lastLatLng: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tracking)

        initViews()

        // The id is read under "bookingId" first, then "BOOKING_ID", and becomes 0 if neither
        // extra is present.
        bookingId = intent.getIntExtra("bookingId", intent.getIntExtra("BOOKING_ID", 0))
        pickupLat = intent.getDoubleExtra("pickupLat", 0.0)
        pickupLng = intent.getDoubleExtra("pickupLng", 0.0)
        dropLat = intent.getDoubleExtra("dropLat", 0.0)
        dropLng = intent.getDoubleExtra("dropLng", 0.0)
        driverPhone = intent.getStringExtra("driverPhone") ?: ""

        val initialDriverName = intent.getStringExtra("driverName") ?: "Driver Partner"
        val initialCarDetails = intent.getStringExtra("carDetails") ?: "Loading Vehicle Details..."

        // Shows a placeholder number when no phone extra was passed; the call button still checks
        // driverPhone itself.
        tvDriverPhone.text = "Contact: ${driverPhone.ifEmpty { "+91-0000000000" }}"
        tvDriverName.text = initialDriverName
        tvCarDetails.text = "Vehicle: $initialCarDetails"

        // The API must exist before fetchTripDetails runs, and the refresh button relies on it
        // too.
        api = CustomerApi()
        setupClickListeners()
        showLoading(true)
        fetchTripDetails(bookingId)
    }

    private fun initViews() {
        // getMapAsync delivers onMapReady later, so map work done before that point is skipped by
        // the isMapReady guard.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment
        mapFragment.getMapAsync(this)

        // Bind views correctly based on XML ID configurations
        tvStatus = findViewById(R.id.tvStatus)
        tvTrackingStatus = findViewById(R.id.tvTrackingStatus)
        tvDriverName = findViewById(R.id.txtDriverName)
        tvDriverPhone = findViewById(R.id.tvDriverPhone)
        tvCarDetails = findViewById(R.id.tvCarDetails)
        imgDriverProfile = findViewById(R.id.imgDriverProfile)

        btnCallDriver = findViewById(R.id.btnCallDriver)
        btnShareTrip = findViewById(R.id.btnShareTrip)
        btnReportDriver = findViewById(R.id.btnReportDriver)
        btnCancelRide = findViewById(R.id.btnCancelRide)
        btnRefreshTrip = findViewById(R.id.btnRefreshTrip)
        btnBack = findViewById(R.id.btnBack)
        fabMyLocation = findViewById(R.id.fabMyLocation)
        progressBar = findViewById(R.id.progressBar)
    }

    private fun setupClickListeners() {
        btnBack.setOnClickListener { finish() }

        btnCallDriver.setOnClickListener {
            if (driverPhone.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:$driverPhone")
                startActivity(intent)
            } else {
                Toast.makeText(this, "Driver phone not available", Toast.LENGTH_SHORT).show()
            }
        }

        btnRefreshTrip.setOnClickListener {
            hardRefreshTripData()
        }

        btnShareTrip.setOnClickListener {
            Toast.makeText(this, "Sharing secure tracking URL matrix...", Toast.LENGTH_SHORT).show()
        }

        btnReportDriver.setOnClickListener {
            showSupportOptions()
        }

        fabMyLocation.setOnClickListener {
            // Zooms to the driver if a position has arrived, otherwise to the pickup point; with
            // neither known the tap does nothing.
            val targetLatLng = if (driverLat != 0.0) LatLng(driverLat, driverLng) else if (pickupLat != 0.0) LatLng(pickupLat, pickupLng) else null
            targetLatLng?.let {
                googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 16f))
            }
        }
    }

    private fun showSupportOptions() {
        // The index chosen in the dialog follows this array's order: 0 dials, 1 opens the chat
        // link.
        val options = arrayOf("📞 Call Support", "💬 WhatsApp Support")
        AlertDialog.Builder(this)
            .setTitle("Need Help?")
            .setItems(options) { _, which ->
                when (which) {
                    0 -> {
                        val intent = Intent(Intent.ACTION_DIAL)
                        intent.data = Uri.parse("tel:9000000001")
                        startActivity(intent)
                    }
                    1 -> {
                        // Only the link is wrapped, because starting a view intent throws when no
                        // app can handle it; the exception becomes a toast.
                        try {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/919000000001"))
                            startActivity(intent)
                        } catch (e: Exception) {
                            Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .show()
    }

    private fun hardRefreshTripData() {
        Toast.makeText(this, "Re-syncing complete state log entries...", Toast.LENGTH_SHORT).show()
        showLoading(true)

        // Stopping and dropping the hub lets setupSignalR create a new connection. stop completes
        // later, so the old connection may still read as connected.
        try {
            hubConnection?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        hubConnection = null

        // Clearing the flag lets the next driver position draw a route again after the old
        // polylines are removed.
        isRouteFetched = false
        pickupRoutePolyline?.remove()
        dropRoutePolyline?.remove()

        fetchTripDetails(bookingId)
    }

    private fun fetchTripDetails(id: Int) {
        progressBar.visibility = View.VISIBLE

        // The result is moved onto the UI thread before any view or map field is touched.
        api.getBookingDetails(id) { success, data ->
            runOnUiThread {
                progressBar.visibility = View.GONE

                try {
                    if (success && data != null) {
                        // Each driver field falls back from the response to the matching intent
                        // extra and then to a default, so a partial response keeps what the intent
                        // supplied.
                        val dName = data.driverName
                            ?: intent.getStringExtra("driverName")
                            ?: "Driver Partner"

                        val dPhone = try { data.phone } catch (e: Exception) { null }
                            ?: intent.getStringExtra("driverPhone")
                            ?: ""

                        val cDetails = try { data.vehicleInfo } catch (e: Exception) { null }
                            ?: intent.getStringExtra("carDetails")
                            ?: ""

                        tvDriverName.text = dName

                        // An empty phone or vehicle value leaves the text already on screen.
                        if (dPhone.isNotEmpty()) {
                            driverPhone = dPhone
                            tvDriverPhone.text = "Contact: $driverPhone"
                        }

                        if (cDetails.isNotEmpty()) {
                            tvCarDetails.text = "Vehicle: $cDetails"
                        }

                        // Keep the previous coordinates when a value can't be read
                        pickupLat = try { data.pLat } catch (e: Exception) { pickupLat }
                        pickupLng = try { data.pLng } catch (e: Exception) { pickupLng }
                        dropLat = try { data.dLat } catch (e: Exception) { dropLat }
                        dropLng = try { data.dLng } catch (e: Exception) { dropLng }

                        // A missing status is treated as DriverAssigned, which shows the assigned
                        // banner and draws the pickup leg.
                        currentStatus = data.status ?: "DriverAssigned"

                        evaluateLiveStatusBanner(currentStatus, dName)

                        if (isMapReady) {
                            refreshMapMarkers()
                        }

                        // Runs after every fetch. It returns early if the hub is already connected.
                        setupSignalR()

                    } else {
                        // A failed fetch still starts the hub, so live positions and statuses can
                        // arrive without trip details.
                        Toast.makeText(this, "Sync active database states...", Toast.LENGTH_SHORT).show()
                        setupSignalR()
                    }
                } catch (e: Exception) {
                    // Any exception while applying the response is logged and the screen keeps its
                    // earlier state.
                    Log.e("TRACKING_ERROR", "Mapping failure override: ${e.message}")
                }
            }
        }
    }

    private fun evaluateLiveStatusBanner(status: String, driverName: String) {

        // Maps each known status to banner text, colour and cancel button state; the else branch
        // shows the raw status and leaves the cancel button as it was.
        when (status) {

            "DriverAssigned", "OnPickup" -> {

                btnCancelRide.isEnabled = true
                btnCancelRide.alpha = 1.0f

                tvStatus.text = "Driver Assigned ✔"

                tvTrackingStatus.text =
                    "Our driving partner Mr. $driverName is reaching soon at your service"

                tvStatus.setTextColor(Color.parseColor("#10B981"))
            }

            "Pending" -> {

                btnCancelRide.isEnabled = true
                btnCancelRide.alpha = 1.0f

                tvStatus.text = "Searching Driver"

                tvTrackingStatus.text =
                    "We are looking for a professional driver near you..."

                tvStatus.setTextColor(Color.BLACK)
            }

            "InProgress" -> {

                btnCancelRide.isEnabled = false
                btnCancelRide.alpha = 0.5f

                tvStatus.text = "Trip In Progress 🚀"

                tvTrackingStatus.text =
                    "Live Tracking Active -> Moving to destination terminal"

                tvStatus.setTextColor(Color.parseColor("#1976D2"))
            }

            "Arrived" -> {

                btnCancelRide.isEnabled = true
                btnCancelRide.alpha = 1.0f

                tvStatus.text = "Driver Arrived 📍"

                tvTrackingStatus.text =
                    "Please share the OTP to securely start your trip session"

                tvStatus.setTextColor(Color.parseColor("#10B981"))
            }

            "Completed" -> {

                btnCancelRide.isEnabled = false
                btnCancelRide.alpha = 0.5f

                tvStatus.text = "Trip Completed 🎉"

                tvTrackingStatus.text =
                    "Trip Closed. Invoice generation sync active."

                tvStatus.setTextColor(Color.parseColor("#10B981"))

                // Completed closes the screen right after the banner is set, whether it came from
                // a fetch or a hub update.
                finish()
            }

            else -> {

                tvStatus.text = status

                tvTrackingStatus.text =
                    "Status Flow Execution: $status"

                tvStatus.setTextColor(Color.BLACK)
            }
        }
    }

    private fun showLoading(isLoading: Boolean) {
        // Loading is also hidden inside fetchTripDetails when its callback runs.
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onMapReady(gMap: GoogleMap) {
        googleMap = gMap
        isMapReady = true
        googleMap?.uiSettings?.isZoomControlsEnabled = true
        googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
        // Draws any coordinates that a fetch completed before the map was ready.
        refreshMapMarkers()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stopping the hub ends further callbacks; the executor shutdown is why drawRoute checks
        // isDestroyed before submitting work.
        hubConnection?.stop()
        executor.shutdown()
    }

    private fun refreshMapMarkers() {
        if (!isMapReady || googleMap == null) return

        // clear removes every marker and polyline on the map, including the driver marker and any
        // drawn route.
        googleMap?.clear()
        driverMarker = null

        // Both parts must be non-zero; a point with either coordinate exactly zero is treated as
        // unknown and not drawn. The camera centres on pickup at zoom 15.
        if (pickupLat != 0.0 && pickupLng != 0.0) {
            val pickup = LatLng(pickupLat, pickupLng)
            googleMap?.addMarker(
                MarkerOptions().position(pickup).title("Pickup Location")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
            )
            googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(pickup, 15f))
        }

        if (dropLat != 0.0 && dropLng != 0.0) {
            val drop = LatLng(dropLat, dropLng)
            googleMap?.addMarker(
                MarkerOptions().position(drop).title("Destination Drop Point")
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
            )
        }
    }

    private fun setupSignalR() {
        // An existing connected hub is reused. hardRefreshTripData stops and drops the hub first so
        // that this call builds a fresh one.
        if (hubConnection?.connectionState == HubConnectionState.CONNECTED) return

        // AppConfig.baseUrl is expected to end with a slash, since the hub path is appended
        // directly.
        val hubUrl = "${AppConfig.baseUrl}tripHub"
        hubConnection = HubConnectionBuilder.create(hubUrl).build()

        // Listen for live driver location updates
        hubConnection?.on("ReceiveDriverLocation", { lat: Double, lng: Double ->
            runOnUiThread {
                try {
                    // Save the latest driver position
                    driverLat = lat
                    driverLng = lng

                    animateDriver(lat, lng)

                    // Draw the route once, towards the drop point or the pickup point depending on the status
                    if (!isRouteFetched && googleMap != null) {
                        // InProgress routes from the driver to the drop point as a solid line; the
                        // pre-trip statuses route to pickup as a dashed line. Other statuses draw
                        // no route.
                        if (currentStatus == "InProgress" && dropLat != 0.0) {
                            drawRoute(driverLat, driverLng, dropLat, dropLng, false)
                        } else if ((currentStatus == "DriverAssigned" || currentStatus == "OnPickup" || currentStatus == "Arrived") && pickupLat != 0.0) {
                            drawRoute(driverLat, driverLng, pickupLat, pickupLng, true)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SIGNALR_ERROR", "Location serialization failure override: ${e.message}")
                }
            }
        }, Double::class.javaPrimitiveType!!, Double::class.javaPrimitiveType!!)

        // Handle trip status updates
        hubConnection?.on("ReceiveStatusUpdate", { newStatus: String ->
            runOnUiThread {
                val previousStatus = currentStatus
                currentStatus = newStatus

                // Strips a "Driver: " prefix if present so the banner shows only the name.
                val driverName = tvDriverName.text.toString().replace("Driver: ", "")
                evaluateLiveStatusBanner(newStatus, driverName)

                // When the trip starts, redraw the route towards the drop point
                if (newStatus == "InProgress" && previousStatus != "InProgress") {
                    isRouteFetched = false
                    pickupRoutePolyline?.remove()
                    dropRoutePolyline?.remove()

                    if (dropLat != 0.0 && dropLng != 0.0) {
                        val startLat = if (driverLat != 0.0) driverLat else pickupLat
                        val startLng = if (driverLng != 0.0) driverLng else pickupLng
                        drawRoute(startLat, startLng, dropLat, dropLng, false)
                    }
                }

                // A Completed update has already finished the screen inside
                // evaluateLiveStatusBanner; this adds the longer toast.
                if (newStatus == "Completed") {
                    Toast.makeText(this, "Trip verified and completed.", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }, String::class.java)

        // start runs asynchronously; the group join is sent only in the success callback, because
        // sending before the connection opens would not reach the hub.
        hubConnection?.start()?.subscribe({
            Log.d("SIGNALR", "Hub Connection Stable. Group targeted: $bookingId")
            hubConnection?.send("JoinTripGroup", bookingId.toString())
        }, {
            // A failed start is only logged; the next fetch, from the refresh button, tries again.
            Log.e("SIGNALR", "Initialization Error: ${it.message}")
        })
    }


    private fun drawRoute(
        sLat: Double,
        sLng: Double,
        eLat: Double,
        eLng: Double,
        isDashed: Boolean
    ) {
        // A zero latitude at either end is treated as an unknown position, and no request is made.
        // A destroyed screen has shut its executor down.
        if (sLat == 0.0 || eLat == 0.0 || isDestroyed) return

        // The network call and JSON parsing run on the executor; only the polyline update goes
        // back to the UI thread.
        executor.execute {

            // A missing key resource or an empty key skips the request with no visible error.
            val apiKey = try {
                getString(R.string.google_maps_key)
            } catch (e: Exception) {
                ""
            }

            if (apiKey.isEmpty()) return@execute

            try {

                // The system property, when set, replaces the Directions endpoint; origin,
                // destination and key are added as query parameters.
                val urlString =
                    (System.getProperty("dwd.directionsUrl") ?: "https://maps.googleapis.com/maps/api/directions/json") +
                            "?origin=$sLat,$sLng" +
                            "&destination=$eLat,$eLng" +
                            "&key=$apiKey"

                val url = URL(urlString)

                val response = url.readText()

                val json = JSONObject(response)

                // Any status other than "OK" draws nothing and leaves isRouteFetched unchanged, so
                // a later position can try again.
                if (json.getString("status") == "OK") {

                    val routes = json.getJSONArray("routes")

                    // Only the first route's overview polyline is used.
                    val encodedPoints = routes
                        .getJSONObject(0)
                        .getJSONObject("overview_polyline")
                        .getString("points")

                    val path = decodePolyline(encodedPoints)

                    runOnUiThread {

                        // Dashed grey in pickupRoutePolyline is the driver-to-pickup leg. Solid
                        // green in dropRoutePolyline is the leg to the drop point. Only the
                        // polyline for that leg is replaced.
                        if (isDashed) {

                            pickupRoutePolyline?.remove()

                            pickupRoutePolyline = googleMap?.addPolyline(
                                PolylineOptions()
                                    .addAll(path)
                                    .color(Color.parseColor("#718096"))
                                    .width(12f)
                                    .pattern(
                                        listOf(
                                            Dash(20f),
                                            Gap(10f)
                                        )
                                    )
                                    .geodesic(true)
                            )

                        } else {

                            dropRoutePolyline?.remove()

                            dropRoutePolyline = googleMap?.addPolyline(
                                PolylineOptions()
                                    .addAll(path)
                                    .color(Color.parseColor("#10B981"))
                                    .width(14f)
                                    .geodesic(true)
                                    .jointType(JointType.ROUND)
                            )
                        }

                        isRouteFetched = true
                    }
                }

            } catch (e: Exception) {

                // Network, JSON or decoding failures are logged, and the existing route stays on
                // the map.
                Log.e("ROUTE_ERROR", "Directions parser execution block failed: ${e.message}")
            }
        }
    }

    /**
     * Turns a drawable resource into a marker icon by drawing it onto a bitmap at its own size.
     */
    private fun bitmapDescriptorFromVector(
        context: Context,
        vectorResId: Int
    ): BitmapDescriptor {

        return try {

            val vectorDrawable = ContextCompat.getDrawable(context, vectorResId)
                ?: return BitmapDescriptorFactory.defaultMarker()

            // Drawables with no intrinsic size, such as plain shapes, are drawn at 120 by 120
            // pixels.
            val width = if (vectorDrawable.intrinsicWidth > 0) {
                vectorDrawable.intrinsicWidth
            } else {
                120
            }

            val height = if (vectorDrawable.intrinsicHeight > 0) {
                vectorDrawable.intrinsicHeight
            } else {
                120
            }

            vectorDrawable.setBounds(0, 0, width, height)

            val bitmap = Bitmap.createBitmap(
                width,
                height,
                Bitmap.Config.ARGB_8888
            )

            val canvas = Canvas(bitmap)

            vectorDrawable.draw(canvas)

            BitmapDescriptorFactory.fromBitmap(bitmap)

        } catch (e: Exception) {

            // Any failure while rasterising falls back to an orange default pin, so the marker is
            // still added.
            BitmapDescriptorFactory.defaultMarker(
                BitmapDescriptorFactory.HUE_ORANGE
            )
        }
    }

    private fun animateDriver(toLat: Double, toLng: Double) {

        val destination = LatLng(toLat, toLng)

        // The first position only places the marker, with no animation and no rotation; later
        // positions move it.
        if (driverMarker == null) {

            val markerIcon = bitmapDescriptorFromVector(
                this,
                R.drawable.ic_cab
            )

            driverMarker = googleMap?.addMarker(
                MarkerOptions()
                    .position(destination)
                    .flat(true)
                    .icon(markerIcon)
                    .anchor(0.5f, 0.5f)
                    .title("Driver Partner")
            )

            lastLatLng = destination

            return
        }

        val startPosition = lastLatLng ?: destination

        // Runs for one second at linear speed, interpolating latitude and longitude separately.
        // For example, from (10.000, 20.000) to (10.002, 20.000), a fraction of 0.5 puts the
        // marker at (10.001, 20.000).
        val valueAnimator = ValueAnimator.ofFloat(0f, 1f)

        valueAnimator.duration = 1000

        valueAnimator.interpolator = LinearInterpolator()

        valueAnimator.addUpdateListener { animation ->

            val fraction = animation.animatedFraction

            val lat = startPosition.latitude +
                    (destination.latitude - startPosition.latitude) * fraction

            val lng = startPosition.longitude +
                    (destination.longitude - startPosition.longitude) * fraction

            val currentPos = LatLng(lat, lng)

            driverMarker?.position = currentPos

            // Rotation is set only after the first tenth of the animation, and to the bearing of
            // the whole move, not of each step.
            if (fraction > 0.1) {

                driverMarker?.rotation = getBearing(
                    startPosition,
                    destination
                )
            }
        }

        valueAnimator.start()

        lastLatLng = destination
    }


    /**
     * Returns the initial great-circle bearing in degrees clockwise from north. Example: from
     * (0,0) to (0,1), y is positive and x is zero, so atan2 gives 90 (east); moving to (0,-1)
     * gives -90, which the wrap turns into 270.
     */
    private fun getBearing(begin: LatLng, end: LatLng): Float {
        val lat1 = Math.toRadians(begin.latitude)
        val lon1 = Math.toRadians(begin.longitude)
        val lat2 = Math.toRadians(end.latitude)
        val lon2 = Math.toRadians(end.longitude)

        val dLon = lon2 - lon1

        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)

        var brng = Math.toDegrees(atan2(y, x))

        // atan2 gives -180 to 180 degrees; adding 360 and taking the remainder maps the result
        // onto 0 up to but not including 360.
        brng = (brng + 360) % 360

        return brng.toFloat()
    }

    /**
     * Decodes the encoded polyline format: each value is a run of 5-bit chunks stored as
     * characters offset by 63, and each point is a delta from the previous one.
     */
    private fun decodePolyline(encoded: String): List<LatLng> {
        val poly = ArrayList<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        while (index < len) {
            var shift = 0
            var result = 0

            do {
                // Subtracting 63 gives a 6-bit value; its 0x20 bit means more chunks follow and
                // its low 5 bits are placed at the current shift. A string that ends inside a run
                // throws here.
                val b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)

            // The lowest bit carries the sign: even values are positive, odd values are inverted.
            // Example: 'A' (code 65) gives 2, which becomes +1; '@' (code 64) gives 1, which
            // becomes -1.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            // Deltas add up, so each point depends on every point before it.
            lat += dlat

            shift = 0
            result = 0

            do {
                val b = encoded[index++].code - 63
                result = result or ((b and 0x1f) shl shift)
                shift += 5
            } while (b >= 0x20)

            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            poly.add(
                LatLng(
                    lat / 1e5,
                    lng / 1e5
                )
            )
        }

        return poly
    }
}
