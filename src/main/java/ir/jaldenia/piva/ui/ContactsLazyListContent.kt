/*
 * Builds the contacts screen's lazy list as a function applied to a LazyListScope. invoke adds
 * items in a fixed order: a setup card for each unmet battery, full-screen or contacts condition,
 * the search field, any error, and a loading placeholder. After loading, it adds the Piva section
 * with call buttons, the invite section with invite buttons, and a closing hint. It reads
 * state.value on each run, so the ViewModel's loading, loaded and error flags decide which items
 * appear.
 */
package ir.jaldenia.piva.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.jaldenia.piva.data.Contact

internal class ContactsLazyListContent(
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
     * Items show in the order they are added, so reordering these calls reorders the screen.
     */
    override fun invoke(listScope: LazyListScope) {
        if (!batteryOk) listScope.item { batteryWarningItem(ctx) }
        if (!fullScreenOk) listScope.item { FullScreenPermissionItem(ctx)(this) }
        if (!contactsOk) listScope.item { ContactsPermissionItem(ctx)(this) }
        listScope.item { SearchFieldItem(query)(this) }

        state.value.error?.let { errMsg -> listScope.item { ErrorMessageItem(errMsg)(this) } }
        // The placeholder only covers the first load; with loading=true and loaded=true the
        // sections show instead.
        if (state.value.loading && !state.value.loaded) listScope.item { emptyLoadingItem() }
        if (state.value.loaded) {
            listScope.item { OnPivaHeaderItem(onPiva)(this) }
            // The header is still added when onPiva is empty, with this notice below it.
            if (onPiva.isEmpty()) listScope.item { onPivaEmptyItem() }
            // PhoneKeySelector keys both sections of one lazy list, so phones must stay unique
            // across both.
            listScope.items(
                count = onPiva.size,
                key = { index -> PhoneKeySelector()(onPiva[index]) },
            ) { index ->
                val c = onPiva[index]
                // Every call button gets the same micLauncher and pendingCall state.
                ContactRow(c) { CallButtonContent(ctx, c, micLauncher, pendingCall)() }
            }
            // This header's count is others.size, and this section has no empty-list notice.
            listScope.item { SectionHeader("دعوت به Piva", others.size) }
            listScope.items(
                count = others.size,
                key = { index -> PhoneKeySelector()(others[index]) },
            ) { index ->
                val c = others[index]
                ContactRow(c) { InviteButtonContent(ctx, c)() }
            }
            // The hint only appears once loaded, as the last item.
            listScope.item { bottomHintItem() }
        }
    }
}

@Composable
private fun batteryWarningItem(ctx: Context) {
    // Tapping the action calls requestBatteryExemption on the Context passed in from the list.
    SetupCard(
        title = "بهینه‌سازی باتری",
        text = "برای دریافت تماس در پس‌زمینه، Piva را از بهینه‌سازی باتری مستثنا کنید",
        actionText = "تنظیم",
        onAction = { ctx.requestBatteryExemption() }
    )
}

@Composable
private fun emptyLoadingItem() {
    Text("در حال بارگذاری…", Modifier.padding(20.dp))
}

@Composable
private fun onPivaEmptyItem() {
    Text("هنوز هیچ‌کدام از مخاطبانت Piva ندارد", Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.secondary)
}

@Composable
private fun bottomHintItem() {
    Text(
        "مخاطبانت را به Piva دعوت کن تا رایگان با هم حرف بزنید",
        Modifier.padding(20.dp),
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 12.sp
    )
}
