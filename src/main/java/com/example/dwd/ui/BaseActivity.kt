/*
 * Gives every screen a shared session, a common options menu and a logout routine. onCreate
 * fetches the SessionManager instance that later code reads, so subclasses must call
 * super.onCreate before using session or the helpers. Menu picks show a toast, open the vehicles
 * or bookings screen, or log out. Logout runs each cleanup step on its own, then starts the login
 * screen on a fresh task.
 */
package com.example.dwd.ui

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.example.dwd.R
import com.example.dwd.network.SignalRManager
import com.example.dwd.ui.home.CustomerVehiclesActivity
import com.example.dwd.utils.SessionManager

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException because
     * it is lateinit.
     */
    protected lateinit var session: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager.getInstance(this)
    }

    /*
    ================================
    MENU
    ================================
    */

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.base_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {

            R.id.menu_profile -> {
                Toast.makeText(
                    this,
                    "Opening Profile...(Coming Soon..)",
                    Toast.LENGTH_SHORT
                ).show()
                true
            }

            R.id.menu_my_vehicles -> {

                startActivity(Intent(this, CustomerVehiclesActivity::class.java))
                true
            }

            R.id.menu_bookings -> {
                startActivity(Intent(this, MyBookingsActivity::class.java))
                true
            }

            R.id.menu_logout -> {
                performLogout()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /*
    ================================
    REAL LOGOUT
    ================================
    */

    protected open fun performLogout() {

        // Each cleanup step has its own try, so one that throws does not skip the remaining steps
        // or the redirect to login.
        try { SignalRManager.disconnectChannel() } catch (_: Exception) {}

        try { session.clearSession() } catch (_: Exception) {}

        try {
            getSharedPreferences("CustomerSession", MODE_PRIVATE)
                .edit().clear().apply()
        } catch (_: Exception) {}

        try {
            getSharedPreferences("DWDAppPrefs", MODE_PRIVATE)
                .edit().clear().apply()
        } catch (_: Exception) {}

        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the current task, so Back cannot return to screens
        // opened before logout.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /*
    ================================
    SESSION HELPERS
    ================================
    */

    protected fun requireCustomerGuid(): String {

        val guid = session.getUserGuid()

        // An empty or whitespace-only GUID counts as a broken session. The code logs out and then
        // throws, so the caller gets an exception instead of a value.
        if (guid.isBlank()) {
            performLogout()
            throw IllegalStateException("Customer GUID missing. Session invalid.")
        }

        return guid
    }

    protected fun isSessionAvailable(): Boolean {
        return session.isSessionValid()
    }
}
