// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: an in-memory JCA provider
// named "AndroidKeyStore" with the KeyStore and AES KeyGenerator that MasterKey and Tink call.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreFalso : Provider("AndroidKeyStore", "1.0", "AndroidKeyStore em memoria") {

    init {
        put("KeyStore.AndroidKeyStore", Loja::class.java.name)
        put("KeyGenerator.AES", GeradorAes::class.java.name)
    }

    companion object {
        /**
         * Keys exist only in this JVM's memory and vanish with the process, unlike the Android
         * keystore, which keeps them across restarts.
         */
        private val chaves = ConcurrentHashMap<String, SecretKey>()

        fun instalar() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreFalso())
        }
    }

    class Loja : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = chaves.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chaves[alias]
        override fun engineIsKeyEntry(alias: String) = chaves.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { chaves.remove(alias) }
        override fun engineAliases() = Collections.enumeration(chaves.keys)
        override fun engineSize() = chaves.size
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    class GeradorAes : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun engineGenerateKey(): SecretKey {
            val bytes = ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }
            // Only the alias and size are read from the spec; purposes, block modes and padding
            // that the Android keystore enforces are ignored, and the key's raw bytes are
            // readable, whereas Android keystore keys give null from getEncoded.
            return SecretKeySpec(bytes, "AES").also { chaves[spec.keystoreAlias] = it }
        }
    }
}
