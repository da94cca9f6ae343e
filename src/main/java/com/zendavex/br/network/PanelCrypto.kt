/*
 * Keeps a device RSA key pair in the Android Keystore under one fixed alias and uses it to open
 * hybrid-encrypted responses. ensureKeyPair must run before getPublicKeyBase64, which otherwise
 * throws, and before decryptHybridResponse, which otherwise returns its input unchanged. The
 * response carries an RSA-OAEP-wrapped AES key plus an AES-GCM ciphertext, IV and tag, all in
 * Base64.
 */
package com.zendavex.br.network

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.nio.charset.StandardCharsets
import java.security.KeyPairGenerator
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

object PanelCrypto {
    private const val KEY_ALIAS = "panel_device_key_v1"
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"

    /**
     * Returns early when the alias already exists, so repeated calls keep the same key pair and
     * the exported public key stays valid.
     */
    fun ensureKeyPair() {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        if (ks.containsAlias(KEY_ALIAS)) return
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE)
        val params = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT,
        )
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .build()
        kpg.initialize(params)
        kpg.generateKeyPair()
    }

    fun getPublicKeyBase64(): String {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val cert = ks.getCertificate(KEY_ALIAS) ?: error("Chave do painel não encontrada")
        // Encodes the public key's X.509 bytes without line breaks.
        return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
    }

    fun decryptHybridResponse(jsonEnvelope: String): String {
        return try {
            val obj = JSONObject(jsonEnvelope)
            // "enc" pode vir como booleano, número 1 ou texto "1"/"true"
            val encFlag = when (val enc = obj.opt("enc")) {
                is Boolean -> enc
                is Number -> enc.toInt() == 1
                is String -> enc == "1" || enc.equals("true", ignoreCase = true)
                else -> false
            }
            // A missing or false enc flag means plain JSON, which is returned as is; for example,
            // enc "0" or 0 ends here.
            if (!obj.has("enc") || !encFlag) return jsonEnvelope

            val ek = Base64.decode(obj.getString("ek"), Base64.NO_WRAP)
            val iv = Base64.decode(obj.getString("iv"), Base64.NO_WRAP)
            val ct = Base64.decode(obj.getString("ct"), Base64.NO_WRAP)
            val tag = Base64.decode(obj.getString("tag"), Base64.NO_WRAP)

            val aesKeyBytes = rsaDecryptAesKey(ek)
            // The JCE GCM cipher expects the tag appended to the ciphertext, so a 100-byte ct and
            // a 16-byte tag form one 116-byte input.
            val cipherText = ByteArray(ct.size + tag.size)
            System.arraycopy(ct, 0, cipherText, 0, ct.size)
            System.arraycopy(tag, 0, cipherText, ct.size, tag.size)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val keySpec = SecretKeySpec(aesKeyBytes, "AES")
            // With a 128-bit tag length, the tag field must decode to 16 bytes or doFinal fails.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(128, iv))
            val plain = cipher.doFinal(cipherText)
            String(plain, StandardCharsets.UTF_8)
        } catch (_: Exception) {
            jsonEnvelope
        }
    }

    private fun rsaDecryptAesKey(encAesKey: ByteArray): ByteArray {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val entry = ks.getEntry(KEY_ALIAS, null) as KeyStore.PrivateKeyEntry
        // Tenta OAEP com SHA-1 primeiro e depois com SHA-256.
        val candidates = listOf(
            "RSA/ECB/OAEPWithSHA-1AndMGF1Padding",
            "RSA/ECB/OAEPWithSHA-256AndMGF1Padding",
        )
        var lastError: Exception? = null
        for (transformation in candidates) {
            try {
                val cipher = Cipher.getInstance(transformation)
                cipher.init(Cipher.DECRYPT_MODE, entry.privateKey)
                return cipher.doFinal(encAesKey)
            } catch (e: Exception) {
                lastError = e
            }
        }
        // When both transformations fail, the SHA-256 attempt's error is rethrown, and
        // decryptHybridResponse catches it.
        throw lastError ?: IllegalStateException("Falha ao descriptografar chave AES")
    }
}
