package com.torrora.android.sdk.bean

/**
 * The signed-in user; emailAccountName is null while no email is bound.
 */
class QGUserData(
    val uid: String,
    val userName: String,
    val token: String,
    var emailAccountName: String?
)
