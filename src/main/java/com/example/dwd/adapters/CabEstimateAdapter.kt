/*
 * Shows one row per fare estimate with its title, fare after a rupee sign and vehicle type, and
 * reports a tapped row through onRideSelected.
 */
package com.example.dwd.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dwd.R
import com.example.dwd.models.EstimateResponse

/**
 * The list is fixed at construction, and there is no update method, so showing other estimates
 * takes a new adapter.
 */
class CabEstimateAdapter(
    private val estimates: List<EstimateResponse>,
    private val onRideSelected: (EstimateResponse) -> Unit
) : RecyclerView.Adapter<CabEstimateAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtTitle: TextView = view.findViewById(R.id.txtVehicleTitle)
        val txtFare: TextView = view.findViewById(R.id.txtVehicleFare)
        val txtType: TextView = view.findViewById(R.id.txtVehicleType)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cab_estimate, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ride = estimates[position]

        holder.txtTitle.text = ride.title
        // finalFare goes after the rupee sign as its plain string form, with no rounding or
        // grouping done here.
        holder.txtFare.text = "₹${ride.finalFare}"
        holder.txtType.text = ride.vehicleType

        // The listener is replaced on each bind, so a recycled row reports the estimate it now
        // shows.
        holder.itemView.setOnClickListener {
            onRideSelected(ride)
        }
    }

    override fun getItemCount(): Int = estimates.size
}
