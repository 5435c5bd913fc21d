package net.quaridex.jfinalshop

import net.quaridex.jfinalshop.view.MyFragmentActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start in its host here: launches MyFragmentActivity through App, as Android does, and prints
 * the texts its first screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MyFragmentActivity::class.java).setup().get()
        Screen.idle(3000)
        println(Screen.texts(activity.window.decorView).joinToString("\n"))
    }
}
