/*
 * Shows a snackbar with a settings action only while notificationPermissionDenied is true, and
 * suspends until the user acts or dismisses it.
 */
package com.example.kamehamehapodcast

import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

// Points the user to the notification settings when the permission was denied
suspend fun MainActivity.showNotificationPrompt(snackbarHostState: SnackbarHostState) {
    if (notificationPermissionDenied.value) {
        // showSnackbar returns only after the snackbar is gone. Any result other than
        // ActionPerformed, such as a dismissal, ends the function without navigating.
        val res = snackbarHostState.showSnackbar(
            message = "Benachrichtigungen sind für die Player-Steuerung in der Statusleiste nötig.",
            actionLabel = "EINSTELLUNGEN",
            withDismissAction = true
        )
        if (res == SnackbarResult.ActionPerformed) {
            // The per-app notification settings screen exists from API 26. Older releases open the
            // general app details page, identified by a package: URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startActivity(Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName))
            } else {
                startActivity(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            }
        }
    }
}
