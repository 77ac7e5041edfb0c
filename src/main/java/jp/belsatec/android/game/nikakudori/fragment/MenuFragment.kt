/*
 * Shows the title menu as a fragment whose view is a Compose tree: GameMenu lays out the buttons,
 * and MenuFragment supplies what each one does. Each of the three game buttons stores a
 * Consts.GameMode in mGameMode and starts GameActivity with that mode as an extra. Settings and
 * About replace the content of R.id.MainFrame with a new fragment and push that change onto the
 * back stack. MenuButton is the grey button used for all five entries, and DefaultPreview renders
 * the menu with no-op callbacks.
 */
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.belsatec.android.game.nikakudori.Consts
import jp.belsatec.android.game.nikakudori.GameActivity
import jp.belsatec.android.game.nikakudori.R

class MenuFragment : Fragment() {
    // Now game mode.
    private lateinit var mGameMode: Consts.GameMode

    /**
     * The ComposeView is built with requireContext(), so this must run while the fragment is
     * attached; inflater and container are not used.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return ComposeView(requireContext()).apply {
            setContent {
                MaterialTheme {
                    // The three game callbacks differ only in the GameMode they assign. mGameMode
                    // is lateinit and is written immediately before it is read into the intent, so
                    // these paths never read it uninitialised.
                    GameMenu(
                        on8x9Click = {
                            mGameMode = Consts.GameMode.RANDOM_HALF

                            Intent(activity, GameActivity::class.java).also { intent ->
                                intent.putExtra("GAME_MODE_KEY", mGameMode)
                                // putExtra stores the enum as a Serializable under
                                // "GAME_MODE_KEY", which is the key the game screen must read the
                                // mode from.
                                activity?.startActivity(intent)
                            }
                        },
                        on8x17Click = {
                            mGameMode = Consts.GameMode.RANDOM_FULL

                            Intent(activity, GameActivity::class.java).also { intent ->
                                intent.putExtra("GAME_MODE_KEY", mGameMode)
                                // The mode travels under the same key as in the half-board case.
                                // If the fragment has no activity, the safe call skips the launch.
                                activity?.startActivity(intent)
                            }
                        },
                        onContClick = {
                            mGameMode = Consts.GameMode.CONTINUOUS

                            Intent(activity, GameActivity::class.java).also { intent ->
                                intent.putExtra("GAME_MODE_KEY", mGameMode)
                                // CONTINUOUS is launched only from the continuous-challenge
                                // panel's button.
                                activity?.startActivity(intent)
                            }
                        },
                        onSettingsClick = {
                            val fragment: Fragment = SettingsFragment()

                            // FragmentManager
                            parentFragmentManager.beginTransaction().also { fm ->
                                fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                // replace removes the menu fragment from MainFrame and shows the
                                // new fragment in its place.
                                fm.replace(R.id.MainFrame, fragment)
                                // A null name records an unnamed back-stack entry, so pressing
                                // back reverses this replace and brings the menu back.
                                fm.addToBackStack(null)
                                // commit schedules the transaction rather than running it at once;
                                // it is carried out on the main thread after this callback
                                // returns.
                                fm.commit()
                            }
                        },
                        onAboutClick = {
                            val fragment: Fragment = AboutFragment()

                            // FragmentManager
                            parentFragmentManager.beginTransaction().also { fm ->
                                fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                // Same transaction shape as the Settings path, targeting the about
                                // page instead.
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
         * Taken from the class's simple name, so the tag follows any rename of the class.
         */
        val TAG: String = MenuFragment::class.java.simpleName
        private const val LOCAL_LOGV = false

        // Factory method.
        fun newInstance(): MenuFragment {
            // Takes no arguments and sets none, so it is equivalent to calling the constructor.
            return MenuFragment()
        }
    }
}

@Preview
@Composable
private fun GameMenu(
    on8x9Click: () -> Unit = {},
    on8x17Click: () -> Unit = {},
    onContClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onAboutClick: () -> Unit = {},
) {
    // The Box stacks its children: first the background image, stretched with FillBounds to the
    // whole area, then the menu column drawn over it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Background
        Image(
            painter = painterResource(id = R.drawable.ki),
            contentDescription = "",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
    // Inside the Box the column's height is bounded, so its weighted Spacers share the height left
    // after the title and panels in the ratio 1:1:1:1:0.2. Each 1f spacer gets 1/4.2, about 24%,
    // and the last one about 5%.
    Column(
        modifier = Modifier
            .padding(start = 10.dp, end = 10.dp)
            .align(Alignment.Center),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = stringResource(id = R.string.app_name),
            modifier = Modifier
                .padding(10.dp)
                .align(Alignment.CenterHorizontally),
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
        )

        // The panels below use an ARGB colour whose alpha byte 0x80 makes the green about half
        // transparent, so the background image shows through.
        Spacer(modifier = Modifier.weight(1f))

        //  Random
        Column(
            modifier = Modifier
                .background(color = Color(0x80408040))
                .fillMaxWidth()
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(id = R.string.lbl_random_game),
                modifier = Modifier.padding(10.dp),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            // Weights 0.1, 1, 0.1, 1, 0.1 total 2.3. Each button therefore takes 1/2.3, about 43%
            // of the row width, and each gap about 4%.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ){
                Spacer(modifier = Modifier.weight(0.1f))
                MenuButton(
                    modifier = Modifier.weight(1f),
                    stringResource(id = R.string.lbl_random_game_half),
                    on8x9Click
                )
                Spacer(modifier = Modifier.weight(0.1f))
                MenuButton(
                    modifier = Modifier.weight(1f),
                    stringResource(id = R.string.lbl_random_game_full),
                    on8x17Click
                )
                Spacer(modifier = Modifier.weight(0.1f))
            }
        }

        Spacer(modifier = Modifier.weight(1f))

        //  Continuous
        Column(
            modifier = Modifier
                .background(color = Color(0x80408040))
                .fillMaxWidth()
                .padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(id = R.string.lbl_continuous_challenge),
                modifier = Modifier.padding(10.dp),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
            // With one button the weights are 0.1, 1, 0.1, so the button spans 1/1.2, about 83% of
            // the row, between equal gaps.
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ){
                Spacer(modifier = Modifier.weight(0.1f))
                // This button reuses the full-board label but fires onContClick, so its text and
                // its action are set separately.
                MenuButton(
                    modifier = Modifier.weight(1f),
                    stringResource(id = R.string.lbl_random_game_full),
                    onContClick
                )
                Spacer(modifier = Modifier.weight(0.1f))
            }
        }

        Spacer(modifier = Modifier.weight(1f))

        // Settings and About sit outside any panel, directly on the background. Weights of 2 and 2
        // against three 0.1 gaps give each button 2/4.3, about 47% of the width.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Spacer(modifier = Modifier.weight(0.1f))
            MenuButton(
                modifier = Modifier.weight(2f),
                stringResource(id = R.string.lbl_settings),
                onSettingsClick
            )
            Spacer(modifier = Modifier.weight(0.1f))
            MenuButton(
                modifier = Modifier.weight(2f),
                stringResource(id = R.string.lbl_about),
                onAboutClick
            )
            Spacer(modifier = Modifier.weight(0.1f))
        }

        // The smaller bottom spacer keeps the last row off the screen edge while letting most of
        // the free height go above it.
        Spacer(modifier = Modifier.weight(0.2f))
    }

    }
}

/**
 * Shared menu button. The caller's modifier comes first, so its weight sizes the slot and the 10dp
 * padding sits inside it. A null onClick leaves the button enabled, but a tap then does nothing.
 * The label is set to black, overriding the white contentColor.
 */
@Composable
fun MenuButton(modifier: Modifier = Modifier, text: String, onClick: (() -> Unit)? = null){
    Button(
        onClick = { onClick?.invoke() },
        modifier = modifier.padding(10.dp),
        colors = ButtonDefaults.textButtonColors(backgroundColor = Color.LightGray,
            contentColor = Color.White,
            disabledContentColor = Color.Gray
        )
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(10.dp),
            color = Color.Black,
            fontSize = 20.sp)
    }
}

@Preview
@Composable
private fun DefaultPreview() {
    // Renders the menu with every callback left at its no-op default, so no button does anything
    // in the preview.
    GameMenu()
}
