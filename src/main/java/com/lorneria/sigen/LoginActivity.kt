/*
 * Collects a user name and password, checks them against the server on a background thread, and on
 * success saves them and opens MainActivity. The server address comes from Prefs, or from
 * Config.URL_PADRAO if none is stored. The saved credentials are what Notificador later reads to
 * poll.
 */
package com.lorneria.sigen

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val campoUsuario = findViewById<EditText>(R.id.campo_usuario)
        val campoSenha = findViewById<EditText>(R.id.campo_senha)
        val btnEntrar = findViewById<Button>(R.id.btn_entrar)
        val txtErro = findViewById<TextView>(R.id.txt_erro)
        val progresso = findViewById<ProgressBar>(R.id.progresso)

        // Prefills only the last saved user name; the password field is never prefilled.
        Prefs.usuario(this)?.let { campoUsuario.setText(it) }

        btnEntrar.setOnClickListener {
            val usuario = campoUsuario.text.toString().trim()
            val senha = campoSenha.text.toString()

            // The user name is trimmed, but the password is checked as typed, so a password made
            // only of spaces passes this check.
            if (usuario.isEmpty() || senha.isEmpty()) {
                txtErro.text = "Preencha usuário e senha."
                txtErro.visibility = View.VISIBLE
                return@setOnClickListener
            }

            txtErro.visibility = View.GONE
            // Disabling the button blocks a second login request until the result arrives.
            btnEntrar.isEnabled = false
            progresso.visibility = View.VISIBLE

            val base = Prefs.baseUrl(this) ?: Config.URL_PADRAO
            // The login call runs off the main thread, and every view update goes back through
            // runOnUiThread.
            Thread {
                val resultado = SigenApi(base).login(usuario, senha)
                runOnUiThread {
                    btnEntrar.isEnabled = true
                    progresso.visibility = View.GONE
                    if (resultado.ok) {
                        // Credentials are saved only after a successful login. This screen then
                        // finishes, so Back does not return to it.
                        Prefs.setCredenciais(this, usuario, senha)
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    } else {
                        txtErro.text = resultado.erro ?: "Falha no login."
                        txtErro.visibility = View.VISIBLE
                    }
                }
            }.start()
        }
    }
}
