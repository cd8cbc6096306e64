/*
 * Opens the legal screen from the main screen's Privacy & terms button, walks through the privacy,
 * terms and account deletion pages checking their headings, and checks that Back finishes the
 * activity.
 */
package com.melralor.videoparty

import android.content.Intent
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegalActivityTest {
    @Test fun showsEachPageAndGoesBack() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.click("Privacy & terms")
        // Robolectric records the started intent instead of launching it, so the legal screen is
        // built from that intent by hand.
        val intent: Intent = shadowOf(main).nextStartedActivity
        val legal = Robolectric.buildActivity(LegalActivity::class.java, intent).setup().get()
        val privacy = legal.texts()
        // Dropping the first five texts requires the title to appear further down the screen, not
        // only among those first five.
        assertTrue("Privacy policy" in privacy.drop(5))
        assertTrue(privacy.any { it.startsWith("Last updated: ") })
        assertTrue("Usage analytics" in privacy)
        assertTrue("Usage analytics are off until you turn them on from the main screen." in privacy)
        legal.click("Terms of service")
        assertTrue("Your content" in legal.texts())
        legal.click("Delete account")
        assertTrue("Delete account" in legal.texts().drop(5))
        assertTrue("How to ask" in legal.texts())
        legal.click("Back")
        assertTrue(legal.isFinishing)
    }
}
