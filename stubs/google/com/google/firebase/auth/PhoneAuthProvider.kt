// Stand-in for Firebase Auth (which needs Google Play services / Firebase, not available here):
// "sends" a code by writing the text message to the log (tag FirebaseAuth) and answers the
// callbacks on the main thread.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.FirebaseException

class PhoneAuthProvider private constructor() {

    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(exception: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}

        open fun onCodeAutoRetrievalTimeOut(verificationId: String) {}
    }

    companion object {
        // E.164: + then 8 to 15 digits.
        private val E164 = Regex("\\+[0-9]{8,15}")

        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            val callbacks = options.callbacks
            val mainHandler = Handler(Looper.getMainLooper())
            val phone = options.phoneNumber
            if (!E164.matches(phone)) {
                val error = FirebaseException(
                    "The format of the phone number provided is incorrect. Use E.164: + then the country code and number."
                )
                mainHandler.post { callbacks.onVerificationFailed(error) }
                return
            }
            val (verificationId, code) = options.auth.startVerification(phone)
            Log.i("FirebaseAuth", "SMS to $phone: $code is your verification code")
            mainHandler.post { callbacks.onCodeSent(verificationId, ForceResendingToken()) }
        }

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId, smsCode)
    }
}
