package com.lorneria.sigen

import org.json.JSONObject
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Acesso programatico ao SIGEN via endpoints (sem WebView), usando form POST
 * com sessao (cookie).
 */
class SigenApi(baseUrl: String) {

    private val base = baseUrl.trimEnd('/')
    private val client = OkHttpClient.Builder()
        .cookieJar(WebViewCookieJar()) // usa os cookies de sessao do WebView
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** CSRF token para o formulario de login publico. */
    private fun csrfLogin(): String {
        val req = Request.Builder().url("$base/login.php?acao=csrf").build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: return ""
            return runCatching { JSONObject(body).optString("csrf", "") }.getOrDefault("")
        }
    }

    /** CSRF token para endpoints autenticados (registro de token FCM). */
    private fun csrfAutenticado(): String {
        val req = Request.Builder().url("$base/app_dispositivo.php?acao=csrf").build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: return ""
            return runCatching { JSONObject(body).optString("csrf", "") }.getOrDefault("")
        }
    }

    data class Resultado(val ok: Boolean, val erro: String?)

    /** Autentica e cria a sessao (cookie). */
    fun login(usuario: String, senha: String): Resultado {
        val csrf = runCatching { csrfLogin() }.getOrDefault("")
        if (csrf.isEmpty()) return Resultado(false, "Não foi possível falar com o servidor. Confira a URL.")

        val form = FormBody.Builder()
            .add("_csrf", csrf)
            .add("username", usuario)
            .add("senha", senha)
            .add("ajax", "1")
            .build()
        val req = Request.Builder().url("$base/login.php").post(form).build()

        val resposta = runCatching { client.newCall(req).execute() }.getOrNull()
            ?: return Resultado(false, "Não foi possível falar com o servidor. Confira a URL.")
        resposta.use { resp ->
            val body = resp.body?.string() ?: ""
            val json = runCatching { JSONObject(body) }.getOrNull()
            // Sem resposta JSON conclusiva, olha a pagina final apos os redirects
            // para saber se entramos.
            if (json?.optString("status") == "ok") return Resultado(true, null)
            if (json?.has("erro") == true) return Resultado(false, json.optString("erro"))

            val paginaFinal = resp.request.url.encodedPath
            when {
                !resp.isSuccessful -> return Resultado(false, "Falha no login (resposta inesperada do servidor).")
                paginaFinal.endsWith("/index.php") -> return Resultado(true, null)
                // Ainda na pagina de login (campo de senha presente) => falha.
                body.contains("""name="senha"""") -> return Resultado(false, "Falha no login (resposta inesperada do servidor).")
                else -> return Resultado(true, null) // chegou numa pagina autenticada (fallback)
            }
        }
    }

    /** Registra o token FCM do dispositivo no servidor. */
    fun registrarToken(fcmToken: String): Boolean {
        val csrf = csrfAutenticado()
        if (csrf.isEmpty()) return false
        val form = FormBody.Builder()
            .add("_csrf", csrf)
            .add("token", fcmToken)
            .add("plataforma", "android")
            .build()
        val req = Request.Builder().url("$base/app_dispositivo.php?acao=registrar").post(form).build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            return resp.isSuccessful && body.contains("\"ok\"")
        }
    }

    /** Remove o token FCM do dispositivo no servidor. */
    fun removerToken(fcmToken: String): Boolean {
        val csrf = csrfAutenticado()
        if (csrf.isEmpty()) return false
        val form = FormBody.Builder()
            .add("_csrf", csrf)
            .add("token", fcmToken)
            .build()
        val req = Request.Builder().url("$base/app_dispositivo.php?acao=remover").post(form).build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            return resp.isSuccessful && body.contains("\"ok\"")
        }
    }

    private fun httpGet(url: String): String? {
        val req = Request.Builder().url(url).build()
        return client.newCall(req).execute().use { it.body?.string() }
    }

    /** Modelo minimo de uma notificacao. */
    data class ItemNotif(val id: Int, val titulo: String, val mensagem: String, val origem: String)

    /**
     * Busca as notificacoes novas (id > desdeId), cada uma com titulo + mensagem completa.
     * Se a sessao caiu (resposta nao e' JSON), refaz o login uma vez e tenta de novo.
     * Executar em background.
     */
    fun buscarNovas(desdeId: Int, usuario: String, senha: String): List<ItemNotif> {
        val url = "$base${Config.API_NOVAS}$desdeId"
        var body = runCatching { httpGet(url) }.getOrNull()

        if (body == null || !body.trimStart().startsWith("{")) {
            if (!login(usuario, senha).ok) return emptyList()
            body = runCatching { httpGet(url) }.getOrNull()
            if (body == null || !body.trimStart().startsWith("{")) return emptyList()
        }

        val json = runCatching { JSONObject(body) }.getOrNull() ?: return emptyList()
        val arr = json.optJSONArray("itens") ?: return emptyList()
        val out = ArrayList<ItemNotif>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                ItemNotif(
                    id = o.optInt("id"),
                    titulo = o.optString("titulo"),
                    mensagem = o.optString("mensagem"),
                    origem = o.optString("origem", ""),
                )
            )
        }
        return out
    }

    /** Encerra a sessao no servidor (best-effort). */
    fun logoutServidor() {
        runCatching {
            val req = Request.Builder().url("$base/logout.php").build()
            client.newCall(req).execute().use { it.body?.string() }
        }
    }
}
