/*
 * Builds and posts the app's notifications on three channels: the lasting service notification,
 * shown both when idle and during a call, the incoming-call alert and the missed-call notice.
 * createChannels has to run before posting, because every builder here names one of its channel
 * ids. Call notifications use CallStyle with a Person for the caller. Their buttons are
 * PendingIntents that either broadcast to CallActionReceiver (decline, hang up) or open
 * CallActivity (tap, answer). Each PendingIntent gets its own request code, so two that wrap the
 * same Intent, such as codes 11 and 20, stay separate.
 */
package ir.jaldenia.piva.call

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import ir.jaldenia.piva.R
import ir.jaldenia.piva.ui.CallActivity
import ir.jaldenia.piva.ui.MainActivity

/**
 * اعلان‌های سرویس اتصال، تماس ورودی و تماس از دست رفته.
 * اعلان‌های تماس از CallStyle استفاده می‌کنند.
 */
object Notifications {
    const val CH_SERVICE = "piva_service"
    const val CH_INCOMING = "piva_incoming"
    const val CH_MISSED = "piva_missed"

    /**
     * ID_SERVICE is the id SignalingService passes to startForeground, and showIncoming and
     * cancelIncoming share ID_INCOMING. ID_MISSED is fixed, so a new missed call replaces the
     * earlier notice instead of stacking beside it.
     */
    const val ID_SERVICE = 1
    const val ID_INCOMING = 2
    private const val ID_MISSED = 3

    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent that already exists.
     * FLAG_IMMUTABLE meets the Android 12 rule that every PendingIntent must state whether it is
     * mutable.
     */
    private const val FLAGS =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * Creating a channel id that already exists keeps the settings the user changed, such as
     * importance, so this can be called on every start.
     */
    fun createChannels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)

        nm.createNotificationChannel(
            NotificationChannel(CH_SERVICE, "اتصال و تماس جاری", NotificationManager.IMPORTANCE_LOW).apply {
                description = "اتصال دائمی برای دریافت تماس‌ها"
                setShowBadge(false)
            },
        )
        // صدای زنگ را خودمان پخش می‌کنیم، نه کانال.
        nm.createNotificationChannel(
            NotificationChannel(CH_INCOMING, "تماس ورودی", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(false)
                // Public lock-screen visibility lets the caller's name show on a locked device.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(CH_MISSED, "تماس‌های از دست رفته", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. Below that the SDK check lets
     * posting go ahead whatever the permission check returns.
     */
    private fun canPost(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < 33

    /** طرف تماس برای CallStyle. */
    private fun person(name: String): Person = Person.Builder().setName(name).setImportant(true).build()

    /** باز کردن اکتیویتی تماس با action دلخواه. */
    private fun callActivity(ctx: Context, action: String?, requestCode: Int): PendingIntent =
        PendingIntent.getActivity(
            ctx,
            requestCode,
            Intent(ctx, CallActivity::class.java)
                .setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            FLAGS,
        )

    /**
     * The explicit component means only CallActionReceiver gets the broadcast. The action string
     * decides between decline and hang up.
     */
    private fun broadcast(ctx: Context, action: String, requestCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            ctx,
            requestCode,
            Intent(ctx, CallActionReceiver::class.java).setAction(action),
            FLAGS,
        )

    /** اعلان ماندگار سرویس اتصال — هم حالت آماده‌باش و هم حالت در تماس بودن را پوشش می‌دهد. */
    fun service(ctx: Context, call: CallManager.CallUi?): Notification {
        // Ongoing keeps the user from swiping it away. The timestamp stays hidden unless a
        // connected call turns on the chronometer below.
        val b = NotificationCompat.Builder(ctx, CH_SERVICE)
            .setSmallIcon(R.drawable.ic_call)
            .setOngoing(true)
            .setShowWhen(false)

        // A null call means idle: low priority, and a tap opens MainActivity.
        if (call == null) {
            b.setContentTitle("Piva")
                .setContentText("آماده دریافت تماس")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(
                    PendingIntent.getActivity(
                        ctx, 10, Intent(ctx, MainActivity::class.java), FLAGS,
                    ),
                )
        } else {
            val name = call.displayName
            b.setContentTitle(name)
                .setContentText("تماس Piva")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(callActivity(ctx, null, 11))
                .setStyle(
                    NotificationCompat.CallStyle.forOngoingCall(
                        person(name),
                        broadcast(ctx, CallActionReceiver.ACTION_HANGUP, 12),
                    ),
                )
            // startedAt is on the elapsedRealtime clock, and setWhen needs wall-clock time, so the
            // elapsed duration is taken from the current time. For example, wall time 1,000,000,
            // elapsed now 50,000 and startedAt 20,000 give a call 30,000 ms old, so when is
            // 970,000 and the chronometer shows 0:30. A startedAt of 0 means no start time yet, so
            // no timer is shown.
            if (call.startedAt > 0) {
                b.setUsesChronometer(true).setShowWhen(true)
                    .setWhen(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - call.startedAt))
            }
        }
        return b.build()
    }

    /** تماس ورودی، با full-screen intent و دکمه‌های رد و پاسخ. */
    fun showIncoming(ctx: Context, call: CallManager.CallUi) {
        // Without permission on API 33+ the call shows no alert or full-screen screen, although
        // Ringer may still ring.
        if (!canPost(ctx)) return
        val name = call.displayName
        // The same PendingIntent serves both the tap and the full-screen intent, which can launch
        // CallActivity straight away on a locked or idle screen.
        val open = callActivity(ctx, null, 20)

        val notif = NotificationCompat.Builder(ctx, CH_INCOMING)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle(name)
            .setContentText("تماس ورودی Piva")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .setStyle(
                NotificationCompat.CallStyle.forIncomingCall(
                    person(name),
                    broadcast(ctx, CallActionReceiver.ACTION_DECLINE, 21),
                    callActivity(ctx, CallActivity.ACTION_ANSWER, 22),
                ),
            )
            .build()
        // Posting under the fixed id replaces any incoming alert already shown. cancelIncoming
        // removes it by the same id.
        ctx.getSystemService(NotificationManager::class.java).notify(ID_INCOMING, notif)
    }

    fun cancelIncoming(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java).cancel(ID_INCOMING)
    }

    /**
     * A tap removes the notice through auto-cancel and opens MainActivity.
     */
    fun showMissed(ctx: Context, call: CallManager.CallUi) {
        if (!canPost(ctx)) return
        val n = NotificationCompat.Builder(ctx, CH_MISSED)
            .setSmallIcon(R.drawable.ic_call)
            .setContentTitle("تماس از دست رفته")
            .setContentText(call.displayName)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(ctx, 30, Intent(ctx, MainActivity::class.java), FLAGS),
            )
            .build()
        ctx.getSystemService(NotificationManager::class.java).notify(ID_MISSED, n)
    }
}
