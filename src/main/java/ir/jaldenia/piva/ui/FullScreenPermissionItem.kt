/*
 * Shows a setup card as a lazy-list item asking for full-screen display permission so incoming
 * calls appear on the lock screen; its button runs FullScreenSettingsAction.
 */
package ir.jaldenia.piva.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FullScreenPermissionItem(private val ctx: Context) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SetupCard(
            title = "نمایش تماس روی صفحه قفل",
            text = "اجازه نمایش تمام‌صفحه را بدهید تا تماس ورودی روی صفحه قفل نمایش داده شود.",
            actionText = "تنظیمات",
            onAction = FullScreenSettingsAction(ctx)
        )
    }
}
