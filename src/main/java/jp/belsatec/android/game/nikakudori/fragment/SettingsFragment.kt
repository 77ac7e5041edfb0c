/*
 * Shows a Compose settings screen inside a fragment and saves the user's choices to the default
 * SharedPreferences. The fragment reads the "PREF_SETTINGS_SE_ON" flag in onCreate and passes it,
 * with two callbacks, to SettingsScreen. Toggling the switch writes the flag back at once. The
 * clear button opens a SettingsConfirmDialog whose Yes listener resets "CLEARED_GAME_NUMBER" to 0.
 * The dialog has to receive its title, message and listeners through setMessage before show,
 * because onCreateDialog builds the AlertDialog from those fields.
 */
package jp.belsatec.android.game.nikakudori.fragment

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jp.belsatec.android.game.nikakudori.R

/**
 * 設定画面フラグメント
 */
class SettingsFragment : Fragment() {
    /**
     * Set in onCreate. The callbacks built in onCreateView use it, and the fragment lifecycle runs
     * onCreate before onCreateView.
     */
    private var mPref: SharedPreferences? = null

    /**
     * Sound-effect setting as read in onCreate, true when the key is absent. It sets only the
     * switch's starting position; later toggles go to preferences, not to this field.
     */
    private var seFlag: Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        seFlag = mPref!!.getBoolean("PREF_SETTINGS_SE_ON", true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = ComposeView(requireContext())
        view.setContent {
            MaterialTheme {
                // The first lambda stores the new switch state. The second asks for Yes/No
                // confirmation before clearing the count.
                SettingsScreen(
                    seFlag,
                    { isOn ->
                        val editor = mPref?.edit()
                        editor?.putBoolean("PREF_SETTINGS_SE_ON", isOn)
                        // commit writes synchronously, so the value is stored before the callback
                        // returns.
                        editor?.commit()
                    },
                    {
                        val dialog = SettingsConfirmDialog()
                        dialog.setMessage(
                            "Settings",
                            getString(R.string.lbl_continuous_clear_confirm),
                            DialogInterface.OnClickListener { _, _ ->
                                val editor = mPref!!.edit()
                                // Only the Yes listener resets the count. The No listener does
                                // nothing, so the stored value stays as it was.
                                editor.putInt("CLEARED_GAME_NUMBER", 0)
                                editor.commit()
                            },
                            DialogInterface.OnClickListener { _, _ -> }
                        )
                        dialog.show(parentFragmentManager, "dialog")
                    }
                )
            }
        }
        return view
    }

    /**
     * Confirmation dialog that keeps its content in fields rather than arguments, so setMessage
     * must be called before the dialog is shown.
     */
    class SettingsConfirmDialog : DialogFragment() {
        private var mTitle: String? = null
        private var mMessage: String? = null
        private var mPositiveClick: DialogInterface.OnClickListener? = null
        private var mNegativeClick: DialogInterface.OnClickListener? = null

        /**
         * ダイアログのメッセージを設定する。
         * @param title    ダイアログのタイトル
         * @param message  ダイアログに表示するメッセージ
         * @param posi     Yesがクリックされた際に呼び出されるリスナー
         * @param nega     Noがクリックされた際に呼び出されるリスナー
         */
        fun setMessage(title: String?, message: String?, posi: DialogInterface.OnClickListener?, nega: DialogInterface.OnClickListener?) {
            mTitle = title
            mMessage = message
            mPositiveClick = posi
            mNegativeClick = nega
        }

        /**
         * Builds the dialog from whatever setMessage last stored, with fixed "Yes" and "No" button
         * labels.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = AlertDialog.Builder(activity)
            builder.setTitle(mTitle)
            builder.setMessage(mMessage)
            builder.setPositiveButton("Yes", mPositiveClick)
            builder.setNegativeButton("No", mNegativeClick)
            return builder.create()
        }
    }
}

/**
 * Holds no state except the switch. The incoming flag seeds a remembered state, and both user
 * actions go to the caller's callbacks, so this composable never saves anything itself.
 */
@Composable
fun SettingsScreen(
    seFlag: Boolean,
    onSoundEffectChange: (Boolean) -> Unit,
    onContinuousDataClear: () -> Unit,
) {
    // remember has no key, so it keeps the first seFlag. A different seFlag passed on a later
    // recomposition does not move the switch.
    val state = remember {
        mutableStateOf(seFlag)
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = stringResource(R.string.lbl_settings), modifier = Modifier.padding(10.dp), fontWeight = FontWeight.Bold, fontSize = 32.sp)
            Column(modifier = Modifier.border(width = 2.dp, color = Color.Green, shape = RoundedCornerShape(10.dp)), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // Sound effect on/off
                Row(modifier = Modifier.padding(4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = stringResource(id = R.string.chk_sound_effect_on), modifier = Modifier
                            .padding(10.dp)
                            .weight(1f), fontWeight = FontWeight.Bold, fontSize = 16.sp
                    )
                    // Updates the local state first so the switch redraws, then passes the value
                    // to the caller to save.
                    Switch(checked = state.value, onCheckedChange = {
                        state.value = it
                        onSoundEffectChange(it)
                    })
                }
                // Placed inside the green-bordered column, below the sound row.
                SettingsButton(modifier = Modifier.wrapContentSize(), text = stringResource(R.string.btn_data_clear), onClick = onContinuousDataClear)
            }
        }
    }
}

/**
 * Button with a light-gray background and a black label. When onClick is null, a press does
 * nothing.
 */
@Composable
private fun SettingsButton(
    modifier: Modifier = Modifier,
    text: String,
    onClick: (() -> Unit)? = null,
) {
    Button(
        onClick = {
            onClick?.let { it() }
        },
        modifier = modifier.padding(10.dp), colors = ButtonDefaults.textButtonColors(
            backgroundColor = Color.LightGray,
            contentColor = Color.White,
            disabledContentColor = Color.Gray)
    ) {
        Text(
            text = text,
            fontSize = 16.sp,
            color = Color.Black
        )
    }
}

@Preview
@Composable
private fun DefaultPreview() {
    // Preview with sound off and empty callbacks, so nothing is saved.
    SettingsScreen(seFlag = false, onSoundEffectChange = {}, onContinuousDataClear = {})
}
