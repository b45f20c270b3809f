/*
 * Opens the system page where this app's package can be allowed to use full-screen intents.
 */
package ir.jaldenia.piva.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

internal class FullScreenSettingsAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // The full-screen intent settings screen needs API 34.
        if (Build.VERSION.SDK_INT >= 34) {
            // Any exception from startActivity is caught and dropped, so the tap then does
            // nothing.
            runCatching {
                ctx.startActivity(Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT", Uri.parse("package:${ctx.packageName}")))
            }
        }
    }
}
