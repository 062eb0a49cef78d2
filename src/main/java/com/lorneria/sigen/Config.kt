package com.lorneria.sigen

object Config {
    const val APP_NOME = "7Link Alertas"

    // Canais de notificação
    const val CANAL_NOTIF_ID = "sigen_notificacoes"
    const val CANAL_NOTIF_NOME = "Notificações do SIGEN"
    const val CANAL_SILENCIOSO_ID = "sigen_silencioso"
    const val CANAL_SILENCIOSO_NOME = "Alertas (silenciado)"
    const val CANAL_SERVICO_ID = "sigen_servico"
    const val CANAL_SERVICO_NOME = "Serviço em segundo plano"

    // URL usada quando nenhum servidor foi configurado. Sem barra no final.
    const val URL_PADRAO = "https://servidor.example"

    // ── SIGEN ──────────────────────────────────────────────────────────────
    // Página aberta ao tocar na notificação
    const val PAGINA_NOTIFICACOES = "/pages/notificacoes_janela.php"
    /**
     * The start page and the page opened from a notification are the same page.
     */
    const val PAGINA_INICIAL = PAGINA_NOTIFICACOES

    // Endpoint que retorna notificações novas
    const val API_NOVAS = "/pages/notificacoes_janela.php?acao=novas&desde_id="

    // Intervalo do serviço em segundo plano (ms)
    const val POLL_INTERVALO_MS = 60_000L

    // A cada quantas notificações a área do sistema é limpa
    const val LIMPAR_A_CADA = 10
}
