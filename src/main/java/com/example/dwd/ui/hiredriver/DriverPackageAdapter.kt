/*
 * Shows a JSON array of driver packages as a single-selection list whose rows expand. Tapping a
 * row or its radio button stores that row's index in selectedPosition and rebinds every row. Only
 * that row then shows as checked, with its details and Continue button visible. Continue hands the
 * JSON object at the holder's current position to the onContinue callback. Each bind reads
 * straight from the JSONArray, and the adapter never modifies it.
 */
package com.example.dwd.ui.hiredriver

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.dwd.R

import org.json.JSONArray
import org.json.JSONObject

/**
 * Row indexes map one-to-one onto array indexes. onContinue runs from a click listener, so it
 * fires on the main thread.
 */
class DriverPackageAdapter(
    private val data: JSONArray,
    private val onContinue: (JSONObject) -> Unit
) : RecyclerView.Adapter<DriverPackageAdapter.ViewHolder>() {

    /**
     * -1 matches no bind position, so every row starts collapsed and unchecked until the first
     * tap.
     */
    private var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_driver_package, parent, false)
        return ViewHolder(view)
    }

    /**
     * An empty array gives an empty list with no rows.
     */
    override fun getItemCount(): Int = data.length()

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // getJSONObject throws if the element at this index is not a JSON object.
        val item = data.getJSONObject(position)

        val name = item.optString("title")
        // The fare is truncated toward zero. For example, 499.9 becomes 499 and shows as "₹ 499",
        // and a missing baseFare shows "₹ 0".
        val price = item.optDouble("baseFare", 0.0).toInt()

        val durationStr = item.optString("duration", "N/A")

        val baseHours = item.optInt("baseHours", 0)
        val baseKm = item.optInt("baseKm", 0)

        val isNightApplicable = item.optBoolean("isNightChargeApplicable")

        val servicePackageId = item.optInt("servicePackageId")

        val extraKmRate = item.optDouble("extraKmRate", 0.0)
        val extraHourRate = item.optDouble("extraHourRate", 0.0)
        val extraMinuteRate = item.optDouble("extraMinuteRate", 0.0)
        val nightCharge = item.optDouble("nightCharge", 0.0)

        holder.txtName.text = name
        holder.txtPrice.text = "₹ $price"

        // The expanded state is recomputed on every bind from selectedPosition, so a recycled
        // holder never keeps the previous row's expansion.
        val isExpanded = position == selectedPosition
        holder.radio.isChecked = isExpanded
        holder.layoutDetails.visibility = if (isExpanded) View.VISIBLE else View.GONE
        holder.btnContinue.visibility = if (isExpanded) View.VISIBLE else View.GONE

        // Any count or rate of zero or less shows "N/A", which also covers missing keys through
        // the opt defaults. Rates print as raw Doubles, so an extraKmRate of 12.5 shows "₹12.5"
        // and 10 shows "₹10.0".
        holder.txtDetails.text = """
            ✔ Duration: $durationStr
            
            ✔ Hours Included: ${if (baseHours > 0) baseHours else "N/A"}
            
            ✔ KM Included: ${if (baseKm > 0) baseKm else "N/A"}
            
            ✔ Extra KM: ${if (extraKmRate > 0) "₹$extraKmRate" else "N/A"}
            
            ✔ Extra Hour: ${if (extraHourRate > 0) "₹$extraHourRate" else "N/A"}
            
            ✔ Extra Minute: ${if (extraMinuteRate > 0) "₹$extraMinuteRate" else "N/A"}
            
              ✔ Night Charge: ${
                    if (nightCharge > 0)
                        "₹$nightCharge (Only applicable after 10:00 PM to 6:00 AM)"
                    else
                        "N/A"
                }
        """.trimIndent()

        // -----------------------------
        // SELECT (ONLY)
        // -----------------------------
        holder.radio.setOnClickListener {
            // The position is read at click time instead of capturing the bind-time position,
            // which can be stale by then. NO_POSITION, seen while a holder is being removed or
            // laid out, is ignored.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                selectedPosition = pos
                // A full refresh rebinds the previously selected row as well, which unchecks and
                // collapses it.
                notifyDataSetChanged()
            }
        }

        // A tap anywhere on the row selects it the same way the radio button does.
        holder.itemView.setOnClickListener {
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                selectedPosition = pos
                notifyDataSetChanged()
            }
        }

        // -----------------------------
        // CONTINUE BUTTON (ONLY PLACE)
        // -----------------------------
        holder.btnContinue.setOnClickListener {

            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) {

                // The whole object is passed on, so the caller decides which fields to read.
                val obj = data.getJSONObject(pos)

                onContinue(obj)
            }
        }
    }

    /**
     * Views are looked up once per holder. The inflated layout must contain all six ids, or the
     * non-null property types throw when the lookup returns null.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtName: TextView = itemView.findViewById(R.id.txtName)
        val txtPrice: TextView = itemView.findViewById(R.id.txtPrice)
        val radio: RadioButton = itemView.findViewById(R.id.radioSelect)

        val layoutDetails: LinearLayout = itemView.findViewById(R.id.layoutDetails)
        val txtDetails: TextView = itemView.findViewById(R.id.txtDetails)
        val btnContinue: Button = itemView.findViewById(R.id.btnContinue)
    }
}
