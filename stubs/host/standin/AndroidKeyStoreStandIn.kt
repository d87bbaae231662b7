// Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" with software RSA and AES keys kept by alias. It honours what a
// KeyGenParameterSpec asks (algorithm, key size, purposes, block modes, paddings, randomized
// encryption) and, like the device, never exports key material: only its own Cipher uses the keys.
// The host side (tests, the launcher) installs it; the app never does.
package standin

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.interfaces.RSAKey
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.CipherSpi
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    private class Entry(val spec: KeyGenParameterSpec, val key: Key, val certificate: Certificate?)

    private val entries = ConcurrentHashMap<String, Entry>()

    /** Registers a fresh, empty keystore under the device's provider name. */
    fun install() {
        Security.removeProvider(NAME)
        entries.clear()
        Security.addProvider(KeystoreProvider())
    }

    /** A key that stays in the keystore: no encoding, usable only through this provider's Cipher. */
    private class KeystoreKey(val algorithmName: String, val material: Key, val spec: KeyGenParameterSpec) {
        fun allows(purpose: Int) = spec.purposes and purpose != 0
    }

    private class KeystoreSecretKey(val inner: KeystoreKey) : SecretKey {
        override fun getAlgorithm() = inner.algorithmName
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    private class KeystorePrivateKey(val inner: KeystoreKey, private val modulus: BigInteger) : PrivateKey, RSAKey {
        override fun getAlgorithm() = inner.algorithmName
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
        override fun getModulus() = modulus
    }

    /** The public half is an ordinary public key, as on the device. */
    private class KeystoreCertificate(private val publicKey: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = publicKey.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "KeystoreCertificate(${publicKey.algorithm})"
        override fun getPublicKey() = publicKey
    }

    private fun specOf(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
        params as? KeyGenParameterSpec
            ?: throw java.security.InvalidAlgorithmParameterException("需要 KeyGenParameterSpec")

    class KeyStoreEngine : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            entries[alias]?.certificate?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        // The device reports when the key was created; here it is the time of the call.
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.let { Date() }
        // The device imports keys and certificates through setKeyEntry, setEntry and
        // setCertificateEntry. Here every import throws, so keys come only from the two
        // generators.
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw java.security.KeyStoreException("只能由密钥生成器创建")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw java.security.KeyStoreException("只能由密钥生成器创建")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw java.security.KeyStoreException("只能由密钥生成器创建")
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key
        // On the device, store throws UnsupportedOperationException and load rejects a non-null
        // stream; here both do nothing.
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class RsaKeyPairGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw java.security.InvalidParameterException("需要 KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = specOf(params)
            this.random = random
        }

        override fun generateKeyPair(): KeyPair {
            val spec = spec ?: throw IllegalStateException("未初始化")
            val size = spec.keySize.takeIf { it > 0 } ?: 2048
            val software = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
                .apply { initialize(size, random ?: SecureRandom()) }
                .generateKeyPair()
            val private = KeystorePrivateKey(
                KeystoreKey(KeyProperties.KEY_ALGORITHM_RSA, software.private, spec),
                (software.public as java.security.interfaces.RSAPublicKey).modulus
            )
            entries[spec.keystoreAlias] = Entry(spec, private, KeystoreCertificate(software.public))
            return KeyPair(software.public, private)
        }
    }

    class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("需要 KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) =
            throw java.security.InvalidParameterException("需要 KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = specOf(params)
            this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("未初始化")
            val size = spec.keySize.takeIf { it > 0 } ?: 128
            val software = KeyGenerator.getInstance("AES", "SunJCE").apply { init(size, random ?: SecureRandom()) }.generateKey()
            val key = KeystoreSecretKey(KeystoreKey(KeyProperties.KEY_ALGORITHM_AES, SecretKeySpec(software.encoded, "AES"), spec))
            entries[spec.keystoreAlias] = Entry(spec, key, null)
            return key
        }
    }

    /**
     * Runs a keystore key's cipher in software after checking the key's authorisations, as the
     * device's keystore does.
     */
    class KeystoreCipher(private val transformation: String) : CipherSpi() {
        private var delegate: Cipher? = null
        private val mode = transformation.split('/').getOrNull(1).orEmpty()
        private val padding = transformation.split('/').getOrNull(2).orEmpty()

        override fun engineSetMode(mode: String) = Unit
        override fun engineSetPadding(padding: String) = Unit
        override fun engineGetBlockSize() = delegate?.blockSize ?: 0
        override fun engineGetOutputSize(inputLen: Int) = delegate?.getOutputSize(inputLen) ?: inputLen
        override fun engineGetIV(): ByteArray? = delegate?.iv
        override fun engineGetParameters(): AlgorithmParameters? = delegate?.parameters

        private fun inner(key: Key?): KeystoreKey = when (key) {
            is KeystoreSecretKey -> key.inner
            is KeystorePrivateKey -> key.inner
            else -> throw java.security.InvalidKeyException("不是密钥库中的密钥")
        }

        private fun check(opmode: Int, key: KeystoreKey, params: AlgorithmParameterSpec?) {
            val purpose = if (opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE) {
                KeyProperties.PURPOSE_ENCRYPT
            } else {
                KeyProperties.PURPOSE_DECRYPT
            }
            if (!key.allows(purpose)) throw java.security.InvalidKeyException("密钥不允许此用途")
            val spec = key.spec
            val paddingName = when {
                padding.equals("NoPadding", true) -> KeyProperties.ENCRYPTION_PADDING_NONE
                padding.startsWith("OAEP", true) -> KeyProperties.ENCRYPTION_PADDING_RSA_OAEP
                padding.startsWith("PKCS1", true) -> KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1
                else -> padding
            }
            if (spec.encryptionPaddings.none { it.equals(paddingName, true) }) {
                throw java.security.InvalidKeyException("密钥不允许填充 $padding")
            }
            if (key.algorithmName == KeyProperties.KEY_ALGORITHM_AES) {
                if (spec.blockModes.none { it.equals(mode, true) }) {
                    throw java.security.InvalidKeyException("密钥不允许分组模式 $mode")
                }
                if (opmode == Cipher.ENCRYPT_MODE && params != null && spec.isRandomizedEncryptionRequired) {
                    throw java.security.InvalidAlgorithmParameterException("密钥要求随机 IV，不接受调用方 IV")
                }
            }
        }

        override fun engineInit(opmode: Int, key: Key?, random: SecureRandom?) =
            engineInit(opmode, key, null as AlgorithmParameterSpec?, random)

        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val inner = inner(key)
            check(opmode, inner, params)
            delegate = Cipher.getInstance(transformation, "SunJCE").apply {
                if (params == null) init(opmode, inner.material, random ?: SecureRandom())
                else init(opmode, inner.material, params, random ?: SecureRandom())
            }
        }

        override fun engineInit(opmode: Int, key: Key?, params: AlgorithmParameters?, random: SecureRandom?) =
            engineInit(opmode, key, params?.getParameterSpec(GCMParameterSpec::class.java), random)

        override fun engineUpdate(input: ByteArray, offset: Int, len: Int): ByteArray? =
            delegate!!.update(input, offset, len)
        override fun engineUpdate(input: ByteArray, offset: Int, len: Int, output: ByteArray, outOffset: Int) =
            delegate!!.update(input, offset, len, output, outOffset)
        override fun engineUpdateAAD(src: ByteArray, offset: Int, len: Int) = delegate!!.updateAAD(src, offset, len)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int): ByteArray =
            delegate!!.doFinal(input ?: ByteArray(0), offset, len)
        override fun engineDoFinal(input: ByteArray?, offset: Int, len: Int, output: ByteArray, outOffset: Int) =
            delegate!!.doFinal(input ?: ByteArray(0), offset, len, output, outOffset)
    }

    private class KeystoreProvider : Provider(NAME, "1.0", "Android Keystore stand-in") {
        init {
            service("KeyStore", NAME) { KeyStoreEngine() }
            service("KeyPairGenerator", KeyProperties.KEY_ALGORITHM_RSA) { RsaKeyPairGenerator() }
            service("KeyGenerator", KeyProperties.KEY_ALGORITHM_AES) { AesKeyGenerator() }
            // Only these three ciphers are offered, and no Signature service at all. The device
            // keystore also offers, among others, AES/CBC, RSA PKCS#1 padding and RSA signing.
            for (transformation in listOf(
                "RSA/ECB/OAEPWithSHA-256AndMGF1Padding",
                "RSA/ECB/NoPadding",
                "AES/GCM/NoPadding"
            )) {
                service("Cipher", transformation) { KeystoreCipher(transformation) }
            }
        }

        private fun service(type: String, algorithm: String, create: () -> Any) {
            putService(object : Service(this, type, algorithm, javaClass.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = create()
                override fun supportsParameter(parameter: Any?): Boolean =
                    parameter is KeystoreSecretKey || parameter is KeystorePrivateKey
            })
        }
    }
}
