/*
 * Reads two boolean flags from the manifest meta-data once, in the constructor, and hands them out
 * unchanged afterwards. A missing key reads as false.
 */
package com.torrora.android.sdk

import android.content.Context
import com.torrora.android.sdk.login.ManifestReader

/**
 * Policy flags read once from the manifest meta-data; either one on hides the register screen's
 * agreement checkbox.
 */
class AppConfig(context: Context) {
    /**
     * Read here at construction; a new AppConfig is made on each SDKImpl.init.
     */
    private val servicesAndPrivacyPolicy = ManifestReader.readBoolean(context, "qg_show_services_privacy_policy")
    private val loginServicesAndPrivacyPolicy =
        ManifestReader.readBoolean(context, "qg_show_login_services_privacy_policy")

    fun showServicesAndPrivacyPolicy(): Boolean = servicesAndPrivacyPolicy

    fun showLoginServicesAndPrivacyPolicy(): Boolean = loginServicesAndPrivacyPolicy
}
