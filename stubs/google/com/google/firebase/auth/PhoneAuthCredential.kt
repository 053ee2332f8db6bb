// Stand-in for Firebase Auth (which needs Google Play services / Firebase, not available here):
// a verification id and the code the user typed, checked by FirebaseAuth.signInWithCredential.
package com.google.firebase.auth

class PhoneAuthCredential internal constructor(internal val verificationId: String, internal val smsCode: String)
