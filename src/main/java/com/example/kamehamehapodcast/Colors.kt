package com.example.kamehamehapodcast

import androidx.compose.ui.graphics.Color

// The grey of R.color.statusbar_303030, behind pages in dark mode
val darkGrayBackground = Color(0xFF303030)
val darkTopBar = Color(0xFF1E1E1E)

// Behind the playing episode's row, on white and on darkGrayBackground
val playingHighlight = Color(0xFFFFE0B2)
val playingHighlightDark = Color(0xFF5D4037)
