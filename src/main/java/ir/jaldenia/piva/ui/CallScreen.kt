/*
 * Draws the call UI from one CallManager.CallUi snapshot. CallScreen lays out avatar, name and a
 * status line, then picks the buttons by phase and wires each one to a passed-in callback.
 * phaseText builds the status line from phase, ringing, start time or end reason, and ticks once a
 * second while the call is active. CallButton is the shared round button with its label
 * underneath.
 */
package ir.jaldenia.piva.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.jaldenia.piva.R
import ir.jaldenia.piva.call.CallManager
import ir.jaldenia.piva.call.CallManager.Phase
import kotlinx.coroutines.delay

/** The call screen: the peer, the phase (or the running timer) and the buttons that fit the phase. */
@Composable
fun CallScreen(
    ui: CallManager.CallUi,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    onEnd: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().background(PivaGreen).systemBarsPadding().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(56.dp))
        Avatar(ui.displayName, 96, bg = PivaGreenLight, fg = PivaGreen)
        Spacer(Modifier.height(16.dp))
        Text(ui.displayName.faDigits(), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(phaseText(ui), color = PivaGreenLight, fontSize = 16.sp)
        // Takes all the free height, which pushes the button row to the bottom.
        Spacer(Modifier.weight(1f))
        Row(Modifier.fillMaxWidth().padding(bottom = 32.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Only a ringing incoming call offers decline and accept, and the three calling phases
            // offer mute, speaker and end. IDLE and ENDED fall to the empty branch, so an ended
            // call shows just its reason.
            when (ui.phase) {
                Phase.INCOMING -> {
                    CallButton(R.drawable.ic_call_end, "رد", CallRed, onDecline)
                    CallButton(R.drawable.ic_call, "پاسخ", CallGreen, onAccept)
                }
                Phase.OUTGOING, Phase.CONNECTING, Phase.ACTIVE -> {
                    // A pressed toggle shows light, so muted and speaker-on stand apart from their off state.
                    CallButton(
                        if (ui.muted) R.drawable.ic_mic_off else R.drawable.ic_mic, "بی‌صدا",
                        if (ui.muted) PivaGreenLight else ToggleOff, onToggleMute
                    )
                    CallButton(R.drawable.ic_speaker, "بلندگو", if (ui.speaker) PivaGreenLight else ToggleOff, onToggleSpeaker)
                    CallButton(R.drawable.ic_call_end, "قطع", CallRed, onEnd)
                }
                else -> {}
            }
        }
    }
}

@Composable
private fun phaseText(ui: CallManager.CallUi): String = when (ui.phase) {
    Phase.OUTGOING -> if (ui.ringing) "در حال زنگ خوردن…" else "در حال تماس…"
    Phase.INCOMING -> "تماس ورودی"
    Phase.CONNECTING -> "در حال اتصال…"
    Phase.ACTIVE -> {
        var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
        // Keyed by startedAt, so a new start time restarts the ticker. The loop stops when the
        // branch leaves composition.
        LaunchedEffect(ui.startedAt) {
            while (true) {
                now = SystemClock.elapsedRealtime()
                delay(1000)
            }
        }
        // Example: now − startedAt = 75 400 ms gives s = 75, which shows as 01:15. A start time
        // ahead of now is held at zero instead of going negative.
        val s = ((now - ui.startedAt) / 1000).coerceAtLeast(0)
        "%02d:%02d".format(s / 60, s % 60).faDigits()
    }
    // Several server reasons share one text. Any reason not listed, such as local, gets the plain
    // ended text.
    Phase.ENDED -> when (ui.endReason) {
        "declined" -> "تماس رد شد"
        "offline", "unavailable" -> "در دسترس نیست"
        "no_connection", "error", "failed" -> "تماس برقرار نشد"
        else -> "تماس پایان یافت"
    }
    Phase.IDLE -> ""
}

/**
 * Background of a toggle in its off state; the on state uses PivaGreenLight.
 */
private val ToggleOff = Color(0x33FFFFFF)

@Composable
private fun CallButton(icon: Int, label: String, bg: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The icon is PivaGreen on a PivaGreenLight background and white on any other, so an on
        // toggle keeps a readable icon.
        FilledIconButton(
            onClick = onClick,
            modifier = Modifier.size(68.dp),
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = bg)
        ) { Icon(painterResource(icon), contentDescription = label, tint = if (bg == PivaGreenLight) PivaGreen else Color.White) }
        // The label also serves as the icon's content description, which lets tests find a button
        // by its label.
        Text(label, color = Color.White, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
    }
}
