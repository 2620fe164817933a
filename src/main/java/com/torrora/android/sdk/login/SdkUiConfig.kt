/*
 * Holds whether the logo is shown, read from the manifest flag qg_show_logo on the first get() and
 * then kept for the process; the SDK context must exist by that first call.
 */
package com.torrora.android.sdk.login

import com.torrora.android.sdk.SDKImpl

/**
 * UI settings read once from the manifest meta-data.
 */
class SdkUiConfig private constructor(val isShowLogo: Boolean) {
    companion object {
        private val instance by lazy {
            SdkUiConfig(ManifestReader.readBoolean(SDKImpl.getInstance().getContext(), "qg_show_logo"))
        }

        fun get(): SdkUiConfig = instance
    }
}
