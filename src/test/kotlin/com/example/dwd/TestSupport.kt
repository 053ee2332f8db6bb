package com.example.dwd

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.example.dwd.backend.Backend
import com.example.dwd.network.RetrofitClient
import com.example.dwd.network.SignalRManager
import com.example.dwd.utils.PermissionManager
import com.example.dwd.utils.SessionManager
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import java.util.concurrent.Executor

/** What every screen test shares: the backend stand-in, a fresh session, and waiting on the app's threads. */
abstract class AppTest {

    protected val app get() = RuntimeEnvironment.getApplication()
    protected val session get() = SessionManager.getInstance(app)

    @Before
    fun startBackend() {
        Backend.start()
        // SessionManager keeps the first application it sees; each test has a new one
        SessionManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Retrofit sees a plain JVM, not Android, so it would answer on OkHttp threads; deliver on the main thread as on a device
        RetrofitClient.instance
        val retrofit = (RetrofitClient::class.java.getDeclaredField("retrofit\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>).value as Retrofit
        val main = Executor { Handler(Looper.getMainLooper()).post(it) }
        retrofit.callAdapterFactories().filter { it.javaClass.name == "retrofit2.DefaultCallAdapterFactory" }
            .forEach { f -> f.javaClass.getDeclaredField("callbackExecutor").apply { isAccessible = true }.set(f, main) }
        (Retrofit::class.java.getDeclaredField("serviceMethodCache").apply { isAccessible = true }.get(retrofit) as MutableMap<*, *>).clear()
    }

    @After
    fun dropHub() {
        SignalRManager.removeListener()
        SignalRManager.disconnectChannel()
    }

    protected fun grantAllPermissions() =
        shadowOf(app).grantPermissions(*PermissionManager.getRequiredPermissions())

    /** Runs the main looper until [done] holds, while background calls reach the backend. */
    protected fun waitFor(what: String = "condition", timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    protected fun waitForToast(text: String) = waitFor("toast '$text'") { ShadowToast.getTextOfLatestToast() == text }

    protected fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    protected fun waitForStart(activity: Activity): Intent {
        var started: Intent? = null
        waitFor("an activity start from ${activity.javaClass.simpleName}") { nextStarted(activity)?.also { started = it } != null }
        return started!!
    }

    protected inline fun <reified T : Activity> launch(intent: Intent? = null): ActivityController<T> =
        if (intent == null) Robolectric.buildActivity(T::class.java).setup()
        else Robolectric.buildActivity(T::class.java, intent).setup()

    protected fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    protected fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun hubConnected(customerGuid: String) =
        Backend.hubs.connections.values.any { it.handshaken && it.userId == customerGuid }

    protected fun tripJoined(bookingId: Int) =
        Backend.hubs.connections.values.any { "$bookingId" in it.groups }

    /** A signed-in customer as the backend stand-in knows it; returns its guid. */
    protected fun signIn(phone: String, name: String = "User"): String {
        val guid = Backend.store.addCustomer(phone, name).guid
        session.saveSession(guid, phone)
        return guid
    }
}
