/*
 * STAND-IN (a device): a DESFire card in the reader's field. It answers the native APDUs that
 * RCDESFire sends (select application, the two-step legacy DES/3DES authentication with real
 * random numbers, read data in frames of up to 59 bytes chained with 0xAF) and reports the card's
 * error codes for a wrong application, key or file. Whoever creates it gives its application id,
 * key and file contents. ShadowCardIsoDep hands the reader's APDUs to the card in the field.
 */
package stubs

import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

class DesfireCard(
    private val appId: ByteArray,
    private val key: ByteArray,
    private val files: Map<Int, ByteArray>
) {
    companion object {
        /** The card currently held to the reader; null when none is. */
        @Volatile var inField: DesfireCard? = null
        private const val OK = 0x00
        private const val MORE = 0xAF
        private const val AUTH_ERROR = 0xAE
        private const val NO_SUCH_KEY = 0x40
        private const val APP_NOT_FOUND = 0xA0
        private const val FILE_NOT_FOUND = 0xF0
        private const val ILLEGAL_COMMAND = 0x1C
        private const val FRAME = 59
    }

    private var selected = false
    private var authenticated = false
    private var rndB: ByteArray? = null
    private var pending = ArrayDeque<ByteArray>()

    private fun reply(status: Int, data: ByteArray = ByteArray(0)) = data + byteArrayOf(0x91.toByte(), status.toByte())

    private fun cipher(): Cipher {
        val singleDes = key.copyOfRange(0, 8).contentEquals(key.copyOfRange(8, 16))
        return if (singleDes) Cipher.getInstance("DES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.copyOf(8), "DES")) }
        else Cipher.getInstance("DESede/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key + key.copyOf(8), "DESede")) }
    }

    /** Undoes the reader's send-mode chaining: p0 = E(c0), p(i) = E(c(i)) xor c(i-1). */
    private fun receive(data: ByteArray): ByteArray {
        val c = cipher()
        return ByteArray(data.size).also { out ->
            for (i in data.indices step 8) {
                val plain = c.doFinal(data.copyOfRange(i, i + 8))
                for (j in 0 until 8) out[i + j] = (plain[j].toInt() xor (if (i == 0) 0 else data[i - 8 + j].toInt())).toByte()
            }
        }
    }

    private fun rotate(b: ByteArray) = b.copyOfRange(1, b.size) + b[0]

    private fun le3(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8) or ((b[at + 2].toInt() and 0xFF) shl 16)

    private fun frames(data: ByteArray): ByteArray {
        pending = ArrayDeque(data.toList().chunked(FRAME).map { it.toByteArray() })
        return next()
    }

    private fun next(): ByteArray {
        val frame = pending.removeFirstOrNull() ?: ByteArray(0)
        return reply(if (pending.isEmpty()) OK else MORE, frame)
    }

    fun transceive(apdu: ByteArray): ByteArray {
        if (apdu.size < 5 || apdu[0] != 0x90.toByte()) return byteArrayOf(0x6E, 0x00)
        val data = if (apdu.size > 5) apdu.copyOfRange(5, 5 + (apdu[4].toInt() and 0xFF)) else ByteArray(0)
        return when (apdu[1].toInt() and 0xFF) {
            0x5A -> {
                selected = data.contentEquals(appId)
                authenticated = false
                reply(if (selected) OK else APP_NOT_FOUND)
            }
            0x0A -> when {
                !selected -> reply(APP_NOT_FOUND)
                // Only key 0 exists in this stub; a real application can hold up to 14 keys.
                data[0].toInt() != 0 -> reply(NO_SUCH_KEY)
                else -> {
                    val b = ByteArray(8).also { SecureRandom().nextBytes(it) }
                    rndB = b
                    reply(MORE, cipher().doFinal(b))
                }
            }
            0xAF -> {
                val b = rndB
                if (b == null) return if (pending.isEmpty()) reply(ILLEGAL_COMMAND) else next()
                rndB = null
                val plain = receive(data)
                if (plain.size != 16 || !plain.copyOfRange(8, 16).contentEquals(rotate(b))) return reply(AUTH_ERROR)
                authenticated = true
                reply(OK, cipher().doFinal(rotate(plain.copyOfRange(0, 8))))
            }
            0xBD -> {
                // Every file needs authentication here; a real card reads a file whose read access
                // is free without it.
                if (!authenticated) return reply(AUTH_ERROR)
                val file = files[data[0].toInt()] ?: return reply(FILE_NOT_FOUND)
                val offset = le3(data, 1)
                val length = le3(data, 4).let { if (it == 0) file.size - offset else it }
                if (offset + length > file.size) return reply(0xBE)
                // Data always goes out plain; a real card adds a MAC or enciphers it when the
                // file's communication settings ask for it.
                frames(file.copyOfRange(offset, offset + length))
            }
            else -> reply(ILLEGAL_COMMAND)
        }
    }
}

/** Robolectric shadow of IsoDep that talks to the DesfireCard in the field. */
@Implements(IsoDep::class)
class ShadowCardIsoDep : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray =
        DesfireCard.inField?.transceive(data) ?: throw TagLostException("No card in the field")
}
