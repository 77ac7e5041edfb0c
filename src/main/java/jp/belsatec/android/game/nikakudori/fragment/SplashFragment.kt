/*
 * Inflates the splash layout and keeps a reference to its app-name TextView. hide uses that
 * reference to make the text invisible while it keeps its space in the layout. hide relies on
 * onCreateView having run first, since that is where the reference is set.
 */
package jp.belsatec.android.game.nikakudori.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import jp.belsatec.android.game.nikakudori.R

class SplashFragment : Fragment() {

    private var mRoot: View? = null
    private var mTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.fragment_splash, container, false)

        mTextView = mRoot?.findViewById(R.id.appname)

        return mRoot
    }

    fun hide() {
        mTextView!!.visibility = View.INVISIBLE
    }

    companion object {
        /**
         * The class's simple name, exposed for callers to use as a tag.
         */
        val TAG: String = SplashFragment::class.java.getSimpleName()

        private const val LOG = false
        private const val LOGV = false
    }
}
