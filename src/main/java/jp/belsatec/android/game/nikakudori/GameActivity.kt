/*
 * Hosts one game round on a MahjongTableView. onCreate builds the table view, the sensor manager
 * and a shake detector, hands the GameMode from the launching intent to the table, and starts a
 * worker thread that prepares PaiImageManager and then posts banner creation to the UI thread.
 * Between onResume and onPause the activity is both the accelerometer shake callback and the
 * table's game-end listener, so shakes and clears reach it only while it is in the foreground.
 * Back presses and the game-clear dialog both switch the table to DEMO_MODE before finish(), and
 * onDestroy releases images and the table and deletes the BOARD_DATA file.
 */
package jp.belsatec.android.game.nikakudori

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.View
import android.view.Window
import android.widget.FrameLayout

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

import jp.belsatec.android.game.nikakudori.Consts.GameMode
import jp.belsatec.android.game.nikakudori.Consts.SoundEffect
import jp.belsatec.android.game.nikakudori.manager.PaiImageManager
import jp.belsatec.android.game.nikakudori.manager.SoundManager
import jp.belsatec.android.game.nikakudori.util.ShakeListener
import jp.belsatec.android.game.nikakudori.view.MahjongTableView

class GameActivity: Activity(), ShakeListener.Callback, MahjongTableView.OnGameEndListner {
    private val mSoundManager: SoundManager = SoundManager.getInstance()

    private var mPaiImageManager: PaiImageManager? = null

    private lateinit var mTableView: MahjongTableView

    private lateinit var mSensorManager: SensorManager

    private lateinit var mShakeEventListener: ShakeListener

    private lateinit var mAdFrame: FrameLayout
    private var mAdView: AdView? = null

    private var mPaused: Boolean = false

    private lateinit var mPref: SharedPreferences
    private var mGameMode: GameMode? = null

    /**
     * Time in ms of the latest shake event, whether or not it triggered; onShake compares against
     * it to debounce.
     */
    private var mOldShakeTime: Long = 0

    companion object {
        private const val TAG = "GameActivity"
        private val LOCAL_LOGV = false

        private const val AD_UNIT_ID = "YOUR_AD_UNIT_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
        // Hardware volume keys adjust STREAM_MUSIC while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC)

        // タイトルバーを隠す
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // requestWindowFeature above has to run before this call, since the platform rejects
        // window features once content is set.
        setContentView(R.layout.activity_game)

        mTableView = findViewById<View>(R.id.tableView) as MahjongTableView
        mSensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        mShakeEventListener = ShakeListener(30.0f)
        
        mAdFrame = findViewById<View>(R.id.adFrame) as FrameLayout

        mPaused = false
        // Returns at once; mPaiImageManager stays null until the worker thread assigns it, so
        // later uses go through the safe-call operator.
        asyncInit()

        // Null when the intent has no GAME_MODE_KEY extra; the null goes to the table as it is and
        // sends onBackPressed to its default branch.
        mGameMode = intent.getSerializableExtra("GAME_MODE_KEY") as GameMode?
        mTableView.setGameMode(mGameMode)
    }

    private fun asyncInit() {
        val activity = this
        object : Thread() {
            override fun run() {
                mPaiImageManager = PaiImageManager.getInstance()
                mPaiImageManager?.setContext(activity)
                // An AdView has to be built on the UI thread, so the banner is posted there once
                // the image manager has its context.
                runOnUiThread { createAd() }
            }
        }.start()
    }

    override fun onDestroy() {
        mPaiImageManager?.release()
        mTableView.release()

        try {
            // Removes the saved board file from app-private storage; deleteFile returns false
            // rather than throwing when the file is absent.
            deleteFile("BOARD_DATA")
        } catch (e: Exception) {
            // 無視
        }
        super.onDestroy()
    }

    override fun onShake(g: FloatArray) {
        // Shakes are dropped while the table surface is inactive, and these dropped shakes leave
        // the timestamp unchanged.
        if (!mTableView.getSurfaceActive()) {
            return
        }
        val now = System.currentTimeMillis()
        // A shake triggers only after more than 1000 ms of quiet. The else branch also refreshes
        // the timestamp, so steady shaking keeps postponing the next trigger: after a long pause,
        // events at 0, 800 and 1600 ms fire only at 0, because each gap is 800 ms.
        if ((now - mOldShakeTime) > 1000) {
            mTableView.shake()
            mOldShakeTime = now
        } else {
            mOldShakeTime = now
        }
    }

    override fun onPause() {
        // Listeners are detached before the view pauses, so a game end or shake arriving during
        // teardown does not reach a backgrounded activity.
        mTableView.setOnGameEndListner(null)
        mShakeEventListener.setCallback(null)
        mSensorManager.unregisterListener(mShakeEventListener)
        mTableView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        mPaused = false
        // Every accelerometer on the device is registered with the same listener; setting the
        // callback again for each match changes nothing.
        val sensors = mSensorManager.getSensorList(Sensor.TYPE_ALL)
        for (s in sensors) {
            when (s.type) {
                Sensor.TYPE_ACCELEROMETER -> {
                    // 加速度センサーの場合、リスナーに登録する
                    mSensorManager.registerListener(mShakeEventListener, s, SensorManager.SENSOR_DELAY_GAME)
                    mShakeEventListener.setCallback(this)
                }
                else -> {}
            }
        }
        // Mirrors onPause: the game-end listener is attached only while resumed.
        mTableView.setOnGameEndListner(this)
        mTableView.onResume()

        dispCompleted()
    }

    override fun onBackPressed() {
        // DEMO_MODE ignores Back, the random modes ask for confirmation and CONTINUOUS leaves at
        // once; null or any other mode gets the default handling, which finishes the activity.
        when (mGameMode) {
            GameMode.DEMO_MODE -> {
                // デモ中は何もしない
            }
            GameMode.RANDOM_FULL, GameMode.RANDOM_HALF -> {
                AlertDialog.Builder(this).apply {
                    setTitle(getString(R.string.lbl_confirmation))
                    setMessage(R.string.mes_break_game_confirm)
                    setPositiveButton("YES") { _, _ ->
                        mTableView.onPause()
                        // Confirming discards the random game's data; the CONTINUOUS branch leaves
                        // without clearing anything.
                        mTableView.randomGameDataClear()
                        mGameMode = GameMode.DEMO_MODE
                        mTableView.setGameMode(mGameMode)
                        finish()
                    }
                    setNegativeButton("NO") { _, _ ->
                        // nop
                    }
                }.show()
            }
            GameMode.CONTINUOUS -> {
                mTableView.onPause()
                mGameMode = GameMode.DEMO_MODE
                mTableView.setGameMode(mGameMode)
                dispCompleted()
                finish()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    private fun createAd() {
        createAdMob()
    }

    private fun createAdMob() {
        // The guard keeps repeated calls from adding more than one banner to mAdFrame.
        if (mAdView == null) {
            mAdView = AdView(this)
            mAdView!!.adUnitId = AD_UNIT_ID
            mAdView!!.setAdSize(AdSize.BANNER)
            val adRequest = AdRequest.Builder().build()
            mAdFrame.addView(mAdView)
            mAdView!!.loadAd(adRequest)
            mAdView!!.visibility = View.VISIBLE
        }
    }

    private fun dispCompleted() {
        mPref.getInt("CLEARED_GAME_NUMBER", -1)
    }

    override fun onGameEnd() {
        // The dialog is posted to the UI thread, so onGameEnd can be called from any thread.
        runOnUiThread {
            AlertDialog.Builder(this).apply {
                setTitle(getString(R.string.lbl_game_clear))
                setMessage(R.string.lbl_challenge_next_game)
                setPositiveButton("YES") { _, _ ->
                    mSoundManager.soundEffect(SoundEffect.JINGLE)
                    // YES starts the next game in place and keeps the activity open.
                    mTableView.startGame(true)
                }
                setNegativeButton("NO") { _, _ ->
                    mGameMode = GameMode.DEMO_MODE
                    mTableView.setGameMode(mGameMode)
                    dispCompleted()
                    finish()
                }
            }.show()
        }
    }
}
