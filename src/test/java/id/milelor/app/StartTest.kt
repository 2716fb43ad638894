/*
 * Checks that MainActivity opens the start page with JavaScript, the app's user agent suffix and
 * the "AndroidPrinter" bridge. After recreate, the page that was showing is restored instead of
 * the start page.
 */
package id.milelor.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start: the launcher's MainActivity as Robolectric builds it, with the site stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val site = SiteRule()

    @Test fun opensTheShopSiteWithTheBridge() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = webOf(c.get())
        assertEquals("https://milelor.id/mulai?sumber=aplikasi", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" MileLorApp/1.0"))
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidPrinter") is MainActivity.Bridge)
        // re-created: the saved page comes back instead of the start page
        shadowOf(web).pushEntryToHistory("https://milelor.id/nota/5")
        c.recreate()
        // webOf runs again because recreate builds a new activity with a new WebView.
        assertEquals("https://milelor.id/nota/5", webOf(c.get()).url)
    }
}
