/*
 * Lists VehicleCustomer entries, each row showing brand and model name above the registration
 * number. A tap on the row goes to onClick and a tap on its delete button goes to onDelete.
 */
package com.example.dwd.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dwd.R
import com.example.dwd.models.VehicleCustomer

/**
 * The list is fixed and this adapter never removes an item itself, so a deleted vehicle stays on
 * screen until the caller supplies a new adapter.
 */
class VehicleSelectionAdapter(
    private val vehicles: List<VehicleCustomer>,
    private val onClick: (VehicleCustomer) -> Unit,
    private val onDelete: (VehicleCustomer) -> Unit
) : RecyclerView.Adapter<VehicleSelectionAdapter.VH>() {

    class VH(view: View) : RecyclerView.ViewHolder(view) {
        val tvBrand: TextView = view.findViewById(R.id.tvCarName)
        val tvReg: TextView = view.findViewById(R.id.tvCarNumber)
        val btnDelete: ImageButton = view.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_vehicle, parent, false)
        return VH(view)
    }

    /**
     * Both listeners are set again on every bind, so a reused row acts on the vehicle it now
     * shows.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val v = vehicles[position]
        // Brand and model are joined by one space. If either value is null, the string template
        // prints the word null in its place.
        holder.tvBrand.text = "${v.brand} ${v.modelName}"
        holder.tvReg.text = v.registrationNumber

        // Handle Item Click (Select Vehicle)
        holder.itemView.setOnClickListener { onClick(v) }

        // Handle Delete Click
        holder.btnDelete.setOnClickListener { onDelete(v) }
    }

    override fun getItemCount(): Int = vehicles.size
}
