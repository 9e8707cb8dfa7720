/*
 * Robolectric tests for MainActivity that act as the WebView engine: they call the WebView's own
 * client callbacks directly, then read the result from the Compose semantics tree and from
 * Robolectric shadows of the WebView, activity, toasts and DownloadManager. Each test uses the
 * activity that the rule has already started. The helpers find the WebView inside that activity's
 * view tree and run callbacks on the main thread through engine, which waits for recomposition
 * before any assertion. Timing tests move the looper clock and the Compose clock separately,
 * because the screen's timers and its animations run on different clocks.
 */
package com.example.myapplication

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.http.SslError
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Must match the URL the activity loads at start, because several tests compare lastLoadedUrl
     * with it.
     */
    private val appUrl = "https://webapp.example"
    /**
     * These three texts must equal the screen's strings exactly, since assertShown and
     * onNodeWithText match whole text.
     */
    private val slogan = "پخش قطعات خودرو"
    private val errorText = "خطا در اتصال، دوباره تلاش کنید"
    private val retryLabel = "تلاش مجدد"
    /**
     * The overlay is told apart from the loading bar by its indeterminate range info; the bar
     * reports a fraction in 0..1 instead.
     */
    private val overlay = hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)

    /**
     * Searched again on each read, and the !! fails the test at once if no WebView is on screen.
     */
    private val webView: WebView get() = find(rule.activity.window.decorView)!!
    /**
     * Assumes the WebView's direct parent is the refresh layout, which the first test checks.
     */
    private val swipe get() = webView.parent as SwipeRefreshLayout

    /**
     * Depth-first search that returns the first WebView in child order, or null when the tree has
     * none.
     */
    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** Runs engine callbacks on the main thread, then lets the screen settle. */
    private fun engine(block: WebView.() -> Unit) {
        rule.runOnUiThread { webView.block() }
        rule.waitForIdle()
    }

    /**
     * Only isForMainFrame varies, because the client uses it to choose between the error screen
     * and ignoring the failure.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(appUrl)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Passes on presence or absence; the assertion message is the text itself, so a failure names
     * the missing or extra text.
     */
    private fun assertShown(text: String, shown: Boolean = true) {
        val nodes = rule.onAllNodes(hasText(text)).fetchSemanticsNodes()
        assertEquals(text, shown, nodes.isNotEmpty())
    }

    private fun overlayShown() = rule.onAllNodes(overlay).fetchSemanticsNodes().isNotEmpty()

    /** Moves the main looper on by [millis], then lets animations run to their end. */
    private fun idleFor(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        // With autoAdvance off, Compose frames move only through this call, so one second is
        // enough for fades to finish.
        rule.mainClock.advanceTimeBy(1000)
    }

    @Test
    fun startShowsTheWebViewSetUpInsideSwipeRefreshAndLoadsTheUrl() {
        val web = webView
        assertTrue(web.parent is SwipeRefreshLayout)
        // lastLoadedUrl proves that loadUrl received appUrl at start.
        assertEquals(appUrl, shadowOf(web).lastLoadedUrl)
        with(web.settings) {
            assertTrue(javaScriptEnabled)
            assertTrue(domStorageEnabled)
            assertEquals(100, textZoom)
            assertFalse(builtInZoomControls)
            assertFalse(displayZoomControls)
            assertEquals(
                "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36",
                userAgentString
            )
        }
        // CookieManager is a process-wide singleton, so this checks the state the screen left
        // behind.
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(web.webViewClient is ProWebViewClient)
        assertTrue(web.webChromeClient is ProWebChromeClient)
    }

    @Test
    fun splashStaysThroughTheErrorPageAndLeaves600msAfterTheFirstRealPage() {
        rule.onNodeWithText(slogan).assertIsDisplayed()
        // Time moves only with the main looper here, so the 600 ms are measured exactly.
        rule.mainClock.autoAdvance = false
        engine {
            webViewClient.onReceivedError(this, request(mainFrame = true), null)
            webViewClient.onPageStarted(this, "about:blank", null)
            webViewClient.onPageFinished(this, "about:blank")
        }
        // One second on the looper shows that the blank page never starts the splash timer.
        idleFor(1000)
        assertShown(slogan)

        engine {
            webViewClient.onPageStarted(this, appUrl, null)
            webViewClient.onPageFinished(this, appUrl)
        }
        idleFor(599)
        assertShown(slogan)
        idleFor(1)
        assertShown(slogan, shown = false)
    }

    @Test
    fun progressShowsTheBarAndTheOverlayUntilThePageIsDone() {
        // Maps a percent to the bar's fraction: 50 becomes 0.5f.
        val bar = { p: Float -> hasProgressBarRangeInfo(ProgressBarRangeInfo(p, 0f..1f)) }
        engine {
            webViewClient.onPageStarted(this, appUrl, null)
            webChromeClient!!.onProgressChanged(this, 50)
        }
        rule.onNode(bar(0.5f)).assertExists()
        // At 50 the overlay stays, so overlayHideProgress is above 50.
        assertTrue(overlayShown())

        engine { webChromeClient!!.onProgressChanged(this, 80) }
        rule.onNode(bar(0.8f)).assertExists()
        // At 80 the overlay is gone, so overlayHideProgress is at most 80.
        assertFalse(overlayShown())

        engine { webViewClient.onPageFinished(this, appUrl) }
        // Matches any progress node, determinate or not, so neither the bar nor the overlay may
        // remain after the finish.
        assertTrue(rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun mainFrameErrorsShowTheErrorScreenAndSubresourceErrorsLeaveThePage() {
        engine { webViewClient.onReceivedError(this, request(mainFrame = false), null) }
        // A subresource failure loads nothing new; the page stays on appUrl.
        assertEquals(appUrl, shadowOf(webView).lastLoadedUrl)
        assertShown(errorText, shown = false)

        // The response is null; only the main-frame flag decides that the error screen appears.
        engine { webViewClient.onReceivedHttpError(this, request(mainFrame = true), null) }
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertShown(errorText)
        rule.onNodeWithText(retryLabel).assertIsDisplayed()
    }

    @Test
    fun sslErrorCancelsTheLoadAndShowsTheErrorScreen() {
        // Built without an engine so that cancel can be observed; the SslError itself is passed as
        // null.
        val handler = Shadow.newInstanceOf(SslErrorHandler::class.java)
        engine { webViewClient.onReceivedSslError(this, handler, null as SslError?) }
        assertTrue(shadowOf(handler).wasCancelCalled())
        assertEquals("about:blank", shadowOf(webView).lastLoadedUrl)
        assertShown(errorText)
    }

    @Test
    fun retryButtonHidesTheErrorAndLoadsTheUrlAgain() {
        engine { webViewClient.onReceivedError(this, request(mainFrame = true), null) }
        rule.onNodeWithText(retryLabel).performClick()
        rule.waitForIdle()
        assertShown(errorText, shown = false)
        assertTrue(overlayShown())
        // Retry also turns on the refresh spinner, which the next progress of 80 or more turns
        // off.
        assertTrue(swipe.isRefreshing)
        assertEquals(appUrl, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pullAtTheTopOfThePageRefreshesIt() {
        engine { webViewClient.onReceivedError(this, request(mainFrame = true), null) }
        rule.runOnUiThread {
            // Trace: a press at y 10, twenty moves of 20 px down to y 410, then a release, a pull
            // of 400 px in the middle of the width.
            val x = swipe.width / 2f
            val t = SystemClock.uptimeMillis()
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
            for (i in 1..20) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, 10f + 20 * i, 0))
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 21, MotionEvent.ACTION_UP, x, 410f, 0))
        }
        assertTrue(swipe.isRefreshing)
        // The listener runs when the spinner's animation ends, which needs frames Robolectric never draws.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        rule.runOnUiThread { (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        rule.waitForIdle()
        assertShown(errorText, shown = false)
        assertEquals(appUrl, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInHistoryElseNeedsTwoPressesWithin2s() {
        // Goes through the dispatcher, so the back callback that the screen registered decides
        // what happens.
        val back = { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() } }
        shadowOf(webView).setCanGoBack(true)
        back()
        // With history, back only calls goBack and shows no toast.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals(0, ShadowToast.shownToastCount())

        shadowOf(webView).setCanGoBack(false)
        back()
        // Without history, the first press only warns with a toast.
        assertEquals(1, ShadowToast.shownToastCount())
        Thread.sleep(2100) // the screen reads the wall clock, which Robolectric's clock leaves alone
        back()
        // After more than 2 s, a press counts as a first press again and warns again instead of
        // closing.
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(rule.activity.isFinishing)
        back()
        // A second press within 2 s finishes the activity.
        assertTrue(rule.activity.isFinishing)
    }

    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun fileChooserAnswersThePageOnceWithTheFilesOrNull() {
        // Only createIntent matters to the client; the shadow reads the result in place of the
        // engine.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        val answers = mutableListOf<Array<Uri>?>()
        val picked = Uri.parse("content://files/report.pdf")
        val shadow = shadowOf(rule.activity)

        // The callback records every answer, so a double answer or a missing answer shows in the
        // count at the end.
        engine { webChromeClient!!.onShowFileChooser(this, { answers += it }, params) }
        val chooser = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        // RESULT_OK with data becomes the picked Uri through the shadow's parseResult.
        rule.runOnUiThread { shadow.receiveResult(chooser, Activity.RESULT_OK, Intent().setData(picked)) }

        engine { webChromeClient!!.onShowFileChooser(this, { answers += it }, params) }
        val second = shadow.nextStartedActivityForResult.intent
        rule.runOnUiThread { shadow.receiveResult(second, Activity.RESULT_CANCELED, null) }
        // A second result after the cancel must add nothing, because the first answer cleared the
        // stored callback.
        rule.runOnUiThread { shadow.receiveResult(second, Activity.RESULT_OK, Intent().setData(picked)) }

        // With no app to pick files, the page is answered with nothing at once.
        shadowOf(rule.activity.application).checkActivities(true)
        engine { webChromeClient!!.onShowFileChooser(this, { answers += it }, params) }

        // Three answers in all: the file, the cancel and the failed launch.
        assertEquals(3, answers.size)
        assertArrayEquals(arrayOf(picked), answers[0])
        assertNull(answers[1])
        assertNull(answers[2])
    }

    /**
     * Records what the client grants or denies in place of the engine.
     */
    private class PageRequest(private val wanted: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://webapp.example")
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun cameraRequestIsGrantedOnlyWhenAndroidGrantsTheCamera() {
        // The denied case runs first; each round uses a fresh request so that its answer cannot
        // leak into the next round.
        for (answer in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            val page = PageRequest(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            engine { webChromeClient!!.onPermissionRequest(page) }
            val asked = shadowOf(rule.activity).lastRequestedPermission
            // A video capture resource maps to the CAMERA permission alone.
            assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
            rule.runOnUiThread {
                // The same request code routes the answer to the screen's permission launcher,
                // which grants or denies the stored page request.
                rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(answer))
            }
            if (answer == PackageManager.PERMISSION_GRANTED) {
                assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), page.granted)
            } else {
                assertTrue(page.denied)
                assertNull(page.granted)
            }
        }
    }

    @Test
    fun downloadsAreQueuedAndOtherSchemesOpenWithActionView() {
        val listener = shadowOf(webView).downloadListener
        rule.runOnUiThread {
            // The filename comes from the content disposition and the user agent from the second
            // argument; both appear in the queued request.
            listener.onDownloadStart("$appUrl/files/get?id=7", "Agent/1", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        }
        val manager = shadowOf(rule.activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        val queued = shadowOf(manager.getRequest(0))
        assertEquals(Uri.parse("$appUrl/files/get?id=7"), queued.uri)
        assertEquals("report.pdf", queued.destination.lastPathSegment)
        assertTrue(queued.requestHeaders.any { it.first == "User-Agent" && it.second == "Agent/1" })
        // The notification stays visible after the download completes.
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, queued.notificationVisibility)

        // A data: URL is not queued; the count stays at 1, and it is opened with ACTION_VIEW
        // instead.
        rule.runOnUiThread { listener.onDownloadStart("data:text/plain,hi", "Agent/1", null, "text/plain", 2) }
        assertEquals(1, manager.requestCount)
        val opened = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("data:text/plain,hi", opened.dataString)
    }
}
