/*
 * Shows InviteCodeFragment full screen and acts as its InviteCodeHost. submitInviteCode sends the
 * code through UserAccountManager and posts the outcome on the EventBus instead of calling the
 * fragment, which receives it while started. Back is offered to the shown fragment first.
 */
package com.torrora.android.sdk.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Hosts InviteCodeFragment and submits the code it is given; the result goes back to the
 * fragment as an EmailCodeEvent with action `action.active_invite_code`.
 */
class InviteCodeActivity : FragmentActivity(), InviteCodeHost {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation; after recreation the FragmentManager restores the fragment, and
        // replacing it would discard the restored one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, InviteCodeFragment()).commit()
        }
    }

    override fun submitInviteCode(code: String) {
        UserAccountManager.activeInviteCode(code, object : ApiCallback<JSONObject>() {
            override fun onSuccess(result: JSONObject) {
                // Success carries no message; failure leaves success false and carries the server
                // message, which may be null.
                EventBus.getDefault().post(EmailCodeEvent(action = ACTION_ACTIVE_INVITE_CODE, success = true))
            }

            override fun onFailed(error: ApiError) {
                EventBus.getDefault().post(EmailCodeEvent(action = ACTION_ACTIVE_INVITE_CODE, message = error.getErrorMsg()))
            }
        })
    }

    override fun closeInviteCode() {
        finish()
    }

    override fun onBackPressed() {
        // With no fragment, or one that is not a BaseFragment, back falls through to the default.
        val shown = supportFragmentManager.findFragmentById(android.R.id.content) as? BaseFragment
        if (shown?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    companion object {
        private const val ACTION_ACTIVE_INVITE_CODE = "action.active_invite_code"

        @JvmStatic
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, InviteCodeActivity::class.java))
        }
    }
}
