/*
 * Drives phone-number login: a validated number opens a non-cancelable dialog, and its Continue
 * button sends a backend login call and starts Firebase phone verification. When Firebase delivers
 * a code or an auto-verified credential, the activity signs in to Firebase, fetches a fresh ID
 * token and passes it with device details to the backend verifyOtp call. A returned user id is
 * saved to the session and to a second preferences file, a customer profile is initialized, and
 * the user moves on to CompleteProfileActivity. The verificationRunning flag and showLoading keep
 * one credential check in flight, and each failure branch clears them so the user can retry.
 */
package com.example.dwd.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import com.example.dwd.R
import com.example.dwd.network.AuthApi
import com.example.dwd.ui.profile.CompleteProfileActivity
import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

import org.json.JSONObject

class LoginActivity : BaseActivity() {

    private lateinit var etPhone: EditText
    private lateinit var btnGetOtp: Button
    private lateinit var llOtpSection: LinearLayout
    private lateinit var etOtp: EditText
    private lateinit var btnVerifyOtp: Button
    private lateinit var progressBar: ProgressBar

    private lateinit var api: AuthApi
    private lateinit var firebaseAuth: FirebaseAuth

    /**
     * Set by onCodeSent and refreshed by onCodeAutoRetrievalTimeOut; while it stays blank, the
     * verify button resets the layout instead of building a credential.
     */
    private var verificationId = ""
    /**
     * Filled in onCreate from the ANDROID_ID secure setting, falling back to "UnknownID", and sent
     * with both backend calls.
     */
    private var deviceId = ""
    private var resendToken: PhoneAuthProvider.ForceResendingToken? = null
    /**
     * Holds only the most recent dialog; each Get OTP tap builds a new one and overwrites this
     * reference.
     */
    private var securityDialog: AlertDialog? = null

    // Guards against running credential verification more than once at a time
    private var verificationRunning = false

    /**
     * These three values are computed once when the activity is constructed and are sent unchanged
     * with both the login and verifyOtp requests.
     */
    private val osVersion = "Android ${Build.VERSION.RELEASE}"
    private val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"
    private val appVersion = "1.0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        api = AuthApi()
        firebaseAuth = FirebaseAuth.getInstance()

        // Sign out any cached Firebase user before continuing
        try { firebaseAuth.signOut() } catch (e: Exception) { Log.e("LoginActivity", "Error executing cold signout: ${e.localizedMessage}") }

        // 1. Session Valid Check safety net
        if (session.isSessionValid()) {
            // Runs before setContentView, so on this path the views and lateinit widget fields are
            // never initialized and no method that touches them may run.
            goToHome()
            return
        }

        setContentView(R.layout.activity_login)

        // Collect secure unique identifier block
        deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "UnknownID"

        // These widgets must be bound before any click listener or Firebase callback fires,
        // because every later step reads or toggles them.
        etPhone      = findViewById(R.id.etPhone)
        btnGetOtp    = findViewById(R.id.btnGetOtp)
        llOtpSection = findViewById(R.id.llOtpSection)
        etOtp        = findViewById(R.id.etOtp)
        btnVerifyOtp = findViewById(R.id.btnVerifyOtp)
        progressBar  = findViewById(R.id.progressBar)

        // 2. Step 1 - validate the phone number and open the security dialog
        btnGetOtp.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            // Only a minimum length is checked: a 9-character entry is rejected, while 10 or more
            // characters, including a "+91..." form, pass through unchanged.
            if (phone.length < 10) {
                Toast.makeText(this, "Enter a valid 10-digit phone number", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showSecurityVerificationDialog(phone)
        }

        // 3. Step 2 - Verify OTP
        btnVerifyOtp.setOnClickListener {
            val otp = etOtp.text.toString().trim()
            // Codes shorter than four characters are stopped here without reaching Firebase.
            if (otp.length < 4) {
                Toast.makeText(this, "Enter valid OTP", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (verificationId.isBlank()) {
                Toast.makeText(this, "OTP session expired. Please request OTP again.", Toast.LENGTH_LONG).show()
                resetOtpLayoutState()
                return@setOnClickListener
            }
            if (verificationRunning) return@setOnClickListener // Block accidental double clicks instantly

            // The credential pairs the stored verificationId with the typed code; Firebase decides
            // whether they match in signInWithCredential.
            val credential = PhoneAuthProvider.getCredential(verificationId, otp)
            verifyWithFirebaseCredential(credential)
        }
    }

    /**
     * Returns the screen to the phone-entry step and clears the in-flight flag, so a fresh OTP
     * request is possible.
     */
    private fun resetOtpLayoutState() {
        llOtpSection.visibility = View.GONE
        btnGetOtp.visibility = View.VISIBLE
        etPhone.isEnabled = true
        etOtp.text.clear()
        verificationRunning = false
    }

    private fun showSecurityVerificationDialog(phoneNumber: String) {
        // Showing a dialog on a finishing or destroyed activity would fail, so the request is
        // dropped instead.
        if (isFinishing || isDestroyed) return

        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_security_verification, null)
        val btnContinue = dialogView.findViewById<Button>(R.id.btnContinue)
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressBarVerify)

        // Because the dialog cannot be cancelled, it closes only through the verification
        // callbacks or onDestroy.
        securityDialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        // The button is disabled after the first tap, so each dialog starts the login flow only
        // once.
        btnContinue.setOnClickListener {
            // Button disable ho jaye aur progress bar dikhe jaise hi tap ho
            btnContinue.isEnabled = false
            progressBar.visibility = View.VISIBLE

            // Ab start karein network ka asli kaam
            handleLoginFlow(phoneNumber)
        }

        securityDialog?.show()
        securityDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    private fun handleLoginFlow(phoneNumber: String) {
        // The loading state disables both main buttons until a Firebase callback turns it off.
        showLoading(true)

        // 1. Initial tracking parameter logging request
        api.login(phoneNumber, deviceId, deviceName, osVersion, appVersion) { success, _, message ->
            Log.d("DwD_Network", "Backend operational response verification sync: $success, Msg: $message")
        }

        // 2. Start Firebase phone verification
        val e164Phone = if (phoneNumber.startsWith("+91")) phoneNumber else "+91$phoneNumber"

        // The 60-second timeout bounds automatic SMS retrieval; when it ends,
        // onCodeAutoRetrievalTimeOut fires and manual entry still works.
        val options = PhoneAuthOptions.newBuilder(firebaseAuth)
            .setPhoneNumber(e164Phone)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(this)
            .setCallbacks(callbacks)
            .build()

        PhoneAuthProvider.verifyPhoneNumber(options)
    }

    /**
     * Created with the activity and passed to every verifyPhoneNumber call, so all four handlers
     * write into this activity's fields.
     */
    private val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        // Fires when Firebase verifies the number without manual entry; it enters the same
        // credential path as the verify button, and verificationRunning stops a second concurrent
        // run.
        override fun onVerificationCompleted(credential: PhoneAuthCredential) {
            if (isFinishing || isDestroyed) return
            securityDialog?.dismiss() // Auto detect verify fired — safely dismiss before credential proceed
            verifyWithFirebaseCredential(credential)
        }

        // Clears the in-flight flag and loading state so the Get OTP button works again after the
        // error toast.
        override fun onVerificationFailed(e: FirebaseException) {
            if (isFinishing || isDestroyed) return
            showLoading(false)
            securityDialog?.dismiss() // Input failure layered popup dismissed
            verificationRunning = false

            Log.e("FirebaseOTP", "Exception instance tracking trace = ", e)

            Toast.makeText(this@LoginActivity, "Verification Failed: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }

        // Switches the screen to the OTP step and locks the phone field, so verifyWithBackend
        // later reads the same number the code was sent to.
        override fun onCodeSent(id: String, token: PhoneAuthProvider.ForceResendingToken) {
            if (isFinishing || isDestroyed) return
            showLoading(false)
            securityDialog?.dismiss() // OTP sent — close the security dialog
            verificationId = id
            resendToken = token

            llOtpSection.visibility = View.VISIBLE
            btnGetOtp.visibility = View.GONE
            etPhone.isEnabled = false
            Toast.makeText(this@LoginActivity, "OTP Sent via Firebase", Toast.LENGTH_SHORT).show()
        }

        // Keeps the latest verification id, so a code typed after the timeout can still form a
        // credential.
        override fun onCodeAutoRetrievalTimeOut(id: String) {
            if (isFinishing || isDestroyed) return
            verificationId = id
        }
    }

    /**
     * Sets the flag before any asynchronous work, so taps or auto-verification arriving mid-flight
     * return at once; each failure branch below resets it together with the loading state.
     */
    private fun verifyWithFirebaseCredential(credential: PhoneAuthCredential) {
        if (verificationRunning) return
        verificationRunning = true
        showLoading(true)

        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this) { task ->
            if (isFinishing || isDestroyed) return@addOnCompleteListener
            if (task.isSuccessful) {
                // Passing true makes Firebase issue a newly refreshed ID token instead of a cached
                // one.
                val firebaseToken = task.result?.user?.getIdToken(true)
                firebaseToken?.addOnCompleteListener { tokenTask ->
                    if (isFinishing || isDestroyed) return@addOnCompleteListener
                    if (tokenTask.isSuccessful) {
                        // A missing token becomes an empty string and is handled by the blank
                        // check below, like an empty token.
                        val tokenValue = tokenTask.result?.token ?: ""
                        if (tokenValue.isBlank()) {
                            showLoading(false)
                            verificationRunning = false
                            Toast.makeText(this@LoginActivity, "Firebase Token Security Generation Failed", Toast.LENGTH_LONG).show()
                            return@addOnCompleteListener
                        }
                        verifyWithBackend(tokenValue)
                    } else {
                        showLoading(false)
                        verificationRunning = false
                        val readableMsg = tokenTask.exception?.localizedMessage ?: "Token Generation Failed"
                        Log.e("FirebaseToken", "Token tracking failed: $readableMsg")
                        Toast.makeText(this@LoginActivity, readableMsg, Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                showLoading(false)
                verificationRunning = false
                val readableMsg = task.exception?.localizedMessage ?: "Invalid OTP / Authentication Failed"
                Log.e("FirebaseSignIn", "Sign-in failed trace: $readableMsg", task.exception)
                Toast.makeText(this@LoginActivity, readableMsg, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The phone sent here is the raw field text without the +91 prefix added for Firebase.
     */
    private fun verifyWithBackend(firebaseToken: String) {
        val phone = etPhone.text.toString().trim()

        api.verifyOtp(phone, deviceId, firebaseToken, osVersion, deviceName, appVersion) { success, jsonResp, message ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Cleared before branching, so a backend failure leaves the OTP step ready for
                // another attempt.
                verificationRunning = false

                if (success && jsonResp != null) {
                    processSuccessfulLogin(jsonResp, phone)
                } else {
                    showLoading(false)
                    Log.e("BackendVerify", "VerifyOtp API Instance Failed: $message")
                    Toast.makeText(this, message ?: "Verification Failed", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun processSuccessfulLogin(jsonResp: JSONObject, phone: String) {
        // Reads "userId" first and falls back to "UserId"; if neither key exists the result is an
        // empty string and login stops here.
        val userId = jsonResp.optString("userId", jsonResp.optString("UserId", ""))
        if (userId.isEmpty()) {
            showLoading(false)
            Toast.makeText(this, "User ID missing in server response payload", Toast.LENGTH_LONG).show()
            return
        }

        // The session is saved before profile initialization, so it persists even if the profile
        // call fails and the user stays on this screen.
        session.saveSession(userId, phone)
        // A separate preferences file from session, holding the phone number and user id
        // under its own keys.
        val prefsProfile = getSharedPreferences("CustomerSession", MODE_PRIVATE)
        prefsProfile.edit().putString("PHONE_NUMBER", phone).putString("user_guid", userId).apply()

        // Navigation happens only when profile initialization succeeds; on failure the error is
        // shown and the activity remains open.
        api.initCustomerProfile(userId, phone) { profileSuccess, errDesc ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                showLoading(false)
                if (profileSuccess) {
                    Toast.makeText(this, "Login Success", Toast.LENGTH_SHORT).show()
                    goToHome()
                } else {
                    Log.e("DBSync", "Profile Creation Exception Trace: $errDesc")
                    Toast.makeText(this, "DB Sync Error: $errDesc", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun showLoading(isLoading: Boolean) {
        // Touching views on a finishing activity is skipped, so late callbacks may call this
        // freely.
        if (isFinishing || isDestroyed) return
        progressBar.visibility = if (isLoading) View.VISIBLE else View.GONE
        btnGetOtp.isEnabled    = !isLoading
        btnVerifyOtp.isEnabled = !isLoading
    }

    private fun goToHome() {
        // Both a valid existing session and a completed login land on CompleteProfileActivity;
        // finishing this activity removes it from the back stack.
        val homeIntent = Intent(this, CompleteProfileActivity::class.java)
        startActivity(homeIntent)
        finish()
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean = false

    // The verification callbacks return early once the screen is destroyed, so the dialog is
    // closed here.
    override fun onDestroy() {
        securityDialog?.dismiss()
        super.onDestroy()
    }
}
