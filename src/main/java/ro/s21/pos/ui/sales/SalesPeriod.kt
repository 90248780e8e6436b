/*
 * Date-range presets for the sales report; CUSTOM waits for explicit dates.
 */
package ro.s21.pos.ui.sales

enum class SalesPeriod { TODAY, WEEK, MONTH, CUSTOM }
