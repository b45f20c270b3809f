package ir.jaldenia.piva.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Creates the initial (empty) search query state.
internal object EmptyQueryState : () -> MutableState<String> {
    /**
     * Each call returns a fresh state, so callers never share a query.
     */
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
