// Stand-in for the Polygon library's Point (com.snatik.polygon): a vertex or test point.
package com.snatik.polygon

class Point(val x: Double, val y: Double)
