/*
 * Shows the signed-in customer's vehicles, lets them delete one after a confirmation dialog, and
 * opens the add-vehicle screen from the floating button. The list is fetched in onResume, so it
 * loads on first show and again after returning from the add screen. A successful delete calls
 * loadVehicles again. Both network callbacks switch to the UI thread before touching views or
 * showing toasts.
 */
package com.example.dwd.ui.home

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dwd.R
import com.example.dwd.adapters.VehicleSelectionAdapter
import com.example.dwd.network.CustomerApi
import com.example.dwd.ui.BaseActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton

class CustomerVehiclesActivity : BaseActivity() {

    private lateinit var rv: RecyclerView
    private lateinit var fabAdd: FloatingActionButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_vehicles)

        rv = findViewById(R.id.rvCustomerVehicles)
        rv.layoutManager = LinearLayoutManager(this)

        fabAdd = findViewById(R.id.fabAddVehicle)
        fabAdd.setOnClickListener {
            startActivity(Intent(this, AddCustomerVehicleActivity::class.java))
        }
    }

    /**
     * Loading here rather than in onCreate means a vehicle added on the add screen appears as soon
     * as the user comes back.
     */
    override fun onResume() {
        super.onResume()
        loadVehicles()
    }

    private fun loadVehicles() {
        val api = CustomerApi()
        val guid = session.getCustomerGuid()

        api.getMyVehicles(guid) { success, list ->
            runOnUiThread {
                // A failed call or a null list leaves the current adapter in place, so the
                // previous list stays on screen and no error is shown.
                if (success && list != null) {
                    // Selection does nothing on this screen; only deletion is offered
                    rv.adapter = VehicleSelectionAdapter(list,
                        { },
                        { vehicle -> showDeleteDialog(vehicle.id) }
                    )
                }
            }
        }
    }

    /**
     * Nothing is deleted until Delete is tapped; Cancel has no listener, so it only closes the
     * dialog.
     */
    private fun showDeleteDialog(vehicleId: Int) {
        AlertDialog.Builder(this)
            .setTitle("Delete Vehicle")
            .setMessage("Are you sure you want to remove this vehicle?")
            .setPositiveButton("Delete") { _, _ ->
                CustomerApi().deleteVehicle(vehicleId) { success, msg ->
                    runOnUiThread {
                        if (success) {
                            Toast.makeText(this, "Deleted", Toast.LENGTH_SHORT).show()
                            // The reload builds a new adapter from the server's list, so the
                            // removed vehicle disappears only once the server confirms it.
                            loadVehicles() // Refresh list
                        } else {
                            Toast.makeText(this, "Failed: $msg", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
