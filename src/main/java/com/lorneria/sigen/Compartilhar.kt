/*
 * Wraps the text in a plain-text send intent and opens it through the system chooser.
 */
package com.lorneria.sigen

import android.content.Context
import android.content.Intent

object Compartilhar {

    fun abrir(ctx: Context, texto: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, texto)
        }
        val chooser = Intent.createChooser(intent, "Encaminhar alerta").apply {
            // The new-task flag lets this start from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(chooser)
    }
}
