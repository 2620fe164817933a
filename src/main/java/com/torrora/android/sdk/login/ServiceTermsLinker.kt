/*
 * Builds the agreement sentence by appending four string resources in order (content1, terms,
 * content2, privacy) to one SpannableStringBuilder, putting a URLSpan over the two link parts as
 * each is appended.
 */
package com.torrora.android.sdk.login

import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.widget.TextView
import com.torrora.android.sdk.R

/**
 * Writes the agreement sentence with its terms and privacy parts as links to the account server's
 * `terms` and `privacy` pages.
 */
object ServiceTermsLinker {
    fun link(activity: Activity, textView: TextView?) {
        if (textView == null) return
        // A missing server address falls back to an empty prefix, so the links become the bare
        // paths "terms" and "privacy".
        val server = ManifestReader.readString(activity, "qg_server_url") ?: ""
        val text = SpannableStringBuilder(activity.getString(R.string.sdk_agreement_content1))
        appendLink(text, activity.getString(R.string.sdk_agreement_terms), server + "terms")
        text.append(activity.getString(R.string.sdk_agreement_content2))
        appendLink(text, activity.getString(R.string.sdk_agreement_privacy), server + "privacy")
        textView.text = text
        // Without LinkMovementMethod the spans are drawn but taps on them do nothing.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun appendLink(text: SpannableStringBuilder, part: String, url: String) {
        // The span must start where the part begins, so the length is taken before appending;
        // EXCLUSIVE_EXCLUSIVE keeps text appended later from joining the link.
        val start = text.length
        text.append(part)
        text.setSpan(URLSpan(url), start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
