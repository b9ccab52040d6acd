/*
 * Hosts the single WebView screen and supplies the native features its page uses: speech through a
 * JavaScript bridge, the camera torch, file-chooser results, downloads and a daily wipe of cookies
 * and cache. onCreate runs the wipe first, starts speech initialization and sets the Compose
 * content. The root composable requests permissions and sets up the torch once they are answered.
 * It then builds the WebView screen, reading Compose state fields kept on the activity so changes
 * to them redraw it.
 */
package com.example.webapp

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Calendar
import java.util.Locale

class MainActivity : ComponentActivity(), TextToSpeech.OnInitListener {

    /**
     * Created in onCreate and not null from then on, even if initialization failed; onDestroy
     * stops and releases it.
     */
    private var tts: TextToSpeech? = null
    private var cameraManager: CameraManager? = null
    /**
     * First camera reporting a flash. It stays null when there is none or initialization threw,
     * and then setTorchState shows a toast and returns false.
     */
    private var torchCameraId: String? = null
    /**
     * Compose state, so each successful setTorchState recomposes WebAppRoot with the new value.
     */
    private var currentFlashlightState by mutableStateOf(false)
    /**
     * Answered once by the launcher below and then cleared, so a later result cannot reach a stale
     * callback.
     */
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Used as the chooser result when the returned intent carries no data URI, and cleared
     * together with the callback.
     */
    var cameraPhotoUri: Uri? = null

    // --- State for custom JS alerts ---
    var customJsAlertMessage by mutableStateOf<String?>(null)
    var showCustomJsAlert by mutableStateOf(false)
    /**
     * Only RESULT_OK yields URIs: the returned intent's data URI wins, otherwise the stored camera
     * URI, otherwise null. Any other result passes null, which tells the WebView the choice was
     * cancelled.
     */
    val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            var results: Array<Uri>? = null
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val dataUriString = data?.dataString
                if (data != null && dataUriString != null) {
                    results = arrayOf(Uri.parse(dataUriString))
                } else {
                    cameraPhotoUri?.let { results = arrayOf(it) }
                }
            }
            filePathCallback?.onReceiveValue(results)
            filePathCallback = null
            cameraPhotoUri = null
        }
    companion object {
        /**
         * Default of the saved URL state in WebAppScreen, so it loads only when no URL was saved.
         */
        const val HOME_URL = "https://portal.example"
        private const val PREFS_NAME = "WebAppPrefs"
        private const val LAST_CACHE_CLEAR_KEY = "last_cache_clear_timestamp"
        const val CUSTOM_JS_ALERT_DURATION_MS = 3500L
    }
    /**
     * Wipes data when the stored timestamp falls on a different local calendar day. Example: last
     * wipe at 23:50 on day 100, app opened at 00:10 on day 101, so the days differ, everything is
     * wiped and the new time is stored. Opened again at 09:00 on day 101, nothing happens.
     */
    private fun clearCacheIfNeeded() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val lastClearTimestamp = prefs.getLong(LAST_CACHE_CLEAR_KEY, 0L)

        val currentTimeCalendar = Calendar.getInstance()
        val lastClearDateCalendar = Calendar.getInstance().apply {
            timeInMillis = lastClearTimestamp
        }

        val sameDay = currentTimeCalendar.get(Calendar.DAY_OF_YEAR) == lastClearDateCalendar.get(Calendar.DAY_OF_YEAR) &&
                currentTimeCalendar.get(Calendar.YEAR) == lastClearDateCalendar.get(Calendar.YEAR)

        // La cache e i cookie vengono cancellati solo se è un nuovo giorno rispetto all'ultima volta.
        if (lastClearTimestamp == 0L || !sameDay) { // Primo avvio o nuovo giorno
            Log.i("WebAppCache", "Nuovo giorno rilevato. Pulizia di cache e cookie.")
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            // A throwaway WebView is created only to call clearCache; the cache is per
            // application, so this clears it for every WebView in the app.
            WebView(this).clearCache(true)
            Toast.makeText(this, "Sessione giornaliera terminata.", Toast.LENGTH_SHORT).show()
            prefs.edit().putLong(LAST_CACHE_CLEAR_KEY, currentTimeCalendar.timeInMillis).apply()
        } else {
            Log.i("WebAppCache", "Cache giornaliera ancora valida.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent so the first page load cannot reuse the previous day's cookies or
        // cache.
        clearCacheIfNeeded() // Eseguiamo la gestione della cache all'inizio

        tts = TextToSpeech(this, this)
        if (BuildConfig.DEBUG) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        scheduleNotificationWorker(this)
        setContent {
            WebAppRoot()
        }
    }

    /**
     * Called by the engine when the asynchronous start begun in onCreate ends; Italian is selected
     * only on success.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.setLanguage(Locale.ITALIAN)
            Log.i("TTS", "Sintesi vocale inizializzata con successo.")
        } else {
            Log.e("TTS", "Inizializzazione della sintesi vocale fallita!")
        }
    }


    /**
     * Speaks text from the JavaScript bridge, replacing anything already playing, and treats blank
     * text as a stop command. Text over the engine limit is cut into pieces that are queued in
     * order.
     */
    private fun speakOut(text: String) {
        // Se la sintesi vocale non è disponibile, non fare nulla.
        val ttsInstance = tts ?: return

        // 'text.isBlank()' controlla se una stringa è vuota o contiene solo spazi.
        if (text.isBlank()) {
            ttsInstance.stop()
            Log.i("TTS", "Comando di stop ricevuto da JavaScript.")
            return
        }

        // One below the limit because a cut at this index yields a chunk of index plus one
        // characters, which still fits.
        val maxInputLength = TextToSpeech.getMaxSpeechInputLength() - 1

        if (text.length <= maxInputLength) {
            // Il testo rientra nel limite, lo pronunciamo normalmente.
            // QUEUE_FLUSH sostituisce l'audio precedente.
            ttsInstance.speak(text, TextToSpeech.QUEUE_FLUSH, null, "single_utterance_id")
        } else {
            // Il testo è troppo lungo, lo dividiamo in "chunk" (parti).
            Log.i("TTS", "Testo lungo rilevato (${text.length} caratteri). Suddivisione intelligente in corso...")

            // Creiamo una lista per contenere i nostri chunk di testo.
            val chunks = mutableListOf<String>()
            var remainingText = text

            while (remainingText.isNotEmpty()) {
                if (remainingText.length > maxInputLength) {
                    // Tentiamo di trovare l'ultimo punto all'interno del nostro limite.
                    var splitIndex = remainingText.lastIndexOf('.', startIndex = maxInputLength)

                    // Se non troviamo un punto, cerchiamo l'ultimo spazio.
                    if (splitIndex == -1) {
                        splitIndex = remainingText.lastIndexOf(' ', startIndex = maxInputLength)
                    }
                    // Se non troviamo né punti né spazi, dividiamo al limite massimo.
                    if (splitIndex == -1) {
                        // With no period or space, the cut gives a chunk of exactly maxInputLength
                        // plus one characters, the engine limit.
                        splitIndex = maxInputLength
                    }

                    // Aggiungiamo il chunk alla lista, includendo la punteggiatura.
                    chunks.add(remainingText.substring(0, splitIndex + 1))
                    // Rimuoviamo il chunk appena aggiunto e gli eventuali spazi iniziali dal resto.
                    remainingText = remainingText.substring(splitIndex + 1).trimStart()
                } else {
                    // L'ultimo pezzo di testo rientra sicuramente nel limite.
                    chunks.add(remainingText)
                    remainingText = ""
                }
            }

            // --- Queueing the Speech ---
            // Pronunciamo il primo chunk sostituendo qualsiasi altra cosa.
            ttsInstance.speak(chunks.first(), TextToSpeech.QUEUE_FLUSH, null, "chunk_0")

            // Mettiamo in coda tutti i chunk successivi.
            chunks.drop(1).forEachIndexed { index, chunk ->
                ttsInstance.speak(chunk, TextToSpeech.QUEUE_ADD, null, "chunk_${index + 1}")
            }
        }
    }



    override fun onDestroy() {
        tts?.stop()
        tts?.shutdown()
        super.onDestroy()
    }

    // --- Flashlight Methods ---
    private fun initializeFlashlight() {
        // Any exception resets both fields, so setTorchState then treats the torch as unavailable.
        try {
            cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            torchCameraId = cameraManager?.cameraIdList?.firstOrNull {
                cameraManager!!.getCameraCharacteristics(it)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
            if (torchCameraId != null) {
                Log.i("FlashlightDebug", "Torcia inizializzata con ID: $torchCameraId")
            } else {
                Log.w("FlashlightDebug", "Nessuna torcia disponibile.")
            }
        } catch (e: Exception) {
            Log.e("FlashlightDebug", "Errore init torcia: ${e.message}", e)
            cameraManager = null
            torchCameraId = null
        }
    }

    /**
     * Returns true once setTorchMode returns and records the new state. Returns false if it throws
     * or no torch was found, and shows a toast only in the second case.
     */
    fun setTorchState(enable: Boolean): Boolean {
        torchCameraId?.let { id ->
            try {
                cameraManager?.setTorchMode(id, enable)
                currentFlashlightState = enable
                Log.i("FlashlightDebug", "Torcia ${if (enable) "ACCESA" else "SPENTA"}.")
                return true
            } catch (e: Exception) {
                Log.e("FlashlightDebug", "Errore setTorchMode: ${e.message}", e)
            }
        }
        if (torchCameraId == null) {
            Toast.makeText(this, "Funzione torcia non disponibile.", Toast.LENGTH_SHORT).show()
        }
        return false
    }
    // --- End Flashlight Methods ---

    @Composable
    private fun WebAppRoot() {
        // The torch is set up after the permission answer, whether or not it was granted; a
        // refusal only adds a toast.
        RequestPermissions { granted ->
            initializeFlashlight()
            if (!granted) {
                Toast.makeText(
                    this,
                    "Permessi necessari per alcune funzionalità.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        WebAppScreen(
            initialFlashlightState = currentFlashlightState,
            onFlashlightStateChanged = { newState ->
                setTorchState(newState)
            },
            jsAlertMessageToShow = customJsAlertMessage,
            showJsAlert = showCustomJsAlert,
            onJsAlertDismiss = { showCustomJsAlert = false }
        )
    }


    @Composable
    private fun RequestPermissions(onPermissionsResult: (Boolean) -> Unit) {
        val permissionsToRequest = buildList {
            add(android.Manifest.permission.ACCESS_FINE_LOCATION)
            add(android.Manifest.permission.CAMERA)
            add(android.Manifest.permission.RECORD_AUDIO)
            add(android.Manifest.permission.CALL_PHONE)
            // POST_NOTIFICATIONS is a runtime permission only from Android 13, so it is requested
            // only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        val launcher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { grants -> onPermissionsResult(grants.all { it.value }) }

        // Keyed on Unit, so the request launches once when this composable enters composition, not
        // on every recomposition.
        LaunchedEffect(Unit) { launcher.launch(permissionsToRequest.toTypedArray()) }
    }

    @Composable
    private fun WebAppScreen(
        initialFlashlightState: Boolean,
        onFlashlightStateChanged: (Boolean) -> Unit,
        jsAlertMessageToShow: String?,
        showJsAlert: Boolean,
        onJsAlertDismiss: () -> Unit
    ) {
        // Lets the menu callbacks and the back handler reach the WebView; null until the factory
        // runs.
        val webViewInstance = remember { mutableStateOf<WebView?>(null) }
        // Survives configuration changes and is written by AppWebViewClient after each load;
        // writing a new value here is how the screen navigates.
        val currentWebViewUrl = rememberSaveable { mutableStateOf(HOME_URL) }
        val canGoBack = remember { mutableStateOf(false) }

        Box(modifier = Modifier.fillMaxSize()) {
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Exposes the bridge to page scripts as the Android object; text it passes
                        // goes to speakOut.
                        addJavascriptInterface(WebAppInterface { text -> speakOut(text) }, "Android")
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        webChromeClient = createWebChromeClient(this, ctx)
                        webViewClient = AppWebViewClient(
                            canGoBack = canGoBack,
                            currentWebViewUrl = currentWebViewUrl,
                            context = ctx
                        )
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            allowFileAccess = true
                            allowContentAccess = true
                            setGeolocationEnabled(true)
                            mediaPlaybackRequiresUserGesture = false
                            textZoom = 100
                            setSupportZoom(true)
                            builtInZoomControls = true
                            displayZoomControls = false
                        }
                        setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                            try {
                                val request = DownloadManager.Request(Uri.parse(url))
                                request.setMimeType(mimetype)
                                // Copies the WebView's cookies for this URL so the download runs
                                // in the same session as the page.
                                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                                request.addRequestHeader("User-Agent", userAgent)
                                request.setDescription("Download file...")
                                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype))
                                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                                // Title and destination use the same guessed name, built from the
                                // URL, Content-Disposition and MIME type.
                                request.setDestinationInExternalPublicDir(
                                    Environment.DIRECTORY_DOWNLOADS,
                                    URLUtil.guessFileName(url, contentDisposition, mimetype)
                                )
                                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                                Toast.makeText(this@MainActivity, "Download avviato...", Toast.LENGTH_LONG).show()
                            } catch (e: Exception) {
                                Log.e("WebViewDownload", "Error download: ${e.message}", e)
                            }
                        }
                        // Loads the saved URL, so a WebView recreated after a configuration change
                        // reopens the last finished page rather than the home page.
                        loadUrl(currentWebViewUrl.value)
                        webViewInstance.value = this
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { wv ->
                    if (wv.url != currentWebViewUrl.value) {
                        // Loads only when the state differs from the shown page, so onPageFinished
                        // writing the finished URL back does not start another load.
                        wv.loadUrl(currentWebViewUrl.value)
                    }
                    canGoBack.value = wv.canGoBack()
                }
            )

            // Menu navigation only writes the URL state, and the update block performs the load.
            // The assistant action clicks the page element with id voiceButton, so it does
            // something only on pages that contain it.
            SpeedDialFab(
                initialFlashlightState = initialFlashlightState,
                onFlashlightStateChanged = onFlashlightStateChanged,
                onNavigateToUrl = { url -> currentWebViewUrl.value = url },
                onRefresh = { webViewInstance.value?.reload() },
                onActivateAssistant = {
                    webViewInstance.value?.evaluateJavascript(
                        "document.getElementById('voiceButton').click();", null
                    )
                }
            )

            // --- Custom JS Alert UI ---
            CustomJsAlertUI(
                message = jsAlertMessageToShow,
                isVisible = showJsAlert,
                onDismissRequest = onJsAlertDismiss
            )
            // --- End Custom JS Alert UI ---
        }

        // Enabled only while the WebView has history; otherwise back falls through to the
        // activity's default handling.
        BackHandler(enabled = canGoBack.value) { webViewInstance.value?.goBack() }
    }
}
