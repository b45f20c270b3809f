package ir.jaldenia.piva.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import ir.jaldenia.piva.call.SignalingService
import ir.jaldenia.piva.data.Prefs

class MainActivity : ComponentActivity() {

    /**
     * Compose state seeded from Prefs, so changing it swaps between AuthScreen and ContactsScreen.
     */
    internal var loggedIn by mutableStateOf(Prefs.loggedIn)

    /** Bumped whenever the activity returns to the foreground; passed to ContactsScreen. */
    var resumeTick by mutableIntStateOf(0)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            PivaTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    if (!loggedIn) {
                        AuthScreen {
                            loggedIn = true
                            SignalingService.start(this)
                        }
                    } else {
                        ContactsScreen(resumeTick) {
                            // logout
                            SignalingService.stop(this)
                            // The service is stopped before the stored login is cleared, and the
                            // UI flag flips last.
                            Prefs.clear()
                            loggedIn = false
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Sync with the stored login state.
        loggedIn = Prefs.loggedIn
        // Runs on every resume while logged in, not only after a fresh login.
        if (loggedIn) SignalingService.start(this)
        // ContactsScreen gets a new value on each return to the foreground, so it can react to it.
        resumeTick++
    }
}
