// Stand-in for the fused location provider (which needs Google Play services, not available here):
// what a caller asks for; the stand-in client uses only maxUpdates.
package com.google.android.gms.location

class LocationRequest private constructor(
    internal val priority: Int,
    internal val intervalMillis: Long,
    internal val maxUpdates: Int
) {

    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var maxUpdates = Int.MAX_VALUE

        fun setMaxUpdates(maxUpdates: Int) = apply {
            require(maxUpdates > 0) { "maxUpdates must be greater than 0" }
            this.maxUpdates = maxUpdates
        }

        fun build() = LocationRequest(priority, intervalMillis, maxUpdates)
    }
}
