/*
 * Covers LoginActivity end to end under Robolectric: each test starts the account server with the
 * flags it needs, opens the activity with a chosen list of saved accounts, fills in the login form
 * or the register fragment and checks the tips, toasts and dialog it shows. The helpers share
 * mutable state: root is the view that v() searches, a is the current activity and got is the user
 * the game callback received. A successful sign-in is checked through the success dialog, the
 * delayed hand-off to the game, the stored session, the login history and the tracker log.
 */
package com.torrora.android.sdk.login

import accountserver.AccountServer
import android.os.Bundle
import android.os.Looper.getMainLooper
import android.text.Spanned
import android.text.method.PasswordTransformationMethod
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.torrora.android.sdk.R
import com.torrora.android.sdk.TestSdk
import com.torrora.android.sdk.bean.QGUserData
import com.torrora.android.sdk.model.QGUserHolder
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast.getTextOfLatestToast
import org.robolectric.shadows.ShadowToast.shownToastCount
import java.time.Duration

/** The login job and the register job in its RegisterFragment. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Null until start runs; the tear-down stops whatever server is current.
     */
    private var server: AccountServer? = null
    /**
     * Every activity built is remembered, so the tear-down closes even those replaced by a later
     * open().
     */
    private val opened = mutableListOf<ActivityController<LoginActivity>>()
    private lateinit var a: LoginActivity
    private lateinit var root: View
    private var got: QGUserData? = null

    @After
    fun tearDown() {
        opened.forEach { it.close() }
        server?.stop()
        SdkCallbackRegistry.setSdkCallback(null)
        SdkConfigStore.setUserInfo(null)
    }

    /**
     * Stops any earlier server first, so a test can restart it with different flags.
     */
    private fun start(config: AccountServer.() -> Unit = {}) {
        server?.stop()
        server = TestSdk.start(config)
    }

    private fun open(vararg saved: String) {
        // Clears the saved history first, so only the accounts passed here are present.
        LoginPrefs.lastLoginInfo.historyAccount.forEach(LoginPrefs::removeHistoryAccount)
        // The accounts are added in reverse because each add puts its email at index 0; open("a",
        // "bad", "c") adds c, bad, a and leaves the history as a, bad, c.
        saved.reversed().forEach(LoginPrefs::addHistoryAccount)
        a = Robolectric.buildActivity(LoginActivity::class.java).also { opened += it }.setup().get()
        root = a.window.decorView
        got = null
        // Registered after setup and reset to null, so got reflects only this activity's sign-in.
        SdkCallbackRegistry.setSdkCallback(object : TestSdk.GameCallback() {
            override fun onLoginFinished(userData: QGUserData?, holder: QGUserHolder?) { got = userData }
        })
    }

    private fun openRegister() {
        a.findViewById<View>(R.id.tv_register).performClick()
        // idle(0) runs the pending fragment transaction; only then can the fragment's view be
        // found and made the root for v().
        idle(0)
        root = a.supportFragmentManager.findFragmentById(R.id.fl_container)!!.requireView()
    }

    private fun <T : View> v(id: Int): T = root.findViewById(id)
    private fun click(id: Int) = v<View>(id).performClick()
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun shown(id: Int) = v<View>(id).visibility == View.VISIBLE
    /**
     * Advances the paused main looper's clock by s seconds, running anything that falls due within
     * that time.
     */
    private fun idle(s: Long = 1) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(s))
    /**
     * Counts the toasts before the action and waits for a newer one, so a toast left over from
     * earlier is never taken as the answer.
     */
    private fun toastOf(action: () -> Unit): String {
        val n = shownToastCount()
        action()
        TestSdk.waitFor { shownToastCount() > n }
        return getTextOfLatestToast()
    }

    /** Fills the shown form (login, or register once it is open) and submits it. */
    private fun submit(email: String, pw: String = "secret1", code: String? = null) {
        v<EditText>(R.id.et_email).setText(email)
        v<EditText>(R.id.et_password).setText(pw)
        code?.let { v<EditText>(R.id.et_code).setText(it) }
        // Lets the main looper run for a second after the fields change, before the click.
        idle()
        // When root is still the window's decor view the login form is showing; otherwise it is
        // the register fragment.
        click(if (root === a.window.decorView) R.id.btn_login else R.id.btn_submit)
    }

    /** The success dialog shows the name, closes after a second, then the game gets the user. */
    private fun signedIn(email: String): QGUserData {
        // The success dialog opens first; the game must not have the user yet.
        TestSdk.waitFor { getLatestDialog()?.isShowing == true }
        assertNull(got)
        val name = getLatestDialog().findViewById<TextView>(R.id.tv_userName).text.toString()
        // One second later the dialog has closed, the activity is finishing and the game has
        // received the user.
        idle()
        assertTrue(a.isFinishing)
        assertEquals(listOf(name, email), listOf(got!!.userName, got!!.emailAccountName))
        // The user handed to the game is the same object stored as the session.
        assertSame(got, SdkConfigStore.getUserInfo())
        assertEquals(email, LoginPrefs.lastLoginInfo.historyAccount[0])
        return got!!
    }

    private fun kochava() = ShadowLog.getLogsForTag("Kochava").map { it.msg }

    @Test
    fun loginSignsInAndHandsTheUserToTheGame() {
        start()
        open("old@b.com")
        val u = server!!.addAccount("a@b.com", "secret1")
        submit("a@b.com")
        // The uid and token come from the server's account, not from anything typed.
        assertEquals(listOf(u["uid"], u["token"]), signedIn("a@b.com").run { listOf(uid, token) })
        // The signed-in email goes in front of the older saved account.
        assertEquals(listOf("a@b.com", "old@b.com"), LoginPrefs.lastLoginInfo.historyAccount)
        assertTrue(kochava().containsAll(listOf("identityLink User ID=${u["uid"]}", "identityLink Login=${u["userName"]}")))
    }

    @Test
    fun badInputShowsTipsAndWrongPasswordTheServersMessage() {
        start()
        open()
        server!!.addAccount("a@b.com", "abc")
        // Empty fields give the empty-email tip, the alert icon and the error background.
        submit("", "")
        assertEquals(a.getString(R.string.gs_common_error_email_empty), text(R.id.tv_tips_email))
        assertTrue(shown(R.id.iv_email_alert))
        assertEquals(R.drawable.hw_inputbox_bg_error, shadowOf(v<View>(R.id.ll_email).background).createdFromResId)
        // "a@b" has no domain dot, so the invalid-email tip shows.
        submit("a@b", "")
        assertEquals(a.getString(R.string.gs_common_error_email_invalid), text(R.id.tv_tips_email))
        // With a valid email the email alert clears, while the three-letter password gets the
        // invalid-password tip.
        submit("a@b.com", "abc")
        assertFalse(shown(R.id.iv_email_alert))
        assertEquals(a.getString(R.string.gs_common_error_password_invalid), text(R.id.tv_tips_password))
        // Waits and runs the looper to show that none of the rejected submits opened a dialog.
        Thread.sleep(300)
        idle(0)
        assertNull(getLatestDialog())
        // A well-formed but wrong password reaches the server, and its message becomes the toast;
        // nothing is stored.
        assertEquals("Wrong password", toastOf { submit("a@b.com", "abcdef") })
        assertNull(got ?: SdkConfigStore.getUserInfo())
        val pw = v<EditText>(R.id.et_password)
        // The eye icon switches between plain and masked text each time it is tapped.
        click(R.id.iv_password_eye)
        assertNotSame(PasswordTransformationMethod.getInstance(), pw.transformationMethod)
        click(R.id.iv_password_eye)
        assertSame(PasswordTransformationMethod.getInstance(), pw.transformationMethod)
        click(R.id.iv_email_clear)
        click(R.id.iv_password_clear)
        assertEquals("", text(R.id.et_email) + pw.text)
    }

    @Test
    fun longNamesAreCutInTheSuccessDialog() {
        start()
        open()
        // A 15-character name is shown with "..." appended.
        LoginSuccessDialog.newInstance("123456789012345").show(a.supportFragmentManager, "t")
        idle(0)
        assertEquals("123456789012345...", getLatestDialog().findViewById<TextView>(R.id.tv_userName).text)
    }

    @Test
    fun savedAccountsArePrefilledAndOfferedInTheDropdown() {
        start()
        // "bad" is not a valid email: the field is prefilled with the first entry and the dropdown
        // lists only the two valid ones.
        open("a@b.com", "bad", "c@d.com")
        assertEquals("a@b.com", text(R.id.et_email))
        val popup = { shadowOf(getApplication()).latestPopupWindow }
        val rows = { (popup().contentView as ViewGroup).getChildAt(0) as ViewGroup }
        fun row(i: Int, id: Int) = rows().getChildAt(i).findViewById<View>(id)
        click(R.id.fl_email_more)
        assertEquals(listOf("a@b.com", "c@d.com"), (0..1).map { (row(it, R.id.qg_txt_login_item) as TextView).text.toString() })
        // Choosing a row fills the field and closes the popup.
        row(1, R.id.qg_txt_login_item).performClick()
        assertEquals("c@d.com", text(R.id.et_email))
        assertFalse(popup().isShowing)
        click(R.id.fl_email_more)
        // Deleting a row updates the history but keeps the popup open while valid entries remain.
        row(0, R.id.qg_img_login_info_delete).performClick()
        assertEquals(listOf(1, true), listOf(rows().childCount, popup().isShowing))
        assertEquals(listOf("bad", "c@d.com"), LoginPrefs.lastLoginInfo.historyAccount)
        // Deleting the last valid entry closes the popup and hides the arrow, while "bad" stays in
        // the history.
        row(0, R.id.qg_img_login_info_delete).performClick()
        assertFalse(popup().isShowing || shown(R.id.iv_email_more))
        assertEquals(listOf("bad"), LoginPrefs.lastLoginInfo.historyAccount)
        // A single saved account is prefilled, but no dropdown is offered.
        open("c@d.com")
        assertEquals("c@d.com", text(R.id.et_email))
        assertFalse(shown(R.id.fl_email_more))
        open()
        assertEquals("", text(R.id.et_email))
    }

    @Test
    fun registerWithEmailCodeSignsIn() {
        // With email verification on the form needs a code; the invite flag stays off, so the
        // referral field is hidden.
        start { regMailVerify = true }
        open()
        openRegister()
        assertFalse(shown(R.id.ll_referral_code))
        click(R.id.cb_agree)
        v<EditText>(R.id.et_email).setText("n@b.com")
        click(R.id.btn_send_code)
        // Sending the code disables the button and starts its 60-second countdown label.
        TestSdk.waitFor { !v<View>(R.id.btn_send_code).isEnabled && text(R.id.btn_send_code) == "60s" }
        // The code is the one the server issued for this email with type 1, the register code.
        submit("n@b.com", code = server!!.codeFor("n@b.com", 1))
        val u = signedIn("n@b.com")
        // The hidden referral field still sends an empty string, not a missing value.
        assertEquals("", server!!.referralCodeOf("n@b.com"))
        assertTrue("send event=Registration Complete name=register_success values={uid=${u.uid}, userName=${u.userName}}" in kochava())
    }

    @Test
    fun registerNeedsAgreementAndTheRightCode() {
        start { regMailVerify = true }
        server!!.addAccount("t@b.com", "secret1")
        open()
        openRegister()
        // Submitting before ticking the agreement only shows the agreement toast.
        assertEquals(a.getString(R.string.sdk_agreement_content3), toastOf { submit("n@b.com", code = "123456") })
        val terms = v<TextView>(R.id.tv_user_agreement).text as Spanned
        assertEquals("I have read and agree to the Terms of Service and Privacy Policy", terms.toString())
        // Both spans point at the server address from the manifest, followed by terms and privacy.
        assertEquals(listOf("terms", "privacy").map { "http://127.0.0.1:18765/$it" },
            terms.getSpans(0, terms.length, URLSpan::class.java).map { it.url })
        click(R.id.cb_agree)
        // Exiting removes the register fragment from the container.
        click(R.id.ib_exit)
        idle(0)
        assertNull(a.supportFragmentManager.findFragmentById(R.id.fl_container))
        openRegister()
        // The agreement tick is still set on reopening, while all three fields come back empty.
        assertTrue(v<android.widget.CheckBox>(R.id.cb_agree).isChecked)
        assertEquals("", text(R.id.et_email) + text(R.id.et_password) + text(R.id.et_code))
        v<EditText>(R.id.et_email).setText("t@b.com")
        // Asking for a code for a registered email shows the server's message and puts the button
        // straight back to its enabled "Send code" state.
        assertEquals("Email already registered", toastOf { click(R.id.btn_send_code) })
        assertEquals(listOf(true, "Send code"), listOf(v<View>(R.id.btn_send_code).isEnabled, text(R.id.btn_send_code)))
        assertEquals("Invalid verification code", toastOf { submit("n@b.com", code = "123456") })
        // A wrong code creates no account, so the server has no referral record for that email.
        assertNull(server!!.referralCodeOf("n@b.com"))
    }

    @Test
    fun policyFlagHidesAgreementNoCodeAndOpenInviteSendsReferral() {
        val meta = shadowOf(getApplication().packageManager)
            .getInternalMutablePackageInfo(getApplication().packageName).applicationInfo!!.metaData
        val saved = Bundle(meta)
        // Each of the two keys on its own must give the same result, so the loop runs the whole
        // sign-up once per key.
        for (key in listOf("qg_show_services_privacy_policy", "qg_show_login_services_privacy_policy")) {
            meta.putString(key, "true")
            try {
                start { regInviteOpen = true }
            } finally {
                // The meta-data is restored right after start, yet the form below still hides the
                // agreement, so the flag is read during SDK init.
                meta.putAll(saved)
            }
            open()
            openRegister()
            // Email verification is off by default, so the code row is hidden along with the
            // agreement.
            assertFalse(shown(R.id.cb_agree) || shown(R.id.tv_user_agreement) || shown(R.id.ll_code))
            v<EditText>(R.id.et_referral_code).setText("R-$key")
            submit("$key@b.com")
            signedIn("$key@b.com")
            // With invites open, the typed referral code reaches the server.
            assertEquals("R-$key", server!!.referralCodeOf("$key@b.com"))
        }
    }
}
