/*
 * The app's start under Robolectric (see README): registers the keystore stand-in, starts the
 * stand-in servers of stubs/, launches MainActivity as Android's launcher would and prints the
 * texts that its screen shows.
 */
package com.obbetor.pro.start

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.obbetor.pro.MainActivity
import com.obbetor.pro.stubs.AndroidKeyStoreStandIn
import com.obbetor.pro.stubs.UpdateServerStandIn
import com.obbetor.pro.stubs.XtreamStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The view and every view below it, depth first. */
fun allViews(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { allViews(view.getChildAt(it)) } else emptyList()

/** What a person reads on the screen: each text, or a field's hint while it is empty. */
fun screenTexts(view: View): List<String> = allViews(view).filterIsInstance<TextView>()
    .filter { it.visibility == View.VISIBLE }
    .map { if (it.text.isEmpty() && it.hint != null) "[${it.hint}]" else it.text.toString() }

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val xtream = XtreamStandIn.start()
        println("Xtream stand-in: ${xtream.address}  (user ${xtream.username}, password ${xtream.password})")
        val updates = UpdateServerStandIn.start(versionCode = 207, versionName = "2.0.7")
        println("Update stand-in: https://${UpdateServerStandIn.HOST}  (offers 2.0.7, versionCode 207)")
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Launching ${launcher.component!!.className}")
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println(screenTexts(activity.window.decorView).joinToString("\n"))
        xtream.stop()
        updates.stop()
    }
}
