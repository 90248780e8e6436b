/*
 * Holds one job's numeric id, fiscal series and period bounds, with the bounds kept as unparsed
 * strings.
 */
package ro.s21.pos.amef

data class AmefJob(
    val id: Long,
    val fiscalSeries: String,
    val periodFrom: String,
    val periodTo: String,
)
