/*
 * Routes at launch: initializes ApiClient, then opens login without a session, the player when a
 * screen id above zero is active, otherwise screen selection, and finishes so Back never returns
 * here.
 */
package com.tortelio.studio.tv

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiClient.initialize(this)
        val session = SessionManager(this)
        val next = when {
            !session.hasSession() -> LoginActivity::class.java
            session.activeScreenId > 0 -> PlayerActivity::class.java
            else -> ScreenSelectionActivity::class.java
        }
        startActivity(Intent(this, next))
        finish()
    }
}
