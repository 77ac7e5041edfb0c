/*
 * Checks that QuizManager with no context gives each quiz index the same 8 by 17 grid of letter
 * bytes on every call, and that Nikakudori's hint search can clear the boards built from them.
 */
package jp.belsatec.android.game.nikakudori.manager

import jp.belsatec.android.game.nikakudori.util.Nikakudori
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QuizManagerTest {
    private val quizzes = QuizManager(null)

    @Test
    fun eachStageHasEveryKindFourTimesAndIsAlwaysTheSame() {
        for (index in listOf(0, 9999)) {
            val quiz = quizzes.getQuiz(index)
            assertEquals(8, quiz.size)
            assertTrue(quiz.all { it.size == 17 })
            // Each byte is a character code; 34 kinds seen four times each fill all 136 cells of 8
            // by 17.
            val counts = quiz.flatMap { it.toList() }.groupingBy { it.toInt().toChar() }.eachCount()
            assertEquals("abcdefghijklmnopqrstuvwxyz01234567".toSet(), counts.keys)
            assertTrue(counts.values.all { it == 4 })
            assertTrue(quiz.contentDeepEquals(quizzes.getQuiz(index)))
        }
        assertFalse(quizzes.getQuiz(0).contentDeepEquals(quizzes.getQuiz(1)))
    }

    @Test
    fun eachStageIsClearedByTheHintSearch() {
        for (stage in listOf(1, 10000)) {
            val nikakudori = Nikakudori(quizzes, 0, 0, 1, 1, 8, 17)
            nikakudori.makeBoard(stage)
            val pair = Nikakudori.PaiPair()
            // Removing each pair the hint finds, until none is left, clears the board only if the
            // search never gets stuck.
            while (nikakudori.getPair(pair)) {
                nikakudori.deletePai(pair.x1, pair.y1)
                nikakudori.deletePai(pair.x2, pair.y2)
            }
            assertTrue(nikakudori.board.board.all { column -> column.all { it.pai == 0 } })
        }
    }
}
