/*
 * Request body carrying the outcome of fiscal printing, with status, receipt number, error
 * details, raw payloads and print time, all as strings.
 */
package ro.s21.pos.data.remote

data class FiscalResultRequest(
  val fiscal_status: String,
  val fiscal_provider: String,
  val fiscal_receipt_number: String,
  val fiscal_error_code: String,
  val fiscal_error_info: String,
  val fiscal_request_payload: String,
  val fiscal_response_payload: String,
  val fiscal_printed_at: String
)
