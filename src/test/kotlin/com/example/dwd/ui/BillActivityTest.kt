/*
 * Launches BillActivity with the bill JSON as the "BILL_DATA" extra and checks the formatted
 * labels. Without the extra, it checks the error label and that both exits start the home screen
 * on a cleared task and finish the bill.
 */
package com.example.dwd.ui

import android.app.Activity
import android.content.Intent
import com.example.dwd.AppTest
import com.example.dwd.R
import com.example.dwd.ui.home.CustomerHomeActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillActivityTest : AppTest() {

    private fun bill(json: JSONObject?) = launch<BillActivity>(
        Intent(app, BillActivity::class.java).apply { if (json != null) putExtra("BILL_DATA", json.toString()) }).get()

    @Test
    fun showsFormattedBill() {
        // 1234.5 shows as "₹1234.50" and 12.36 km as "12.4 KM". Toll 30.25 plus parking 20.0 is
        // shown together as "₹50.25", and payment reads CASH although the JSON has no payment key.
        val act = bill(JSONObject().put("bookingId", 7).put("finalAmount", 1234.5).put("totalDistance", 12.36)
            .put("baseFare", 899.0).put("extraKmCharge", 24.0).put("nightCharge", 200.0).put("toll", 30.25).put("parking", 20.0))
        val shown = listOf(R.id.tvBillBookingId, R.id.tvBillGrandTotal, R.id.tvBillTotalDistance, R.id.tvBillBaseFare,
            R.id.tvBillExtraKm, R.id.tvBillNightCharge, R.id.tvBillTollParking, R.id.tvPaymentMode).map { act.text(it) }
        assertEquals(listOf("Booking ID: #7", "₹1234.50", "12.4 KM", "₹899.00", "₹24.00", "₹200.00", "₹50.25", "Payment: CASH"), shown)
    }

    @Test
    fun missingBillShowsErrorAndDoneOrBackGoHomeOnClearedTask() {
        // Each exit path gets a fresh activity, because an exit finishes the one it ran on.
        val exits = listOf<(Activity) -> Unit>({ it.click(R.id.btnCollectCashAndHome) }, { it.onBackPressed() })
        for (exit in exits) {
            val act = bill(null)
            assertEquals("Error: Bill Not Found", act.text(R.id.tvBillBookingId))
            exit(act)
            val next = nextStarted(act)!!
            assertEquals(CustomerHomeActivity::class.java.name, next.component!!.className)
            // The flags are compared exactly, so any extra flag fails the test.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags)
            assertTrue(act.isFinishing)
        }
    }
}
