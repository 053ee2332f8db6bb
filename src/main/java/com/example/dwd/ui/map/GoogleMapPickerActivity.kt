/*
 * Lets the user search places and pick one on a map, then returns it with RESULT_OK. Each text
 * edit runs a place search biased by the device's last position, and the replies fill a suggestion
 * list. Tapping a suggestion stores it in picked, records it as recent, shows its address and
 * drops a single marker. Confirm reads only picked. The MapView is hosted directly, so each
 * lifecycle callback is forwarded to it. The GoogleMap arrives asynchronously, and map drawing is
 * skipped while it is still null.
 */
package com.example.dwd.ui.map

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.dwd.R
import com.example.dwd.network.SearchApi
import com.example.dwd.network.SearchResult
import com.example.dwd.ui.BaseActivity
import com.example.dwd.utils.PermissionManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

/**
 * Searches places, shows the picked one on the map and returns it as the extras "address", "lat"
 * and "lng" with RESULT_OK.
 */
class GoogleMapPickerActivity : BaseActivity(), OnMapReadyCallback {

    private lateinit var etSearch: EditText
    private lateinit var rvSuggestions: RecyclerView
    private lateinit var map: MapView
    private lateinit var tvSelectedAddress: TextView

    /**
     * Stays null until onMapReady. A pick made before then still updates picked and the address
     * text but draws no marker.
     */
    private var googleMap: GoogleMap? = null
    /**
     * Confirm shows invalid_location until a suggestion has been tapped.
     */
    private var picked: SearchResult? = null

    // The device's position, sent with each search so the nearest places come first
    private var lastLat: Double? = null
    private var lastLng: Double? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_google_map_picker)

        etSearch = findViewById(R.id.etSearch)
        rvSuggestions = findViewById(R.id.rvSuggestions)
        map = findViewById(R.id.map)
        tvSelectedAddress = findViewById(R.id.tvSelectedAddress)

        rvSuggestions.layoutManager = LinearLayoutManager(this)
        // A directly hosted MapView needs onCreate with the saved bundle before getMapAsync; the
        // overrides below forward the remaining lifecycle calls.
        map.onCreate(savedInstanceState)
        map.getMapAsync(this)
        readLastLocation()

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every keystroke starts a search. Stale replies are filtered out in search rather
                // than cancelled here.
                search(s.toString().trim())
            }
        })

        findViewById<Button>(R.id.btnConfirm).setOnClickListener {
            val place = picked
            if (place == null) {
                Toast.makeText(this, R.string.invalid_location, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // lat and lng are stored as Double extras, so the caller must read them with
            // getDoubleExtra.
            setResult(RESULT_OK, Intent().apply {
                putExtra("address", addressOf(place))
                putExtra("lat", place.lat)
                putExtra("lng", place.lng)
            })
            finish()
        }
    }

    /**
     * Only reads the position if fine location is already granted; no permission is requested
     * here. Without it, lastLat and lastLng stay null and searches send nulls.
     */
    private fun readLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        PermissionManager.fetchLocation(this) { lat, lng ->
            lastLat = lat
            lastLng = lng
        }
    }

    private fun search(query: String) {
        // Whitespace-only text trims to empty and skips the search, leaving the previous
        // suggestions on screen.
        if (query.isEmpty()) return
        SearchApi.searchPlaces(query, lastLat, lastLng) { results ->
            runOnUiThread {
                // Replies to earlier keystrokes are dropped once the text has moved on
                if (isFinishing || etSearch.text.toString().trim() != query) return@runOnUiThread
                // Each accepted reply replaces the whole adapter rather than updating the current
                // one.
                rvSuggestions.adapter = SuggestionAdapter(results) { pick(it) }
            }
        }
    }

    private fun pick(place: SearchResult) {
        picked = place
        SearchApi.saveRecent(place)
        tvSelectedAddress.text = addressOf(place)

        val point = LatLng(place.lat, place.lng)
        // Clearing first keeps only one marker on the map, and the camera jumps without animation
        // to zoom level 16.
        googleMap?.clear()
        googleMap?.addMarker(MarkerOptions().position(point).title(place.title))
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16f))
    }

    /**
     * A title "Central Station" with an empty address gives "Central Station"; with address "Main
     * St" it gives "Central Station, Main St".
     */
    private fun addressOf(place: SearchResult) =
        if (place.address.isEmpty()) place.title else "${place.title}, ${place.address}"

    override fun onMapReady(gMap: GoogleMap) {
        googleMap = gMap
    }

    override fun onStart() {
        super.onStart()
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

    private class SuggestionAdapter(
        private val places: List<SearchResult>,
        private val onPick: (SearchResult) -> Unit
    ) : RecyclerView.Adapter<SuggestionAdapter.VH>() {

        class VH(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * simple_list_item_2 provides the text1 and text2 views used here.
             */
            val title: TextView = view.findViewById(android.R.id.text1)
            val address: TextView = view.findViewById(android.R.id.text2)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val place = places[position]
            holder.title.text = place.title
            holder.address.text = place.address
            // The listener is re-set on every bind, so a recycled row picks its current place, not
            // the one it first showed.
            holder.itemView.setOnClickListener { onPick(place) }
        }

        override fun getItemCount(): Int = places.size
    }
}
