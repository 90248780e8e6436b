/*
 * Loads a sales report for a date range and exposes it as a StateFlow of SalesUiState. Every range
 * change funnels into loadReport, which stores the range in state before asking the repository, so
 * later calls without arguments reuse the last range. The init block loads the default range,
 * today, as soon as the view model is built. selectPeriod turns a preset into yyyy-MM-dd bounds,
 * while setCustomRange first puts a user-chosen pair in order.
 */
package ro.s21.pos.ui.sales

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import ro.s21.pos.domain.SalesRepository

class SalesViewModel(private val repository: SalesRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(SalesUiState())
    val uiState: StateFlow<SalesUiState> = _uiState
    private var loadJob: Job? = null

    init {
        loadReport()
    }

    fun loadReport(start: String? = null, end: String? = null) {
        // Only the newest request may fill the report, so an earlier one still pending is dropped.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Null arguments fall back to the range already in state; the init call passes none
            // and so loads today.
            val startDate = start ?: _uiState.value.startDate
            val endDate = end ?: _uiState.value.endDate
            // The range is written before the request, so the state shows the requested bounds
            // even if this load is later cancelled.
            _uiState.update { it.copy(isLoading = true, startDate = startDate, endDate = endDate) }

            repository.getReport(startDate, endDate)
                .onSuccess { resp -> _uiState.update { it.copy(report = resp, isLoading = false, error = null) } }
                .onFailure { err -> _uiState.update { it.copy(error = err.message, isLoading = false) } }
        }
    }

    fun selectPeriod(period: SalesPeriod) {
        val cal = Calendar.getInstance()
        val endStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
        
        when (period) {
            SalesPeriod.TODAY -> {
                val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
                _uiState.update { it.copy(period = period) }
                loadReport(todayStr, todayStr)
            }
            SalesPeriod.WEEK -> {
                // Minus six days gives a seven-day window that includes today: on the 10th the
                // start is the 4th.
                cal.add(Calendar.DAY_OF_YEAR, -6)
                val startStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
                _uiState.update { it.copy(period = period) }
                loadReport(startStr, endStr)
            }
            SalesPeriod.MONTH -> {
                // The range runs from the first of the current month to today; on the 1st both
                // bounds are the same day.
                cal.set(Calendar.DAY_OF_MONTH, 1)
                val startStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
                _uiState.update { it.copy(period = period) }
                loadReport(startStr, endStr)
            }
            SalesPeriod.CUSTOM -> {
                // Only the period changes here, and the report already shown stays until
                // setCustomRange supplies dates.
                _uiState.update { it.copy(period = period) }
            }
        }
    }

    fun setCustomRange(start: String, end: String) {
        // String comparison orders the dates when both use the zero-padded yyyy-MM-dd form; a
        // start of the 20th and an end of the 5th of one month are swapped, giving the 5th to the
        // 20th.
        val range = if (start <= end) start to end else end to start
        _uiState.update { it.copy(period = SalesPeriod.CUSTOM) }
        loadReport(range.first, range.second)
    }
}
