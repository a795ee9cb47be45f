/*
 * Copies a bundled asset into the app's files directory while hashing it. It exposes the file's
 * absolute path only when the digest, Base64-encoded on one line, equals an expected value. The
 * constructor runs extractAsset once and stores the outcome, so extractedPath is null whenever
 * extraction, hashing or comparison failed. The file name, asset name, digest algorithm and
 * expected hash are produced at the moment of use by decryptBytes, an in-place XOR with a key.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AssetVerifier {
    public static final String FIRST_VALUE;
    public static final String SECOND_VALUE;
    public static final String THIRD_VALUE;

    static {
        // Each constant is decoded once when the class loads and then interned, so equal strings
        // elsewhere share the same instance.
        byte[] first = {};
        decryptBytes(first, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        FIRST_VALUE = new String(first, charset).intern();
        byte[] second = {};
        decryptBytes(second, new byte[]{});
        SECOND_VALUE = new String(second, charset).intern();
        byte[] third = {};
        decryptBytes(third, new byte[]{});
        THIRD_VALUE = new String(third, charset).intern();
    }

    public final String extractedPath;

    /**
     * Any exception from extraction is swallowed here, so construction never fails; callers must
     * check getExtractedPath for null.
     */
    public AssetVerifier(Context c) {
        String extractedPath = null;
        try {
            extractedPath = extractAsset(c);
        } catch (Exception ignored) {
        }
        this.extractedPath = extractedPath;
    }

    /**
     * Copies the stream to the output and returns the digest of everything copied.
     */
    public final byte[] copyAndDigest(InputStream in, OutputStream out) throws IOException, NoSuchAlgorithmException {
        byte[] algorithm = {};
        decryptBytes(algorithm, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        MessageDigest digest = MessageDigest.getInstance(new String(algorithm, charset).intern());

        // Data is copied in 8 KiB chunks, and the digest is updated with exactly the bytes
        // written, so the hash describes the file's contents.
        byte[] buffer = new byte[8 * 1024];
        int len;
        while ((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
            digest.update(buffer, 0, len);
        }
        return digest.digest();
    }

    public String getExtractedPath() {
        return extractedPath;
    }

    /**
     * Copies a bundled asset into the files directory and returns its path
     * only when the copied content has the expected hash.
     */
    public final String extractAsset(Context c) {
        File filesDir = c.getFilesDir();
        byte[] fileName = {};
        decryptBytes(fileName, new byte[]{});
        Charset charset = StandardCharsets.UTF_8;
        File file = new File(filesDir, new String(fileName, charset).intern());
        // A stale copy is removed first; if it cannot be deleted, the method returns null instead
        // of writing over it.
        if (file.exists() && !file.delete()) return null;
        try {
            byte[] assetName = {};
            decryptBytes(assetName, new byte[]{});
            try (InputStream in = c.getAssets().open(new String(assetName, charset).intern());
                 FileOutputStream out = new FileOutputStream(file)) {
                // NO_WRAP keeps the Base64 text free of line breaks, so it can equal the expected
                // string exactly.
                String actualHash = Base64.encodeToString(copyAndDigest(in, out), Base64.NO_WRAP);
                byte[] expectedHash = {};
                decryptBytes(expectedHash, new byte[]{});
                // On a mismatch null is returned, so the caller never receives a path to content
                // with the wrong hash.
                if (!new String(expectedHash, charset).intern().equals(actualHash)) {
                    return null;
                }
                // The output is flushed before the path is handed out, and try-with-resources then
                // closes both streams.
                out.flush();
                return file.getAbsolutePath();
            }
        } catch (Exception ignored) {
            // A missing asset, an unknown digest algorithm or an I/O failure all end here with
            // null.
            return null;
        }
    }

    /**
     * XORs {@code data} in place with {@code key}, byte by byte.
     */
    public static void decryptBytes(byte[] data, byte[] key) {
        // The key must be at least as long as the data, otherwise key[index] throws
        // ArrayIndexOutOfBoundsException; applying the same key twice restores the input.
        for (int index = 0; index < data.length; index++) {
            double keyValue = key[index];
            // a comparison with NaN is always false, so this branch never runs
            if (keyValue < Double.NaN) {
                key[index] = (byte) (key[index] * 2);
            }
            data[index] = (byte) (data[index] ^ key[index]);
        }
    }
}
