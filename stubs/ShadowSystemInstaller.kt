/*
 * STAND-IN (a device): the system package installer's answer to a committed session. Robolectric's
 * session shadow reports success at once without a status; this keeps the committed session's
 * status receiver so the installer's answer (success, failure, or user action needed, with
 * PackageInstaller's extras) can be sent when the caller decides.
 */
package stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class ShadowSystemInstaller : ShadowPackageInstaller.ShadowSession() {
    companion object {
        @Volatile var committed: IntentSender? = null

        /** Sends the installer's status for the last committed session. */
        fun finish(status: Int, message: String? = null, extras: Intent.() -> Unit = {}) {
            val answer = Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message).apply(extras)
            committed!!.sendIntent(RuntimeEnvironment.getApplication(), 0, answer, null, null)
        }
    }

    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        // Only stores the receiver; unlike the system installer, no status arrives until finish is
        // called.
        committed = statusReceiver
    }
}
