/*
 * Loads driver packages for the in-city and round-trip flags passed as intent extras, using
 * HireDriverApi. The results are shown through DriverPackageAdapter. Pressing Continue on a
 * package opens ConfirmBookingActivity with fields copied from the chosen JSON object. If the
 * intent has no "isInCity" extra, the screen closes instead.
 */
package com.example.dwd.ui.hiredriver

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.dwd.R
import com.example.dwd.network.HireDriverApi
import com.example.dwd.ui.BaseActivity

class DriverPackagesActivity : BaseActivity() {

    private lateinit var recyclerView: RecyclerView
    private val api = HireDriverApi()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_packages)

        recyclerView = findViewById(R.id.recyclerPackages)
        recyclerView.layoutManager = LinearLayoutManager(this)

        loadPackages()
    }

    private fun loadPackages() {

        val isInCity = intent.getBooleanExtra("isInCity", false)
        val isRoundTrip = intent.getBooleanExtra("isRoundTrip", false)

        // Presence is checked here because getBooleanExtra's default of false can't tell a missing
        // extra from an outstation choice. isRoundTrip gets no such check and falls back to
        // one-way.
        if (!intent.hasExtra("isInCity")) {
            Toast.makeText(this, "Invalid flow", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Both branches switch to runOnUiThread before touching views, so this callback does not
        // have to run on the main thread.
        api.getDriverPackages(isInCity, isRoundTrip) { success, data ->

            if (success && data != null && data.length() > 0) {

                runOnUiThread {
                    // Each successful load installs a new adapter, replacing any earlier one.
                    recyclerView.adapter =
                        DriverPackageAdapter(data) { selectedItem ->

                            val intent = Intent(this, ConfirmBookingActivity::class.java)

                            // These extra keys must match the ones ConfirmBookingActivity reads.
                            // The price goes through as the full Double, unlike the truncated
                            // whole number shown in the list.
                            intent.putExtra("servicePackageId", selectedItem.optInt("servicePackageId"))
                            intent.putExtra("name", selectedItem.optString("title"))
                            intent.putExtra("price", selectedItem.optDouble("baseFare", 0.0))
                            intent.putExtra("duration", selectedItem.optString("duration"))

                            startActivity(intent)
                        }


                }

            } else {
                // A failed call, null data and an empty array all lead to this same toast, and the
                // list is left without an adapter.
                runOnUiThread {
                    Toast.makeText(this, "No packages found", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
