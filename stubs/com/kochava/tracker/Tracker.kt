// Stand-in for the Kochava tracker entry point: logs what it is asked to do, no network.
package com.kochava.tracker

import android.content.Context
import android.util.Log
import com.kochava.tracker.log.LogLevel

/** Single tracker instance; every call is logged under tag `Kochava`. */
class Tracker private constructor() {
    private var level = LogLevel.INFO

    fun setLogLevel(level: LogLevel) {
        this.level = level
        Log.i(TAG, "logLevel=$level")
    }

    /**
     * Here the context is ignored and nothing starts; the Kochava SDK's startWithAppGuid starts
     * the tracker, which then collects and sends install data.
     */
    fun startWithAppGuid(context: Context, appGuid: String?) {
        Log.i(TAG, "start appGuid=$appGuid logLevel=$level")
    }

    fun registerIdentityLink(name: String, value: String) {
        Log.i(TAG, "identityLink $name=$value")
    }

    companion object {
        internal const val TAG = "Kochava"
        private val instance = Tracker()

        @JvmStatic
        fun getInstance(): Tracker = instance
    }
}
