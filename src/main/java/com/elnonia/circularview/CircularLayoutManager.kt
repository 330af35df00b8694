/*
 * Places a RecyclerView's children on a circular arc: LinearLayoutManager does its normal straight
 * layout and scrolling, and then each attached child is moved sideways onto the arc.
 * onLayoutChildren computes the arc's center into the shared pivot from radius, peekDistance,
 * gravity and the view size. Both scroll overrides reuse that pivot, so scrolling alone never
 * moves the center. The per-orientation arrange methods offset each child by the distance from its
 * center to the pivot, and can also scale and rotate it. Every setter stores its value and
 * requests a new layout.
 */
package com.elnonia.circularview

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import androidx.annotation.Dimension
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.layout.gravity.GravityAttrs
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * CircularLayoutManager is a [LinearLayoutManager] which lays its
 * children out along a circular arc.
 */
class CircularLayoutManager(context: Context, attr: AttributeSet, defStyleAttr: Int, defStyleRes: Int): LinearLayoutManager(context, attr, defStyleAttr, defStyleRes) {

    /**
     * Radius of the arc the children are laid out on.
     */
    @field:Dimension
    @JvmField
    var radius = 0

    /**
     * Only Gravity.START puts the arc against the start edge; the layout and arrange methods place
     * any other value from the far edge.
     */
    @JvmField
    var gravity = Gravity.START

    /**
     * Multiplies a child's distance from the middle of the view when scaling is on; 0 leaves every
     * child at scale 1.
     */
    @JvmField
    var scalingFactor = 0f

    /**
     * Must be lower than or equal to [radius].
     */
    @field:Dimension
    @JvmField
    var peekDistance = 0

    /**
     * When false, each arrange pass resets child rotation to 0 instead of tilting children along
     * the arc.
     */
    @JvmField
    var rotating = false

    @JvmField
    var scaling = false

    /**
     * Center point of the arc
     */
    @JvmField
    var pivot = Point()

    init {
        val array = context.obtainStyledAttributes(attr, R.styleable.RecyclerView, defStyleAttr, defStyleRes)
        super.setOrientation(GravityAttrs.toBinaryFlag(array.getInt(R.styleable.RecyclerView_orientation, RecyclerView.VERTICAL)))
        setGravity(GravityAttrs.horizontalGravity(array.getInt(R.styleable.RecyclerView_gravity, 0)))
        // Radius must be set before peek distance because setPeekDistance clamps against the
        // current radius; in the other order the peek distance would be clamped to the initial
        // radius of 0.
        setRadius(array.getInt(R.styleable.RecyclerView_radius, 2000))
        setPeekDistance(array.getInt(R.styleable.RecyclerView_peekDistance, 500))
        setRotating(array.getBoolean(R.styleable.RecyclerView_rotating, false))
        setScalingFactor(array.getFloat(R.styleable.RecyclerView_scalingFactor, 0f))
        setScaling(array.getBoolean(R.styleable.RecyclerView_scaling, false))
        array.recycle()
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        // The base class scrolls the children in a straight line first, and the arc offsets are
        // then recomputed for their new positions against the pivot from the last layout.
        val d = super.scrollVerticallyBy(dy, recycler, state)
        arrangeOnVerticalArc(gravity, radius, pivot, peekDistance)
        return d
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        val d = super.scrollHorizontallyBy(dx, recycler, state)
        arrangeOnHorizontalArc(gravity, radius, pivot, peekDistance)
        return d
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        super.onLayoutChildren(recycler, state)
        // side: -1 puts the pivot before the start edge, 1 past the far edge. farEdge adds
        // the full width or height when it sits past the far edge.
        val side = if (gravity == Gravity.START) -1 else 1
        val farEdge = if (gravity == Gravity.START) 0 else 1
        val pivotX: Int
        val pivotY: Int
        if (orientation == RecyclerView.HORIZONTAL) {
            pivotX = width / 2
            pivotY = height * farEdge + side * abs(radius - peekDistance)
        } else {
            // With gravity START, radius 2000 and peekDistance 500, pivotX = 0 - 1500 = -1500, so
            // the circle's rightmost point lies 500 px inside the view.
            pivotX = width * farEdge + side * abs(radius - peekDistance)
            pivotY = height / 2
        }
        // pivot is a shared Point updated in place, and the scroll passes read it without
        // recomputing it.
        pivot.set(pivotX, pivotY)
        if (orientation == RecyclerView.VERTICAL)
            arrangeOnVerticalArc(gravity, radius, pivot, peekDistance)
        else if (orientation == RecyclerView.HORIZONTAL)
            arrangeOnHorizontalArc(gravity, radius, pivot, peekDistance)
    }

    fun setScaling(scaling: Boolean) {
        this.scaling = scaling
        requestLayout()
    }

    fun setScalingFactor(scalingFactor: Float) {
        this.scalingFactor = scalingFactor
        requestLayout()
    }

    fun setRadius(radius: Int) {
        this.radius = max(radius, 0)
        requestLayout()
    }

    fun setPeekDistance(peekDistance: Int) {
        // The value is clamped to 0..radius when stored, and a later setRadius does not clamp it
        // again.
        this.peekDistance = min(max(peekDistance, 0), radius)
        requestLayout()
    }

    fun setGravity(gravity: Int) {
        this.gravity = gravity
        requestLayout()
    }

    fun setRotating(rotating: Boolean) {
        this.rotating = rotating;
        requestLayout()
    }

    fun arrangeOnVerticalArc(gravity: Int, @Dimension radius: Int, pivot: Point, peekDistance: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)!!
            val param = child.layoutParams as RecyclerView.LayoutParams
            val r = radius.toDouble()
            // For r = 2000 and peekDistance 500, a child centered on pivot.y gets startRange 500,
            // and one 1000 px away gets 1732 - 2000 + 500 = 232; beyond the radius the square root
            // is NaN, which toInt turns into 0.
            val distanceFromPivot = child.y + child.height / 2.0 - pivot.y
            // horizontal offset of the child on the arc at its vertical position
            val startRange = (sqrt(r * r - distanceFromPivot * distanceFromPivot) - r + peekDistance).toInt()

            val left =
                if (gravity == Gravity.START) startRange + getStartMargin(param) else width - startRange - child.width - getStartMargin(
                    param
                )
            // Only the horizontal position changes; top and bottom stay where the linear layout
            // put them.
            child.layout(left, child.top, left + child.width, child.bottom)
            if (scaling) {
                // Scale shrinks with the child's distance from the vertical center: height 1920,
                // child height 200, y 0 and factor 2 give 1 - 0.086 * 2 = 0.828.
                val scale =
                    1.0f - abs((height * 0.5f - child.height * 0.5f - child.y) / 10000) * scalingFactor
                child.scaleX = scale
                child.scaleY = scale
            }
            if (!rotating)
                child.rotation = 0f
            else {
                // The angle is the arc angle asin(d / r), so d = 1000 and r = 2000 give 30
                // degrees. Its sign comes from the child's side of the pivot and from gravity, so
                // children tilt along the curve.
                val isForward = (child.y + child.height / 2) > pivot.y
                val flag =
                    if (gravity == Gravity.END) if (isForward) -1 else 1 else if (isForward) 1 else -1
                child.rotation =
                    (flag * Math.toDegrees(asin(abs(child.y + child.height / 2.0f - pivot.y) / r))).toFloat()
            }
        }
    }

    fun arrangeOnHorizontalArc(gravity: Int, @Dimension radius: Int, pivot: Point, peekDistance: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)!!
            val param = child.layoutParams as RecyclerView.LayoutParams
            val r = radius.toDouble()
            // Mirrors the vertical arrangement with x and y swapped, but the rotation signs for
            // each gravity are the reverse of the vertical ones.
            val distanceFromPivot = child.x + child.width / 2.0 - pivot.x
            // vertical offset of the child on the arc at its horizontal position
            val startRange = (sqrt(r * r - distanceFromPivot * distanceFromPivot) - r + peekDistance).toInt()

            val top = if (gravity == Gravity.START) startRange + getStartMargin(param) else height - startRange - child.height - getStartMargin(param)
            // Only the vertical position changes; left and right stay where the linear layout put
            // them.
            child.layout(child.left, top, child.right, top + child.height)
            if (scaling) {
                val scale = 1.0f - abs(
                    (width * 0.5f - child.width * 0.5f - child.x) / 10000
                ) * scalingFactor
                child.scaleX = scale
                child.scaleY = scale
            }
            if (!rotating)
                child.rotation = 0f
            else {
                val isForward = child.x + child.width / 2 > pivot.x
                val flag =
                    if (gravity == Gravity.END) if (isForward) 1 else -1 else if (isForward) -1 else 1
                child.rotation =
                    (flag * Math.toDegrees(asin(abs(child.x + child.width / 2.0f - pivot.x) / r))).toFloat()
            }
        }
    }

    //region Util methods

    @Suppress("DEPRECATION")
    fun getStartMargin(params: ViewGroup.MarginLayoutParams): Int {
        // marginStart exists from API 17; older versions fall back to leftMargin, which does not
        // follow right-to-left layouts.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            params.marginStart
        else
            params.leftMargin
    }

    //endregion
}
