/*
 * Provides a panel base URL, an app key, a license URL and a stream DNS URL. Each is decrypted
 * from a stored int array on first request and kept in a volatile field. dec XORs each int with
 * MASK, then decrypts with AES/CBC/PKCS5Padding. Key and IV are each the first 16 bytes of a
 * SHA-256 digest over CfgKeyMaterial parts; the key digest also takes in AppIntegrityGuard's
 * expected certificate hash and a fixed label. Any failure makes dec return an empty string, and
 * gamesApiBaseUrl returns the same value as panelBaseUrl.
 */
package com.zendavex.br.inject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Endpoints e credenciais protegidos (AES-128 + mascaramento).
 * A AES key/IV são derivadas em runtime a partir de {@link CfgKeyMaterial}
 * e da SHA-256 esperada do certificado. Ver {@link AppIntegrityGuard}.
 */
public final class SecureConfig {
    private SecureConfig() {
    }

    /**
     * volatile makes a value stored by one thread visible to others. There is no lock, so
     * concurrent first calls may each run dec.
     */
    private static volatile String panelBase;
    private static volatile String appKey;
    private static volatile String licenseUrl;
    private static volatile String streamDnsUrl;

    // Máscara XOR (não guardar URLs em claro).
    private static final byte[] MASK = {
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0
    };

    private static final int[] PANEL = {184,12,213,146,45,170,220,2,240,201,215,241,99,226,171,140,215,134,187,199,126,49,99,18,126,238,41,154,234,85,217,168,86,69,66,169,65,138,173,217,145,89,236,185,24,203,17,184};
    private static final int[] KEY = {90,67,35,81,131,65,21,182,70,51,136,26,61,241,242,248,95,44,233,153,205,125,104,64,185,112,32,214,73,83,247,226};
    private static final int[] LICENSE = {96,55,225,61,153,190,227,43,108,114,31,42,30,229,234,3,172,84,68,102,140,223,44,201,187,223,225,80,235,165,135,126,197,197,125,208,184,9,106,57,95,91,62,153,0,183,135,163,30,17,43,2,75,9,71,226,203,174,21,121,170,180,112,66};
    private static final int[] DNS = {96,55,225,61,153,190,227,43,108,114,31,42,30,229,234,3,172,84,68,102,140,223,44,201,187,223,225,80,235,165,135,126,159,252,199,7,118,6,217,158,233,130,91,207,140,179,61,61,29,253,148,39,73,79,198,77,0,31,110,103,99,83,2,220};

    public static String panelBaseUrl() {
        // The empty string that dec returns on failure is non-null, so it is cached and decryption
        // is not attempted again.
        if (panelBase == null) panelBase = dec(PANEL);
        return panelBase;
    }

    public static String gamesApiBaseUrl() {
        return panelBaseUrl();
    }

    public static String appKey() {
        if (appKey == null) appKey = dec(KEY);
        return appKey;
    }

    public static String licenseApiUrl() {
        if (licenseUrl == null) licenseUrl = dec(LICENSE);
        return licenseUrl;
    }

    public static String streamDnsApiUrl() {
        if (streamDnsUrl == null) streamDnsUrl = dec(DNS);
        return streamDnsUrl;
    }

    private static String dec(int[] arr) {
        try {
            byte[] cipherText = unmask(arr);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(aesKey(), "AES"),
                    new IvParameterSpec(aesIv()));
            // doFinal throws when the padding does not check out, for example when the derived key
            // is wrong. The catch turns that into the empty string.
            byte[] plain = cipher.doFinal(cipherText);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static byte[] unmask(int[] arr) {
        byte[] out = new byte[arr.length];
        for (int i = 0; i < arr.length; i++) {
            // i % MASK.length repeats the 16-byte mask over arrays of any length. Only the low 8
            // bits of each int survive the cast.
            out[i] = (byte) ((arr[i] ^ MASK[i % MASK.length]) & 0xff);
        }
        return out;
    }

    /** Chave AES-128 derivada do material de configuração e da SHA-256 esperada do certificado. */
    private static byte[] aesKey() throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(CfgKeyMaterial.partA());
        sha.update(AppIntegrityGuard.expectedCertSha256Ascii());
        sha.update(CfgKeyMaterial.partB());
        // The inputs and their order make up the key. Changing any part, the label or the order
        // gives a different digest, and every value then decrypts to the empty string.
        sha.update("xplay.vault.v2".getBytes(StandardCharsets.US_ASCII));
        sha.update(CfgKeyMaterial.partC());
        // Only the first 16 of the 32 digest bytes are kept, giving an AES-128 key.
        return java.util.Arrays.copyOf(sha.digest(), 16);
    }

    private static byte[] aesIv() throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        // The IV uses its own input order and label and no certificate hash. It is the same for
        // every stored value.
        sha.update(CfgKeyMaterial.partC());
        sha.update(CfgKeyMaterial.partA());
        sha.update("iv".getBytes(StandardCharsets.US_ASCII));
        return java.util.Arrays.copyOf(sha.digest(), 16);
    }
}
