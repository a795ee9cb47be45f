/*
 * Carries a suspicious installed app and a reason string across a Parcel. The PackageInfo is
 * written first and the reason after it, and CREATOR reads them back in that same order.
 */
package com.zallador.talsec_security.security.api

import android.content.pm.PackageInfo
import android.os.Parcel
import android.os.Parcelable

/**
 * An installed app that the malware scan found suspicious, and why.
 */
class SuspiciousAppInfo(val packageInfo: PackageInfo, val reason: String) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        packageInfo.writeToParcel(dest, flags)
        dest.writeString(reason)
    }

    /**
     * Equality compares only the package name and the reason, not the rest of the PackageInfo, so
     * two snapshots of one app with the same reason are equal; hashCode uses the same two fields
     * to stay consistent.
     */
    override fun equals(other: Any?): Boolean =
        other is SuspiciousAppInfo && other.packageInfo.packageName == packageInfo.packageName && other.reason == reason

    override fun hashCode(): Int = 31 * packageInfo.packageName.hashCode() + reason.hashCode()

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SuspiciousAppInfo> {
            override fun createFromParcel(source: Parcel): SuspiciousAppInfo =
                SuspiciousAppInfo(PackageInfo.CREATOR.createFromParcel(source), source.readString()!!)

            override fun newArray(size: Int): Array<SuspiciousAppInfo?> = arrayOfNulls(size)
        }
    }
}
