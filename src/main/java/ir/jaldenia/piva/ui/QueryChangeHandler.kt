/*
 * Writes each new search text into the shared query state, so readers of that state recompose.
 */
package ir.jaldenia.piva.ui

import androidx.compose.runtime.MutableState

internal class QueryChangeHandler(private val queryState: MutableState<String>) : (String) -> Unit {
    override fun invoke(query: String) {
        queryState.value = query
    }
}
