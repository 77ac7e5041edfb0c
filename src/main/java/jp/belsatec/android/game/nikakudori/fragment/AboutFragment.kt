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

/**
 * This Fragment shows about information In Nikakudori.
 */
class AboutFragment : Fragment() {
    companion object {
        private const val URL_LIMELIGHT = "http://www.civillink.net/"
        private const val URL_POCKET_SOUND = "http://pocket-se.info/"
    }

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
        try {
            // Reads the version name from this app's own package entry; the lookup needs the host
            // activity's package manager.
            val info = activity?.packageManager
                ?.getPackageInfo("jp.belsatec.android.game.nikakudori", PackageManager.GET_META_DATA)
            if (info != null) version = "version : ${info.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // The screen is drawn with Compose inside a plain view, so the inflater and container are
        // not used.
        return ComposeView(requireContext()).apply {
            setContent {
                MaterialTheme {
                    AboutScreen(
                        version = version!!,
                        onCivillinkClick = { intentBrawser("https://social.example/author") },
                        onLimeLightMuseumClick = { intentBrawser(URL_LIMELIGHT) },
                        onPocketSeClick = { intentBrawser(URL_POCKET_SOUND) },
                    )
                }
            }
        }
    }

    // Open intent brawser
    fun intentBrawser(url: String) {
        // ACTION_VIEW passes the URL to whichever installed app handles it, usually a browser.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
