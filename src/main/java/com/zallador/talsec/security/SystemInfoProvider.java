package com.zallador.talsec.security;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Harmful-app verdict of the device. The verdict comes from Google Play services, and the library has no
 * client that fetches it: the state is {@code error} when Play services cannot be used, else {@code unknown}.
 */
public class SystemInfoProvider {

    public enum DetectionState { unknown, error, non_harmful, harmful }

    public final Context context;

    public SystemInfoProvider(Context context) {
        this.context = context;
    }

    public DetectionState getState() {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                return DetectionState.error;
            }
            return DetectionState.unknown;
        } catch (RuntimeException e) {
            return DetectionState.error;
        }
    }
}
