package com.lorneria.sigen

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/** Tela principal: as paginas do SIGEN num WebView, logado pelo cookie de sessao do login. */
class MainActivity : AppCompatActivity() {

    companion object {
        private const val MENU_SILENCIAR = 1
        private const val MENU_SAIR = 2
    }

    private lateinit var web: WebView

    private val base get() = Prefs.baseUrl(this) ?: Config.URL_PADRAO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        // Keeps navigation inside the WebView instead of opening a browser.
        web.webViewClient = WebViewClient()
        setContentView(web)
        abrir(intent)

        // Nothing else starts the polling service.
        ContextCompat.startForegroundService(this, Intent(this, PollService::class.java))

        // The token saved by SigenMessagingService is registered with the login's session cookie.
        Prefs.fcmToken(this)?.let { token -> Thread { runCatching { SigenApi(base).registrarToken(token) } }.start() }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    }

    // Notificador reopens this activity (CLEAR_TOP | SINGLE_TOP) with a new "pagina".
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        abrir(intent)
    }

    private fun abrir(intent: Intent) {
        web.loadUrl(base + (intent.getStringExtra("pagina") ?: Config.PAGINA_INICIAL))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, MENU_SILENCIAR, 0, "Silenciar alertas").setCheckable(true).isChecked = Prefs.silenciado(this)
        menu.add(0, MENU_SAIR, 0, "Sair")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_SILENCIAR -> {
                val silenciado = !Prefs.silenciado(this)
                Prefs.setSilenciado(this, silenciado)
                item.isChecked = silenciado
            }
            MENU_SAIR -> sair()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** Ends the server session and removes the device token there, then forgets the credentials. */
    private fun sair() {
        val api = SigenApi(base)
        val token = Prefs.fcmToken(this)
        // The token is removed while the session is still logged in.
        Thread {
            if (token != null) runCatching { api.removerToken(token) }
            api.logoutServidor()
        }.start()
        Prefs.limparCredenciais(this)
        stopService(Intent(this, PollService::class.java))
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
