package com.example.dwd.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dwd.R
import com.example.dwd.adapters.VehicleSelectionAdapter
import com.example.dwd.models.VehicleCustomer
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

// The defaults give the no-argument constructor that the system uses to recreate the sheet.
class VehicleSelectionSheet(
    private val vehicles: List<VehicleCustomer> = emptyList(),
    private val onVehicleSelected: (VehicleCustomer) -> Unit = {},
    private val onAddNewVehicle: () -> Unit = {}
) : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated sheet has lost its vehicles and callbacks, so it closes; Confirm opens a
        // fresh one.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_vehicle_selection, container, false)

        val rv = view.findViewById<RecyclerView>(R.id.rvVehicleSelection)
        val btnAdd = view.findViewById<View>(R.id.btnAddVehicle)

        // With no vehicles the list is hidden and only the add button remains, so the sheet still
        // offers a way forward.
        if (vehicles.isEmpty()) {
            rv.visibility = View.GONE
        } else {
            rv.visibility = View.VISIBLE
            rv.layoutManager = LinearLayoutManager(context)
            rv.adapter = VehicleSelectionAdapter(vehicles,
                {
                    // The caller's callback runs before the sheet closes, so it gets the chosen
                    // vehicle first.
                    onVehicleSelected(it)
                    dismiss()
                },
                {} // Deletion is not offered in the selection sheet
            )
        }

        // Adding a vehicle also closes the sheet; the callback decides where to go next.
        btnAdd.setOnClickListener {
            onAddNewVehicle()
            dismiss()
        }

        return view
    }
}
