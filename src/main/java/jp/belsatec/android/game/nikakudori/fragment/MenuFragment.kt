package jp.belsatec.android.game.nikakudori.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import java.io.Serializable
import jp.belsatec.android.game.nikakudori.Consts
import jp.belsatec.android.game.nikakudori.GameActivity
import jp.belsatec.android.game.nikakudori.R

/**
 * The menu screen: each game button starts GameActivity with a mode, and the other buttons swap in
 * a sub screen.
 */
class MenuFragment : Fragment() {
    // Now game mode.
    private lateinit var mGameMode: Consts.GameMode

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return ComposeView(requireContext()).apply {
            setContent {
                MaterialTheme {
                    // All three game buttons follow the same steps and differ only in the GameMode
                    // they record.
                    GameMenu(
                        onRandomHalfClick = {
                            mGameMode = Consts.GameMode.RANDOM_HALF

                            Intent(activity, GameActivity::class.java).also { intent ->
                                intent.putExtra("GAME_MODE_KEY", mGameMode as Serializable)
                                // The enum is cast to Serializable so putExtra stores it under
                                // "GAME_MODE_KEY", which is the key the game screen must read the
                                // mode from.
                                activity?.startActivity(intent)
                            }
                        },
                        onRandomFullClick = {
                            mGameMode = Consts.GameMode.RANDOM_FULL

                            Intent(activity, GameActivity::class.java).also { intent ->
                                intent.putExtra("GAME_MODE_KEY", mGameMode as Serializable)
                                activity?.startActivity(intent)
                            }
                        },
                        onContinuousClick = {
                            mGameMode = Consts.GameMode.CONTINUOUS

                            Intent(activity, GameActivity::class.java).also { intent ->
                                intent.putExtra("GAME_MODE_KEY", mGameMode as Serializable)
                                activity?.startActivity(intent)
                            }
                        },
                        onSettingsClick = {
                            val fragment: Fragment = SettingsFragment()

                            // FragmentManager
                            parentFragmentManager.beginTransaction().also { fm ->
                                fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                // replace swaps this menu out of MainFrame, so the menu's view is
                                // torn down while settings is shown.
                                fm.replace(R.id.MainFrame, fragment)
                                // Adding to the back stack lets the Back key bring the menu back
                                // instead of leaving the activity.
                                fm.addToBackStack(null)
                                fm.commit()
                            }
                        },
                        onAboutClick = {
                            val fragment: Fragment = AboutFragment()

                            // FragmentManager
                            parentFragmentManager.beginTransaction().also { fm ->
                                fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                // Same transaction as for settings, so Back from the about screen
                                // also returns to the menu.
                                fm.replace(R.id.MainFrame, fragment)
                                fm.addToBackStack(null)
                                fm.commit()
                            }
                        }
                    )
                }
            }
        }
    }

    companion object {
        /**
         * The simple class name gives a short tag for logging and for finding this fragment.
         */
        val TAG: String = MenuFragment::class.java.simpleName
        private const val LOCAL_LOGV = false

        // Factory method.
        fun newInstance(): MenuFragment {
            // The fragment takes no arguments, so the factory returns a plain new instance.
            return MenuFragment()
        }
    }
}
