/*
 * Binds a list of Booking records to rows of the item_booking layout, each showing an ID, package
 * title, formatted pickup time, pickup address and a status label with one action button. The
 * adapter holds the list and two callbacks, and onBindViewHolder hands the row's booking and both
 * callbacks to the holder's bind. bind rewrites the row's views on each call, so a recycled row
 * shows the booking now at its position. The status code picks the label text and colour, and what
 * the button says and calls: cancel for pending bookings, the general click for statuses 2 to 4,
 * and no button for cancelled ones.
 */
package com.example.dwd.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.dwd.R
import com.example.dwd.models.Booking
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.Locale

class BookingAdapter(
    private var bookings: List<Booking>,
    private val onClick: (Booking) -> Unit,
    private val onCancelClick: (Booking) -> Unit // Cancel callback
) : RecyclerView.Adapter<BookingAdapter.BookingViewHolder>() {
        /**
         * Swaps in the new list by reference and redraws every row, without working out which
         * items changed.
         */
        fun updateData(newList: List<Booking>) {
            this.bookings = newList
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookingViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_booking, parent, false)
        return BookingViewHolder(view)
    }

    override fun onBindViewHolder(holder: BookingViewHolder, position: Int) {
        // The callbacks are passed on every bind rather than stored in the holder, so each
        // listener closes over the booking at this position.
        holder.bind(bookings[position], onClick, onCancelClick)
    }

    override fun getItemCount(): Int = bookings.size

    /**
     * Looks up the row's views once, when the row is inflated, and reuses them for every booking
     * bound later.
     */
    class BookingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvId: TextView = itemView.findViewById(R.id.tvBookingId)
        private val tvStatus: TextView = itemView.findViewById(R.id.tvStatus)
        private val tvDate: TextView = itemView.findViewById(R.id.tvDate)
        private val tvPackageTitle: TextView = itemView.findViewById(R.id.tvPackageTitle)
        private val tvPickup: TextView = itemView.findViewById(R.id.tvPickup)
        private val btnTrack: MaterialButton = itemView.findViewById(R.id.btnTrack)
        /**
         * Captured once, before any bind has touched the button, so it is the layout's own text
         * colour list and can be put back on every bind.
         */
        private val btnTrackColors = btnTrack.textColors

        fun bind(
            booking: Booking,
            onClick: (Booking) -> Unit,
            onCancelClick: (Booking) -> Unit
        ) {
            val context = itemView.context

            // 1. Details Parsing
            val displayId = "DWD-${booking.bookingId}"
            tvId.text = displayId
            tvId.visibility = View.VISIBLE

            // The first non-null title wins: the nested servicePackage, then
            // servicePackageDetails, then the booking's own title, then a fixed label.
            val pkgTitle = booking.servicePackage?.title
                ?: booking.servicePackageDetails?.title
                ?: booking.title
                ?: "Standard Package"
            tvPackageTitle.text = pkgTitle

            val dateRaw = booking.pickupDateTime ?: ""
            // Null and empty both read as "Date not set". Any other value is parsed as a local
            // date-time with no zone or fraction and shown as day, short month and 12-hour time in
            // the device locale. If the value does not match, it is shown raw instead, with T
            // turned into a space and cut to 16 characters, which keeps the date plus hours and
            // minutes.
            tvDate.text = if (dateRaw.isNotEmpty()) {
                try {
                    val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                    val output = SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault())
                    output.format(input.parse(dateRaw)!!)
                } catch (e: Exception) { dateRaw.replace("T", " ").take(16) }
            } else "Date not set"

            val address = booking.pickupLocation?.address ?: "Location not set"
            tvPickup.text = "Pickup: $address"

            // Default Card Click
            itemView.setOnClickListener { onClick(booking) }

            // 2. Status & Button Logic
            // A recycled row may still carry a pending row's red button text.
            btnTrack.setTextColor(btnTrackColors)
            // Each handled status sets the label and the button's visibility. A status outside 1
            // to 5 matches no branch and leaves them as the previous bind set them.
            when (booking.status) {
                // Only status 1 sends the button to onCancelClick. The red text set here is what
                // the colour reset above undoes for later binds.
                1 -> { // PENDING
                    tvStatus.text = "PENDING"
                    tvStatus.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))

                    // ✅ CANCEL BUTTON LOGIC
                    btnTrack.visibility = View.VISIBLE
                    btnTrack.text = "CANCEL RIDE"
                    btnTrack.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark))
                    btnTrack.setOnClickListener { onCancelClick(booking) }
                }
                2 -> { // ASSIGNED
                    tvStatus.text = "ASSIGNED"
                    tvStatus.setTextColor(ContextCompat.getColor(context, android.R.color.holo_blue_dark))

                    btnTrack.visibility = View.VISIBLE
                    btnTrack.text = "VIEW TRIP"
                    btnTrack.setOnClickListener { onClick(booking) }
                }
                3 -> { // ONGOING
                    tvStatus.text = "ONGOING"
                    tvStatus.setTextColor(ContextCompat.getColor(context, android.R.color.holo_green_dark))

                    btnTrack.visibility = View.VISIBLE
                    btnTrack.text = "TRACK TRIP"
                    btnTrack.setOnClickListener { onClick(booking) }
                }
                4 -> { // COMPLETED
                    tvStatus.text = "COMPLETED"
                    tvStatus.setTextColor(ContextCompat.getColor(context, android.R.color.black))

                    btnTrack.visibility = View.VISIBLE
                    btnTrack.text = "VIEW BILL"
                    btnTrack.setOnClickListener { onClick(booking) }
                }
                5 -> { // CANCELLED
                    tvStatus.text = "CANCELLED"
                    tvStatus.setTextColor(ContextCompat.getColor(context, android.R.color.holo_red_dark))

                    // Only a cancelled booking hides the button, so every other branch sets
                    // VISIBLE again when this row is reused. The listener from an earlier bind
                    // stays attached but cannot be tapped while hidden.
                    btnTrack.visibility = View.GONE // Hide Button
                }
            }
        }
    }
}
