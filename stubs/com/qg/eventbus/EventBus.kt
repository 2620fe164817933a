// Stand-in: the real greenrobot EventBus, exposed under the package name the SDK imports.
package com.qg.eventbus

typealias Subscribe = org.greenrobot.eventbus.Subscribe
typealias ThreadMode = org.greenrobot.eventbus.ThreadMode
typealias EventBus = org.greenrobot.eventbus.EventBus
