/*
 * Shows a setup card's button label as plain Text; the RowScope parameter goes unused.
 */
package ir.jaldenia.piva.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SetupCardLabel(
    val button: String,
) {

    @Composable
    fun invoke(rowScope: RowScope) {
        Text(button)
    }
}
