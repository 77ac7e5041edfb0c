/*
 * Launcher activity that shows a splash fragment, prepares shared resources in the background and
 * then replaces the splash with MenuFragment. onCreate initialises the ads SDK and SoundManager
 * and shows the splash. asyncInit's worker thread then sets up PaiImageManager, posts banner
 * creation, waits for the sound-load counters to match and posts the switch to the menu.
 * Accelerometer shakes are forwarded only to the listener last passed to setOnShakeListner, and
 * only between onResume and onPause.
 */
package jp.belsatec.android.game.nikakudori

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import jp.belsatec.android.game.nikakudori.fragment.MenuFragment
import jp.belsatec.android.game.nikakudori.fragment.SplashFragment
import jp.belsatec.android.game.nikakudori.manager.PaiImageManager
import jp.belsatec.android.game.nikakudori.manager.SoundManager
import jp.belsatec.android.game.nikakudori.util.ShakeListener

class MainActivity: AppCompatActivity(), ShakeListener.Callback,
        SoundPool.OnLoadCompleteListener {
    private val mSoundManager: SoundManager = SoundManager.getInstance()

    private var mAdFrame: FrameLayout? = null
    private var mAdView: AdView? = null

    private var mPaiImageManager: PaiImageManager? = null

    private var mSensorManager: SensorManager? = null

    private var mShakeEventListener: ShakeListener? = null

    private var mPaused: Boolean = false

    /**
     * Count of samples reported by onLoadComplete; asyncInit waits until it equals mSoundAllCount.
     */
    private var mSoundCount: Int = 0
    private var mSoundAllCount: Int = 0

    /**
     * Single forwarding target for shakes; a new call to setOnShakeListner replaces it, and null
     * stops forwarding.
     */
    private var mOnShakeListner: OnShakeListner? = null

    interface OnShakeListner {
        fun onShake()
    }

    companion object {
        private const val TAG = "MainActivity"
        private val LOCAL_LOGV = false

        protected const val GET_ADFLAG_URL = "http://adflag-server.example/getadflag"

        private const val AD_UNIT_ID = "YOUR_AD_UNIT_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The SDK is initialised before asyncInit's thread creates any AdView.
        MobileAds.initialize(this)
        mSoundManager.init(applicationContext)

        setVolumeControlStream(AudioManager.STREAM_MUSIC)

        // タイトルバーを隠す
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.activity_main)
        supportFragmentManager.beginTransaction().apply {
            // The splash shows at once and stays until dispGameFragment replaces it in the same
            // container.
            replace(R.id.MainFrame, SplashFragment(), SplashFragment.TAG)
            commit()
        }

        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        mShakeEventListener = ShakeListener(30.0f)

        mAdFrame = findViewById(R.id.adFrame)

        mPaused = false

        // 戻るボタンで終了する
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            // This callback takes over Back, so Back finishes the activity even while the splash
            // is showing.
            override fun handleOnBackPressed() {
                finish()
            }
        })
        asyncInit()
    }

    private fun asyncInit() {
        val activity = this
        object : Thread() {
            override fun run() {
                mPaiImageManager = PaiImageManager.getInstance()
                mPaiImageManager?.setContext(activity)

                runOnUiThread { createAd() }

                // Polls every 10 ms until the counters match. After 30 s or an interrupt the
                // thread stops waiting and the menu appears anyway: with 5 expected and 3 loaded
                // at the deadline, the warning is logged and startup continues.
                val timeoutLimit = System.currentTimeMillis() + 30000
                while (mSoundAllCount != mSoundCount) {
                    if (timeoutLimit < System.currentTimeMillis()) {
                        Log.w(TAG, "Sound wait time out!!!!!")
                        break
                    }

                    try {
                        sleep(10)
                    } catch (e: InterruptedException) {
                        Log.e(TAG, "asyncInit ERROR:$e")
                        e.printStackTrace()
                        break
                    }
                }

                runOnUiThread {
                    // Runs after the splash fragment is shown, even when the activity has saved
                    // its state in the meantime; a recreated activity shows the splash again.
                    dispGameFragment()
                }
            }
        }.start()
    }

    private fun dispGameFragment() {
        try {
            val ft = supportFragmentManager.beginTransaction()
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            ft.replace(R.id.MainFrame, MenuFragment.newInstance(), MenuFragment.TAG)
            // The replace still goes through after onSaveInstanceState; an IllegalStateException
            // is only logged, and the splash then stays in place.
            ft.commitAllowingStateLoss()
        } catch (e: IllegalStateException) {
            Log.e(TAG, "dispGameFragment e:$e")
        }
    }

    override fun onDestroy() {
        mPaiImageManager?.release()
        super.onDestroy()
    }

    override fun onShake(g: FloatArray) {
        // A shake is dropped silently when no listener is set.
        mOnShakeListner?.onShake()
    }

    fun setOnShakeListner(listner: OnShakeListner?) {
        mOnShakeListner = listner
    }

    override fun onPause() {
        super.onPause()

        mPaused = true
        // The callback is cleared before unregistering, so late sensor events are not forwarded
        // while paused.
        mShakeEventListener?.setCallback(null)
        mSensorManager?.unregisterListener(mShakeEventListener)
    }

    override fun onResume() {
        super.onResume()

        mPaused = false
        // filter is used only to visit each sensor: every accelerometer is registered, and the
        // filtered list is not kept.
        mSensorManager!!.getSensorList(Sensor.TYPE_ALL).filter {
            when (it.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    mSensorManager?.registerListener(mShakeEventListener, it, SensorManager.SENSOR_DELAY_GAME)
                    mShakeEventListener?.setCallback(this)
                    true
                }
                else -> {
                    false
                }
            }
        }
    }

    private fun createAd() {
        createAdMob()
    }

    private fun createAdMob() {
        if (mAdView == null) {
            mAdView = AdView(this)
            mAdView?.adUnitId = AD_UNIT_ID
            mAdView?.adSize = AdSize.BANNER;
            val adRequest = AdRequest.Builder().build()
            mAdFrame?.addView(mAdView)
            mAdView?.loadAd(adRequest)
            mAdView?.visibility = View.VISIBLE
       }
    }

    override fun onLoadComplete(soundPool: SoundPool, sampleId: Int, status: Int) {
        // Every completed load counts, whatever its status, so failed loads also move asyncInit's
        // wait forward.
        mSoundCount++
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }

}
