package shared

import android.animation.TypeEvaluator
import android.graphics.Point

/** Points along the quadratic curve from start to end that bends toward [control]. */
class BezierEvaluator(private val control: Point) : TypeEvaluator<Point> {
    override fun evaluate(t: Float, start: Point, end: Point): Point {
        val u = 1 - t
        return Point(
            (u * u * start.x + 2 * u * t * control.x + t * t * end.x).toInt(),
            (u * u * start.y + 2 * u * t * control.y + t * t * end.y).toInt(),
        )
    }
}
