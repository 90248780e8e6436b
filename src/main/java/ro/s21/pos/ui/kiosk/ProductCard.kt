/*
 * Renders one product as a fixed-height tappable card for the kiosk menu, with an image panel on
 * top and a text panel below holding the name, description, price and a round add button. Tapping
 * the card body or the add button both end in the same onAddClick callback. While the card body is
 * pressed, a shared interaction source feeds its pressed state into an animated scale that is
 * applied through a graphics layer. Image load failures are only logged through KioskLogger, and
 * the gradient panel stays visible.
 */
package ro.s21.pos.ui.kiosk

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import java.util.Locale

import ro.s21.pos.domain.Product
import ro.s21.pos.ui.theme.S21Brand
import ro.s21.pos.util.KioskLogger

/**
 * onAddClick takes no arguments, so the caller must capture which product a tap refers to. Every
 * field the card shows comes from product.
 */
@Composable
fun ProductCard(product: Product, onAddClick: () -> Unit) {
    // The source is remembered so it survives recomposition. Because the same instance is passed
    // to the card's clickable, its press events reach collectIsPressedAsState.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // While pressed, the target is 0.975, so the 294 dp card draws about 287 dp tall (294 × 0.975
    // ≈ 286.7). The 110 ms tween eases it down, and it eases back to 1 on release.
    val cardScale by animateFloatAsState(
        targetValue = if (pressed) 0.975f else 1f,
        animationSpec = tween(110),
        label = "productCardScale",
    )

    // The card keeps a fixed height so cards in a row line up whatever their text length. Setting
    // indication to null removes the ripple, which leaves the scale animation as the only press
    // feedback on the body.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(294.dp)
            .graphicsLayer {
                // Scaling inside graphicsLayer changes only how the card is drawn, not its layout.
                // Neighbouring cards therefore do not shift while this one shrinks.
                scaleX = cardScale
                scaleY = cardScale
            }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onAddClick,
            ),
        shape = RoundedCornerShape(24.dp),
        color = S21Brand.Panel,
        tonalElevation = 0.dp,
        shadowElevation = 9.dp,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.075f)),
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(176.dp)
                    .background(
                        Brush.radialGradient(
                            colors = listOf(
                                Color(0xFF203862),
                                Color(0xFF0B1830),
                                Color(0xFF050C19),
                            ),
                            radius = 620f,
                        ),
                    ),
            ) {
                // A null, empty or whitespace-only URL falls back to the faint "S21" text, so the
                // image panel is never left bare.
                if (!product.imageUrl.isNullOrBlank()) {
                    // ContentScale.Fit keeps the whole image visible inside the 10 dp padding. Any
                    // letterboxed area shows the radial gradient behind it.
                    AsyncImage(
                        model = product.imageUrl,
                        contentDescription = product.name,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(10.dp),
                        onError = { err ->
                            KioskLogger.log("Image load error for ${product.name}: ${err.result.throwable.message}")
                        },
                    )
                } else {
                    Text(
                        text = "S21",
                        color = Color.White.copy(alpha = 0.15f),
                        fontSize = 54.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }

                // This box is declared after the image, so it draws on top of it. It fades the
                // bottom 58 dp into the Ink colour so the picture blends into the text panel
                // below.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(58.dp)
                        .align(Alignment.BottomCenter)
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(Color.Transparent, S21Brand.Ink.copy(alpha = 0.91f)),
                            ),
                        ),
                )

                // Only the first badge is shown and any others are ignored. The emptiness check
                // matters because first() throws on an empty list.
                if (product.badges.isNotEmpty()) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(11.dp),
                        shape = RoundedCornerShape(50),
                        color = S21Brand.Magenta.copy(alpha = 0.96f),
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                    ) {
                        Text(
                            text = product.badges.first(),
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Black,
                            maxLines = 1,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                        )
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 15.dp, vertical = 12.dp),
            ) {
                Text(
                    text = product.name,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )

                // A blank description is skipped entirely. Otherwise, runs of whitespace collapse
                // to single spaces, so "Pui \n crocant" becomes "Pui crocant" and line breaks in
                // the data do not use up the two-line limit.
                if (product.description.isNotBlank()) {
                    Text(
                        text = product.description.replace(Regex("\\s+"), " ").trim(),
                        color = S21Brand.Muted,
                        fontSize = 11.sp,
                        lineHeight = 14.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }

                // The text panel fills the 118 dp left below the image (294 − 176). The weighted
                // spacer takes the free height, which pins the price row to the bottom however
                // long the description is.
                Spacer(modifier = Modifier.weight(1f))

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The Romanian locale gives a comma decimal separator, so 12.5 prints as
                    // "12,50 lei". The weight lets the price take the remaining width, which
                    // pushes the button to the end of the row.
                    Text(
                        text = String.format(Locale("ro", "RO"), "%.2f lei", product.price),
                        color = S21Brand.Cyan,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.weight(1f),
                    )

                    // The button has its own clickable that calls the same onAddClick. The clip
                    // comes before clickable, so the touch area and ripple follow the circle
                    // rather than the square bounds.
                    Surface(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .clickable(onClick = onAddClick),
                        shape = CircleShape,
                        color = Color.Transparent,
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                        border = BorderStroke(1.dp, S21Brand.Magenta.copy(alpha = 0.72f)),
                    ) {
                        // Surface passes its minimum size down to its content, so this box and its
                        // gradient cover the whole 44 dp circle, not just the icon.
                        Box(
                            modifier = Modifier.background(
                                Brush.linearGradient(
                                    listOf(
                                        S21Brand.Blue.copy(alpha = 0.70f),
                                        S21Brand.Magenta.copy(alpha = 0.70f),
                                    ),
                                ),
                            ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // "Adauga" is the label that accessibility services announce for the
                            // button.
                            Icon(
                                imageVector = Icons.Default.Add,
                                contentDescription = "Adauga",
                                tint = Color.White,
                                modifier = Modifier.size(24.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}
