/*
 * Picks up to maxItems products to suggest alongside a selected kiosk product, in up to three
 * tiers. The first tier uses the product's own recommendation ids. If none of those are left after
 * filtering, the second tier scores the catalog against keywords chosen from the product's name
 * and category. If that also gives nothing, the third tier takes any product with badges. Every
 * tier excludes the selected product, SGR deposit items and products with a price of zero or less.
 * All matching runs on normalizeKioskText output, so case and diacritics are ignored.
 */
package ro.s21.pos.ui.kiosk

import java.text.Normalizer
import java.util.Locale
import ro.s21.pos.domain.Category
import ro.s21.pos.domain.Product

fun buildKioskRecommendations(
    selected: Product,
    products: List<Product>,
    categories: List<Category>,
    maxItems: Int = 5,
): List<Product> {
    // The result keeps the order of recommendationIds, drops ids with no matching product, and
    // keeps only the first copy of a repeated id.
    return selected.recommendationIds
        .mapNotNull { id -> products.firstOrNull { it.id == id } }
        .filter { it.id != selected.id && !it.isSgrDeposit && it.price > 0.0 }
        .distinctBy { it.id }
        .take(maxItems)
        .ifEmpty { fallbackRecommendations(selected, products, categories, maxItems) }
}

private fun fallbackRecommendations(
    selected: Product,
    products: List<Product>,
    categories: List<Category>,
    maxItems: Int,
): List<Product> {
    val category = categories.find { it.id == selected.categoryId }
    val source = "${selected.name} ${category?.name.orEmpty()}".normalizeKioskText()
    // The first matching branch wins, and matching is by substring. A name containing both "pizza"
    // and "burger" therefore gets the pizza list.
    val preferred = when {
        source.containsAny("pizza") -> listOf("racoritoare", "bauturi", "bere", "apa", "sos")
        source.containsAny("crispy", "aripioare", "strips", "bucket") -> listOf("sos", "cartofi", "racoritoare", "bauturi", "apa")
        source.containsAny("shaorma", "shaworma", "burger", "fast food", "sandwich") -> listOf("cartofi", "sos", "racoritoare", "bauturi")
        source.containsAny("grill", "gratar", "roaster", "mici", "ceafa", "pui") -> listOf("garnituri", "salate", "sos", "racoritoare")
        source.containsAny("ciorba", "supa") -> listOf("smantana", "paine", "ardei", "racoritoare")
        source.containsAny("salata") -> listOf("paine", "sos", "apa", "racoritoare")
        source.containsAny("desert", "prajitura", "clatita") -> listOf("cafea", "apa", "racoritoare")
        else -> listOf("racoritoare", "bauturi", "apa", "sos", "desert")
    }
    val categoryById = categories.associateBy { it.id }
    return products.asSequence()
        .filter { it.id != selected.id && !it.isSgrDeposit && it.price > 0.0 }
        .map { product ->
            val category = categoryById[product.categoryId]
            val haystack = "${product.name} ${category?.name.orEmpty()} ${product.badges.joinToString(" ")}".normalizeKioskText()
            // Earlier keywords in the preferred list weigh more; popular badges add a small bonus.
            val score = preferred.mapIndexed { index, needle ->
                if (haystack.contains(needle)) (preferred.size - index) * 10 else 0
            }.sum() + if (product.badges.any { it.normalizeKioskText().containsAny("popular", "recomand", "vandut") }) 6 else 0
            // With the burger list (four keywords), a product whose text contains "cartofi" and
            // "sos" scores 40 + 30 = 70. A popular badge raises this to 76. Equal scores are
            // ordered by name.
            product to score
        }
        .filter { it.second > 0 }
        .sortedWith(compareByDescending<Pair<Product, Int>> { it.second }.thenBy { it.first.name })
        .map { it.first }
        .distinctBy { it.id }
        .take(maxItems)
        .toList()
        .ifEmpty {
            // This tier is unscored and keeps catalog order.
            products.asSequence()
                .filter { it.id != selected.id && !it.isSgrDeposit && it.price > 0.0 }
                .filter { it.badges.isNotEmpty() }
                .distinctBy { it.id }
                .take(maxItems)
                .toList()
        }
}

private fun String.normalizeKioskText(): String {
    // NFD splits accented letters into a base letter and combining marks, and the regex then
    // removes those marks.
    val ascii = Normalizer.normalize(lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "")
    return ascii.replace("ț", "t").replace("ş", "s").replace("ș", "s").replace("ă", "a").replace("î", "i").replace("â", "a")
}

/**
 * Returns false when no needles are given.
 */
private fun String.containsAny(vararg needles: String): Boolean = needles.any { contains(it) }
