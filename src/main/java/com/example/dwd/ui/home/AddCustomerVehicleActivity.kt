/*
 * Collects a customer vehicle's brand, model, registration number and three dropdown choices, then
 * posts them as JSON to the server's add-vehicle endpoint. onCreate binds the views, fills the
 * spinners and wires the submit button to submitData. submitData builds the request and sends it
 * asynchronously with OkHttp. The callbacks report the outcome as toasts on the UI thread, and a
 * successful save closes the screen.
 */
package com.example.dwd.ui.home

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import com.example.dwd.R
import com.example.dwd.config.AppConfig
import com.example.dwd.ui.BaseActivity
import com.google.android.material.textfield.TextInputEditText
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class AddCustomerVehicleActivity : BaseActivity() {

    /**
     * These views are bound in onCreate, so submitData can only run after setContentView and the
     * lookups there have completed.
     */
    private lateinit var etBrand: TextInputEditText
    private lateinit var etModel: TextInputEditText
    private lateinit var etRegNo: TextInputEditText
    private lateinit var spinnerBody: Spinner
    private lateinit var spinnerFuel: Spinner
    private lateinit var spinnerTrans: Spinner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_customer_vehicle)

        etBrand = findViewById(R.id.etBrand)
        etModel = findViewById(R.id.etModel)
        etRegNo = findViewById(R.id.etRegNo)
        spinnerBody = findViewById(R.id.spinnerBodyType)
        spinnerFuel = findViewById(R.id.spinnerFuel)
        spinnerTrans = findViewById(R.id.spinnerTransmission)

        // Setup Dropdowns
        spinnerBody.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("Sedan", "SUV", "Hatchback", "MUV"))
        // As with the body-type list, each list is non-empty, so every spinner starts on its first
        // entry and selectedItem in submitData is not null.
        spinnerFuel.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("Petrol", "Diesel", "CNG", "Electric", "Hybrid"))
        spinnerTrans.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("Manual", "Automatic"))

        findViewById<Button>(R.id.btnSubmit).setOnClickListener { submitData() }
    }

    private fun submitData() {
        val url = AppConfig.baseUrl + "api/CustomerApi/add-vehicle"

        // Values are sent exactly as typed, with no checks, so an empty field is sent as an empty
        // string.
        val json = JSONObject().apply {
            put("CustomerGuid", session.getUserGuid())
            put("Brand", etBrand.text.toString())
            put("ModelName", etModel.text.toString())
            put("RegistrationNumber", etRegNo.text.toString())
            put("BodyType", spinnerBody.selectedItem.toString())
            put("FuelType", spinnerFuel.selectedItem.toString())
            put("Transmission", spinnerTrans.selectedItem.toString())
        }

        val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(url).post(body).build()

        // OkHttp invokes these callbacks on a background thread, which is why each one posts its
        // UI work with runOnUiThread.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@AddCustomerVehicleActivity, "Network Error", Toast.LENGTH_SHORT).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    // isSuccessful covers codes 200–299. A 201 saves and closes the screen, while
                    // a 400 shows "Server Error: 400" and keeps the form open for another try.
                    if (response.isSuccessful) {
                        Toast.makeText(this@AddCustomerVehicleActivity, "Vehicle Saved!", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(this@AddCustomerVehicleActivity, "Server Error: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                    // The response is closed inside the posted block, after its code has been
                    // read.
                    response.close()
                }
            }
        })
    }
}
