package com.lorneria.sigen

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Primeira execucao: o usuario informa a URL do SIGEN e segue para o login. */
class SetupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Se ja configurado, segue para o login (ou direto ao app, se ja autenticado).
        if (Prefs.temConfig(this)) {
            irPara(if (Prefs.temCredenciais(this)) MainActivity::class.java else LoginActivity::class.java)
            return
        }

        setContentView(R.layout.activity_setup)
        val campo = findViewById<EditText>(R.id.campo_url)
        campo.setText("https://sistema.example")

        findViewById<Button>(R.id.btn_continuar).setOnClickListener {
            val url = campo.text.toString().trim()
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                Toast.makeText(this, "Informe uma URL válida (http:// ou https://)", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            Prefs.setBaseUrl(this, url)
            irPara(LoginActivity::class.java)
        }
    }

    private fun irPara(cls: Class<*>) {
        startActivity(Intent(this, cls))
        finish()
    }
}
