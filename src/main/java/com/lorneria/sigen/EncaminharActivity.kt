package com.lorneria.sigen

import android.app.Activity
import android.os.Bundle

// Activity usada como alvo do botão "Encaminhar" da notificação.
// Recebe o texto por extra, abre o seletor do Android e fecha imediatamente.
class EncaminharActivity : Activity() {

    companion object {
        const val EXTRA_TEXTO = "texto"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val texto = intent?.getStringExtra(EXTRA_TEXTO)
        if (!texto.isNullOrBlank()) {
            // A failure to open the chooser is ignored.
            runCatching { Compartilhar.abrir(this, texto) }
        }
        // finish runs even for blank text, so this activity never stays on screen.
        finish()
    }
}
