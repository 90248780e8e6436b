package coil.compose

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import coil.request.ErrorResult
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

/** Stand-in for coil's AsyncImagePainter: only the error state that callers read. */
class AsyncImagePainter {
    sealed class State {
        class Error(val result: ErrorResult) : State()
    }
}

/**
 * Stand-in for coil's AsyncImage: fetches the model's URL (http(s) or file), decodes the bytes with Skia and draws
 * them; on failure it draws nothing and calls [onError].
 */
@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Fit,
    onError: ((AsyncImagePainter.State.Error) -> Unit)? = null,
) {
    var bitmap by remember(model) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(model) {
        runCatching {
            withContext(Dispatchers.IO) {
                val bytes = URL(model.toString()).openStream().use { it.readBytes() }
                SkiaImage.makeFromEncoded(bytes).toComposeImageBitmap()
            }
        }.onSuccess { bitmap = it }
            .onFailure { onError?.invoke(AsyncImagePainter.State.Error(ErrorResult(it))) }
    }
    bitmap?.let { Image(it, contentDescription, modifier, contentScale = contentScale) }
}
