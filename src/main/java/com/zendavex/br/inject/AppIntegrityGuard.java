package com.zendavex.br.inject;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Verifica se o APK instalado ainda tem a assinatura oficial (SHA-256 do certificado).
 *
 * O digest esperado é decifrado em runtime (XOR), não aparece como string hex literal.
 */
public final class AppIntegrityGuard {

    private static final String TAG = "AppIntegrity";

    /** Chave XOR. */
    private static final byte[] XOR_KEY = {};

    /** SHA-256 (hex) do certificado de assinatura, cifrado com {@link #XOR_KEY}. */
    private static final int[] ENCODED_DIGEST = {};

    private AppIntegrityGuard() {}

    /** @return true se a assinatura for a esperada **ou** se o check não pôde rodar por erro técnico. */
    public static boolean verify(Activity activity) {
        if (activity == null) return true;
        try {
            String expected = expectedSha256();
            List<String> sigs = allSigningSha256(activity);
            if (sigs.isEmpty()) {
                Log.w(TAG, "assinatura ilegível — permitindo abertura");
                return true;
            }
            for (String s : sigs) {
                if (expected.equalsIgnoreCase(s)) return true;
            }
            Log.w(TAG, "assinatura inválida");
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "verify falhou (permitindo): " + t.getMessage());
            return true;
        }
    }

    /**
     * Verifica a assinatura do APK *e* a integridade do ZIP ({@link ApkZipIntegrity}).
     * Se qualquer uma falhar, exibe Toast e fecha.
     */
    public static boolean verifyOrFinish(Activity activity) {
        boolean sigOk;
        boolean zipOk;
        try {
            sigOk = verify(activity);
            try {
                zipOk = ApkZipIntegrity.verify(activity);
            } catch (Throwable zipErr) {
                Log.w(TAG, "zip check fail (permitindo): " + zipErr.getMessage());
                zipOk = true;
            }
        } catch (Throwable t) {
            // Erro técnico na verificação: permite a abertura.
            Log.w(TAG, "verifyOrFinish fail (permitindo): " + t.getMessage());
            return true;
        }
        if (sigOk && zipOk) return true;
        try {
            Toast.makeText(activity, "Aplicativo inválido.", Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {}
        try {
            activity.finish();
        } catch (Throwable ignored) {}
        return false;
    }

    /** Visível para {@link ApkZipIntegrity} reaproveitar o mesmo segredo decifrado. */
    static byte[] expectedCertSha256Ascii() {
        return expectedSha256().getBytes(StandardCharsets.US_ASCII);
    }

    private static String expectedSha256() {
        byte[] out = new byte[ENCODED_DIGEST.length];
        for (int i = 0; i < ENCODED_DIGEST.length; i++) {
            out[i] = (byte) ((ENCODED_DIGEST[i] ^ XOR_KEY[i % XOR_KEY.length]) & 0xFF);
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    /** Coleta SHA-256 de todos os certificados de assinatura. */
    private static List<String> allSigningSha256(Activity activity) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        String pkg = activity.getPackageName();
        PackageManager pm = activity.getPackageManager();

        // Caminho preferencial: GET_SIGNING_CERTIFICATES (signers atuais e histórico).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi != null && pi.signingInfo != null) {
                    addDigests(result, pi.signingInfo.getApkContentsSigners());
                    try {
                        addDigests(result, pi.signingInfo.getSigningCertificateHistory());
                    } catch (Throwable ignored) {
                        // Sem histórico; os signers atuais já foram coletados.
                    }
                }
            } catch (Throwable e) {
                Log.w(TAG, "GET_SIGNING_CERTIFICATES: " + e.getMessage());
            }
        }
        // Fallback: GET_SIGNATURES.
        try {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            addDigests(result, pi != null ? pi.signatures : null);
        } catch (Throwable e) {
            Log.w(TAG, "GET_SIGNATURES: " + e.getMessage());
        }
        return new ArrayList<>(result);
    }

    @SuppressWarnings("deprecation")
    private static void addDigests(Set<String> out, Signature[] certs) throws Exception {
        if (certs == null || certs.length == 0) return;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Signature sig : certs) {
            if (sig == null) continue;
            md.reset();
            byte[] d = md.digest(sig.toByteArray());
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(String.format("", b));
            }
            out.add(sb.toString());
        }
    }
}
