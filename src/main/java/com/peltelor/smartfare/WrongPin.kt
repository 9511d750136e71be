/*
 * Signals a wrong PIN with an error popup and an error status.
 */
package com.peltelor.smartfare

suspend fun showWrongPin(activity: MainActivity) {

    activity.showPopup(MessageType.ERROR)
    activity.updateStatus("❌ Wrong PIN", MessageType.ERROR, false)
}
