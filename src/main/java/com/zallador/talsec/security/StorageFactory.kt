package com.zallador.talsec.security

import android.content.Context
import android.os.Build

/**
 * [InfoProvider] over the device's [Build] values; the device name stays the same on a device.
 */
class StorageFactory private constructor() : InfoProvider {
    override fun getDeviceName(): String? = Build.MANUFACTURER + " " + Build.MODEL

    override fun getOsVersion(): String? = Build.VERSION.RELEASE

    override fun getBuildId(): String? = Build.ID

    companion object {
        private val instance = StorageFactory()

        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): StorageFactory = instance
    }
}
