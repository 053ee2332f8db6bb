// Stand-in for the fused location provider (which needs Google Play services, not available here):
// one delivery: a single fix from the GPS provider.
package com.google.android.gms.location

import android.location.Location

class LocationResult internal constructor(val lastLocation: Location?)
