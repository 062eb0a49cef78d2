package com.lorneria.sigen

import android.webkit.CookieManager
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * CookieJar que reutiliza a sessao (cookies) ja estabelecida no WebView. Assim,
 * apos o usuario logar na tela de login, as chamadas a API autenticam sozinhas.
 */
class WebViewCookieJar : CookieJar {

    private val cm = CookieManager.getInstance()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val u = url.toString()
        cookies.forEach { cm.setCookie(u, it.toString()) }
        cm.flush()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val header = cm.getCookie(url.toString()) ?: return emptyList()
        return header.split("; ").mapNotNull { Cookie.parse(url, it) }
    }
}
