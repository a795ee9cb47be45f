/*
 * Scans every installed package against configurable rules and reports those that look suspicious.
 * scan forwards to scanInstalledApps, which runs the companion's scanAllPackages through runCheck
 * and passes the resulting state and the collected SuspiciousAppInfo list to report. For each
 * package that SecureStore does not let it skip, inspectPackage runs the blacklisted-name,
 * blacklisted-hash, granted-permission and installer checks, which add entries to a shared
 * PackageFindings when they match. A package with no reason is cached in SecureStore with its
 * lastUpdateTime. A triggered rescanTrigger clears that cache first. Labels and patterns come from
 * decryptString, which restores byte arrays in place before decoding them.
 */
package com.zallador.talsec.security

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.zallador.talsec_security.security.api.SuspiciousAppInfo
import java.io.File
import java.security.MessageDigest
import java.nio.charset.StandardCharsets

/**
 * config supplies the blacklists, the installer whitelist and the permission rules, and a null
 * config makes scanning a no-op. When rescanTrigger is set and triggered, scanAllPackages clears
 * the cached results before it scans.
 */
class SuspiciousAppScanner(
    eventBus: EventBus,
    threatListener: ThreatListener,
    val config: ListProvider?,
     val rescanTrigger: DetectionCallback?
) : SuspiciousAppReporter(eventBus, threatListener) {

    /**
     * Entry point from the reporter; the scan itself happens in scanInstalledApps.
     */
    override fun scan(context: Context) {
        scanInstalledApps(context)
    }

    fun scanInstalledApps(context: Context) {
        // Without config the method returns before anything is scanned or reported.
        config ?: return
        val findings = mutableSetOf<PackageFindings>()
        val suspiciousAppInfos = mutableSetOf<SuspiciousAppInfo>()
        val pm = context.packageManager
        // Kotlin evaluates arguments left to right, so the ArrayList copy of suspiciousAppInfos is
        // built after runCheck returns.
        report(runCheck { scanAllPackages(pm, this, findings, suspiciousAppInfos) }, ArrayList(suspiciousAppInfos))
    }

    /**
     * On a match, the recorded value is the name's position in the blacklist as text. For example,
     * a package at index 2 is recorded as "2". indexOf gives the first position if the name is
     * listed twice.
     */
    fun checkBlacklistedPackage(pkg: PackageInfo, findings: PackageFindings): Boolean {
        val blacklist = config?.blacklistedPackageNames
        val pkgName = pkg.packageName
        // A null blacklist makes this comparison null == true, which is false, so missing config
        // never counts as a hit.
        if (blacklist?.contains(pkgName) == true) {
            val index = blacklist.indexOf(pkgName)
            val findingName = decryptString(byteArrayOf(), byteArrayOf())
            findings.add(JsonPair(findingName, index.toString()))
            return true
        } else {
            return false
        }
    }

    /**
     * Tests sourceDir against two decoded prefixes in turn. The second is tried only if the first
     * does not match. A package without applicationInfo or sourceDir gives false.
     */
    fun isInSystemPath(pkg: PackageInfo): Boolean {
        var result = false
        val srcDir = pkg?.applicationInfo?.sourceDir
        srcDir?.startsWith(decryptString(byteArrayOf(), byteArrayOf()))?.let { startsWithResult ->
            result = startsWithResult ?: false
        }

        if(!result) {
            srcDir?.startsWith(decryptString(byteArrayOf(), byteArrayOf()))?.let { startsWithResult ->
                result = startsWithResult ?: false
            }
        }
        return result
    }

    /**
     * True when either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set, so an updated system app
     * still counts. A missing applicationInfo gives false.
     */
    fun hasSystemFlag(pkg: PackageInfo): Boolean {
        var result = false
        pkg.applicationInfo?.let {
            result = (it.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
        }
        return result
    }

    /**
     * checkInstaller uses this to exempt system packages, identified either by flag or by install
     * location.
     */
    fun isSystemApp(pkg: PackageInfo) = hasSystemFlag(pkg) || isInSystemPath(pkg)

    /**
     * Hashes the package's source file and looks for the hex digest in the configured list. On a
     * match, the digest itself becomes the finding value.
     */
    fun checkBlacklistedHash(pkg: PackageInfo, findings: PackageFindings): Boolean {
        val blacklistedHashes = config?.blacklistedHashes
        // A missing or empty list returns before any file is read.
        if (blacklistedHashes.isNullOrEmpty()) return false

        pkg.applicationInfo?.sourceDir?.let {
            val appHash = computeFileHash(File(it))
            if (blacklistedHashes.contains(appHash)) {
                val findingName = decryptString(byteArrayOf(), byteArrayOf())
                findings.add(JsonPair(findingName, appHash))
                return true
            }
        }
        return false
    }

    /**
     * Streams the file through a MessageDigest in 8192-byte chunks, so a large APK is never held
     * in memory whole, then renders the digest as hex. Any exception, such as an unreadable file
     * or an unknown algorithm, yields null rather than failing the scan.
     */
    fun computeFileHash(file: File) = try {
        val digest = MessageDigest.getInstance(decryptString(byteArrayOf(), byteArrayOf()))
        file.inputStream().use {
            val buffer = ByteArray(8192)

            while (true) {
                val read = it.read(buffer)
                // read returns -1 only at end of stream. A shorter read updates the digest with
                // just the bytes it filled.
                if (read == -1) {
                    break
                }

                digest.update(buffer, 0, read)
            }
        }
        digest.digest().toHexString()
    } catch (e: Exception) {
        null
    }

    /**
     * Builds the list of permissions this package was actually granted, then records the first
     * rule whose permissions are all granted. For example, rule [A, B] matches only if both A and
     * B are granted; A alone does not match.
     */
    fun checkPermissions(pkg: PackageInfo, findings: PackageFindings): Boolean {
        val requestedPermissions = pkg.requestedPermissions
        val permissionFlags = pkg.requestedPermissionsFlags
        val permissionRules = config?.suspiciousPermissions
        // Missing rules, or a package that requested no permissions, cannot match.
        if (permissionRules.isNullOrEmpty() || requestedPermissions == null || permissionFlags == null) return false

        val grantedPermissions = mutableListOf<String>()
        // requestedPermissionsFlags runs parallel to requestedPermissions, so the same index gives
        // a name's flags.
        requestedPermissions.forEachIndexed { index, name ->
            val flags = permissionFlags[index]
            val flagGranted = flags and PackageInfo.REQUESTED_PERMISSION_GRANTED
            if (flagGranted != 0) {
                grantedPermissions.add(name)
            }
        }
        val grantedPermissionsSet = grantedPermissions.toSet()
        permissionRules.forEach {
            // The isNotEmpty guard matters because all() on an empty rule is true and would match
            // every package.
            if (it.isNotEmpty() && it.all { item -> grantedPermissionsSet.contains(item) }) {
                val findingName = decryptString(byteArrayOf(), byteArrayOf())
                findings.add(StringListField(findingName, it))
                // forEach is inline, so this return leaves checkPermissions itself and only the
                // first matching rule is recorded.
                return true
            }
        }
        return false
    }

    /**
     * Finds who installed a non-system package and records it when the installer is not trusted.
     * Below Android 11 the legacy getInstallerPackageName is used; from Android 11 on, the
     * initiating package from getInstallSourceInfo is used. A null result falls back to a decoded
     * default.
     */
    fun checkInstaller(pkgManager: PackageManager, pkg: PackageInfo, findings: PackageFindings): Boolean {
        // System apps return here, so they never produce an installer finding.
        if (isSystemApp(pkg)) return false

        val installer = try {
            val packageName = pkg.packageName
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                pkgManager.getInstallerPackageName(packageName) ?: decryptString(byteArrayOf(), byteArrayOf())
            } else {
                pkgManager.getInstallSourceInfo(packageName).initiatingPackageName
                    ?: decryptString(byteArrayOf(), byteArrayOf())
            }
        } catch (e: Exception) {
            // A lookup that throws, for example for a package removed during the scan, also falls
            // back to a decoded default.
            decryptString(byteArrayOf(), byteArrayOf())
        }

        if (isUntrustedInstaller(installer)) {
            val findingName = decryptString(byteArrayOf(), byteArrayOf())
            findings.add(JsonPair(findingName, installer))
            return true
        }
        return false
    }

    /**
     * One decoded value is accepted outright. Any other installer is untrusted unless the
     * whitelist contains it, so a null whitelist makes it untrusted.
     */
    fun isUntrustedInstaller(installer: String): Boolean {
        if (installer == decryptString(byteArrayOf(), byteArrayOf())) return false
        val whitelist = config?.whitelistedInstallationSources
        return whitelist?.contains(installer) != true
    }

    /**
     * Formats each byte with a decoded pattern and joins the pieces without separators.
     */
    fun ByteArray.toHexString() = joinToString("") { decryptString(byteArrayOf(), byteArrayOf()).format(it) }

    companion object {
        fun scanAllPackages(
            pkgManager: PackageManager, scanner: SuspiciousAppScanner, findings: MutableSet<PackageFindings>,
            suspiciousAppInfos: MutableSet<SuspiciousAppInfo>
        ): CheckState {
            // GET_PERMISSIONS is needed so that requestedPermissions and their flags are filled in
            // for checkPermissions.
            val flags = PackageManager.GET_PERMISSIONS or PackageManager.GET_META_DATA
            val pkgs: List<PackageInfo> = pkgManager.getInstalledPackages(flags)
            val rescanTrigger = scanner.rescanTrigger
            // Clearing both store areas before the loop forces every package to be inspected
            // again.
            if (rescanTrigger != null && rescanTrigger.isTriggered) {
                SecureStore.clearSecondary()
                SecureStore.clearPrimary()
            }
            pkgs.forEach { pkgInfo ->
                val packageFindings = PackageFindings()
                val packageName = pkgInfo.packageName
                val secureStore = SecureStore
                // A package is inspected only if it has no secondary entry and its primary entry
                // does not match the current lastUpdateTime. An app updated since its last clean
                // result therefore gets rescanned.
                if (!secureStore.hasSecondaryEntry(packageName)
                    && !(secureStore.matchesPrimary(packageName, pkgInfo.lastUpdateTime))) {
                    val reason = scanner.inspectPackage(pkgManager, pkgInfo, packageFindings)
                    if (reason != null) {
                        // A package can be reported by reason with an empty findings set. Only
                        // non-empty sets are kept for reportFindings.
                        if (!packageFindings.findings.isEmpty()) {
                            findings.add(packageFindings)
                        }
                        suspiciousAppInfos.add(SuspiciousAppInfo(pkgInfo, reason))
                    } else {
                        // A clean package is cached with its lastUpdateTime, so later scans skip
                        // it until it changes.
                        secureStore.putPrimary(packageName, pkgInfo.lastUpdateTime)
                    }
                }
            }
            // reportFindings is called only when at least one package produced findings.
            if (findings.isNotEmpty()) {
                scanner.reportFindings(findings)
            }
            // The first argument is whether no suspicious app was found.
            return CheckState(suspiciousAppInfos.isEmpty(), true, true)
        }

        /**
         * decrypt rewrites data in place, so the String is built from the restored bytes. intern
         * returns the canonical instance.
         */
        private fun decryptString(data: ByteArray, key: ByteArray): String {
            decrypt(data, key)
            return String(data, StandardCharsets.UTF_8).intern()
        }

        // Restores an encoded byte array in place; both data and key are modified.
        @JvmStatic
        private fun decrypt(data: ByteArray, key: ByteArray) {
            val source = data
            lateinit var keyBytes: ByteArray
            var tailIndex = 0
            var offset = 0
            var remainder = 0
            var state = 1516727821
            lateinit var buffer: ByteArray
            // The loop is a state machine. Each pass derives a selector from state, the matching
            // branch does one step and sets the next state, and this repeats until the branch that
            // returns. The branches set buffer to data and keyBytes to key, combine the data with
            // key bytes four at a time, then handle the trailing bytes one at a time, writing
            // results back into data.
            loop@ while (true) {
                val stateMix = ((state and 0x1000000) * (state or 0x1000000)) +
                    ((state and 0xfeffffff.toInt()) * (state.inv() and 0x1000000))
                val shifted = state ushr 8
                val folded = IntSumMinus.combine(
                    (0x26cc2060 and stateMix.inv()) and shifted, shifted, stateMix,
                    (stateMix or 0x26cc2060) and shifted
                )
                // (x xor k) + (x and k) * 2 equals x + k, so sum is folded plus the constant.
                val sum = (folded xor 0x264c5215) + (folded and 0x264c5215) * 2
                var flag = 1
                when ((sum.inv() + (sum or 1) * 2) xor 0x3962f1ef) {
                    -1896910703 -> {
                        val size = buffer.size
                        val negTail = 0 - tailIndex
                        val target = (size xor negTail) + (size and negTail) * 2
                        val current = keyBytes[target]
                        val tail = 0 - negTail
                        val tailOrSize = tail or size
                        val other = keyBytes[ReverseArithmeticOps.subtractProductAdd(tail, 2, tailOrSize, (size xor tail) xor tailOrSize)]
                        keyBytes[target] = ((2 * (other.toInt() or current.toInt()).toByte()).toByte() -
                            (other.toInt() xor current.toInt()).toByte()).toByte()
                        state = -746753280
                        continue@loop
                    }
                    -1725904394 -> {
                        // remainder is the count of trailing bytes outside whole 4-byte words. For
                        // example, a size of 10 gives 2.
                        remainder = buffer.size % 4
                        if (((remainder.toLong().compareTo(1L) ushr 31) and 1) != 0) {
                            state = -458924450
                            continue@loop
                        }
                    }
                    -1399959314 -> {
                        // high is offset + 3. The four positions read here and below are offset,
                        // offset + 1, offset + 2 and offset + 3.
                        val high = IntSumMinus.combine(0xb82b9fa4.toInt() and offset, offset, 3, 0xb82b9fa7.toInt() and offset)
                        val keyHigh = keyBytes[high].toInt()
                        val keyHighMix = ((keyHigh and 0x1000000) * (keyHigh or 0x1000000)) +
                            ((keyHigh and 0xfeffffff.toInt()) * (keyHigh.inv() and 0x1000000))
                        val previous = offset - 1
                        val second = previous - (offset or 0xfffffffd.toInt())
                        val keySecond = keyBytes[second].toInt() and 0xff
                        val keySecondShifted = keySecond * (keySecond.inv() and 0x10000)
                        val keyPartial = IntSum.sum(
                            keySecondShifted, keyHighMix, 1,
                            (-1 - keySecondShifted) or (-1 - keyHighMix)
                        )
                        val third = previous - (offset or 0xfffffffe.toInt())
                        val keyThird = keyBytes[third].toInt() and 0xff
                        val keyThirdShifted = keyThird * (keyThird.inv() and 0x100)
                        val keyCombined = keyThirdShifted - 1 - (keyPartial.inv() or keyThirdShifted)
                        val keyLow = keyBytes[offset].toInt() and 0xff
                        val keyWord = IntSum.sum(keyCombined, keyLow, 1, (-1 - keyCombined) or (-1 - keyLow))
                        val dataHigh = buffer[high].toInt()
                        val dataHighMix = ((dataHigh and 0x1000000) * (dataHigh or 0x1000000)) +
                            ((0xfeffffff.toInt() and dataHigh) * (dataHigh.inv() and 0x1000000))
                        val dataSecond = buffer[second].toInt() and 0xff
                        val dataPartial = ((dataSecond * (dataSecond.inv() and 0x10000)) and dataHighMix.inv()) + dataHighMix
                        val dataThird = buffer[third].toInt() and 0xff
                        val dataThirdShifted = dataThird * (dataThird.inv() and 0x100)
                        val dataCombined = (((dataThirdShifted.inv() or 0x3652d953) or dataPartial) -
                            ((dataThirdShifted and 0x3652d953) or dataPartial)).inv()
                        val dataLow = buffer[offset].toInt() and 0xff
                        val dataWord = (((dataCombined.inv() or 0x557285b4) or dataLow) -
                            ((dataCombined and 0x557285b4) or dataLow)).inv()
                        val asDouble = keyWord.toDouble()
                        val shiftedWord = keyWord shl
                            ((if (asDouble < Double.NaN) -1 else if (asDouble == Double.NaN) 0 else 1) ushr 31)
                        val masked = -1254002618 - ((shiftedWord and 2) or (-1672003491 - shiftedWord))
                        val word = masked + dataWord - (masked and dataWord) * 2
                        // The combined word is written back as four bytes, with the lowest byte at
                        // offset and the highest at offset + 3.
                        buffer[offset] = word.toByte()
                        buffer[third] = (word ushr 8).toByte()
                        buffer[second] = (word ushr 16).toByte()
                        buffer[high] = (word ushr 24).toByte()
                        // (offset xor 4) + (offset and 4) * 2 equals offset + 4. For example,
                        // offset 4 gives 0 + 8 = 8.
                        offset = (offset xor 4) + (offset and 4) * 2
                        val size = buffer.size
                        val negRemainder = 0 - buffer.size % 4
                        val current = offset.toLong()
                        val limit = ByteMath5.combine(
                            0, (size and 2) or ArithmeticOps.multiplyAdd(negRemainder, -4, 1, size),
                            negRemainder * 3, 1
                        ).toLong()
                        val below = (current.compareTo(limit) ushr 31) and 1
                        state = if (below != 0) -1605440657 else -365117735
                        if (below != 0) {
                            continue@loop
                        }
                        state = -169475207
                        continue@loop
                    }
                    -1135475043 -> return
                    180635757 -> {
                        // Chooses the first state from data's size, then binds buffer and keyBytes
                        // and starts at offset 0.
                        val size = data.size
                        val negRemainder = 0 - data.size % 4
                        if ((size xor negRemainder.inv()) + (size or negRemainder) * 2 + 1 <= 0) {
                            flag = 0
                        }
                        state = if (flag != 0) -1605440657 else -365117735
                        if (flag == 0) {
                            state = -169475207
                        }
                        keyBytes = key
                        buffer = source
                        offset = 0
                        continue@loop
                    }
                    511524454 -> {
                        val size = buffer.size
                        val negTail = 0 - tailIndex
                        val tail = 0 - negTail
                        val current = buffer[(size or negTail) * 2 - (size xor negTail)]
                        val keyByte = keyBytes[(negTail xor size) + (size and negTail) * 2]
                        buffer[(size xor tail) - (size.inv() and tail) * 2] = ((keyByte - current).toByte() +
                            (2 * (keyByte.toInt().inv() and current.toInt()).toByte()).toByte()).toByte()
                        // tailIndex * 3 + tailIndex.inv() * 2 + 1 reduces to tailIndex - 1, since
                        // inv() is -x - 1. For example, 2 gives 6 - 6 + 1 = 1.
                        remainder = tailIndex * 3 + tailIndex.inv() * 2 + 1
                        if (((tailIndex.toLong().compareTo(2L) ushr 31) and 1) != 0) {
                            state = -458924450
                            continue@loop
                        }
                    }
                    961838909 -> {
                        val size = buffer.size
                        val negRemainder = 0 - remainder
                        val probe = keyBytes[(size or negRemainder) - ((0x9dab291 and negRemainder.inv()) and size) +
                            ((negRemainder or 0x9dab291) and size)].toDouble()
                        if ((if (probe < Double.NaN) -1 else if (probe == Double.NaN) 0 else 1) <= -1) {
                            flag = 0
                        }
                        state = if (flag != 0) -365117735 else 1093626513
                        if (flag != 0) {
                            state = -746753280
                        }
                        tailIndex = remainder
                        continue@loop
                    }
                    else -> {
                        state = -365117735
                        continue@loop
                    }
                }
                state = -365117735
            }
        }
    }

    /**
     * Returns a decoded reason label, or null when nothing applies. The checks short-circuit in
     * order, so a blacklisted name skips the hash check. A permission match yields a reason only
     * if the installer check also succeeds; otherwise the installer is checked on its own. A
     * permission match still leaves its entry in findings even when null is returned.
     */
    fun inspectPackage(pm: PackageManager, pi: PackageInfo, findings: PackageFindings): String? {
        return if (checkBlacklistedPackage(pi, findings) || checkBlacklistedHash(pi, findings)) {
            decryptString(byteArrayOf(), byteArrayOf())
        } else if (checkPermissions(pi, findings) && checkInstaller(pm, pi, findings)) {
            decryptString(byteArrayOf(), byteArrayOf())
        } else if (checkInstaller(pm, pi, findings)) {
            decryptString(byteArrayOf(), byteArrayOf())
        } else {
            null
        }
    }
}
