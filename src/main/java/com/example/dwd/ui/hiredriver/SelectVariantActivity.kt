/*
 * First step of the hire-driver flow. It maps the in-city and outstation choices to an isInCity
 * flag of true or false and opens HireDriverTripTypeActivity. Each card and its own Continue
 * button trigger the same navigation, so tapping either gives the same result.
 */
package com.example.dwd.ui.hiredriver

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.example.dwd.R
import com.example.dwd.ui.BaseActivity
import com.google.android.material.card.MaterialCardView

class SelectVariantActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_variant)

        // IN CITY CARD CLICK
        findViewById<MaterialCardView>(R.id.cardInCity).setOnClickListener {
            openTripType(true)
        }

        findViewById<Button>(R.id.btnInCityContinue).setOnClickListener {
            openTripType(true)
        }

        // OUTSTATION CARD CLICK
        findViewById<MaterialCardView>(R.id.cardOutstation).setOnClickListener {
            openTripType(false)
        }

        findViewById<Button>(R.id.btnOutstationContinue).setOnClickListener {
            openTripType(false)
        }
    }

    /**
     * The flag is always put explicitly, so the next screens receive the choice instead of relying
     * on the false default.
     */
    private fun openTripType(isInCity: Boolean) {
        val intent = Intent(this, HireDriverTripTypeActivity::class.java)
        intent.putExtra("isInCity", isInCity)
        startActivity(intent)
    }
}
