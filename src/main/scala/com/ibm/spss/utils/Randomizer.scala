package com.ibm.spss.utils

import java.util.Random

/**
 * A seeded source of seeds: the same seed gives the same sequence, so tasks derive reproducible
 * seeds of their own.
 */
class Randomizer(seed: Int) extends Serializable {
  private val random = new Random(seed)

  /** The next seed of the sequence (any int). */
  def nextIntSeed: Int = random.nextInt()
}
