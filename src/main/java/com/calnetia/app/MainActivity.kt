/*
 * Hosts a browser shell: a WebView showing pages from one server, plus toolbar buttons and a
 * navigation drawer that load fixed paths under that server, and a search box that suggests as you
 * type. Typed text waits 300 ms on a main-thread handler, then a single-thread executor fetches
 * and parses JSON suggestions and posts them back to the main thread, which shows the list only if
 * the box still has focus and at least two characters. Picking a suggestion either searches with
 * its label or loads its uri. On each resume the activity asks the notification scheduler to check
 * now and queries Play in-app updates for a flexible update, offering a restart snackbar once one
 * is downloaded. The current URL and WebView history go into the instance state bundle and come
 * back on recreation.
 */
package com.calnetia.app

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray

/**
 * Implements the drawer's item listener, so menu taps arrive in onNavigationItemSelected once
 * onCreate passes this to setNavigationItemSelectedListener.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var searchInput: EditText
    /**
     * Assigned in onCreate; as a lateinit property, reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var autocompleteList: RecyclerView
    private lateinit var autocompleteAdapter: AutocompleteAdapter

    /**
     * One background thread runs autocomplete requests in submission order, so a slow request
     * delays later ones rather than racing them; onDestroy stops it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler used both to debounce autocomplete and to post fetched results back to
     * the UI thread, since views may only be touched there.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Keeps the last scheduled debounce task so the next keystroke can cancel it before posting a
     * new one.
     */
    private var autocompleteRunnable: Runnable? = null
    private val autocompleteDelay = 300L // ms

    /**
     * Resolved once per activity instance, and every URL below is built from it by plain
     * concatenation, so a value ending in a slash would yield paths with a double slash.
     */
    private val calnetiaUrl = serverUrl()
    private val homeUrl = calnetiaUrl
    private val contactUrl = "$calnetiaUrl/contact"
    private val indexListUrl = "$calnetiaUrl/admin/solr_manager"
    private val loginUrl = "$calnetiaUrl/users/login"
    /**
     * The q parameter comes last and is empty, so performSearch appends the encoded term directly
     * after it.
     */
    private val searchBaseUrl = "$calnetiaUrl/search/calnetia?topbar=off&in=web&og=yes&locale=&duration=&source=&fresh=no&lang=&q="
    /**
     * Same layout as the search URL: term is the final parameter and fetchAutocomplete appends the
     * encoded text.
     */
    private val autocompleteUrl = "$calnetiaUrl/solr_manager/tika_autocomplete/calnetia?lang=&og=yes&fresh=no&source=&in=web&locale=&term="

    // Navigation URLs
    private val demoAiSearchUrl = "$calnetiaUrl/search/rueb?topbar=block&q=%F0%9F%90%95&in=web&og=yes&locale=&duration=&source=&fresh=no&lang="
    private val hybridSearchDocUrl = "$calnetiaUrl/faq/view/calnetia-ai-nlp/170/testing-calnetia-vector-search"
    private val enterpriseUrl = "$calnetiaUrl/enterprise-solr-cloud"
    private val serviceStatusUrl = "$calnetiaUrl/service-status"
    private val addNewIndexUrl = "$calnetiaUrl/admin/solr_manager/add_new"
    private val tfaUrl = "$calnetiaUrl/admin/solr_manager/tfa"
    private val changePasswordUrl = "$calnetiaUrl/edit-profile"
    private val upgradeUrl = "$calnetiaUrl/pricing"
    private val billingUrl = "$calnetiaUrl/admin/billing/enroll_card"
    private val logoutUrl = "$calnetiaUrl/admin/logout?all=1"

    /**
     * Tracks the last URL the WebView client reported as finished; it is saved to and read from
     * the bundle under KEY_CURRENT_URL.
     */
    private var currentUrl = homeUrl

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED; the result is only logged.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        Log.d(TAG, "Notification permission granted: $isGranted")
    }

    /**
     * Created on the first resume by checkForAppUpdate; the isInitialized checks there and in
     * onDestroy keep the listener from being registered twice or unregistered before it exists.
     */
    private lateinit var appUpdateManager: AppUpdateManager

    /**
     * Receives the outcome of the update dialog; only non-OK results are logged, while download
     * progress arrives through installStateListener.
     */
    private val updateLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode != RESULT_OK) {
            Log.d(TAG, "Update flow cancelled or failed: ${result.resultCode}")
        }
    }

    /**
     * Registered with appUpdateManager; when a flexible download completes while the listener is
     * registered, it offers the restart snackbar.
     */
    private val installStateListener = InstallStateUpdatedListener { state ->
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            showUpdateSnackbar()
        }
    }

    /**
     * Views must be looked up before setupAutocomplete and the WebView setup use them, and the
     * back callback is added with this activity as lifecycle owner so it is removed when the
     * activity is destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Request notification permission for Android 13+
        requestNotificationPermission()

        // Schedule notification checks
        NotificationScheduler.scheduleDailyNotificationCheck(this)

        drawerLayout = findViewById(R.id.drawer_layout)
        searchInput = findViewById(R.id.search_input)
        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progress_bar)
        autocompleteList = findViewById(R.id.autocomplete_list)

        val btnHome = findViewById<ImageView>(R.id.btn_home)
        val btnRefresh = findViewById<ImageView>(R.id.btn_refresh)
        val btnContact = findViewById<ImageView>(R.id.btn_contact)
        val btnIndex = findViewById<ImageView>(R.id.btn_index)
        val btnLogin = findViewById<ImageView>(R.id.btn_login)
        val btnMenu = findViewById<ImageView>(R.id.btn_menu)
        val btnSearch = findViewById<ImageView>(R.id.btn_search)
        val navView = findViewById<NavigationView>(R.id.nav_view)

        // Setup autocomplete
        setupAutocomplete()

        // Setup navigation menu
        navView.setNavigationItemSelectedListener(this)

        // WebView settings
        webView.settings.apply {
            // Pinch zoom works through the built-in controls, while displayZoomControls set to
            // false hides the on-screen zoom buttons.
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            databaseEnabled = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
        }

        // The progress bar follows each page load, shown on start and hidden on finish, and the
        // finished URL becomes currentUrl; with no shouldOverrideUrlLoading here, links load
        // inside this same WebView.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.visibility = View.GONE
                url?.let { currentUrl = it }
            }
        }

        // Handle popups/new windows by loading them in the main WebView
        webView.settings.setSupportMultipleWindows(true)
        // Multiple-window support is needed for onCreateWindow below to be called; without it,
        // target=_blank links and window.open navigate the current view.
        webView.settings.setJavaScriptCanOpenWindowsAutomatically(true)
        webView.webChromeClient = object : WebChromeClient() {
            // When the hit test on the touched element yields a link (extra), that link loads
            // straight into the main view. Otherwise, as with window.open from script, a detached
            // WebView is handed back through the WebViewTransport message, and its first
            // navigation is redirected into the main view.
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                val hitTestResult = view?.hitTestResult
                val extra = hitTestResult?.extra
                if (extra.isNullOrEmpty()) {
                    // This view is never added to the layout; it exists only to catch the URL the
                    // new window would open.
                    val tempWebView = WebView(this@MainActivity)
                    tempWebView.webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: android.webkit.WebResourceRequest?
                        ): Boolean {
                            val url = request?.url?.toString()
                            if (url != null) {
                                webView.loadUrl(url)
                            }
                            // Returning true stops the temporary view from loading the page
                            // itself, so only the main view shows it.
                            return true
                        }
                    }
                    val transport = resultMsg?.obj
                    if (transport is WebView.WebViewTransport) {
                        transport.webView = tempWebView
                    }
                    // sendToTarget returns the transport to the WebView that asked for the window;
                    // without it the new window is never connected and its URL never reaches the
                    // main view.
                    resultMsg?.sendToTarget()
                    return true
                }
                webView.loadUrl(extra)
                return false
            }

            override fun onCloseWindow(window: WebView?) {
            }
        }

        // Button click handlers with animation
        btnHome.setOnClickListener {
            // Every toolbar button runs the same press animation, which does not delay the action
            // that follows.
            animateButton(it)
            webView.loadUrl(homeUrl)
        }

        btnRefresh.setOnClickListener {
            animateButton(it)
            webView.reload()
        }

        btnContact.setOnClickListener {
            animateButton(it)
            webView.loadUrl(contactUrl)
        }

        btnIndex.setOnClickListener {
            animateButton(it)
            webView.loadUrl(indexListUrl)
        }

        btnLogin.setOnClickListener {
            animateButton(it)
            webView.loadUrl(loginUrl)
        }

        btnMenu.setOnClickListener {
            animateButton(it)
            drawerLayout.openDrawer(GravityCompat.START)
        }

        btnSearch.setOnClickListener {
            animateButton(it)
            performSearch()
        }

        // Handle search input enter key
        searchInput.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
            ) {
                // Accepts both the IME search action and a hardware Enter key; requiring
                // ACTION_DOWN keeps one key press from searching twice, once on down and once on
                // up.
                performSearch()
                true
            } else {
                false
            }
        }

        // Handle back press with OnBackPressedDispatcher
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back first closes the drawer, then walks WebView history; only when neither applies
            // does the callback disable itself and re-dispatch, so the default handling runs
            // instead of looping back into this callback.
            override fun handleOnBackPressed() {
                when {
                    drawerLayout.isDrawerOpen(GravityCompat.START) -> {
                        drawerLayout.closeDrawer(GravityCompat.START)
                    }
                    webView.canGoBack() -> {
                        webView.goBack()
                    }
                    else -> {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
        })

        // Restore state or load initial URL
        if (savedInstanceState != null) {
            // On recreation the WebView rebuilds its history from the bundle instead of loading
            // home; currentUrl falls back to homeUrl if the key is absent.
            currentUrl = savedInstanceState.getString(KEY_CURRENT_URL, homeUrl)
            webView.restoreState(savedInstanceState)
        } else {
            webView.loadUrl(homeUrl)
        }

        setupGestureExclusion()
    }

    /**
     * Runs on every layout change so the excluded band follows the current height. The rect is the
     * lower half of the left edge, 40 dp wide: a 2000 px tall view at density 2.75 gives x 0 to
     * 110 and y 1000 to 2000, so edge swipes there reach the app, such as the drawer, rather than
     * the system back gesture.
     */
    private fun setupGestureExclusion() {
        // Exclude system gestures from the lower half of the left edge on Android 10+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawerLayout.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                val gestureExclusionRect = android.graphics.Rect(
                    0,
                    v.height - v.height / 2,
                    (40 * resources.displayMetrics.density).toInt(),
                    v.height
                )
                v.systemGestureExclusionRects = listOf(gestureExclusionRect)
            }
        }
    }

    /**
     * Connects three pieces: the adapter's click callback, a text watcher that debounces requests,
     * and a focus listener that hides the list shortly after focus leaves.
     */
    private fun setupAutocomplete() {
        autocompleteAdapter = AutocompleteAdapter(emptyList()) { item ->
            // Hide autocomplete
            hideAutocomplete()

            // Entries of type suggestion, or with an empty uri, start a new search for their
            // label; any other entry is loaded as a direct link and the box is emptied.
            if (item.type == "suggestion" || item.uri.isEmpty()) {
                // Perform search with the suggestion term
                searchInput.setText(item.label)
                performSearch()
            } else {
                // Navigate to the result URL in WebView
                webView.loadUrl(item.uri)
                searchInput.setText("")
            }

            // Clear focus and hide keyboard
            searchInput.clearFocus()
            hideKeyboard()
        }

        autocompleteList.layoutManager = LinearLayoutManager(this)
        autocompleteList.adapter = autocompleteAdapter

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Cancel pending autocomplete fetch
                autocompleteRunnable?.let { handler.removeCallbacks(it) }

                val searchText = s?.toString()?.trim() ?: ""

                // Length is measured after trimming, so two spaces count as empty and hide the
                // list without a request.
                if (searchText.length >= 2) {
                    // Debounce API call
                    autocompleteRunnable = Runnable {
                        // Each runnable captures its own searchText, so the request uses the text
                        // as it was when that keystroke happened.
                        fetchAutocomplete(searchText)
                    }
                    // The property was assigned just above on the same main thread, so it is
                    // non-null at this point.
                    handler.postDelayed(autocompleteRunnable!!, autocompleteDelay)
                } else {
                    hideAutocomplete()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Hide autocomplete when input loses focus
        searchInput.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Delay hiding
                handler.postDelayed({ hideAutocomplete() }, 200)
            }
        }
    }

    /**
     * Runs the request on the executor because Android disallows network calls on the main thread.
     * Any exception, such as a timeout, an error status (reading inputStream throws for HTTP 4xx
     * and 5xx) or a malformed URL, ends with the list hidden.
     */
    private fun fetchAutocomplete(term: String) {
        executor.execute {
            try {
                val encodedTerm = URLEncoder.encode(term, "UTF-8")
                val url = URL("$autocompleteUrl$encodedTerm")

                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Five-second connect and read limits bound how long one stalled request occupies
                // the single executor thread and delays the ones queued behind it.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000

                val response = try {
                    val reader = BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                    reader.use { it.readText() }
                } finally {
                    connection.disconnect()
                }

                val results = parseAutocompleteResponse(response)

                // Results are applied on the main thread and only while the box still has focus
                // and at least two characters, so a late response does not reopen the list after a
                // search has cleared focus or the box was emptied.
                handler.post {
                    if (results.isNotEmpty() && searchInput.hasFocus() && searchInput.text.trim().length >= 2) {
                        autocompleteAdapter.updateItems(results)
                        autocompleteList.visibility = View.VISIBLE
                    } else {
                        hideAutocomplete()
                    }
                }
            } catch (e: Exception) {
                handler.post {
                    hideAutocomplete()
                }
            }
        }
    }

    /**
     * Expects a top-level JSON array of objects; missing fields default to empty strings, type to
     * result and count to 0. A bad element stops parsing but keeps what came before: if the third
     * element is not an object, the first two items are returned, and a response that is not an
     * array yields an empty list, which the caller treats as nothing to show.
     */
    private fun parseAutocompleteResponse(response: String): List<AutocompleteItem> {
        val items = mutableListOf<AutocompleteItem>()
        try {
            val jsonArray = JSONArray(response)
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                items.add(
                    AutocompleteItem(
                        label = obj.optString("label", ""),
                        desc = obj.optString("desc", ""),
                        uri = obj.optString("uri", ""),
                        date = obj.optString("date", ""),
                        type = obj.optString("type", "result"),
                        count = obj.optInt("count", 0)
                    )
                )
            }
        } catch (e: Exception) {
            // Ignore parsing errors
        }
        return items
    }

    private fun hideAutocomplete() {
        autocompleteList.visibility = View.GONE
    }

    /**
     * Uses the search box's window token, which still identifies the window after clearFocus, so
     * the keyboard closes even when nothing is focused.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchInput.windowToken, 0)
    }

    /**
     * Shrinks the view to 70 percent and half opacity over 100 ms, then restores it over 150 ms,
     * 250 ms in total, each phase animating its three properties together. Animators are created
     * per tap and not kept, so rapid taps start overlapping animations on the same view.
     */
    private fun animateButton(view: View) {
        val scaleDown = ObjectAnimator.ofFloat(view, "scaleX", 1f, 0.7f).apply { duration = 100 }
        val scaleDownY = ObjectAnimator.ofFloat(view, "scaleY", 1f, 0.7f).apply { duration = 100 }
        val alpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0.5f).apply { duration = 100 }

        val scaleUp = ObjectAnimator.ofFloat(view, "scaleX", 0.7f, 1f).apply { duration = 150 }
        val scaleUpY = ObjectAnimator.ofFloat(view, "scaleY", 0.7f, 1f).apply { duration = 150 }
        val alphaUp = ObjectAnimator.ofFloat(view, "alpha", 0.5f, 1f).apply { duration = 150 }

        val downSet = AnimatorSet().apply { playTogether(scaleDown, scaleDownY, alpha) }
        val upSet = AnimatorSet().apply { playTogether(scaleUp, scaleUpY, alphaUp) }

        AnimatorSet().apply {
            playSequentially(downSet, upSet)
            start()
        }
    }

    /**
     * Empty or whitespace-only input does nothing, leaving focus and keyboard unchanged. The term
     * is form-encoded, so a b&c becomes a+b%26c and is appended after q=.
     */
    private fun performSearch() {
        val searchTerm = searchInput.text.toString().trim()
        if (searchTerm.isNotEmpty()) {
            hideAutocomplete()
            val encodedTerm = URLEncoder.encode(searchTerm, "UTF-8")
            val searchUrl = "$searchBaseUrl$encodedTerm"
            webView.loadUrl(searchUrl)
            // Clear focus and hide keyboard after web search
            searchInput.clearFocus()
            hideKeyboard()
        }
    }

    /**
     * Each ordinary item loads its fixed URL and then closes the drawer; logout instead closes the
     * drawer and asks for confirmation before loading anything. Unmatched ids load nothing but
     * still close the drawer and return true.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_demo_ai_search -> webView.loadUrl(demoAiSearchUrl)
            R.id.nav_hybrid_search_doc -> webView.loadUrl(hybridSearchDocUrl)
            R.id.nav_enterprise -> webView.loadUrl(enterpriseUrl)
            R.id.nav_service_status -> webView.loadUrl(serviceStatusUrl)
            R.id.nav_add_new_index -> webView.loadUrl(addNewIndexUrl)
            R.id.nav_tfa -> webView.loadUrl(tfaUrl)
            R.id.nav_change_password -> webView.loadUrl(changePasswordUrl)
            R.id.nav_upgrade -> webView.loadUrl(upgradeUrl)
            R.id.nav_billing -> webView.loadUrl(billingUrl)
            R.id.nav_logout -> {
                drawerLayout.closeDrawer(GravityCompat.START)
                showLogoutConfirmation()
                return true
            }
            else -> {}
        }

        drawerLayout.closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * The logout URL loads only from the positive button; Cancel has a null listener and just
     * dismisses the dialog.
     */
    private fun showLogoutConfirmation() {
        AlertDialog.Builder(this, R.style.LogoutDialogTheme)
            .setTitle("Logout")
            .setMessage("Are you sure you want to logout?")
            .setPositiveButton("Logout") { _, _ ->
                webView.loadUrl(logoutUrl)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip the
     * request, and the prompt appears only while the permission is not yet granted.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    /**
     * Called on every resume: it creates the manager and registers the listener once, then asks
     * for update info. An already downloaded update goes straight to the snackbar, an available
     * flexible update starts the download dialog through updateLauncher, and anything else is only
     * logged.
     */
    private fun checkForAppUpdate() {
        if (!::appUpdateManager.isInitialized) {
            appUpdateManager = AppUpdateManagerFactory.create(this)
            appUpdateManager.registerListener(installStateListener)
        }

        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            // Check if an update is already downloaded and ready to install
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateSnackbar()
                return@addOnSuccessListener
            }

            // Check if update is available and flexible update is allowed
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                Log.d(TAG, "Update available, starting flexible update flow")
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo,
                    updateLauncher,
                    AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE).build()
                )
            } else {
                Log.d(TAG, "No update available or update in progress")
            }
        }.addOnFailureListener { e ->
            Log.e(TAG, "Failed to check for updates: ${e.message}")
        }
    }

    /**
     * The snackbar stays until acted on or replaced, and RESTART asks the manager to install the
     * downloaded update. Both callers are reached only through appUpdateManager, so it is always
     * initialized when this runs.
     */
    private fun showUpdateSnackbar() {
        val snackbar = Snackbar.make(
            findViewById(R.id.drawer_layout),
            "Update downloaded. Restart to apply.",
            Snackbar.LENGTH_INDEFINITE
        )
        snackbar.setAction("RESTART") {
            appUpdateManager.completeUpdate()
        }
        snackbar.setActionTextColor(ContextCompat.getColor(this, android.R.color.white))
        snackbar.show()
    }

    /**
     * Runs on first start as well as on every return to the foreground, so both checks repeat each
     * time.
     */
    override fun onResume() {
        super.onResume()
        // Check for notifications immediately when app gains focus
        checkForNotificationsNow()
        // Check for app updates
        checkForAppUpdate()
    }

    private fun checkForNotificationsNow() {
        Log.d(TAG, "Checking for notifications on app focus...")

        // Call the helper object to check immediately.
        NotificationScheduler.checkImmediately(this)
    }

    /**
     * Removes every pending callback and message from the handler, including debounced fetches and
     * posted results, and stops the executor from starting queued requests.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        if (::appUpdateManager.isInitialized) {
            appUpdateManager.unregisterListener(installStateListener)
        }
    }

    /**
     * saveState writes the WebView's back and forward history into the same bundle; onCreate reads
     * both it and KEY_CURRENT_URL back on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_CURRENT_URL, currentUrl)
        webView.saveState(outState)
    }

    /**
     * Runs after onStart and sets currentUrl from the same key and fallback that onCreate already
     * used, so the value does not change.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        currentUrl = savedInstanceState.getString(KEY_CURRENT_URL, homeUrl)
    }

    /**
     * serverUrl is evaluated while the activity's fields are initialized, so the system property
     * must be set before the activity is created, and without it the built-in default applies.
     */
    companion object {
        private const val TAG = "MainActivity"
        private const val KEY_CURRENT_URL = "current_url"

        // The Calnetia server; -Dcalnetia.url points the app at another one, such as the stand-in in stubs/
        fun serverUrl(): String = System.getProperty("calnetia.url", "https://calnetia.com")
    }
}
