/*
 * Holds composable lambdas as vals in nested singleton objects, so each lambda is built once and
 * the same instance is reused on every read. Receiver types decide where each fits: RowScope
 * content for the label, AnimatedVisibilityScope content for the overlays.
 */
package com.example.myapplication

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.example.myapplication.ui.theme.appFont

// Shared, capture-free composable lambdas used by MainActivity.kt
object ComposableSingletons {
    /**
     * Groups the lambdas by consumer; read them as ComposableSingletons.MainActivityKt.name.
     */
    object MainActivityKt {
        /**
         * Captures nothing, so the address is fixed here rather than passed at call time.
         */
        internal val webAppScreen: @Composable () -> Unit = {
            ProWebViewScreen("https://webapp.example")
        }

        // Content of the retry button
        internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
            Text(text = "تلاش مجدد", fontFamily = appFont)
        }

        // Dimmed full-screen loading overlay
        internal val loadingOverlay: @Composable AnimatedVisibilityScope.() -> Unit = {
            Box(
                modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)),
                contentAlignment = Alignment.Center
            ) {
                // Centered over the 30% black scrim.
                CircularProgressIndicator(color = Color(0xFF044131))
            }
        }

        /**
         * Only delegates to SplashOverlay, adding no layout of its own.
         */
        internal val splashOverlay: @Composable AnimatedVisibilityScope.() -> Unit = {
            SplashOverlay()
        }
    }
}
