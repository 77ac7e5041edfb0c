package jp.belsatec.android.game.nikakudori

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.gms.ads.AdView
import jp.belsatec.android.game.nikakudori.fragment.MenuFragment
import jp.belsatec.android.game.nikakudori.fragment.SplashFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsSplashThenMenu() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch)
        val activity = controller.get()
        var splashText: CharSequence? = null
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f is SplashFragment) splashText = v.findViewById<TextView>(R.id.appname)!!.text
            }
        }, false)
        controller.setup()
        assertEquals("Nikakudori", splashText.toString())

        waitFor("the menu") { activity.supportFragmentManager.findFragmentByTag(MenuFragment.TAG)?.view != null }
        val main = activity.findViewById<FrameLayout>(R.id.MainFrame)!!
        assertTrue(texts(main).containsAll(listOf("8x9", "8x17", "Settings", "About")))
        assertTrue(activity.findViewById<FrameLayout>(R.id.adFrame)!!.getChildAt(0) is AdView)
    }
}
