package ir.jaldenia.piva.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ir.jaldenia.piva.data.Contact

private class ContactsLazyListContent(
    val batteryOk: Boolean,
    val fullScreenOk: Boolean,
    val contactsOk: Boolean,
    val onPiva: List<Contact>,
    val others: List<Contact>,
    val ctx: Context,
    val query: MutableState<String>,
    val state: State<ContactsViewModel.UiState>,
    val micLauncher: ManagedActivityResultLauncher<String, Boolean>,
    val pendingCall: MutableState<Contact?>,
) : (LazyListScope) -> Unit {

    /**
     * Warning cards come first, so any setup still missing appears above the search field. An
     * error row stays visible alongside loaded results.
     */
    override fun invoke(listScope: LazyListScope) {
        if (!batteryOk) listScope.item { batteryWarningItem(ctx) }
        if (!fullScreenOk) listScope.item { fullScreenWarningItem(ctx) }
        if (!contactsOk) listScope.item { contactsWarningItem(ctx) }
        listScope.item { searchField(query) }

        state.value.error?.let { errMsg -> listScope.item { errorItem(errMsg) } }
        // The spinner shows only before the first load completes; a later reload keeps the
        // existing list on screen.
        if (state.value.loading && !state.value.loaded) listScope.item { emptyLoadingItem() }
        if (state.value.loaded) {
            listScope.item { onPivaHeader(onPiva) }
            if (onPiva.isEmpty()) listScope.item { onPivaEmptyItem() }
            // Keys from onPivaKey and othersKey share one lazy list, so they must stay unique
            // across both sections.
            listScope.items(
                count = onPiva.size,
                key = { index -> onPivaKey(onPiva[index]) },
            ) { index ->
                val c = onPiva[index]
                ContactRow(c) { ContactRowActions(ctx, c, micLauncher, pendingCall) }
            }
            // Unlike the first section, an empty invite list shows only its header with count 0.
            listScope.item { SectionHeader("دعوت به Piva", others.size) }
            listScope.items(
                count = others.size,
                key = { index -> othersKey(others[index]) },
            ) { index ->
                val c = others[index]
                ContactRow(c) { ContactRowExtras(ctx, c) }
            }
            listScope.item { bottomHintItem() }
        }
    }
}
