/*
 * Reads application meta-data values from the manifest through PackageManager.
 */
package com.torrora.android.sdk.login

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

/**
 * Reads the application's meta-data from the manifest.
 */
object ManifestReader {
    private fun metaData(context: Context): Bundle? =
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData

    @Suppress("DEPRECATION")
    fun readString(context: Context, key: String): String? = metaData(context)?.get(key)?.toString()

    /** False when the key is missing. */
    fun readBoolean(context: Context, key: String): Boolean = readString(context, key).toBoolean()
}
