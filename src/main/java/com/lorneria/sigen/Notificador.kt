package com.lorneria.sigen

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

object Notificador {

    /**
     * Lets only one sincronizar run at a time. This also serializes access to idsPostados and
     * contador, which have no other locking.
     */
    private val rodando = AtomicBoolean(false)

    // ids das notificações postadas, em ordem, para a limpeza periódica
    private val idsPostados = ArrayDeque<Int>()
    /**
     * Kept in memory only, like idsPostados: both restart from empty when the process restarts.
     */
    private var contador = 0

    fun criarCanais(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(NotificationManager::class.java)

        // Once a channel exists, recreating it with the same id does not change its importance or
        // sound, only its name and description.
        nm.createNotificationChannel(
            NotificationChannel(
                Config.CANAL_NOTIF_ID, Config.CANAL_NOTIF_NOME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alertas do 7Link SIGEN"
                enableVibration(true)
            }
        )
        // Modo silenciado: mesmo alerta, importância baixa (sem som/vibração)
        nm.createNotificationChannel(
            NotificationChannel(
                Config.CANAL_SILENCIOSO_ID, Config.CANAL_SILENCIOSO_NOME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Alertas sem som/vibração (modo silenciado)"
                enableVibration(false)
                setSound(null, null)
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                Config.CANAL_SERVICO_ID, Config.CANAL_SERVICO_NOME,
                NotificationManager.IMPORTANCE_MIN
            ).apply { description = "Mantém o recebimento de alertas ativo" }
        )
    }

    /**
     * Consulta o servidor e posta as notificações novas.
     * Na primeira execução apenas registra o último id (não inunda com histórico).
     * Faz acesso à rede: não chame da main thread.
     */
    fun sincronizar(ctx: Context) {
        // Both the server URL and the credentials must be saved before any network access.
        if (!Prefs.temConfig(ctx) || !Prefs.temCredenciais(ctx)) return
        // Guard: se já está rodando, ignora (evita execuções simultâneas)
        if (!rodando.compareAndSet(false, true)) return
        try {
            // Returning here still reaches finally, so the guard is released.
            val base = Prefs.baseUrl(ctx) ?: return
            val usuario = Prefs.usuario(ctx) ?: return
            val senha = Prefs.senha(ctx) ?: return
            val ultimo = Prefs.ultimoNotifId(ctx)

            val novas = SigenApi(base).buscarNovas(ultimo, usuario, senha)
            if (novas.isEmpty()) return
            // The largest id is taken because the server's order is not relied on.
            val maiorId = novas.maxOf { it.id }

            // Primeira execução: apenas registra o último id sem postar nada
            if (ultimo == 0) {
                // 0 is the default when nothing has been saved, so the first sync only records
                // where to start.
                Prefs.setUltimoNotifId(ctx, maiorId)
                return
            }
            // Skips ids already seen and posts oldest first. E.g. ultimo 40 and ids [43, 41, 40]
            // post 41, then 43, and 43 is saved.
            val paraPostar = novas.filter { it.id > ultimo }.sortedBy { it.id }
            for (item in paraPostar) {
                if (contador >= Config.LIMPAR_A_CADA) {
                    // Cleared before the next post, so the notification just posted stays.
                    limparArea(ctx)
                    contador = 0
                }
                postar(ctx, item)
                contador++
            }
            // If a post throws partway, this line is skipped and the whole batch is fetched again
            // next cycle. Reposting with the same id replaces rather than duplicates.
            if (maiorId > ultimo) Prefs.setUltimoNotifId(ctx, maiorId)
        } catch (_: Exception) {
            // falhas são ignoradas; nova tentativa no próximo ciclo
        } finally {
            rodando.set(false)
        }
    }

    private fun postar(ctx: Context, item: SigenApi.ItemNotif) {
        val nm = ctx.getSystemService(NotificationManager::class.java)

        // Toque abre a página de notificações
        val tocar = Intent(ctx, MainActivity::class.java).apply {
            // Reuses an existing MainActivity instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("pagina", Config.PAGINA_NOTIFICACOES)
        }
        // Request code 0 makes every tap share one PendingIntent, which is harmless because the
        // extras are always the same.
        val piTocar = PendingIntent.getActivity(
            ctx, 0, tocar, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val corpo = if (item.origem.isNotBlank()) "${item.mensagem}\n${item.origem}" else item.mensagem

        // Botão "Encaminhar" → seletor de compartilhamento com o texto completo
        val textoCompartilhar = buildString {
            append(item.titulo)
            if (item.mensagem.isNotBlank()) append("\n").append(item.mensagem)
            if (item.origem.isNotBlank()) append("\n\uD83D\uDCCD ").append(item.origem)
        }
        // Using item.id as the request code gives each notification its own PendingIntent. With a
        // shared code, UPDATE_CURRENT would overwrite earlier share texts.
        val piEncaminhar = PendingIntent.getActivity(
            ctx, item.id,
            Intent(ctx, EncaminharActivity::class.java).putExtra(EncaminharActivity.EXTRA_TEXTO, textoCompartilhar),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Canal conforme modo silenciado; prioridade da notificação acompanha
        val silenciado = Prefs.silenciado(ctx)
        val canal = if (silenciado) Config.CANAL_SILENCIOSO_ID else Config.CANAL_NOTIF_ID
        val prioridade = if (silenciado) NotificationCompat.PRIORITY_LOW else NotificationCompat.PRIORITY_HIGH

        val n = NotificationCompat.Builder(ctx, canal)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(item.titulo)
            .setContentText(item.mensagem)
            .setStyle(NotificationCompat.BigTextStyle().bigText(corpo))
            .setAutoCancel(true)
            .setPriority(prioridade)
            .setContentIntent(piTocar)
            .addAction(android.R.drawable.ic_menu_share, "Encaminhar", piEncaminhar)
            .build()

        // The server id is used as the notification id, so a repeated id replaces the earlier
        // notification.
        nm.notify(item.id, n)
        idsPostados.addLast(item.id)
    }

    private fun limparArea(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Empties the queue so no id is cancelled twice.
        while (idsPostados.isNotEmpty()) nm.cancel(idsPostados.removeFirst())
    }
}
