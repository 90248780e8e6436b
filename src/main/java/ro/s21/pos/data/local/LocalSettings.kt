/*
 * Keeps the point-of-sale device's persistent state in one Preferences DataStore: pairing
 * credentials, device role and assignment, fiscal and printer settings, UI choices, a saved cart,
 * a checkout request id, a local sales log and a queue of offline orders. Reads go through Flows
 * derived from the same data stream, and each Flow applies its own fallback when a key is absent.
 * Writes go through suspend functions that each run one DataStore edit. The two list-valued
 * entries are stored as Gson JSON strings. Each mutation decodes the list inside an edit, changes
 * it, and writes the whole list back, so concurrent changes to the same list are serialised by
 * DataStore.
 */
package ro.s21.pos.data.local

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import ro.s21.pos.BuildConfig
import ro.s21.pos.data.remote.FiscalResultRequest
import ro.s21.pos.data.remote.OrderRequest

/**
 * A top-level delegate gives one DataStore per process for the file "pos_settings", so every
 * LocalSettings instance reads and writes the same store.
 */
private val Context.dataStore by preferencesDataStore(name = "pos_settings")

class LocalSettings(private val context: Context) {

    // The key strings are the names persisted on disk; changing one makes previously stored values
    // unreachable under the new key.
    companion object {
        internal val TOKEN = stringPreferencesKey("token")
        internal val RESTAURANT_ID = intPreferencesKey("restaurant_id")
        internal val LOCATION_ID = intPreferencesKey("location_id")
        internal val RESTAURANT_NAME = stringPreferencesKey("restaurant_name")
        internal val LOCATION_NAME = stringPreferencesKey("location_name")
        internal val ADMIN_PIN = stringPreferencesKey("admin_pin")
        internal val FISCAL_ENABLED = booleanPreferencesKey("fiscal_enabled")
        /**
         * When present, this key wins over FISCAL_ENABLED in the fiscalEnabled flow; only
         * setFiscalEnabled writes it.
         */
        internal val FISCAL_LOCAL_OVERRIDE = booleanPreferencesKey("fiscal_local_override")
        internal val FISCAL_MODE = stringPreferencesKey("fiscal_mode")
        internal val SUNMI_PRINT_ENABLED = booleanPreferencesKey("sunmi_print_enabled")
        internal val MIRIVO_USB_ENABLED = booleanPreferencesKey("mirivo_usb_enabled")
        internal val VAT_GROUP_0 = intPreferencesKey("vat_group_0")
        internal val VAT_GROUP_11 = intPreferencesKey("vat_group_11")
        internal val VAT_GROUP_21 = intPreferencesKey("vat_group_21")
        internal val DEPARTMENT_DEFAULT = intPreferencesKey("department_default")
        internal val MIRIVO_OPERATOR_CODE = stringPreferencesKey("mirivo_operator_code")
        internal val MIRIVO_OPERATOR_PASSWORD = stringPreferencesKey("mirivo_operator_password")
        internal val MIRIVO_TILL_NUMBER = intPreferencesKey("mirivo_till_number")
        internal val POS_PRODUCT_SIZE = stringPreferencesKey("pos_product_size")
        internal val POS_INTERFACE_MODE = stringPreferencesKey("pos_interface_mode")
        internal val POS_SHOW_PRODUCT_IMAGES = booleanPreferencesKey("pos_show_product_images")
        internal val CARD_INTEGRATED = booleanPreferencesKey("card_integrated")
        internal val SCREEN_ORIENTATION = stringPreferencesKey("screen_orientation")
        /**
         * SAVED_CART_JSON and PENDING_ORDER_JSON hold caller-supplied JSON strings that this class
         * never parses.
         */
        internal val SAVED_CART_JSON = stringPreferencesKey("saved_cart_json")
        internal val PENDING_ORDER_JSON = stringPreferencesKey("pending_order_json")
        internal val CHECKOUT_REQUEST_ID = stringPreferencesKey("checkout_request_id")
        /**
         * LOCAL_SALES_JSON and OFFLINE_ORDERS_JSON hold Gson-encoded lists that the decode helpers
         * at the end of the class read back.
         */
        internal val LOCAL_SALES_JSON = stringPreferencesKey("local_sales_json")
        internal val OFFLINE_ORDERS_JSON = stringPreferencesKey("offline_orders_json")

        /**
         * Holds the next negative id queueOfflineOrder will hand out; it is never reset by the
         * code here.
         */
        internal val NEXT_OFFLINE_ORDER_ID = intPreferencesKey("next_offline_order_id")
        internal val DEVICE_ID = stringPreferencesKey("device_id")
        /**
         * DEVICE_UID is generated on the device and survives clearPairingData, while DEVICE_ID
         * comes from pairing and is removed with it.
         */
        internal val DEVICE_UID = stringPreferencesKey("device_uid")
        internal val DEVICE_ROLE = stringPreferencesKey("device_role")
        internal val SECTION_ID = intPreferencesKey("section_id")
        internal val SECTION_NAME = stringPreferencesKey("section_name")
        internal val SCREEN_ID = intPreferencesKey("screen_id")
        internal val SCREEN_NAME = stringPreferencesKey("screen_name")
        internal val PAIRED_STATUS = booleanPreferencesKey("paired_status")
        internal val LAST_PAIRING_AT = stringPreferencesKey("last_pairing_at")
        internal val LAST_SYNC_AT = stringPreferencesKey("last_sync_at")
        internal val AMEF_ENABLED = booleanPreferencesKey("amef_enabled")
        internal val AMEF_PAIR_STATUS = stringPreferencesKey("amef_pair_status")
        internal val AMEF_API_URL = stringPreferencesKey("amef_api_url")
        internal val AMEF_AGENT_ID = longPreferencesKey("amef_agent_id")
        internal val AMEF_AGENT_TOKEN = stringPreferencesKey("amef_agent_token")
        internal val KIOSK_SCREENSAVER_VIDEO_URL = stringPreferencesKey("kiosk_screensaver_video_url")
        internal val KIOSK_SCREENSAVER_VIDEO_LOCAL_PATH = stringPreferencesKey("kiosk_screensaver_video_local_path")

        // Values of screenOrientation that fix the screen; any other value lets it follow the sensor.
        const val ORIENTATION_LANDSCAPE = "LANDSCAPE"
        const val ORIENTATION_PORTRAIT = "PORTRAIT"
    }

    // Used only to encode and decode the local sales and offline order lists.
    private val gson = Gson()

    // Every Flow below maps the whole data stream, so each one re-emits whenever any key in the
    // store changes, even if its own value stayed the same.
    val token: Flow<String?> = context.dataStore.data.map { prefs -> prefs[TOKEN] }
    val deviceRole: Flow<DeviceRole?> = context.dataStore.data.map { prefs -> DeviceRole.fromStored(prefs[DEVICE_ROLE]) }
    // Missing ids read as 0 and missing names as "", matching what saveRoleAssignment removes.
    val roleAssignment: Flow<RoleAssignment> = context.dataStore.data.map { prefs ->
        RoleAssignment(
            role = DeviceRole.fromStored(prefs[DEVICE_ROLE]),
            sectionId = prefs[SECTION_ID] ?: 0,
            sectionName = prefs[SECTION_NAME].orEmpty(),
            screenId = prefs[SCREEN_ID] ?: 0,
            screenName = prefs[SCREEN_NAME].orEmpty()
        )
    }
    val adminPin: Flow<String> = context.dataStore.data.map { prefs -> prefs[ADMIN_PIN] ?: BuildConfig.DEFAULT_ADMIN_PIN }
    // An explicitly stored flag wins; if none was ever written, any non-blank token counts as
    // paired. After clearPairingData both keys are gone, so this reads false.
    val pairedStatus: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[PAIRED_STATUS] ?: !prefs[TOKEN].isNullOrBlank()
    }
    val kioskScreensaverMedia: Flow<KioskScreensaverMedia> = context.dataStore.data.map { prefs ->
        KioskScreensaverMedia(
            remoteUrl = prefs[KIOSK_SCREENSAVER_VIDEO_URL].orEmpty(),
            localPath = prefs[KIOSK_SCREENSAVER_VIDEO_LOCAL_PATH].orEmpty()
        )
    }
    // Example: a server value of true saved through saveSettings, with a local override of false,
    // reads false. Only when no override exists does FISCAL_ENABLED decide, and absent both it is
    // false.
    val fiscalEnabled: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[FISCAL_LOCAL_OVERRIDE] ?: (prefs[FISCAL_ENABLED] ?: false)
    }
    // These fallbacks equal the defaults of the matching saveSettings parameters, so reading an
    // empty store and saving with defaults give the same values; change them together.
    val mirivoFiscalSettings: Flow<MirivoFiscalSettings> = context.dataStore.data.map { prefs ->
        MirivoFiscalSettings(
            vatGroup0 = prefs[VAT_GROUP_0] ?: 4,
            vatGroup11 = prefs[VAT_GROUP_11] ?: 1,
            vatGroup21 = prefs[VAT_GROUP_21] ?: 2,
            departmentDefault = prefs[DEPARTMENT_DEFAULT] ?: 1,
            operatorCode = prefs[MIRIVO_OPERATOR_CODE] ?: "1",
            operatorPassword = prefs[MIRIVO_OPERATOR_PASSWORD] ?: "0000",
            tillNumber = prefs[MIRIVO_TILL_NUMBER] ?: 1
        )
    }
    // A stored name that no longer matches an enum constant makes valueOf throw. runCatching turns
    // that into null, so the UI falls back to MEDIUM or AUTO instead of crashing.
    val posUiSettings: Flow<PosUiSettings> = context.dataStore.data.map { prefs ->
        PosUiSettings(
            productSize = prefs[POS_PRODUCT_SIZE]?.let { value ->
                runCatching { PosProductSize.valueOf(value) }.getOrNull()
            } ?: PosProductSize.MEDIUM,
            showProductImages = prefs[POS_SHOW_PRODUCT_IMAGES] ?: true,
            interfaceMode = prefs[POS_INTERFACE_MODE]?.let { value ->
                runCatching { PosInterfaceMode.valueOf(value) }.getOrNull()
            } ?: PosInterfaceMode.AUTO
        )
    }
    val cardIntegrated: Flow<Boolean> = context.dataStore.data.map { prefs ->
        prefs[CARD_INTEGRATED] ?: false
    }
    // Stored as free text; see the ORIENTATION_ constants for the values that lock the screen.
    val screenOrientation: Flow<String> = context.dataStore.data.map { prefs ->
        prefs[SCREEN_ORIENTATION] ?: "AUTO"
    }
    val savedCartJson: Flow<String?> = context.dataStore.data.map { prefs -> prefs[SAVED_CART_JSON] }
    val pendingOrderJson: Flow<String?> = context.dataStore.data.map { prefs -> prefs[PENDING_ORDER_JSON] }
    // Malformed or missing JSON yields an empty list rather than an error.
    val offlineOrders: Flow<List<OfflineOrderRecord>> = context.dataStore.data.map { prefs ->
        decodeOfflineOrders(prefs[OFFLINE_ORDERS_JSON])
    }

    // clearPairingData removes the enabled, status, id and token keys but not AMEF_API_URL, so a
    // saved URL outlives unpairing while the others return to these fallbacks.
    val amefAgent: Flow<AmefAgentSettings> = context.dataStore.data.map { prefs ->
        AmefAgentSettings(
            enabled = prefs[AMEF_ENABLED] ?: false,
            pairStatus = prefs[AMEF_PAIR_STATUS] ?: "waiting",
            apiUrl = prefs[AMEF_API_URL] ?: "https://pos-backend.example/api/amef_agent.php",
            agentId = prefs[AMEF_AGENT_ID] ?: 0L,
            agentToken = prefs[AMEF_AGENT_TOKEN] ?: ""
        )
    }

    val pairingInfo: Flow<PairingInfo> = context.dataStore.data.map { prefs ->
        PairingInfo(
            token = prefs[TOKEN],
            restaurantId = prefs[RESTAURANT_ID] ?: 0,
            locationId = prefs[LOCATION_ID] ?: 0,
            restaurantName = prefs[RESTAURANT_NAME].orEmpty(),
            locationName = prefs[LOCATION_NAME].orEmpty(),
            deviceId = prefs[DEVICE_ID].orEmpty(),
            lastPairingAt = prefs[LAST_PAIRING_AT].orEmpty(),
            lastSyncAt = prefs[LAST_SYNC_AT].orEmpty()
        )
    }

    // Queried from the system on every read rather than cached. It checks only that the active
    // network declares internet capability, not that the connection was validated.
    val isNetworkAvailable: Boolean get() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Returns the stored uid if any; otherwise builds one from the device model and ANDROID_ID and
    // persists it. Example: model "Pixel 7 Pro" and an id whose last 16 alphanumerics are
    // "0a1b2c3d4e5f6a7b" give "ACMEPOS-Pixel-7-Pro-0a1b2c3d4e5f6a7b".
    suspend fun getOrCreateDeviceUid(): String {
        val currentUid = context.dataStore.data.first()[DEVICE_UID]
        if (currentUid != null) return currentUid

        // A failed lookup or a null id becomes "", which sends the suffix to the random UUID
        // branch below.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty()
        // Non-alphanumerics are dropped before taking the last 16 characters. If nothing is left,
        // the first 16 hex digits of a dashless random UUID are used, so a suffix is never blank.
        val deviceSuffix = androidId
            .filter { it.isLetterOrDigit() }
            .takeLast(16)
            .ifBlank { UUID.randomUUID().toString().replace("-", "").take(16) }
        // Every character outside letters, digits, dot, underscore and dash becomes "-", keeping
        // the uid free of spaces and symbols.
        val modelToken = Build.MODEL.replace("[^A-Za-z0-9._-]".toRegex(), "-")
        val newUid = "ACMEPOS-$modelToken-$deviceSuffix"
        context.dataStore.edit { prefs -> prefs[DEVICE_UID] = newUid }
        return newUid
    }

    // Stores the enum name, which DeviceRole.fromStored reads back in the deviceRole and
    // roleAssignment flows.
    suspend fun saveDeviceRole(role: DeviceRole) {
        context.dataStore.edit { prefs -> prefs[DEVICE_ROLE] = role.name }
    }

    suspend fun saveRoleAssignment(
        sectionId: Int = 0,
        sectionName: String = "",
        screenId: Int = 0,
        screenName: String = ""
    ) {
        // Zero or negative ids and blank names remove their key instead of storing it. Example:
        // saveRoleAssignment(sectionId = 3) keeps section 3 and clears any previous section name
        // and screen.
        context.dataStore.edit { prefs ->
            if (sectionId > 0) prefs[SECTION_ID] = sectionId else prefs.remove(SECTION_ID)
            if (sectionName.isNotBlank()) prefs[SECTION_NAME] = sectionName else prefs.remove(SECTION_NAME)
            if (screenId > 0) prefs[SCREEN_ID] = screenId else prefs.remove(SCREEN_ID)
            if (screenName.isNotBlank()) prefs[SCREEN_NAME] = screenName else prefs.remove(SCREEN_NAME)
        }
    }

    // Runs as two separate edits, pairing data first and then the role, so a collector can briefly
    // see the role still set with no token.
    suspend fun clearDeviceRole() {
        clearPairingData()
        context.dataStore.edit { prefs -> prefs.remove(DEVICE_ROLE) }
    }

    suspend fun savePairingData(
        token: String,
        restaurantId: Int,
        locationId: Int,
        restaurantName: String,
        locationName: String,
        deviceId: String = "",
        adminPin: String = BuildConfig.DEFAULT_ADMIN_PIN
    ) {
        // All fields, the paired flag and the pairing timestamp change in one edit, so collectors
        // never see a half-written pairing.
        context.dataStore.edit { prefs ->
            prefs[TOKEN] = token
            prefs[RESTAURANT_ID] = restaurantId
            prefs[LOCATION_ID] = locationId
            prefs[RESTAURANT_NAME] = restaurantName
            prefs[LOCATION_NAME] = locationName
            prefs[DEVICE_ID] = deviceId
            prefs[PAIRED_STATUS] = true
            // Formatted in the device's default locale and time zone as local wall-clock text;
            // updateLastSync and queueOfflineOrder use the same pattern.
            prefs[LAST_PAIRING_AT] = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            // A blank pin falls back to BuildConfig.DEFAULT_ADMIN_PIN, the same default the adminPin
            // and pairingInfo flows use.
            prefs[ADMIN_PIN] = adminPin.ifBlank { BuildConfig.DEFAULT_ADMIN_PIN }
        }
    }

    suspend fun clearPairingData() {
        // Removes pairing, assignment and agent credentials but leaves the role, fiscal, printer
        // and UI settings, the cart, the sales log and the offline queue untouched.
        context.dataStore.edit { prefs ->
            prefs.remove(TOKEN)
            prefs.remove(RESTAURANT_ID)
            prefs.remove(LOCATION_ID)
            prefs.remove(RESTAURANT_NAME)
            prefs.remove(LOCATION_NAME)
            prefs.remove(DEVICE_ID)
            prefs.remove(PAIRED_STATUS)
            prefs.remove(LAST_PAIRING_AT)
            prefs.remove(LAST_SYNC_AT)
            prefs.remove(SECTION_ID)
            prefs.remove(SECTION_NAME)
            prefs.remove(SCREEN_ID)
            prefs.remove(SCREEN_NAME)
            prefs.remove(AMEF_ENABLED)
            prefs.remove(AMEF_PAIR_STATUS)
            prefs.remove(AMEF_AGENT_ID)
            prefs.remove(AMEF_AGENT_TOKEN)
            // The cached screensaver file is deleted before its keys are removed. runCatching
            // keeps a failed delete from aborting the edit, and a failed delete leaves the file on
            // disk.
            prefs[KIOSK_SCREENSAVER_VIDEO_LOCAL_PATH]
                ?.takeIf { it.isNotBlank() }
                ?.let { localPath ->
                    runCatching { File(localPath).delete() }
                }
            prefs.remove(KIOSK_SCREENSAVER_VIDEO_URL)
            prefs.remove(KIOSK_SCREENSAVER_VIDEO_LOCAL_PATH)
        }
    }

    // Returns a single snapshot instead of a stream.
    suspend fun getKioskScreensaverMedia(): KioskScreensaverMedia {
        return kioskScreensaverMedia.first()
    }

    suspend fun saveKioskScreensaverMedia(remoteUrl: String, localPath: String) {
        context.dataStore.edit { prefs ->
            prefs[KIOSK_SCREENSAVER_VIDEO_URL] = remoteUrl
            prefs[KIOSK_SCREENSAVER_VIDEO_LOCAL_PATH] = localPath
        }
    }

    // With deleteCachedFile false only the keys are dropped and the file stays on disk. Either way
    // kioskScreensaverMedia then reads two empty strings.
    suspend fun clearKioskScreensaverMedia(deleteCachedFile: Boolean = true) {
        context.dataStore.edit { prefs ->
            if (deleteCachedFile) {
                prefs[KIOSK_SCREENSAVER_VIDEO_LOCAL_PATH]
                    ?.takeIf { it.isNotBlank() }
                    ?.also { localPath ->
                        runCatching { File(localPath).delete() }
                    }
            }
            prefs.remove(KIOSK_SCREENSAVER_VIDEO_URL)
            prefs.remove(KIOSK_SCREENSAVER_VIDEO_LOCAL_PATH)
        }
    }

    suspend fun updateLastSync() {
        context.dataStore.edit { prefs ->
            prefs[LAST_SYNC_AT] = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        }
    }

    // Writes every listed key on each call, so any argument left at its default overwrites the
    // stored value. Callers must pass current values for anything they mean to keep.
    // FISCAL_LOCAL_OVERRIDE is not touched here.
    suspend fun saveSettings(
        fiscalEnabled: Boolean,
        fiscalMode: String,
        sunmiEnabled: Boolean,
        mirivoUsbEnabled: Boolean,
        vatGroup0: Int = 4,
        vatGroup11: Int = 1,
        vatGroup21: Int = 2,
        departmentDefault: Int = 1,
        operatorCode: String = "1",
        operatorPassword: String = "0000",
        tillNumber: Int = 1,
        amefEnabled: Boolean = false,
        amefPairStatus: String = "waiting",
        amefApiUrl: String = "https://finance.pos-vendor.example/api/amef_agent.php",
        amefAgentId: Long = 0L,
        amefAgentToken: String = ""
    ) {
        context.dataStore.edit { prefs ->
            prefs[FISCAL_ENABLED] = fiscalEnabled
            prefs[FISCAL_MODE] = fiscalMode
            prefs[SUNMI_PRINT_ENABLED] = sunmiEnabled
            prefs[MIRIVO_USB_ENABLED] = mirivoUsbEnabled
            prefs[VAT_GROUP_0] = vatGroup0
            prefs[VAT_GROUP_11] = vatGroup11
            prefs[VAT_GROUP_21] = vatGroup21
            prefs[DEPARTMENT_DEFAULT] = departmentDefault
            prefs[MIRIVO_OPERATOR_CODE] = operatorCode
            prefs[MIRIVO_OPERATOR_PASSWORD] = operatorPassword
            prefs[MIRIVO_TILL_NUMBER] = tillNumber
            prefs[AMEF_ENABLED] = amefEnabled
            prefs[AMEF_PAIR_STATUS] = amefPairStatus
            prefs[AMEF_API_URL] = amefApiUrl
            prefs[AMEF_AGENT_ID] = amefAgentId
            prefs[AMEF_AGENT_TOKEN] = amefAgentToken
        }
    }
    // Writes the override key, so from then on it decides fiscalEnabled regardless of later
    // saveSettings calls.
    suspend fun setFiscalEnabled(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[FISCAL_LOCAL_OVERRIDE] = enabled }
    }

    suspend fun setPosProductSize(size: PosProductSize) {
        context.dataStore.edit { prefs -> prefs[POS_PRODUCT_SIZE] = size.name }
    }

    suspend fun setPosInterfaceMode(mode: PosInterfaceMode) {
        context.dataStore.edit { prefs -> prefs[POS_INTERFACE_MODE] = mode.name }
    }

    suspend fun setShowProductImages(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[POS_SHOW_PRODUCT_IMAGES] = enabled }
    }
    suspend fun setCardIntegrated(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[CARD_INTEGRATED] = enabled }
    }

    suspend fun setScreenOrientation(orientation: String) {
        context.dataStore.edit { prefs -> prefs[SCREEN_ORIENTATION] = orientation }
    }

    // Null or blank input removes the key, so savedCartJson emits null rather than an empty
    // string. savePendingOrderJson below follows the same rule.
    suspend fun saveCartJson(json: String?) {
        context.dataStore.edit { prefs ->
            if (json.isNullOrBlank()) prefs.remove(SAVED_CART_JSON) else prefs[SAVED_CART_JSON] = json
        }
    }

    suspend fun savePendingOrderJson(json: String?) {
        context.dataStore.edit { prefs ->
            if (json.isNullOrBlank()) prefs.remove(PENDING_ORDER_JSON) else prefs[PENDING_ORDER_JSON] = json
        }
    }

    // Repeated calls return the same id until clearCheckoutRequestId runs; the fast path skips the
    // edit when one already exists.
    suspend fun getOrCreateCheckoutRequestId(): String {
        val existing = context.dataStore.data.first()[CHECKOUT_REQUEST_ID]
        if (!existing.isNullOrBlank()) return existing

        val generated = UUID.randomUUID().toString()
        // Read again inside the edit, so two callers that both found none share one id.
        return context.dataStore.edit { prefs ->
            if (prefs[CHECKOUT_REQUEST_ID].isNullOrBlank()) prefs[CHECKOUT_REQUEST_ID] = generated
        }[CHECKOUT_REQUEST_ID] ?: generated
    }

    suspend fun clearCheckoutRequestId() {
        context.dataStore.edit { prefs -> prefs.remove(CHECKOUT_REQUEST_ID) }
    }

    // Replaces any entry with the same client transaction id, or with the same order id when the
    // new sale has a positive one. The list is then sorted newest first by createdAt and trimmed
    // to 5000 entries. A sale re-recorded after the server assigns an order id therefore replaces
    // the earlier copy instead of duplicating it.
    suspend fun recordLocalSale(sale: LocalSaleRecord) {
        context.dataStore.edit { prefs ->
            val current = decodeLocalSales(prefs[LOCAL_SALES_JSON]).toMutableList()
            current.removeAll { item ->
                item.clientTransactionId == sale.clientTransactionId ||
                    (sale.orderId > 0 && item.orderId == sale.orderId)
            }
            current.add(sale)
            prefs[LOCAL_SALES_JSON] = gson.toJson(current.sortedByDescending { it.createdAt }.take(5000))
        }
    }

    suspend fun getLocalSales(): List<LocalSaleRecord> {
        return decodeLocalSales(context.dataStore.data.first()[LOCAL_SALES_JSON])
    }

    // Idempotent per client_transaction_id: a second call with the same id returns the first
    // record and consumes no new local id.
    suspend fun queueOfflineOrder(request: OrderRequest): OfflineOrderRecord {
        var queued: OfflineOrderRecord? = null
        context.dataStore.edit { prefs ->
            val current = decodeOfflineOrders(prefs[OFFLINE_ORDERS_JSON]).toMutableList()
            val existing = current.firstOrNull { item ->
                item.request.client_transaction_id == request.client_transaction_id
            }
            if (existing != null) {
                queued = existing
                return@edit
            }

            // Offline orders get negative local ids, counting down from -1
            val localId = (prefs[NEXT_OFFLINE_ORDER_ID] ?: -1).coerceAtMost(-1)
            prefs[NEXT_OFFLINE_ORDER_ID] = localId - 1
            val record = OfflineOrderRecord(
                localOrderId = localId,
                orderNumber = "OFF-${request.client_transaction_id.replace("-", "").takeLast(6).uppercase()}",
                createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
                request = request
            )
            current.add(record)
            prefs[OFFLINE_ORDERS_JSON] = gson.toJson(current)
            queued = record
        }
        // queued is set on both paths inside the edit, either the existing record or the new one,
        // before edit returns.
        return requireNotNull(queued)
    }

    suspend fun getOfflineOrders(): List<OfflineOrderRecord> {
        return decodeOfflineOrders(context.dataStore.data.first()[OFFLINE_ORDERS_JSON])
    }

    // Matches by client transaction id and bumps the attempt count while keeping only the latest
    // error. If nothing matches, the list is written back unchanged.
    suspend fun markOfflineOrderAttempt(clientTransactionId: String, error: String) {
        context.dataStore.edit { prefs ->
            val current = decodeOfflineOrders(prefs[OFFLINE_ORDERS_JSON]).map { item ->
                if (item.request.client_transaction_id == clientTransactionId) {
                    item.copy(attempts = item.attempts + 1, lastError = error)
                } else {
                    item
                }
            }
            prefs[OFFLINE_ORDERS_JSON] = gson.toJson(current)
        }
    }

    // Removing an id that is not queued leaves the list as it was, though it is still re-encoded
    // and written.
    suspend fun removeOfflineOrder(clientTransactionId: String) {
        context.dataStore.edit { prefs ->
            val current = decodeOfflineOrders(prefs[OFFLINE_ORDERS_JSON])
                .filterNot { item -> item.request.client_transaction_id == clientTransactionId }
            prefs[OFFLINE_ORDERS_JSON] = gson.toJson(current)
        }
    }

    // Unlike the attempt and removal helpers, this and markOfflineOrderReady match on the negative
    // local order id that queueOfflineOrder assigned.
    suspend fun saveOfflineFiscalResult(localOrderId: Int, result: FiscalResultRequest) {
        context.dataStore.edit { prefs ->
            val current = decodeOfflineOrders(prefs[OFFLINE_ORDERS_JSON]).map { item ->
                if (item.localOrderId == localOrderId) item.copy(fiscalResult = result) else item
            }
            prefs[OFFLINE_ORDERS_JSON] = gson.toJson(current)
        }
    }

    suspend fun markOfflineOrderReady(localOrderId: Int) {
        context.dataStore.edit { prefs ->
            val current = decodeOfflineOrders(prefs[OFFLINE_ORDERS_JSON]).map { item ->
                if (item.localOrderId == localOrderId) item.copy(readyToSync = true) else item
            }
            prefs[OFFLINE_ORDERS_JSON] = gson.toJson(current)
        }
    }

    // Updates the matching sale in place without re-sorting or trimming; recordLocalSale alone
    // applies the 5000-entry limit.
    suspend fun updateLocalSaleServerIdentity(
        clientTransactionId: String,
        orderId: Int,
        orderNumber: String
    ) {
        context.dataStore.edit { prefs ->
            val current = decodeLocalSales(prefs[LOCAL_SALES_JSON]).map { sale ->
                if (sale.clientTransactionId == clientTransactionId) {
                    sale.copy(orderId = orderId, orderNumber = orderNumber)
                } else {
                    sale
                }
            }
            prefs[LOCAL_SALES_JSON] = gson.toJson(current)
        }
    }

    // Blank input, malformed JSON or a JSON null all decode to an empty list, so callers never see
    // an exception. The next write in a mutating caller then stores whatever list it built from
    // that empty start.
    private fun decodeLocalSales(json: String?): List<LocalSaleRecord> {
        if (json.isNullOrBlank()) return emptyList()
        val type = object : TypeToken<List<LocalSaleRecord>>() {}.type
        return runCatching { gson.fromJson<List<LocalSaleRecord>>(json, type) }.getOrNull().orEmpty()
    }

    // Shared by the offlineOrders flow and every offline-queue mutation, and follows the same
    // empty-list rules as decodeLocalSales.
    internal fun decodeOfflineOrders(json: String?): List<OfflineOrderRecord> {
        if (json.isNullOrBlank()) return emptyList()
        val type = object : TypeToken<List<OfflineOrderRecord>>() {}.type
        return runCatching { gson.fromJson<List<OfflineOrderRecord>>(json, type) }.getOrNull().orEmpty()
    }
}
