/*
 * Exercises the password-change screen against the test account server. The first test covers the
 * whole server path: a wrong old password is refused, success shows a dialog, and confirming it
 * logs out and opens the login screen, where only the new password works. The second covers what
 * the screen rejects before any request, the two show-password eye toggles, and the exit button.
 * JUnit makes a new instance per test, so each test starts its own server. tearDown stops that
 * server and clears the stored user and the SDK callback.
 */
package com.torrora.android.sdk.user.activity

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Looper
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.torrora.android.sdk.R
import com.torrora.android.sdk.TestSdk
import com.torrora.android.sdk.login.LoginActivity
import com.torrora.android.sdk.login.SdkCallbackRegistry
import com.torrora.android.sdk.login.SdkConfigStore
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChangePwdActivityTest {
    /**
     * Started when the instance is built, before any test body runs; tearDown must stop it before
     * the next test starts another.
     */
    private val server = TestSdk.start()

    @After
    fun tearDown() {
        server.stop()
        SdkConfigStore.setUserInfo(null)
        SdkCallbackRegistry.setSdkCallback(null)
    }

    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /** Types both passwords, submits and returns the toast text (null: none). */
    private fun ChangePwdActivity.submit(old: String, new: String): String? {
        // Clearing the toast record first means a toast from an earlier submit is never returned;
        // null means this submit showed none.
        ShadowToast.reset()
        type(R.id.et_old_pw, old)
        type(R.id.et_new_pw, new)
        findViewById<View>(R.id.bt_submit).performClick()
        // One second of main-looper time lets posted callbacks and toasts run before the toast is
        // read.
        idle()
        return ShadowToast.getTextOfLatestToast()
    }

    private fun LoginActivity.login(pwd: String) {
        // Resetting the toast count to zero means only a toast from this attempt can end the wait
        // below.
        ShadowToast.reset()
        type(R.id.et_email, "a@x.com")
        type(R.id.et_password, pwd)
        findViewById<View>(R.id.btn_login).performClick()
        // Waits for either outcome: a toast means the login was refused, and a stored user means
        // it succeeded.
        TestSdk.waitFor { ShadowToast.shownToastCount() > 0 || SdkConfigStore.getUserInfo() != null }
        idle()
    }

    @Test
    fun changesThePasswordAndSignsInAgain() {
        var loggedOut = false
        SdkCallbackRegistry.setSdkCallback(object : TestSdk.GameCallback() {
            override fun onLogout() { loggedOut = true }
        })
        TestSdk.signIn(server, "a@x.com", "old123")
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        ChangePwdActivity.launch(host)
        val a = Robolectric.buildActivity(ChangePwdActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The server answers 40002 "Wrong password" when the old password does not match, and the
        // screen stays open.
        assertEquals("Wrong password", a.submit("bad123", "new456"))
        assertFalse(a.isFinishing)
        a.submit("old123", "new456")
        // While the request runs, the latest dialog is a ProgressDialog, so the wait skips it and
        // stops only at the result dialog.
        TestSdk.waitFor { ShadowDialog.getLatestDialog().let { it != null && it !is ProgressDialog } }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(a.getString(R.string.gs_common_msg_success), shadowOf(dialog).message)
        // Confirming the success dialog logs out: the screen finishes, onLogout fires, the stored
        // user is cleared and LoginActivity is started.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(a.isFinishing && loggedOut)
        assertNull(SdkConfigStore.getUserInfo())
        val next = shadowOf(a).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        // The server now accepts only the new password, so "old123" is refused and "new456" signs
        // in.
        login.login("old123")
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        login.login("new456")
        assertEquals("a@x.com", SdkConfigStore.getUserInfo()!!.emailAccountName)
    }

    @Test
    fun checksLocallyTogglesEyesAndExits() {
        TestSdk.signIn(server, "a@x.com", "old123")
        // Built without an intent, which shows the screen needs no extras from launch.
        val a = Robolectric.buildActivity(ChangePwdActivity::class.java).setup().get()
        val invalid = a.getString(R.string.gs_common_error_password_invalid)
        // "old 12" (six characters including a space) and "new" (three characters) both get the
        // same invalid-password message.
        assertEquals(invalid, a.submit("old 12", "new456"))
        assertEquals(invalid, a.submit("old123", "new"))
        // An old and new password that are equal are refused on the device with their own message.
        assertEquals(a.getString(R.string.hw_changePassword_can_not_equal), a.submit("old123", "old123"))
        // No dialog appeared during the three attempts above, so none of them reached the request
        // stage that shows the progress dialog.
        assertNull(ShadowDialog.getLatestDialog())

        val newPw = a.findViewById<EditText>(R.id.et_new_pw)
        val oldPw = a.findViewById<EditText>(R.id.et_old_pw)
        val eye = a.findViewById<ImageView>(R.id.iv_password_eye_new)
        // Each eye toggles only its own field and swaps its icon: an open eye means plain text, a
        // closed eye means masked text.
        eye.performClick()
        assertFalse(newPw.transformationMethod is PasswordTransformationMethod)
        assertTrue(oldPw.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.hw_eye_open, shadowOf(eye.drawable).createdFromResId)
        eye.performClick()
        assertTrue(newPw.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.hw_eye_close, shadowOf(eye.drawable).createdFromResId)
        a.findViewById<View>(R.id.iv_password_eye_old).performClick()
        assertFalse(oldPw.transformationMethod is PasswordTransformationMethod)

        a.findViewById<View>(R.id.ib_exit).performClick()
        assertTrue(a.isFinishing)
    }
}
