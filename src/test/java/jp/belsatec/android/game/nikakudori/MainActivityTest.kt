/*
 * Checks the launch flow under Robolectric: the splash hands over to the menu, and menu buttons
 * start each game mode or open the Settings and About screens. It also checks that back navigates
 * or closes the app, and that settings change stored preferences. Compose screens are read and
 * clicked through their semantics nodes with the shared test helpers.
 */
package jp.belsatec.android.game.nikakudori

import android.content.DialogInterface
import android.content.Intent
import android.media.SoundPool
import android.os.Looper
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.AdView
import jp.belsatec.android.game.nikakudori.fragment.MenuFragment
import jp.belsatec.android.game.nikakudori.manager.SoundManager
import jp.belsatec.android.game.nikakudori.fragment.SplashFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchShowsSplashThenMenu() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch)
        val activity = controller.get()
        var splashText: CharSequence? = null
        // Registered before setup, because the splash is replaced by the menu soon after and its
        // text can only be caught when its view is created. The false flag limits the callback to
        // this fragment manager's own fragments.
        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f is SplashFragment) splashText = v.findViewById<TextView>(R.id.appname)!!.text
            }
        }, false)
        controller.setup()
        assertEquals("Nikakudori", splashText.toString())

        // The menu arrives after the splash, so the looper runs until the menu's view exists.
        waitFor("the menu") { activity.supportFragmentManager.findFragmentByTag(MenuFragment.TAG)?.view != null }
        val main = activity.findViewById<FrameLayout>(R.id.MainFrame)!!
        assertTrue(texts(main).containsAll(listOf("8x9", "8x17", "Settings", "About")))
        // The ad frame's first child is the banner view.
        assertTrue(activity.findViewById<FrameLayout>(R.id.adFrame)!!.getChildAt(0) is AdView)

        // Sounds released at teardown are loaded again by the next launch in the same process.
        SoundManager.getInstance().release()
        // The sound manager is one shared instance, so releasing it acts like the teardown of the
        // launch above. A second launch must then load the sounds again before PIN can play.
        launchMenu()
        SoundManager.getInstance().soundEffect(Consts.SoundEffect.PIN)
        val pool: SoundPool = field(SoundManager.getInstance(), "mSoundPool")
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.enter10))
    }

    @Test
    fun menuReplacesTheSplashThatWasSentToTheBackground() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Stops the activity while the splash is up, with state saved. The menu must still take
        // over in the background and show its view after restart.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).create().start().postCreate(null).resume()
        controller.pause().saveInstanceState(Bundle()).stop()
        val fragments = controller.get().supportFragmentManager
        waitFor("the menu behind the home screen") { fragments.findFragmentByTag(MenuFragment.TAG) != null }
        controller.restart().resume()
        waitFor("the menu") { fragments.findFragmentByTag(MenuFragment.TAG)?.view != null }
    }

    @Test
    fun backOnTheMenuClosesTheApp() {
        val (activity, _) = launchMenu()
        pressBack(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuButtonsStartGamesAndOpenScreens() {
        val (activity, frame) = launchMenu()
        // Both 8x17 buttons share the text; index 1 picks the second one, which starts the
        // continuous mode.
        val modes = listOf(Triple("8x9", 0, Consts.GameMode.RANDOM_HALF), Triple("8x17", 0, Consts.GameMode.RANDOM_FULL),
            Triple("8x17", 1, Consts.GameMode.CONTINUOUS))
        for ((text, index, mode) in modes) {
            clickText(frame, text, index)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(GameActivity::class.java.name, intent.component!!.className)
            assertEquals(mode, intent.getSerializableExtra("GAME_MODE_KEY"))
        }
        // Back from a sub-screen returns to the menu instead of finishing the activity.
        for ((button, screen) in listOf("Settings" to "Clear challenge data", "About" to "Special thanks")) {
            clickText(frame, button)
            assertTrue(texts(frame).contains(screen))
            pressBack(activity)
            assertFalse(activity.isFinishing)
            assertTrue(texts(frame).contains("Continuous challenge"))
        }
    }

    @Test
    fun settingsTurnSoundOffAndClearTheChallengeOnYes() {
        val (activity, frame) = launchMenu()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        clickText(frame, "Settings")
        // The switch is the first node with a toggle state. The preference defaults to true, so
        // reading false shows the click turned sound off.
        val switch = semanticsNodes(frame).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        switch.config[SemanticsActions.OnClick].action!!()
        assertFalse(prefs.getBoolean("PREF_SETTINGS_SE_ON", true))

        prefs.edit().putInt("CLEARED_GAME_NUMBER", 12).commit()
        clickText(frame, "Clear challenge data")
        // Dialog clicks post their work, so the looper is idled before reading the preference. No
        // keeps 12, and Yes resets it to 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(12, prefs.getInt("CLEARED_GAME_NUMBER", -1))
        clickText(frame, "Clear challenge data")
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, prefs.getInt("CLEARED_GAME_NUMBER", -1))

        val pool: SoundPool = field(SoundManager.getInstance(), "mSoundPool")
        shadowOf(pool).clearPlayed()
        // With sound off, neither the game-start sound nor the PIN sound is played while starting
        // a game and taking a pair.
        val game = Game("8x9")
        game.takeHintPair()
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.enter6))
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.enter10))
    }

    @Test
    fun aboutShowsVersionAndOpensEachAddress() {
        val (activity, frame) = launchMenu()
        clickText(frame, "About")
        assertTrue(texts(frame).containsAll(listOf("Nikakudori", "version : 1.0", "Likr", "LimeLight Museum", "Pocket Sound")))
        // WEB appears twice, so the index picks the button; each click must start a view intent
        // for its address.
        val buttons = listOf(Triple("Likr", 0, "https://social.example/author"), Triple("WEB", 0, "http://www.civillink.net/"),
            Triple("WEB", 1, "http://pocket-se.info/"))
        for ((text, index, url) in buttons) {
            clickText(frame, text, index)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }
}
