/*
 * Process-wide, in-memory holder for the signed-in user and the parsed init data, together with
 * the classes that parse the init answer. Nothing is persisted, so both are lost when the process
 * ends.
 */
package com.torrora.android.sdk.login

import com.torrora.android.sdk.bean.QGUserData
import org.json.JSONObject

/**
 * The signed-in user and the init data from the account server, kept in memory.
 */
object SdkConfigStore {
    /**
     * Set by sign-in and cleared by reLogin; the presenters change its email in place.
     */
    private var userInfo: QGUserData? = null
    private var initData: InitData? = null

    fun getUserInfo(): QGUserData? = userInfo

    fun setUserInfo(userInfo: QGUserData?) {
        this.userInfo = userInfo
    }

    fun getInitData(): InitData? = initData

    fun setInitData(initData: InitData?) {
        this.initData = initData
    }
}

/**
 * productConfig is null when the answer had none.
 */
class InitData(val productConfig: ProductConfig?) {
    companion object {
        /** Parses the `data` of the init answer. */
        fun fromJson(data: JSONObject): InitData {
            // A missing productConfig gives null config, missing flags read as false through
            // optBoolean, and a missing regInvite gives null.
            val config = data.optJSONObject("productConfig") ?: return InitData(null)
            val invite = config.optJSONObject("regInvite")?.let { RegInvite(it.optBoolean("isOpen")) }
            return InitData(
                ProductConfig(config.optBoolean("regMailVerify"), config.optBoolean("closeBdMailVerify"), invite)
            )
        }
    }
}

/**
 * regMailVerify: registering needs an email code; closeBdMailVerify: binding an email needs none.
 */
class ProductConfig(val regMailVerify: Boolean, val closeBdMailVerify: Boolean, val regInvite: RegInvite?)

/**
 * isOpen is false when the key is absent.
 */
class RegInvite(val isOpen: Boolean)
