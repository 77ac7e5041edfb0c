/*
 * Builds the about screen as a fragment whose view is a Compose tree. onCreateView reads the
 * installed version name once, then hands it and three link callbacks to AboutScreen. AboutScreen
 * lays out a bordered header with icon, name and version, then three credit panels. Each panel's
 * tap target calls back into the fragment, which opens the matching address through intentBrowser.
 * AboutButton is the shared grey button for the two web links, and DefaultPreview renders the
 * screen with a sample version and no-op callbacks.
 */
package jp.belsatec.android.game.nikakudori.fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.belsatec.android.game.nikakudori.R

/**
 * This Fragment shows about information In Nikakudori.
 */
class AboutFragment : Fragment() {
    /**
     * Addresses for the two credit panels that have WEB buttons; they are passed to intentBrowser
     * unchanged when the matching button is tapped.
     */
    companion object {
        private const val URL_LIMELIGHT = "http://www.civillink.net/"
        private const val URL_POCKET_SOUND = "http://pocket-se.info/"
    }

    /**
     * Only delegates to the superclass; all setup happens in onCreateView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Setting application version
        var version: String? = null
        // getPackageInfo throws NameNotFoundException when the named package is not installed;
        // that case is caught and printed, and version stays null. If the fragment has no
        // activity, the safe calls yield a null info, and version also stays null.
        try {
            val info = activity?.packageManager
                ?.getPackageInfo("jp.belsatec.android.game.nikakudori", PackageManager.GET_META_DATA)
            // Prefixes the raw version name, so a versionName of 1.10 is shown as "version :
            // 1.10".
            if (info != null) version = "version : ${info.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // The version string is computed before setContent, so the composition captures a fixed
        // value, and recompositions never query the package manager again.
        return ComposeView(requireContext()).apply {
            setContent {
                MaterialTheme {
                    // Each click lambda closes over this fragment, so taps reach intentBrowser on
                    // this instance; the screen itself holds no addresses.
                    AboutScreen(
                        version = version!!,
                        onLikrClick = { intentBrowser("https://social.example/author") },
                        onLimeLightClick = { intentBrowser(URL_LIMELIGHT) },
                        onPocketSoundClick = { intentBrowser(URL_POCKET_SOUND) },
                    )
                }
            }
        }
    }

    // Open intent browser
    fun intentBrowser(url: String) {
        // An ACTION_VIEW intent with a parsed web URI lets the system pick an app that handles
        // such links. This is the fragment's own startActivity, so the fragment must still be
        // attached when the tap arrives.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/**
 * Stateless layout of the about page: every value it shows comes from version or string resources,
 * and all navigation goes out through the three callbacks, which default to doing nothing. Panels
 * stack top to bottom in a full-size Column: header, special thanks, image credit, sound credit.
 */
@Composable
fun AboutScreen(
    version: String,
    onLikrClick: () -> Unit = {},
    onLimeLightClick: () -> Unit = {},
    onPocketSoundClick: () -> Unit = {}
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // The Row inside holds a weighted Spacer, so it takes the full available width, and this
        // green border spans the screen rather than hugging the icon and title.
        Column(
            modifier = Modifier
                .border(
                    width = 2.dp,
                    color = Color.Green,
                    shape = RoundedCornerShape(10.dp),
                )
        ) {
            // IntrinsicSize.Max pins the row's height to its tallest child's intrinsic height.
            // This gives the version column a bounded height for its weighted spacer to fill.
            Row(
                modifier = Modifier
                    .height(IntrinsicSize.Max),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_launcher),
                    modifier = Modifier
                        .padding(
                            horizontal = 10.dp,
                            vertical = 10.dp
                        ),
                    contentDescription = ""
                )
                Text(
                    text = stringResource(id = R.string.app_name),
                    modifier = Modifier
                        .padding(
                            horizontal = 10.dp,
                            vertical = 10.dp
                        ),
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold
                )
                // Takes all the width left after the icon and title, pushing the version column to
                // the right edge.
                Spacer(
                    modifier = Modifier.weight(1.0f)
                )
                Column(
                    verticalArrangement = Arrangement.Bottom
                ) {
                    // Fills the version column's bounded height, so the version text below lands
                    // at the bottom of the header rather than centred beside the title.
                    Spacer(
                        modifier = Modifier.weight(1.0f)
                    )
                    // End padding only, so the text sits 10dp in from the right border and flush
                    // with the bottom.
                    Text(
                        text = version,
                        modifier = Modifier
                            .padding(
                                end = 10.dp
                            ),
                        fontSize = 12.sp
                    )
                }
            }
        }
        Text(
            text = stringResource(id = R.string.special_thanks),
            modifier = Modifier
                .padding(
                    top = 10.dp,
                    bottom = 10.dp
                ),
            fontSize = 24.sp
        )
        // Credit panel whose only tap target is the inner bordered card. Top alignment lines up
        // the start of the possibly wrapping label with the top of that card.
        Row(
            modifier = Modifier
                .border(
                    width = 2.dp,
                    color = Color.Green,
                    shape = RoundedCornerShape(10.dp),
                )
                .padding(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // This is the row's only weighted child, so the label gets all the width the card
            // leaves and wraps within it.
            Text(
                text = stringResource(id = R.string.likr_pre),
                modifier = Modifier
                    .padding(
                        horizontal = 10.dp,
                        vertical = 10.dp
                    )
                    .weight(1.0f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // clickable comes after border in the chain, so the tap area covers the whole
            // grey-bordered card, including its image and caption.
            Column(
                modifier = Modifier
                    .border(
                        width = 2.dp,
                        color = Color.LightGray,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .clickable {
                        onLikrClick()
                    },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Fixed 48dp square, padded on start, top and end only; the caption's bottom
                // padding closes the card.
                Image(
                    painter = painterResource(id = R.drawable.likrpanda),
                    modifier = Modifier
                        .padding(
                            start = 10.dp,
                            top = 10.dp,
                            end = 10.dp
                        )
                        .width(48.dp)
                        .height(48.dp),
                    contentDescription = ""
                )
                Text(
                    text = stringResource(id = R.string.tw_likr),
                    modifier = Modifier
                        .padding(
                            bottom = 10.dp
                        ),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Text(
            text = stringResource(id = R.string.mahjong_image_used),
            modifier = Modifier
                .padding(
                    top = 10.dp,
                    bottom = 10.dp
                ),
            fontSize = 18.sp
        )
        // Site name and WEB button split the row by weight 1 to 0.4. The text gets 1/1.4, about
        // 71% of the width, and the button about 29%, before the button's own padding.
        Row(
            modifier = Modifier
                .border(
                    width = 2.dp,
                    color = Color.Green,
                    shape = RoundedCornerShape(10.dp),
                )
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(id = R.string.mahjong_site_name),
                modifier = Modifier
                    .padding(
                        horizontal = 10.dp,
                        vertical = 10.dp
                    )
                    .weight(1.0f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // Passes the screen's callback straight through; with AboutScreen's default, a tap
            // does nothing.
            AboutButton(
                modifier = Modifier
                    .weight(0.4f),
                text = "WEB",
                onClick = onLimeLightClick
            )
        }

        Text(
            text = stringResource(id = R.string.sound_effect_used),
            modifier = Modifier
                .padding(
                    top = 10.dp,
                    bottom = 10.dp
                ),
            fontSize = 18.sp
        )
        // Same layout as the image credit panel, differing only in the label and callback.
        Row(
            modifier = Modifier
                .border(
                    width = 2.dp,
                    color = Color.Green,
                    shape = RoundedCornerShape(10.dp),
                )
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(id = R.string.sound_site_name),
                modifier = Modifier
                    .padding(
                        horizontal = 10.dp,
                        vertical = 10.dp
                    )
                    .weight(1.0f),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            AboutButton(
                modifier = Modifier
                    .weight(0.4f),
                text = "WEB",
                onClick = onPocketSoundClick
            )
        }
    }
}


/**
 * Grey button shared by the web-link panels. The caller's modifier comes first, so its weight sets
 * the slot and the 10dp padding is taken inside it. A null onClick leaves the button enabled, but
 * a tap then does nothing.
 */
@Composable
private fun AboutButton(
    modifier: Modifier = Modifier,
    text: String,
    onClick: (() -> Unit)? = null
) {
    Button(
        modifier = modifier
            .padding(
                horizontal = 10.dp,
                vertical = 10.dp
            ),
        colors = ButtonDefaults.textButtonColors(
            backgroundColor = Color.LightGray,
            contentColor = Color.White,
            disabledContentColor = Color.Gray
        ),
        onClick = {
            onClick?.invoke()
        }
    ) {
        // The explicit black colour overrides the white contentColor from the button colours, so
        // the label stays dark on the light grey background.
        Text(
            text = text,
            color = Color.Black,
            fontSize = 16.sp
        )
    }
}


@Preview
@Composable
private fun DefaultPreview() {
    // Supplies only a sample version; the three callbacks keep their no-op defaults, so taps in
    // the preview do nothing.
    AboutScreen(version = "V1.10")
}
