/*
 * Carries a login state code and an optional message; 1 marks success.
 */
package com.torrora.android.sdk.model

/**
 * The login state handed to the game with onLoginFinished.
 */
class QGUserHolder(val stateCode: Int, val msg: String?) {
    companion object {
        const val LOGIN_SUCCESS = 1
    }
}
