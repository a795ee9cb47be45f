/*
 * Detects a tampered device clock in three ways and reports one combined CheckState. The first
 * check compares how far the wall clock and elapsed realtime have moved since a stored baseline.
 * The second checks whether the build, install or update time lies after the baseline wall time.
 * The third compares the wall clock against network time from TrueTime. initialize calls
 * syncTrueTime, which creates and syncs a TrueTime once, runs all three checks inside runCheck and
 * hands the result to report. The baseline fields are shared: isClockDrifted refreshes them, and
 * checkInstallTimes reads them after that refresh.
 */
package com.zallador.talsec.security

import android.content.Context
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import com.instacart.truetime.time.TrueTime
import com.instacart.truetime.time.TrueTimeImpl
import java.nio.charset.StandardCharsets
import kotlin.math.abs

/**
 * The AttackProbe class inherits from ThreatCheck and detects potential tampering with the device clock.
 * It checks for time drifts using System.currentTimeMillis() versus SystemClock.elapsedRealtime(), for build, install and update
 * times in the future, and compares the device time with the network time from TrueTime.
 *
 * @param eventBus The EventBus on which the handler records its results.
 * @param reporter A ThreatListener to report threat information.
 */
class AttackProbe(
    eventBus: EventBus,
    reporter: ThreatListener
) : ThreatCheck(eventBus, reporter) {
    /**
     * Wall-clock baseline in ms, taken at construction and replaced by isClockDrifted after each
     * non-negative comparison; checkInstallTimes also measures against it.
     */
    var lastWallClockTime: Long = System.currentTimeMillis()
    /**
     * Elapsed-realtime baseline paired with lastWallClockTime; both are refreshed together so
     * their deltas cover the same interval.
     */
    var lastElapsedTime: Long = SystemClock.elapsedRealtime()
    /**
     * Set at most once by syncTrueTime; isTimeSkewed reads it without checking isInitialized, so
     * syncTrueTime must have run first.
     */
    lateinit var trueTime: TrueTime

    /**
     * Checks whether the build time or the app's install or update time lies after the last recorded wall clock time. If so, logs it.
     * @param context The context in which the check is performed.
     * @return True if any of these times is in the future; otherwise, false.
     */
    fun checkInstallTimes(context: Context): Boolean {
        try {
            // A null package manager or package info yields false rather than an error, and any
            // exception thrown in the block, such as for an unknown package name, also yields
            // false.
            val pm = context.packageManager ?: return false
            val info = pm.getPackageInfo(context.packageName, 0) ?: return false
            val firstInstallTime = info.firstInstallTime
            val lastUpdateTime = info.lastUpdateTime

            // All three times are milliseconds since the epoch, the same unit as
            // lastWallClockTime; if the clock was moved back before the baseline was taken, an
            // earlier install or update can lie after it and marks the result as future.
            val isFuture = Build.TIME > lastWallClockTime ||
                           firstInstallTime > lastWallClockTime ||
                           lastUpdateTime > lastWallClockTime

            if (isFuture) {
                // The tag and message arrays are decoded in place by decryptProbeBytes before
                // being turned into strings and logged.
                val tagBytes = byteArrayOf()
                decryptProbeBytes(tagBytes, byteArrayOf())
                val tag = String(tagBytes, StandardCharsets.UTF_8).intern()
                val messageBytes = byteArrayOf()
                decryptProbeBytes(messageBytes, byteArrayOf())
                logMessage(tag, String(messageBytes, StandardCharsets.UTF_8).intern())
            }
            return isFuture
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Syncs the TrueTime API once and updates the threat status.
     * @param context The context in which the check is performed.
     */
    @Synchronized
    fun syncTrueTime(context: Context) {
        // The assignment inside also runs before sync(), so trueTime is initialized even when sync
        // throws, and later calls neither create nor sync another instance.
        if (!::trueTime.isInitialized) {
            try {
                TrueTimeImpl().also { trueTime = it }.sync()
            } catch (e: Exception) {
                // ignore
            }
        }
        // Kotlin's infix or on Booleans does not short-circuit, so isClockDrifted,
        // checkInstallTimes and isTimeSkewed all run and may log on every call; isClockDrifted
        // runs first and can move lastWallClockTime forward before checkInstallTimes compares
        // against it.
        val status = runCheck {
            val isDiscrepancy = isClockDrifted() or checkInstallTimes(context)
            // The first CheckState argument is true only when none of the three checks found a
            // problem.
            CheckState(!(isDiscrepancy or isTimeSkewed()), true, true)
        }
        report(status)
    }

    /**
     * Calculates the absolute difference between the TrueTime time and System.currentTimeMillis() and compares it with a predefined value.
     * Off the main thread, waits once for TrueTime to get the time.
     * @return True if the absolute difference is greater than the predefined value; otherwise, false.
     */
    fun isTimeSkewed(): Boolean {
        // With no network time yet, a thread other than the main looper's sleeps 4000 ms once and
        // checks again, while the main thread does not wait; Looper.myLooper() is null on a thread
        // without a looper, which also counts as off the main thread.
        if (!trueTime.hasTheTime()) {
            try {
                if (Looper.getMainLooper().thread != Looper.myLooper()?.thread) {
                    Thread.sleep(4000)
                }
            } catch (e: Exception) {
            }
            if (!trueTime.hasTheTime()) {
                // With still no network time the skew is unknown, and it is not counted as a
                // threat.
                return false
            }
        }
        return try {
            val ntpWithoutDeviceBoot = trueTime.nowTrueOnly().time
            // Example: a device clock 90,000 ms ahead of network time gives skew 90000, above
            // TOLERANCE_MS of 60000, so it counts as skewed and the skew value is logged.
            val skew = abs(System.currentTimeMillis() - ntpWithoutDeviceBoot)
            val isSkewed = skew > TOLERANCE_MS
            if (isSkewed) {
                val tagBytes = byteArrayOf()
                decryptProbeBytes(tagBytes, byteArrayOf())
                logMessage(String(tagBytes, StandardCharsets.UTF_8).intern(), skew.toString())
            }
            isSkewed
        } catch (e: IllegalStateException) {
            // A TrueTime that cannot give its time throws IllegalStateException here, which is
            // treated as no skew.
            false
        }
    }

    /**
     * Checks if the device clock is being tampered with by comparing the difference between System.currentTimeMillis() and SystemClock.elapsedRealtime()
     * with the predefined TOLERANCE_MS.
     * @return True if a clock drift is present; otherwise, false.
     */
    fun isClockDrifted(): Boolean {
        // Both deltas cover the time since the last baseline; without tampering they advance
        // together.
        val deltaWall = System.currentTimeMillis() - lastWallClockTime
        val deltaElapsed = SystemClock.elapsedRealtime() - lastElapsedTime
        // A negative delta means a clock now reads earlier than its baseline; this returns true
        // without refreshing the baseline, so the next call compares against the same old values.
        if (deltaWall < 0 || deltaElapsed < 0) {
            val tagBytes = byteArrayOf()
            decryptProbeBytes(tagBytes, byteArrayOf())
            val tag = String(tagBytes, StandardCharsets.UTF_8).intern()
            val messageBytes = byteArrayOf()
            decryptProbeBytes(messageBytes, byteArrayOf())
            logMessage(tag, String(messageBytes, StandardCharsets.UTF_8).intern())
            return true
        }
        // Example: the wall clock advanced 200,000 ms while elapsed realtime advanced 100,000 ms;
        // the gap of 100,000 exceeds 60,000, so drift is reported.
        val isDrifted = abs(deltaWall - deltaElapsed) > TOLERANCE_MS
        if (isDrifted) {
            val tagBytes = byteArrayOf()
            decryptProbeBytes(tagBytes, byteArrayOf())
            val tag = String(tagBytes, StandardCharsets.UTF_8).intern()
            val messageBytes = byteArrayOf()
            decryptProbeBytes(messageBytes, byteArrayOf())
            logMessage(tag, String(messageBytes, StandardCharsets.UTF_8).intern())
        }
        // The baseline is re-read from the clocks rather than reusing the values above, and it is
        // replaced whether or not drift was found.
        lastWallClockTime = System.currentTimeMillis()
        lastElapsedTime = SystemClock.elapsedRealtime()
        return isDrifted
    }

    /**
     * Setup entry point: syncs TrueTime and runs the first combined check.
     */
    override fun initialize(context: Context) {
        syncTrueTime(context)
    }

    companion object {
        /**
         * One minute in milliseconds, the allowed gap for both clock drift and network skew.
         */
        const val TOLERANCE_MS: Long = 60000

        /**
         * Decodes [bytes] in place using [keyBytes]; the key array is modified as well.
         */
        @JvmStatic
        private fun decryptProbeBytes(bytes: ByteArray, keyBytes: ByteArray) {
            // Runs as a loop driven by state. Each pass derives a branch value from state, the
            // chosen branch reads or writes key and data and sets the next state, and the method
            // leaves only through the return branch. data refers to the same array as bytes, so
            // results land in the caller's array.
            val source = bytes
            lateinit var key: ByteArray
            var position = 0
            var offset = 0
            var remaining = 0
            // Starting state; every later state is set by the branches.
            var state = -894652659
            lateinit var data: ByteArray
            while (true) {
                // These mixing steps turn state into the value that the when below dispatches on.
                val movedLowByte = (state and 0x1000000) * (state or 0x1000000) +
                    (state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000)
                val shiftedDown = state ushr 8
                val rotated = shiftedDown + movedLowByte - (shiftedDown and movedLowByte)
                val added = (rotated xor 0x56e7650f) + (rotated and 0x56e7650f) * 2
                var flag = 1
                when (added - 1434379843 + (added.inv() and 0x557ee643) * 2) {
                    -1970406716 -> {
                        // Rewrites one key byte at an index derived from position and data.size,
                        // then sets state for another pass.
                        val length = data.size
                        val negPosition = 0 - position
                        val inverted = negPosition.inv()
                        val keyIndex = (length or negPosition) - (0x23ed3929 and inverted and length) +
                            ((negPosition or 0x23ed3929) and length)
                        val b = key[keyIndex]
                        val length1 = data.size
                        val b1 = key[(length1 xor inverted) + (negPosition or length1) * 2 + 1]
                        val negated = 0 - b
                        key[keyIndex] = ((2 * (b1.toInt() and negated.inv()).toByte()).toByte() -
                            (b1.toInt() xor negated).toByte()).toByte()
                        state = -34715366
                        continue
                    }
                    -1882653318 -> {
                        // Handles one whole four-byte group. It builds an int from four key bytes
                        // at offset and the derived indices, builds one from the data bytes at the
                        // same indices, combines the two, and writes the result back into data
                        // with the lowest byte at data[offset].
                        val idx3 = offset - 1 - (offset or 0xfffffffc.toInt())
                        val keyByte3 = key[idx3].toInt()
                        val keyHigh = (keyByte3 and 0x1000000) * (keyByte3 or 0x1000000) +
                            (keyByte3 and 0xfeffffff.toInt()) * (keyByte3.inv() and 0x1000000)
                        val idx2 = offset + 3 + ((-1 - offset) or 0xfffffffd.toInt())
                        val keyByte2 = key[idx2].toInt() and 0xff
                        val keyMid = keyByte2 * (keyByte2.inv() and 0x10000)
                        val keyUpper = ((keyHigh or (0x45bca602 or keyMid.inv())) -
                            ((keyMid and 0x45bca602) or keyHigh)).inv()
                        val idx1 = IntSumMinus.combine(0x29123d34 and offset, offset, 1, 0x29123d35 and offset)
                        val keyByte1 = key[idx1].toInt() and 0xff
                        val keyPart = (keyUpper.inv() and (keyByte1 * (keyByte1.inv() and 0x100))) + keyUpper
                        val keyWord = keyPart - 1 - ((key[offset].toInt() and 0xff).inv() or keyPart)
                        val dataByte3 = data[idx3].toInt()
                        val dataHigh = (dataByte3 and 0x1000000) * (dataByte3 or 0x1000000) +
                            (0xfeffffff.toInt() and dataByte3) * (dataByte3.inv() and 0x1000000)
                        val dataByte2 = data[idx2].toInt() and 0xff
                        val dataMid = dataByte2 * (dataByte2.inv() and 0x10000)
                        val dataUpper = ((dataHigh or (dataMid.inv() or 0xe56f6087.toInt())) -
                            ((dataMid and 0xe56f6087.toInt()) or dataHigh)).inv()
                        val dataByte1 = data[idx1].toInt() and 0xff
                        val dataLow = dataByte1 * (dataByte1.inv() and 0x100)
                        val dataByte0 = data[offset].toInt() and 0xff
                        val dataWord = ((dataLow + dataUpper - (dataLow and dataUpper)) and dataByte0.inv()) + dataByte0
                        val d = keyWord.toDouble()
                        // Comparisons with NaN are always false, so the inner expression is 1,
                        // ushr 31 gives 0, and keyShifted equals keyWord.
                        val keyShifted = keyWord shl ((if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1) ushr 31)
                        val mixed = keyShifted + dataWord - (keyShifted and dataWord) * 2
                        val word = 659933421 - ((mixed and 2) or (-1983400303 - mixed))
                        data[offset] = word.toByte()
                        data[idx1] = (word ushr 8).toByte()
                        data[idx2] = (word ushr 16).toByte()
                        data[idx3] = (word ushr 24).toByte()
                        // An xor plus twice the and equals the sum, so this is offset + 4, the
                        // start of the next group.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val length = data.size
                        val negRemainder = 0 - data.size % 4
                        val current = offset.toLong()
                        // This equals data.size minus data.size % 4, the end of the last whole
                        // group; a size of 10 gives 8.
                        val limit = ((length xor negRemainder) + (length and negRemainder) * 2).toLong()
                        // The compare result is -1 only when offset is below limit, so ushr 31 and
                        // 1 yields 1 exactly then, and the next state depends on whether groups
                        // remain.
                        val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        if (below != 0) {
                            state = 196573321
                        } else {
                            state = 145880015
                        }
                        if (below != 0) {
                            state = -826922365
                        }
                        continue
                    }
                    -625567707 -> return
                    // Trailing-byte branch: the NaN comparison never gives -1, so flag stays 1 and
                    // state becomes -34715366, and position takes the value of remaining.
                    172635213 -> {
                        val length = data.size
                        val negRemaining = 0 - remaining
                        val d = key[(length xor negRemaining) + (length and negRemaining) * 2].toDouble()
                        if ((if (d < Double.NaN) -1 else if (d == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        if (flag != 0) {
                            state = -34715366
                        } else {
                            state = 196573321
                        }
                        position = remaining
                        continue
                    }
                    // Rewrites one data byte from a data byte and a key byte chosen by position,
                    // then recomputes remaining; the next state depends on whether position is
                    // below 2.
                    614184219 -> {
                        val length = data.size
                        val negPosition = 0 - position
                        val blended = ArithmeticOps.multiplyAdd(negPosition, -4, 1, length)
                        val length1 = data.size
                        val b = data[(length1 xor negPosition) + (length1 and negPosition) * 2]
                        val length2 = data.size
                        val index = 0 - negPosition
                        val b1 = key[(index.inv() and length2) * 2 - (length2 xor index)]
                        data[ByteMath5.combine(0, (length and 2) or blended, negPosition * 3, 1)] = ((b1 + b).toByte() -
                            (2 * (b1.toInt() and b.toInt()).toByte()).toByte()).toByte()
                        remaining = (0xebda5001.toInt() or position) + (0x1425affe or position)
                        val current = position.toLong()
                        val limit = 2L
                        val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 196573321 else 1298988808
                        if (below == 0) {
                            continue
                        }
                    }
                    // Entry branch that binds key and data to the caller's arrays and resets
                    // offset. The test equals bytes.size minus bytes.size % 4, so flag is cleared
                    // when there is no whole four-byte group; size 3 gives 0.
                    835516413 -> {
                        val length = bytes.size
                        val remainder = 0 - (0 - bytes.size % 4)
                        if ((length xor remainder) - (length.inv() and remainder) * 2 <= 0) {
                            flag = 0
                        }
                        state = if (flag != 0) 196573321 else 145880015
                        if (flag != 0) {
                            state = -826922365
                        }
                        key = keyBytes
                        data = source
                        offset = 0
                        continue
                    }
                    1888416065 -> {
                        // Number of bytes after the last whole group, for example 2 for size 10;
                        // the next state depends on whether it is zero.
                        remaining = data.size % 4
                        val current = remaining.toLong()
                        val limit = 1L
                        val below = ((if (current < limit) -1 else if (current == limit) 0 else 1) ushr 31) and 1
                        state = if (below != 0) 196573321 else 1298988808
                        if (below == 0) {
                            continue
                        }
                    }
                    else -> {
                        state = 196573321
                        continue
                    }
                }
                // Branches that do not continue end here and take a common next state.
                state = -518432968
            }
        }
    }
}
