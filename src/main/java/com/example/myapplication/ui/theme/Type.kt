package com.example.myapplication.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.myapplication.R

// The app's one typeface, res/font/iran_yekan.ttf, for the splash, the error screen and the retry
// button.
val appFont = FontFamily(Font(R.font.iran_yekan))
