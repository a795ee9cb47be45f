package com.zallador.talsec.security;

/**
 * Supplies the values read by {@code DeviceInfo}.
 */
public interface InfoProvider {
    /**
     *
     * @return device name
     */
     String getDeviceName();

    /**
     *
     * @return OS version
     */
     String getOsVersion();

    /**
     *
     * @return build Id
     */
     String getBuildId();
}
