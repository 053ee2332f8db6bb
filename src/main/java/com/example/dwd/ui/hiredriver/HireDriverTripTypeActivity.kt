/*
 * Second step of the hire-driver flow. It keeps the isInCity flag it was launched with and adds
 * isRoundTrip depending on which button is tapped. Both flags are then forwarded to
 * DriverPackagesActivity.
 */
package com.example.dwd.ui.hiredriver

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.example.dwd.R
import com.example.dwd.ui.BaseActivity

class HireDriverTripTypeActivity : BaseActivity() {

    /**
     * Falls back to false when the extra is missing. Because openPackages always puts this value,
     * the "isInCity" presence check in DriverPackagesActivity passes for launches from here.
     */
    private var isInCity = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hire_driver_trip_type)

        isInCity = intent.getBooleanExtra("isInCity", false)

        findViewById<Button>(R.id.btnOneWay).setOnClickListener {
            openPackages(false)
        }

        findViewById<Button>(R.id.btnRoundTrip).setOnClickListener {
            openPackages(true)
        }
    }

    private fun openPackages(isRoundTrip: Boolean) {
        val intent = Intent(this, DriverPackagesActivity::class.java)
        intent.putExtra("isInCity", isInCity)
        intent.putExtra("isRoundTrip", isRoundTrip)
        startActivity(intent)
    }
}
