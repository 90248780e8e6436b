/*
 * Rounds amounts to two decimals, half up, and converts them to whole cents.
 */
package ro.s21.pos.domain

import java.math.BigDecimal
import java.math.RoundingMode

object Money {
  fun round(value: Double): Double =
    BigDecimal.valueOf(value)
      .setScale(2, RoundingMode.HALF_UP)
      .toDouble()

  /**
   * Rounds first so the exact conversion sees at most two decimals: 1.005 gives 101 cents.
   */
  fun cents(value: Double): Long =
    BigDecimal.valueOf(round(value))
      .movePointRight(2)
      .longValueExact()
}
