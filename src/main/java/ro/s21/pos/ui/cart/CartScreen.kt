/*
 * Composes the checkout screen around one CartViewModel: its uiState flow is the single source for
 * what is drawn, and every user action goes back as a view-model call. Three pieces of purely
 * visual state live here instead: the item being edited, the general-discount flag and the unlock
 * flag. Each of them opens a dialog drawn after the main column. The panels receive the first two
 * as MutableState, so a tap inside them can open a dialog owned by this screen. amountText and
 * amountOf turn typed money into the Doubles the view model receives.
 */
package ro.s21.pos.ui.cart

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.domain.CartItem
import ro.s21.pos.ui.pos.money
import ro.s21.pos.ui.pos.posBackground
import ro.s21.pos.ui.pos.posNavy
import ro.s21.pos.ui.pos.posOrange
import ro.s21.pos.ui.theme.S21Brand

/**
 * Checkout screen: the dark header, the message banners, the items and checkout panels, and the
 * dialogs for line details, general discount, payment confirmation, restored order and unlock.
 */
@Composable
fun CartScreen(
    viewModel: CartViewModel,
    currentRole: DeviceRole,
    onBack: () -> Unit,
    onCheckoutComplete: (orderNumber: String, sunmiStatus: String, fiscalStatus: String) -> Unit
) {
    // Kept as a State object because CartHeaderContent and CartHeaderTotal take the holder and
    // read value themselves.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    // One snapshot for the rest of this composition; every banner, dialog and panel below reads
    // this same value.
    val state = uiState.value
    // Plain remember without a key: these three flags are lost when CartScreen leaves the
    // composition, so a dialog open at that moment is not shown again on return.
    val editingItem = remember { mutableStateOf<CartItem?>(null) }
    val showingGeneralDiscount = remember { mutableStateOf(false) }
    var showingUnlock by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().background(posBackground)) {
        Surface(color = S21Brand.Navy) { CartHeaderContent(onBack, uiState, currentRole)() }
        // The progress bar, the error and the notice are independent, so all three can show at
        // once, error in red above notice in orange.
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { CartMessage(it, Color(0xFFB3261E)) }
        state.notice?.let { CartMessage(it, posOrange) }
        // A non-null pendingOrder means the order was already confirmed; the banner offers the PIN
        // unlock, disabled while a request is loading.
        state.pendingOrder?.let { pending ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Comanda #${pending.orderNumber} este confirmată; coșul este blocat.",
                    color = posNavy,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                TextButton(onClick = { showingUnlock = true }, enabled = !state.isLoading) { Text("Deblochează (PIN admin)") }
            }
        }
        // weight(1f) gives the panels the height left under the header and banners, and
        // BoxWithConstraints exposes that size so CartScreenPanels can choose its layout.
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            CartScreenPanels(currentRole, viewModel, state, onCheckoutComplete, editingItem, showingGeneralDiscount)
        }
    }

    // Line details: KIOSK never opens it, since the items panel refuses edits for that role.
    editingItem.value?.let { item ->
        CartItemDialog(
            item = item,
            onDismiss = { editingItem.value = null },
            onSave = { note, percent, amount, reason ->
                viewModel.updateItemDetails(item.product.id, note, percent, amount, reason)
                editingItem.value = null
            }
        )
    }

    // The dialog is composed only while the flag is true, so each opening seeds its fields again
    // from the current state.
    if (showingGeneralDiscount.value) {
        GeneralDiscountDialog(
            state = state,
            onDismiss = { showingGeneralDiscount.value = false },
            onApply = { percent, amount, reason ->
                viewModel.applyGeneralDiscount(percent, amount, reason)
                showingGeneralDiscount.value = false
            }
        )
    }

    // CASH, CARD and MODERN ask for a confirmation before the order is sent; SPLIT is confirmed
    // from the checkout panel once both amounts are entered.
    state.showPaymentConfirmation?.let { type ->
        AlertDialog(
            onDismissRequest = CartDismissConfirmation(viewModel),
            title = { Text("Confirmă plata") },
            text = { Text("Metoda: ${paymentLabel(type)}\nTotal de plată: ${money(state.total)}") },
            confirmButton = {
                Button(onClick = CartConfirmOrderRef(viewModel), colors = ButtonDefaults.buttonColors(containerColor = posNavy)) {
                    Text("Confirmă comanda")
                }
            },
            dismissButton = { TextButton(onClick = CartDismissConfirmation(viewModel)) { Text("Renunță") } }
        )
    }

    // Both the outside tap and the button call dismissRestoredAlert; the text reads the number
    // from pendingOrder and shows nothing for it when that is null.
    if (state.showRestoredOrderAlert) {
        AlertDialog(
            onDismissRequest = viewModel::dismissRestoredAlert,
            title = { Text("Comandă restaurată") },
            text = {
                Text(
                    "Comanda #${state.pendingOrder?.orderNumber.orEmpty()} a fost confirmată înainte de închiderea aplicației. " +
                        "Finalizeaz-o sau deblocheaz-o cu PIN-ul de administrator."
                )
            },
            confirmButton = { Button(onClick = viewModel::dismissRestoredAlert) { Text("Am înțeles") } }
        )
    }

    // The dialog closes as soon as pin and reason are handed to cancelPendingOrder, without
    // waiting for its outcome.
    if (showingUnlock) {
        UnlockOrderDialog(
            onDismiss = { showingUnlock = false },
            onUnlock = { pin, reason ->
                viewModel.cancelPendingOrder(pin, reason)
                showingUnlock = false
            }
        )
    }
}

/** Trailing part of the header: the total, or the confirmed order's number and total. */
@Composable
internal fun CartHeaderTotal(uiState: State<CartUiState>) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalAlignment = Alignment.End) {
        // Before confirmation the label reads as a total; once an order is pending it names that
        // order's number, while the amount below stays the state total.
        Text(
            uiState.value.pendingOrder?.let { "Comanda #${it.orderNumber}" } ?: "Total de plată",
            color = S21Brand.Muted,
            fontSize = 11.sp
        )
        Text(money(uiState.value.total), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun CartMessage(text: String, color: Color) {
    // The background is the message color at 12% alpha, so one color argument styles both the text
    // and the fill.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
        shape = RoundedCornerShape(12.dp),
        color = color.copy(alpha = 0.12f)
    ) {
        Text(text, color = color, fontWeight = FontWeight.Bold, modifier = Modifier.padding(12.dp))
    }
}

/** Keeps digits and one decimal separator, read as a dot. */
internal fun amountText(value: String): String {
    // Commas become dots, every character other than a digit or dot is dropped, and dots after the
    // first are removed. Example: "1,2.3a4" becomes "1.2.3a4", then "1.2.34"; the first dot is at
    // index 1, so the result is "1." plus "234", that is "1.234". The number of decimals is not
    // limited.
    val text = value.replace(',', '.').filter { it.isDigit() || it == '.' }
    val dot = text.indexOf('.')
    return if (dot < 0) text else text.substring(0, dot + 1) + text.substring(dot + 1).replace(".", "")
}

/**
 * Empty or unparsable text, such as "" or a lone ".", counts as 0.0, so a field cleared mid-edit
 * sends no discount instead of failing.
 */
internal fun amountOf(text: String): Double = text.toDoubleOrNull() ?: 0.0

@Composable
private fun CartItemDialog(
    item: CartItem,
    onDismiss: () -> Unit,
    onSave: (note: String?, percent: Double, amount: Double, reason: String?) -> Unit
) {
    // Keyed on item, so opening the dialog for another line resets all four fields from that line.
    var note by remember(item) { mutableStateOf(item.note.orEmpty()) }
    // A stored 0.0 shows as an empty field rather than "0.0"; amountOf turns the empty field back
    // into 0.0 on save.
    var percent by remember(item) { mutableStateOf(if (item.discountPercent > 0.0) item.discountPercent.toString() else "") }
    var amount by remember(item) { mutableStateOf(if (item.discountAmount > 0.0) item.discountAmount.toString() else "") }
    var reason by remember(item) { mutableStateOf(item.discountReason.orEmpty()) }
    // Recomputed on every keystroke. A reason becomes required only once either discount is above
    // zero, and Save then stays disabled until one is typed.
    val hasDiscount = amountOf(percent) > 0.0 || amountOf(amount) > 0.0
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(item.product.name) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(note, { note = it }, label = { Text("Notă") }, modifier = Modifier.fillMaxWidth())
                // Both fields go through amountText, so only digits and a single dot reach the
                // state; percent and amount can both be filled at once.
                DiscountFields(percent, { percent = amountText(it) }, amount, { amount = amountText(it) })
                OutlinedTextField(
                    reason,
                    { reason = it },
                    label = { Text(if (hasDiscount) "Motiv discount (obligatoriu)" else "Motiv discount") },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onSave(note, amountOf(percent), amountOf(amount), reason) },
                enabled = !hasDiscount || reason.isNotBlank()
            ) { Text("Salvează") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Renunță") } }
    )
}

/** The % and fixed-amount discount fields that the line and general discount dialogs share. */
@Composable
private fun DiscountFields(percent: String, onPercent: (String) -> Unit, amount: String, onAmount: (String) -> Unit) {
    // Each field takes half the row via weight(1f); the callbacks passed in decide what text is
    // kept.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            percent,
            onPercent,
            label = { Text("Discount %") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.weight(1f)
        )
        OutlinedTextField(
            amount,
            onAmount,
            label = { Text("Discount fix (lei)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun GeneralDiscountDialog(
    state: CartUiState,
    onDismiss: () -> Unit,
    onApply: (percent: Double, amount: Double, reason: String?) -> Unit
) {
    // Seeded from the current general discount when the dialog enters composition; a stored 0.0
    // appears as an empty field.
    var percent by remember { mutableStateOf(if (state.generalDiscountPercent > 0.0) state.generalDiscountPercent.toString() else "") }
    var amount by remember { mutableStateOf(if (state.generalDiscountAmount > 0.0) state.generalDiscountAmount.toString() else "") }
    var reason by remember { mutableStateOf(state.generalDiscountReason.orEmpty()) }
    // With both amounts empty or zero, Aplică is enabled even with a blank reason and sends 0.0
    // and 0.0 together with that reason.
    val hasDiscount = amountOf(percent) > 0.0 || amountOf(amount) > 0.0
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Discount general") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DiscountFields(percent, { percent = amountText(it) }, amount, { amount = amountText(it) })
                OutlinedTextField(reason, { reason = it }, label = { Text("Motiv (obligatoriu)") }, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            Button(
                onClick = { onApply(amountOf(percent), amountOf(amount), reason) },
                enabled = !hasDiscount || reason.isNotBlank()
            ) { Text("Aplică") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Renunță") } }
    )
}

@Composable
private fun UnlockOrderDialog(onDismiss: () -> Unit, onUnlock: (pin: String, reason: String) -> Unit) {
    // Fresh remember slots each time the dialog is shown, so a previous PIN is never prefilled.
    var pin by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Deblocare comandă confirmată") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Comanda confirmată se anulează local. Introdu PIN-ul de administrator și motivul.")
                // Non-digits are filtered out as they are typed, and the masked field with a
                // NumberPassword keyboard keeps the PIN from showing on screen.
                OutlinedTextField(
                    pin,
                    { pin = it.filter { ch -> ch.isDigit() } },
                    label = { Text("PIN administrator") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(reason, { reason = it }, label = { Text("Motivul anulării") }, modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            Button(
                onClick = { onUnlock(pin, reason) },
                enabled = pin.isNotBlank() && reason.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFB3261E))
            ) { Text("Deblochează") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Renunță") } }
    )
}
