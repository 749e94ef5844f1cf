/*
 * Simulates rain on a surface for drawing. Each step first ages and drops released trails, then
 * may spawn a fall, then moves falls, then updates beads. A fall that reaches its door height
 * either leaves a bead or, if it was never meant to stop, just disappears. A bead may slide down
 * and draw a trail that stays until the bead is removed. The falls, beads and traces lists are
 * public, and the caps of 19, 6 and 10 are enforced only inside step; pose gives a bead's drawn
 * position and alpha.
 */
package com.torsatra.k.pages

import kotlin.random.Random

class RainModel(
    private val rng: Random = Random.Default,
) {

  /**
   * door is the fraction of the height where the fall ends; 1.12 puts that point below the bottom
   * edge, so the door < 1 check later leaves no bead.
   */
  data class Fall(
      var x: Float,
      var y: Float,
      var speed: Float,
      val gx: Float,
      val r: Float,
      val quiet: Boolean,
      val door: Float,
      val seed: Float,
  )

  /**
   * age drives pose; a drop of 0 means the bead never slides, and trace links the bead to the
   * trail it is extending.
   */
  data class Bead(
      val x: Float,
      val y: Float,
      val size: Float,
      val linger: Float,
      val drop: Float,
      val pause: Float,
      val quiet: Boolean,
      val tilt: Float,
      val shape: Float,
      var age: Float = 0f,
      var trace: Trace? = null,
  )

  data class BeadPose(
      val x: Float,
      val y: Float,
      val alpha: Float,
      val drag: Float,
  )

  /** Residual trail left by a sliding bead, from its start point to its latest position. */
  data class Trace(
      val x: Float,
      val y: Float,
      var dx: Float,
      var dy: Float,
      val life: Float,
      val quiet: Boolean,
      val thickness: Float,
      var age: Float = 0f,
      var released: Boolean = false,
  )

  val falls = ArrayList<Fall>(19)
  val beads = ArrayList<Bead>(6)
  val traces = ArrayList<Trace>(10)

  private var width = 0f
  private var height = 0f
  /**
   * Seconds left until the next spawn attempt.
   */
  private var wait = 0.06f

  fun resize(w: Float, h: Float) {
    // Clear the scene only when an already known size actually changes.
    val changed = width > 0f && height > 0f && (width != w || height != h)
    width = w
    height = h
    if (changed) {
      falls.clear()
      beads.clear()
      traces.clear()
      wait = 0.06f
    }
  }

  private fun random(a: Float, b: Float): Float = rainMix(a, b, rng.nextFloat())

  fun step(delta: Float, w: Float, h: Float) {
    // Caps one step at 55 ms and treats a negative delta as zero.
    val dt = delta.coerceIn(0f, 0.055f)
    traces.removeAll { trace ->
      // Residue continues to age only after its bead leaves; while the bead rests, it stays.
      if (trace.released) trace.age += dt
      trace.age >= trace.life
    }
    wait -= dt
    // Before subtracting dt, wait is positive, so afterwards it is at least -0.055; adding at
    // least 0.088 makes it positive again. The loop therefore runs at most once per step, and wait
    // still advances when 19 falls already exist.
    while (wait <= 0f) {
      if (falls.size < 19) {
        val startX = random(0.075f, 0.97f)
        // Falls between 31% and 73% of the width are marked quiet and stop mid-screen less often
        // (20% against 28%).
        val readingColumn = startX > 0.31f && startX < 0.73f
        val fixedDoor = rng.nextFloat() < if (readingColumn) 0.20f else 0.28f
        falls +=
            Fall(
                x = w * startX,
                y = -12f,
                speed = random(295f, 560f),
                gx = random(-17f, 6f),
                r = random(0.85f, 1.92f),
                quiet = readingColumn,
                door = if (fixedDoor) random(0.22f, 0.74f) else 1.12f,
                seed = rng.nextFloat(),
            )
      }
      wait += random(0.088f, 0.215f)
    }

    val fallIterator = falls.iterator()
    while (fallIterator.hasNext()) {
      val fall = fallIterator.next()
      fall.speed += 78f * dt
      fall.y += fall.speed * dt
      fall.x += fall.gx * dt
      // Example: with door 0.5 and h 800, the fall keeps moving until y reaches 400.
      if (fall.y < h * fall.door) continue
      // Falls stopping above the bottom edge leave a bead behind.
      if (fall.door < 1f && beads.size < 6) {
        // Example: r 1.0 plus a random 1.0 gives 3.85, which is inside the 3.7 to 6.8 range.
        val size = (2.85f * fall.r + random(0.95f, 1.30f)).coerceIn(3.7f, 6.8f)
        beads +=
            Bead(
                x = fall.x.coerceIn(w * 0.063f, w * 0.978f),
                y = h * fall.door,
                size = size,
                linger = random(1.70f, 4.05f),
                drop = if (rng.nextFloat() < 0.48f) random(21f, 43f) else 0f,
                pause = random(0.33f, 1.10f),
                quiet = fall.quiet,
                tilt = random(-0.34f, 0.30f),
                shape = rng.nextFloat(),
            )
      }
      fallIterator.remove()
    }

    val iterator = beads.iterator()
    while (iterator.hasNext()) {
      val bead = iterator.next()
      bead.age += dt
      // A bead slides only if it has a drop, only after 55 ms past its pause, and only until its
      // linger time.
      if (bead.drop > 0f && bead.age > bead.pause + 0.055f && bead.age < bead.linger) {
        val pose = pose(bead)
        // Each bead creates at most one trail, and only once it is more than 1.7 below its rest
        // point.
        if (bead.trace == null && pose.y - bead.y > 1.7f && traces.size < 10) {
          val trace = Trace(bead.x, bead.y, pose.x, pose.y, random(1.25f, 2.05f), bead.quiet, random(0.90f, 1.48f))
          traces += trace
          bead.trace = trace
        }
        bead.trace?.let { trace ->
          // Extend the trail only once the bead has moved a little further down.
          if (pose.y > trace.dy + 0.025f) {
            trace.dx = pose.x
            trace.dy = pose.y
            trace.age = 0f
          }
        }
      }
      if (bead.age > bead.linger) {
        // Marking the trail released makes it start aging, so it is removed after its own life.
        bead.trace?.released = true
        iterator.remove()
      }
    }
  }

  /**
   * The drawn x moves by at most tilt times 2 and y by the drop, scaled by e. Alpha multiplies a
   * fade-in ratio over 0.095 s by the remaining linger over 0.66 s, each passed through rainUnit.
   */
  fun pose(b: Bead): BeadPose {
    // Smoothstep easing of the slide once the pause is over.
    val start = rainUnit((b.age - b.pause) / 1.03f)
    val e = start * start * (3f - 2f * start)
    val enterFade = rainUnit(b.age / 0.095f)
    val exitFade = rainUnit((b.linger - b.age) / 0.66f)
    return BeadPose(
        x = b.x + b.tilt * e * 2f,
        y = b.y + b.drop * e,
        alpha = enterFade * exitFade,
        drag = e,
    )
  }

  /** Fixed droplets for the still view; they are not added to the model's state. */
  fun still(w: Float, h: Float): List<Bead> =
      listOf(
              floatArrayOf(0.184f, 0.395f, 4.0f, 0.32f),
              floatArrayOf(0.438f, 0.567f, 4.4f, 0.56f),
              floatArrayOf(0.674f, 0.251f, 3.9f, 0.74f),
              floatArrayOf(0.859f, 0.716f, 5.5f, 0.21f),
              floatArrayOf(0.958f, 0.435f, 4.7f, 0.28f),
          )
          .map { (x, y, size, shape) ->
            Bead(
                x = x * w,
                y = y * h,
                size = size,
                linger = 4f,
                drop = 0f,
                pause = 0.7f,
                quiet = x > 0.31f && x < 0.73f,
                tilt = shape - 0.5f,
                shape = shape,
                age = 1f,
            )
          }
}
