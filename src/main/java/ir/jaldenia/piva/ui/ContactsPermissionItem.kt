/*
 * Shows a setup card as a lazy-list item saying contacts access is needed to see which friends
 * have Piva, with a button that opens this app's settings page.
 */
package ir.jaldenia.piva.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ContactsPermissionItem(private val ctx: Context) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SetupCard(
            title = "دسترسی به مخاطبان",
            text = "برای دیدن دوستانی که Piva دارند، دسترسی مخاطبان لازم است.",
            actionText = "تنظیمات برنامه",
            onAction = AppSettingsAction(ctx)
        )
    }
}
