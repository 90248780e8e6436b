/*
 * Keeps the category and product lists in memory as observable state flows and mirrors both to
 * JSON files in the app's files directory. The update methods replace one list and, only when a
 * Context is given, write both lists to disk. loadFromDisk reads back whichever files exist.
 * Errors on read or write are printed and swallowed.
 */
package ro.s21.pos.data.local

import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import ro.s21.pos.domain.Category
import ro.s21.pos.domain.Product

object LocalCache {
    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    /**
     * Read-only view for collectors; only this object's methods change the value.
     */
    val categories: StateFlow<List<Category>> = _categories

    private val _products = MutableStateFlow<List<Product>>(emptyList())
    val products: StateFlow<List<Product>> = _products
    
    private val gson = Gson()

    fun updateCategories(list: List<Category>, context: android.content.Context? = null) {
        _categories.value = list
        context?.let { saveToDisk(it) }
    }
    
    /**
     * Passing a context saves categories as well as products, since saveToDisk always writes both
     * files.
     */
    fun updateProducts(list: List<Product>, context: android.content.Context? = null) {
        _products.value = list
        context?.let { saveToDisk(it) }
    }

    /**
     * Each file is overwritten in turn, so an exception after the first write leaves the
     * categories file newer than the products file.
     */
    fun saveToDisk(context: android.content.Context) {
        try {
            val catsJson = gson.toJson(_categories.value)
            val prodsJson = gson.toJson(_products.value)

            val catsFile = java.io.File(context.filesDir, "categories_cache.json")
            val prodsFile = java.io.File(context.filesDir, "products_cache.json")

            catsFile.writeText(catsJson)
            prodsFile.writeText(prodsJson)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A missing file keeps the current flow value. An exception stops loading midway, so
     * categories may already be replaced when reading products fails.
     */
    fun loadFromDisk(context: android.content.Context) {
        try {
            val catsFile = java.io.File(context.filesDir, "categories_cache.json")
            if (catsFile.exists()) {
                // TypeToken keeps the generic List<Category> type so Gson builds Category objects.
                val type = object : com.google.gson.reflect.TypeToken<List<Category>>() {}.type
                _categories.value = gson.fromJson(catsFile.readText(), type)
            }
            
            val prodsFile = java.io.File(context.filesDir, "products_cache.json")
            if (prodsFile.exists()) {
                val type = object : com.google.gson.reflect.TypeToken<List<Product>>() {}.type
                _products.value = gson.fromJson(prodsFile.readText(), type)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
