// Stand-in for Firebase Auth (which needs Google Play services / Firebase, not available here):
// holds an ID token from FirebaseUser.getIdToken.
package com.google.firebase.auth

class GetTokenResult internal constructor(val token: String?)
