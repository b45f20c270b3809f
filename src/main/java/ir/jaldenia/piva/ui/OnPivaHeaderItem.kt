/*
 * Shows the on-Piva section header as a lazy-list item, counting the list given at construction;
 * for example, three contacts show 3.
 */
package ir.jaldenia.piva.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ir.jaldenia.piva.data.Contact

internal class OnPivaHeaderItem(private val onPiva: List<Contact>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SectionHeader(
            title = "مخاطبان در Piva",
            count = onPiva.size
        )
    }
}
