package com.lorneria.sigen

import android.app.Application

/**
 * Application minima: garante que o canal de notificacao exista assim que o
 * processo inicia (antes de qualquer Activity ou FirebaseMessagingService rodar).
 */
class SigenApp : Application() {

    override fun onCreate() {
        super.onCreate()
        Notificador.criarCanais(this)
    }
}
