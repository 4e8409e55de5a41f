package com.evnelia.app.cross.stitch.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.absoluteValue
import kotlin.math.pow
import kotlin.math.sqrt

class StitchView(context: Context) : View(context), View.OnLayoutChangeListener, Handler.Callback {
    companion object {
        private var minScale: Float = 1f
        private var midScale: Float = 2f
        private var maxScale: Float = 4f

        private val backgroundColor = Color.parseColor("#FFE9E8E4")
        private val shadowColor = Color.parseColor("#43000000")
        private val NUMBERS = arrayOf(
            " "
            , "1", "2", "3", "4", "5", "6", "7", "8"
            , "9", "10", "11", "12", "13", "14", "15", "16"
            , "17", "18", "19", "20", "21", "22", "23", "24"
            , "25", "26", "27", "28", "29", "30", "31", "32"
        )
        private var currentLabels: Array<String> = LETTERS
    }

    private var imageKey: String? = null
    private var cacheBitmap: Bitmap? = null
    private var aspect = 0.0
    private var cacheBitmap2: Bitmap? = null
    private var backStitchScaled: Bitmap? = null
    private var flag = false

    /**
     * Fling animator whose animated value is the speed, running from the initial magnitude down to
     * 0; offsets advance by speed times elapsed milliseconds.
     */
    private inner class InertiaAnimator(
        private val velocityX: Float, private val velocityY: Float,
        private val fixedX: Boolean, private val fixedY: Boolean,
    ) : ValueAnimator(), ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
        private var lastFrameTime: Long = 0
        private var cancelled = false
        private val directionX: Float
        private val directionY: Float
        private var speed = sqrt((velocityX * velocityX + velocityY * velocityY).toDouble()).toFloat()
        private val isZero = speed == 0f

        init {
            // A zero velocity registers no values or listeners, and start returns early, so the
            // placeholder directions are never used.
            if (!isZero) {
                directionX = velocityX / speed
                directionY = velocityY / speed
                cancelled = false
                super.setFloatValues(speed, 0f)
                super.addUpdateListener(this)
                super.addListener(this)
            } else {
                directionX = 1f
                directionY = 1f
            }
        }

        override fun cancel() {
            cancelled = true
            super.cancel()
        }

        override fun onAnimationStart(animation: Animator) {
        }

        /**
         * Refresh and reset always run; the remaining steps run only when the animator was not
         * cancelled.
         */
        override fun onAnimationEnd(animation: Animator) {
            refreshGrid()
            refreshAfterScroll()
            refreshView2()
            reset()
            if (!cancelled) {
                if (!hasPendingWork() && !isReady) {
                    refresh()
                    invalidate()
                } else {
                    setAnimating()
                }
                notifySmartVisibleChange()
            }
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationUpdate(animation: ValueAnimator) {
            val f = (animation.animatedValue as Float).toFloat()
            val curr = System.currentTimeMillis()
            val abs = (curr - lastFrameTime).toInt()
            // Distance is the average of the previous and current speed times the elapsed
            // milliseconds; speeds 2 then 1 over 16 ms move 1.5 * 16 = 24.
            val re = (speed + f) / 2
            val dis = re * abs
            lastFrameTime = curr
            speed = f

            if (fixedX) {
                // A fixed axis moves at its constant initial velocity per millisecond instead of
                // following the decaying speed.
                setOffsetX(offsetXValue + (velocityX * abs))
            } else {
                setOffsetX(offsetXValue + (dis * directionX))
            }
            if (fixedY) {
                setOffsetY(offsetYValue + (velocityY * abs))
            } else {
                setOffsetY(offsetYValue + (dis * directionY))
            }

            // Nothing moved on either axis: stop here, but still let the end callback run its work
            if (!(clampOffsetX(true) or clampOffsetY(true))) {
                if (isReady) {
                    refresh()
                } else {
                    setAnimating()
                }
                invalidate()
                cancelled = false
                // Calls the base cancel, not the override, so the cancelled flag stays false for
                // the end callback.
                super.cancel()
                return
            }

            // When an axis crosses its bounds, restart the fling with that axis switched between fixed and free
            if (offsetXValue > centerX || offsetXValue < minY) {
                if (!fixedX) {
                    // The override marks this animator cancelled, so its end callback skips the
                    // follow-up work the replacement will do.
                    cancel()
                    if (isReady) {
                        refresh()
                    } else {
                        setAnimating()
                    }
                    invalidate()
                    // The replacement keeps the original direction with the current decayed speed;
                    // nothing restarts once speed reaches zero.
                    if (speed != 0f) {
                        InertiaAnimator(
                            speed * directionX,
                            speed * directionY,
                            true,
                            offsetYValue > centerY || offsetYValue < minX
                        ).start()
                    }
                    return
                }
            } else if (fixedX) {
                cancel()
                if (isReady) {
                    refresh()
                } else {
                    setAnimating()
                }
                invalidate()
                if (speed != 0f) {
                    InertiaAnimator(
                        speed * directionX,
                        speed * directionY,
                        false,
                        offsetYValue > centerY || offsetYValue < minX
                    ).start()
                }
                return
            }
            if (offsetYValue > centerY || offsetYValue < minX) {
                if (!fixedY) {
                    cancel()
                    if (isReady) {
                        refresh()
                    } else {
                        setAnimating()
                    }
                    invalidate()
                    if (speed != 0f) {
                        InertiaAnimator(
                            speed * directionX,
                            speed * directionY,
                            offsetXValue > centerX || offsetXValue < minY,
                            true
                        ).start()
                    }
                    return
                }
            } else if (fixedY) {
                cancel()
                if (isReady) {
                    refresh()
                } else {
                    setAnimating()
                }
                invalidate()
                if (speed != 0f) {
                    InertiaAnimator(
                        speed * directionX,
                        speed * directionY,
                        offsetXValue > centerX || offsetXValue < minY,
                        false
                    ).start()
                }
                return
            }

            if (isReady) {
                refresh()
            } else {
                setAnimating()
            }
            invalidate()
        }

        override fun start() {
            if (isZero) {
                return
            }
            // Seeds the frame clock so the first update measures only the time since start, not
            // the time since zero.
            lastFrameTime = System.currentTimeMillis()
            if (fixedX) {
                applyToggle(true)
            }
            if (fixedY) {
                setOffsetYAnimated(true)
            }
            if (!fixedY && !fixedX) {
                interpolator = DecelerateInterpolator()
                // A free fling decelerates for 600 ms times the square root of the speed; speed 4
                // gives 1200 ms.
                duration = (600f * speed.absoluteValue.toDouble().pow(0.5)).toInt().toLong()
            } else {
                // Any fixed axis shortens this to 60 ms times the square root of the speed; speed
                // 4 gives 120 ms.
                duration = (60f * speed.absoluteValue.toDouble().pow(0.5)).toInt().toLong()
            }
            setZoomAnimator(this)
            super.start()
        }
    }
}
