/*
 * Presents the call screen for the call that CallManager tracks, and turns its state flow into UI,
 * window behaviour and a proximity wake-lock. An answer can come from a launching or new intent
 * carrying ACTION_ANSWER or from the accept button. Both go through answer(), which checks
 * RECORD_AUDIO and either accepts at once or asks for it, with the result deciding between accept
 * and decline. A lifecycle-scoped collector closes the task once the phase returns to IDLE. The
 * same collector also switches the proximity lock on or off, and onDestroy releases it.
 */
package ir.jaldenia.piva.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import ir.jaldenia.piva.call.CallManager
import kotlinx.coroutines.launch

/**
 * Shows the call screen. It can launch over the lock screen, keeps the screen
 * on and drives a proximity wake-lock while the earpiece is in use.
 */
class CallActivity : ComponentActivity() {

    /**
     * Null means this activity holds no proximity lock; setProximity creates at most one and
     * clears it on release.
     */
    private var proximityLock: PowerManager.WakeLock? = null

    // Result of the microphone request: accept if granted, otherwise decline.
    private val micPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) CallManager.accept() else CallManager.decline()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Show over the keyguard and wake the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Runs before the UI is set, so an answer action from the launching intent is handled on
        // first creation.
        handleIntent(intent)

        setContent {
            PivaTheme {
                val ui by CallManager.state.collectAsStateWithLifecycle()
                CallScreen(
                    ui = ui,
                    onAccept = ::answer,
                    onDecline = { CallManager.decline() },
                    onEnd = { CallManager.hangup() },
                    onToggleMute = { CallManager.toggleMute() },
                    onToggleSpeaker = { CallManager.toggleSpeaker() },
                )
            }
        }

        // The collector is cancelled with the activity; the proximity lock is wanted in
        // CONNECTING, ACTIVE or OUTGOING while speaker is off.
        lifecycleScope.launch {
            CallManager.state.collect { s ->
                if (s.phase == CallManager.Phase.IDLE) finishAndRemoveTask()
                // Proximity lock only while voice-to-ear through the earpiece.
                setProximity(
                    inCall = s.phase == CallManager.Phase.CONNECTING ||
                        s.phase == CallManager.Phase.ACTIVE ||
                        s.phase == CallManager.Phase.OUTGOING,
                    speaker = s.speaker,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        // Passing false for inCall makes want false, so a held lock is released here.
        setProximity(false, false)
        super.onDestroy()
    }

    /** Handles the answer action delivered with the intent. */
    private fun handleIntent(intent: Intent?) {
        if (intent?.action == ACTION_ANSWER) {
            // Clearing the action keeps a later handleIntent pass over the same Intent object from
            // answering twice.
            intent.action = null
            answer()
        }
    }

    /** Accepts the call if the microphone is granted, otherwise requests it first. */
    private fun answer() {
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
        // When the permission is missing, the accept or decline happens later, in the
        // micPermission callback.
        if (granted) CallManager.accept() else micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun setProximity(inCall: Boolean, speaker: Boolean) {
        // For example, ACTIVE with speaker false gives want true; turning speaker on gives false
        // and releases the lock.
        val want = inCall && !speaker
        val lock = proximityLock
        // The other two combinations do nothing, so repeated state emissions with the same values
        // leave the lock untouched.
        when {
            want && lock == null -> {
                val pm = getSystemService(PowerManager::class.java)
                // When the level is unsupported, proximityLock stays null and each later emission
                // checks again.
                if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                    val l = pm.newWakeLock(
                        PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                        "piva:proximity",
                    )
                    // The timeout is 4 × 60 × 60,000 = 14,400,000 ms, four hours, an upper bound
                    // if the lock is never released.
                    @Suppress("WakelockTimeout")
                    l.acquire(4 * 60 * 60_000L)
                    proximityLock = l
                }
            }
            !want && lock != null -> {
                // Skips release when the timed lock has already expired and is no longer held.
                if (lock.isHeld) lock.release()
                proximityLock = null
            }
        }
    }

    companion object {
        /**
         * The intent action that handleIntent matches to answer the call.
         */
        const val ACTION_ANSWER = "ir.jaldenia.piva.ANSWER"
    }
}
