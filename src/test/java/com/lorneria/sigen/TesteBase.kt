package com.lorneria.sigen

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreFalso
import stubs.ServidorSigen

/** The app as Robolectric starts it from the manifest, with a SIGEN stand-in server. */
@RunWith(RobolectricTestRunner::class)
abstract class TesteBase {

    companion object {
        init { AndroidKeyStoreFalso.instalar() }
    }

    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val nm: NotificationManager get() = app.getSystemService(NotificationManager::class.java)
    protected val servidor = ServidorSigen(mapOf("ana" to "segredo"))

    /** Notificador keeps its post counter in memory only: every test starts as a new process. */
    @Before
    fun processoNovo() {
        Notificador::class.java.getDeclaredField("contador").apply { isAccessible = true }.setInt(null, 0)
    }

    @After
    fun pararServidor() = servidor.close()

    /** The server URL and the credentials, as the setup and login screens save them. */
    protected fun configurar() {
        Prefs.setBaseUrl(app, servidor.url)
        Prefs.setCredenciais(app, "ana", "segredo")
    }

    /** Idles the main looper until the background threads' work shows. */
    protected fun esperar(condicao: () -> Boolean) {
        val fim = System.currentTimeMillis() + 10_000
        while (!condicao()) {
            check(System.currentTimeMillis() < fim) { "tempo esgotado" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
