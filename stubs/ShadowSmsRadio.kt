/*
 * STAND-IN (a device): the phone's SMS radio. Robolectric's SmsManager shadow records sent
 * messages but leaves divideMessage to the framework, which needs the telephony service; this
 * splits the text into 160-character parts as a GSM radio does and keeps the recording.
 */
package stubs

import android.telephony.SmsManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager

@Implements(SmsManager::class)
class ShadowSmsRadio : ShadowSmsManager() {
    @Implementation
    fun divideMessage(text: String): ArrayList<String> = ArrayList(text.chunked(160))
}
