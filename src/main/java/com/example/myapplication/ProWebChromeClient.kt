package com.example.myapplication

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class ProWebChromeClient(
    private val overlayHideProgress: Int,
    private val progress: MutableState<Int>,
    private val hasError: MutableState<Boolean>,
    private val isOverlayVisible: MutableState<Boolean>,
    private val swipeLayout: MutableState<SwipeRefreshLayout?>,
    private val fileChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val fileCallback: MutableState<ValueCallback<Array<Uri>>?>,
    private val context: Context,
    private val activity: Activity?,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val pendingPermissionRequest: MutableState<PermissionRequest?>
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // The blank page behind the error screen feeds no progress.
        if (hasError.value) return

        progress.value = newProgress
        // From overlayHideProgress percent on, the page is shown while the rest of it loads: the
        // overlay and the refresh spinner go.
        if (newProgress >= overlayHideProgress) {
            isOverlayVisible.value = false
            swipeLayout.value?.isRefreshing = false
        }
    }

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // The launcher's result in ProWebViewScreen answers this callback and clears it.
        fileCallback.value = filePathCallback
        try {
            fileChooserLauncher.launch(fileChooserParams!!.createIntent())
        } catch (e: Exception) {
            // No picker could be launched: the page gets no files rather than waiting for them.
            fileCallback.value?.onReceiveValue(null)
            fileCallback.value = null
        }
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        request ?: return
        val androidPermissions = request.resources.mapNotNull { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                else -> null
            }
        }
        // Only what Android has not granted yet is asked for; nothing left to ask gives an empty
        // result, which the launcher counts as all granted.
        val neededPermissions = androidPermissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        requestWebPermissions(
            activity,
            permissionLauncher,
            pendingPermissionRequest,
            neededPermissions.toTypedArray(),
            request
        )
    }
}
