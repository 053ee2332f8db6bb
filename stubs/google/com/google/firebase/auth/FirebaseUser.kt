// Stand-in for Firebase Auth (which needs Google Play services / Firebase, not available here):
// a signed-in user; its ID token is an unsigned JWT ("alg":"none") that the backend stand-in decodes.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Base64

class FirebaseUser internal constructor(internal val uid: String, internal val phoneNumber: String) {

    /** Always mints a new token, whatever forceRefresh says. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val issuedAt = System.currentTimeMillis() / 1000
        val header = """{"alg":"none","typ":"JWT"}"""
        // The phone number is + and digits and the uid is hex, so neither needs JSON escaping.
        val payload = """{"phone_number":"$phoneNumber","sub":"$uid","iat":$issuedAt}"""
        return Tasks.forResult(GetTokenResult("${encode(header)}.${encode(payload)}."))
    }

    private fun encode(json: String) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray(Charsets.UTF_8))
}
