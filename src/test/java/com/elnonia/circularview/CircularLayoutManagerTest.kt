/*
 * Robolectric tests for CircularLayoutManager. Each test builds a RecyclerView whose manager comes
 * from an attribute set, optionally fills it with 30 fixed-size children, and lays it out in a
 * 1080 px square. The tests then check where the children sit across the list against a circle
 * formula, along with their rotation and scale, how far scrolling can go, and how the setters
 * clamp their values. The helpers run in a fixed order: recyclerView builds the list, laidOut adds
 * the adapter and lays it out, and offset and assertOnArc read back the children's positions.
 */
package com.elnonia.circularview

import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.layout.gravity.GravityAttrs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class CircularLayoutManagerTest {

    /** A RecyclerView that creates its manager itself from `app:layoutManager` and [attrs]. */
    private fun recyclerView(vararg attrs: Pair<Int, String>): RecyclerView {
        // The manager's class name is given fully qualified, so RecyclerView can instantiate it
        // from the attribute set during its own construction.
        val set = Robolectric.buildAttributeSet().addAttribute(R.attr.layoutManager, CircularLayoutManager::class.java.name)
        attrs.forEach { set.addAttribute(it.first, it.second) }
        return RecyclerView(RuntimeEnvironment.getApplication(), set.build())
    }

    /**
     * The cast fails with ClassCastException if the attribute produced any other manager.
     */
    private val RecyclerView.manager get() = layoutManager as CircularLayoutManager

    /** Lays out a list of ITEMS square views, SIZE px with MARGIN px around, in a SIDE px square. */
    private fun laidOut(vararg attrs: Pair<Int, String>) = recyclerView(*attrs).apply {
        adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = ITEMS
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(View(parent.context).apply {
                    layoutParams = RecyclerView.LayoutParams(SIZE, SIZE).apply { setMargins(MARGIN, MARGIN, MARGIN, MARGIN) }
                }) {}
        }
        // Without an explicit measure and layout, no children would be attached for the tests to
        // read.
        layOut()
    }

    private fun RecyclerView.layOut() {
        // Measuring EXACTLY at SIDE fixes the list's size, so every expected position below is a
        // whole-pixel constant.
        measure(MeasureSpec.makeMeasureSpec(SIDE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(SIDE, MeasureSpec.EXACTLY))
        layout(0, 0, SIDE, SIDE)
    }

    /**
     * Only attached children are listed, not all ITEMS, so the checks cover just the views the
     * layout produced.
     */
    private val RecyclerView.children get() = (0 until childCount).map { getChildAt(it) }

    /** A child's centre less the middle of the list, along the list. */
    private fun RecyclerView.offset(child: View) =
        (if (manager.orientation == RecyclerView.VERTICAL) child.top else child.left) + SIZE / 2.0 - SIDE / 2

    /** Each child stands off the start (or end) edge by sqrt(r² − d²) − r + peekDistance, plus its margin. */
    private fun assertOnArc(list: RecyclerView, radius: Int, peekDistance: Int, gravity: Int) {
        val r = radius.toDouble()
        for (child in list.children) {
            val d = list.offset(child)
            // With r = 1000, peek 300 and d = −240, the value is sqrt(942400) ≈ 970.77, minus
            // 1000, plus 300, which gives 270.77. That truncates to 270, and adding the margin
            // gives 280.
            val fromStart = (sqrt(r * r - d * d) - r + peekDistance).toInt() + MARGIN
            // At END the same stand-off is measured from the far edge, so the child's start edge
            // is SIDE − fromStart − SIZE.
            val expected = if (gravity == Gravity.START) fromStart else SIDE - fromStart - SIZE
            // Only the cross-axis edge is compared. The along-axis position is what produced d.
            assertEquals(expected, if (list.manager.orientation == RecyclerView.VERTICAL) child.left else child.top)
        }
    }

    @Test
    fun createsTheManagerFromTheLayoutAttributes() {
        val manager = recyclerView(
            R.attr.orientation to "horizontal", R.attr.gravity to "end", R.attr.radius to "800",
            R.attr.peekDistance to "300", R.attr.rotating to "true", R.attr.scalingFactor to "1.5", R.attr.scaling to "true"
        ).manager
        assertEquals(RecyclerView.HORIZONTAL, manager.orientation)
        assertEquals(Gravity.END, manager.gravity)
        assertEquals(800, manager.radius)
        assertEquals(300, manager.peekDistance)
        assertEquals(true, manager.rotating)
        assertEquals(1.5f, manager.scalingFactor)
        assertEquals(true, manager.scaling)
    }

    @Test
    fun leftOutAttributesTakeTheDefaultsAndOtherGravitiesAreRefused() {
        val manager = recyclerView().manager
        assertEquals(Gravity.START, manager.gravity)
        assertEquals(RecyclerView.VERTICAL, manager.orientation)
        assertEquals(2000, manager.radius)
        assertEquals(500, manager.peekDistance)
        assertEquals(false, manager.rotating)
        assertEquals(false, manager.scaling)
        // Both calls must throw IllegalArgumentException for the test to pass.
        assertThrows(IllegalArgumentException::class.java) { GravityAttrs.horizontalGravity(Gravity.START) }
        assertThrows(IllegalArgumentException::class.java) { GravityAttrs.toBinaryFlag(2) }
    }

    @Test
    fun laysAVerticalListOnAnArcFromEitherEdge() {
        for ((name, gravity) in listOf("start" to Gravity.START, "end" to Gravity.END)) {
            val list = laidOut(R.attr.gravity to name, R.attr.radius to "1000", R.attr.peekDistance to "300")
            assertOnArc(list, 1000, 300, gravity)
            // The middle child is furthest out, and the arc falls back alike on both sides of it.
            val middle = list.children.indexOfFirst { list.offset(it) == 0.0 }
            // The middle child stands off by peekDistance alone: 310 at START and 1080 − 310 − 100
            // = 670 at END.
            assertEquals(if (gravity == Gravity.START) 300 + MARGIN else SIDE - 300 - MARGIN - SIZE, list.children[middle].left)
            assertEquals(list.children[middle - 2].left, list.children[middle + 2].left)
        }
    }

    @Test
    fun laysAHorizontalListOnAnArcFromEitherEdge() {
        for ((name, gravity) in listOf("start" to Gravity.START, "end" to Gravity.END)) {
            val list = laidOut(R.attr.orientation to "horizontal", R.attr.gravity to name, R.attr.radius to "1000", R.attr.peekDistance to "300")
            assertOnArc(list, 1000, 300, gravity)
        }
    }

    @Test
    fun scrollingKeepsTheChildrenOnTheArcAndReturnsTheDistanceMoved() {
        for (orientation in listOf("vertical", "horizontal")) {
            val list = laidOut(R.attr.orientation to orientation, R.attr.radius to "1000", R.attr.peekDistance to "300")
            var moved = 0
            list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                // Summing dx and dy records the movement whichever axis the list runs along.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) { moved = dx + dy }
            })
            list.scrollBy(100_000, 100_000)
            // Past the end, the list moves only until the last item's far edge meets its own.
            assertEquals(ITEMS * (SIZE + 2 * MARGIN) - SIDE, moved)
            assertOnArc(list, 1000, 300, Gravity.START)
        }
    }

    @Test
    fun rotatesChildrenToTheArcOnlyWhenRotating() {
        for ((name, sign) in listOf("start" to 1, "end" to -1)) {
            val list = laidOut(R.attr.gravity to name, R.attr.radius to "1000", R.attr.rotating to "true")
            for (child in list.children) {
                val d = list.offset(child)
                // An offset of −240 gives asin(0.24) ≈ 13.886°, which is negative at START and
                // positive at END. The sign flips with the side of the middle and with gravity.
                val degrees = Math.toDegrees(asin(abs(d) / 1000)) * if (d > 0) sign else -sign
                assertEquals(degrees, child.rotation.toDouble(), 1e-3)
            }
        }
        // Without the rotating attribute, every child keeps rotation 0.
        laidOut(R.attr.radius to "1000").children.forEach { assertEquals(0f, it.rotation) }
    }

    @Test
    fun scalesChildrenByTheirDistanceFromTheMiddle() {
        val list = laidOut(R.attr.scaling to "true", R.attr.scalingFactor to "2")
        for (child in list.children) {
            // An offset of 240 with factor 2 gives 1 − 0.024 × 2 = 0.952, and both axes must match
            // it.
            val scale = 1 - abs(list.offset(child).toFloat()) / 10000 * 2
            assertEquals(scale, child.scaleX, 1e-6f)
            assertEquals(scale, child.scaleY, 1e-6f)
        }
    }

    @Test
    fun settersMoveTheChildrenAtTheNextLayoutAndClampTheirValues() {
        val list = laidOut()
        val manager = list.manager
        manager.setRadius(600)
        manager.setPeekDistance(200)
        manager.setGravity(Gravity.END)
        // The new radius, peek and gravity show only after this relayout.
        list.layOut()
        assertOnArc(list, 600, 200, Gravity.END)

        // Radius is clamped to at least 0.
        manager.setRadius(-5)
        assertEquals(0, manager.radius)
        // Peek distance is clamped to between 0 and the current radius. It becomes 0 here because
        // the radius is 0.
        manager.setPeekDistance(50)
        assertEquals(0, manager.peekDistance)
        manager.setRadius(100)
        manager.setPeekDistance(-3)
        assertEquals(0, manager.peekDistance)
        manager.setPeekDistance(500)
        // 500 exceeds the radius of 100, so the peek distance is capped at 100.
        assertEquals(100, manager.peekDistance)
    }

    private companion object {
        /**
         * Each child takes a 120 px slot, its 100 px size plus a 10 px margin on each side. Thirty
         * slots are far longer than the list, which leaves room to scroll.
         */
        const val ITEMS = 30
        const val SIZE = 100
        const val MARGIN = 10
        const val SIDE = 1080 // the middle child, the fifth, is centred: 4 × 120 + 10 + 50 = 540
    }
}
