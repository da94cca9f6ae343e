/*
 * Stores category JSON on disk, one file per series flag and category id, in a folder stamped with
 * the current account. That account is a hash of the server and user read from LoginPrefs. Every
 * public operation holds LOCK. save and load first pass through ownedDir, which wipes the folder
 * and restamps it when the account has changed, and returns null when no account is stored. Writes
 * go to a temp file that is then renamed. Failures are logged or swallowed, and load returns null
 * on any problem.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Cache de categorias VOD/série em disco (JSON UTF-8).
 *
 * O diretório pertence a uma conta (server|user). Ao trocar de conta, os JSONs antigos
 * são apagados do disco.
 */
public final class VodCategoryDiskCache {
    private static final String TAG = "XPlayVodDisk";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Object LOCK = new Object();
    private static final String DIR = "vodcat_v1";
    private static final String OWNER_FILE = "owner";
    /** Tamanho máximo (4 MB) de um JSON de categoria. */
    private static final int MAX_BODY_BYTES = 4194304;

    private VodCategoryDiskCache() {
    }

    public static void save(boolean isSeries, String categoryId, String json) {
        if (json == null || categoryId == null || categoryId.trim().isEmpty()) return;
        final byte[] bytes = json.getBytes(UTF8);
        // The limit is applied to the UTF-8 byte count, not the character count; empty bodies are
        // not stored.
        if (bytes.length == 0 || bytes.length > MAX_BODY_BYTES) return;
        final Context ctx = appContext();
        if (ctx == null) return;
        // LOCK serialises save, load and clear, so the owner check, wipe and file writes of one
        // call never interleave with another.
        synchronized (LOCK) {
            try {
                File dir = ownedDir(ctx);
                if (dir == null) return;
                // Writing the temp file first means an exception mid-write leaves only the .tmp
                // behind, while the existing target stays whole.
                File tmp = new File(dir, fileName(isSeries, categoryId) + ".tmp");
                FileOutputStream fos = new FileOutputStream(tmp);
                try {
                    fos.write(bytes);
                } finally {
                    fos.close();
                }
                File target = new File(dir, fileName(isSeries, categoryId));
                // Se o rename falhar (ex.: destino já existe), apaga o destino e tenta de novo.
                if (!tmp.renameTo(target)) {
                    target.delete();
                    tmp.renameTo(target);
                }
            } catch (Throwable t) {
                Log.w(TAG, "save cat=" + categoryId + ": " + t.getMessage());
            }
        }
    }

    public static String load(boolean isSeries, String categoryId) {
        if (categoryId == null || categoryId.trim().isEmpty()) return null;
        final Context ctx = appContext();
        if (ctx == null) return null;
        synchronized (LOCK) {
            try {
                File dir = ownedDir(ctx);
                if (dir == null) return null;
                File f = new File(dir, fileName(isSeries, categoryId));
                // Rejecting files over the limit also keeps the int cast of the length below
                // within range.
                if (!f.isFile() || f.length() <= 0 || f.length() > MAX_BODY_BYTES) return null;
                FileInputStream fis = new FileInputStream(f);
                try {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream((int) f.length());
                    byte[] buf = new byte[16 * 1024];
                    int n;
                    while ((n = fis.read(buf)) > 0) bo.write(buf, 0, n);
                    return new String(bo.toByteArray(), UTF8);
                } finally {
                    fis.close();
                }
            } catch (Throwable t) {
                Log.w(TAG, "load cat=" + categoryId + ": " + t.getMessage());
                return null;
            }
        }
    }

    /** Apaga todo o cache de categorias do disco. */
    public static void clear() {
        final Context ctx = appContext();
        if (ctx == null) return;
        synchronized (LOCK) {
            // Removing the whole folder also removes the owner stamp, so the next save or load
            // recreates and restamps it.
            deleteDir(new File(ctx.getFilesDir(), DIR));
        }
    }

    private static File ownedDir(Context ctx) {
        String owner = currentOwner(ctx);
        if (owner.isEmpty()) return null;
        File dir = new File(ctx.getFilesDir(), DIR);
        File ownerFile = new File(dir, OWNER_FILE);
        String saved = "";
        if (ownerFile.isFile()) {
            try {
                FileInputStream fis = new FileInputStream(ownerFile);
                try {
                    // At most 1024 bytes of the stamp are read, which is far more than an
                    // eight-character hex hash needs.
                    byte[] b = new byte[(int) Math.min(ownerFile.length(), 1024L)];
                    int n = fis.read(b);
                    if (n > 0) saved = new String(b, 0, n, UTF8).trim();
                } finally {
                    fis.close();
                }
            } catch (Throwable ignored) {
            }
        }
        // A missing stamp leaves saved as "", so it mismatches too. On the first run this deletes
        // nothing, then creates the folder and writes the stamp.
        if (!owner.equals(saved)) {
            deleteDir(dir);
            // mkdirs returns false when the folder already exists, so isDirectory decides whether
            // that is a real failure.
            if (!dir.mkdirs() && !dir.isDirectory()) return null;
            try {
                FileOutputStream fos = new FileOutputStream(ownerFile);
                try {
                    fos.write(owner.getBytes(UTF8));
                } finally {
                    fos.close();
                }
            } catch (Throwable t) {
                return null;
            }
        }
        return dir;
    }

    private static String currentOwner(Context ctx) {
        try {
            SharedPreferences sp =
                    ctx.getSharedPreferences("LoginPrefs", Context.MODE_PRIVATE);
            String host = sp.getString("server_dns", "");
            String user = sp.getString("user_name", "");
            if (host == null || user == null) return "";
            String h = host.trim().toLowerCase(Locale.ROOT);
            String u = user.trim().toLowerCase(Locale.ROOT);
            if (h.isEmpty() || u.isEmpty()) return "";
            // Host and user are trimmed and lowercased first, so " Example.com " and "example.com"
            // give the same owner key, the hex of the 32-bit String hashCode.
            return Integer.toHexString((h + "|" + u).hashCode());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String fileName(boolean isSeries, String categoryId) {
        // Characters outside letters, digits, underscore and hyphen become underscores. For
        // example, series id "12/a b" maps to "s_12_a_b.json".
        return (isSeries ? "s_" : "v_") + categoryId.trim().replaceAll("[^A-Za-z0-9_-]", "_") + ".json";
    }

    private static void deleteDir(File dir) {
        try {
            File[] files = dir.listFiles();
            // Only direct children are deleted, and dir.delete() succeeds only once the folder is
            // empty.
            if (files != null) for (File f : files) f.delete();
            dir.delete();
        } catch (Throwable ignored) {
        }
    }

    /** Contexto da Application via ActivityThread. */
    private static Context appContext() {
        try {
            // Any reflection failure, or a result that is not a Context, yields null, and every
            // caller then returns without doing anything.
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object app = at.getMethod("currentApplication").invoke(null);
            if (app instanceof Context) return (Context) app;
        } catch (Throwable ignored) {
        }
        return null;
    }
}
