package com.obbetor.pro

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.obbetor.pro.start.allViews
import com.obbetor.pro.start.screenTexts
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** The shown view whose text is [text], or that starts with it when [prefix] is set. */
fun Activity.view(text: String, prefix: Boolean = false): TextView =
    allViews(window.decorView).filterIsInstance<TextView>()
        .firstOrNull { if (prefix) it.text.startsWith(text) else it.text.toString() == text }
        ?: throw AssertionError("No \"$text\" in ${screenTexts(window.decorView)}")

fun Activity.texts(): List<String> = screenTexts(window.decorView)

/**
 * Runs the main looper until [condition] holds, for thirty seconds at most, moving Robolectric's
 * clock on with real time so that the player's timed work on its own thread runs too.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue("condition not met in time", condition())
}
