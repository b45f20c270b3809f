/*
 * Renders a single-line, rounded search field as a lazy-list item, bound both ways to a shared
 * query state. The field shows the current value of queryState. Each edit goes through a
 * QueryChangeHandler that writes the new text back into that state. The item scope parameter is
 * not used.
 */
package ir.jaldenia.piva.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SearchFieldItem(private val queryState: MutableState<String>) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // remember keyed on queryState keeps one handler across recompositions and builds a new
        // one only when a different state object is passed. The shown text comes only from
        // queryState, so an edit appears only after the handler stores it.
        OutlinedTextField(
            value = queryState.value,
            onValueChange = remember(queryState) { QueryChangeHandler(queryState) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            placeholder = { Text("جستجو") },
            singleLine = true,
            shape = RoundedCornerShape(size = 28.dp)
        )
    }
}
