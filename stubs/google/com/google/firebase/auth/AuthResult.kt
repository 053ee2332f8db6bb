// Stand-in for Firebase Auth (which needs Google Play services / Firebase, not available here):
// the outcome of a successful sign-in.
package com.google.firebase.auth

class AuthResult internal constructor(val user: FirebaseUser?)
