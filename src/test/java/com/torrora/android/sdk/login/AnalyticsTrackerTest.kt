/*
 * Drives AnalyticsTracker directly and reads what it sends from the log lines it writes under the
 * Kochava tag, with the tracker's static started flag reset before each test.
 */
package com.torrora.android.sdk.login

import com.android.billingclient.api.Purchase
import com.kochava.tracker.events.EventType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AnalyticsTrackerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the live manifest meta-data Bundle, so edits to it change what init reads and must
     * be undone at the end of the test.
     */
    private val metaData = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData

    @Before
    fun setUp() {
        // init only ever switches tracking on; each test starts from a tracker that was never started.
        AnalyticsTracker::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        ShadowLog.clear()
    }

    private fun sent(): List<String> = ShadowLog.getLogsForTag("Kochava").map { it.msg }

    @Test
    fun sendsWhatTheGameTracks() {
        AnalyticsTracker.init(app)
        // The debug meta-data flag in the test manifest yields TRACE; the guid is whatever the
        // manifest holds.
        assertEquals("start appGuid=kotorrora-sdk-demo logLevel=TRACE", sent().last())
        ShadowLog.clear()

        // Only the String, Boolean and Double values appear in the expected event; the Int 10 is
        // left out.
        AnalyticsTracker.trackEvent(EventType.PURCHASE, "gem", mapOf("s" to "x", "b" to true, "d" to 1.5, "i" to 10))
        // The null event name sends nothing, and the same holds for the null name with attributes
        // below.
        AnalyticsTracker.trackEventByName(null)
        AnalyticsTracker.trackEventByName("level_up")
        AnalyticsTracker.trackWithParams("quest", "q1")
        AnalyticsTracker.trackWithAttributes(null, mapOf("k" to "v"))
        AnalyticsTracker.trackWithAttributes("shop", mapOf("k" to "v"))
        // A real Purchase adds a receipt built from its JSON and signature; the second call passes
        // a plain string and gets the same event without one.
        val purchase = Purchase("{\"orderId\":\"GPA.1\"}", "sig")
        AnalyticsTracker.onPaySuccess("g1", "q1", "p1", "Gems", 1.99, "USD", purchase)
        AnalyticsTracker.onPaySuccess("g1", "q1", "p1", "Gems", 1.99, "USD", "not a purchase")
        assertEquals(
            listOf(
                "send event=Purchase name=gem values={s=x, b=true, d=1.5}",
                "send event=level_up",
                "send event=quest data=q1",
                "send event=shop values={k=v}",
                "send event=Purchase name=Gems values={price=1.99, currency=USD} " +
                    "receipt={data={\"orderId\":\"GPA.1\"}, signature=sig}",
                "send event=Purchase name=Gems values={price=1.99, currency=USD}"
            ),
            sent()
        )
    }

    @Test
    fun logLevelAndMissingGuid() {
        val saved = metaData.getString("kochava_app_guid")
        try {
            // With kochava_debug false, init starts at INFO level instead of TRACE.
            metaData.putBoolean("kochava_debug", false)
            AnalyticsTracker.init(app)
            assertEquals("start appGuid=$saved logLevel=INFO", sent().last())

            // Calling setUp again resets the started flag and the log, so init runs a second time
            // from scratch.
            setUp()
            metaData.remove("kochava_app_guid")
            // Without a guid, init does not start the tracker, so neither the event nor the
            // registration below produces any log line.
            AnalyticsTracker.init(app)
            AnalyticsTracker.trackEventByName("level_up")
            AnalyticsTracker.onRegisterSuccess("1", "u", "email")
            assertTrue(sent().isEmpty())
        } finally {
            // Both keys are put back, since the Bundle is shared with the other tests in the run.
            metaData.putString("kochava_app_guid", saved)
            metaData.putBoolean("kochava_debug", true)
        }
    }
}
