/*
 * Shows the given message as a lazy-list item in the theme's error color, padded 20 dp on each
 * side; the item scope is not used.
 */
package ir.jaldenia.piva.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ErrorMessageItem(private val text: String) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The message is fixed at construction, so showing a different one needs a new instance.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 20.dp),
            color = MaterialTheme.colorScheme.error
        )
    }
}
