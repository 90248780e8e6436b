/*
 * Turns a raw server response into a JSONObject. When the whole text is not valid JSON, it
 * extracts the first embedded balanced object that parses. Blank input, or text with no parseable
 * object, raises IllegalStateException.
 */
package ro.s21.pos.data.remote

import org.json.JSONObject

object JsonResponseParser {
  fun parseObject(rawResponse: String): JSONObject {
    // A leading byte-order mark is removed before trimming.
    val raw = rawResponse.removePrefix("\uFEFF").trim();
    if (raw.isBlank()) throw IllegalStateException("Serverul a răspuns fără conținut");

    return try {
      JSONObject(raw)
    } catch (e: Exception) {
      // Try each '{' as the start of a balanced object; the first one that parses wins
      for (start in raw.indices) {
        if (raw[start] != '{') continue;

        var depth = 0;
        var inString = false;
        var escaped = false;
        scan@ for (index in start until raw.length) {
          val char = raw[index];
          // Braces and quotes inside string literals are ignored, and a backslash makes the next
          // character be skipped, so \" does not close the string.
          if (inString) {
            if (escaped) escaped = false
            else if (char == '\\') escaped = true
            else if (char == '"') inString = false;
          } else {
            when (char) {
              '"' -> inString = true;
              '{' -> depth++;
              '}' -> {
                depth--;
                // For example, in `ok {"a":{"b":1}} x` depth returns to 0 at the second '}', and
                // that substring is parsed.
                if (depth == 0) {
                  try {
                    return JSONObject(raw.substring(start, index + 1));
                  } catch (e1: Exception) {
                    // If this candidate fails to parse, the scan moves on to the next '{'.
                    break@scan;
                  }
                }
              }
            }
          }
        }
      }

      throw IllegalStateException("Serverul Tavola nu a returnat un răspuns JSON valid")
    }
  }
}
