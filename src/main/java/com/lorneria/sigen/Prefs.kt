/*
 * Keeps the server address, the credentials, an FCM token, the last processed notification id and
 * the silent-mode flag in one encrypted SharedPreferences file. Every getter and setter reaches
 * the file through prefs(), which builds the master key and the encrypted store again on each
 * call. Setters use apply(), so they return before the write reaches disk.
 */
package com.lorneria.sigen

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object Prefs {

    private const val ARQUIVO = "sigen_seguro"

    /**
     * Key names are encrypted with AES256-SIV, which is deterministic, so a name always maps to
     * the same stored entry. Values are encrypted with AES256-GCM.
     */
    private fun prefs(ctx: Context): SharedPreferences {
        val chave = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx, ARQUIVO, chave,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    // ── Servidor ──────────────────────────────────────────────────────────────

    fun baseUrl(ctx: Context): String? = prefs(ctx).getString("base_url", null)
    /**
     * Spaces and every trailing slash are removed, so a value ending in "/app//" is stored ending
     * in "/app". This lets callers append paths that begin with a slash.
     */
    fun setBaseUrl(ctx: Context, v: String) =
        prefs(ctx).edit().putString("base_url", v.trim().trimEnd('/')).apply()

    // ── Credenciais ───────────────────────────────────────────────────────────

    fun usuario(ctx: Context): String? = prefs(ctx).getString("usuario", null)
    fun senha(ctx: Context): String? = prefs(ctx).getString("senha", null)

    /**
     * The user name and password are stored exactly as given, with no trimming.
     */
    fun setCredenciais(ctx: Context, usuario: String, senha: String) =
        prefs(ctx).edit()
            .putString("usuario", usuario)
            .putString("senha", senha)
            .apply()

    // ── FCM token ─────────────────────────────────────────────────────────────

    fun fcmToken(ctx: Context): String? = prefs(ctx).getString("fcm_token", null)
    fun setFcmToken(ctx: Context, v: String) =
        prefs(ctx).edit().putString("fcm_token", v).apply()

    // ── Polling ───────────────────────────────────────────────────────────────

    /** Último ID de notificação já processado. */
    fun ultimoNotifId(ctx: Context): Int = prefs(ctx).getInt("ultimo_notif_id", 0)
    /**
     * 0, the default when nothing is stored, is what Notificador treats as the first run: it
     * records the newest id and posts nothing.
     */
    fun setUltimoNotifId(ctx: Context, v: Int) =
        prefs(ctx).edit().putInt("ultimo_notif_id", v).apply()

    // ── Modo silenciado ───────────────────────────────────────────────────────

    fun silenciado(ctx: Context): Boolean = prefs(ctx).getBoolean("silenciado", false)
    fun setSilenciado(ctx: Context, v: Boolean) =
        prefs(ctx).edit().putBoolean("silenciado", v).apply()

    // ── Conveniências ─────────────────────────────────────────────────────────

    fun temConfig(ctx: Context): Boolean = !baseUrl(ctx).isNullOrBlank()
    /**
     * Both values must be present and not blank, or Notificador skips syncing.
     */
    fun temCredenciais(ctx: Context): Boolean =
        !usuario(ctx).isNullOrBlank() && !senha(ctx).isNullOrBlank()

    /**
     * Removes only the user name and password; the server address, last id, token and silent flag
     * stay.
     */
    fun limparCredenciais(ctx: Context) =
        prefs(ctx).edit().remove("usuario").remove("senha").apply()
}
