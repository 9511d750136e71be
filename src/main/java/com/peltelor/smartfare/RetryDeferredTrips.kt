package com.peltelor.smartfare

import com.peltelor.smartfare.network.SmartFareRepository

/**
 * Sends the trips queued while the V2 server was unreachable; returns how many it accepted.
 */
internal suspend fun retryDeferredTrips(activity: MainActivity): Int =
    SmartFareRepository.getInstance(activity).syncPendingTrips()
