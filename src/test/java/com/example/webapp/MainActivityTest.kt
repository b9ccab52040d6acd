/*
 * Robolectric tests that drive MainActivity through its WebView, its clients and its Compose
 * overlay. They check outward effects: loaded URLs, toasts, cookies, permission requests, spoken
 * text, started intents, download requests and the torch mode. Each test builds a fresh activity
 * with start() and reaches Compose nodes with click and shows. The clients are taken from the
 * WebView shadow and called by hand, as WebView itself would call them.
 */
package com.example.webapp

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import com.example.webapp.MainActivity.Companion.HOME_URL
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun opensThePortalWithItsSettings() {
        val webView = start().webView
        assertEquals(HOME_URL, shadowOf(webView).lastLoadedUrl)
        with(webView.settings) {
            // Pinch zoom is on while the on-screen zoom buttons are hidden.
            assertTrue(javaScriptEnabled && domStorageEnabled && builtInZoomControls && !displayZoomControls)
            assertEquals(100, textZoom)
        }
    }

    @Test
    fun sessionIsResetOnFirstStartAndOnANewDayOnly() {
        // The cookie is set before the first start, so its absence afterwards proves the reset
        // clears cookies.
        CookieManager.getInstance().setCookie(HOME_URL, "sessione=1")
        start()
        assertEquals("Sessione giornaliera terminata.", ShadowToast.getTextOfLatestToast())
        assertNull(CookieManager.getInstance().getCookie(HOME_URL))
        val prefs = app.getSharedPreferences("WebAppPrefs", 0)
        // A missing value reads as 0, so a positive number shows the reset stored its time.
        val cleared = prefs.getLong("last_cache_clear_timestamp", 0)
        assertTrue(cleared > 0)

        ShadowToast.reset()
        start()
        assertEquals(0, ShadowToast.shownToastCount())

        // Moving the stored time back two days (2 * 24 * 3600 * 1000 = 172800000 ms) makes the
        // next start count as a new day.
        prefs.edit().putLong("last_cache_clear_timestamp", cleared - 2 * 24 * 3600 * 1000).commit()
        start()
        assertEquals("Sessione giornaliera terminata.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun permissionsAreAskedAndSetUpTheTorchEvenWhenRefused() {
        addFlashCamera()
        // With granted = false nothing is pre-granted, so all five permissions are requested, in
        // this order.
        val activity = start(granted = false)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(
            listOf("ACCESS_FINE_LOCATION", "CAMERA", "RECORD_AUDIO", "CALL_PHONE", "POST_NOTIFICATIONS"),
            request.requestedPermissions.map { it.substringAfterLast('.') }
        )
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(5) { if (it == 0) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        )
        idle()
        assertEquals("Permessi necessari per alcune funzionalità.", ShadowToast.getTextOfLatestToast())
        // The torch still turns on after CAMERA was refused.
        assertTrue(activity.setTorchState(true))
        idle() // a state write left pending stalls Compose's frames in the tests after this one
    }

    @Test
    fun pageTextIsReadAloudInChunksWithinTheLimit() {
        val page = shadowOf(start().webView).getJavascriptInterface("Android") as WebAppInterface
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        page.speak("Buongiorno")
        assertEquals(listOf("Buongiorno"), tts.spokenTextList)
        // A short text replaces whatever was being spoken.
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.queueMode)
        page.speak(" ")
        assertTrue(tts.isStopped)

        val limit = TextToSpeech.getMaxSpeechInputLength()
        // Sentences are cut after a period, words after a space, and text with neither is cut at
        // the limit itself.
        for ((text, end) in listOf("Una frase. " to ".", "parola " to " ", "x" to "x")) {
            // Repeating up to about twice the limit forces several chunks. With a limit of 4000,
            // "parola " (7 chars) repeats 8000 / 7 = 1142 times, giving 7994 characters.
            val long = text.repeat(2 * limit / text.length)
            val before = tts.spokenTextList.size
            page.speak(long)
            val chunks = tts.spokenTextList.drop(before)
            assertTrue(chunks.size > 1 && chunks.all { it.length <= limit } && chunks.dropLast(1).all { it.endsWith(end) })
            // Spaces are ignored because chunks may be trimmed where they are cut; no other
            // character may be lost.
            assertEquals(long.replace(" ", ""), chunks.joinToString("").replace(" ", ""))
            assertEquals(TextToSpeech.QUEUE_ADD, tts.queueMode)
        }
    }

    @Test
    fun speedDialGoesHomeReloadsAndStartsTheAssistant() {
        val activity = start()
        val webView = shadowOf(activity.webView)
        activity.webView.loadUrl("$HOME_URL/news")
        // loadUrl alone does not run the client, so the finished page is reported by hand, as
        // WebView would report it.
        webView.webViewClient.onPageFinished(activity.webView, "$HOME_URL/news")
        idle()
        activity.click("Menu")
        activity.click("Home")
        assertEquals(HOME_URL, webView.lastLoadedUrl)
        // The menu closed itself after the choice.
        assertFalse(activity.shows("Ricarica"))
        activity.click("Menu")
        activity.click("Ricarica")
        assertEquals(1, webView.reloadInvocations)
        activity.click("Menu")
        activity.click("Assistente")
        // "Assistente" clicks the page's voiceButton element through a script.
        assertEquals("document.getElementById('voiceButton').click();", webView.lastEvaluatedJavascript)
    }

    @Test
    fun torchGoesOnAndOffOrIsToldUnavailable() {
        // No flash camera has been added yet, so the torch toggle can only show the toast.
        val noFlash = start()
        noFlash.click("Menu")
        noFlash.click("Torcia spenta")
        assertEquals("Funzione torcia non disponibile.", ShadowToast.getTextOfLatestToast())

        addFlashCamera()
        val activity = start()
        activity.click("Menu")
        activity.click("Torcia spenta")
        // The id "0" is the camera added by addFlashCamera.
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        activity.click("Menu")
        activity.click("Torcia accesa")
        assertFalse(shadowOf(cameras).getTorchMode("0"))
    }

    // AppWebViewClient reads only the request's URL.
    private fun request(url: String) = WebResourceRequest::class.java.let {
        // Every call on this proxy returns the same parsed Uri, which fits only getUrl.
        Proxy.newProxyInstance(it.classLoader, arrayOf(it)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest
    }

    @Test
    fun mapsAndAppLinksLeaveTheWebViewAndWebLinksStay() {
        val activity = start()
        val client = shadowOf(activity.webView).webViewClient
        val opens = { url: String -> client.shouldOverrideUrlLoading(activity.webView, request(url)) }
        // Maps links, phone numbers and other app schemes are claimed by returning true, and an
        // ACTION_VIEW intent for the same URI is started.
        for (url in listOf("https://maps.google.com/?q=Roma", "tel:0612345", "whatsapp://send?text=ciao")) {
            assertTrue(opens(url))
            // Intent has no value equality, so the two intents are compared as URI strings.
            assertEquals(Intent(Intent.ACTION_VIEW, Uri.parse(url)).toUri(0), shadowOf(activity).nextStartedActivity.toUri(0))
        }
        assertFalse(opens("$HOME_URL/pagina"))
        assertNull(shadowOf(activity).nextStartedActivity)

        // From here on, Robolectric starts only intents that some activity resolves; the next URLs
        // find none.
        shadowOf(app).checkActivities(true)
        assertFalse(opens("https://www.google.com/maps/place/Roma"))
        assertTrue(opens("mailto:info@portal.example"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Back calls goBack only after canGoBack is set and a finished page has been reported; with no
     * history it is never called.
     */
    @Test
    fun backGoesBackInThePageHistoryWhenItCan() {
        val activity = start()
        val webView = activity.webView
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, shadowOf(webView).goBackInvocations)

        shadowOf(webView).setCanGoBack(true)
        webView.loadUrl("$HOME_URL/pagina")
        shadowOf(webView).webViewClient.onPageFinished(webView, "$HOME_URL/pagina")
        idle()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
    }

    @Test
    fun downloadGoesToDownloadManager() {
        val activity = start()
        // The cookie is set after start so the first-start reset does not wipe it. The request
        // must then carry it.
        CookieManager.getInstance().setCookie(HOME_URL, "sessione=1")
        shadowOf(activity.webView).downloadListener.onDownloadStart(
            "$HOME_URL/file/listino.pdf", "agent", "attachment; filename=\"listino.pdf\"", "application/pdf", 10
        )
        val request = shadowOf(shadowOf(activity.getSystemService(DownloadManager::class.java)).getRequest(0))
        assertEquals("listino.pdf", request.title)
        // The request carries the page's cookie and user agent as headers, in this order.
        assertEquals(listOf("Cookie" to "sessione=1", "User-Agent" to "agent"), request.requestHeaders.map { it.first to it.second })
        // The name comes from the Content-Disposition header, and the file goes to the public
        // Download folder.
        assertTrue(request.destination.toString().endsWith("Download/listino.pdf"))
        assertEquals("Download avviato...", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Minimal chooser parameters: their image GET_CONTENT intent is what onShowFileChooser wraps
     * in a chooser.
     */
    private val params = object : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun fileChooserHandsThePickedOrShotFileToThePage() {
        val activity = start()
        val chrome = shadowOf(activity.webView).webChromeClient
        val picked = Uri.parse("content://media/external/images/1")
        val answers = mutableListOf<List<Uri>?>()
        // Opens the chooser and answers it with the given result. It returns the camera output URI
        // offered as the extra initial intent.
        val choose = { resultCode: Int, data: Intent? ->
            chrome.onShowFileChooser(activity.webView, { answers += it?.toList() }, params)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            idle()
            @Suppress("DEPRECATION")
            (chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent)
                .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        }
        choose(Activity.RESULT_OK, Intent().setData(picked))
        // RESULT_OK without data stands for a camera shot, so the page receives the temp file's
        // URI.
        val photo = choose(Activity.RESULT_OK, null)!!
        assertEquals("com.example.webapp.fileprovider", photo.authority)
        choose(Activity.RESULT_CANCELED, null)
        // Three answers in order show that each chooser was answered exactly once: picked, shot,
        // then null on cancel.
        assertEquals(listOf(listOf(picked), listOf(photo), null), answers)
    }

    @Test
    fun alertShowsOverThePageUntilTheDurationOrATap() {
        val activity = start()
        val chrome = shadowOf(activity.webView).webChromeClient
        var confirmed = false
        // Returning true and confirming at once keep the page from waiting on the alert.
        assertTrue(chrome.onJsAlert(activity.webView, HOME_URL, "Salvato", JsResult { confirmed = true }))
        idle()
        assertTrue(confirmed && activity.shows("Salvato"))
        Thread.sleep(MainActivity.CUSTOM_JS_ALERT_DURATION_MS) // Compose's delay() runs on real time here
        idle()
        assertFalse(activity.shows("Salvato"))

        chrome.onJsAlert(activity.webView, HOME_URL, "Inviato", JsResult {})
        idle()
        // The click goes to the card's merged node, and it dismisses the alert before the timer
        // runs out.
        activity.click("Inviato")
        assertFalse(activity.shows("Inviato"))
    }

    @Test
    fun pageGetsLocationMicrophoneAndCamera() {
        val chrome = shadowOf(start().webView).webChromeClient
        var location = false
        chrome.onGeolocationPermissionsShowPrompt(HOME_URL) { _, allow, _ -> location = allow }
        var granted: Array<String>? = null
        val asked = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // The fake request records what is granted. The client must grant exactly the resources
        // asked for.
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(HOME_URL)
            override fun getResources() = asked
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() {}
        })
        assertTrue(location)
        assertArrayEquals(asked, granted)
    }
}
