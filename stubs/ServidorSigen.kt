// Stand-in for the SIGEN server (a PHP system that can't be had here): a small working HTTP server
// on 127.0.0.1, port chosen at start, with the endpoints that SigenApi calls. Users and alerts
// come from its caller; sessions, CSRF tokens and device tokens are kept in memory.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ServidorSigen(private val usuarios: Map<String, String>) : AutoCloseable {

    data class Alerta(val id: Int, val titulo: String, val mensagem: String, val origem: String)

    private class Sessao(val csrf: String = UUID.randomUUID().toString(), var usuario: String? = null)

    val alertas = CopyOnWriteArrayList<Alerta>()
    val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val sessoes = ConcurrentHashMap<String, Sessao>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url get() = "http://127.0.0.1:${http.address.port}"
    val sessoesLogadas get() = sessoes.values.count { it.usuario != null }

    init {
        http.createContext("/") { ex -> ex.use { responder(it) } }
        http.start()
    }

    override fun close() = http.stop(0)

    private fun responder(ex: HttpExchange) {
        val id = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }
            .firstOrNull { it.startsWith("SIGENSESSID=") }?.substringAfter("=")?.takeIf { sessoes.containsKey(it) }
            ?: UUID.randomUUID().toString().also { ex.responseHeaders.add("Set-Cookie", "SIGENSESSID=$it; Path=/") }
        val sessao = sessoes.getOrPut(id) { Sessao() }
        val query = campos(ex.requestURI.rawQuery)
        val form = campos(ex.requestBody.readBytes().decodeToString())
        val csrfOk = form["_csrf"] == sessao.csrf
        val ok = JSONObject(mapOf("status" to "ok"))

        val resposta: Any = when (ex.requestURI.path) {
            "/login.php" -> when {
                query["acao"] == "csrf" -> JSONObject(mapOf("csrf" to sessao.csrf))
                !csrfOk -> JSONObject(mapOf("erro" to "Sessão expirada. Recarregue a página."))
                form["senha"] == null || usuarios[form["username"]] != form["senha"] ->
                    JSONObject(mapOf("erro" to "Usuário ou senha inválidos."))
                else -> ok.also { sessao.usuario = form["username"] }
            }
            "/logout.php" -> PAGINA_LOGIN.also { sessoes.remove(id) }
            "/app_dispositivo.php" -> when {
                sessao.usuario == null -> JSONObject(mapOf("erro" to "Não autenticado."))
                query["acao"] == "csrf" -> JSONObject(mapOf("csrf" to sessao.csrf))
                !csrfOk || form["token"].isNullOrEmpty() -> JSONObject(mapOf("erro" to "Requisição inválida."))
                query["acao"] == "registrar" -> ok.also { tokens.add(form.getValue("token")) }
                query["acao"] == "remover" -> ok.also { tokens.remove(form.getValue("token")) }
                else -> JSONObject(mapOf("erro" to "Ação desconhecida."))
            }
            "/pages/notificacoes_janela.php" -> when {
                sessao.usuario == null -> PAGINA_LOGIN
                query["acao"] == "novas" -> {
                    val desde = query["desde_id"]?.toIntOrNull() ?: 0
                    val itens = alertas.filter { it.id > desde }.map {
                        JSONObject(mapOf("id" to it.id, "titulo" to it.titulo, "mensagem" to it.mensagem, "origem" to it.origem))
                    }
                    JSONObject(mapOf("itens" to JSONArray(itens)))
                }
                else -> alertas.joinToString("", "<html><body><h1>Notificações</h1>", "</body></html>") {
                    "<p><b>${it.titulo}</b> ${it.mensagem} (${it.origem})</p>"
                }
            }
            else -> null
        } ?: return ex.sendResponseHeaders(404, -1)

        val bytes = resposta.toString().toByteArray()
        val tipo = if (resposta is JSONObject) "application/json" else "text/html"
        ex.responseHeaders.add("Content-Type", "$tipo; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun campos(texto: String?): Map<String, String> =
        texto.orEmpty().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    companion object {
        private const val PAGINA_LOGIN =
            """<html><body><form method="post" action="/login.php"><input name="username"><input type="password" name="senha"></form></body></html>"""
    }
}
