/*
 * Builds a fixed list of device signatures, each holding a few decoded criteria and a label, and
 * reports which of them fit the device the code runs on. Each criterion string comes from an
 * encoded byte buffer that an in-place, word-wise decrypt rewrites before it is wrapped as an
 * interned UTF-8 String. DeviceSignature.matches compares its non-null criteria against
 * android.os.Build fields, or against key/value lines read from a file, and passes only when every
 * set criterion holds. The matches property runs that test over each entry in list order on every
 * access, and toJson turns a signature's criteria into a JSON object.
 */
package com.zallador.talsec.security

import android.os.Build
import java.io.File
import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the signature list, built once per instance, and the outer decrypt used to build it. No
 * match result is cached, so each read of matches repeats every device probe.
 */
class DeviceChecks {
    /**
     * Thirty-two entries, each built by decoding its byte buffers in place and then reading them
     * as UTF-8. The order of this list is the order of results in matches. Every entry sets a
     * label and, apart from the first (which sets only device), exactly two criteria, so a match
     * needs both to hold.
     */
    private val signatures = listOf(
        run {
            // The buffer is passed to decrypt and only then read back. decrypt rewrites it in
            // place and returns nothing, so the String must be made after the call, never before.
            val deviceBytes = byteArrayOf()
            decrypt(deviceBytes, byteArrayOf())
            // intern() returns the pooled instance for equal text, so equal criteria across
            // entries share one String object.
            val device = String(deviceBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            // Only device is set besides label, so expectedCount is 1 and this entry matches when
            // Build.DEVICE equals the decoded text exactly.
            DeviceSignature(device = device, label = label)
        },
        run {
            val productBytes = byteArrayOf()
            decrypt(productBytes, byteArrayOf())
            val product = String(productBytes, StandardCharsets.UTF_8).intern()
            val releaseBytes = byteArrayOf()
            decrypt(releaseBytes, byteArrayOf())
            val release = String(releaseBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            // product is tested as a substring of Build.PRODUCT, while release must equal
            // Build.VERSION.RELEASE exactly, and both must hold.
            DeviceSignature(product = product, release = release, label = label)
        },
        run {
            val deviceBytes = byteArrayOf()
            decrypt(deviceBytes, byteArrayOf())
            val device = String(deviceBytes, StandardCharsets.UTF_8).intern()
            val releaseBytes = byteArrayOf()
            decrypt(releaseBytes, byteArrayOf())
            val release = String(releaseBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            // device and release are both exact comparisons, against Build.DEVICE and
            // Build.VERSION.RELEASE.
            DeviceSignature(device = device, release = release, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            // abis must equal one whole element of Build.SUPPORTED_ABIS, not a substring of one,
            // and model must equal Build.MODEL.
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val productBytes = byteArrayOf()
            decrypt(productBytes, byteArrayOf())
            val product = String(productBytes, StandardCharsets.UTF_8).intern()
            val releaseBytes = byteArrayOf()
            decrypt(releaseBytes, byteArrayOf())
            val release = String(releaseBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(product = product, release = release, label = label)
        },
        run {
            val productBytes = byteArrayOf()
            decrypt(productBytes, byteArrayOf())
            val product = String(productBytes, StandardCharsets.UTF_8).intern()
            val releaseBytes = byteArrayOf()
            decrypt(releaseBytes, byteArrayOf())
            val release = String(releaseBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(product = product, release = release, label = label)
        },
        run {
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val releaseBytes = byteArrayOf()
            decrypt(releaseBytes, byteArrayOf())
            val release = String(releaseBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            // model and release are both compared for exact equality, so differing case or
            // trailing spaces in Build.MODEL fail the entry.
            DeviceSignature(model = model, release = release, label = label)
        },
        run {
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val releaseBytes = byteArrayOf()
            decrypt(releaseBytes, byteArrayOf())
            val release = String(releaseBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(model = model, release = release, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val abisBytes = byteArrayOf()
            decrypt(abisBytes, byteArrayOf())
            val abis = String(abisBytes, StandardCharsets.UTF_8).intern()
            val modelBytes = byteArrayOf()
            decrypt(modelBytes, byteArrayOf())
            val model = String(modelBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(abis = abis, model = model, label = label)
        },
        run {
            val hardwareBytes = byteArrayOf()
            decrypt(hardwareBytes, byteArrayOf())
            val hardware = String(hardwareBytes, StandardCharsets.UTF_8).intern()
            val cpuInfoBytes = byteArrayOf()
            decrypt(cpuInfoBytes, byteArrayOf())
            val cpuInfo = String(cpuInfoBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            // cpuInfo is not taken from Build: it is searched for inside up to three values of the
            // key/value map built by readProperties. hardware is a substring test on
            // Build.HARDWARE.
            DeviceSignature(hardware = hardware, cpuInfo = cpuInfo, label = label)
        },
        run {
            val hardwareBytes = byteArrayOf()
            decrypt(hardwareBytes, byteArrayOf())
            val hardware = String(hardwareBytes, StandardCharsets.UTF_8).intern()
            val cpuInfoBytes = byteArrayOf()
            decrypt(cpuInfoBytes, byteArrayOf())
            val cpuInfo = String(cpuInfoBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(hardware = hardware, cpuInfo = cpuInfo, label = label)
        },
        run {
            val hardwareBytes = byteArrayOf()
            decrypt(hardwareBytes, byteArrayOf())
            val hardware = String(hardwareBytes, StandardCharsets.UTF_8).intern()
            val cpuInfoBytes = byteArrayOf()
            decrypt(cpuInfoBytes, byteArrayOf())
            val cpuInfo = String(cpuInfoBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(hardware = hardware, cpuInfo = cpuInfo, label = label)
        },
        run {
            val hardwareBytes = byteArrayOf()
            decrypt(hardwareBytes, byteArrayOf())
            val hardware = String(hardwareBytes, StandardCharsets.UTF_8).intern()
            val cpuInfoBytes = byteArrayOf()
            decrypt(cpuInfoBytes, byteArrayOf())
            val cpuInfo = String(cpuInfoBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(hardware = hardware, cpuInfo = cpuInfo, label = label)
        },
        run {
            val boardBytes = byteArrayOf()
            decrypt(boardBytes, byteArrayOf())
            val board = String(boardBytes, StandardCharsets.UTF_8).intern()
            val cpuInfoBytes = byteArrayOf()
            decrypt(cpuInfoBytes, byteArrayOf())
            val cpuInfo = String(cpuInfoBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            // board is a substring test on Build.BOARD. Because this entry also sets cpuInfo, it
            // reads the properties file on every matches() call, whether or not the board check
            // held.
            DeviceSignature(board = board, cpuInfo = cpuInfo, label = label)
        },
        run {
            val boardBytes = byteArrayOf()
            decrypt(boardBytes, byteArrayOf())
            val board = String(boardBytes, StandardCharsets.UTF_8).intern()
            val cpuInfoBytes = byteArrayOf()
            decrypt(cpuInfoBytes, byteArrayOf())
            val cpuInfo = String(cpuInfoBytes, StandardCharsets.UTF_8).intern()
            val labelBytes = byteArrayOf()
            decrypt(labelBytes, byteArrayOf())
            val label = String(labelBytes, StandardCharsets.UTF_8).intern()
            DeviceSignature(board = board, cpuInfo = cpuInfo, label = label)
        }
    )

    /**
     * A getter with no backing field, so each access builds a fresh list and reruns matches() on
     * all signatures. Keep the returned list if one consistent snapshot is needed rather than
     * reading the property twice.
     */
    val matches: List<DeviceSignature>
        get() {
            // The local list shadows the property name. Results keep the order of signatures, and
            // an empty list means no entry fit.
            val matches = mutableListOf<DeviceSignature>()
            for (signature in signatures) {
                // matches() resets and refills the signature's own counter each time, so the same
                // instances can be tested again on the next access.
                if (signature.matches()) {
                    matches.add(signature)
                }
            }
            // The list is created per call, so changing it does not affect signatures or later
            // reads.
            return matches
        }

    /**
     * The decrypt reached from the signature list. The nested DeviceSignature class has its own
     * companion decrypt, and unqualified calls inside that class resolve to that closer one first.
     */
    companion object {
        // Decodes an encoded string buffer in place: whole 4-byte words first, then the trailing bytes.
        @JvmStatic
        fun decrypt(data: ByteArray, key: ByteArray) {
            // wordEnd rounds the size down to a multiple of 4. For a 6-byte buffer it is 4, so
            // bytes 0..3 go through the word step and bytes 4 and 5 through the byte loop below.
            val wordEnd = data.size - data.size % 4
            var offset = 0
            // Precondition: key must be at least as long as data, because the same offsets index
            // both arrays. A shorter key makes this loop or the tail loop throw
            // ArrayIndexOutOfBoundsException. This version has no empty-key early return.
            while (offset < wordEnd) {
                // Assembles four bytes little-endian: bytes 01 02 03 04 give 0x04030201. The lower
                // three are masked with 0xff so a negative byte's sign extension cannot set higher
                // bits. The top byte needs no mask because shl 24 pushes the extended bits out of
                // the Int.
                val keyWord = (key[offset + 3].toInt() shl 24) or
                        ((key[offset + 2].toInt() and 0xff) shl 16) or
                        ((key[offset + 1].toInt() and 0xff) shl 8) or
                        (key[offset].toInt() and 0xff)
                val dataWord = (data[offset + 3].toInt() shl 24) or
                        ((data[offset + 2].toInt() and 0xff) shl 16) or
                        ((data[offset + 1].toInt() and 0xff) shl 8) or
                        (data[offset].toInt() and 0xff)
                // XORs the two words, then subtracts the constant with ordinary Int wraparound.
                // The nested decrypt adds the same constant before its XOR, so running that one on
                // this output restores the original word. For example, a dataWord equal to keyWord
                // XORs to 0 and becomes -1651633572.
                val result = (keyWord xor dataWord) - 1651633572
                // Writes the result back low byte first, the same little-endian order it was read
                // in, so the buffer length never changes.
                data[offset] = result.toByte()
                data[offset + 1] = (result ushr 8).toByte()
                data[offset + 2] = (result ushr 16).toByte()
                data[offset + 3] = (result ushr 24).toByte()
                offset += 4
            }
            // The 0 to 3 leftover bytes are handled one at a time with a plain XOR against the key
            // byte at the same index. For size 7, remaining runs 3, 2, 1, giving indexes 4, 5 and
            // 6.
            var remaining = data.size % 4
            while (remaining >= 1) {
                val index = data.size - remaining
                // toInt on both sides keeps the XOR in Int, and toByte keeps the low 8 bits, which
                // equals XORing the raw bytes.
                data[index] = (data[index].toInt() xor key[index].toInt()).toByte()
                remaining--
            }
        }
    }

    /**
     * One candidate device description. Each non-null criterion names a check, while label is
     * carried along but never tested or counted.
     */
    class DeviceSignature(
        val product: String? = null,
        val hardware: String? = null,
        val board: String? = null,
        val abis: String? = null,
        val device: String? = null,
        val model: String? = null,
        val release: String? = null,
        val cpuInfo: String? = null,
        var label: String? = null
    ) {

        /**
         * Number of criteria that held during the latest matches() call. It is reset to 0 at the
         * start of each call so results never carry over.
         */
        private var matchCount: Int = 0
        /**
         * Fixed at construction from the val criteria, which cannot change afterwards. label is a
         * var and is left out, so changing it never changes what counts as a match.
         */
        private val expectedCount: Int = countNonNull()

        /**
         * Runs each non-null criterion's check and counts the ones that hold. Checking for null
         * first means unset criteria add nothing and are not expected. Every check runs even after
         * one fails, including the file read behind cpuInfo.
         */
        fun matches(): Boolean {
            matchCount = 0
            if (product != null && productContains(product)) {
                matchCount++
            }
            if (hardware != null && hardwareContains(hardware)) {
                matchCount++
            }
            if (board != null && boardContains(board)) {
                matchCount++
            }
            if (abis != null && abiSupported(abis)) {
                matchCount++
            }
            if (device != null && deviceEquals(device)) {
                matchCount++
            }
            if (model != null && modelEquals(model)) {
                matchCount++
            }
            if (release != null && releaseEquals(release)) {
                matchCount++
            }
            if (cpuInfo != null && cpuInfoContains(cpuInfo)) {
                matchCount++
            }
            // True only when every set criterion held. For example, with product and release set,
            // expectedCount is 2, so one hit out of two returns false. A signature with all eight
            // criteria null has expectedCount 0 and so returns true without any check.
            if (matchCount == expectedCount) {
                return true
            }
            return false
        }

        /**
         * Counts the set criteria among the eight, ignoring label. It works from the expectedCount
         * initializer because constructor properties are assigned before body property
         * initializers run.
         */
        fun countNonNull(): Int =
            listOfNotNull(product, hardware, board, abis, device, model, release, cpuInfo).size

        /**
         * Substring test: true when Build.PRODUCT contains the criterion anywhere. A null
         * Build.PRODUCT gives false through the elvis. A field missing on the running platform
         * raises NoSuchFieldError, which is turned into false.
         */
        fun productContains(toSearch: String): Boolean {
            try {
                return Build.PRODUCT?.contains(toSearch) ?: false
            } catch (e: NoSuchFieldError) {
                // The strings decoded here are built and discarded; this branch always returns
                // false.
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
                val bytes1 = byteArrayOf()
                decrypt(bytes1, byteArrayOf())
                String(bytes1, StandardCharsets.UTF_8).intern()
                return false
            }
        }

        /**
         * Same substring rule and fallbacks as productContains, applied to Build.HARDWARE.
         */
        fun hardwareContains(toSearch: String): Boolean {
            try {
                return Build.HARDWARE?.contains(toSearch) ?: false
            } catch (e: NoSuchFieldError) {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
                val bytes1 = byteArrayOf()
                decrypt(bytes1, byteArrayOf())
                String(bytes1, StandardCharsets.UTF_8).intern()
                return false
            }
        }

        /**
         * Substring test on Build.BOARD, where a null value or a missing field yields false.
         */
        fun boardContains(toSearch: String): Boolean {
            try {
                return Build.BOARD?.contains(toSearch) ?: false
            } catch (e: NoSuchFieldError) {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
                val bytes1 = byteArrayOf()
                decrypt(bytes1, byteArrayOf())
                String(bytes1, StandardCharsets.UTF_8).intern()
                return false
            }
        }

        /**
         * Build.SUPPORTED_ABIS is a String array, so contains here means array membership. The
         * criterion must equal one whole ABI entry, and a partial name does not match.
         */
        fun abiSupported(toSearch: String): Boolean {
            try {
                return Build.SUPPORTED_ABIS?.contains(toSearch) ?: false
            } catch (e: NoSuchFieldError) {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
                val bytes1 = byteArrayOf()
                decrypt(bytes1, byteArrayOf())
                String(bytes1, StandardCharsets.UTF_8).intern()
                return false
            }
        }

        /**
         * Exact, case-sensitive equality with Build.DEVICE. Kotlin's == against a null Build value
         * gives false rather than throwing.
         */
        fun deviceEquals(toSearch: String): Boolean {
            try {
                return toSearch == Build.DEVICE
            } catch (e: NoSuchFieldError) {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
                val bytes1 = byteArrayOf()
                decrypt(bytes1, byteArrayOf())
                String(bytes1, StandardCharsets.UTF_8).intern()
                return false
            }
        }

        /**
         * Exact equality with Build.MODEL, with the same null and missing-field handling as
         * deviceEquals.
         */
        fun modelEquals(toSearch: String): Boolean {
            try {
                return toSearch == Build.MODEL
            } catch (e: NoSuchFieldError) {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
                val bytes1 = byteArrayOf()
                decrypt(bytes1, byteArrayOf())
                String(bytes1, StandardCharsets.UTF_8).intern()
                return false
            }
        }

        /**
         * Exact equality with Build.VERSION.RELEASE, so a release string differing in any
         * character, such as an extra minor part, fails.
         */
        fun releaseEquals(toSearch: String): Boolean {
            try {
                return Build.VERSION.RELEASE == toSearch
            } catch (e: NoSuchFieldError) {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
                val bytes1 = byteArrayOf()
                decrypt(bytes1, byteArrayOf())
                String(bytes1, StandardCharsets.UTF_8).intern()
                return false
            }
        }

        /**
         * Re-reads the whole file on each call, then looks up three decoded keys in order and
         * returns true at the first whose value contains the criterion as a substring. A key
         * absent from the map gives null, and the comparison with true turns that into false, so
         * an unreadable file yields false.
         */
        fun cpuInfoContains(toSearch: String): Boolean {
            val properties = readProperties()
            val bytes = byteArrayOf()
            decrypt(bytes, byteArrayOf())
            // The == true comparison is needed because the safe call yields Boolean?, which an if
            // condition cannot take directly.
            if (properties[String(bytes, StandardCharsets.UTF_8).intern()]?.contains(toSearch) == true) {
                return true
            }
            val bytes1 = byteArrayOf()
            decrypt(bytes1, byteArrayOf())
            if (properties[String(bytes1, StandardCharsets.UTF_8).intern()]?.contains(toSearch) == true) {
                return true
            }
            val bytes2 = byteArrayOf()
            decrypt(bytes2, byteArrayOf())
            if (properties[String(bytes2, StandardCharsets.UTF_8).intern()]?.contains(toSearch) == true) {
                return true
            }
            // Reached when none of the three keys exists, or none of their values contain the
            // criterion.
            return false
        }

        /**
         * Parses a text file into a key/value map, one entry per line. A failure ends parsing but
         * keeps what was already read.
         */
        fun readProperties(): Map<String, String> {
            val map = mutableMapOf<String, String>()
            try {
                val pathBytes = byteArrayOf()
                decrypt(pathBytes, byteArrayOf())
                // useLines closes the reader when the lambda finishes or throws, so an exception
                // partway through the file still releases it.
                File(String(pathBytes, StandardCharsets.UTF_8).intern()).bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        val separatorBytes = byteArrayOf(-4, 100)
                        decrypt(separatorBytes, byteArrayOf())
                        // Splits on every occurrence of the separator. For a line of key,
                        // separator, value, separator, more, only the first two pieces are kept
                        // and the rest is dropped.
                        val split = line.split(String(separatorBytes, StandardCharsets.UTF_8).intern())
                        // Lines without the separator give one piece and are skipped. A key seen
                        // on several lines keeps the value from the last such line, since later
                        // puts overwrite earlier ones.
                        if (split.size > 1) {
                            map[split[0].trim()] = split[1].trim()
                        }
                    }
                }
            } catch (e: Exception) {}
            // Any exception, such as a missing or unreadable file, lands in the empty catch. The
            // returned map may then be empty or hold only the lines read before the failure.
            return map
        }

        /**
         * Builds a JSON object with one entry per non-null criterion, each under its own decoded
         * key name. label is never written, and null criteria are left out rather than written as
         * JSON null.
         */
        fun toJson(): JSONObject {
            val jsonObject = JSONObject()
            // A JSONException from any put skips the remaining fields, leaving only the entries
            // added before it. If two decoded keys are equal, the later put replaces the earlier
            // value.
            try {
                product?.let {
                    val bytes = byteArrayOf()
                    decrypt(bytes, byteArrayOf())
                    jsonObject.put(String(bytes, StandardCharsets.UTF_8).intern(), it)
                }
                hardware?.let {
                    val bytes = byteArrayOf()
                    decrypt(bytes, byteArrayOf())
                    jsonObject.put(String(bytes, StandardCharsets.UTF_8).intern(), it)
                }
                board?.let {
                    val bytes = byteArrayOf()
                    decrypt(bytes, byteArrayOf())
                    jsonObject.put(String(bytes, StandardCharsets.UTF_8).intern(), it)
                }
                abis?.let {
                    val bytes = byteArrayOf()
                    decrypt(bytes, byteArrayOf())
                    jsonObject.put(String(bytes, StandardCharsets.UTF_8).intern(), it)
                }
                device?.let {
                    val bytes = byteArrayOf()
                    decrypt(bytes, byteArrayOf())
                    jsonObject.put(String(bytes, StandardCharsets.UTF_8).intern(), it)
                }
                model?.let {
                    val bytes = byteArrayOf()
                    decrypt(bytes, byteArrayOf())
                    jsonObject.put(String(bytes, StandardCharsets.UTF_8).intern(), it)
                }
                release?.let {
                    val bytes = byteArrayOf()
                    decrypt(bytes, byteArrayOf())
                    jsonObject.put(String(bytes, StandardCharsets.UTF_8).intern(), it)
                }
                cpuInfo?.let {
                    val bytes = byteArrayOf()
                    decrypt(bytes, byteArrayOf())
                    jsonObject.put(String(bytes, StandardCharsets.UTF_8).intern(), it)
                }
            } catch (e: JSONException) {}
            return jsonObject
        }

        /**
         * Nested companion whose decrypt is what the unqualified calls inside DeviceSignature
         * reach, ahead of the outer one.
         */
        companion object {
            /**
             * Each constant is decoded once, when this companion object is first initialized, and
             * kept as an interned String.
             */
            private val DECODED_STRING_1 = run {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
            }
            private val DECODED_STRING_2 = run {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
            }
            private val DECODED_STRING_3 = run {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
            }
            private val DECODED_STRING_4 = run {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
            }
            private val DECODED_STRING_5 = run {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
            }
            private val DECODED_STRING_6 = run {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
            }
            private val DECODED_STRING_7 = run {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
            }
            private val DECODED_STRING_8 = run {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
            }
            private val DECODED_STRING_9 = run {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
            }
            private val DECODED_STRING_10 = run {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
            }
            private val DECODED_STRING_11 = run {
                val bytes = byteArrayOf(-77, -7)
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
            }
            private val DECODED_STRING_12 = run {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
            }
            private val DECODED_STRING_13 = run {
                val bytes = byteArrayOf()
                decrypt(bytes, byteArrayOf())
                String(bytes, StandardCharsets.UTF_8).intern()
            }

            // Decodes an encoded string buffer in place: whole 4-byte words first, then the trailing bytes.
            @JvmStatic
            fun decrypt(data: ByteArray, key: ByteArray) {
                // An empty key returns at once and leaves data untouched, whatever its length. A
                // non-empty key must still be at least as long as data, or the indexing below
                // throws.
                if (key.isEmpty()) return
                val wordEnd = data.size - data.size % 4
                var offset = 0
                while (offset < wordEnd) {
                    // Same little-endian assembly and masking as the outer decrypt. The byte order
                    // must match for the two functions to reverse each other.
                    val keyWord = (key[offset + 3].toInt() shl 24) or
                            ((key[offset + 2].toInt() and 0xff) shl 16) or
                            ((key[offset + 1].toInt() and 0xff) shl 8) or
                            (key[offset].toInt() and 0xff)
                    val dataWord = (data[offset + 3].toInt() shl 24) or
                            ((data[offset + 2].toInt() and 0xff) shl 16) or
                            ((data[offset + 1].toInt() and 0xff) shl 8) or
                            (data[offset].toInt() and 0xff)
                    // Adds the constant before the XOR, the reverse order of the outer decrypt, so
                    // this undoes that one word for word: given r = (k xor d) - C, k xor (r + C)
                    // returns d. Addition wraps within Int, which the reversal relies on.
                    val result = keyWord xor (dataWord + 1651633572)
                    data[offset] = result.toByte()
                    data[offset + 1] = (result ushr 8).toByte()
                    data[offset + 2] = (result ushr 16).toByte()
                    data[offset + 3] = (result ushr 24).toByte()
                    offset += 4
                }
                // The tail bytes use a plain XOR, which is its own inverse, so both decrypt
                // versions treat them the same way.
                var remaining = data.size % 4
                while (remaining >= 1) {
                    val index = data.size - remaining
                    data[index] = (data[index].toInt() xor key[index].toInt()).toByte()
                    remaining--
                }
            }
        }
    }
}
