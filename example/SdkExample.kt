/*
 * Drives the SDK the way a game would, inside a Robolectric test: it starts a local AccountServer,
 * registers an SDKCallback, calls init and pumps the main looper until onInitFinished sets
 * initDone. It then builds LoginActivity and prints every visible text view in its window. The
 * callback must be registered before init, because init reports only through it, and the server
 * must be running before init asks it for data.
 */
import accountserver.AccountServer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.torrora.android.sdk.QuickGameManager
import com.torrora.android.sdk.SDKImpl
import com.torrora.android.sdk.bean.QGUserData
import com.torrora.android.sdk.login.LoginActivity
import com.torrora.android.sdk.login.SdkCallbackRegistry
import com.torrora.android.sdk.model.QGUserHolder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the game's part: starts the account-server stand-in, initialises the SDK, opens the login
 * screen and prints what it shows. Run with `mvn test -Dtest=SdkExample`.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    @Test
    fun run() {
        val server = AccountServer().apply { regMailVerify = true; regInviteOpen = true }
        server.start()
        var initDone = false
        SdkCallbackRegistry.setSdkCallback(object : QuickGameManager.SDKCallback {
            override fun onLoginFinished(userData: QGUserData?, holder: QGUserHolder?) =
                println("game: onLoginFinished ${userData?.userName}")

            override fun onGooglePlaySub(sku: String?, orderId: String?, isSuccess: Boolean, isAcknowledged: Boolean) =
                println("game: onGooglePlaySub $sku")

            override fun onInitFinished(success: Boolean, error: String) {
                println("game: onInitFinished success=$success error=$error")
                initDone = true
            }

            override fun onLogout() = println("game: onLogout")
        })
        SDKImpl.getInstance().init(RuntimeEnvironment.getApplication())
        // Init answers on the main looper, which Robolectric keeps paused, so idle() is what lets
        // onInitFinished run; without it this loop never ends. A failed init also sets initDone,
        // so the loop ends either way.
        while (!initDone) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // setup() runs create, start and resume, so the layout and its views exist before they are
        // printed.
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        println("LoginActivity shows:")
        printViews(activity.window.decorView)
        server.stop()
    }

    /**
     * Depth-first walk: an invisible view is skipped together with all its children. A view with
     * no id prints an empty name, and an EditText also prints its hint.
     */
    private fun printViews(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val name = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
            val hint = if (view is EditText) " hint=\"${view.hint}\"" else ""
            println("  ${view.javaClass.simpleName} $name text=\"${view.text}\"$hint")
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) printViews(view.getChildAt(i))
        }
    }
}
