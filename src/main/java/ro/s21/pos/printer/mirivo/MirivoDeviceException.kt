/*
 * An IOException that keeps the rejected operation, its error code and the response, and puts the
 * response data into its message.
 */
package ro.s21.pos.printer.mirivo

import java.io.IOException

class MirivoDeviceException(
    val operation: String,
    val errorCode: String,
    val response: MirivoResponse
) : IOException("$operation rejected by Mirivo, error=$errorCode, response=${response.data}")
