/*
 * Holds one snapshot of the sales screen: the last report, a loading flag, error text and the
 * chosen period with its yyyy-MM-dd bounds, both defaulting to today in the device locale.
 */
package ro.s21.pos.ui.sales

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ro.s21.pos.data.remote.SalesReportResponse

data class SalesUiState(
    val report: SalesReportResponse? = null,
    val isLoading: Boolean = false,
    val error: String? = null,
    val period: SalesPeriod = SalesPeriod.TODAY,
    val startDate: String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date()),
    val endDate: String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
)
