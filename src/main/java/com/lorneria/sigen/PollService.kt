/*
 * Runs a foreground service that triggers Notificador.sincronizar as soon as it is created, then
 * every Config.POLL_INTERVALO_MS until it is destroyed. The schedule runs on a main-looper
 * Handler, but each sync runs on its own new thread, so a slow network call never delays the next
 * tick. If a sync is still running, Notificador's running flag makes it skip the overlapping call.
 */
package com.lorneria.sigen

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Serviço em primeiro plano que consulta o servidor periodicamente.
 */
class PollService : Service() {

    companion object {
        private const val ID_SERVICO = 1
    }

    private val handler = Handler(Looper.getMainLooper())

    private val tarefa = object : Runnable {
        override fun run() {
            // Dispara em thread dedicada; Notificador tem guard anti-reentrância
            Thread { Notificador.sincronizar(applicationContext) }.start()
            // Rescheduling right after the thread starts keeps ticks 60 000 ms apart, however long
            // each sync takes.
            handler.postDelayed(this, Config.POLL_INTERVALO_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channels must exist before the foreground notification is posted on the service
        // channel.
        Notificador.criarCanais(this)

        // The data-sync type is passed only on API 29 and above; older versions get 0.
        val tipo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0

        ServiceCompat.startForeground(this, ID_SERVICO, notificacaoServico(), tipo)
        handler.post(tarefa)
    }

    /**
     * A repeated start does not schedule a second loop, because the tick is posted only once, in
     * onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // O trabalho é agendado em onCreate; aqui só pede que o sistema recrie o serviço
        return START_STICKY
    }

    override fun onDestroy() {
        // Removing the pending tick stops the loop; a sync thread that has already started still
        // runs to the end.
        handler.removeCallbacks(tarefa)
        super.onDestroy()
    }

    private fun notificacaoServico(): Notification =
        NotificationCompat.Builder(this, Config.CANAL_SERVICO_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle("${Config.APP_NOME} ativo")
            .setContentText("Monitorando notificações")
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()

    override fun onBind(intent: Intent?): IBinder? = null
}
