/*
 * Stand-in for the Android keystore, a device part that a JVM lacks. It registers a JCA provider
 * named "AndroidKeyStore" with the two services the app asks for: a KeyStore that holds secret
 * keys by alias in memory, and an AES KeyGenerator that takes a KeyGenParameterSpec and keeps the
 * key it makes under the spec's alias. The host run installs it, so the app's Secure*Store classes
 * run unchanged. Keys live as long as the JVM: nothing is written to disk.
 */
package stubs.keystore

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Android keystore stand-in for the JVM") {
    init {
        putService(object : Service(this, "KeyStore", NAME, KeyStoreSpiImpl::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = KeyStoreSpiImpl()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesGenerator()
        })
    }

    private class KeyStoreSpiImpl : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call, unlike the Android keystore, which reports when the entry
         * was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("encoded keys")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("certificates")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("The Android keystore needs a KeyGenParameterSpec.")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias is read from the spec, so its purposes, block modes and paddings are
            // not enforced here, unlike in the Android keystore.
            alias = (params as KeyGenParameterSpec).keystoreAlias
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val name = checkNotNull(alias) { "KeyGenerator not initialized" }
            // The key is always 256 bits whatever the spec's key size, and getEncoded returns its
            // raw bytes, whereas Android keystore keys follow the spec's size and do not expose
            // their material.
            val key = SecretKeySpec(ByteArray(32).also(random::nextBytes), "AES")
            keys[name] = key
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, SecretKey>()

        fun install() {
            if (Security.getProvider(NAME) == null) Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
