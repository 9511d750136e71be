/*
 * Exposes the activity's syncAllUsers under an end-trip name as a suspending extension.
 */
package com.peltelor.smartfare

internal suspend fun MainActivity.syncAllUsersForEndTrip() {
        this.syncAllUsers()
    }
