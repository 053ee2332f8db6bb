/*
 * Asks a customer for their full name, saves it on the server and in the session, then opens the
 * customer home screen. On start it asks the server for the profile and skips straight to home if
 * a real name is already set, so the form stays only for customers without one. Both AuthApi
 * callbacks switch to the UI thread before touching views or the session.
 */
package com.example.dwd.ui.profile

import android.content.Intent
import android.os.Bundle
import com.example.dwd.R
import com.example.dwd.network.AuthApi
import com.example.dwd.ui.BaseActivity
import com.example.dwd.ui.home.CustomerHomeActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class CompleteProfileActivity : BaseActivity() {

    private lateinit var etName: TextInputEditText
    private lateinit var btnContinue: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_profile)

        etName = findViewById(R.id.etName)
        btnContinue = findViewById(R.id.btnContinue)

        loadProfile()

        btnContinue.setOnClickListener {

            val name = etName.text.toString().trim()

            // The name is trimmed before the check, so "  Al " becomes "Al", which has two
            // characters and is rejected before any network call.
            if (name.length < 3) {
                etName.error = "Please enter valid name"
                return@setOnClickListener
            }

            // This blocks repeat taps from sending duplicate updates while the request is running;
            // the button is enabled again when the reply arrives, whatever the result.
            btnContinue.isEnabled = false

            AuthApi().updateCustomerName(
                session.getCustomerGuid(),
                name
            ) { success ->

                runOnUiThread {

                    btnContinue.isEnabled = true

                    if (success) {
                        // The session keeps the name only after the server has accepted it.
                        session.saveCustomerName(name)
                        startActivity(Intent(this, CustomerHomeActivity::class.java))
                        finish()
                    } else {
                        etName.error = "Failed to update profile"
                    }
                }
            }
        }
    }

    private fun loadProfile() {

        AuthApi().getCustomerProfile(session.getCustomerGuid()) { success, fullName ->

            runOnUiThread {

                // A failed call, a null name or a blank name leaves the form showing.
                if (success && !fullName.isNullOrBlank()) {

                    if (!fullName.equals("User", true)) { // "User" is a placeholder name, not a completed profile
                        session.saveCustomerName(fullName)
                        startActivity(Intent(this, CustomerHomeActivity::class.java))
                        finish()
                    }
                }
            }
        }
    }
}
