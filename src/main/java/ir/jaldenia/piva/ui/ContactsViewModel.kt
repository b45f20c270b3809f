package ir.jaldenia.piva.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ir.jaldenia.piva.data.Contact
import ir.jaldenia.piva.data.ContactsRepo
import ir.jaldenia.piva.net.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Loads device contacts and reports which of them are on Piva. */
class ContactsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * `loaded` tells "never fetched" apart from a finished fetch that found no contacts, since
     * both lists are empty in either case.
     */
    data class UiState(
        val loading: Boolean = false,
        val onPiva: List<Contact> = emptyList(),
        val others: List<Contact> = emptyList(),
        val error: String? = null,
        val loaded: Boolean = false
    )

    private val _state = MutableStateFlow(UiState())
    /**
     * Read-only view for observers; only this class writes the state.
     */
    val state: StateFlow<UiState> = _state

    /** Re-reads the address book and checks which contacts are registered. */
    fun refresh() {
        val current = _state.value
        if (current.loading) return                    // one load at a time
        // Clearing the error here hides a previous failure while the new load runs.
        _state.value = current.copy(loading = true, error = null)
        viewModelScope.launch {
            val contacts = withContext(Dispatchers.IO) { ContactsRepo.load(getApplication()) }
            var error: String? = null
            val registered = try {
                Api.registeredAmong(contacts.map { it.phone })
            } catch (e: Exception) {
                error = "ارتباط با سرور برقرار نشد"
                // On a failed check, keep the contacts already known to be on Piva.
                _state.value.onPiva.map { it.phone }.toSet()
            }
            // Each list keeps address-book order; e.g. contacts A, B, C with only B registered
            // give onPiva [B] and others [A, C].
            val (on, off) = contacts.partition { it.phone in registered }
            // `loaded` is set on both the success and the failure path.
            _state.value = UiState(
                loading = false,
                onPiva = on,
                others = off,
                error = error,
                loaded = true
            )
        }
    }
}
