/*
 * Shows the final bill for a booking from a JSON string passed in the BILL_DATA extra. onCreate
 * binds the views first, then parses the JSON and fills the fields. If the extra is missing, an
 * error message replaces the booking ID text. If parsing fails, a log line and a toast appear and
 * the other views keep their layout text. The Done button and Back both go to the home screen on a
 * cleared task.
 */
package com.example.dwd.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.example.dwd.R
import com.example.dwd.ui.home.CustomerHomeActivity

import java.util.Locale

import org.json.JSONObject

class BillActivity : BaseActivity() {

    private lateinit var tvFinalAmount: TextView
    private lateinit var tvBookingId: TextView
    private lateinit var tvTotalDistance: TextView
    private lateinit var tvBaseFare: TextView
    private lateinit var tvExtraKm: TextView
    private lateinit var tvNightCharge: TextView
    private lateinit var tvTollParking: TextView
    private lateinit var tvPaymentMode: TextView
    private lateinit var btnDone: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bill)

        initViews()

        // 1. Safety Check: Did we receive the bill?
        val billJsonString = intent.getStringExtra("BILL_DATA")

        // Null and "" take the same path. The Done listener below is still attached, so the user
        // can leave this screen.
        if (billJsonString.isNullOrEmpty()) {
            Log.e("BILL_ERROR", "Data Missing")
            tvBookingId.text = "Error: Bill Not Found"
        } else {
            // The JSONObject constructor throws JSONException on malformed text, and the catch
            // below handles it.
            try {
                // 2. Parse Data
                val billJson = JSONObject(billJsonString)
                populateBillData(billJson)
            } catch (e: Exception) {
                Log.e("BILL_ERROR", "JSON Error: ${e.message}")
                Toast.makeText(this, "Error reading bill data", Toast.LENGTH_SHORT).show()
            }
        }

        // 3. Done Action -> Go Home
        btnDone.setOnClickListener { goToDashboard() }
    }

    private fun initViews() {
        tvFinalAmount = findViewById(R.id.tvBillGrandTotal)
        tvBookingId = findViewById(R.id.tvBillBookingId)
        tvTotalDistance = findViewById(R.id.tvBillTotalDistance)
        tvBaseFare = findViewById(R.id.tvBillBaseFare)
        tvExtraKm = findViewById(R.id.tvBillExtraKm)
        tvNightCharge = findViewById(R.id.tvBillNightCharge)
        tvTollParking = findViewById(R.id.tvBillTollParking)
        tvPaymentMode = findViewById(R.id.tvPaymentMode)
        btnDone = findViewById(R.id.btnCollectCashAndHome)
    }

    /**
     * Every read uses an opt call with a fallback, so a missing or non-numeric key shows as 0 or
     * 0.00 and does not throw.
     */
    private fun populateBillData(bill: JSONObject) {
// 2. Safe Number Parsing (Prevents Crash if value is null)
        val bookingId = bill.optInt("bookingId", 0)
// 3. Values get agar backend null bheje to sambhal lega
        val finalAmount = bill.optDouble("finalAmount", 0.0)
        val totalDist = bill.optDouble("totalDistance", 0.0)
        val baseFare = bill.optDouble("baseFare", 0.0)
        val extraKm = bill.optDouble("extraKmCharge", 0.0)
        val nightCharge = bill.optDouble("nightCharge", 0.0)
        val toll = bill.optDouble("toll", 0.0)
        val parking = bill.optDouble("parking", 0.0)
        val paymentMode = bill.optString("paymentMode", "CASH")

        // UI Update
        tvBookingId.text = "Booking ID: #$bookingId"
        // Locale.US keeps "." as the decimal mark on any device locale; finalAmount 1234.5 becomes
        // "₹1234.50".
        tvFinalAmount.text = String.format(Locale.US, "₹%.2f", finalAmount)
        // Distance shows one decimal; 12.36 becomes "12.4 KM".
        tvTotalDistance.text = String.format(Locale.US, "%.1f KM", totalDist)
        tvBaseFare.text = String.format(Locale.US, "₹%.2f", baseFare)
        tvExtraKm.text = String.format(Locale.US, "₹%.2f", extraKm)
        tvNightCharge.text = String.format(Locale.US, "₹%.2f", nightCharge)

        // Toll + Parking Add karke dikhaye
        val combinedToll = toll + parking
        // Toll and parking share one line; toll 50 and parking 20 show as "₹70.00".
        tvTollParking.text = String.format(Locale.US, "₹%.2f", combinedToll)

        tvPaymentMode.text = "Payment: $paymentMode"
    }

    private fun goToDashboard() {
        val intent = Intent(this, CustomerHomeActivity::class.java)
        // Flag taaki user wapas bill par na aa sake
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    // Back button press karne par bhi Home jaye
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back goes to the home screen, not the previous screen.
        goToDashboard()
    }
}
