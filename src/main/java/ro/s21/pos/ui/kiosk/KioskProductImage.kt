/*
 * Shows a product's picture, loaded asynchronously by Coil from its image URL and scaled to fit
 * the available space without cropping.
 */
package ro.s21.pos.ui.kiosk

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import ro.s21.pos.domain.Product

@Composable
internal fun KioskProductImage(product: Product) {
    val model = product.imageUrl
    // A null, empty or whitespace-only URL draws nothing, so the slot stays blank instead of
    // starting a load.
    if (!model.isNullOrBlank()) {
        AsyncImage(
            model = model,
            contentDescription = product.name,
            modifier = Modifier.fillMaxSize().padding(3.dp),
            contentScale = ContentScale.Fit
        )
    }
}
