/*
 * Both steps are fragments placed in the window's content area: the activity starts with the
 * verify fragment, and a fragment calls goToNextStep(2, email, code) to swap in the bind fragment.
 * The back press is offered to the shown fragment before the activity's default handling.
 */
package com.torrora.android.sdk.user.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.torrora.android.sdk.login.BaseMvpFragment
import com.torrora.android.sdk.login.EmailBindChangeFragment
import com.torrora.android.sdk.login.EmailBindChangeTwoFragment

/**
 * Changes the bound email in two steps: step 1 verifies the current email, step 2 binds the new
 * one.
 */
class EmailBindChangeActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores whichever step was shown; adding step 1
        // again would throw away step 2.
        if (savedInstanceState == null) {
            show(EmailBindChangeFragment())
        }
    }

    /** email is the step-1 email and code its verified code; step 2 needs both. */
    fun goToNextStep(step: Int, email: String?, code: String?) {
        // Any step other than 2 is ignored.
        if (step == 2) {
            show(EmailBindChangeTwoFragment.newInstance(email, code))
        }
    }

    private fun show(fragment: Fragment) {
        // replace keeps one step on screen, and with no back stack entry, back from step 2 does
        // not return to step 1.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }

    override fun onBackPressed() {
        val shown = supportFragmentManager.findFragmentById(android.R.id.content) as? BaseMvpFragment<*, *>
        // If no fragment is shown, the fragment is not a BaseMvpFragment, or it returns false, the
        // default back handling runs.
        if (shown?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }

    companion object {
        @JvmStatic
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, EmailBindChangeActivity::class.java))
        }
    }
}
