/*
 * Tests phone-and-code sign-in on LoginActivity. requestOtp runs the shared steps up to the code
 * being sent and reads that code back from the FirebaseAuth log, so each test then types a right,
 * wrong or too-short code. A right code must open profile completion and save the customer's guid
 * both in the session and in the "CustomerSession" preferences. A wrong code must start nothing
 * and create no customer.
 */
package com.example.dwd.ui

import android.content.Context
import android.widget.Button
import android.widget.EditText
import com.example.dwd.AppTest
import com.example.dwd.R
import com.example.dwd.backend.Backend
import com.example.dwd.ui.profile.CompleteProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest : AppTest() {

    /** Phone -> security dialog -> Continue -> the OTP section; returns the code the text message carried. */
    private fun requestOtp(activity: LoginActivity, phone: String): String {
        activity.findViewById<EditText>(R.id.etPhone).setText(phone)
        activity.click(R.id.btnGetOtp)
        // The Continue button is inside the security dialog, and the code is sent only after it is
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<Button>(R.id.btnContinue).performClick()
        waitForToast("OTP Sent via Firebase")
        // Takes the newest log line for this number and keeps the text after the first ": " up to
        // the next space. A line "SMS to +919876511111: 123456 sent" would give "123456".
        return ShadowLog.getLogsForTag("FirebaseAuth").last { it.msg.startsWith("SMS to +91$phone") }
            .msg.substringAfter(": ").substringBefore(" ")
    }

    @Test
    fun phoneAndOtpSignInThenCompleteProfile() {
        val activity = launch<LoginActivity>().get()
        val code = requestOtp(activity, "9876511111")
        assertTrue(activity.findViewById<EditText>(R.id.etOtp).isShown)

        activity.findViewById<EditText>(R.id.etOtp).setText(code)
        activity.click(R.id.btnVerifyOtp)

        assertEquals(CompleteProfileActivity::class.java.name, waitForStart(activity).component!!.className)
        val guid = Backend.store.customerByPhone("9876511111")!!.guid
        assertEquals(guid, session.getUserGuid())
        assertTrue(session.isSessionValid())
        assertEquals(guid, app.getSharedPreferences("CustomerSession", Context.MODE_PRIVATE).getString("user_guid", null))
    }

    @Test
    fun wrongCodeFailsAndNothingIsSaved() {
        val activity = launch<LoginActivity>().get()
        val code = requestOtp(activity, "9876511112")
        // Picks a code that cannot match the one sent: if the sent code is 000000 it types 111111,
        // otherwise 000000.
        activity.findViewById<EditText>(R.id.etOtp).setText(if (code == "000000") "111111" else "000000")
        activity.click(R.id.btnVerifyOtp)

        waitForToast("The verification code is invalid.")
        assertNull(nextStarted(activity))
        assertNull(Backend.store.customerByPhone("9876511112"))
    }

    @Test
    fun shortPhoneOrOtpIsRefused() {
        val activity = launch<LoginActivity>().get()
        activity.findViewById<EditText>(R.id.etPhone).setText("98765")
        activity.click(R.id.btnGetOtp)
        assertEquals("Enter a valid 10-digit phone number", ShadowToast.getTextOfLatestToast())
        // The absence of any dialog shows that the phone check stops the flow before the security
        // step.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        activity.findViewById<EditText>(R.id.etOtp).setText("123")
        activity.click(R.id.btnVerifyOtp)
        assertEquals("Enter valid OTP", ShadowToast.getTextOfLatestToast())
    }
}
