/*
 * Carries List<OfflineOrderRecord> at runtime so Gson can deserialize offline order lists.
 */
package ro.s21.pos.data.local

import com.google.gson.reflect.TypeToken

internal class OfflineOrdersTypeToken : TypeToken<List<OfflineOrderRecord>>()
