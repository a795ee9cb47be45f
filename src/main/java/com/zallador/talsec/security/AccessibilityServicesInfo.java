/*
 * Collects the package names of the enabled accessibility services and adds them to a JSON report.
 * getAccessibilityPackages asks the AccessibilityManager for the enabled services and follows each
 * service's ResolveInfo, ServiceInfo and ApplicationInfo to its package name. The constructor
 * keeps such a set, and buildReport adds it to the superclass report as a JSON array. Each string
 * key is held as a byte array, decoded in place by decodeWords and then read as interned UTF-8.
 */
package com.zallador.talsec.security;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.view.accessibility.AccessibilityManager;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessibilityServicesInfo extends ObfuscatedBaseReport {

    /**
     * Set once, when the class loads, by the static block below.
     */
    public static final String DECODED_VALUE;

    /**
     * May be null, in which case buildReport adds no array at all.
     */
    public final Set<String> packageNames;

    static {
        byte[] encoded = {};
        decodeWords(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        DECODED_VALUE = new String(encoded, charset).intern();
    }

    public AccessibilityServicesInfo(CheckScope scope, ScanResult scanResult, EventRegistry eventRegistry, Set<String> packageNames, String sessionId, boolean flagValue) {
        super(scope, scanResult, eventRegistry, sessionId, flagValue);
        this.packageNames = packageNames;
    }

    @Override
    public JSONObject buildReport() throws JSONException {
        JSONObject report = super.buildReport();
        // A null set leaves the report unchanged, while an empty set still adds an empty array
        // under the key.
        if (packageNames != null) {
            JSONArray array = new JSONArray();
            for (String packageName : packageNames) {
                array.put(packageName);
            }
            // decodeWords changes the array it is given, so a new array literal is decoded on each
            // call.
            byte[] encoded = {};
            decodeWords(encoded, new byte[]{});
            Charset charset = StandardCharsets.UTF_8;
            report.put(new String(encoded, charset).intern(), array);
        }
        return report;
    }

    public static Set<String> getAccessibilityPackages(Context context) {
        byte[] encoded = {};
        decodeWords(encoded, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        // getSystemService can return null, which gives an empty set below rather than an
        // exception.
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(new String(encoded, charset).intern());
        if (accessibilityManager == null) {
            return new HashSet<>();
        }

        // FEEDBACK_ALL_MASK asks for enabled services of every feedback type.
        List<AccessibilityServiceInfo> accessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        if (accessibilityServices == null || accessibilityServices.isEmpty()) {
            return new HashSet<>();
        }

        // Several services from one package add a single entry, so the set can be smaller than the
        // list.
        Set<String> packageNames = new HashSet<>(accessibilityServices.size());
        for (AccessibilityServiceInfo accessibilityServiceInfo : accessibilityServices) {
            ResolveInfo resolveInfo = accessibilityServiceInfo.getResolveInfo();
            // A null link anywhere in the chain skips only that service.
            if (resolveInfo == null) { continue; }

            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            if (serviceInfo == null) { continue; }

            ApplicationInfo applicationInfo = serviceInfo.applicationInfo;
            if (applicationInfo == null) { continue; }

            packageNames.add(applicationInfo.packageName);
        }
        return packageNames;
    }

    /**
     * Decodes {@code data} in place: whole little-endian 4-byte words are XOR-ed with the
     * matching key word plus a constant, the remaining tail bytes with the key byte at the same index.
     */
    public static void decodeWords(byte[] data, byte[] key) {
        int index = 0;
        // Length rounded down to a multiple of four. For example, a length of 10 gives 8, so whole
        // words start at 0 and 4 and two tail bytes remain. Arrays shorter than four skip straight
        // to the tail loop.
        if (data.length - data.length % 4 > 0) {
            do {
                int fourth = index + 3;
                int third = index + 2;
                int second = IntSumMinus.combine(0xf821c5cc & index, index, 1, 0xf821c5cd & index);
                // Builds a little-endian int from four key bytes. The 0xff masks stop negative
                // bytes from sign-extending into higher bits. The top byte needs no mask because
                // shifting by 24 pushes the extension out. The key must reach index+3, or the read
                // throws.
                int keyWord = (key[fourth] << 24) | ((key[third] & 0xff) << 16) | ((key[second] & 0xff) << 8) | (key[index] & 0xff);
                int highBytes = (data[fourth] << 24) | ((data[third] & 0xff) << 16);
                int secondByte = (data[second] & 0xff) << 8;
                int combined = IntSum.sum(secondByte, highBytes, 1, -1 - secondByte | -1 - highBytes);
                int dataWord = combined | (data[index] & 0xff);
                // Adding the constant wraps on int overflow before the XOR.
                int decoded = (keyWord + 0xe715d017) ^ dataWord;
                // Writes the result back in the same little-endian order it was read.
                data[index] = (byte) decoded;
                data[second] = (byte) (decoded >>> 8);
                data[third] = (byte) (decoded >>> 16);
                data[fourth] = (byte) (decoded >>> 24);
                index += 4;
            } while (index < data.length - LengthMixer.mix(data.length, 4, 0, 0));
        }
        // remaining counts down, so the tail indices rise. With a length of 10, bytes 8 and then 9
        // are XOR-ed.
        for (int remaining = data.length % 4; remaining >= 1; remaining--) {
            double keyByte = key[data.length - remaining];
            // A comparison with NaN is never true, so the key is never adjusted here
            if ((keyByte < Double.NaN ? -1 : keyByte == Double.NaN ? 0 : 1) <= -1) {
                int negated = 0 - remaining;
                int target = ByteMath5.combine(0, data.length & 2 | ArithmeticOps.multiplyAdd(negated, -4, 1, data.length), negated * 3, 1);
                byte current = key[target];
                int restored = 0 - negated;
                int merged = restored | data.length;
                byte source = key[ReverseArithmeticOps.subtractProductAdd(restored, 2, merged, data.length ^ restored ^ merged)];
                key[target] = (byte) (source + current);
            }
            int tail = data.length - remaining;
            // Needs a key at least as long as data, or the key read throws
            // ArrayIndexOutOfBoundsException.
            data[tail] = (byte) (data[tail] ^ key[tail]);
        }
    }
}
