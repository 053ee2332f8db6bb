/*
 * Binds five bookings, with statuses 1 to 5, through BookingAdapter and checks each row against a
 * table. The checks cover the id label, status text, action button text or its absence, which
 * callback the button fires, the title and the date. Together the table pins down the
 * status-to-button mapping, the title fallback and the date formatting.
 */
package com.example.dwd.adapters

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.example.dwd.R
import com.example.dwd.models.Booking
import com.example.dwd.models.ServicePackageDetails
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BookingAdapterTest {

    /**
     * bookingId is status times 10, so ids 10 to 50 are distinct and can be traced in callback
     * records. pkg fills the first package slot and details the second.
     */
    private fun booking(status: Int, pkg: String? = null, details: String? = null, title: String? = null, date: String? = null) =
        Booking(status * 10, status, title, date, null, null, null, false, null, null, null,
            pkg?.let { ServicePackageDetails(it) }, details?.let { ServicePackageDetails(it) })

    /**
     * The title falls back from the first package name to the second, then the booking's own
     * title, then "Standard Package". An ISO date-time is reformatted, an empty or missing date
     * reads "Date not set", and a date in another format is shown unchanged.
     */
    @Test
    fun rowShowsStatusButtonTitleAndDateByRule() {
        // booking -> status, button text (null = hidden), callback its button calls, title, date
        val table = listOf(
            listOf(booking(1, "Pkg", "Details", "Own", "2030-01-05T14:30:00"), "PENDING", "CANCEL RIDE", "cancel", "Pkg", "05 Jan, 02:30 PM"),
            listOf(booking(2, null, "Details", "Own"), "ASSIGNED", "VIEW TRIP", "click", "Details", "Date not set"),
            listOf(booking(3, null, null, "Own", ""), "ONGOING", "TRACK TRIP", "click", "Own", "Date not set"),
            listOf(booking(4, date = "2030-01-05 09:15"), "COMPLETED", "VIEW BILL", "click", "Standard Package", "2030-01-05 09:15"),
            listOf(booking(5), "CANCELLED", null, null, "Standard Package", "Date not set"),
        )
        val calls = mutableListOf<String>()
        val adapter = BookingAdapter(table.map { it[0] as Booking }, { calls += "click:${it.bookingId}" }, { calls += "cancel:${it.bookingId}" })
        // The app theme wrapper lets the inflated row resolve its theme attributes.
        val parent = FrameLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Base_Theme_DwD))
        for ((i, row) in table.withIndex()) {
            val holder = adapter.onCreateViewHolder(parent, 0)
            adapter.onBindViewHolder(holder, i)
            val v = holder.itemView
            fun t(id: Int) = v.findViewById<TextView>(id).text.toString()
            val button = v.findViewById<TextView>(R.id.btnTrack)
            // A hidden button reads as null, which matches the CANCELLED row's expectation.
            val buttonText = if (button.visibility == View.VISIBLE) button.text.toString() else null
            // Clearing before each click means singleOrNull sees only this row's call, and null
            // when no button was clicked.
            calls.clear()
            if (buttonText != null) button.performClick()
            val b = row[0] as Booking
            // The id label is expected as "DWD-" plus the id, for example "DWD-10".
            assertEquals("status ${b.status}",
                listOf("DWD-${b.bookingId}", row[1], row[2], row[3]?.let { "$it:${b.bookingId}" }, row[4], row[5]),
                listOf(t(R.id.tvBookingId), t(R.id.tvStatus), buttonText, calls.singleOrNull(), t(R.id.tvPackageTitle), t(R.id.tvDate)))
        }
    }
}
