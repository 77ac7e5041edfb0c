/*
 * Checks Nikakudori on small boards: the path rule of at most two turns, the hint search, how
 * makeBoard picks and decodes a stage's quiz, and the random fill. setPai, deletePai, isConnected
 * and getPair take cell coordinates from 0, while board.board carries a one-cell empty border, so
 * cell (x, y) is read at board[x + 1][y + 1].
 */
package jp.belsatec.android.game.nikakudori.util

import jp.belsatec.android.game.nikakudori.manager.QuizManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NikakudoriTest {
    private val filler = 99

    /** A 5x5 board full of filler tiles, with the given cells empty. */
    private fun board(vararg empty: Pair<Int, Int>) = Nikakudori(null, 0, 0, 1, 1, 5, 5).apply {
        for (x in 0 until 5) for (y in 0 until 5) setPai(filler, x, y)
        for ((x, y) in empty) deletePai(x, y)
    }

    @Test
    fun tilesConnectWithAtMostTwoTurnsOverEmptyCells() {
        // Straight along a row.
        assertTrue(board(2 to 2).isConnected(1, 2, 3, 2))
        assertFalse(board().isConnected(1, 2, 3, 2))
        // One turn.
        assertTrue(board(2 to 1, 3 to 1, 3 to 2).isConnected(1, 1, 3, 3))
        // Without (3, 1) open, both one-turn corners, (3, 1) and (1, 3), are blocked.
        assertFalse(board(2 to 1, 3 to 2).isConnected(1, 1, 3, 3))
        // Two turns round the empty border outside the tiles.
        assertTrue(board().isConnected(0, 1, 0, 3))
        assertTrue(board().isConnected(1, 4, 3, 4))
        // Two turns inside the board.
        assertTrue(board(1 to 2, 2 to 2, 3 to 2).isConnected(1, 1, 3, 3))
        // Three turns are too many.
        assertFalse(board(1 to 2, 2 to 2, 2 to 3).isConnected(1, 1, 3, 3))
    }

    @Test
    fun getPairFindsNoneWhenNoJoinedPairIsLeft() {
        val nikakudori = Nikakudori(null, 0, 0, 1, 1, 5, 5)
        // Every cell gets a different value, 11 to 35, so no pair exists until the two 7s are set.
        for (x in 0 until 5) for (y in 0 until 5) nikakudori.setPai(11 + x * 5 + y, x, y)
        nikakudori.setPai(7, 1, 1)
        nikakudori.setPai(7, 3, 3)
        val pair = Nikakudori.PaiPair()
        assertFalse(nikakudori.getPair(pair))
        // A failed search leaves -1 in all four coordinates.
        assertEquals(listOf(-1, -1, -1, -1), listOf(pair.x1, pair.y1, pair.x2, pair.y2))

        nikakudori.deletePai(2, 1)
        nikakudori.deletePai(3, 1)
        nikakudori.deletePai(3, 2)
        assertTrue(nikakudori.getPair(pair))
        assertEquals(listOf(1, 1, 3, 3), listOf(pair.x1, pair.y1, pair.x2, pair.y2))
    }

    @Test
    fun makeBoardDecodesTheQuizOfItsStage() {
        val letters = "abcdefghijklmnopqrstuvwxyz01234567"
        val asked = mutableListOf<Int>()
        val quizzes = object : QuizManager(null) {
            override fun getQuiz(index: Int): Array<ByteArray> {
                asked.add(index)
                return Array(8) { x -> ByteArray(17) { y -> letters[(y * 8 + x) % 34].code.toByte() } }
            }
        }
        val nikakudori = Nikakudori(quizzes, 0, 0, 1, 1, 8, 17)
        nikakudori.makeBoard(0)
        nikakudori.makeBoard(10001)
        // Stages 0 and 10001 are out of range, so no quiz is asked for and the board stays empty.
        assertEquals(emptyList<Int>(), asked)
        assertEquals(0, nikakudori.board.board[1][1].pai)

        nikakudori.makeBoard(1)
        nikakudori.makeBoard(10000)
        assertEquals(listOf(0, 9999), asked)
        val decoded = (0 until 34).map { nikakudori.board.board[it % 8 + 1][it / 8 + 1].pai }
        // Stage n asks for index n - 1. Letters decode in runs of nine to units 1 to 9 under tens
        // 1 to 4, so 'j', the tenth letter, becomes 21.
        assertEquals((11..19) + (21..29) + (31..39) + (41..47), decoded)
    }

    @Test
    fun randomBoardLeavesCellsPastTheLastKindOfFourEmpty() {
        val nikakudori = Nikakudori(null, 0, 0, 1, 1, 5, 5)
        nikakudori.makeBoardRandom()
        val tiles = (1..5).flatMap { x -> (1..5).map { y -> nikakudori.board.board[x][y].pai } }
        assertEquals(0, nikakudori.board.board[5][5].pai)
        // The 25 cells hold six kinds of four, which is 24 tiles, so the last cell stays 0.
        assertEquals(listOf(4, 4, 4, 4, 4, 4), tiles.filter { it != 0 }.groupingBy { it }.eachCount().values.toList())
    }
}
