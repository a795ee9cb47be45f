/*
 * Builds a JSONObject describing an X.509 certificate's issuer and subject names, serial number,
 * alternative names and unique IDs. certificateToJson reads each field from the certificate, turns
 * alternative-name collections into string arrays through toJsonArray, and turns unique-ID bit
 * arrays into strings through booleansToString. Every JSON key, and every symbol in a bit string,
 * comes from a byte array passed through decode, read as UTF-8 and interned. The static block
 * builds the key constants the same way when the class loads.
 */
package com.zallador.talsec.security;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON descriptions of X.509 certificates.
 */
public abstract class CertificateReport implements JsonConsumer {
    /**
     * Filled by the static block; certificateToJson builds its keys inline with the same
     * decode-and-intern steps instead of reading these fields.
     */
    public static final String keyIssuerDn;
    public static final String keyIssuerAltNames;
    public static final String keyIssuerUniqueId;
    public static final String keySerialNumber;
    public static final String keySubjectDn;
    public static final String keySubjectAltNames;
    public static final String keySubjectUniqueId;

    static {
        // Each key follows one pattern: the byte array is decoded in place, read as UTF-8 and
        // interned, so equal keys share one String instance. decode gets an empty key array here
        // and returns at once for an empty key, so the bytes stay as written.
        byte[] issuerDnKey = {};
        decode(issuerDnKey, new byte[]{});
        keyIssuerDn = new String(issuerDnKey, StandardCharsets.UTF_8).intern();
        byte[] issuerAltNamesKey = {};
        decode(issuerAltNamesKey, new byte[]{});
        keyIssuerAltNames = new String(issuerAltNamesKey, StandardCharsets.UTF_8).intern();
        byte[] issuerUniqueIdKey = {};
        decode(issuerUniqueIdKey, new byte[]{});
        keyIssuerUniqueId = new String(issuerUniqueIdKey, StandardCharsets.UTF_8).intern();
        byte[] serialNumberKey = {};
        decode(serialNumberKey, new byte[]{});
        keySerialNumber = new String(serialNumberKey, StandardCharsets.UTF_8).intern();
        byte[] subjectDnKey = {};
        decode(subjectDnKey, new byte[]{});
        keySubjectDn = new String(subjectDnKey, StandardCharsets.UTF_8).intern();
        byte[] subjectAltNamesKey = {};
        decode(subjectAltNamesKey, new byte[]{});
        keySubjectAltNames = new String(subjectAltNamesKey, StandardCharsets.UTF_8).intern();
        byte[] subjectUniqueIdKey = {};
        decode(subjectUniqueIdKey, new byte[]{});
        keySubjectUniqueId = new String(subjectUniqueIdKey, StandardCharsets.UTF_8).intern();
    }

    /**
     * Converts information on the given certificate into a {@link JSONObject}
     * @param c - certificate to describe
     * @return JSONObject - an object containing information on the certificate
     */
    public JSONObject certificateToJson(X509Certificate c) throws JSONException {
        JSONObject json = new JSONObject();

        // The issuer entry is written only when getIssuerDN returns non-null, so the object may
        // lack this key; the alternative-name entries below are always arrays, possibly empty.
        if (c.getIssuerDN() != null) {
            byte[] key = {};
            decode(key, new byte[]{});
            json.put(new String(key, StandardCharsets.UTF_8).intern(), c.getIssuerDN().getName());
        }
        byte[] issuerAltNamesKey = {};
        decode(issuerAltNamesKey, new byte[]{});
        json.put(new String(issuerAltNamesKey, StandardCharsets.UTF_8).intern(), getIssuerAltNamesJson(c));
        byte[] issuerUniqueIdKey = {};
        decode(issuerUniqueIdKey, new byte[]{});
        // getIssuerUniqueID returns null when the certificate has no issuer unique ID, and
        // booleansToString then returns null as well.
        json.put(new String(issuerUniqueIdKey, StandardCharsets.UTF_8).intern(), booleansToString(c.getIssuerUniqueID()));
        byte[] serialNumberKey = {};
        decode(serialNumberKey, new byte[]{});
        // The serial number goes in as the BigInteger from getSerialNumber, not as a string.
        json.put(new String(serialNumberKey, StandardCharsets.UTF_8).intern(), c.getSerialNumber());
        if (c.getSubjectDN() != null) {
            byte[] key = {};
            decode(key, new byte[]{});
            json.put(new String(key, StandardCharsets.UTF_8).intern(), c.getSubjectDN().getName());
        }
        byte[] subjectAltNamesKey = {};
        decode(subjectAltNamesKey, new byte[]{});
        json.put(new String(subjectAltNamesKey, StandardCharsets.UTF_8).intern(), getSubjectAltNamesJson(c));
        byte[] subjectUniqueIdKey = {};
        decode(subjectUniqueIdKey, new byte[]{});
        json.put(new String(subjectUniqueIdKey, StandardCharsets.UTF_8).intern(), booleansToString(c.getSubjectUniqueID()));

        return json;
    }

    /**
     * getIssuerAlternativeNames can throw CertificateParsingException; any exception is caught and
     * an empty array returned, so a parse failure looks the same as a certificate without the
     * extension.
     */
    public final JSONArray getIssuerAltNamesJson(X509Certificate c) {
        try {
            return toJsonArray(c.getIssuerAlternativeNames());
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    public final JSONArray getSubjectAltNamesJson(X509Certificate c) {
        try {
            return toJsonArray(c.getSubjectAlternativeNames());
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }

    /**
     * Each element from the X509Certificate alternative-name API is a list of an Integer name type
     * and the name, so an entry becomes its List.toString text: a DNS name (type 2) example.com
     * gives "[2, example.com]". A null collection, which the API returns when the extension is
     * absent, gives an empty array.
     */
    public final JSONArray toJsonArray(Collection<List<?>> list)  {
        JSONArray array = new JSONArray();
        if (list == null) return array;
        for (List<?> item : list) {
            array.put(item.toString());
        }
        return array;
    }

    /**
     * Each bit picks one of two one-byte arrays, runs it through decode and appends its UTF-8
     * text, so n bits give n appended symbols in bit order. A null array returns null and an empty
     * array returns an empty string.
     */
    public final String booleansToString(boolean[] bits) {
        if (bits == null) return null;
        StringBuilder str = new StringBuilder();
        for (boolean item : bits) {
            byte[] symbolBytes = item ? new byte[]{74} : new byte[]{-26};
            decode(symbolBytes, new byte[]{});
            String symbol = new String(symbolBytes, StandardCharsets.UTF_8);
            str.append(symbol.intern());
        }
        return str.toString();
    }

    /**
     * Decodes {@code bytes} in place using {@code keyBytes}; written as a flattened state machine.
     */
    public static void decode(byte[] bytes, byte[] keyBytes) {
        // An empty key ends the call before the loop and leaves bytes untouched; every call in
        // this class passes an empty key.
        if (keyBytes.length == 0) return;
        byte[] key = null;
        int index = 0;
        int next = 0;
        int state = -1850458006;
        byte[] data = null;
        // Each pass folds the current state into a case label through the arithmetic below. Case
        // bodies assign the next state, and passes that fall out of the switch reset state at the
        // bottom.
        while (true) {
            int highState = state >>> 8;
            int flag = 1;
            int folded = highState - 1 - (~((0x1000000 & state) * (state | 0x1000000) + (0xfeffffff & state) * (~state & 0x1000000)) | highState);
            int mixed = -1700147435 - (folded & 2 | 2028104049 - folded);
            state = -1396193641;
            switch (0xaebb822b ^ ~mixed + (mixed | 1) * 2) {
                case -1940167324:
                    {
                        // (keyByte & ~negated) - (~keyByte & negated) equals keyByte - negated,
                        // and negated is -keyByte, so the key byte is doubled modulo 256: 3
                        // becomes 6 and 200 becomes 144.
                        byte keyByte = key[index];
                        int negated = (byte) 0 - (byte) keyByte;
                        key[index] = (byte) ((byte) (keyByte & ~negated) - (byte) (~keyByte & negated));
                        state = 614229416;
                        continue;
                    }
                case -360299937:
                    {
                        // Comparisons with NaN are false, so the ternary yields 1, the test fails
                        // and flag stays 1; state becomes 614229416 and index takes next.
                        double probe = (byte) key[next];
                        if ((probe < Double.NaN ? -1 : probe == Double.NaN ? 0 : 1) <= -1) {
                            flag = 0;
                        }
                        if (flag == 0) {
                            state = 427928065;
                        }
                        if (flag != 0) {
                            state = 614229416;
                        }
                        index = next;
                        continue;
                    }
                case 399486784:
                    return;
                case 585276366:
                    // Setup step: an empty data array clears flag and selects the other next
                    // state; data and key are bound to the arguments and next starts at 0.
                    if (bytes.length <= 0) {
                        flag = 0;
                    }
                    if (flag != 0) {
                        state = 1985663266;
                    } else {
                        state = -1396193641;
                    }
                    data = bytes;
                    key = keyBytes;
                    next = 0;
                    continue;
                case 1733787683:
                    {
                        byte dataByte = data[index];
                        byte keyByte = key[index];
                        // (k + d) - 2(k & d) equals k XOR d, so data byte i is XORed with key byte
                        // i. For example, 0x0F and 0x3C give 75 - 24 = 51 = 0x33. The key is read
                        // at the data index, so it must be at least as long as the data or
                        // key[index] throws ArrayIndexOutOfBoundsException.
                        data[index] = (byte) ((byte) ((byte) keyByte + (byte) dataByte) - (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
                        // (index ^ 1) + 2*(index & 1) is index + 1: index 4 gives 5 + 0 and index
                        // 5 gives 4 + 2 = 6. The step repeats while next is below data.length.
                        next = (index ^ 1) + (index & 1) * 2;
                        long current = next;
                        long limit = data.length;
                        if (((current < limit ? -1 : current == limit ? 0 : 1) >>> 31 & 1) != 0) {
                            state = 1985663266;
                            continue;
                        }
                        break;
                    }
                default:
                    break;
            }
            state = -1396193641;
        }
    }
}
