// Stand-in for the Polygon library (com.snatik.polygon): a polygon built vertex by vertex with a
// point-in-polygon test (ray casting); points on an edge count as inside.
package com.snatik.polygon

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class Polygon private constructor(private val vertices: List<Point>) {

    fun contains(point: Point): Boolean {
        var inside = false
        var j = vertices.size - 1
        for (i in vertices.indices) {
            val a = vertices[i]
            val b = vertices[j]
            if (onSegment(point, a, b)) return true
            // Ray casting: count the edges crossed by a ray going right from the point.
            if ((a.y > point.y) != (b.y > point.y) &&
                point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x
            ) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    private fun onSegment(p: Point, a: Point, b: Point): Boolean {
        val cross = (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)
        return abs(cross) <= EPSILON &&
            p.x >= min(a.x, b.x) - EPSILON && p.x <= max(a.x, b.x) + EPSILON &&
            p.y >= min(a.y, b.y) - EPSILON && p.y <= max(a.y, b.y) + EPSILON
    }

    class Builder {
        private val vertices = mutableListOf<Point>()

        fun addVertex(point: Point): Builder = apply { vertices.add(point) }

        fun build(): Polygon {
            require(vertices.size >= 3) { "A polygon needs at least 3 vertices" }
            return Polygon(vertices.toList())
        }
    }

    private companion object {
        const val EPSILON = 1e-9
    }
}
