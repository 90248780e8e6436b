/*
 * Holds one parsed reply and splits its text data on tabs into positional fields, with the first
 * field as an error code; requireSuccess accepts only code "0".
 */
package ro.s21.pos.printer.mirivo

data class MirivoResponse(
    val sequence: Int,
    val command: Int,
    val data: String,
    val statusBytes: ByteArray,
    val raw: ByteArray
) {
    /**
     * Empty data gives no fields, so all four values are null; for example, "0\t12\t\t3" gives
     * errorCode "0", slipNumber "12", zReportNumber null and fiscalMemoryNumber "3".
     */
    val fields: List<String> = if (data.isEmpty()) emptyList() else data.split('\t')

    val errorCode: String? = fields.firstOrNull()?.trim()?.takeIf { it.isNotEmpty() }

    val slipNumber: String? = fields.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }

    val zReportNumber: String? = fields.getOrNull(2)?.trim()?.takeIf { it.isNotEmpty() }

    val fiscalMemoryNumber: String? = fields.getOrNull(3)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A missing code raises MirivoProtocolException and any other code raises
     * MirivoDeviceException; on success it returns this, so calls can be chained.
     */
    fun requireSuccess(operation: String): MirivoResponse {
        val code = errorCode ?: throw MirivoProtocolException("$operation returned no Mirivo error code: $data")
        if (code != "0") {
            throw MirivoDeviceException(operation, code, this)
        }
        return this
    }
}
