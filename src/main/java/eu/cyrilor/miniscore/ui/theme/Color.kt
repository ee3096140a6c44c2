package eu.cyrilor.miniscore.ui.theme

import androidx.compose.ui.graphics.Color

// Green palette for MiniScore

// ── Light Theme ──────────────────────────────────────────────────────────────
val GreenPrimaryLight      = Color(0xFF2E7D32) // deep green
val GreenSecondaryLight    = Color(0xFF00796B) // teal
val GreenTertiaryLight     = Color(0xFF8BC34A) // light green

// ── Dark Theme ───────────────────────────────────────────────────────────────
val GreenPrimaryDark       = Color(0xFF81C784) // pastel green
val GreenSecondaryDark     = Color(0xFF4DB6AC) // pastel teal
val GreenTertiaryDark      = Color(0xFFAED581) // pastel light green
