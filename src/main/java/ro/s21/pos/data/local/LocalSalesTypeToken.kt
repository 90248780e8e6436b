/*
 * Carries the generic type List<LocalSaleRecord> at runtime so Gson can deserialize sale lists.
 */
package ro.s21.pos.data.local

import com.google.gson.reflect.TypeToken

internal class LocalSalesTypeToken : TypeToken<List<LocalSaleRecord>>()
