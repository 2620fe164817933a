// Stand-in for the Kochava event API: events are logged under tag `Kochava` instead of sent.
package com.kochava.tracker.events

import android.util.Log

/** A standard event type with its fixed event name. */
interface EventTypeApi {
    fun getEventName(): String
}

/**
 * Only Purchase and Registration Complete exist here, whereas Kochava's EventType defines many
 * more standard event types.
 */
object EventType {
    @JvmField val PURCHASE: EventTypeApi = Named("Purchase")
    @JvmField val REGISTRATION_COMPLETE: EventTypeApi = Named("Registration Complete")

    private class Named(private val eventName: String) : EventTypeApi {
        override fun getEventName() = eventName
        override fun toString() = eventName
    }
}

/** An event being built; setters return the event for chaining, [send] logs it. */
interface EventApi {
    fun setName(name: String): EventApi
    fun setCustomStringValue(key: String?, value: String?): EventApi
    fun setCustomBoolValue(key: String?, value: Boolean): EventApi
    fun setCustomNumberValue(key: String?, value: Double): EventApi
    fun setPrice(price: Double): EventApi
    fun setCurrency(currency: String): EventApi
    fun setGooglePlayReceipt(data: String, signature: String): EventApi
    fun send()
}

class Event private constructor(private val eventName: String) : EventApi {
    private var label: String? = null
    private val values = LinkedHashMap<String, Any?>()
    private var receipt: Pair<String, String>? = null

    override fun setName(name: String): EventApi = apply { label = name }
    override fun setCustomStringValue(key: String?, value: String?) = put(key, value)
    override fun setCustomBoolValue(key: String?, value: Boolean) = put(key, value)
    override fun setCustomNumberValue(key: String?, value: Double) = put(key, value)
    override fun setPrice(price: Double) = put("price", price)
    override fun setCurrency(currency: String) = put("currency", currency)
    override fun setGooglePlayReceipt(data: String, signature: String): EventApi =
        apply { receipt = data to signature }

    /** Logs e.g. `send event=Purchase name=gem values={price=1.99, currency=USD} receipt={data=…, signature=…}`. */
    override fun send() {
        val line = StringBuilder("send event=").append(eventName)
        label?.let { line.append(" name=").append(it) }
        line.append(" values=").append(values)
        receipt?.let { (data, signature) ->
            line.append(" receipt={data=").append(data).append(", signature=").append(signature).append('}')
        }
        Log.i("Kochava", line.toString())
    }

    /** Values with a null key are ignored. */
    private fun put(key: String?, value: Any?): EventApi = apply { if (key != null) values[key] = value }

    companion object {
        @JvmStatic
        fun buildWithEventType(type: EventTypeApi): EventApi = Event(type.getEventName())

        @JvmStatic
        fun buildWithEventName(name: String): EventApi = Event(name)
    }
}

/** Shortcut sending of events by name. */
class Events private constructor() {
    fun send(eventName: String) {
        Log.i("Kochava", "send event=$eventName")
    }

    fun sendWithString(eventName: String, data: String) {
        Log.i("Kochava", "send event=$eventName data=$data")
    }

    companion object {
        private val instance = Events()

        @JvmStatic
        fun getInstance(): Events = instance
    }
}
