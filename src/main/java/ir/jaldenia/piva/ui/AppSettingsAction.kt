/*
 * Opens the system app-details settings screen for this app's own package, addressed as a package:
 * URI built from ctx.packageName.
 */
package ir.jaldenia.piva.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class AppSettingsAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        ctx.startActivity(Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:${ctx.packageName}")))
    }
}
