// Stand-in for the fused location provider (which needs Google Play services, not available here):
// request priorities.
package com.google.android.gms.location

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}
