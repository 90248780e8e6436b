/*
 * Builds a sales report for a date range and an optional time window, preferring the server's
 * report and otherwise aggregating sales stored on this device. getReport reads the saved token
 * once and calls the remote API only when a token exists and the network is available. It treats a
 * thrown exception or an unsuccessful response as no report. The local path filters stored sales,
 * then derives the totals, payment splits, top products, and hourly and per-source breakdowns.
 * Both paths return a successful Result.
 */
package ro.s21.pos.domain

import java.util.Locale
import kotlinx.coroutines.flow.first
import ro.s21.pos.data.local.LocalSettings
import ro.s21.pos.data.remote.ApiClient
import ro.s21.pos.data.remote.HourSalesData
import ro.s21.pos.data.remote.OrderBriefData
import ro.s21.pos.data.remote.SalesReportResponse
import ro.s21.pos.data.remote.SalesSummaryData
import ro.s21.pos.data.remote.SourceSalesData
import ro.s21.pos.data.remote.TopProductData

class SalesRepository(
    private val localSettings: LocalSettings
) {
    suspend fun getReport(
        startDate: String,
        endDate: String,
        startTime: String? = null,
        endTime: String? = null
    ): Result<SalesReportResponse> {
        // first() takes the token's current value from the flow and does not keep collecting it.
        val token = localSettings.token.first()
        val serverReport = if (token.isNullOrBlank() || !localSettings.isNetworkAvailable) null else {
            try {
                // A response whose success is false is discarded by takeIf, which sends control to
                // the local fallback.
                ApiClient.salesReportsApi.getReport("Bearer $token", startDate, endDate, startTime, endTime)
                    .takeIf { it.success }
            } catch (e: Exception) { null }
        }
        // Falls back to the sales stored on this device when the server report is unavailable
        return if (serverReport != null) {
            // Keeps the server's own data_source label when present and labels it SERVER
            // otherwise.
            Result.success(serverReport.copy(data_source = serverReport.data_source ?: "SERVER"))
        } else {
            Result.success(buildLocalReport(startDate, endDate, startTime, endTime))
        }
    }

    private suspend fun buildLocalReport(
        startDate: String,
        endDate: String,
        startTime: String?,
        endTime: String?
    ): SalesReportResponse {
        val sales = localSettings.getLocalSales().filter { sale ->
            val date = sale.createdAt.take(10)
            // Characters 1–10 of createdAt count as the date and characters 12–19 as the time. The
            // comparisons below are plain string comparisons, so the bounds must use the same
            // zero-padded layout.
            val time = sale.createdAt.drop(11).take(8)
            date >= startDate && date <= endDate &&
                (startTime.isNullOrBlank() || time >= startTime) &&
                (endTime.isNullOrBlank() || time <= endTime)
        }
        val total = Money.round(sales.sumOf { it.total })
        // For split payments only the cash portion counts here. The card portion is counted on the
        // next line.
        val cash = Money.round(sales.sumOf { when { it.paymentType == "CASH" -> it.total; it.paymentType == "SPLIT" -> it.cashAmount; else -> 0.0 } })
        val card = Money.round(sales.sumOf { when { it.paymentType.uppercase() == "CARD" -> it.total; it.paymentType.uppercase() == "SPLIT" -> it.cardAmount; else -> 0.0 } })
        // Sales paid with any of these online types add to modern_total and add nothing to cash or
        // card.
        val modern = Money.round(sales.sumOf { when (it.paymentType.uppercase()) {
            "MODERN", "ONLINE", "STRIPE", "ONLINE_CARD", "VIVA", "CARD_ONLINE", "S21_PAY" -> it.total
            else -> 0.0
        } })
        val flatItems = sales.flatMap { sale ->
            val rawTotal = sale.items.sumOf { it.total }
            // Scales item totals so they add up to the sale total (after discounts)
            val factor = if (rawTotal > 0) sale.total / rawTotal else 0.0
            // If the items are 40 and 60 (raw total 100) and the sale total is 90, the factor is
            // 0.9 and the lines become 36 and 54. With a raw total of 0, every line becomes 0.
            sale.items.map { Triple(it.name, it.quantity, Money.round(it.total * factor)) }
        }
        val orders = sales.count()
        val average = if (sales.isEmpty()) 0.0 else Money.round(total / sales.size)
        // online_total sums every sale whose source is not "POS".
        val summary = SalesSummaryData(
            total_sales = total,
            order_count = orders,
            average_check = average,
            cash_total = cash,
            card_total = card,
            modern_total = modern,
            online_total = Money.round(sales.filter { it.source != "POS" }.sumOf { it.total }),
            discount_total = Money.round(sales.sumOf { it.discountTotal }),
            vat_11_total = Money.round(sales.sumOf { it.vat11Total }),
            vat_21_total = Money.round(sales.sumOf { it.vat21Total }),
            cancellation_count = 0
        )
        // Groups lines by product name only and keeps the 30 highest by allocated revenue.
        val top = flatItems.groupBy { it.first }.map { (name, lines) ->
            TopProductData(name = name, quantity = lines.sumOf { it.second }, total = Money.round(lines.sumOf { it.third }))
        }.sortedByDescending { it.total }.take(30)
        // The hour comes from characters 12–13 of createdAt. An unparsable value is grouped under
        // hour 0.
        val hourly = sales.groupBy { it.createdAt.drop(11).take(2).toIntOrNull() ?: 0 }.map { (hour, rows) ->
            HourSalesData(hour, Money.round(rows.sumOf { it.total }), rows.size)
        }.sortedBy { it.hour }
        val bySource = sales.groupBy { it.source }.map { (source, rows) -> SourceSalesData(source, Money.round(rows.sumOf { it.total }), rows.size) }
            .sortedByDescending { it.total }
        // Newest first. A negative orderId is reported with the source POS OFFLINE instead of the
        // stored source.
        val recent = sales.sortedByDescending { it.createdAt }.map { sale ->
            OrderBriefData(sale.orderId, sale.orderNumber, sale.createdAt, sale.total, sale.paymentType, if (sale.orderId < 0) "POS OFFLINE" else sale.source, "POS local")
        }
        // Marked LOCAL_DEVICE so callers can tell this report from a server one. The message tells
        // the user that the device's saved sales are shown.
        return SalesReportResponse(
            success = true,
            summary = summary,
            top_products = top,
            sales_by_hour = hourly,
            sales_by_source = bySource,
            orders = recent,
            data_source = "LOCAL_DEVICE",
            message = "Endpointul de raport nu este disponibil; sunt afișate vânzările salvate pe acest POS."
        )
    }
}
