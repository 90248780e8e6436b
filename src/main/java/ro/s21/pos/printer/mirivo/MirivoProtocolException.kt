/*
 * Reports malformed or rejected reply frames as an IOException subtype.
 */
package ro.s21.pos.printer.mirivo

import java.io.IOException

class MirivoProtocolException(message: String) : IOException(message)
