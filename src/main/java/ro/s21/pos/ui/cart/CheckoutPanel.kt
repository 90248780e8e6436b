/*
 * Renders the payment card that closes an order: summary lines from CartUiState, a general
 * discount button for non-kiosk roles, a two-by-two grid of payment methods, split amount fields
 * and a single action button. The button's meaning follows pendingOrder. While it is null, the
 * order is still being built. Otherwise the button completes the confirmed order, fiscally or
 * without a fiscal receipt depending on fiscalEnabled. Values leave only through the callbacks,
 * and the panel keeps no state besides the split text fields.
 */
package ro.s21.pos.ui.cart

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ro.s21.pos.data.local.DeviceRole
import ro.s21.pos.ui.pos.money
import ro.s21.pos.ui.pos.posCyan
import ro.s21.pos.ui.pos.posGreen
import ro.s21.pos.ui.pos.posNavy

/**
 * Unknown codes fall through unchanged, so any other payment type shows as its raw code wherever
 * it is labelled.
 */
internal fun paymentLabel(type: String): String = when (type) {
    "CASH" -> "Numerar"
    "CARD" -> "Card"
    "MODERN" -> "Plată modernă"
    "SPLIT" -> "Mixt (numerar + card)"
    else -> type
}

/**
 * Totals, payment method and the action button. Before an order is confirmed the button sends it
 * (onConfirm); afterwards it fiscalizes (onConfirm) or, with fiscal printing off, finishes without a
 * fiscal receipt (onNonFiscal).
 */
@Composable
internal fun CheckoutPanel(
    role: DeviceRole,
    state: CartUiState,
    onMethodChange: (String) -> Unit,
    onSplitChange: (Double, Double) -> Unit,
    onConfirm: () -> Unit,
    onNonFiscal: () -> Unit,
    onEditGeneralDiscount: () -> Unit,
    modifier: Modifier
) {
    // busy disables the method buttons, split fields and general discount, but the action button
    // checks only isLoading, so a locked cart with a pending order can still be completed.
    val busy = state.isLocked || state.isLoading
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = Color.White),
        shape = RoundedCornerShape(22.dp)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Plată", color = posNavy, fontSize = 20.sp, fontWeight = FontWeight.Black)
            SummaryLine("Subtotal", money(state.subtotal))
            // The Reduceri line appears only for a positive discountTotal.
            if (state.discountTotal > 0.0) SummaryLine("Reduceri", "-${money(state.discountTotal)}")
            SummaryLine("TVA inclus", money(state.vatIncluded))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("TOTAL", color = posNavy, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                Text(money(state.total), color = posNavy, fontSize = 26.sp, fontWeight = FontWeight.Black)
            }
            // KIOSK gets no general discount button, matching the items panel, which refuses line
            // edits for that role.
            if (role != DeviceRole.KIOSK) {
                OutlinedButton(onClick = onEditGeneralDiscount, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(state.generalDiscountReason?.let { "Discount general • $it" } ?: "Discount general")
                }
            }

            Text("Metoda de plată", color = posNavy, fontWeight = FontWeight.Bold)
            // Two fixed rows of two codes form the grid; weight(1f) splits each row evenly between
            // its buttons.
            listOf(listOf("CASH", "CARD"), listOf("MODERN", "SPLIT")).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { type ->
                        val selected = state.selectedPaymentType == type
                        Button(
                            onClick = { onMethodChange(type) },
                            enabled = !busy,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (selected) posCyan else Color(0xFFE8EEF3),
                                contentColor = if (selected) Color.White else posNavy
                            ),
                            shape = RoundedCornerShape(14.dp),
                            modifier = Modifier.weight(1f)
                        ) { Text(paymentLabel(type), maxLines = 1) }
                    }
                }
            }

            // Split amounts: cash + card must equal the total, which the view model checks on confirm.
            if (state.selectedPaymentType == "SPLIT" && state.pendingOrder == null) {
                // These remember slots sit inside the if, so they are dropped whenever the split
                // block leaves composition, when another method is picked or the order is
                // confirmed. Coming back to SPLIT starts with empty fields even if the view model
                // still holds amounts.
                var cashText by remember { mutableStateOf("") }
                var cardText by remember { mutableStateOf("") }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        cashText,
                        {
                            // Writing the state first means amountOf(cashText) already reads the
                            // new text; each keystroke sends both amounts together.
                            cashText = amountText(it)
                            onSplitChange(amountOf(cashText), amountOf(cardText))
                        },
                        label = { Text("Numerar") },
                        singleLine = true,
                        enabled = !busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f)
                    )
                    OutlinedTextField(
                        cardText,
                        {
                            cardText = amountText(it)
                            onSplitChange(amountOf(cashText), amountOf(cardText))
                        },
                        label = { Text("Card") },
                        singleLine = true,
                        enabled = !busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.weight(1f)
                    )
                }
                // Computed from the view model's amounts, not from the text fields: total 100,
                // cash 40 and card 35 leave 25, and an overallocation shows as a negative value.
                SummaryLine("Rămas de alocat", money(state.total - state.cashAmount - state.cardAmount))
            }

            Spacer(Modifier.height(4.dp))
            val pending = state.pendingOrder
            // With no pending order the button runs onConfirm to send the order. A pending order
            // with fiscal printing runs onConfirm again to fiscalize, and one without runs
            // onNonFiscal. Before confirmation the button also needs a method and at least one
            // item. Once an order is pending it is enabled regardless of them. It is never enabled
            // while loading.
            Button(
                onClick = if (pending != null && !pending.fiscalEnabled) onNonFiscal else onConfirm,
                enabled = !state.isLoading && (pending != null || (state.selectedPaymentType != null && state.items.isNotEmpty())),
                colors = ButtonDefaults.buttonColors(containerColor = if (pending == null) posNavy else posGreen),
                shape = RoundedCornerShape(16.dp),
                modifier = Modifier.fillMaxWidth().height(56.dp)
            ) {
                // While a request runs, the spinner sits before the label inside the same button.
                if (state.isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                }
                // The label follows the same three cases as onClick above.
                Text(
                    when {
                        pending == null -> "CONFIRMĂ COMANDA"
                        pending.fiscalEnabled -> "FISCALIZEAZĂ"
                        else -> "FINALIZEAZĂ FĂRĂ BON FISCAL"
                    },
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

/**
 * The label takes the remaining width, so values line up at the right edge.
 */
@Composable
private fun SummaryLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = Color(0xFF667A88), modifier = Modifier.weight(1f))
        Text(value, color = posNavy, fontWeight = FontWeight.Bold)
    }
}
