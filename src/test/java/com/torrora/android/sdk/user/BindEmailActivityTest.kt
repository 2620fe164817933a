/*
 * Drives the bind-email screen against the in-process account server. open() starts the server,
 * signs in, registers a bind callback that records its result, and launches the screen from a
 * plain host activity. Each test then types into the fields and clicks buttons. It checks the
 * outcome through the recorded callback value (1 bound, -1 refused, 0 cancelled), the activity
 * result, toasts, dialogs and the stored user. end() stops the server and resets the global
 * callback registry and stored user, because that state outlives the activity and would leak into
 * the next test.
 */
package com.torrora.android.sdk.user

import accountserver.AccountServer
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.torrora.android.sdk.QuickGameManager.QGUserBindCallback
import com.torrora.android.sdk.R
import com.torrora.android.sdk.TestSdk
import com.torrora.android.sdk.login.*
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BindEmailActivityTest {
    /**
     * Assigned only in open(), so every test must call open() first; otherwise end() throws when
     * it touches the uninitialised property.
     */
    private lateinit var server: AccountServer
    private lateinit var a: BindEmailActivity
    /**
     * Last value handed to the bind callback; it stays null until the screen reports.
     */
    private var result: Int? = null

    @After
    fun end() {
        server.stop()
        // The registry is static, so a fresh do-nothing callback replaces the one that wrote into
        // this test instance.
        SdkCallbackRegistry.setUserBindCallback(QGUserBindCallback())
        SdkCallbackRegistry.setBindFailedListener(null)
        SdkConfigStore.setUserInfo(null)
    }

    private fun open(noCode: Boolean = false) {
        // With closeBdMailVerify set, the server's bindEmail skips the code check, and the screen
        // is expected to hide the code row.
        server = TestSdk.start { closeBdMailVerify = noCode }
        TestSdk.signIn(server, null, null)
        SdkCallbackRegistry.setUserBindCallback(object : QGUserBindCallback() {
            // The qualifier is needed because the parameter named result shadows the field of the
            // same name.
            override fun onBindResult(result: Int) { this@BindEmailActivityTest.result = result }
        })
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        BindEmailActivity.launch(host)
        val started = shadowOf(host).nextStartedActivityForResult
        // The launch must go through startActivityForResult with request code 507. The screen is
        // then built from that exact intent, so any extras set by launch reach it.
        assertEquals(507, started.requestCode)
        a = Robolectric.buildActivity(BindEmailActivity::class.java, started.intent).setup().get()
    }

    /**
     * EditText and Button both extend TextView, so this one lookup serves both the input fields
     * and the buttons.
     */
    private fun v(id: Int) = a.findViewById<TextView>(id)

    /**
     * A null code clears the field, as TextView.setText(null) shows empty text. The password is
     * always "secret1", which the first test later uses to log in.
     */
    private fun type(email: String, code: String?) {
        v(R.id.et_email).text = email
        v(R.id.et_code).text = code
        v(R.id.et_password).text = "secret1"
    }

    /**
     * Only the newest toast is compared, so an earlier toast with the same text does not satisfy a
     * later wait.
     */
    private fun toast(text: String) = TestSdk.waitFor { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Advances the main looper's clock by s seconds and runs everything that falls due, which
     * moves the resend countdown forward.
     */
    private fun idle(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))

    private fun dialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog())

    @Test
    fun bindsTheEmailWithTheSentCode() {
        open()
        val send = v(R.id.btn_send_code)
        // The code field is empty because sending a code needs only the email.
        type("new@mail.com", "")
        send.performClick()
        // The button turning disabled marks both the successful request and the start of the
        // resend countdown.
        TestSdk.waitFor { !send.isEnabled }
        assertEquals(a.getString(R.string.gs_common_msg_send_code_successful), dialog().message)
        // Worked timing: after 59 seconds the button is still disabled; after 61 seconds in total
        // it is enabled again, so the wait lasts about 60 seconds.
        idle(59)
        assertFalse(send.isEnabled)
        idle(2)
        assertTrue(send.isEnabled)
        // Type 2 is the code the server issues for binding a new email.
        v(R.id.et_code).text = server.codeFor("new@mail.com", 2)
        v(R.id.btn_submit).performClick()
        TestSdk.waitFor { a.isFinishing }
        assertEquals(a.getString(R.string.sdk_bind_success), ShadowToast.getTextOfLatestToast())
        assertEquals(1, result)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val user = SdkConfigStore.getUserInfo()!!
        assertEquals("new@mail.com", user.emailAccountName)
        var uid: String? = null
        // A login with the new email and the password typed earlier returns the same uid. This
        // shows the bind stored both the email and the password on the signed-in account.
        UserAccountManager.login("new@mail.com", "secret1", object : ApiCallback<JSONObject>() {
            override fun onSuccess(result: JSONObject) { uid = result.getString("uid") }
            override fun onFailed(error: ApiError) {}
        })
        TestSdk.waitFor { uid != null }
        assertEquals(user.uid, uid)
    }

    @Test
    fun refusalsKeepTheScreenOpenAndExitCancels() {
        open()
        // Binds the email to another account, so the server refuses both the code request and the
        // bind with code 40045.
        server.addAccount("taken@mail.com", "secret2")
        var failed: String? = null
        SdkCallbackRegistry.setBindFailedListener { code, msg -> failed = "$code $msg" }
        val taken = "This email is already bound to another account"
        // "bad@" is rejected on the device: it gets the invalid-email toast, and no code is ever
        // issued for it.
        type("bad@", "123456")
        v(R.id.btn_send_code).performClick()
        toast(a.getString(R.string.gs_common_error_email_invalid))
        v(R.id.et_email).text = "taken@mail.com"
        v(R.id.btn_send_code).performClick()
        toast(taken)
        assertNull(server.codeFor("bad@", 2))
        // The field now holds the taken email. The server checks for a bound email before it
        // checks the code, so the never-issued 123456 still yields 40045, not an invalid-code
        // error.
        v(R.id.btn_submit).performClick()
        TestSdk.waitFor { failed != null }
        assertEquals("40045 $taken", failed)
        assertEquals(-1, result)
        assertEquals(a.getString(R.string.gs_common_title_warning), dialog().title)
        assertEquals(a.getString(R.string.hw_accountCenter_email_band), dialog().message)
        v(R.id.et_email).text = "free@mail.com"
        idle(1)
        v(R.id.btn_submit).performClick()
        // The free email passes the bound check, but 123456 was never issued for it, so the server
        // answers 40004 and the screen stays open.
        toast("Invalid verification code")
        assertFalse(a.isFinishing)
        // The exit button reports 0 to the callback, sets RESULT_CANCELED and closes the screen.
        a.findViewById<View>(R.id.ib_exit).performClick()
        assertEquals(0, result)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)
    }

    @Test
    fun closeBdMailVerifyBindsWithNoCode() {
        open(noCode = true)
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_code).visibility)
        // With the code row gone, forward focus jumps straight from the email field to the
        // password field.
        assertEquals(v(R.id.et_password), v(R.id.et_email).focusSearch(View.FOCUS_FORWARD))
        type("new@mail.com", null)
        v(R.id.btn_submit).performClick()
        TestSdk.waitFor { a.isFinishing }
        assertEquals(1, result)
    }
}
