/*
 * Shows a full-screen WebView inside a pull-to-refresh layout, with Compose overlays on top: a
 * thin progress bar, a loading overlay, an error screen with a retry button and a splash overlay.
 * ProWebViewScreen keeps all UI state in remembered MutableState holders. It hands the same
 * holders to ProWebViewClient and ProWebChromeClient, so WebView callbacks drive recomposition by
 * writing to them. retry and showConnectionError are the two paths between the error screen and a
 * fresh load of the start url. File choosing and page permission requests pass through
 * activity-result launchers, with the pending callback or request kept in state until the result
 * arrives.
 */
package com.example.myapplication

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.graphics.toColorInt
import androidx.core.net.toUri
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewFeature
import com.example.myapplication.ui.theme.appFont

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the activity's whole UI to the composable held in
        // ComposableSingletons.MainActivityKt.webAppScreen.
        setContent(content = ComposableSingletons.MainActivityKt.webAppScreen)
    }
}

/**
 * Builds the web screen for url. Each holder is created once by remember, so the WebView built in
 * the AndroidView factory and its clients keep writing to the same objects across recompositions.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun ProWebViewScreen(url: String) {
    val context = LocalContext.current
    val activity = context as? Activity
    // The view refs let the back handler and retry reach views that exist only inside the
    // AndroidView factory.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    val swipeRef = remember { mutableStateOf<SwipeRefreshLayout?>(null) }
    // Load progress from 0 to 100; it is 0 when a page starts and 100 when it finishes.
    val progressValue = remember { mutableStateOf(0) }
    val hasError = remember { mutableStateOf(false) }
    val showSplashOverlay = remember { mutableStateOf(true) }
    val overlayPageVisible = remember { mutableStateOf(false) }
    // True while about:blank is loaded only to clear a failed page, so ProWebViewClient can tell
    // that load apart from a real one.
    val isLoadingBlankForError = remember { mutableStateOf(false) }
    // Time of the last back press that could not go back in web history; 0 means none yet.
    val lastBackTime = remember { mutableLongStateOf(0L) }


    // Back first walks the WebView history. Only at its start does it need two presses within 2000
    // ms to finish the activity. Example: a press at t=5000 stores 5000 and shows a toast; a press
    // at 6500 gives 1500 < 2000 and finishes. A press at 7500 instead would store 7500 and show
    // the toast again.
    BackHandler(enabled = true) {
        val wv = webViewRef.value
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            val now = System.currentTimeMillis()
            if (now - lastBackTime.longValue < 2000) {
                activity?.finish()
            } else {
                lastBackTime.longValue = now
                android.widget.Toast.makeText(
                    context,
                    "برای خروج دوباره بزنید",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    // برای انتخاب فایل
    val fileCallbackRef = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // Completes a pending file choice. parseResult turns the result code and intent into the Uri
    // array, which is null when the picker is cancelled, and hands it to the stored callback. The
    // ref is cleared afterwards so the same callback is not answered twice.
    val fileChooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileCallbackRef.value ?: return@rememberLauncherForActivityResult
        val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        callback.onReceiveValue(uris)
        fileCallbackRef.value = null
    }
    // مدیریت درخواست دسترسی از صفحه وب
    val pendingPermissionRequest = remember { mutableStateOf<PermissionRequest?>(null) }
    // Answers the web permission request stored by requestWebPermissions. The request is taken and
    // cleared before anything else, so no later result can reach it again.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val req = pendingPermissionRequest.value
            pendingPermissionRequest.value = null
            if (req == null) return@rememberLauncherForActivityResult

            // Every requested permission must be granted; one denial denies the whole web request.
            // An empty result map counts as all granted, because all returns true on an empty
            // collection.
            val allGranted = result.values.all { it }
            // Grants every resource the page asked for, not only those matching the granted
            // permissions.
            if (allGranted) req.grant(req.resources) else req.deny()
        }
    Box(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()) {
            // The factory runs once and builds a SwipeRefreshLayout with the WebView as its only
            // child. The layout is the view Compose hosts.
            AndroidView(
                factory = { ctx ->
                    val swipe = SwipeRefreshLayout(ctx).apply {
                        swipeRef.value = this
                        // Pull-to-refresh reloads the start url through retry, not the page
                        // currently shown.
                        setOnRefreshListener {
                            retry(
                                url,
                                hasError,
                                isLoadingBlankForError,
                                overlayPageVisible,
                                swipeRef,
                                webViewRef
                            )
                        }
                        // The refresh gesture may start only when the page is scrolled to the top.
                        // canScrollVertically(-1) is true while the content can still scroll up,
                        // and that blocks the pull. With no WebView yet, false lets the pull
                        // through.
                        setOnChildScrollUpCallback { _, _ ->
                            webViewRef.value?.canScrollVertically(-1) ?: false
                        }
                    }

                    WebView(ctx).apply {
                        // Stored before the clients are attached, so retry and the back handler
                        // can reach this WebView.
                        webViewRef.value = this

                        // 🔹 فعال کردن کوکی‌ها
                        CookieManager.getInstance().setAcceptCookie(true)
                        // The third-party cookie setting is per WebView, so this instance is
                        // passed in.
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true) // برای کوکی‌های cross-domain
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true   // LocalStorage / SessionStorage
                            databaseEnabled = true
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            builtInZoomControls = false
                            displayZoomControls = false
                            setSupportZoom(false)
                            cacheMode = WebSettings.LOAD_DEFAULT
                            // Compatibility mode lets some insecure resources load inside https
                            // pages instead of blocking them all.
                            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                            // Lets page media start without a tap.
                            mediaPlaybackRequiresUserGesture = false

                            // Fixes page text at 100 percent, so the system font scale does not
                            // enlarge it.
                            textZoom = 100

                            userAgentString = userAgentString
                                .replace("; wv", "")
                                .replace("Version/4.0", "")
                        }
                        settings.userAgentString =
                            "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36"
                        WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)


                        // ⭐ قابلیت دانلود فایل (PDF, Excel, ZIP و…)
                        setDownloadListener { downloadUrl, userAgent, contentDisposition, mimetype, _ ->
                            try {
                                // DownloadManager.Request accepts only http and https URIs. Other
                                // schemes throw, and the catch below falls back to ACTION_VIEW. If
                                // no app handles that either, a toast tells the user.
                                val req = DownloadManager.Request(downloadUrl.toUri())
                                // Sends the WebView's user agent with the download, so the server
                                // sees the same client as for the page.
                                req.addRequestHeader("User-Agent", userAgent)
                                req.setMimeType(mimetype)
                                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                req.setAllowedOverMetered(true)
                                req.setAllowedOverRoaming(true)
                                // guessFileName derives the name from the Content-Disposition
                                // header, the url and the MIME type.
                                val fileName =
                                    URLUtil.guessFileName(downloadUrl, contentDisposition, mimetype)
                                // The file goes into the shared public Downloads folder, not
                                // app-private storage.
                                req.setDestinationInExternalPublicDir(
                                    Environment.DIRECTORY_DOWNLOADS,
                                    fileName
                                )


                                // دریافت DownloadManager از سیستم
                                val manager = ctx.getSystemService(DownloadManager::class.java)

                                // The system download service runs the download and shows the
                                // completion notification; the returned id is not kept.
                                manager.enqueue(req)

                            } catch (e: Exception) {
                                try {
                                    ctx.startActivity(
                                        Intent(Intent.ACTION_VIEW, downloadUrl.toUri())
                                    )
                                } catch (_: Exception) {
                                    android.widget.Toast.makeText(
                                        ctx,
                                        "دانلود این فایل ممکن نیست",
                                        android.widget.Toast.LENGTH_SHORT
                                    ).show()
                                }

                            }
                        }

                        // The page client shares the progress, error, overlay, refresh and splash
                        // holders, and updates them on page start, finish and error.
                        webViewClient = ProWebViewClient(
                            isLoadingBlankForError,
                            hasError,
                            progressValue,
                            overlayPageVisible,
                            swipeRef,
                            showSplashOverlay
                        )
                        // The chrome client gets the progress, error and overlay holders, plus
                        // both launchers and their pending refs, which the launcher callbacks
                        // above also read.
                        webChromeClient = ProWebChromeClient(
                            80,
                            progressValue,
                            hasError,
                            overlayPageVisible,
                            swipeRef,
                            fileChooserLauncher,
                            fileCallbackRef,
                            context,
                            activity,
                            permissionLauncher,
                            pendingPermissionRequest
                        )

                        // The start url loads once here; every later load of it goes through
                        // retry.
                        loadUrl(url)
                    }.also { web ->
                        swipe.addView(
                            web,
                            ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            )
                        )
                    }

                    swipe
                },
                modifier = Modifier.fillMaxSize()
            )

            // The bar shows only while progress is strictly between 0 and 100 and no error is
            // shown. Both 0 before a load starts and 100 after onPageFinished hide it.
            val showProgress = !hasError.value && progressValue.value in 1..99
            AnimatedVisibility(
                visible = showProgress,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                // Maps percent to a fraction, for example 45 gives 0.45; coerceIn keeps values
                // outside 0..100 inside the bar's range.
                LinearProgressIndicator(
                    progress = (progressValue.value / 100f).coerceIn(0f, 1f),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp),
                    color = Color(BuildConfig.PRIMARY_COLOR.toColorInt()),
                    trackColor = Color.LightGray.copy(alpha = 0.3f)
                )
            }
        }
        // The loading overlay stays hidden whenever the error screen shows, even if
        // overlayPageVisible is still true.
        AnimatedVisibility(
            visible = !hasError.value && overlayPageVisible.value,
            enter = fadeIn(),
            exit = fadeOut(),
            content = ComposableSingletons.MainActivityKt.loadingOverlay
        )
        // The error screen covers the WebView, including the about:blank page that
        // showConnectionError loads behind it.
        AnimatedVisibility(
            visible = hasError.value,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF111111)),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "خطا در اتصال، دوباره تلاش کنید",
                        color = Color.White,
                        fontFamily = appFont
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Retrying clears hasError first, so this screen fades out as the reload
                    // begins.
                    Button(
                        onClick = {
                            retry(
                                url,
                                hasError,
                                isLoadingBlankForError,
                                overlayPageVisible,
                                swipeRef,
                                webViewRef
                            )
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(BuildConfig.PRIMARY_COLOR.toColorInt()),
                            contentColor = Color.White
                        ),
                        content = ComposableSingletons.MainActivityKt.retryButtonLabel
                    )
                }
            }
        }
        // Declared last, so it draws above everything else. ProWebViewClient clears
        // showSplashOverlay 600 ms after a page finishes.
        AnimatedVisibility(
            visible = showSplashOverlay.value,
            enter = fadeIn(),
            exit = fadeOut(),
            content = ComposableSingletons.MainActivityKt.splashOverlay
        )
    }
}

/**
 * Starts with start false, so the first frame uses the initial values. LaunchedEffect then flips
 * it once, which animates the icon scale from 0.7 to 1 over 900 ms, the icon alpha from 0 to 1
 * over 700 ms and the subtitle alpha over 1200 ms. The title text is not faded.
 */
@Composable
fun SplashOverlay() {
    val start = remember { mutableStateOf(false) }

    val iconScale by animateFloatAsState(
        targetValue = if (start.value) 1f else 0.7f,
        animationSpec = tween(900, easing = FastOutSlowInEasing),
        label = ""
    )

    val iconAlpha by animateFloatAsState(
        targetValue = if (start.value) 1f else 0f,
        animationSpec = tween(700),
        label = ""
    )

    val textAlpha by animateFloatAsState(
        targetValue = if (start.value) 1f else 0f,
        animationSpec = tween(1200),
        label = ""
    )

    LaunchedEffect(Unit) {
        start.value = true
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {

            Image(
                painter = painterResource(R.drawable.app_icon),
                contentDescription = "logo",
                modifier = Modifier
                    .size(170.dp)
                    .shadow(12.dp, RoundedCornerShape(32.dp))
                    .clip(RoundedCornerShape(32.dp))
                    .scale(iconScale)
                    .alpha(iconAlpha)
            )

            Spacer(Modifier.height(24.dp))

            Text(
                text = "کارا یدک ",
                color = Color(BuildConfig.PRIMARY_COLOR.toColorInt()),
                fontSize = 28.sp,
                fontFamily = appFont
            )
            Spacer(Modifier.height(8.dp))

            Text(
                text = "پخش قطعات خودرو",
                color = Color(BuildConfig.PRIMARY_COLOR.toColorInt()),
                fontSize = 18.sp,
                fontFamily = appFont,
                modifier = Modifier.alpha(textAlpha)
            )
        }
    }
}
/**
 * Leaves error mode and starts a fresh load of url, showing the overlay and the refresh spinner
 * until onPageFinished or an error hides them. Clearing isLoadingBlankForError first means the
 * client treats the following page events as a normal load.
 */
private fun retry(
    url: String,
    hasError: MutableState<Boolean>,
    isLoadingBlankForError: MutableState<Boolean>,
    overlayPageVisible: MutableState<Boolean>,
    swipeRef: MutableState<SwipeRefreshLayout?>,
    webViewRef: MutableState<WebView?>
) {
    hasError.value = false
    isLoadingBlankForError.value = false
    overlayPageVisible.value = true
    swipeRef.value?.isRefreshing = true
    webViewRef.value?.loadUrl(url)
}

/**
 * Switches to the error screen. The flag is set before about:blank is loaded, so ProWebViewClient
 * recognizes that load in onPageStarted and onPageFinished and does not clear hasError. Stopping
 * first halts the failed page before it is replaced.
 */
fun showConnectionError(
    isLoadingBlankForError: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    overlayPageVisible: MutableState<Boolean>,
    swipeRef: MutableState<SwipeRefreshLayout?>,
    view: WebView?
) {
    isLoadingBlankForError.value = true
    view?.stopLoading()
    view?.loadUrl("about:blank")
    hasError.value = true
    overlayPageVisible.value = false
    swipeRef.value?.isRefreshing = false
}

/**
 * Without an activity no system dialog can be shown, so the page request is denied at once.
 * Otherwise the request is stored before launching, so permissionLauncher's callback can answer
 * it. A second call before the result replaces the stored request.
 */
fun requestWebPermissions(
    activity: Activity?,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingPermissionRequest: MutableState<PermissionRequest?>,
    neededPermissions: Array<String>, request: PermissionRequest
) {
    if (activity == null) {
        request.deny()
        return
    }

    pendingPermissionRequest.value = request
    permissionLauncher.launch(neededPermissions)
}
