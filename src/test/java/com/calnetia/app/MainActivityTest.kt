/*
 * Robolectric tests that drive MainActivity against a local HTTP server started from
 * stubs/CalnetiaServer.java. They cover page loads, search, autocomplete, the drawer, back
 * handling, logout, new windows, in-app updates and notifications. The server starts once per
 * class on a free port and its address goes into a system property. Before each test, calnetia.url
 * is pointed at that address, and some tests repoint it at an address where nothing listens in
 * order to act offline. The helpers read the WebView's last loaded URL through its shadow and
 * advance the paused main looper, where background jobs deliver their answers.
 */
package com.calnetia.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.ExecutorService
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        private lateinit var standIn: Process

        // The stand-in Calnetia server of stubs/, as README starts it
        @BeforeClass @JvmStatic
        fun startStandIn() {
            // The JDK's launcher runs the source file directly, with port 0 so the OS picks a free
            // port. The server prints its address as its first output line; readLine blocks until
            // then and stores it. The server reads its data from stubs/, so the tests must run
            // from the project root.
            standIn = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CalnetiaServer.java", "0").start()
            System.setProperty("stand-in", standIn.inputStream.bufferedReader().readLine())
        }

        @AfterClass @JvmStatic
        fun stopStandIn() {
            // Kills the server process when the class's tests are done.
            standIn.destroy()
        }
    }

    /**
     * Read on each access, because the property is set only once startStandIn has run.
     */
    private val server get() = System.getProperty("stand-in")
    /**
     * Port 1 on loopback, where no server is expected, so requests to it fail.
     */
    private val noServer = "http://127.0.0.1:1"

    /**
     * Resets the URL before each test, because some tests switch calnetia.url to noServer and that
     * would otherwise carry over into the next test.
     */
    @Before
    fun pointAtStandIn() {
        System.setProperty("calnetia.url", server)
    }

    /**
     * setup runs create, start, post-create, resume and visible, so the home page has been
     * requested by the time it returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Null when nothing has been loaded into this WebView.
     */
    private fun MainActivity.loaded() = shadowOf(webView).lastLoadedUrl

    /**
     * The expected search URL is the fixed query parameters followed by the URL-encoded term; for
     * example, "vector search & more" becomes vector+search+%26+more.
     */
    private fun searchFor(term: String) = "$server/search/calnetia?topbar=off&in=web&og=yes&locale=&duration=&source=&fresh=no&lang=&q=" +
        URLEncoder.encode(term, "UTF-8")

    /**
     * Advances the main looper by one second of fake time, running every post and delayed runnable
     * due in that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    // Robolectric draws no frames: slide the drawer as each drawn frame would
    private fun DrawerLayout.settle() = repeat(20) {
        // Twenty steps of 50 ms give the drawer one second of fake time, and computeScroll
        // advances its slide as a drawn frame would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        computeScroll()
    }

    /**
     * Reads MainActivity's private executor field by reflection, so tests can wait on it or check
     * that it is shut down.
     */
    private val MainActivity.executor
        get() = MainActivity::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(this) as ExecutorService

    // Runs the main looper until a background job's answer has come back
    private fun idleUntil(condition: () -> Boolean) {
        // Each of up to 100 rounds advances the looper one second of fake time, then sleeps 50 ms
        // of real time so the background thread can progress. It returns as soon as the condition
        // holds; otherwise it returns silently after about five seconds and leaves the failure to
        // the next assertion.
        repeat(100) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
    }

    @Test
    fun launchLoadsHomeAsksForNotificationsAndKeepsStateWhenRecreated() {
        val controller = launch()
        val activity = controller.get()
        // The home page is the server's root URL exactly, with no trailing slash.
        assertEquals(server, activity.loaded())
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains("android.permission.POST_NOTIFICATIONS"))

        // Robolectric's WebView loads no real page, so onPageFinished is called directly to make
        // the activity record /pricing as the current page.
        activity.webView.webViewClient.onPageFinished(activity.webView, "$server/pricing")
        val recreated = controller.recreate()
        // The recreated activity calls no loadUrl, yet it saves /pricing under current_url, so the
        // page is carried in the saved instance state.
        assertNull(recreated.get().loaded())
        val state = Bundle()
        recreated.saveInstanceState(state)
        assertEquals("$server/pricing", state.getString("current_url"))
    }

    @Test
    fun bottomBarButtonsLoadTheirPages() {
        val activity = launch().get()
        // Each button's expected page; btn_home goes to the bare server root.
        val pages = mapOf(
            R.id.btn_contact to "$server/contact",
            R.id.btn_index to "$server/admin/solr_manager",
            R.id.btn_login to "$server/users/login",
            R.id.btn_home to server
        )
        for ((button, url) in pages) {
            activity.findViewById<View>(button).performClick()
            assertEquals(url, activity.loaded())
        }
        activity.findViewById<View>(R.id.btn_refresh).performClick()
        // Refresh reloads the current page rather than loading a URL.
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun searchLoadsTheEncodedTermAndAnEmptyFieldNothing() {
        val activity = launch().get()
        val input = activity.findViewById<EditText>(R.id.search_input)
        input.setText("vector search & more")
        activity.findViewById<View>(R.id.btn_search).performClick()
        assertEquals(searchFor("vector search & more"), activity.loaded())

        input.setText("solr")
        // The keyboard's search action leads to the same search URL as the button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(searchFor("solr"), activity.loaded())

        // A blank term loads nothing, so the last loaded URL stays the previous search.
        input.setText("  ")
        activity.findViewById<View>(R.id.btn_search).performClick()
        assertEquals(searchFor("solr"), activity.loaded())
    }

    @Test
    fun autocompleteShowsTheServersSuggestionsAndOpensThem() {
        val activity = launch().get()
        val input = activity.findViewById<EditText>(R.id.search_input)
        val list = activity.findViewById<RecyclerView>(R.id.autocomplete_list)
        input.requestFocus()
        fun type(text: String) {
            input.setText(text)
            // Waits for the background fetch and its posted answer to show the list; if the list
            // never appears, the assertions that follow fail.
            idleUntil { list.visibility == View.VISIBLE }
        }
        // The !! fails the test if no row has been laid out at that position.
        fun row(position: Int) = list.findViewHolderForAdapterPosition(position)!!.itemView

        type("se")
        assertEquals(View.VISIBLE, list.visibility)
        // The server lists word suggestions first, in alphabetical order, then pages whose title
        // contains the term, capped at 10 items. Here row 0 is the suggestion "search", which
        // appears in 3 page titles.
        assertEquals(6, list.adapter!!.itemCount)
        assertEquals("search", row(0).findViewById<TextView>(R.id.autocomplete_label).text)
        assertEquals("3", row(0).findViewById<TextView>(R.id.autocomplete_count).text)
        row(0).performClick()
        // Clicking a suggestion searches for its label and hides the list.
        assertEquals(searchFor("search"), activity.loaded())
        assertEquals(View.GONE, list.visibility)

        input.requestFocus()
        type("pricing")
        // For "pricing", row 1 is a page result. Clicking it opens the page's uri directly instead
        // of a search, and it empties the field.
        assertEquals("Pricing and plans", row(1).findViewById<TextView>(R.id.autocomplete_label).text)
        row(1).performClick()
        assertEquals("https://calnetia.com/pricing", activity.loaded())
        assertEquals("", input.text.toString())

        input.requestFocus()
        type("se")
        // A one-character term hides the list at once, with no looper idle and no fetch.
        input.setText("s")
        assertEquals(View.GONE, list.visibility)

        // This starts a fetch for "sea" and then shrinks the term to "s". It waits on the
        // activity's executor and idles so that any answer for "sea" gets delivered, and the list
        // must still stay hidden.
        input.setText("sea")
        idle()
        input.setText("s")
        activity.executor.submit {}.get()
        idle()
        assertEquals(View.GONE, list.visibility)

        // A second activity pointed at noServer. Its failed fetch must hide a list that was forced
        // visible beforehand.
        System.setProperty("calnetia.url", noServer)
        val offline = launch().get()
        val offlineInput = offline.findViewById<EditText>(R.id.search_input)
        val offlineList = offline.findViewById<RecyclerView>(R.id.autocomplete_list)
        offlineList.visibility = View.VISIBLE
        offlineInput.requestFocus()
        offlineInput.setText("se")
        idleUntil { offlineList.visibility == View.GONE }
        assertEquals(View.GONE, offlineList.visibility)

        // Destroying the activity shuts down its executor.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.destroy()
        assertTrue(controller.get().executor.isShutdown)
    }

    @Test
    fun drawerItemsLoadTheirPagesAndCloseTheDrawer() {
        val activity = launch().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        val items = listOf(
            R.id.nav_demo_ai_search, R.id.nav_hybrid_search_doc, R.id.nav_enterprise, R.id.nav_service_status,
            R.id.nav_add_new_index, R.id.nav_tfa, R.id.nav_change_password, R.id.nav_upgrade, R.id.nav_billing
        )
        // For each item, the menu button opens the drawer and the drawer settles; the item is
        // picked, the drawer settles again and must be closed, and the loaded URL is collected.
        val pages = items.map { item ->
            activity.findViewById<View>(R.id.btn_menu).performClick()
            drawer.settle()
            assertTrue(drawer.isDrawerOpen(GravityCompat.START))
            menu.performIdentifierAction(item, 0)
            drawer.settle()
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            activity.loaded()
        }
        // Nine distinct URLs, all under the server, mean no two items share a page.
        assertEquals(9, pages.toSet().size)
        assertTrue(pages.all { it.startsWith("$server/") })
    }

    @Test
    fun logoutAsksFirst() {
        val activity = launch().get()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        menu.performIdentifierAction(R.id.nav_logout, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancel loads nothing, so home stays the last URL. AlertDialog delivers button clicks
        // through a Handler message, which is why idle runs before each check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(server, activity.loaded())

        // Confirming loads /admin/logout?all=1.
        menu.performIdentifierAction(R.id.nav_logout, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("$server/admin/logout?all=1", activity.loaded())
    }

    @Test
    fun backClosesTheDrawerThenGoesBackThenLeaves() {
        val activity = launch().get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START)
        drawer.settle()
        // The first back only closes the open drawer.
        activity.onBackPressedDispatcher.onBackPressed()
        drawer.settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        // With history, back steps back in the WebView and the activity stays open.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView).setCanGoBack(false)
        // Without history, back finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPagesNewWindowLoadsInTheMainWebView() {
        val activity = launch().get()
        val page = WebView(activity)
        // The hit test result supplies the link URL for the new window. onCreateWindow is called
        // directly, and the main WebView must load that URL.
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "$server/enterprise-solr-cloud"))
        activity.webView.webChromeClient!!.onCreateWindow(page, false, true, Message())
        assertEquals("$server/enterprise-solr-cloud", activity.loaded())
    }

    @Test
    fun aDownloadedUpdateOffersARestart() {
        // setUpdateAvailable(2) offers an update with version code 2. mockStatic makes
        // AppUpdateManagerFactory.create return the fake until the use block closes the static
        // mock.
        val fake = FakeAppUpdateManager(RuntimeEnvironment.getApplication())
        fake.setUpdateAvailable(2)
        Mockito.mockStatic(AppUpdateManagerFactory::class.java).use { factory ->
            factory.`when`<AppUpdateManager> { AppUpdateManagerFactory.create(any()) }.thenReturn(fake)
            val activity = launch().get()
            idle()
            // Launching with an update available starts the update flow, which shows as the fake's
            // confirmation dialog.
            assertTrue(fake.isConfirmationDialogVisible)

            // Simulates the user accepting, then the download starting and completing. The
            // activity then shows a snackbar whose action must bring up the install splash screen.
            fake.userAcceptsUpdate()
            fake.downloadStarts()
            fake.downloadCompletes()
            idle()
            val text = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            assertEquals("Update downloaded. Restart to apply.", text.text)
            activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
            assertTrue(fake.isInstallSplashScreenVisible)
        }
    }

    @Test
    fun theDailyCheckPostsEachNewNotificationOnce() {
        // Launched offline so that any check at launch fails and posts nothing, while the daily
        // alarm still gets set; waiting on the scheduler's executor lets that check finish.
        System.setProperty("calnetia.url", noServer)
        val controller = launch()
        val activity = controller.get()
        NotificationScheduler.executor.submit {}.get()
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java))
        assertEquals(0, notifications.size())
        // The next scheduled alarm must repeat once a day.
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.intervalMs)

        System.setProperty("calnetia.url", server)
        // Firing the alarm's PendingIntent sends the broadcast to NotificationReceiver. Idle
        // delivers it, and the executor wait lets its check, now against the server, finish.
        alarm.operation!!.send()
        idle()
        NotificationScheduler.executor.submit {}.get()
        val titles = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }
        // Notifications are posted in server order, and getNotification(2) looks one up by the
        // server's id.
        assertEquals(listOf("Welcome to Calnetia", "Index rebuilt"), titles)
        assertEquals("Your index has been rebuilt.", notifications.getNotification(2).extras.getString(Notification.EXTRA_TEXT))

        // After clearing, pause and resume, then wait for any check that queued. Every server id
        // is now at or below the stored highest, so nothing is posted again.
        activity.getSystemService(NotificationManager::class.java).cancelAll()
        controller.pause().resume()
        NotificationScheduler.executor.submit {}.get()
        assertEquals(0, notifications.size())
    }
}
