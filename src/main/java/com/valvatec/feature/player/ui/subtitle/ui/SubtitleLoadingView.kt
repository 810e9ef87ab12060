/*
 * A circular indicator view with two states. In loop state, an arc grows around the circle and
 * then shrinks, over and over. In progress state, the full circle is drawn and then a check mark,
 * driven by the `progress` property through an ObjectAnimator. `setState` switches states.
 * `currentAnimator` holds the running animator, and `targetState` decides what a finished loop
 * cycle starts next. Nothing animates until `setState` is first called, and the attach and detach
 * callbacks stop and restart the loop.
 */
package com.valvatec.feature.player.ui.subtitle.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.annotation.Keep
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

import com.player.ui.R

import common.ColorResolver

class SubtitleLoadingView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
  private val paint = Paint()
  /**
   * `arcPath` and `checkPath` are built once, on the first progress-state draw; the partial paths
   * are reset and reused each frame.
   */
  private val arcPath = Path()
  private val checkPath = Path()
  private val partialArcPath = Path()
  private val partialCheckPath = Path()
  /**
   * Runs 0..1: the first half traces the circle, the second half traces the check mark.
   */
  private var progress = 0f
  var onFinishEndAnimatorListener: (() -> Unit)? = null
  var onFinishStartAnimatorListener: (() -> Unit)? = null
  var onFailedStartAnimatorListener: (() -> Unit)? = null
  private var currentAnimator: Animator? = null
  private var minSweep = 0f

  /**
   * `state` picks what `onDraw` draws; `targetState` picks what a finished loop cycle goes on to.
   */
  private var state = STATE_LOOP

  private var targetState = STATE_LOOP

  /**
   * Android angles run clockwise from the 3 o'clock position, so -90 starts arcs at the top.
   */
  private val baseAngle = -90f
  private var startAngle = baseAngle
  private var sweepAngle = minSweep

  init {
    paint.color = ColorResolver.getColor(context, R.color.colorPrimary)
    paint.strokeWidth = context.resources.getDimension(R.dimen.qb_px_3)
    paint.style = Paint.Style.STROKE
    paint.strokeCap = Paint.Cap.ROUND
    paint.strokeJoin = Paint.Join.ROUND
    paint.isAntiAlias = true
  }

  private fun drawLoading(canvas: Canvas) {
    if (arcPath.isEmpty || checkPath.isEmpty) {
      arcPath.reset()
      checkPath.reset()
      // Insetting by the stroke width keeps the round-capped stroke inside the view bounds.
      val rectF = RectF(
        paint.strokeWidth,
        paint.strokeWidth,
        width - paint.strokeWidth,
        height - paint.strokeWidth
      )
      arcPath.addArc(rectF, baseAngle, 360f)
      // The check mark's three points are fractions of the view size.
      checkPath.moveTo(width * 0.27f, height * 0.5f)
      checkPath.lineTo(width * 0.44f, height * 0.7f)
      checkPath.lineTo(width * 0.7f, height * 0.3f)
    }
    // Progress 0.25 draws half the circle; 0.75 draws the whole circle plus half the check mark.
    if (progress < 0.5f) {
      partialArcPath.reset()
      val measure = PathMeasure(arcPath, false)
      measure.getSegment(0f, measure.length * (progress * 2), partialArcPath, true)
      canvas.drawPath(partialArcPath, paint)
    } else {
      canvas.drawPath(arcPath, paint)

      val measure = PathMeasure(checkPath, false)
      partialCheckPath.reset()
      measure.getSegment(0f, measure.length * (progress - 0.5f) * 2, partialCheckPath, true)
      canvas.drawPath(partialCheckPath, paint)
    }
  }

  private fun animateProgress() {
    state = STATE_PROGRESS
    // The property name resolves to `setProgress` by reflection.
    val cycleAnimator = ObjectAnimator.ofFloat(this, "progress", 0f, 1f)
    cycleAnimator.duration = 1200
    cycleAnimator.interpolator = FastOutSlowInInterpolator()
    cycleAnimator.addListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        onFinishEndAnimatorListener?.invoke()
      }

      override fun onAnimationStart(animation: Animator?) {
        super.onAnimationStart(animation)
        onFinishStartAnimatorListener?.invoke()
      }
    })
    cycleAnimator.start()
    currentAnimator = cycleAnimator
  }

  private fun animateLoop() {
    state = STATE_LOOP
    val rotateSet = AnimatorSet()

    // 扩展
    val rotateExpandAnimator = ValueAnimator.ofFloat(0f, 1f)
    rotateExpandAnimator.duration = 1600
    rotateExpandAnimator.addUpdateListener {
      // Over 1600 ms both start and sweep advance by 360, so the arc's tail leaves the top as its
      // head wraps around.
      startAngle = baseAngle + 360f * it.animatedValue as Float
      sweepAngle = minSweep + 360f * it.animatedValue as Float
      rotateExpandAnimator.interpolator = FastOutSlowInInterpolator()
      invalidate()
    }

    // 收缩
    val rotateShrinkAnimator = ValueAnimator.ofFloat(1f, 0f)
    rotateShrinkAnimator.duration = 800
    rotateShrinkAnimator.addUpdateListener {
      startAngle = baseAngle
      // With the start fixed at the top, the sweep goes from -360 to 0, so the arc shrinks back
      // counter-clockwise.
      sweepAngle = minSweep - 360f * it.animatedValue as Float
      rotateShrinkAnimator.interpolator = FastOutSlowInInterpolator()
      invalidate()
    }

    // One cycle lasts 2400 ms.
    rotateSet.playSequentially(rotateExpandAnimator, rotateShrinkAnimator)

    rotateSet.addListener(object : AnimatorListenerAdapter() {
      // `cancel` also ends the set, so a cancelled loop lands here too and starts whatever
      // `targetState` now names.
      override fun onAnimationEnd(animation: Animator?) {
        super.onAnimationEnd(animation)
        // Removing the listeners first keeps this set's end handler from running again.
        rotateSet.removeAllListeners()
        if (targetState == STATE_LOOP) {
          animateLoop()
        } else if (targetState == STATE_PROGRESS) {
          animateProgress()
        }
      }
    })

    rotateSet.start()

    currentAnimator = rotateSet
  }

  public override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (state == STATE_LOOP) {
      canvas.drawArc(
        RectF(
          paint.strokeWidth,
          paint.strokeWidth,
          width - paint.strokeWidth,
          height - paint.strokeWidth
        ),
        startAngle,
        sweepAngle,
        false,
        paint
      )
    } else if (state == STATE_PROGRESS) {
      drawLoading(canvas)
    }
  }

  fun setState(newState: Int) {
    // The first call starts an animation directly, since there is nothing to cancel.
    if (currentAnimator == null) {
      targetState = newState
      state = newState
      if (newState == STATE_LOOP) {
        animateLoop()
      } else if (newState == STATE_PROGRESS) {
        animateProgress()
      }
    } else {
      targetState = newState
      state = newState
      // A cancelled loop goes on to the target state by itself; a cancelled progress run doesn't.
      val running = currentAnimator
      running?.cancel()
      // If the cancel already started a new animation through the loop's end handler,
      // `currentAnimator` has changed, and starting another would run two at once.
      if (currentAnimator === running) when (newState) {
        STATE_LOOP -> {
          animateLoop()
        }

        STATE_PROGRESS -> {
          animateProgress()
        }
      }
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // The loop that a detach stopped starts again.
    if (targetState == STATE_LOOP && currentAnimator?.isRunning == false) animateLoop()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Stops the loop, which restarts itself at each end and would run on, holding the view.
    if (targetState == STATE_LOOP) {
      // Removing the listeners first stops the cancel from triggering the loop's self-restart.
      currentAnimator?.removeAllListeners()
      currentAnimator?.cancel()
    }
  }

  /**
   * Kept from code shrinking because the ObjectAnimator finds this setter only by name.
   */
  @Keep
  fun setProgress(progress: Float) {
    this.progress = progress
    invalidate()
  }

  companion object {
    /**
     * These values are what `setState` accepts; any other value changes the state without starting
     * an animation.
     */
    const val STATE_LOOP = 1
    const val STATE_PROGRESS = 0
  }
}
