/*
 * Turns WebView page events into the shared Compose state. A load start resets progress and error
 * and shows the loading overlay. A finish hides the overlay and the refresh spinner, then removes
 * the splash after 600 ms. Main-frame failures switch to the error screen through
 * showConnectionError. The about:blank load that showConnectionError issues is marked by
 * loadingBlankForError, and both page callbacks check it so that load does not clear the error.
 */
package com.example.myapplication

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class ProWebViewClient(
    private val loadingBlankForError: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>,
    private val progress: MutableState<Int>,
    private val isOverlayVisible: MutableState<Boolean>,
    private val swipeLayout: MutableState<SwipeRefreshLayout?>,
    private val showSplash: MutableState<Boolean>
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Skipping here keeps hasError true and the flag set for onPageFinished.
        if (loadingBlankForError.value && url == "about:blank") return

        loadingBlankForError.value = false
        hasError.value = false
        progress.value = 0
        isOverlayVisible.value = true
    }


    override fun onPageFinished(view: WebView?, url: String?) {

        // Only the overlay and spinner are hidden; progress is not set to 100 and the splash is
        // left up.
        if (loadingBlankForError.value && url == "about:blank") {
            isOverlayVisible.value = false
            swipeLayout.value?.isRefreshing = false
            return
        }

        progress.value = 100
        isOverlayVisible.value = false
        swipeLayout.value?.isRefreshing = false
        // Removes the splash 600 ms after the page finishes, not at once.
        view?.postDelayed({ showSplash.value = false }, 600)
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Failures of subresources such as images or scripts are ignored; only the page itself
        // triggers the error screen.
        if (request?.isForMainFrame == true)
            showConnectionError(loadingBlankForError, hasError, isOverlayVisible, swipeLayout, view)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // HTTP error statuses such as 404 or 500 on the main document also show the error screen.
        if (request?.isForMainFrame == true)
            showConnectionError(loadingBlankForError, hasError, isOverlayVisible, swipeLayout, view)
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        // cancel refuses the connection. Unlike the other error callbacks, this one shows the
        // error screen for any SSL error, not only those of the main frame.
        handler?.cancel()
        showConnectionError(loadingBlankForError, hasError, isOverlayVisible, swipeLayout, view)
    }
}
