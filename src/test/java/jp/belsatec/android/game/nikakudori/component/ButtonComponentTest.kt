/*
 * Checks under Robolectric that ButtonComponent passes its id, 3 here, to the tap listener only
 * when press and release both land on it, and that onTouch claims only the events of a press begun
 * on it.
 */
package jp.belsatec.android.game.nikakudori.component

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ButtonComponentTest {
    @Test
    fun tapsOnlyOnAReleaseOverTheButtonItWasPressedOn() {
        val taps = mutableListOf<Int>()
        val button = ButtonComponent(3, "HINT", 20)
        button.setOnTapListner { taps.add(it) }
        button.setLocate(100, 200)
        val rect = button.rect
        // The rect is taken relative to the set location, so its centre plus 100, 200 is a point
        // on the button.
        val inX = 100 + rect.centerX()
        val inY = 200 + rect.centerY()
        fun touch(action: Int, x: Float, y: Float) = button.onTouch(MotionEvent.obtain(0, 0, action, x, y, 0))

        assertTrue(touch(MotionEvent.ACTION_DOWN, inX, inY))
        assertTrue(touch(MotionEvent.ACTION_UP, inX, inY))
        assertEquals(listOf(3), taps)

        assertTrue(touch(MotionEvent.ACTION_DOWN, inX, inY))
        assertTrue(touch(MotionEvent.ACTION_UP, 10f, 10f))
        assertFalse(touch(MotionEvent.ACTION_DOWN, 10f, 10f))
        assertFalse(touch(MotionEvent.ACTION_UP, inX, inY))
        assertEquals(listOf(3), taps)
    }
}
