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
import jp.belsatec.android.game.nikakudori.R

/**
 * 設定画面フラグメント
 */
class SettingsFragment : Fragment() {
    private var mPref: SharedPreferences? = null

    private var seFlag: Boolean = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sound-effect flag is read once here, so a value written later by the switch is not
        // picked up until the fragment is created again; it defaults to on when no value is
        // stored.
        mPref = PreferenceManager.getDefaultSharedPreferences(requireContext())
        seFlag = mPref!!.getBoolean("PREF_SETTINGS_SE_ON", true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = ComposeView(requireContext())
        view.setContent {
            MaterialTheme {
                SettingsScreen(
                    seFlag,
                    { isOn ->
                        val editor = mPref?.edit()
                        editor?.putBoolean("PREF_SETTINGS_SE_ON", isOn)
                        // commit() writes to disk synchronously and the result is ignored; the key
                        // must match the one read in onCreate.
                        editor?.commit()
                    },
                    {
                        val dialog = SettingsConfirmDialog()
                        dialog.setMessage(
                            "Settings",
                            getString(R.string.lbl_continuous_clear_confirm),
                            DialogInterface.OnClickListener { _, _ ->
                                val editor = mPref!!.edit()
                                // Confirming with Yes resets the stored cleared-game count to
                                // zero; No only closes the dialog.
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
     * The title, message and listeners live only in fields set by setMessage, so a dialog rebuilt
     * by the system after recreation shows them as null.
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
         * Must be called after setMessage, since the builder reads the fields as they are at
         * creation time.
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
