/*
 * Builds the kiosk's self-order home screen from the view model's UI state. It derives the
 * category tabs and the product grid from the product list, then hands them to KioskMenuContent
 * inside a Scaffold that also holds a top bar and a cart bar. A state holder for the selected
 * product is shared with KioskMenuContent. Whenever it holds a product, ProductDetailModal is
 * shown with recommendations, and adding from the modal goes through the view model's addToCart
 * and plays a sound. The cart bar is present only while the cart count is above zero, five taps on
 * the logo call the admin PIN callback, and every price is rendered through formatLei.
 */
package ro.s21.pos.ui.kiosk

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import ro.s21.pos.R
import ro.s21.pos.domain.Category
import ro.s21.pos.domain.Product
import ro.s21.pos.ui.audio.S21Sound
import ro.s21.pos.ui.audio.rememberS21SoundManager
import ro.s21.pos.ui.theme.S21Brand

/**
 * Root composable of the kiosk menu. The lists derived below are remembered against the state
 * values they read, so they are rebuilt only when those values change.
 */
@Composable
fun KioskHomeScreen(
    viewModel: KioskViewModel,
    onOpenCart: () -> Unit,
    onOpenAdminPin: () -> Unit
) {
    // The State object itself is kept so it can be passed down to KioskMenuContent. The delegated
    // uiState below reads that same state for this composable. Collection is tied to the
    // lifecycle, so it pauses while the screen is below the started state.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    // The holder is shared with KioskMenuContent. Null means no detail modal, and any non-null
    // product makes the modal below appear on the next recomposition.
    val selectedProductHolder = remember { mutableStateOf<Product?>(null) }
    var selectedProductForDetail by selectedProductHolder
    val sound = rememberS21SoundManager()

    val products = uiState.products
    // Produsele sunt grupate pe categorie.
    val visibleByCategory = remember(products) { products.groupBy { it.categoryId } }

    // Categoriile care au produse; fara icon propriu primesc imaginea primului produs cu imagine.
    val realCategories = remember(uiState.categories, products) {
        // A category keeps a tab only if at least one of its products is not an SGR deposit. A
        // category with no products in the list is dropped too, because orEmpty gives an empty
        // list and any returns false. For example, a category holding a deposit and a burger
        // stays, while one holding only a deposit disappears.
        uiState.categories
            .filter { visibleByCategory[it.id].orEmpty().any { product -> !product.isSgrDeposit } }
        .map { category ->
            val icon = category.icon ?: visibleByCategory[category.id]
                .orEmpty()
                .firstOrNull { !it.imageUrl.isNullOrBlank() }
                ?.imageUrl
            // Only the icon changes in the copy. An icon the category already has is kept.
            // Otherwise the first non-blank image of any of its products is used, deposits
            // included, and if there is none the icon stays null.
            category.copy (icon = icon)
        }
    }

    // Categoriile afisate: tab-ul "Toate" primeste ca icon primul produs cu imagine.
    val categories = remember(realCategories, products) {
        // With no products at all there are no tabs, not even "Toate".
        if (products.isEmpty()) emptyList() else {
            // This search runs over the whole product list, including SGR deposits, so the "Toate"
            // icon can come from a deposit product.
            val firstProductImage = products.firstOrNull { !it.imageUrl.isNullOrBlank() }?.imageUrl
            // "Toate" always comes first, followed by the real categories in the order
            // uiState.categories gives them.
            listOf(Category(id = -1, name = "Toate", icon = firstProductImage)) + realCategories
        }
    }

    // Filtram produsele in functie de categoria selectata, fara garantiile SGR
    val filteredProducts = remember(uiState.selectedCategoryId, products) {
        // For example, a selected id of 7 keeps only products whose categoryId is 7 and that are
        // not deposits. An id that matches no product gives an empty grid.
        when {
            // Both null and -1 mean the synthetic "Toate" tab, so the id -1 must stay equal to the
            // one given to that tab above. SGR deposit products are dropped in every branch, so
            // they never appear in the grid, and a category of deposits alone gets no tab.
            uiState.selectedCategoryId == null || uiState.selectedCategoryId == -1 -> {
                products.filterNot { it.isSgrDeposit }
            }
            else -> products.filter { it.categoryId == uiState.selectedCategoryId && !it.isSgrDeposit }
        }
    }

    // Modal-ul de detalii produs pesta Kiosk
    selectedProductForDetail?.let { product ->
        val recommendations = remember(
            product.id,
            products,
            categories
        ) { buildKioskRecommendations(product, products, categories) }
        // The modal is composed only while a product is selected. When adding the product, the
        // quantity is clamped to 1..99 and addToCart is called once per unit, so 0 adds one unit
        // and 150 adds 99. A sound plays and the modal closes. A recommendation adds exactly one
        // unit with a quieter sound and leaves the modal open.
        ProductDetailModal(
            product = product,
            recommendations = recommendations,
            onDismiss = { selectedProductForDetail = null },
            onAddToCart = { qty ->
                repeat(qty.coerceIn(1, 99)) { viewModel.addToCart(product) }
                sound.play(S21Sound.ADD_TO_CART, 0.7f)
                selectedProductForDetail = null
            },
            onAddRecommendation = { recommended ->
                viewModel.addToCart(recommended)
                sound.play(S21Sound.ADD_TO_CART, 0.52f)
            }
        )
    }

    // The content receives the Scaffold padding, so the menu is laid out between the top bar and
    // the cart bar rather than under them.
    Scaffold(
        topBar = {
            KioskTopBar(
                restaurantName = uiState.restaurantName,
                locationName = uiState.locationName,
                onLogoClick = onOpenAdminPin
            )
        },
        bottomBar = {
            if (uiState.cartCount > 0) {
                // The bar enters composition when the count first rises above zero. Its
                // LaunchedEffect therefore runs on that first composition, and the very first item
                // already triggers a pulse.
                CartSummarySticky(
                    totalItems = uiState.cartCount,
                    totalPrice = uiState.cartTotal,
                    onViewCart = onOpenCart
                )
            }
        },
        containerColor = S21Brand.Ink
    ) { padding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(
                    Brush.radialGradient(
                        colors = listOf(Color(0xFF14284D), S21Brand.Navy, S21Brand.Ink),
                        radius = 1700f
                    )
                )
        ) {
            // Besides the derived lists, the raw UI state holder and the selected product holder
            // are passed down unchanged.
            KioskMenuContent(
                viewModel = viewModel,
                uiState = uiStateHolder,
                displayCategories = categories,
                filteredProducts = filteredProducts,
                selectedProductForDetail = selectedProductHolder
            )
        }
    }
}

/**
 * Draws the header of a menu section. The category name sits above a product count and an optional
 * status message, and an optional featured product card sits on the right.
 */
@Composable
internal fun MenuSectionHeader(
    categoryName: String,
    productCount: Int,
    featured: Product?,
    connectionMessage: String?,
    onFeaturedClick: (Product) -> Unit
) {
    // A null or blank message counts as absent, so the separator dot and the message text appear
    // only when there is visible text.
    val message = connectionMessage?.takeIf { it.isNotBlank() }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 11.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives this column the width left over after the fixed 254 dp featured card,
        // so a long category name is ellipsized instead of pushing the card aside.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                text = categoryName,
                color = Color.White,
                fontSize = 27.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 30.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The count is printed exactly as passed in; nothing here checks it against the
                // number of products.
                Text("$productCount produse disponibile", color = S21Brand.Muted, fontSize = 12.sp)
                message?.let {
                    Text("•", color = Color.White.copy(0.25f))
                    Text(
                        text = it,
                        color = S21Brand.Mint,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }

        // The card is drawn only when a featured product is given. Clipping comes before
        // clickable, so the touch ripple stays inside the rounded corners, and a tap passes the
        // product to onFeaturedClick.
        featured?.let { product ->
            Surface(
                modifier = Modifier
                    .width(254.dp)
                    .height(76.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .clickable { onFeaturedClick(product) },
                shape = RoundedCornerShape(19.dp),
                color = Color(0xFF0E1C37),
                border = BorderStroke(1.dp, S21Brand.Magenta.copy(alpha = 0.28f))
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Surface(Modifier.size(58.dp), RoundedCornerShape(14.dp), S21Brand.Ink) {
                        KioskProductImage(product)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                        Text(
                            "RECOMANDAT",
                            color = S21Brand.Orange,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 0.8.sp
                        )
                        Text(
                            product.name,
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The featured product's price is formatted the same way as the cart
                        // total, through formatLei.
                        Text(
                            formatLei(product.price),
                            color = S21Brand.Cyan,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the top bar: a logo that counts taps, the restaurant and location names with fallbacks,
 * and two badges. The badges have fixed text and no state feeds them.
 */
@Composable
fun KioskTopBar(
    restaurantName: String,
    locationName: String,
    onLogoClick: () -> Unit
) {
    // The counter survives recomposition but starts again at zero if the bar leaves composition.
    // Taps are not timed, so five taps spread over any length of time still add up.
    var logoClickCount by remember { mutableIntStateOf(0) }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(88.dp),
        color = S21Brand.Navy,
        shadowElevation = 12.dp,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.05f))
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(0xFF0A1730), Color(0xFF071126), Color(0xFF0D1330))
                    )
                )
        ) {
            // This is the first child of the Box, so the thin 3 dp strip along the top-left edge
            // is drawn beneath the row that follows.
            Box(
                modifier = Modifier
                    .width(190.dp)
                    .height(3.dp)
                    .background(S21Brand.SpectrumBrush)
                    .align(Alignment.TopStart)
            )

            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = R.drawable.s21_all_in_one_brand),
                    contentDescription = "S21",
                    modifier = Modifier
                        .size(61.dp)
                        .clip(RoundedCornerShape(17.dp))
                        .clickable {
                            // Cinci atingeri pe logo deschid accesul de administrare
                            logoClickCount++
                            if (logoClickCount >= 5) {
                                // The counter resets before the callback, so each opening needs
                                // five fresh taps. Taps one to four do nothing, and the fifth sets
                                // the count back to 0 and calls onLogoClick.
                                logoClickCount = 0
                                onLogoClick()
                            }
                        }
                )
                Spacer(Modifier.width(13.dp))

                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    // A blank or whitespace-only name falls back to the fixed label, so the bar
                    // never shows an empty title.
                    Text(
                        text = restaurantName.ifBlank { "S21 Ro All-In-One" },
                        color = Color.White,
                        fontSize = 21.sp,
                        fontWeight = FontWeight.Black,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                        // A fixed 8 dp dot with no content, placed before the location name.
                        Surface(Modifier.size(8.dp), CircleShape, S21Brand.Mint) {}
                        Text(
                            text = locationName.ifBlank { "Kiosk Self Order" },
                            color = S21Brand.Muted,
                            fontSize = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }

                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White.copy(alpha = 0.055f),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.07f))
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("S21 FOR PRODUCTS", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 0.9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                Spacer(Modifier.width(8.dp))
                Surface(
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White.copy(alpha = 0.045f),
                    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.06f))
                ) {
                    Row(Modifier.padding(horizontal = 10.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("☔", color = S21Brand.Mint, fontSize = 12.sp)
                        Spacer(Modifier.width(4.dp))
                        Text("22°C", color = Color.White.copy(alpha = 0.88f), fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
}

/**
 * Draws the sticky cart bar. A badge with the item count pulses on each change of the count, the
 * order total sits beside it, and a wide button calls onViewCart.
 */
@Composable
fun CartSummarySticky(
    totalItems: Int,
    totalPrice: Double,
    onViewCart: () -> Unit
) {
    // The scale starts at 1, meaning no enlargement. It is remembered, so a running animation
    // keeps its value across recompositions.
    val cartScale = remember { Animatable(1f) }

    // Pulseaza badge-ul cosului la fiecare schimbare a numarului de produse
    LaunchedEffect(totalItems) {
        // The effect restarts whenever totalItems changes, cancelling any pulse still running. The
        // guard skips the pulse when the count reaches zero. For example, going from 2 to 3 snaps
        // the badge to 105.5% and then springs back to 1 with damping ratio 0.55 and stiffness
        // 520.
        if (totalItems > 0) {
            cartScale.snapTo(1.055f)
            cartScale.animateTo(1f, spring(0.55f, 520f))
        }
    }

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(94.dp),
        color = S21Brand.Navy,
        shadowElevation = 28.dp,
        border = BorderStroke(1.dp, S21Brand.Magenta.copy(alpha = 0.2f))
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        listOf(Color(0xFF08142A), Color(0xFF101634), Color(0xFF15103C))
                    )
                )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 22.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    modifier = Modifier.graphicsLayer {
                        // The scale is read inside the graphicsLayer block, so each animation
                        // frame only updates the layer's scale without recomposing the Surface's
                        // content.
                        scaleX = cartScale.value
                        scaleY = cartScale.value
                    },
                    shape = RoundedCornerShape(17.dp),
                    color = S21Brand.Magenta.copy(alpha = 0.13f),
                    border = BorderStroke(1.dp, S21Brand.Magenta.copy(alpha = 0.24f))
                ) {
                    // The badge receives the same count that keys the pulse, so the number and the
                    // animation change together.
                    CartCountBadge(totalItems = totalItems)
                }
                Spacer(Modifier.width(20.dp))

                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "TOTAL COMANDĂ",
                        color = S21Brand.Muted,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.8.sp
                    )
                    Text(
                        text = formatLei(totalPrice),
                        color = S21Brand.Cyan,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Black
                    )
                }

                // The whole 246 by 60 dp gradient area is the button. Clipping before clickable
                // keeps the ripple inside the rounded corners.
                Box(
                    modifier = Modifier
                        .width(246.dp)
                        .height(60.dp)
                        .clip(RoundedCornerShape(18.dp))
                        .background(
                            Brush.horizontalGradient(
                                listOf(S21Brand.Magenta, S21Brand.Purple, Color(0xFFB238FF))
                            )
                        )
                        .clickable(onClick = onViewCart),
                    contentAlignment = Alignment.Center
                ) {
                    Text("VEZI COȘUL", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

/**
 * A full-screen placeholder with the brand image, an explanation and a retry button. Every tap on
 * the button calls onSync.
 */
@Composable
internal fun EmptyKiosk(onSync: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.s21_all_in_one_brand),
            contentDescription = null,
            modifier = Modifier.size(150.dp)
        )
        Spacer(Modifier.height(18.dp))
        Text("Meniul nu este disponibil", color = Color.White, fontSize = 25.sp, fontWeight = FontWeight.Black)
        Text("Verifică asocierea locației și sincronizarea produselor.", color = S21Brand.Muted)
        Spacer(Modifier.height(18.dp))
        Button(
            onClick = onSync,
            colors = ButtonDefaults.buttonColors(containerColor = S21Brand.Cyan, contentColor = S21Brand.Ink)
        ) {
            // Limits the label to one line with an 8 dp gap after the icon.
            SyncRetryLabel(1, 8)
        }
    }
}

/** The cart icon and the number of items, inside the sticky bar's pulsing badge. */
@Composable
internal fun CartCountBadge(totalItems: Int) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.ShoppingCart, contentDescription = "Coș", tint = S21Brand.Magenta, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(8.dp))
        // The count is printed as a plain integer with no upper cap, so a large count widens the
        // badge.
        Text(totalItems.toString(), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Black)
    }
}

/** The retry button's label: the sync icon, a gap of [gap] dp and the text cut to [maxLines]. */
@Composable
internal fun SyncRetryLabel(maxLines: Int, gap: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Sync, contentDescription = null, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(gap.dp))
        Text("Sincronizează din nou", fontWeight = FontWeight.Black, maxLines = maxLines, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The Romanian locale gives a comma as the decimal separator and no grouping, since the pattern
 * has no grouping flag. So 12.5 becomes "12,50 lei" and 1234.5 becomes "1234,50 lei".
 */
internal fun formatLei(value: Double): String =
    String.format(Locale("ro", "RO"), "%.2f lei", value)
