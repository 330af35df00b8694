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
        val set = Robolectric.buildAttributeSet().addAttribute(R.attr.layoutManager, CircularLayoutManager::class.java.name)
        attrs.forEach { set.addAttribute(it.first, it.second) }
        return RecyclerView(RuntimeEnvironment.getApplication(), set.build())
    }

    private val RecyclerView.manager get() = layoutManager as CircularLayoutManager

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
        assertThrows(IllegalArgumentException::class.java) { GravityAttrs.horizontalGravity(Gravity.START) }
        assertThrows(IllegalArgumentException::class.java) { GravityAttrs.toBinaryFlag(2) }
    }
}
