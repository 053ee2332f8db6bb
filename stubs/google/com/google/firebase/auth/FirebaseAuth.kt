// Stand-in for Firebase Auth (which needs Google Play services / Firebase, not available here):
// keeps the codes "sent" by PhoneAuthProvider.verifyPhoneNumber and signs a user in when a
// credential names a known verification and its code; each code works once.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.security.SecureRandom
import java.util.UUID

class FirebaseAuth private constructor() {

    private class Verification(val phoneNumber: String, val code: String)

    private val verifications = HashMap<String, Verification>()
    private val random = SecureRandom()

    /** The signed-in user, or null after signOut(). */
    var currentUser: FirebaseUser? = null
        private set

    /** Makes a fresh 6-digit code for the number; returns the verification id and the code. */
    @Synchronized
    internal fun startVerification(phoneNumber: String): Pair<String, String> {
        val verificationId = UUID.randomUUID().toString()
        val code = random.nextInt(1_000_000).toString().padStart(6, '0')
        verifications[verificationId] = Verification(phoneNumber, code)
        return verificationId to code
    }

    @Synchronized
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val verification = verifications[credential.verificationId]
        if (verification == null || verification.code != credential.smsCode) {
            return Tasks.forException(FirebaseException("The verification code is invalid."))
        }
        verifications.remove(credential.verificationId)
        val user = FirebaseUser(uidFor(verification.phoneNumber), verification.phoneNumber)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    @Synchronized
    fun signOut() {
        currentUser = null
    }

    // The same number always gets the same uid, as with a real Firebase project.
    private fun uidFor(phoneNumber: String) =
        UUID.nameUUIDFromBytes(phoneNumber.toByteArray()).toString().replace("-", "")

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
