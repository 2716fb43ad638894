package id.milelor.app

import android.webkit.WebView
import id.milelor.stub.SiteStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start: the launcher's MainActivity as Robolectric builds it, with the site stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val dir = TemporaryFolder()

    @Test fun opensTheShopSiteWithTheBridge() = SiteStub(dir.root).use {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = webOf(c.get())
        assertEquals("https://milelor.id/mulai?sumber=aplikasi", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" MileLorApp/1.0"))
        assertTrue(shadowOf(web).getJavascriptInterface("AndroidPrinter") is MainActivity.Bridge)
    }
}
