/*
 * Lists the day's online orders and edits one order at a time in a dialog. OnlineOrdersScreen
 * collects the view model's uiState and draws a header, status lines, a summary tile and a lazy
 * list of CompactOrderCard rows built from visibleOrders(). Tapping a card calls openEditor, and
 * whenever state.editor is non-null, OnlineOrderEditorDialog is drawn over the screen.
 * workingOrderId is shared by the list and the dialog: it marks the card being worked on and
 * disables every print button, both in the list and in the dialog. Buttons hand their actions back
 * to the view model, and the UI redraws from the next state. numericText and decimal clean and
 * read typed numbers.
 */
package ro.s21.pos.ui.online

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ro.s21.pos.data.remote.OnlineOrderData
import ro.s21.pos.ui.pos.money
import ro.s21.pos.ui.pos.posBackground
import ro.s21.pos.ui.pos.posBlue
import ro.s21.pos.ui.pos.posCyan
import ro.s21.pos.ui.pos.posGreen
import ro.s21.pos.ui.pos.posNavy
import ro.s21.pos.ui.pos.posOrange
import ro.s21.pos.ui.theme.S21Brand

/**
 * Today's online orders as compact cards (source, number, client, items, total), each with its
 * print button; tapping a card opens the editor.
 */
@Composable
fun OnlineOrdersScreen(
    viewModel: OnlineOrdersViewModel,
    onBack: () -> Unit
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen keeps the last value it received until it resumes.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize().background(posBackground)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(posNavy).padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Înapoi", tint = Color.White)
            }
            Column(Modifier.weight(1f)) {
                Text("Comenzi online", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text("Comenzile de azi de pe platforme și site", color = S21Brand.Muted, fontSize = 12.sp)
            }
        }
        // The bar appears under the header only while loading and pushes the content down rather
        // than overlaying it.
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Error and message are independent, so both lines can show at once, with the error first.
        state.error?.let { Text(it, color = Color(0xFFB3261E), fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
        state.message?.let { Text(it, color = posGreen, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) }
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp)) {
            // The tile is built with this Row's scope and invoked at once; that scope is what lets
            // the card inside take weight(1f) and fill the row. Refresh is disabled while loading,
            // so this button cannot start a second refresh during a load.
            OnlineSummaryTile(
                this,
                "Comenzi azi: ${state.orders.size}",
                "${state.newOrdersCount} de procesat",
                Icons.Default.ShoppingBag,
                0xFF1677FF,
                "Reîmprospătează",
                !state.isLoading,
                viewModel::refreshNow
            )()
        }
        // The cards come from visibleOrders(), while the tile title counts state.orders, so the
        // header number is taken from the state and not from the cards listed.
        val orders = viewModel.visibleOrders()
        // The empty text waits for loading to end, so a first load shows only the progress bar and
        // no premature "no orders" line.
        if (orders.isEmpty() && !state.isLoading) {
            Text(
                "Nu există comenzi online azi.",
                color = Color(0xFF667A88),
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(32.dp)
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keying by order id keeps each card's identity when orders are added or reordered;
            // Compose requires these keys to be unique. Only the card whose id equals
            // workingOrderId shows the working icon, and while any id is set every print button is
            // disabled.
            items(orders, key = { it.id }) { order ->
                CompactOrderCard(
                    order = order,
                    working = state.workingOrderId == order.id,
                    printEnabled = state.workingOrderId == null,
                    onOpen = { viewModel.openEditor(order) },
                    onPrint = { viewModel.printOrder(order) }
                )
            }
        }
    }

    // The dialog sits outside the Column so it overlays the whole screen; printing is true while
    // any order, not only the edited one, is marked as working.
    state.editor?.let { OnlineOrderEditorDialog(it, state.workingOrderId != null, viewModel) }
}

/** A summary tile: tinted icon, title and subtitle, and one action button. */
@Composable
internal fun OnlineSummaryTileContent(
    scope: RowScope,
    title: String,
    subtitle: String,
    icon: ImageVector,
    tint: Long,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // with(scope) makes Modifier.weight available, since weight is defined only on RowScope.
    with(scope) {
        Card(
            modifier = Modifier.weight(1f),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            shape = RoundedCornerShape(18.dp)
        ) {
            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // tint is an ARGB Long such as 0xFF1677FF; the circle uses it at 12% alpha, and
                // the icon and button use it solid.
                Box(
                    Modifier.size(42.dp).background(Color(tint).copy(alpha = 0.12f), CircleShape),
                    contentAlignment = Alignment.Center
                ) { Icon(icon, contentDescription = null, tint = Color(tint)) }
                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                    Text(title, color = posNavy, fontWeight = FontWeight.Black)
                    Text(subtitle, color = Color(0xFF667A88), fontSize = 12.sp)
                }
                Button(
                    onClick = onClick,
                    enabled = enabled,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(tint))
                ) { Text(label) }
            }
        }
    }
}

@Composable
private fun CompactOrderCard(
    order: OnlineOrderData,
    working: Boolean,
    printEnabled: Boolean,
    onOpen: () -> Unit,
    onPrint: () -> Unit
) {
    // The whole card opens the editor; the print IconButton handles its own tap, so printing does
    // not also open the editor.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(16.dp)
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Surface(shape = RoundedCornerShape(8.dp), color = posCyan.copy(alpha = 0.12f)) {
                        Text(order.source, color = posCyan, fontWeight = FontWeight.Black, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
                    }
                    Text("  #${order.order_number}", color = posNavy, fontWeight = FontWeight.Black, fontSize = 17.sp)
                }
                // A null or blank client name falls back to the word "Client".
                Text(order.client_name?.takeIf { it.isNotBlank() } ?: "Client", color = posNavy, fontWeight = FontWeight.Bold)
                Text(
                    order.items.joinToString { "${it.quantity}× ${it.name}" },
                    color = Color(0xFF667A88),
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Text("${order.status} • ${order.payment_method} • fiscal ${order.fiscal_status}", color = Color(0xFF8A9BA8), fontSize = 11.sp)
            }
            Text(money(order.total), color = posNavy, fontWeight = FontWeight.Black, fontSize = 17.sp)
            // The print icon is built and invoked in one expression, using this card's working
            // flag.
            IconButton(onClick = onPrint, enabled = printEnabled) { CompactOrderCardPrintIcon(working)() }
        }
    }
}

@Composable
private fun OnlineOrderEditorDialog(editor: OnlineOrderEditorState, printing: Boolean, viewModel: OnlineOrdersViewModel) {
    // These four field values live as long as the dialog stays composed. When state.editor becomes
    // null the dialog leaves composition, so the next dialog starts again with an empty name,
    // quantity "1", an empty price and VAT "11". They are handed to the add-item card together
    // with addManualItem.
    val newName = remember { mutableStateOf("") }
    val newQty = remember { mutableStateOf("1") }
    val newPrice = remember { mutableStateOf("") }
    val newVat = remember { mutableStateOf("11") }
    // editable is false while saving or fiscalizing and stays false once the order is fiscalized.
    // It gates the payment buttons, the quantity and delete controls, the add-item row, save and
    // fiscalize. Close waits only for busy, and print waits only for printing.
    val busy = editor.isSaving || editor.isFiscalizing
    val editable = !editor.isFiscalized && !busy

    // Turning off the platform default width lets the Surface below grow up to 760dp instead of
    // being held to the platform's narrower dialog width.
    Dialog(onDismissRequest = viewModel::closeEditor, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.widthIn(max = 760.dp).fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(24.dp),
            color = Color.White
        ) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Comanda #${editor.original.order_number}", color = posNavy, fontSize = 22.sp, fontWeight = FontWeight.Black)
                        // The if expression is the right operand of +, so " • fiscalizată" is
                        // appended only when isFiscalized. A null client name leaves an empty part
                        // after the bullet.
                        Text(
                            "${editor.original.source} • ${editor.original.client_name.orEmpty()}" +
                                if (editor.isFiscalized) " • fiscalizată" else "",
                            color = Color(0xFF667A88),
                            fontSize = 12.sp
                        )
                    }
                    IconButton(onClick = viewModel::closeEditor, enabled = !busy) { Icon(Icons.Default.Close, contentDescription = "Închide") }
                }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each pair holds the code sent to setEditorPayment and the label shown. A
                    // button is highlighted only when paymentMethod equals its code exactly, so a
                    // value outside these three highlights none.
                    listOf("CASH" to "Numerar", "CARD" to "Card", "MODERN" to "Plată modernă").forEach { (method, label) ->
                        val selected = editor.paymentMethod == method
                        Button(
                            onClick = { viewModel.setEditorPayment(method) },
                            enabled = editable,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selected) posCyan else Color(0xFFE8EEF3),
                                contentColor = if (selected) Color.White else posNavy
                            ),
                            modifier = Modifier.weight(1f)
                        ) { Text(label, maxLines = 1) }
                    }
                }

                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 380.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // rowKey identifies each line; like any LazyColumn key, it must be unique
                    // within editor.items.
                    items(editor.items, key = { it.rowKey }) { item ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(item.name, color = posNavy, fontWeight = FontWeight.Bold)
                                Text("${money(item.unitPrice)} • TVA ${item.vatRate}%", color = Color(0xFF667A88), fontSize = 12.sp)
                            }
                            // Minus is disabled at quantity 1, so this button never sends a
                            // quantity below 1: at 2, a tap sends a copy with 1 and the button
                            // then disables itself. Removing a line goes through the delete
                            // button.
                            IconButton(onClick = { viewModel.updateEditorItem(item.copy(quantity = item.quantity - 1)) }, enabled = editable && item.quantity > 1) {
                                Icon(Icons.Default.Remove, contentDescription = "Scade")
                            }
                            Text("${item.quantity}", fontWeight = FontWeight.Black, textAlign = TextAlign.Center, modifier = Modifier.width(30.dp))
                            IconButton(onClick = { viewModel.updateEditorItem(item.copy(quantity = item.quantity + 1)) }, enabled = editable) {
                                Icon(Icons.Default.Add, contentDescription = "Adaugă")
                            }
                            Text(money(item.total), color = posNavy, fontWeight = FontWeight.Black, textAlign = TextAlign.End, modifier = Modifier.width(90.dp))
                            IconButton(onClick = { viewModel.removeEditorItem(item.rowKey) }, enabled = editable) {
                                Icon(Icons.Default.Delete, contentDescription = "Șterge", tint = Color(0xFFB3261E))
                            }
                        }
                        HorizontalDivider(color = Color(0xFFE2E8F0))
                    }
                    // The add-item card is the last lazy item and exists only while editable, so
                    // it disappears once the order is fiscalized and during save or fiscalize.
                    if (editable) {
                        item { OnlineOrderEditorAddItemCard(viewModel::addManualItem, newName, newQty, newPrice, newVat)(this) }
                    }
                }

                // The discount line appears only when discountTotal is positive.
                if (editor.discountTotal > 0.0) Text("Reduceri: -${money(editor.discountTotal)}", color = posGreen)
                Text("Total: ${money(editor.total)}", color = posNavy, fontSize = 20.sp, fontWeight = FontWeight.Black)
                editor.error?.let { Text(it, color = Color(0xFFB3261E), fontWeight = FontWeight.Bold) }
                editor.notice?.let { Text(it, color = posGreen, fontWeight = FontWeight.Bold) }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                    TextButton(onClick = viewModel::closeEditor, enabled = !busy) { Text("Închide") }
                    // Printing stays available for a fiscalized order; it is disabled only while
                    // some order is marked as working.
                    OutlinedButton(onClick = viewModel::printEditor, enabled = !printing, border = BorderStroke(1.dp, posBlue)) {
                        Icon(Icons.Default.Print, contentDescription = null, tint = posBlue)
                        Text(" Tipărește", color = posBlue)
                    }
                    // Save and fiscalize share the editable gate; each label swaps its icon for a
                    // spinner while its own flag is set.
                    Button(
                        onClick = viewModel::saveEditor,
                        enabled = editable,
                        colors = ButtonDefaults.buttonColors(containerColor = posNavy)
                    ) { OnlineOrderEditorSaveButtonLabel(editor)(this) }
                    Button(
                        onClick = viewModel::fiscalizeEditor,
                        enabled = editable,
                        colors = ButtonDefaults.buttonColors(containerColor = posOrange)
                    ) { OnlineOrderEditorFiscalizeButtonLabel(editor)(this) }
                }
            }
        }
    }
}

/** Keeps digits and one decimal separator, written as a dot. */
internal fun numericText(value: String): String {
    // Commas become dots first, then every character that is not a digit or a dot is dropped.
    val text = value.replace(',', '.').filter { it.isDigit() || it == '.' }
    val dot = text.indexOf('.')
    // Every dot after the first is removed: "1,5.3a" filters to "1.5.3", and with the first dot at
    // index 1 the result is "1." + "53" = "1.53". Text without a dot is returned as filtered, and
    // an empty input gives an empty string.
    return if (dot < 0) text else text.substring(0, dot + 1) + text.substring(dot + 1).replace(".", "")
}

/** The number in a field, or 0 when it is empty or unreadable. */
internal fun decimal(value: String): Double = value.replace(',', '.').toDoubleOrNull() ?: 0.0
