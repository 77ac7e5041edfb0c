/*
 * Helpers shared by the Robolectric tests. They run the main looper until a condition holds, read
 * and click Compose screens through semantics nodes, and read private fields by reflection. They
 * also launch the menu, fake accelerometer shakes, and wrap a started game in Game, which reads
 * the table view's private state to tap tiles and buttons at their drawn positions.
 */
package jp.belsatec.android.game.nikakudori

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import jp.belsatec.android.game.nikakudori.component.ButtonComponent
import jp.belsatec.android.game.nikakudori.fragment.MenuFragment
import jp.belsatec.android.game.nikakudori.util.Nikakudori
import jp.belsatec.android.game.nikakudori.view.MahjongTableView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor

/** Runs the main looper until the condition holds, letting the app's own threads work meanwhile. */
fun waitFor(what: String, condition: () -> Boolean) {
    // Gives up after 20 seconds with a failure naming what was awaited.
    val end = System.currentTimeMillis() + 20000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        // Real time passes between polls, so the app's background threads can progress while the
        // main looper is idle.
        Thread.sleep(5)
    }
}

/**
 * Compose hosts give their whole semantics tree. Hidden view groups are skipped, so texts of
 * screens not on show can't match.
 */
fun semanticsNodes(view: View): List<SemanticsNode> = when {
    view is RootForTest -> flatten(view.semanticsOwner.rootSemanticsNode)
    view is ViewGroup && view.visibility == View.VISIBLE -> (0 until view.childCount).flatMap { semanticsNodes(view.getChildAt(it)) }
    else -> emptyList()
}

/**
 * Pre-order: each node comes before its children, which sets the order that clickText's index
 * counts in.
 */
private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }

fun texts(view: View): List<String> =
    semanticsNodes(view).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

/** Clicks the Compose node that shows the text and has a click action, as a tap would. */
fun clickText(view: View, text: String, index: Int = 0) {
    // Only nodes with both the text and a click action count; the index picks among several
    // matches, such as the repeated WEB buttons.
    val node = semanticsNodes(view).filter { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } &&
            node.config.getOrNull(SemanticsActions.OnClick) != null
    }.getOrNull(index) ?: throw AssertionError("no button \"$text\" in ${texts(view)}")
    node.config[SemanticsActions.OnClick].action!!()
    shadowOf(Looper.getMainLooper()).idle()
}

@Suppress("UNCHECKED_CAST")
fun <T> field(owner: Any, name: String): T {
    // Walks up the superclasses until one declares the field, so private fields of a base class
    // are found too. A name that no class declares throws.
    val f = generateSequence<Class<*>>(owner.javaClass) { it.superclass }.first { c -> c.declaredFields.any { it.name == name } }
        .getDeclaredField(name)
    f.isAccessible = true
    return f.get(owner) as T
}

fun launchMenu(): Pair<MainActivity, View> {
    val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    // setup runs create through resume. The menu appears only after the splash, hence the wait.
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    waitFor("the menu") { activity.supportFragmentManager.findFragmentByTag(MenuFragment.TAG)?.view != null }
    return activity to activity.findViewById(R.id.MainFrame)!!
}

fun pressBack(activity: Activity) {
    activity.onBackPressed()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Adds an accelerometer to the shadow sensor manager so the activity can find one; Game does this
 * before setup.
 */
fun accelerometer(context: Context): Sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also {
    shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(it)
}

/** Shakes the device: accelerometer events, strong enough and more than ten, to the registered listeners. */
fun shakeDevice(context: Context, sensor: Sensor) {
    val manager = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    // Twelve readings flip x between 40 and -40, so each one swings the opposite way.
    for (i in 0..11) {
        val x = if (i % 2 == 0) 40f else -40f
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, 0f, 0f)).build())
    }
}

/** A game started from the menu button the player taps, on a 480x800 table surface. */
class Game(button: String, index: Int = 0) {
    val menu: MainActivity
    val controller: ActivityController<GameActivity>
    val activity: GameActivity
    val table: MahjongTableView
    val sensor: Sensor

    init {
        val (main, frame) = launchMenu()
        menu = main
        clickText(frame, button, index)
        val intent = shadowOf(main).nextStartedActivity
        controller = Robolectric.buildActivity(GameActivity::class.java, intent)
        // The sensor must exist before setup starts the activity.
        sensor = accelerometer(controller.get())
        activity = controller.setup().get()
        table = activity.findViewById(R.id.tableView)!!
        // The surface callbacks are invoked directly to bring the table up at that size.
        table.surfaceCreated(table.holder)
        table.surfaceChanged(table.holder, PixelFormat.RGBA_8888, 480, 800)
        settle()
    }

    /**
     * The board includes a one-cell empty border on each side, which tiles removes.
     */
    val board: Array<Array<Nikakudori.Cell>> get() = field<Nikakudori.Board>(table, "mBoard").board

    /** The playing area's tiles, [x][y] without the empty border. */
    fun tiles(): List<List<Int>> = board.drop(1).dropLast(1).map { col -> col.drop(1).dropLast(1).map { it.pai } }

    fun tileCount() = tiles().flatten().count { it != 0 }

    fun pair(): Nikakudori.PaiPair = field(table, "mPair")

    fun deadlock(): Boolean = field(table, "mDeadlock")

    fun <T> get(name: String): T = field(table, name)

    /** Waits until the animations and the start-up thread have finished and taps are taken again. */
    fun settle() {
        var quiet = 0
        // The table counts as busy while the game has not started, the random placement list is
        // still empty, a shake runs, or taps are disabled. More than three quiet polls in a row
        // are needed, so a short gap between two steps doesn't pass as settled.
        waitFor("the table to settle") {
            val busy = !get<Boolean>("mGameStarted") || get<Int>("mRandomPaiLocationInfoLength") == 0 ||
                get<Boolean>("mShakeAnimationStart") || get<Any?>("mShakeThread") != null || get<Boolean>("mTapDisable")
            quiet = if (busy) 0 else quiet + 1
            quiet > 3
        }
    }

    fun touch(x: Float, y: Float) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the same point make a tap; each event is recycled after
            // dispatch.
            val event = MotionEvent.obtain(0, 0, action, x, y, 0)
            table.dispatchTouchEvent(event)
            event.recycle()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the tile at column x, row y of the playing area. */
    fun tap(x: Int, y: Int) {
        // Touches the centre of the cell: with offset 10, step 40 and column 2, x is 10 + 80 + 20
        // = 110.
        val w = get<Int>("mPaiHeight")
        val h = get<Int>("mPaiWidth")
        touch((get<Int>("mXoffset") + x * w + w / 2).toFloat(), (get<Int>("mYoffset") + y * h + h / 2).toFloat())
    }

    /** Taps the canvas button: "Undo", "Reset" or "Hint". */
    fun tapButton(name: String) {
        val button: ButtonComponent = get("mButton$name")
        val rect = button.rect
        // The button's rect starts at 0,0, so the button's own position is added to reach its
        // centre.
        touch(field<Int>(button, "mX") + rect.centerX(), field<Int>(button, "mY") + rect.centerY())
    }

    /** Takes the pair that the hint search finds, as a player tapping both tiles. */
    fun takeHintPair(): List<Int> {
        // The coordinates are copied first and returned, so callers can check those cells after
        // the pair is removed.
        val p = pair().run { listOf(x1, y1, x2, y2) }
        tap(p[0], p[1])
        tap(p[2], p[3])
        settle()
        return p
    }

    fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    fun clickDialog(which: Int) {
        // Idles so the click's handler has run before the caller checks the result.
        latestDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
