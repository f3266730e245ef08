package com.example.kamehamehapodcast

import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// One entry of the navigation drawer, marked while its page is shown
@Composable
fun DrawerItemRow(icon: @Composable () -> Unit, label: String, selected: Boolean, onClick: () -> Unit) {
    NavigationDrawerItem(icon = icon, label = { Text(label) }, selected = selected, onClick = onClick)
}
