// Stand-in for Firebase Auth (which needs Google Play services / Firebase, not available here):
// the error Firebase calls report.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
