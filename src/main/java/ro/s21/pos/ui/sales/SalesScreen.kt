/*
 * Renders the sales report screen from SalesViewModel's uiState. It shows, in one LazyColumn, the
 * filters, any error or report message, summary cards, collapsible top-products and analytics
 * sections, and a paged list of orders. Period chips call selectPeriod. The custom chip chains two
 * date dialogs and sends both dates to setCustomRange, and the top bar's refresh button calls
 * loadReport. Paging lives only in this screen: orderPage selects a slice of report.orders that is
 * ORDERS_PER_PAGE long, and the bottom bar and the orders header both read it. Small lookup
 * functions at the end map payment and source strings to labels and colors.
 */
package ro.s21.pos.ui.sales

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max
import ro.s21.pos.data.remote.HourSalesData
import ro.s21.pos.data.remote.OrderBriefData
import ro.s21.pos.data.remote.SalesReportResponse
import ro.s21.pos.data.remote.SalesSummaryData
import ro.s21.pos.data.remote.SourceSalesData
import ro.s21.pos.data.remote.TopProductData
import ro.s21.pos.ui.pos.money
import ro.s21.pos.ui.pos.posBackground
import ro.s21.pos.ui.pos.posBlue
import ro.s21.pos.ui.pos.posCyan
import ro.s21.pos.ui.pos.posGreen
import ro.s21.pos.ui.pos.posNavy

/**
 * Page size for the orders list. It sets pageCount, the slice taken in pageOrders, and the count
 * above which the bottom pagination bar appears.
 */
private const val ORDERS_PER_PAGE = 20

@Composable
fun SalesScreen(
    viewModel: SalesViewModel,
    onBack: () -> Unit
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // updates reach the UI only while the screen is visible.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val report = state.report
    // Keyed on the order list, so each new list from the view model resets the page to 0. This
    // uses remember, not rememberSaveable, so unlike the two expanded flags below the page is also
    // lost when the activity is recreated.
    var orderPage by remember(report?.orders) { mutableIntStateOf(0) }
    var productsExpanded by rememberSaveable { mutableStateOf(false) }
    var analyticsExpanded by rememberSaveable { mutableStateOf(false) }
    // The result is ceil(size / 20) with a floor of 1. For example, 45 orders give ceil(2.25) = 3
    // pages and 40 give 2. No orders still give 1, so the page text never reads "/0".
    val pageCount = remember(report?.orders) { max(1, ceil((report?.orders?.size ?: 0) / ORDERS_PER_PAGE.toDouble()).toInt()) }
    val safePage = orderPage
    // Takes the rows for the current page. On page index 2 with 45 orders, drop(40) leaves 5 and
    // take(20) keeps all 5. The slice is recomputed only when the list or the page changes.
    val pageOrders = remember(report?.orders, safePage) {
        (report?.orders ?: emptyList()).drop(safePage * ORDERS_PER_PAGE).take(ORDERS_PER_PAGE)
    }

    Scaffold(
        topBar = {
            Surface(color = posNavy, shadowElevation = 6.dp) {
                // The view model is passed in so the refresh button can call loadReport directly.
                // The bar also reads isLoading from the same state snapshot as the list.
                SalesScreenTopBar(onBack, report, viewModel, uiState = state)
            }
        },
        bottomBar = {
            val totalOrders = report?.orders?.size ?: 0
            if (totalOrders > ORDERS_PER_PAGE) {
                // The bar appears only when there are more orders than fit on one page, so with 20
                // or fewer it is empty. Its page changes write back to orderPage, which drives
                // both pageOrders and the header.
                ReportPagination(
                    page = safePage,
                    pageCount = pageCount,
                    total = totalOrders,
                    onPage = { orderPage = it }
                )
            }
        },
        containerColor = posBackground
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The filter card is always the first item, so the period can be changed with no
            // report or after an error.
            item {
                SalesFiltersItem(viewModel, uiState = state)
            }

            // The error is added whatever the report's value, so when both exist the error card
            // appears above the report content.
            state.error?.let { message -> item { SalesErrorItem(message) } }

            if (report != null) {
                report.message?.let { message -> item { ReportMessageItem(message) } }
                report.summary?.let { summary -> item { SummaryItem(summary) } }

                // The header shows only when there are top products. The rows are added as
                // separate lazy items only while expanded, capped at the first 15, which matches
                // the count in the header subtitle.
                if (report.top_products.isNotEmpty()) {
                    item {
                        TopProductsHeaderItem(report = report, expanded = productsExpanded, onToggle = { productsExpanded = it })
                    }
                    if (productsExpanded) {
                        items(report.top_products.take(15).size) { idx ->
                            TopProductRow(product = report.top_products.take(15)[idx])
                        }
                    }
                }

                // The analytics header appears if either list has data. Once it is expanded, each
                // block below is added only for its own non-empty list.
                if (report.sales_by_source.isNotEmpty() || report.sales_by_hour.isNotEmpty()) {
                    item {
                        AnalyticsHeaderItem(expanded = analyticsExpanded, onToggle = { analyticsExpanded = it })
                    }
                    if (analyticsExpanded) {
                        if (report.sales_by_source.isNotEmpty()) {
                            item {
                                SourceSalesItem(report)
                            }
                        }
                        if (report.sales_by_hour.isNotEmpty()) {
                            item {
                                HourSalesItem(report)
                            }
                        }
                    }
                }

                if (report.orders.isNotEmpty()) {
                    item { OrdersHeaderItem(report, pageCount, safePage, onPage = { orderPage = it }) }
                    // Keys join id and order_number. Compose requires lazy item keys to be unique
                    // within the list, so two orders sharing both values in one page would fail at
                    // layout.
                    items(
                        pageOrders.size,
                        key = { idx -> "${pageOrders[idx].id}-${pageOrders[idx].order_number}" }
                    ) { idx -> OrderBriefRow(order = pageOrders[idx]) }
                } else if (!state.isLoading) {
                    // The empty message shows only after loading ends, so it does not appear while
                    // a request for a new range is still running.
                    item { EmptyReportState() }
                }
            }
        }
    }
}

/**
 * Shows a back button, the title with an optional data_source caption, a spinner while loading,
 * and a refresh button. The refresh button is disabled during loading, so loadReport cannot be
 * triggered again from here while a request is running.
 */
@Composable
private fun SalesScreenTopBar(onBack: () -> Unit, report: SalesReportResponse?, viewModel: SalesViewModel, uiState: SalesUiState) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Înapoi", tint = Color.White)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text("Raport vânzări", color = Color.White, fontWeight = FontWeight.Black, fontSize = 18.sp)
            report?.data_source?.let { Text(it, color = posCyan, fontSize = 11.sp) }
        }
        if (uiState.isLoading) {
            CircularProgressIndicator(modifier = Modifier.size(22.dp), color = posCyan, strokeWidth = 2.dp)
        }
        IconButton(onClick = { viewModel.loadReport() }, enabled = !uiState.isLoading) {
            Icon(Icons.Filled.Refresh, contentDescription = "Reîncarcă", tint = Color.White)
        }
    }
}

@Composable
private fun SalesFiltersItem(viewModel: SalesViewModel, uiState: SalesUiState) {
    ReportFilters(state = uiState, onPeriod = viewModel::selectPeriod, onCustom = viewModel::setCustomRange)
}

@Composable
private fun SalesErrorItem(message: String) {
    MessageCard(message, error = true)
}

@Composable
private fun ReportMessageItem(message: String) {
    MessageCard(message, error = false)
}

@Composable
private fun SummaryItem(summary: SalesSummaryData) {
    SummaryCards(summary)
}

/**
 * The toggle passes the negated current value up to the caller, which owns the state. The subtitle
 * counts at most 15 products, the same cap used for the rows.
 */
@Composable
private fun TopProductsHeaderItem(report: SalesReportResponse, expanded: Boolean, onToggle: (Boolean) -> Unit) {
    CollapsibleSection(
        title = "Top produse",
        subtitle = "${report.top_products.take(15).size} produse",
        expanded = expanded,
        onToggle = { onToggle(!expanded) }
    )
}

@Composable
private fun AnalyticsHeaderItem(expanded: Boolean, onToggle: (Boolean) -> Unit) {
    CollapsibleSection(
        title = "Vânzări pe surse și pe ore",
        subtitle = "Surse de comenzi și intervale orare",
        expanded = expanded,
        onToggle = { onToggle(!expanded) }
    )
}

@Composable
private fun SourceSalesItem(report: SalesReportResponse) {
    SourceRows(report.sales_by_source)
}

@Composable
private fun HourSalesItem(report: SalesReportResponse) {
    HourRows(report.sales_by_hour)
}

/**
 * The title counts orders across all pages, while the page label is 1-based, so page index 0 of 3
 * reads "pagina 1/3".
 */
@Composable
private fun OrdersHeaderItem(report: SalesReportResponse, pageCount: Int, page: Int, onPage: (Int) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("Vânzări (${report.orders.size})", modifier = Modifier.weight(1f), fontWeight = FontWeight.Black, color = posNavy)
        Text("pagina ${page + 1}/$pageCount", fontSize = 12.sp, color = Color.Gray)
    }
}

@Composable
private fun EmptyReportState() {
    MessageCard("Nu există vânzări în intervalul ales.", error = false)
}

/**
 * Adds one chip per SalesPeriod entry, selected when it equals state.period. Below the chips it
 * shows the current interval as text straight from state.
 */
@Composable
private fun ReportFilters(
    state: SalesUiState,
    onPeriod: (SalesPeriod) -> Unit,
    onCustom: (String, String) -> Unit
) {
    val context = LocalContext.current
    // This pattern matches the strings showPicker builds and parses the startDate and endDate
    // strings read from state. It is remembered, so one instance serves every recomposition.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    Surface(shape = RoundedCornerShape(14.dp), color = Color.White, shadowElevation = 1.dp) {
        Column(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(SalesPeriod.entries) { period ->
                    FilterChip(
                        selected = state.period == period,
                        onClick = {
                            onPeriod(period)
                            if (period == SalesPeriod.CUSTOM) {
                                // The custom chip first reports CUSTOM through onPeriod and then
                                // opens the start picker. The end picker opens only after a start
                                // date is confirmed, and onCustom runs only after the second
                                // confirmation, so cancelling either dialog means onCustom is not
                                // called. Both initial dates are read from state when the chip is
                                // clicked.
                                showPicker(context, dateFormat, state.startDate) { startDate ->
                                    showPicker(context, dateFormat, state.endDate) { endDate -> onCustom(startDate, endDate) }
                                }
                            }
                        },
                        label = { Text(periodLabel(period)) }
                    )
                }
            }
            Text("Interval: ${state.startDate} — ${state.endDate}", color = posNavy, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Seeds the dialog from initial. runCatching absorbs a parse exception and leaves the calendar at
 * the current time from getInstance. A null parse result falls back to a new Date().
 */
private fun showPicker(context: Context, formatter: SimpleDateFormat, initial: String, selected: (String) -> Unit) {
    val calendar = Calendar.getInstance().apply {
        runCatching { time = formatter.parse(initial) ?: Date() }
    }
    // DatePickerDialog reports months from zero, hence month + 1, so month 2 and day 5 become
    // "-03-05" with zero padding. Locale.US keeps the digits ASCII whatever the device locale, so
    // the result matches the yyyy-MM-dd pattern used for parsing.
    DatePickerDialog(
        context,
        { _, year, month, day ->
            val value = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
            // The dialog calls this listener only when the user confirms a date, and the formatted
            // string is passed on as is.
            selected(value)
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH)
    ).show()
}

/**
 * Lays out nine cards in three rows of three. In the first row, weights 1.3, 0.7 and 1.0 give
 * Total the widest slot and the order count the narrowest; the other rows split evenly. Every
 * amount except the order count goes through money().
 */
@Composable
private fun SummaryCards(summary: SalesSummaryData) {
    Column(verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            SummaryCard("Total", money(summary.total_sales), posGreen, Modifier.weight(1.3f))
            SummaryCard("Comenzi", summary.order_count.toString(), posNavy, Modifier.weight(0.7f))
            SummaryCard("Bon mediu", money(summary.average_check), posCyan, Modifier.weight(1.0f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            SummaryCard("Numerar", money(summary.cash_total), posGreen, Modifier.weight(1.0f))
            SummaryCard("Card", money(summary.card_total), posBlue, Modifier.weight(1.0f))
            SummaryCard("Plată modernă", money(summary.modern_total), Color(0xFF7B4DFF), Modifier.weight(1.0f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.Top) {
            SummaryCard("Discount", money(summary.discount_total), Color(0xFFB3261E), Modifier.weight(1.0f))
            SummaryCard("TVA 11%", money(summary.vat_11_total), posNavy, Modifier.weight(1.0f))
            SummaryCard("TVA 21%", money(summary.vat_21_total), posNavy, Modifier.weight(1.0f))
        }
    }
}

/**
 * The minimum height keeps the cards in a row of equal height when their contents differ. Label
 * and value are each held to one line with an ellipsis instead of wrapping.
 */
@Composable
private fun SummaryCard(label: String, value: String, color: Color, modifier: Modifier) {
    Surface(modifier = modifier.heightIn(min = 74.dp), shape = RoundedCornerShape(11.dp), color = Color.White, shadowElevation = 1.dp) {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp), verticalArrangement = Arrangement.Center) {
            Text(label, color = Color.Gray, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                text = value,
                color = color,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The whole card is clickable and calls onToggle. The chevron only reflects expanded, and the
 * caller owns the flag and decides the new value.
 */
@Composable
private fun CollapsibleSection(
    title: String,
    subtitle: String,
    expanded: Boolean,
    onToggle: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        border = BorderStroke(1.dp, Color(0xFFDCE7EB))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.Black, color = posNavy)
                Text(subtitle, fontSize = 11.sp, color = Color.Gray)
            }
            Icon(
                imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                contentDescription = null,
                tint = posBlue
            )
        }
    }
}

/**
 * The name takes the leftover width and is truncated, so the quantity and total always keep their
 * space at the right.
 */
@Composable
private fun TopProductRow(product: TopProductData) {
    Surface(shape = RoundedCornerShape(9.dp), color = Color.White) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 11.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(product.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${product.quantity} buc", color = Color.Gray, fontSize = 12.sp)
            Spacer(Modifier.width(12.dp))
            Text(money(product.total), color = posNavy, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Builds a horizontally scrolling strip of pills, each reading "source: total (count)". The text
 * uses the sourceColor color, and the background uses the same color at 12% alpha.
 */
@Composable
private fun SourceRows(rows: List<SourceSalesData>) {
    Surface(shape = RoundedCornerShape(11.dp), color = Color.White) {
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(9.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            items(rows.size) { idx ->
                val row = rows[idx]
                Surface(shape = RoundedCornerShape(50), color = sourceColor(row.source).copy(alpha = 0.12f)) {
                    Text(
                        text = "${row.source}: ${money(row.total)} (${row.count})",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = sourceColor(row.source),
                        fontWeight = FontWeight.Bold,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}

/**
 * Formats the hour as %02d:00 with Locale.US, so hour 7 shows as "07:00". The cards have a fixed
 * width and scroll horizontally when they overflow.
 */
@Composable
private fun HourRows(rows: List<HourSalesData>) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        items(rows.size) { idx ->
            val row = rows[idx]
            Surface(shape = RoundedCornerShape(12.dp), color = Color.White, shadowElevation = 1.dp) {
                Column(
                    modifier = Modifier.width(112.dp).padding(10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(String.format(Locale.US, "%02d:00", row.hour), fontWeight = FontWeight.Bold)
                    Text(money(row.total), color = posNavy, fontWeight = FontWeight.Bold)
                    Text("${row.count} comenzi", fontSize = 11.sp, color = Color.Gray)
                }
            }
        }
    }
}

/**
 * Each row shows a source badge, the order number with created_at exactly as received, a payment
 * pill and the total. The payment pill's label and color both come from payment_type, so they
 * always agree.
 */
@Composable
private fun OrderBriefRow(order: OrderBriefData) {
    Surface(shape = RoundedCornerShape(11.dp), color = Color.White, shadowElevation = 1.dp) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 11.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = RoundedCornerShape(8.dp), color = sourceColor(order.source).copy(alpha = 0.12f)) {
                Text(
                    text = order.source,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Black,
                    color = sourceColor(order.source)
                )
            }
            Spacer(Modifier.width(9.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("#${order.order_number}", fontWeight = FontWeight.Black)
                Text(order.created_at, fontSize = 11.sp, color = Color.Gray)
            }
            Surface(shape = RoundedCornerShape(50), color = paymentColor(order.payment_type).copy(alpha = 0.12f)) {
                Text(
                    text = paymentLabel(order.payment_type),
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    color = paymentColor(order.payment_type)
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(money(order.total), color = posNavy, fontWeight = FontWeight.Black)
        }
    }
}

/**
 * Both buttons are disabled at the ends, and coerceAtLeast and coerceAtMost also keep any emitted
 * page within 0 to pageCount - 1. For example, on page index 2 of 3, Avansează is disabled.
 */
@Composable
private fun ReportPagination(page: Int, pageCount: Int, total: Int, onPage: (Int) -> Unit) {
    Surface(color = Color.White, shadowElevation = 5.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "$total vânzări • pagina ${page + 1}/$pageCount",
                modifier = Modifier.weight(1f),
                color = Color.Gray,
                fontSize = 12.sp
            )
            OutlinedButton(onClick = { onPage((page - 1).coerceAtLeast(0)) }, enabled = page > 0) {
                Text("Înapoi")
            }
            Spacer(Modifier.width(7.dp))
            Button(
                onClick = { onPage((page + 1).coerceAtMost(pageCount - 1)) },
                enabled = page < pageCount - 1,
                colors = ButtonDefaults.buttonColors(containerColor = posNavy)
            ) {
                Text("Avansează")
            }
        }
    }
}

/**
 * The error flag chooses between two fixed background and text color pairs; the non-error text
 * uses posNavy.
 */
@Composable
private fun MessageCard(message: String, error: Boolean) {
    Surface(color = if (error) Color(0xFFFFEDEA) else Color(0xFFE8F3F7), shape = RoundedCornerShape(10.dp)) {
        Text(
            text = message,
            modifier = Modifier.fillMaxWidth().padding(10.dp),
            color = if (error) Color(0xFF8C1D18) else posNavy,
            fontSize = 12.sp
        )
    }
}

/**
 * The when is an expression over the enum, so it must be exhaustive, and a new SalesPeriod entry
 * will not compile until it gets a label here.
 */
private fun periodLabel(period: SalesPeriod): String = when (period) {
    SalesPeriod.TODAY -> "Astăzi"
    SalesPeriod.WEEK -> "7 zile"
    SalesPeriod.MONTH -> "Luna"
    SalesPeriod.CUSTOM -> "Personalizat"
}

/**
 * Matching ignores case through uppercase(Locale.ROOT), which stays the same on any device locale.
 * Several provider codes collapse to "Modernă", and any unrecognised value is shown as "Numerar".
 */
private fun paymentLabel(value: String): String = when (value.uppercase(Locale.ROOT)) {
    "MODERN", "ONLINE", "STRIPE", "ONLINE_CARD", "VIVA", "CARD_ONLINE", "S21_PAY" -> "Modernă"
    "CARD" -> "Card"
    "SPLIT" -> "Numerar + Card"
    else -> "Numerar"
}
/**
 * Matches on the label, not the raw value, so each label has exactly one color. Renaming a label
 * in paymentLabel without changing it here sends that label to the posGreen default.
 */
private fun paymentColor(value: String): Color = when (paymentLabel(value)) {
    "Modernă" -> Color(0xFF7B4DFF)
    "Card" -> posBlue
    "Numerar + Card" -> Color(0xFFF59E0B)
    else -> posGreen
}
/**
 * Matching ignores case in the same way as paymentLabel. One branch accepts two spellings, the
 * spaced one only with a single space. Any source not listed, including empty ones, gets posNavy.
 */
private fun sourceColor(source: String): Color = when (source.uppercase(Locale.ROOT)) {
    "WOLT" -> Color(0xFF00C2F3)
    "GLOVO" -> Color(0xFF00A884)
    "BOLT FOOD", "BOLT" -> Color(0xFF2F9E66)
    "KIOSK" -> posBlue
    else -> posNavy
}
