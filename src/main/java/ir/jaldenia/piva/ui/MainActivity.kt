/*
 * Hosts the app's Compose UI: a login flow that requests and verifies a code for a phone number,
 * and a contacts screen that asks for runtime permissions, loads contacts through
 * ContactsViewModel, filters them by a search query and starts calls or invites. MainActivity
 * chooses between the two screens from its loggedIn state, starting SignalingService after login
 * and on resume and stopping it on logout. Each resume increments resumeTick, which ContactsScreen
 * uses as a key to re-check the battery-optimization, full-screen-intent and contacts-permission
 * status. Small Context helpers check permissions, open the battery exemption request and place a
 * call by handing the contact to CallManager before opening CallActivity.
 */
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
import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ir.jaldenia.piva.R
import ir.jaldenia.piva.call.CallManager
import ir.jaldenia.piva.data.Contact
import ir.jaldenia.piva.data.Phone
import ir.jaldenia.piva.net.Api
import ir.jaldenia.piva.net.ApiException
import ir.jaldenia.piva.net.Signaling
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Compose state seeded from Prefs, so writing it from the callbacks or from onResume
     * recomposes setContent and swaps between AuthScreen and ContactsScreen.
     */
    internal var loggedIn by mutableStateOf(Prefs.loggedIn)

    /** Bumped whenever the activity returns to the foreground; passed to ContactsScreen. */
    var resumeTick by mutableIntStateOf(0)
        /**
         * Only the activity increments it; ContactsScreen only reads it as a remember key.
         */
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
                    // The branch is read inside composition, so a change to loggedIn replaces the
                    // whole screen, and the login screen's remembered fields are discarded.
                    if (!loggedIn) {
                        AuthScreen {
                            loggedIn = true
                            // The service is started right after the flag flips, with this
                            // activity as the Context.
                            SignalingService.start(this)
                        }
                    } else {
                        ContactsScreen(resumeTick) {
                            // logout
                            SignalingService.stop(this)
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
        // Called on every resume while logged in, not only the first, so SignalingService.start is
        // expected to cope with being started when already running.
        if (loggedIn) SignalingService.start(this)
        // Any change of value invalidates the remember(resumeTick) blocks in ContactsScreen; for
        // example, 3 becoming 4 recomputes batteryOk, fullScreenOk and contactsOk.
        resumeTick++
    }
}


// ── Auth ──────────────────────────────────────────────────────────────────

@Composable
private fun AuthScreen(onLoggedIn: () -> Unit) {
    // phone, code and codeSent use rememberSaveable, so they survive activity recreation; busy and
    // error use plain remember and start again as false and null.
    var phone by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var codeSent by rememberSaveable { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // A non-ApiException gives a null subject and the connection message. The else branch is
    // reached only when the safe cast succeeded and error matched none of the known codes, so the
    // cast inside it succeeds.
    fun errorText(e: Exception): String = when ((e as? ApiException)?.error) {
        "wrong_code" -> "کد تایید اشتباه است"
        "invalid_phone" -> "شماره موبایل معتبر نیست"
        "too_many_requests" -> "تعداد درخواست‌ها زیاد است؛ کمی بعد دوباره امتحان کنید"
        null -> "ارتباط با سرور برقرار نشد"
        else -> "خطا: ${(e as ApiException).error}"
    }

    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            Modifier.size(88.dp).clip(CircleShape).background(PivaGreen),
            contentAlignment = Alignment.Center
        ) {
            Icon(painterResource(R.drawable.ic_call), null, tint = Color.White, modifier = Modifier.size(44.dp))
        }
        Spacer(Modifier.height(16.dp))
        Text("Piva", fontSize = 32.sp, fontWeight = FontWeight.Bold, color = PivaGreen)
        Text("تماس رایگان با مخاطبانت", color = MaterialTheme.colorScheme.secondary)

        Spacer(Modifier.height(36.dp))
        if (!codeSent) {
            OutlinedTextField(
                value = phone,
                onValueChange = { phone = it.take(14); error = null },
                singleLine = true,
                label = { Text("شماره موبایل") },
                placeholder = { Text("مثلاً ۰۹۱۲۳۴۵۶۷۸۹") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(16.dp))
            Button(
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                onClick = {
                    val e164 = Phone.normalize(phone)
                    if (e164 == null || !Phone.isIranMobile(e164)) {
                        error = "شماره موبایل معتبر نیست"
                        return@Button
                    }
                    busy = true
                    scope.launch {
                        try {
                            Api.requestCode(e164)
                            // Switching codeSent replaces the phone field with the code field; the
                            // phone value is kept for the verify step.
                            codeSent = true
                            error = null
                        } catch (e: Exception) {
                            error = errorText(e)
                        } finally {
                            busy = false
                        }
                    }
                }
            ) { Text(if (busy) "در حال ارسال…" else "دریافت کد تایید", fontSize = 16.sp) }
        } else {
            Text("کد ارسال‌شده به ${Phone.pretty(phone).faDigits()} را وارد کنید", textAlign = TextAlign.Center)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = code,
                onValueChange = { code = Phone.latinDigits(it).filter { c -> c.isDigit() }.take(6); error = null },
                singleLine = true,
                label = { Text("کد تایید") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                "پیامک فعلاً ارسال نمی‌شود؛ کد آزمایشی: ۱۱۱۱",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp)
            )
            Spacer(Modifier.height(16.dp))
            Button(
                enabled = !busy && code.length >= 4,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // The !! depends on the phone having passed normalize before codeSent
                            // became true; the phone field is not shown in this state, so the
                            // value cannot change. The token is stored before onLoggedIn runs, so
                            // it is already in Prefs when SignalingService is started.
                            Prefs.token = Api.verify(Phone.normalize(phone)!!, code)
                            onLoggedIn()
                        } catch (e: Exception) {
                            error = errorText(e)
                        } finally {
                            busy = false
                        }
                    }
                }
            ) { Text(if (busy) "در حال بررسی…" else "ورود", fontSize = 16.sp) }
            // Returns to phone entry and clears the code so that a later verify cannot reuse a
            // code typed for the old number.
            TextButton(onClick = { codeSent = false; code = ""; error = null }) { Text("اصلاح شماره") }
        }
        // Shown under whichever branch is active.
        error?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}

// ── Contacts ──────────────────────────────────────────────────────────────

private fun Context.ignoringBattery() =
    getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)

/**
 * Below API level 34 this is always true; from 34 on, NotificationManager reports whether
 * full-screen intents are allowed.
 */
private fun Context.canFullScreen() = Build.VERSION.SDK_INT < 34 ||
    getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

internal fun Context.granted(perm: String) =
    ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED

/**
 * The direct per-package request is tried first. If starting it throws, the general
 * battery-optimization settings list is opened instead, and a failure there is swallowed.
 */
internal fun Context.requestBatteryExemption() {
    val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName"))
    runCatching { startActivity(i) }
        .onFailure { runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } }
}

@Composable
private fun ContactsScreen(resumeTick: Int, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val vm: ContactsViewModel = viewModel()
    val state = vm.state.collectAsStateWithLifecycle()
    val status by Signaling.status.collectAsStateWithLifecycle()
    // Saveable query state whose value is read below as the search text.
    val query = rememberSaveable(init = EmptyQueryState)
    // Contact waiting for the microphone permission before the call is placed.
    val pendingCall = remember { mutableStateOf<Contact?>(null) }

    // Re-checked every time the activity resumes.
    val batteryOk = remember(resumeTick) { ctx.ignoringBattery() }
    // Recomputed only when resumeTick changes, so a permission changed in system settings shows up
    // after returning to the app.
    val fullScreenOk = remember(resumeTick) { ctx.canFullScreen() }
    val contactsOk = remember(resumeTick) { ctx.granted(Manifest.permission.READ_CONTACTS) }

    val micLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        val c = pendingCall.value
        pendingCall.value = null
        if (ok && c != null) {
            ctx.placeCall(c)
        } else if (!ok) {
            Toast.makeText(ctx, "برای تماس، دسترسی میکروفون لازم است", Toast.LENGTH_LONG).show()
        }
    }
    // The result map is ignored: refresh runs even if contacts access was denied, so the screen
    // still moves past loading.
    val permsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        vm.refresh()
        if (!ctx.ignoringBattery() && !Prefs.askedBattery) {
            // The flag is saved before the request is opened, so the battery exemption is asked
            // for at most once across launches.
            Prefs.askedBattery = true
            ctx.requestBatteryExemption()
        }
    }

    // Runs once each time ContactsScreen enters composition. Only permissions that are still
    // missing are requested; POST_NOTIFICATIONS is added only on API level 33 and above.
    LaunchedEffect(Unit) {
        val needed = buildList {
            add(Manifest.permission.READ_CONTACTS)
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { !ctx.granted(it) }
        if (needed.isEmpty()) {
            // On first composition with contacts already granted, the effect keyed on contactsOk
            // also calls refresh; the second call returns early if the first is still loading.
            vm.refresh()
            if (!batteryOk && !Prefs.askedBattery) {
                Prefs.askedBattery = true
                ctx.requestBatteryExemption()
            }
        } else {
            permsLauncher.launch(needed.toTypedArray())
        }
    }
    // Keyed on contactsOk so that granting contacts access in system settings and returning loads
    // the list, even after a denial has already loaded an empty one.
    LaunchedEffect(contactsOk) {
        if (contactsOk) vm.refresh()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Piva", fontWeight = FontWeight.Bold)
                        // The signaling status is shown as the subtitle through its toString.
                        Text(status.toString(), fontSize = 12.sp)
                    }
                },
                actions = {
                    TextButton(onClick = { vm.refresh() }) { Text("بازخوانی", color = Color.White) }
                    TextButton(onClick = onLogout) { Text("خروج", color = Color.White) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PivaGreen,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White
                )
            )
        }
    ) { padding ->
        val q = Phone.latinDigits(query.value.trim())
        // The digits-only form lets a query match phone numbers even when it contains spaces or
        // letters; for example, "Ali 12" matches any contact whose phone contains "12", even if
        // the name does not contain "Ali 12".
        val qDigits = q.filter { it.isDigit() }
        fun match(c: Contact) = q.isEmpty() || c.name.contains(q, ignoreCase = true) ||
            (qDigits.isNotEmpty() && c.phone.contains(qDigits))
        // Both lists are filtered again on every recomposition, for example after each keystroke
        // in the search field.
        val onPiva = state.value.onPiva.filter { match(it) }
        val others = state.value.others.filter { match(it) }

        // The filtered lists, the permission flags, the query, the state, the mic launcher and the
        // pending-call holder are all handed to ContactsLazyListContent, which builds the list
        // items.
        LazyColumn(
            Modifier.fillMaxSize().padding(padding),
            content = ContactsLazyListContent(
                batteryOk, fullScreenOk, contactsOk, onPiva, others, ctx, query, state, micLauncher, pendingCall
            )
        )
    }
}

internal fun Context.placeCall(c: Contact) {
    // The call is registered with CallManager before CallActivity opens.
    CallManager.startCall(c.phone, c.name)
    startActivity(Intent(this, CallActivity::class.java))
}

internal fun invite(ctx: Context, c: Contact) {
    val text = "سلام ${c.name}! من از Piva برای تماس رایگان استفاده می‌کنم. نصبش کن تا با هم حرف بزنیم: https://download.example"
    // The SMS app is tried first, with the message prefilled. If no activity can handle smsto, the
    // same text is offered through a plain-text share chooser.
    val sms = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${c.phone}")).putExtra("sms_body", text)
    runCatching { ctx.startActivity(sms) }
        .onFailure {
            ctx.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                    "دعوت"
                )
            )
        }
}

@Composable
internal fun SectionHeader(title: String, count: Int) {
    Text(
        "$title (${count.toString().faDigits()})",
        modifier = Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 6.dp),
        color = PivaGreen,
        fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun ContactRow(c: Contact, action: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(c.name, 44)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all the width left over, which pushes the action content
        // to the row's end.
        Column(Modifier.weight(1f)) {
            Text(c.name, fontWeight = FontWeight.Medium, maxLines = 1)
            Text(
                Phone.pretty(c.phone).faDigits(),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp
            )
        }
        action()
    }
}

@Composable
fun Avatar(name: String, sizeDp: Int, bg: Color = PivaGreenLight, fg: Color = PivaGreen) {
    Box(
        Modifier.size(sizeDp.dp).clip(CircleShape).background(bg),
        contentAlignment = Alignment.Center
    ) {
        // First letter of the trimmed name, or '#' when there is none.
        val initial = name.trim().firstOrNull { it.isLetter() }?.uppercase() ?: "#"
        // The font scales with the circle: sizeDp 44 gives 44 × 0.42 = 18.48 sp.
        Text(initial, color = fg, fontSize = (sizeDp * 0.42f).sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
internal fun SetupCard(title: String, text: String, actionText: String, onAction: () -> Unit) {
    // A fixed container color sets these cards apart from the contact rows.
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF4E5))
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(text, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
            // SetupCardLabel builds the label, and invoke(this) runs it in the Button's RowScope.
            Button(onClick = onAction) { SetupCardLabel(actionText).invoke(this) }
        }
    }
}
