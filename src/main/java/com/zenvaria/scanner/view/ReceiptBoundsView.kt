/*
 * Draws a closed outline through a list of points, with a filled circle at each point, and lets
 * the user drag those points by touch. setEdges builds the Path and can store the point list, and
 * onDraw paints both. On touch down, onTouchEvent picks the nearest point; on move, it clamps that
 * point and calls setEdges again so the outline follows it. Moves are limited by the bound fields,
 * pointMargin and a six-vertex polygon for each corner, and a move that fails the polygon test is
 * undone. A PointDragListener hears of each step, and touches are handled only after
 * setListenForDrag(true).
 */
package com.zenvaria.scanner.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.zenvaria.scanner.R
import com.snatik.polygon.Polygon

class ReceiptBoundsView : View {

    /**
     * Closed outline rebuilt by every setEdges call; when null, onDraw draws no outline.
     */
    private var path: Path? = null
    /**
     * Draggable points; set only when setEdges is called with fillUpdatedEdges true, so path and
     * edges can describe different shapes. The list holds the caller's Point objects, not copies,
     * so dragging also changes the caller's Points.
     */
    private var edges: ArrayList<Point>? = null

    private var dragging: Boolean = false
    /**
     * Index into edges of the point being dragged; chosen on ACTION_DOWN and reset to 0 on
     * ACTION_UP.
     */
    private var draggingPointerIndex: Int = 0

    private val strokePaint: Paint = Paint()
    private val pointPaint: Paint = Paint()

    /**
     * The four bound fields set the outer limits of the drag rectangle, in view pixels: each
     * corner is clamped by the two bounds on its outer sides.
     */
    @JvmField
    var boundLeft = 0
    @JvmField
    var boundTop = 0
    @JvmField
    var boundRight = 0
    @JvmField
    var boundBottom = 0

    /**
     * Smallest gap in pixels kept between the dragged corner and its neighbours. For example,
     * corner 0 with point1.x 600, point2.x 580 and margin 150 gets maxX = 600 - 150 = 450.
     */
    private var pointMargin = 150

    /**
     * While false, onTouchEvent returns false, so the view does not consume touches.
     */
    private var listenForDrag: Boolean = false
    private var pointDragListener: PointDragListener? = null

    constructor(context: Context) : super(context) {
        initAttributes(context, null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs)
    }

    /**
     * Reads the color (default green) and stroke width (default from a dimen resource) from XML,
     * applies them to both paints, then recycles the TypedArray, which must not be read
     * afterwards.
     */
    private fun initAttributes(context: Context, attributeSet: AttributeSet?) {
        val typedArray = context.theme.obtainStyledAttributes(attributeSet, R.styleable.ReceiptBoundsView, 0, 0)

        val color = typedArray.getColor(R.styleable.ReceiptBoundsView_receiptBoundsView_color, Color.GREEN)
        val strokeWidth = typedArray.getDimension(R.styleable.ReceiptBoundsView_receiptBoundsView_strokeWidth, context.resources.getDimension(R.dimen.preview_lines_stroke_width))

        setColor(color)

        strokePaint.style = Paint.Style.FILL_AND_STROKE
        strokePaint.strokeWidth = strokeWidth

        pointPaint.style = Paint.Style.FILL_AND_STROKE
        pointPaint.strokeWidth = strokeWidth

        typedArray.recycle()
    }

    /**
     * The path starts at the first point, draws a line to each following point, then goes back to
     * the first to close the shape. A null or empty list clears both path and edges, and
     * invalidate schedules a redraw in every case.
     */
    fun setEdges(edges: List<Point>?, fillUpdatedEdges: Boolean) {
        if (edges != null && !edges.isEmpty()) {

            this.path = Path()

            this.path?.moveTo(edges[0].x.toFloat(), edges[0].y.toFloat())
            for (i in 1..edges.size - 1) {
                val edge = edges[i]
                this.path?.lineTo(edge.x.toFloat(), edge.y.toFloat())
            }
            this.path?.lineTo(edges[0].x.toFloat(), edges[0].y.toFloat())

            if (fillUpdatedEdges) {
                this.edges = ArrayList()
                for (i in edges.indices) {
                    this.edges?.add(edges[i])
                }
            }

        } else {
            this.path = null
            this.edges = null
        }

        invalidate()
    }

    /**
     * Returns the internal list itself, not a copy, and throws NullPointerException if edges is
     * null.
     */
    fun getUpdatedPoints(): ArrayList<Point> {
        return this.edges!!
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The outline uses strokePaint at alpha 100 and the circles use pointPaint at alpha 200,
        // so the corners stand out from the shape.
        path?.let { canvas.drawPath(it, strokePaint) }
        // Each point is drawn as a circle with a fixed radius of 40 pixels.
        edges?.let { if (!it.isEmpty()) it.forEach { canvas.drawCircle(it.x.toFloat(), it.y.toFloat(), 40f, pointPaint) } }
    }

    /**
     * Returns true for every event once listening is on, so this view keeps receiving the MOVE and
     * UP events that follow a DOWN.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!listenForDrag) return false

        if (event.action == MotionEvent.ACTION_DOWN) {

            var j = 0
            // Null until the first point is measured, so the first point is always taken; a later
            // point replaces it only if strictly closer, so ties keep the lower index. Touch
            // (100,100) with points (0,0) at 141.4 and (200,100) at 100 picks index 1.
            var closestPointDistance: Double? = null
            edges?.let {
                if (!it.isEmpty()) {
                    // pick the edge point closest to the touch position
                    it.forEachIndexed { i, point ->
                        val distance = Math.sqrt(Math.abs(Math.pow((point.x - event.x).toDouble(), 2.0) + Math.pow((point.y - event.y).toDouble(), 2.0)))
                        closestPointDistance?.let {
                            if (distance < it) {
                                closestPointDistance = distance
                                j = i
                            }
                        } ?: run {
                            closestPointDistance = distance
                            j = i
                        }
                    }
                    draggingPointerIndex = j
                    dragging = true
                    // The listener is told which point was picked before any movement.
                    pointDragListener?.onPointDragged(it[draggingPointerIndex], draggingPointerIndex)
                }
            }

        } else if (event.action == MotionEvent.ACTION_MOVE) {

            var point = edges?.get(draggingPointerIndex) ?: return false
            // The old position is kept so the move can be undone if the clamped point fails the
            // polygon test.
            val oldX = point.x
            val oldY = point.y
            // The Point is changed in place, and it is the same object held in edges.
            point.x = event.x.toInt()
            point.y = event.y.toInt()

            var minX = boundLeft
            var minY = boundTop
            var maxX = boundRight
            var maxY = boundBottom

            var boundsPoly: Polygon? = null

            // Indices 0 to 3 are read, so a drag needs at least four points; fewer throws
            // IndexOutOfBoundsException.
            var edges = edges ?: return false
            var point0 = edges[0]
            var point1 = edges[1]
            var point2 = edges[2]
            var point3 = edges[3]

            // The clamps treat index 0 as top-left, 1 top-right, 2 bottom-right and 3 bottom-left.
            // In each case the outer sides of the rectangle come from the bound fields and the
            // inner sides from the neighbouring corners, offset by pointMargin.
            when (draggingPointerIndex) {
                0 -> {
                    minX = boundLeft
                    minY = boundTop
                    maxX = kotlin.math.max(point1.x, point2.x) - pointMargin
                    maxY = kotlin.math.max(point3.y, point2.y) - pointMargin

                    // The six vertices, with the first repeated, run from the outer corner to
                    // points offset by the margin from the adjacent corners, which rules out the
                    // region near the neighbouring corners.
                    boundsPoly = Polygon.Builder()
                            .addVertex(com.snatik.polygon.Point(minX.toDouble(), minY.toDouble()))
                            .addVertex(com.snatik.polygon.Point(minX.toDouble(), (point3.y - pointMargin).toDouble()))
                            .addVertex(com.snatik.polygon.Point((point3.x - pointMargin).toDouble(), (point3.y - pointMargin).toDouble()))
                            .addVertex(com.snatik.polygon.Point((point1.x - pointMargin).toDouble(), (point1.y + pointMargin).toDouble()))
                            .addVertex(com.snatik.polygon.Point((point1.x - pointMargin).toDouble(), minY.toDouble()))
                            .addVertex(com.snatik.polygon.Point(minX.toDouble(), minY.toDouble()))
                            .build()
                }
                1 -> {
                    minX = kotlin.math.min(point0.x, point3.x) + pointMargin
                    minY = boundTop
                    maxX = boundRight
                    maxY = kotlin.math.max(point3.y, point2.y) - pointMargin

                    boundsPoly = Polygon.Builder()
                            .addVertex(com.snatik.polygon.Point(maxX.toDouble(), minY.toDouble()))
                            .addVertex(com.snatik.polygon.Point(maxX.toDouble(), (point2.y - pointMargin).toDouble()))
                            .addVertex(com.snatik.polygon.Point((point2.x + pointMargin).toDouble(), (point2.y - pointMargin).toDouble()))
                            .addVertex(com.snatik.polygon.Point((point0.x + pointMargin).toDouble(), (point0.y + pointMargin).toDouble()))
                            .addVertex(com.snatik.polygon.Point((point0.x + pointMargin).toDouble(), minY.toDouble()))
                            .addVertex(com.snatik.polygon.Point(maxX.toDouble(), minY.toDouble()))
                            .build()
                }
                2 -> {
                    minX = kotlin.math.min(point0.x, point3.x) + pointMargin
                    minY = kotlin.math.min(point0.y, point1.y) + pointMargin
                    maxX = boundRight
                    maxY = boundBottom

                    boundsPoly = Polygon.Builder()
                            .addVertex(com.snatik.polygon.Point(maxX.toDouble(), maxY.toDouble()))
                            .addVertex(com.snatik.polygon.Point(maxX.toDouble(), (point1.y + pointMargin).toDouble()))
                            .addVertex(com.snatik.polygon.Point((point1.x + pointMargin).toDouble(), (point1.y + pointMargin).toDouble()))
                            .addVertex(com.snatik.polygon.Point((point3.x + pointMargin).toDouble(), (point3.y - pointMargin).toDouble()))
                            .addVertex(com.snatik.polygon.Point((point3.x + pointMargin).toDouble(), maxY.toDouble()))
                            .addVertex(com.snatik.polygon.Point(maxX.toDouble(), maxY.toDouble()))
                            .build()
                }
                3 -> {
                    minX = boundLeft
                    minY = kotlin.math.min(point0.y, point1.y) + pointMargin
                    maxX = kotlin.math.max(point1.x, point2.x) - pointMargin
                    maxY = boundBottom

                    boundsPoly = Polygon.Builder()
                            .addVertex(com.snatik.polygon.Point(minX.toDouble(), maxY.toDouble()))
                            .addVertex(com.snatik.polygon.Point(minX.toDouble(), (point0.y + pointMargin).toDouble()))
                            .addVertex(com.snatik.polygon.Point((point0.x - pointMargin).toDouble(), (point0.y + pointMargin).toDouble()))
                            .addVertex(com.snatik.polygon.Point((point2.x - pointMargin).toDouble(), (point2.y - pointMargin).toDouble()))
                            .addVertex(com.snatik.polygon.Point((point2.x - pointMargin).toDouble(), maxY.toDouble()))
                            .addVertex(com.snatik.polygon.Point(minX.toDouble(), maxY.toDouble()))
                            .build()
                }
            }

            // X and y are clamped to the rectangle separately, before the polygon check.
            if (point.x < minX) {
                point.x = minX
            } else if (point.x > maxX) {
                point.x = maxX
            }

            if (point.y < minY) {
                point.y = minY
            } else if (point.y > maxY) {
                point.y = maxY
            }

            // If the clamped position lies outside the polygon, the whole move is undone and the
            // point stays where it was.
            boundsPoly?.let {
                if (!it.contains(com.snatik.polygon.Point(point.x.toDouble(), point.y.toDouble()))) {
                    point.x = oldX
                    point.y = oldY
                }
            }

            // update edges with new point
            edges[draggingPointerIndex] = point

            // Rebuilds the path from the moved points and invalidates; passing true replaces edges
            // with a new list that holds the same Point objects.
            setEdges(edges, true)

            // Reports the position after clamping or undoing, which can differ from the raw touch
            // position.
            pointDragListener?.onPointDragged(point, draggingPointerIndex)
        } else if (event.action == MotionEvent.ACTION_UP) {
            draggingPointerIndex = 0
            dragging = false
            // A null point with index 0 tells the listener that the drag has ended.
            pointDragListener?.onPointDragged(null, 0)
        }

        return true
    }

    /**
     * Alpha is set after color because setting the color replaces the alpha; the outline ends up
     * more transparent (100/255) than the points (200/255).
     */
    fun setColor(color: Int) {
        strokePaint.color = color
        strokePaint.alpha = 100

        pointPaint.color = color
        pointPaint.alpha = 200
    }

    fun setListenForDrag(listenForDrag: Boolean) {
        this.listenForDrag = listenForDrag
    }

    fun setPointDragListener(pointDragListener: PointDragListener) {
        this.pointDragListener = pointDragListener
    }

    /**
     * The new margin is used from the next move onward; points already placed are not moved.
     */
    fun setPointMargin(pointMargin: Int) {
        this.pointMargin = pointMargin
    }


    /**
     * Called with the picked point and its index on touch down and on each move, and with null and
     * 0 on touch up.
     */
    interface PointDragListener {
        fun onPointDragged(point: Point?, index: Int)
    }

}
