/*
 * Forwards SDK login, registration, payment and custom events to the Kochava tracker once it has
 * been started from manifest metadata. init must run first: it checks that the Kochava classes
 * exist at runtime, reads the app GUID and debug flag through ManifestReader, sets the log level,
 * starts the tracker and only then sets the shared initialized flag. Every other method returns at
 * once while that flag is false, so calls made before init, or after an init that bailed out, are
 * dropped rather than queued. Event methods either build an Event and send it or hand a name to
 * Events directly.
 */
package com.torrora.android.sdk.login

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.Purchase
import com.kochava.tracker.Tracker
import com.kochava.tracker.events.Event
import com.kochava.tracker.events.EventApi
import com.kochava.tracker.events.EventType
import com.kochava.tracker.events.EventTypeApi
import com.kochava.tracker.events.Events
import com.kochava.tracker.log.LogLevel

/**
 * 数据统计追踪器（Kochava）
 */
object AnalyticsTracker {
    private const val KOCHAVA_APP_GUID_KEY = "kochava_app_guid"
    private const val KOCHAVA_DEBUG_KEY = "kochava_debug"
    /**
     * Set only at the end of a successful init and never reset in this object.
     */
    private var initialized: Boolean = false

    // ==================== Kochava ====================

    /**
     * 初始化 Kochava 数据统计服务
     */
    fun init(context: Context) {
        try {
            // Probing by name lets the SDK run when the Kochava library is not packaged; the early
            // return leaves initialized false, so all tracking calls become no-ops.
            Class.forName("com.kochava.tracker.Tracker")
        } catch (e: ClassNotFoundException) {
            return
        }
        val appKey = ManifestReader.readString(context, KOCHAVA_APP_GUID_KEY)
        // A null or empty GUID also aborts before the tracker is started, with the same no-op
        // result.
        if (TextUtils.isEmpty(appKey)) {
            Log.d("GSKochava", "app_guid is empty")
            return
        }
        val enableLog = ManifestReader.readBoolean(context, KOCHAVA_DEBUG_KEY)
        // TRACE when the manifest debug flag is true, otherwise INFO; the level is set before
        // start so it applies from startup onward.
        if (enableLog) {
            Tracker.getInstance().setLogLevel(LogLevel.TRACE)
        } else {
            Tracker.getInstance().setLogLevel(LogLevel.INFO)
        }
        // Passes the application context so the tracker is not tied to the calling Activity.
        Tracker.getInstance().startWithAppGuid(context.applicationContext, appKey)
        initialized = true
        Log.d("GSKochava", "init")
    }

    /**
     * 自定义事件追踪
     * @param eventType 事件类型
     * @param eventName 事件名称，可为 null
     * @param attributes 事件属性，类型可为 String、Boolean 或 Double
     */
    fun trackEvent(eventType: EventTypeApi, eventName: String?, attributes: Map<String, Any?>?) {
        if (!initialized) return
        Log.d("GSKochava", "track1 $eventType")
        val api = Event.buildWithEventType(eventType)
        if (eventName != null) {
            api.setName(eventName)
        }
        if (attributes != null) {
            // Only String, Boolean and Double values are mapped; others, including Int, Float and
            // null, are skipped, so a count of 3 must be passed as 3.0 to be recorded.
            for (entry in attributes.entries) {
                val key = entry.key
                val value = entry.value
                if (value is String) {
                    api.setCustomStringValue(key, value)
                } else if (value is Boolean) {
                    api.setCustomBoolValue(key, value)
                } else if (value is Double) {
                    api.setCustomNumberValue(key, value)
                }
            }
        }
        api.send()
    }

    /**
     * 通过事件名称追踪自定义事件
     */
    fun trackEventByName(eventName: String?) {
        if (!initialized) return
        // A null name sends nothing and logs nothing.
        eventName?.let {
            Log.d("GSKochava", "track2 $it")
            Events.getInstance().send(it)
        }
    }

    /**
     * 发送事件（携带字符串数据）
     */
    fun trackWithParams(eventName: String?, params: String) {
        if (!initialized) return
        eventName?.let {
            Log.d("GSKochava", "track3 $it")
            // params is passed through unchanged as the event's string data.
            Events.getInstance().sendWithString(it, params)
        }
    }

    /**
     * 登录成功事件
     * @param uid 用户 ID
     * @param userName 用户名
     */
    fun onLoginSuccess(uid: String, userName: String, openType: String) {
        if (!initialized) return
        Log.d("GSKochava", "loginSuccess")
        // Links both identifiers to the device; no event is sent and openType is not used.
        Tracker.getInstance().registerIdentityLink("User ID", uid)
        Tracker.getInstance().registerIdentityLink("Login", userName)
    }

    /**
     * 支付成功事件
     */
    fun onPaySuccess(
        gameOrderNo: String,
        qkOrderNo: String,
        goodsId: String,
        goodsName: String,
        price: Double,
        currency: String,
        googlePayOrder: Any?
    ) {
        if (!initialized) return
        Log.d("GSKochava", "paySuccess")
        // A Google Play receipt is attached only when the order object is a billing Purchase,
        // using its original JSON and signature; any other object or null sends the same purchase
        // event without a receipt.
        if (googlePayOrder != null) {
            if (googlePayOrder is Purchase) {
                Event.buildWithEventType(EventType.PURCHASE)
                    .setPrice(price)
                    .setName(goodsName)
                    .setCurrency(currency)
                    .setGooglePlayReceipt(googlePayOrder.originalJson, googlePayOrder.signature)
                    .send()
            } else {
                Event.buildWithEventType(EventType.PURCHASE)
                    .setPrice(price)
                    .setName(goodsName)
                    .setCurrency(currency)
                    .send()
            }
        } else {
            Event.buildWithEventType(EventType.PURCHASE)
                .setPrice(price)
                .setName(goodsName)
                .setCurrency(currency)
                .send()
        }
    }

    /**
     * 自定义属性事件
     */
    fun trackWithAttributes(eventName: String?, data: Map<String?, Any?>?) {
        if (!initialized) return
        // Logged before the null check, so a null name is logged but not sent.
        Log.d("GSKochava", "track4 $eventName")
        eventName?.let {
            val api = Event.buildWithEventName(it)
            if (data != null) {
                for (entry in data.entries) {
                    // Same type mapping as trackEvent: values that are not String, Boolean or
                    // Double are dropped.
                    when (val v = entry.value) {
                        is String -> api.setCustomStringValue(entry.key, v)
                        is Boolean -> api.setCustomBoolValue(entry.key, v)
                        is Double -> api.setCustomNumberValue(entry.key, v)
                    }
                }
            }
            api.send()
        }
    }

    fun onRegisterSuccess(uid: String, userName: String, openType: String) {
        if (!initialized) return
        // Sends a registration-complete event under a fixed name, with uid and userName as custom
        // strings.
        Event.buildWithEventType(EventType.REGISTRATION_COMPLETE)
            .setName("register_success")
            .setCustomStringValue("uid", uid)
            .setCustomStringValue("userName", userName)
            .send()
    }
}
