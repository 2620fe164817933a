/*
 * Callback contract for Firebase Messaging tokens and incoming messages.
 */
package com.torrora.android.sdk.firebase

import com.google.firebase.messaging.RemoteMessage

interface HWFirebaseCallback {
    fun onNewToken(token: String?)
    /**
     * success tells whether fetching the token worked; token may be null.
     */
    fun onGetToken(success: Boolean, token: String?)
    fun onMessageReceived(message: RemoteMessage?)
}
