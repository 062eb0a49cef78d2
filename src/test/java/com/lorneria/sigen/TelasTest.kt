package com.lorneria.sigen

import android.content.Intent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class TelasTest : TesteBase() {

    @Test
    fun inicioCriaOsTresCanais() {
        // Only the application start has run here; no screen was opened before the channels are
        // checked.
        assertEquals(
            setOf(Config.CANAL_NOTIF_ID, Config.CANAL_SILENCIOSO_ID, Config.CANAL_SERVICO_ID),
            nm.notificationChannels.map { it.id }.toSet()
        )
    }

    @Test
    fun setupRecusaUrlSemHttpESalvaUrlBoa() {
        val tela = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        val campo = tela.findViewById<EditText>(R.id.campo_url)
        campo.setText("servidor.example")
        tela.findViewById<Button>(R.id.btn_continuar).performClick()
        assertEquals("Informe uma URL válida (http:// ou https://)", ShadowToast.getTextOfLatestToast())
        assertFalse(tela.isFinishing)
        assertNull(Prefs.baseUrl(app))

        campo.setText("  https://servidor.example/sigen/ ")
        tela.findViewById<Button>(R.id.btn_continuar).performClick()
        assertEquals("https://servidor.example/sigen", Prefs.baseUrl(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(tela).nextStartedActivity.component?.className)
        assertTrue(tela.isFinishing)
    }

    @Test
    fun setupComUrlECredenciaisVaiDiretoATelaPrincipal() {
        configurar()
        // Only create() runs, so the redirect to the main screen has to happen in onCreate.
        val tela = Robolectric.buildActivity(SetupActivity::class.java).create().get()
        assertEquals(MainActivity::class.java.name, shadowOf(tela).nextStartedActivity.component?.className)
    }

    private fun login(usuario: String, senha: String): LoginActivity {
        val tela = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        tela.findViewById<EditText>(R.id.campo_usuario).setText(usuario)
        tela.findViewById<EditText>(R.id.campo_senha).setText(senha)
        tela.findViewById<Button>(R.id.btn_entrar).performClick()
        // The button is expected to stay disabled while the request runs, so its return marks the
        // end of the attempt.
        esperar { tela.findViewById<Button>(R.id.btn_entrar).isEnabled }
        return tela
    }

    private fun LoginActivity.erro() = findViewById<TextView>(R.id.txt_erro).text.toString()

    @Test
    fun loginValidaCamposMostraErroDoServidorEEntra() {
        Prefs.setBaseUrl(app, servidor.url)
        assertEquals("Preencha usuário e senha.", login("ana", "").erro())
        // This text comes from the server's reply and is shown as received.
        assertEquals("Usuário ou senha inválidos.", login("ana", "errada").erro())
        // Failed attempts leave no credentials saved.
        assertFalse(Prefs.temCredenciais(app))

        val tela = login("ana", "segredo")
        assertEquals("segredo", Prefs.senha(app))
        assertEquals(MainActivity::class.java.name, shadowOf(tela).nextStartedActivity.component?.className)
        assertTrue(tela.isFinishing)
    }

    @Test
    fun loginSemServidorPedeParaConferirAUrl() {
        Prefs.setBaseUrl(app, servidor.url)
        // With the server stopped the connection fails, which gives a different message from a
        // refused login.
        servidor.close()
        assertEquals("Não foi possível falar com o servidor. Confira a URL.", login("ana", "segredo").erro())
    }

    /** The main screen after a login, with the FCM token that SigenMessagingService saved. */
    private fun telaPrincipal(): ActivityController<MainActivity> {
        configurar()
        // MainActivity's server calls rely on this login's session, so registering and removing
        // the token need it first.
        assertTrue(SigenApi(servidor.url).login("ana", "segredo").ok)
        // Stands for the token that SigenMessagingService would have saved.
        Prefs.setFcmToken(app, "token-1")
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @Test
    fun telaPrincipalCarregaPaginasIniciaServicoERegistraToken() {
        val controle = telaPrincipal()
        // MainActivity sets the WebView itself as its content view, so it is the content frame's
        // first child.
        val web = controle.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(servidor.url + Config.PAGINA_INICIAL, shadowOf(web).lastLoadedUrl)
        // The startForegroundService call in onCreate shows up as the next started service.
        assertEquals(PollService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        esperar { "token-1" in servidor.tokens }

        // newIntent goes through onNewIntent, so the "pagina" extra is appended to the same base
        // URL.
        controle.newIntent(Intent().putExtra("pagina", "/pages/outra.php"))
        assertEquals(servidor.url + "/pages/outra.php", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun menuSilenciarAlternaOModo() {
        val tela = telaPrincipal().get()
        // Ids 1 and 2 match MainActivity's private MENU_SILENCIAR and MENU_SAIR constants.
        assertTrue(shadowOf(tela).clickMenuItem(1))
        assertTrue(Prefs.silenciado(app))
        shadowOf(tela).clickMenuItem(1)
        assertFalse(Prefs.silenciado(app))
    }

    @Test
    fun sairEncerraSessaoRemoveTokenEVoltaAoLogin() {
        val tela = telaPrincipal().get()
        // Waiting for the registration first means the removal checked below is not just a
        // registration that never arrived.
        esperar { "token-1" in servidor.tokens }
        shadowOf(tela).clickMenuItem(2)
        // The token is removed before logout on the same thread, so once no session is logged in
        // the token must already be gone.
        esperar { servidor.sessoesLogadas == 0 }
        assertFalse("token-1" in servidor.tokens)
        assertFalse(Prefs.temCredenciais(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(tela).nextStartedActivity.component?.className)
        assertTrue(tela.isFinishing)
    }
}
