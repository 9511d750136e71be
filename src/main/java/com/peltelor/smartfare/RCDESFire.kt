/*
 * Talks to a DESFire card over IsoDep using native commands wrapped in ISO 7816 APDUs: it selects
 * an application, runs a three-pass DES/3DES authentication, then reads a length-prefixed record
 * from a data file. Every command goes through buildApdu and transmit. transmit rejects any status
 * whose first byte is not 0x91 and returns the data plus the second status byte for the caller to
 * check. authenticate sets the shared authKey and useSingleDesMode state that
 * customCryptoTransform reads, and it calls the transform only after setting them.
 */
package com.peltelor.smartfare

import android.nfc.tech.IsoDep
import android.util.Log
import java.io.IOException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class RCDESFire(private val isoDep: IsoDep) {

    companion object {
        private const val TAG = "RCDESFire"
        /**
         * CLA 0x90 marks DESFire native commands wrapped in ISO 7816-4 APDUs, and every APDU built
         * here starts with it.
         */
        const val CLA: Byte = 0x90.toByte()
        const val DF_SELECT_APPLICATION: Byte = 0x5A
        const val DF_AUTHENTICATE: Byte = 0x0A
        /**
         * The additional-frame code exists as a Byte for sending as an INS and as an Int for
         * comparing with sw2, which transmit returns in the range 0..255.
         */
        const val DF_ADDITIONAL_FRAME = 0xAF.toByte()
        const val DF_ADDITIONAL_FRAME_INT = 0xAF
        const val DF_READ_DATA: Byte = 0xBD.toByte()
        const val DF_OPERATION_OK = 0x00

        /**
         * Only OK and additional-frame have text here; getErrorMessage formats any other code as
         * hex, so 0x7E gives "Unknown status: 7E".
         */
        val ERROR_MAP = mapOf(
            0x00 to "Operation OK: Function executed without failure.",
            0xAF to "Additional Frame: Additional data frame is expected."
        )
    }

    private val secureRandom = SecureRandom()
    /**
     * authKey holds a private copy of the key given to authenticate, and useSingleDesMode is
     * recomputed on every authenticate and picks the cipher used by customCryptoTransform.
     */
    private var authKey: ByteArray? = null
    private var sessionKey: ByteArray? = null
    private var useSingleDesMode = false

    /**
     * Opens the link only if it is not already open and reports any failure as false instead of
     * throwing; the UID is formatted as colon-separated hex only for the log.
     */
    fun connect(): Boolean {
        return try {
            if (!isoDep.isConnected) {
                isoDep.connect()
            }
            val uid = isoDep.tag?.id?.joinToString(":") { "%02X".format(it) } ?: "Unknown UID"
            Log.i(TAG, "✅ Connected to card, UID: $uid")
            true
        } catch (e: Exception) {
            Log.e(TAG, "❌ Connection failed: ${e.message}", e)
            false
        }
    }

    /**
     * Errors while closing are logged as warnings and not rethrown.
     */
    fun disconnect() {
        try {
            if (isoDep.isConnected) {
                isoDep.close()
            }
            Log.i(TAG, "🔌 Disconnected from card")
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Disconnect error: ${e.message}")
        }
    }

    private fun getErrorMessage(status: Int): String {
        return ERROR_MAP[status] ?: "Unknown status: %02X".format(status)
    }

    /**
     * Sends one APDU and splits the reply into payload and the two trailing status bytes. Only SW1
     * 0x91 is accepted, the form DESFire native replies take inside ISO framing, with the DESFire
     * status in SW2. Any other SW1, or a reply shorter than 2 bytes, raises IOException. For
     * example, the reply AA BB 91 AF returns (AA BB, 0xAF).
     */
    private fun transmit(apdu: ByteArray): Pair<ByteArray, Int> {
        Log.i(TAG, "📤 Sending APDU: ${apdu.joinToString(" ") { "%02X".format(it) }}")
        val response = isoDep.transceive(apdu)
        if (response.size < 2) {
            throw IOException("Invalid response from card")
        }

        val sw1 = response[response.size - 2].toInt() and 0xFF
        val sw2 = response[response.size - 1].toInt() and 0xFF
        val data = response.copyOfRange(0, response.size - 2)
        val responseHex = data.joinToString(" ") { "%02X".format(it) }
        val statusHex = "%02X%02X".format(sw1, sw2)

        Log.i(TAG, "📥 Response: $responseHex SW=$statusHex")
        if (sw1 != 0x91) {
            throw IOException("Card communication error. SW=%02X%02X".format(sw1, sw2))
        }
        return Pair(data, sw2)
    }

    /**
     * Two-key 3DES: a 16-byte K1|K2 becomes the 24-byte K1|K2|K1 that DESede takes, while 24-byte
     * keys pass through unchanged.
     */
    private fun expand3DesKey(key: ByteArray): ByteArray {
        return when (key.size) {
            16 -> key + key.copyOfRange(0, 8)
            24 -> key
            else -> throw IllegalArgumentException("Key must be 16 or 24 bytes")
        }
    }

    /**
     * Runs the cipher in the decrypt direction over numBlocks 8-byte ECB blocks, chaining each
     * output into the next input: out0 = D(in0), out1 = D(in1 XOR out0). Bytes past numBlocks*8
     * are ignored, and fewer bytes raise IllegalArgumentException. It is used both on card replies
     * and on data sent to the card.
     */
    private fun customCryptoTransform(
        data: ByteArray,
        key: ByteArray,
        numBlocks: Int
    ): ByteArray {
        Log.i(TAG, "🔑 Crypto transform: $numBlocks block(s)")
        val blockSize = 8
        val totalLength = numBlocks * blockSize
        if (data.size < totalLength) {
            throw IllegalArgumentException("Not enough data for blocks")
        }
        // In single-DES mode only the first 8 key bytes are used; otherwise the key must be 16 or
        // 24 bytes or expand3DesKey throws.
        val cipher = if (useSingleDesMode) {
            val desKey = SecretKeySpec(key.copyOfRange(0, 8), "DES")
            Cipher.getInstance("DES/ECB/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, desKey)
            }
        } else {
            val tripleDesKey = SecretKeySpec(expand3DesKey(key), "DESede")
            Cipher.getInstance("DESede/ECB/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, tripleDesKey)
            }
        }

        // The size check above ensures data is long enough, so this copy only trims bytes beyond
        // the last block.
        val paddedData = data.copyOf(totalLength)

        val encryptedData = ByteArray(totalLength)
        // The first block has no chaining value and goes straight through the cipher.
        var ivBlock = paddedData.copyOfRange(0, blockSize)
        var block = cipher.doFinal(ivBlock)
        System.arraycopy(block, 0, encryptedData, 0, blockSize)
        Log.i(TAG, "Block 0 transformed")

        // Each following block is XORed with the previous output before the cipher step
        for (i in 1 until numBlocks) {
            val currentBlock = paddedData.copyOfRange(i * blockSize, (i + 1) * blockSize)
            val xored = ByteArray(blockSize)
            for (j in 0 until blockSize) {
                xored[j] = (currentBlock[j].toInt() xor block[j].toInt()).toByte()
            }
            block = cipher.doFinal(xored)
            System.arraycopy(block, 0, encryptedData, i * blockSize, blockSize)
            Log.i(TAG, "Block $i transformed")
        }

        return encryptedData
    }

    /**
     * Builds CLA INS P1 P2 [Lc data] [Le], where Lc is the data size cut to one byte, so data must
     * stay under 256 bytes. For example, INS 0x5A with 3 data bytes and le 0 gives the 9 bytes 90
     * 5A 00 00 03 d d d 00.
     */
    private fun buildApdu(
        ins: Byte,
        p1: Byte = 0,
        p2: Byte = 0,
        data: ByteArray? = null,
        le: Int? = null
    ): ByteArray {
        val apduList = mutableListOf(CLA, ins, p1, p2)
        if (data != null) {
            apduList.add(data.size.toByte())
            apduList.addAll(data.toList())
        }
        if (le != null) {
            apduList.add(le.toByte())
        }
        return apduList.toByteArray()
    }

    /**
     * Returns true or throws; any card status other than OK raises an Exception carrying the text
     * from getErrorMessage.
     */
    fun selectApplication(appId: ByteArray): Boolean {
        if (appId.size != 3) {
            throw IllegalArgumentException("Application ID must be 3 bytes")
        }
        Log.i(TAG, "📂 Selecting application: ${appId.joinToString(" ") { "%02X".format(it) }}")
        val apdu = buildApdu(DF_SELECT_APPLICATION, 0, 0, appId, 0)
        val (_, sw2) = transmit(apdu)
        if (sw2 != DF_OPERATION_OK) {
            throw Exception("Failed to select app: ${getErrorMessage(sw2)}")
        }
        Log.i(TAG, "✅ Application selected")
        return true
    }

    /**
     * Three-pass challenge: the card sends RndB enciphered, the host returns RndA plus RndB
     * rotated left one byte, and the card answers with RndA rotated, which shows both sides hold
     * the same key.
     */
    fun authenticate(keyNo: Int, key: ByteArray): Boolean {
        authKey = key.copyOf(key.size)
        // When bytes 0..7 equal bytes 8..15, 3DES with K1 = K2 gives the same result as single
        // DES, so DES with the first 8 bytes is chosen instead.
        useSingleDesMode = key.size >= 16 && key.copyOfRange(0, 8).contentEquals(key.copyOfRange(8, 16))
        Log.i(TAG, "🔑 Starting authentication with keyNo=$keyNo")

        val apdu1 = buildApdu(DF_AUTHENTICATE, 0, 0, byteArrayOf(keyNo.toByte()), 0)
        val (rndBEnc, sw2) = transmit(apdu1)
        // The card must answer the key number with additional-frame status, meaning it is waiting
        // for the second pass.
        if (sw2 != DF_ADDITIONAL_FRAME_INT) {
            throw Exception("Auth step 1 failed: ${getErrorMessage(sw2)}")
        }
        val rndBDec = customCryptoTransform(rndBEnc, authKey!!, 1)
        Log.i(TAG, "Step 1: rndB decrypted")

        val rndA = ByteArray(8)
        secureRandom.nextBytes(rndA)
        Log.i(TAG, "Step 2: rndA generated")

        val rndBRot = rotateLeft1(rndBDec)
        // This makes 16 bytes, RndA then rotated RndB, which are transformed as two chained
        // blocks.
        val concat = rndA + rndBRot
        val encryptedData = customCryptoTransform(concat, authKey!!, 2)
        val apdu2 = buildApdu(DF_ADDITIONAL_FRAME, 0, 0, encryptedData, 0)
        val (rndAResponse, sw2Step2) = transmit(apdu2)
        if (sw2Step2 != DF_OPERATION_OK) {
            throw Exception("Auth step 2 failed: ${getErrorMessage(sw2Step2)}")
        }
        Log.i(TAG, "Step 2: payload sent, card responded")

        val rndARespDec = customCryptoTransform(rndAResponse, authKey!!, 1)
        // Only the first 8 bytes of the deciphered reply are compared with RndA rotated left by
        // one; a mismatch throws before sessionKey is replaced.
        if (!rndARespDec.copyOfRange(0, 8).contentEquals(rotateLeft1(rndA))) {
            Log.e(TAG, "Authentication failed: RndA mismatch")
            throw Exception("Authentication failed: RndA mismatch")
        }
        Log.i(TAG, "✅ Authentication successful")

        // The session key is assembled into 16 bytes from 4-byte slices of RndA and the deciphered
        // RndB, and kept in sessionKey.
        val sessionKeyBuilder = ByteArray(16)
        System.arraycopy(rndA, 0, sessionKeyBuilder, 0, 4)
        System.arraycopy(rndBDec, 0, sessionKeyBuilder, 4, 4)
        System.arraycopy(rndA, 4, sessionKeyBuilder, 8, 4)
        System.arraycopy(rndBDec, 0, sessionKeyBuilder, 12, 4)
        sessionKey = sessionKeyBuilder
        Log.i(TAG, "Session key derived")
        return true
    }

    /**
     * Reads a record whose first 2 bytes at offset give its length, then reads that many bytes
     * starting at offset+2. Each read keeps sending additional-frame requests until the card stops
     * answering 0xAF. Payloads are returned as received, with no deciphering.
     */
    fun readData(fileNo: Int, offset: Int = 0): ByteArray {
        Log.i(TAG, "📖 Reading data from file $fileNo")
        // Read Data parameters are the file number, a 3-byte little-endian offset and a 3-byte
        // little-endian length of 2.
        val dfRdata = byteArrayOf(fileNo.toByte()) + intToLittleEndian3(offset) + intToLittleEndian3(2)
        val apdu1 = buildApdu(DF_READ_DATA, 0, 0, dfRdata, 0)
        val (responseData, sw2) = transmit(apdu1)
        var currentSw2 = sw2
        val lengthData = responseData.toMutableList()
        while (currentSw2 == DF_ADDITIONAL_FRAME_INT) {
            val apdu2 = buildApdu(DF_ADDITIONAL_FRAME, 0, 0, null, 0)
            val (additionalData, newSw2) = transmit(apdu2)
            lengthData.addAll(additionalData.toList())
            currentSw2 = newSw2
        }

        if (currentSw2 != DF_OPERATION_OK) {
            throw Exception("Failed to read length prefix: ${getErrorMessage(currentSw2)}")
        }
        if (lengthData.size < 2) {
            throw Exception("Insufficient data received")
        }
        // The prefix is read big-endian, unlike the little-endian command parameters, so bytes 01
        // 20 give 288.
        val length = ((lengthData[0].toInt() and 0xFF) shl 8) or (lengthData[1].toInt() and 0xFF)
        Log.i(TAG, "Data length: $length bytes")

        // For example, offset 0 with length 288 asks for bytes 2..289 of the file.
        val dfRdata2 = byteArrayOf(fileNo.toByte()) + intToLittleEndian3(offset + 2) + intToLittleEndian3(length)
        val apdu3 = buildApdu(DF_READ_DATA, 0, 0, dfRdata2, 0)
        val (secondResponseData, sw2Data) = transmit(apdu3)
        var currentSw2Data = sw2Data
        val finalData = secondResponseData.toMutableList()
        while (currentSw2Data == DF_ADDITIONAL_FRAME_INT) {
            val apdu4 = buildApdu(DF_ADDITIONAL_FRAME, 0, 0, null, 0)
            val (additionalData, newSw2) = transmit(apdu4)
            finalData.addAll(additionalData.toList())
            currentSw2Data = newSw2
        }

        if (currentSw2Data != DF_OPERATION_OK) {
            throw Exception("Failed to read data: ${getErrorMessage(currentSw2Data)}")
        }
        Log.i(TAG, "✅ Data read successfully")
        // Logs a hex dump of 16 bytes per line with a 4-digit hex offset. take(length) drops bytes
        // past the declared length, and a length of 0 yields an empty array.
        finalData.take(length).chunked(16).forEachIndexed { index, chunk ->
            val hex = chunk.joinToString(" ") { "%02X".format(it) }
            Log.i(TAG, "%04X: $hex".format(index * 16))
        }
        return finalData.take(length).toByteArray()
    }

    /**
     * Moves byte 0 to the end, so 01 02 03 becomes 02 03 01; an empty array is returned as is.
     */
    private fun rotateLeft1(src: ByteArray): ByteArray {
        if (src.isEmpty()) return src
        val dst = ByteArray(src.size)
        System.arraycopy(src, 1, dst, 0, src.size - 1)
        dst[src.size - 1] = src[0]
        return dst
    }

    /**
     * Lowest byte first, with bits above 24 dropped, so 0x012345 gives 45 23 01.
     */
    private fun intToLittleEndian3(value: Int): ByteArray {
        return byteArrayOf(
            (value and 0xFF).toByte(),
            ((value shr 8) and 0xFF).toByte(),
            ((value shr 16) and 0xFF).toByte()
        )
    }

}
