package com.lorneria.sigen

import android.app.Notification
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.ServidorSigen

class AlertasTest : TesteBase() {

    /**
     * Every field is derived from the id so assertions can predict the text, e.g. alerta(43) has
     * the title "Título 43".
     */
    private fun alerta(id: Int) = ServidorSigen.Alerta(id, "Título $id", "Mensagem $id", "Origem $id")

    /** A sync after an earlier one that stopped at id - 1, with alert id on the server. */
    private fun postar(id: Int): Notification {
        configurar()
        // Recording id - 1 as already seen skips the first-sync rule, so exactly alert id is new
        // and gets posted.
        Prefs.setUltimoNotifId(app, id - 1)
        servidor.alertas += alerta(id)
        Notificador.sincronizar(app)
        return nm.activeNotifications.single { it.id == id }.notification
    }

    @Test
    fun primeiraSincronizacaoSoRegistraMaiorIdEAsSeguintesPostamAsNovas() {
        configurar()
        // The server lists 42 before 40, so the recorded 42 is the highest id, not the last one
        // read.
        servidor.alertas += listOf(alerta(42), alerta(40))
        Notificador.sincronizar(app)
        assertEquals(42, Prefs.ultimoNotifId(app))
        assertEquals(0, nm.activeNotifications.size)

        // Only 43 is above the recorded 42, so exactly one notification is expected.
        servidor.alertas += alerta(43)
        Notificador.sincronizar(app)
        assertEquals(43, Prefs.ultimoNotifId(app))
        val n = nm.activeNotifications.single().notification
        assertEquals(Config.CANAL_NOTIF_ID, n.channelId)
        assertEquals("Título 43", n.extras.getString(Notification.EXTRA_TITLE))
        // The expanded text is the message and the origin joined by a newline.
        assertEquals("Mensagem 43\nOrigem 43", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // The shadow exposes the Intent wrapped in the PendingIntent that a tap fires.
        val tocar = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tocar.component?.className)
        assertEquals(Config.PAGINA_NOTIFICACOES, tocar.getStringExtra("pagina"))
        assertEquals("Encaminhar", n.actions.single().title)
    }

    @Test
    fun postaDaMaisAntigaParaANovaELimpaACadaLimparACada() {
        configurar()
        Prefs.setUltimoNotifId(app, 100)
        // The alerts are listed newest first; only the highest id surviving proves they are posted
        // oldest first whatever the server's order.
        servidor.alertas += (100 + Config.LIMPAR_A_CADA + 1 downTo 101).map(::alerta)
        Notificador.sincronizar(app)
        // LIMPAR_A_CADA + 1 posts, counted from the zero that TesteBase resets, leave only the
        // last one shown.
        assertEquals(listOf(101 + Config.LIMPAR_A_CADA), nm.activeNotifications.map { it.id })

        // The alert that reaches LIMPAR_A_CADA stays until the next one clears the area.
        servidor.alertas += (102 + Config.LIMPAR_A_CADA..100 + 2 * Config.LIMPAR_A_CADA).map(::alerta)
        Notificador.sincronizar(app)
        // The second batch continues the same in-memory count instead of starting over, so the
        // earlier survivor is still shown next to the new alerts.
        assertEquals((101 + Config.LIMPAR_A_CADA..100 + 2 * Config.LIMPAR_A_CADA).toList(), nm.activeNotifications.map { it.id }.sorted())
    }

    @Test
    fun modoSilenciadoPostaNoCanalSilencioso() {
        Prefs.setSilenciado(app, true)
        val n = postar(5)
        assertEquals(Config.CANAL_SILENCIOSO_ID, n.channelId)
        // The priority field is deprecated but still set; it is what orders notifications before
        // channels exist.
        assertEquals(NotificationCompat.PRIORITY_LOW, @Suppress("DEPRECATION") n.priority)
    }

    @Test
    fun servicoFicaEmPrimeiroPlanoESincronizaLogo() {
        configurar()
        servidor.alertas += alerta(7)
        val servico = shadowOf(Robolectric.buildService(PollService::class.java).create().get())
        assertEquals(1, servico.lastForegroundNotificationId)
        assertEquals("7Link Alertas ativo", servico.lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // Creating the service alone starts a sync on another thread, with no push involved.
        esperar { Prefs.ultimoNotifId(app) == 7 }
    }

    @Test
    fun encaminharAbreOSeletorComOTextoDoAlerta() {
        val acao = postar(9).actions.single().actionIntent
        val tela = Robolectric.buildActivity(EncaminharActivity::class.java, shadowOf(acao).savedIntent).create().get()
        val seletor = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, seletor.action)
        @Suppress("DEPRECATION")
        val envio = seletor.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is the title, the message and a line with the origin after the escaped
        // character.
        assertEquals("Título 9\nMensagem 9\n\uD83D\uDCCD Origem 9", envio.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(tela.isFinishing)

        // Text of a single space has nothing to share, so no chooser may start, yet the screen
        // still closes.
        val vazia = Intent(app, EncaminharActivity::class.java).putExtra(EncaminharActivity.EXTRA_TEXTO, " ")
        val fechada = Robolectric.buildActivity(EncaminharActivity::class.java, vazia).create().get()
        assertNull(shadowOf(fechada).nextStartedActivity)
        assertTrue(fechada.isFinishing)
    }

    @Test
    fun pushSincronizaENovoTokenERegistradoNoServidor() {
        configurar()
        Prefs.setUltimoNotifId(app, 1)
        servidor.alertas += alerta(2)
        val servico = Robolectric.buildService(SigenMessagingService::class.java).create().get()
        // An empty push is enough: any message triggers a sync whatever its data.
        servico.onMessageReceived(RemoteMessage(Bundle()))
        esperar { nm.activeNotifications.any { it.id == 2 } }

        servico.onNewToken("token-novo")
        assertEquals("token-novo", Prefs.fcmToken(app))
        // The new token is saved at once, but reaching the server happens in the background.
        esperar { "token-novo" in servidor.tokens }
    }
}
