/*
 * Process-wide singleton the game calls first. init keeps the application context, reads the
 * manifest flags into AppConfig, starts analytics and UserAccountManager, then asks the server for
 * init data. That data is parsed into SdkConfigStore before the game's SDKCallback hears of it.
 * getContext and getAppConfig throw until init has run, and LoginPrefs relies on getContext.
 */
package com.torrora.android.sdk

import android.app.Activity
import android.content.Context
import com.torrora.android.sdk.login.AnalyticsTracker
import com.torrora.android.sdk.login.ApiCallback
import com.torrora.android.sdk.login.ApiError
import com.torrora.android.sdk.login.InitData
import com.torrora.android.sdk.login.LoginActivity
import com.torrora.android.sdk.login.SdkCallbackRegistry
import com.torrora.android.sdk.login.SdkConfigStore
import com.torrora.android.sdk.login.UserAccountManager
import org.json.JSONObject

/**
 * The SDK's entry point for the game: init against the account server, the application context
 * and the manifest settings, and re-login.
 */
class SDKImpl private constructor() {
    private var context: Context? = null
    private var appConfig: AppConfig? = null

    /**
     * Asks the account server for the init data; the result reaches the game through
     * SDKCallback.onInitFinished on the main thread.
     */
    fun init(context: Context) {
        // The application context is kept so that a short-lived activity passed in is not held.
        this.context = context.applicationContext
        appConfig = AppConfig(context)
        AnalyticsTracker.init(context)
        UserAccountManager.init()
        UserAccountManager.requestInitData(object : ApiCallback<JSONObject>() {
            override fun onSuccess(result: JSONObject) {
                // Stored before onInitFinished, so the game can read the init data from within the
                // callback.
                SdkConfigStore.setInitData(InitData.fromJson(result))
                SdkCallbackRegistry.getSdkCallback().onInitFinished(true, "")
            }

            override fun onFailed(error: ApiError) {
                // A null message becomes empty because the callback takes a non-null String.
                SdkCallbackRegistry.getSdkCallback().onInitFinished(false, error.getErrorMsg() ?: "")
            }
        })
    }

    /** The application context; init must have run. */
    fun getContext(): Context = context!!

    /**
     * Throws NullPointerException if init has not run.
     */
    fun getAppConfig(): AppConfig = appConfig!!

    /** Signs the current user out, tells the game, and opens the login screen again. */
    fun reLogin(activity: Activity) {
        // Cleared first, so that onLogout already sees no signed-in user.
        SdkConfigStore.setUserInfo(null)
        SdkCallbackRegistry.getSdkCallback().onLogout()
        LoginActivity.launch(activity)
    }

    companion object {
        /**
         * Created once, when the class is first used.
         */
        private val instance = SDKImpl()

        @JvmStatic
        fun getInstance(): SDKImpl = instance
    }
}
