/*
 * Renders a one-row form for adding a product to an online order by hand, passing the parsed
 * values to the caller's onAddItem callback. The four text values live in MutableState objects
 * owned by the caller, so they outlast recomposition of this form and can be read or reset from
 * outside it. Each keystroke is filtered into its state. The add button then turns the strings
 * into numbers, calls the callback, and clears the entry fields.
 */
package ro.s21.pos.ui.online

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ro.s21.pos.ui.pos.posGreen
import ro.s21.pos.ui.pos.posNavy

/**
 * Keeps no state of its own: every edit writes straight into the injected MutableState, which
 * recomposes invoke.
 */
internal class OnlineOrderEditorAddItemForm(
    private val onAddItem: (name: String, qty: Int, price: Double, vat: Double) -> Unit,
    private val newName: MutableState<String>,
    private val newQty: MutableState<String>,
    private val newPrice: MutableState<String>,
    private val newVat: MutableState<String>
) {
    /**
     * As an operator, an instance is drawn by calling it like a function, for example form().
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Text("Adaugă produs manual", color = posNavy, fontWeight = FontWeight.Black)
            // The weights split the width left after the button in the ratio 1.8 : 0.7 : 0.9 :
            // 0.7, so the name field gets about 1.8 / 4.1 ≈ 44% of it.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                OutlinedTextField(
                    value = newName.value,
                    onValueChange = { newName.value = it },
                    modifier = Modifier.weight(1.8f),
                    label = { Text("Produs") },
                    singleLine = true
                )
                // Non-digits are dropped and the text is cut to three characters, so typing "12a"
                // stores "12" and the quantity stays below 1000. An empty field is sent as 1 on
                // add.
                OutlinedTextField(
                    value = newQty.value,
                    onValueChange = { newQty.value = it.filter { ch -> ch.isDigit() }.take(3) },
                    modifier = Modifier.weight(.7f),
                    label = { Text("Cant.") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                OutlinedTextField(
                    value = newPrice.value,
                    onValueChange = { newPrice.value = numericText(it) },
                    modifier = Modifier.weight(.9f),
                    label = { Text("Preț") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                OutlinedTextField(
                    value = newVat.value,
                    onValueChange = { newVat.value = numericText(it) },
                    modifier = Modifier.weight(.7f),
                    label = { Text("TVA %") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                // The button is enabled only when the name is non-blank and the parsed price is
                // above zero. After the call, name and price are emptied and quantity returns to
                // "1", while VAT keeps its value for the next item.
                FilledIconButton(
                    onClick = {
                        onAddItem(
                            newName.value,
                            newQty.value.toIntOrNull() ?: 1,
                            decimal(newPrice.value),
                            // a missing or non-positive VAT falls back to 11%
                            decimal(newVat.value).takeIf { it > 0 } ?: 11.0
                        )
                        newName.value = ""
                        newQty.value = "1"
                        newPrice.value = ""
                    },
                    enabled = newName.value.isNotBlank() && decimal(newPrice.value) > 0,
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = posGreen)
                ) { Icon(Icons.Default.Add, null, tint = Color.White) }
            }
        }
    }
}
