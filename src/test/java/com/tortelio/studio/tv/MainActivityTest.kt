/*
 * Checks where MainActivity sends the user: to login without a session, to the screen choice when
 * signed in with screen id 0, and to the player once a screen id is set.
 */
package com.tortelio.studio.tv

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : BackendTest() {
    private fun route() = shadowOf(launch<MainActivity>()).nextStartedActivity.component!!.className

    @Test
    fun launchRoutesBySessionAndChosenScreen() {
        assertEquals(LoginActivity::class.java.name, route())
        signIn(screenId = 0)
        assertEquals(ScreenSelectionActivity::class.java.name, route())
        signIn(screenId = 3)
        assertEquals(PlayerActivity::class.java.name, route())
    }
}
