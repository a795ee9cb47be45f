package com.zallador.talsec.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;

/**
 * The values of the running app that the checks and the reports read.
 */
public interface CheckScope {
    String getAppId();

    String getPackageKey();

    String getUuid();

    ProviderDescriptorHolder getDeviceInfo();

    String getWatcherMail();

    InfoProvider getStorage();

    EventRegistry getCollector();

    default ProviderDescriptorHolder getSharedConfig() {
        return getDeviceInfo();
    }

    default InfoProvider getKeyStoreConfig() {
        return getStorage();
    }

    /**
     * @return Base64 of the SHA-256 digest of the running app's first signing certificate, or null if it cannot be read
     */
    @SuppressWarnings("deprecation")
    static String readPackageSignature(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return package name of the app that installed the running app, or null if unknown
     */
    @SuppressWarnings("deprecation")
    static String readInstallerPackageName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return pm.getInstallerPackageName(context.getPackageName());
            }
            return pm.getInstallSourceInfo(context.getPackageName()).getInitiatingPackageName();
        } catch (Exception e) {
            return null;
        }
    }
}
