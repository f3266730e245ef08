/*
 * Suspends until the drawer's close animation finishes, so call it from a coroutine.
 */
package com.example.kamehamehapodcast

import androidx.compose.material3.DrawerState

// Helper to programmatically close the drawer from functions
suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
