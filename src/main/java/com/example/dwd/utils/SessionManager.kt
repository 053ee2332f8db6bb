/*
 * Keeps the login state in one private SharedPreferences file, reached through a single
 * process-wide instance. Both save methods write the same three keys, and the stored GUID is
 * returned unchanged as the customer GUID, auth token and auth header. Reads fall back to empty
 * strings or false, so isSessionValid treats any missing value as logged out.
 */
package com.example.dwd.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

class SessionManager private constructor(context: Context) {

    /**
     * The application context keeps the singleton from holding an Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * Writes the same keys as saveSession; apply updates memory at once and writes to disk in the
     * background.
     */
    fun saveUser(userGuid: String, phone: String) {
        prefs.edit()
            .putString(KEY_USER_GUID, userGuid)
            .putString(KEY_PHONE, phone)
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .apply()
    }

    fun saveSession(customerGuid: String, phone: String) {
        prefs.edit()
            .putString(KEY_USER_GUID, customerGuid)
            .putString(KEY_PHONE, phone)
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .apply()
    }

    fun getUserGuid(): String = prefs.getString(KEY_USER_GUID, "") ?: ""

    fun getCustomerGuid(): String = getUserGuid()

    fun getPhone(): String = prefs.getString(KEY_PHONE, "") ?: ""

    fun isLoggedIn(): Boolean = prefs.getBoolean(KEY_IS_LOGGED_IN, false)

    fun isSessionValid(): Boolean {
        // Example: logged in with the GUID set but no phone stored gives false.
        val valid = isLoggedIn() && getUserGuid().isNotEmpty() && getPhone().isNotEmpty()
        if (!valid) {
            // The GUID is also used as the auth token, so only its presence is logged
            Log.e("SESSION_DEBUG", "Session INVALID: LoggedIn=${isLoggedIn()}, GUID set=${getUserGuid().isNotEmpty()}, Phone=${getPhone()}")
        }
        return valid
    }

    /**
     * Uses isNotBlank, so a GUID of only spaces passes isSessionValid but fails here.
     */
    fun hasValidCustomerGuid(): Boolean = getUserGuid().isNotBlank()

    fun getAuthToken(): String = getUserGuid()

    fun saveCustomerName(name: String) {
        prefs.edit().putString("customer_name", name).apply()
    }

    fun getCustomerName(): String = prefs.getString("customer_name", "") ?: ""
    
    fun buildAuthHeader(): String = getUserGuid()

    fun clearSession() {
        // Removes every key, including the customer name.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREF_NAME = "DWD_CUSTOMER_SESSION"
        private const val KEY_USER_GUID = "USER_GUID"
        private const val KEY_PHONE = "PHONE_NUMBER"
        private const val KEY_IS_LOGGED_IN = "IS_LOGGED_IN"

        @Volatile
        private var instance: SessionManager? = null

        fun getInstance(context: Context): SessionManager {
            // The volatile field lets the unlocked read see a fully built instance, and the lock
            // ensures only one gets created.
            return instance ?: synchronized(this) {
                instance ?: SessionManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
