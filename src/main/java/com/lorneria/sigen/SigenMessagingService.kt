package com.lorneria.sigen

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * FCM. Quando chega uma mensagem, apenas sincronizamos (Notificador.sincronizar)
 * numa thread de fundo.
 */
class SigenMessagingService : FirebaseMessagingService() {

    /**
     * Token rotacionou. Se houver URL e credenciais salvas, faz login e registra
     * o novo token no servidor.
     */
    override fun onNewToken(token: String) {
        // Saved first, so that it is registered after a later login and removed at logout.
        Prefs.setFcmToken(this, token)
        val base = Prefs.baseUrl(this) ?: return
        if (!Prefs.temCredenciais(this)) return
        val usuario = Prefs.usuario(this)!!
        val senha = Prefs.senha(this)!!
        Thread {
            val api = SigenApi(base)
            runCatching { if (api.login(usuario, senha).ok) api.registrarToken(token) }
        }.start()
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        Thread { Notificador.sincronizar(applicationContext) }.start()
    }
}
