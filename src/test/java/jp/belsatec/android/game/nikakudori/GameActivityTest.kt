/*
 * Drives the game screen end to end under Robolectric. Each test starts a game through the menu
 * with the Game helper and plays by tapping the pair the hint search already holds. It then checks
 * the board, saved preferences, played sounds and dialogs, reading the table view's private fields
 * by reflection. Continuous games are started with the second 8x17 button.
 */
package jp.belsatec.android.game.nikakudori

import android.content.DialogInterface
import android.graphics.PixelFormat
import android.media.SoundPool
import android.preference.PreferenceManager
import jp.belsatec.android.game.nikakudori.manager.PaiImageManager
import jp.belsatec.android.game.nikakudori.manager.QuizManager
import jp.belsatec.android.game.nikakudori.manager.SoundManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    /**
     * Counts the tiles of each kind, skipping empty cells, which hold 0.
     */
    private fun kinds(game: Game) = game.tiles().flatten().filter { it != 0 }.groupingBy { it }.eachCount()

    @Test
    fun randomHalfGameTakesUndoesHintsResetsAndClears() {
        val game = Game("8x9")
        assertEquals(Consts.GameMode.RANDOM_HALF, game.activity.intent.getSerializableExtra("GAME_MODE_KEY"))
        val pool: SoundPool = field(SoundManager.getInstance(), "mSoundPool")
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.enter6))
        assertEquals(8, game.tiles().size)
        assertEquals(9, game.tiles()[0].size)
        // 8 by 9 makes 72 cells, filled by 18 kinds with four tiles each.
        assertEquals(18, kinds(game).size)
        assertTrue(kinds(game).values.all { it == 4 })
        val image = PaiImageManager.getInstance().getImageNum(11)
        // Half mode draws upright tiles, so the image is taller than wide; the full-board test
        // below checks the sideways set.
        assertTrue(image.height > image.width)
        val start = game.tiles()

        val (x1, y1, x2, y2) = game.takeHintPair()
        assertEquals(70, game.tileCount())
        assertEquals(0, game.tiles()[x1][y1])
        assertEquals(0, game.tiles()[x2][y2])

        game.tapButton("Undo")
        // Lists compare by content, so Undo must restore every cell of the first deal.
        assertEquals(start, game.tiles())

        game.tapButton("Hint")
        assertTrue(game.get<Boolean>("mHintFlag"))
        val hint = game.pair()
        assertEquals(game.tiles()[hint.x1][hint.y1], game.tiles()[hint.x2][hint.y2])

        game.takeHintPair()
        game.takeHintPair()
        game.tapButton("Reset")
        // Two more pairs taken leave 68 tiles, and Reset has not touched the board yet. It asks
        // first, and only the positive answer brings back the start.
        assertEquals(68, game.tileCount())
        game.clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(start, game.tiles())

        // Plays to the end. When no pair is left, the board is reshuffled by shaking, after
        // waiting over a second, since a shake that follows another within a second is ignored.
        while (game.tileCount() > 0) {
            if (game.deadlock()) {
                Thread.sleep(1001)
                shakeDevice(game.activity, game.sensor)
                game.settle()
            } else {
                game.takeHintPair()
            }
        }
        waitFor("the clear dialog") { game.latestDialog().isShowing }
        game.clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(game.activity.isFinishing)
    }

    @Test
    fun randomFullGameDealsAllTilesSideways() {
        val game = Game("8x17")
        assertEquals(Consts.GameMode.RANDOM_FULL, game.activity.intent.getSerializableExtra("GAME_MODE_KEY"))
        assertEquals(17, game.tiles()[0].size)
        assertEquals(34, kinds(game).size)
        assertTrue(kinds(game).values.all { it == 4 })
        // Tile 47 is the last kind. Full mode uses the sideways set, so this image is wider than
        // tall.
        val image = PaiImageManager.getInstance().getImageNum(47)
        assertTrue(image.width > image.height)
    }

    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun clearStage(game: Game) {
        while (game.tileCount() > 0) game.takeHintPair()
        waitFor("the clear dialog") { game.latestDialog().isShowing }
    }

    @Test
    fun continuousChallengePlaysStoredStageAndGoesOn() {
        // Stage 42 follows the 41 recorded as cleared, and it is built from quiz index 41, one
        // below the stage number.
        prefs().edit().putInt("CLEARED_GAME_NUMBER", 41).commit()
        val game = Game("8x17", 1)
        assertEquals(Consts.GameMode.CONTINUOUS, game.activity.intent.getSerializableExtra("GAME_MODE_KEY"))
        assertEquals(42, game.get<Int>("mCurrentGame"))
        val quiz = QuizManager(game.activity).getQuiz(41)
        // The quiz stores letters and the table stores tile numbers, so each tile is turned into
        // its letter before comparing.
        assertEquals(quiz.map { col -> col.map { it } }, game.tiles().map { col -> col.map { letter(it) } })

        clearStage(game)
        // Clearing records the stage just played; the positive answer then moves to 43 with a full
        // new board of 136 tiles.
        assertEquals(42, prefs().getInt("CLEARED_GAME_NUMBER", -1))
        game.clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(43, game.get<Int>("mCurrentGame"))
        assertEquals(136, game.tileCount())

        pressBack(game.activity)
        assertTrue(game.activity.isFinishing)
    }

    /** The quiz letter of a tile: 'a'-'z' then '0'-'7' for 11-19, 21-29, 31-39, 41-47. */
    private fun letter(pai: Int): Byte = "abcdefghijklmnopqrstuvwxyz01234567"[(pai / 10 - 1) * 9 + pai % 10 - 1].code.toByte()

    @Test
    fun clearingTheLastStageWrapsToTheFirst() {
        // Stage 10000 is the last; clearing it records 0 rather than 10000.
        prefs().edit().putInt("CLEARED_GAME_NUMBER", 9999).commit()
        val game = Game("8x17", 1)
        assertEquals(10000, game.get<Int>("mCurrentGame"))
        clearStage(game)
        assertEquals(0, prefs().getInt("CLEARED_GAME_NUMBER", -1))
    }

    @Test
    fun shakeReshufflesRandomTilesOnly() {
        val game = Game("8x9")
        game.takeHintPair()
        val before = game.tiles()
        val pool: SoundPool = field(SoundManager.getInstance(), "mSoundPool")
        shadowOf(pool).clearPlayed()
        shakeDevice(game.activity, game.sensor)
        // A second shake within a second of the first is not taken.
        shakeDevice(game.activity, game.sensor)
        game.settle()
        // One shuffle sound for two shakes shows that the second shake was ignored.
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.receipt01).size)
        val after = game.tiles()
        assertNotEquals(before, after)
        // The sorted tiles match and so do the empty cells, so the shake moves the remaining tiles
        // only among occupied places.
        assertEquals(before.flatten().sorted(), after.flatten().sorted())
        assertEquals(before.map { col -> col.map { it == 0 } }, after.map { col -> col.map { it == 0 } })


        // A continuous stage is fixed, so a shake neither starts the animation nor changes the
        // board.
        val continuous = Game("8x17", 1)
        val stage = continuous.tiles()
        shakeDevice(continuous.activity, continuous.sensor)
        assertFalse(continuous.get<Boolean>("mShakeAnimationStart"))
        assertEquals(stage, continuous.tiles())
    }

    @Test
    fun pauseAndResumeRestoreTheGame() {
        // The continuous and the random game are restored through different branches of startGame.
        pauseAndResume(Game("8x17", 1), column = 5, tiles = 136)
        pauseAndResume(Game("8x9"), column = 2, tiles = 72)
    }

    /** Takes a pair, selects a tile, pauses and resumes; the board, the selection and the undo history stay. */
    private fun pauseAndResume(game: Game, column: Int, tiles: Int) {
        game.takeHintPair()
        val board = game.tiles()
        // Takes the first occupied row of the column, so the tap lands on a tile even if the taken
        // pair emptied that cell.
        val row = board[column].indexOfFirst { it != 0 }
        game.tap(column, row)
        game.controller.pause()
        game.controller.resume()
        assertEquals(board, game.tiles())
        assertEquals(listOf(column, row), listOf(game.get<Int>("mSelectedPai1X"), game.get<Int>("mSelectedPai1Y")))
        game.tapButton("Undo")
        // Undo after resume brings the count back to a full board (136 or 72), showing that the
        // history survived the pause.
        assertEquals(tiles, game.tileCount())
    }

    @Test
    fun resizedTableKeepsTheRandomGame() {
        val game = Game("8x9")
        game.takeHintPair()
        val board = game.tiles()
        val old: Any = game.get("mNikakudori")
        // A new surface size rebuilds the game object, and the same tiles and the one undo entry
        // must carry over. The result is waited for rather than checked at once.
        game.table.surfaceChanged(game.table.holder, PixelFormat.RGBA_8888, 480, 720)
        waitFor("the game on the resized table") {
            game.get<Any>("mNikakudori") !== old && game.tiles() == board && game.get<java.util.Stack<*>>("mUndoStack").size == 1
        }
    }

    @Test
    fun backInRandomGameAsksThenDiscardsIt() {
        val game = Game("8x9")
        game.takeHintPair()
        pressBack(game.activity)
        // The negative answer keeps playing. The positive answer finishes the activity and must
        // leave neither the saved board file nor the random undo history behind.
        game.clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(game.activity.isFinishing)
        pressBack(game.activity)
        game.clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(game.activity.isFinishing)
        assertFalse(game.activity.fileList().any { it == "BOARD_DATA" || it == "RAND_UNDO_HISTORY" })
    }

    @Test
    fun undoHistoryOfAnotherStageIsRefused() {
        val game = Game("8x17", 1)
        // An undo history recorded for another stage must be refused, leaving the stack empty.
        game.activity.openFileOutput("CONT_UNDO_HISTORY", 0).bufferedWriter().use { it.write("7\n11,0,0,1,0\n") }
        assertFalse(game.table.undoDataRestore("CONT_UNDO_HISTORY"))
        assertEquals(0, game.get<java.util.Stack<*>>("mUndoStack").size)
    }
}
