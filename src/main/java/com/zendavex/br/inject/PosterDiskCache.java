/*
 * Keeps poster thumbnails in a disk folder, one ".img" file per normalized URL named by its SHA-1
 * key, and decodes them down-sampled into RGB_565 bitmaps. Callers use blocking load,
 * fire-and-forget prefetchToDisk, callback-based loadAsync, or the disk-only probes; each one runs
 * resolveUrl, gets the folder from ensureDir and maps the URL to its file. Downloads stream into a
 * uniquely named ".part" file that is then renamed or copied to the final name, and a file counts
 * as cached only at 24 bytes or more. Every write bumps the last-modified time, which
 * evictIfNeeded uses to trim the oldest files once the folder passes a per-device byte cap.
 */
package com.zendavex.br.inject;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Cache em disco para thumbnails de capa.
 */
public final class PosterDiskCache {

    /**
     * Serializes folder setup in ensureDir and eviction passes in evictIfNeeded, so two threads
     * never list, sort and delete the folder at once.
     */
    private static final Object LOCK = new Object();
    private static final String FOLDER = "xplay_posters";

    /**
     * Filled lazily by ensureDir; volatile lets its unlocked fast path see values published inside
     * the lock.
     */
    private static volatile Context appCtx;
    private static volatile File dir;
    /**
     * Starts at 80 MB, but ensureDir replaces it with maxBytesForDevice before publishing dir, and
     * evictIfNeeded returns early while dir is null, so eviction only ever sees the device value.
     */
    private static volatile long maxBytes = 80L * 1024L * 1024L;
    /**
     * Keys of prefetch calls that are queued or running. putIfAbsent makes a second prefetch for
     * the same key return at once, and each exit path removes the key so a later prefetch can try
     * again.
     */
    private static final ConcurrentHashMap<String, Boolean> PREFETCH_INFLIGHT = new ConcurrentHashMap<>();

    private PosterDiskCache() {}

    /**
     * Optional early setup; without it ensureDir falls back to currentApp on first use. A null
     * context is ignored.
     */
    public static void init(Context context) {
        if (context == null) return;
        appCtx = context.getApplicationContext();
        ensureDir();
    }

    @Nullable
    public static Bitmap load(@Nullable String url, int maxEdge) {
        // Inputs under 8 characters count as no URL; the check repeats after resolveUrl because
        // normalization can return null or a different string.
        if (url == null || url.length() < 8) return null;
        url = resolveUrl(url);
        if (url == null || url.length() < 8) return null;

        File cacheDir = ensureDir();
        if (cacheDir == null) {
            // downloadDecode calls ensureDir again and returns null without a folder, so this path
            // only yields a bitmap if the folder becomes available between the two calls.
            return downloadDecode(url, maxEdge);
        }

        String key = keyOf(url);
        File file = new File(cacheDir, key + ".img");

        // Hit em disco.
        if (file.isFile() && file.length() >= 24) {
            // Files under 24 bytes are treated as absent. A file that fails to decode is deleted
            // so the download below can replace it.
            Bitmap bmp = decodeFile(file, maxEdge);
            if (bmp != null) return bmp;
            // arquivo corrompido -> remove
            try { file.delete(); } catch (Throwable ignored) {}
        }

        // Miss -> baixa.
        if (!downloadTo(url, file)) {
            // 1 retry leve.
            try { Thread.sleep(80); } catch (Throwable ignored) {}
            // Second attempt after an 80 ms pause; two failures give null, and downloadTo has
            // already removed its own .part file.
            if (!downloadTo(url, file)) return null;
        }
        // If the stored bytes are not an image this returns null, and the next load finds the file
        // undecodable and deletes it.
        return decodeFile(file, maxEdge);
    }


    /**
     * Baixa a capa para disco sem bloquear a UI.
     */
    public static void prefetchToDisk(@Nullable String url) {
        if (url == null || url.length() < 8) return;
        url = resolveUrl(url);
        if (url == null || url.length() < 8) return;
        final String finalUrl = url;
        final String key = keyOf(finalUrl);
        try {
            File cacheDir = ensureDir();
            if (cacheDir == null) return;
            final File file = new File(cacheDir, key + ".img");
            // An existing file is only touched, which moves it to the newest end of the eviction
            // order.
            if (file.isFile() && file.length() >= 24) {
                touch(file);
                return;
            }
            if (PREFETCH_INFLIGHT.putIfAbsent(key, Boolean.TRUE) != null) return;
            Request req = new Request.Builder()
                    .url(finalUrl)
                    .header("User-Agent", "Mozilla/5.0 ZendaVex")
                    .header("Accept", "image/webp,image/*,*/*")
                    .get()
                    .build();
            // enqueue hands the call to OkHttp's dispatcher threads, so this method returns right
            // away.
            PosterHttpClient.get().newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    PREFETCH_INFLIGHT.remove(key);
                }
                @Override public void onResponse(Call call, Response response) {
                    try {
                        // Non-2xx responses and missing bodies write nothing and leave no trace
                        // beyond the released key.
                        if (response.isSuccessful()) {
                            ResponseBody body = response.body();
                            if (body != null && writeBodyToFile(body, file)) {
                                touch(file);
                                // Eviction is best effort; its errors are swallowed so the
                                // prefetch still counts as stored.
                                try { evictIfNeeded(); } catch (Throwable ignored) {}
                            }
                        }
                    } catch (Throwable ignored) {
                    } finally {
                        // Closing the response and releasing the key sit in finally so neither is
                        // skipped by a write failure.
                        try { response.close(); } catch (Throwable ignored) {}
                        PREFETCH_INFLIGHT.remove(key);
                    }
                }
            });
        } catch (Throwable ignored) {
            // Covers throws before enqueue, such as Request.Builder rejecting a malformed URL;
            // removing a key that was never added does nothing.
            PREFETCH_INFLIGHT.remove(key);
        }
    }

    /**
     * Callback de loadAsync; pode ser chamado em uma thread de fundo.
     */
    public interface BitmapCallback {
        /**
         * Receives null on any failure. It may run on the caller's thread for rejected input, on
         * the decode pool, or on an OkHttp callback thread, so callers must switch threads
         * themselves before touching views.
         */
        void onBitmap(@Nullable Bitmap bitmap);
    }

    public static void loadAsync(@Nullable String rawUrl, int maxEdge, @Nullable BitmapCallback cb) {
        // With no callback there is nothing to report to, so no work is started.
        if (cb == null) return;
        if (rawUrl == null || rawUrl.length() < 8) {
            cb.onBitmap(null);
            return;
        }
        String url = resolveUrl(rawUrl);
        if (url == null || url.length() < 8) {
            cb.onBitmap(null);
            return;
        }
        final String finalUrl = url;
        final int finalMaxEdge = maxEdge;
        final BitmapCallback finalCb = cb;
        File cacheDir = ensureDir();
        // The decode-pool task runs downloadDecode, which also needs the folder and returns null
        // without it.
        if (cacheDir == null) {
            VodCoverLoader.decodePool().execute(new Runnable() {
                @Override public void run() {
                    finalCb.onBitmap(downloadDecode(finalUrl, finalMaxEdge));
                }
            });
            return;
        }
        final File file = new File(cacheDir, keyOf(finalUrl) + ".img");
        // A disk hit is decoded off the caller's thread; success refreshes the file's age, and
        // failure deletes the file and falls through to the network.
        if (file.isFile() && file.length() >= 24) {
            VodCoverLoader.decodePool().execute(new Runnable() {
                @Override public void run() {
                    Bitmap bmp = decodeFile(file, finalMaxEdge);
                    if (bmp != null) touch(file);
                    else try { file.delete(); } catch (Throwable ignored) {}
                    if (bmp != null) finalCb.onBitmap(bmp);
                    else enqueueDownload(finalUrl, file, finalMaxEdge, finalCb);
                }
            });
            return;
        }
        // Unlike prefetchToDisk this does not consult PREFETCH_INFLIGHT; concurrent writers use
        // distinct .part names and the last rename or copy sets the file.
        enqueueDownload(finalUrl, file, finalMaxEdge, finalCb);
    }

    /**
     * One asynchronous attempt with a WebP-first Accept header; unlike downloadTo it has no
     * JPEG/PNG retry on 406 or 415.
     */
    private static void enqueueDownload(@NonNull String url,
                                        @NonNull File file,
                                        int maxEdge,
                                        @NonNull BitmapCallback cb) {
        try {
            Request req = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 ZendaVex")
                    .header("Accept", "image/webp,image/*,*/*")
                    .get()
                    .build();
            PosterHttpClient.get().newCall(req).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    cb.onBitmap(null);
                }
                @Override public void onResponse(Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            cb.onBitmap(null);
                            return;
                        }
                        ResponseBody body = response.body();
                        if (body == null) {
                            cb.onBitmap(null);
                            return;
                        }
                        // Covers I/O errors and bodies over the 8 MB limit in writeBodyToFile.
                        if (!writeBodyToFile(body, file)) {
                            cb.onBitmap(null);
                            return;
                        }
                        touch(file);
                        // Runs before the decode is queued; if it throws, the catch reports null
                        // even though the file was written.
                        evictIfNeeded();
                        // Decoding moves to the decode pool so the OkHttp callback thread is not
                        // held by bitmap work; closing the response in finally is harmless because
                        // the body is already on disk.
                        VodCoverLoader.decodePool().execute(new Runnable() {
                            @Override public void run() {
                                cb.onBitmap(decodeFile(file, maxEdge));
                            }
                        });
                    } catch (Throwable t) {
                        cb.onBitmap(null);
                    } finally {
                        try { response.close(); } catch (Throwable ignored) {}
                    }
                }
            });
        } catch (Throwable t) {
            cb.onBitmap(null);
        }
    }

    private static boolean writeBodyToFile(@NonNull ResponseBody body, @NonNull File finalFile) {
        File parent = finalFile.getParentFile();
        if (parent == null) parent = finalFile.getAbsoluteFile().getParentFile();
        // Thread id plus nanoTime keeps concurrent writers for the same key from sharing a
        // temporary file.
        File part = new File(parent, finalFile.getName() + "." + Thread.currentThread().getId() + "." + System.nanoTime() + ".part");
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = body.byteStream();
            out = new FileOutputStream(part);
            byte[] buf = new byte[16 * 1024];
            long total = 0L;
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                total += n;
                // Bytes are written before the check, so the .part file can briefly hold just over
                // 8 MiB (8,388,608 bytes); returning false leaves its removal to finally.
                if (total > 8L * 1024L * 1024L) return false;
            }
            out.flush();
            // The stream is closed before renaming so all bytes are on disk, and out is nulled so
            // finally does not close it twice.
            try { out.close(); } catch (Throwable ignored) {}
            out = null;
            // If rename fails the bytes are copied into the final name instead; a copy error lands
            // in the catch and returns false.
            if (!part.renameTo(finalFile)) {
                copyFile(part, finalFile);
                try { part.delete(); } catch (Throwable ig) {}
            }
            // Success uses the same 24-byte rule the readers apply.
            return finalFile.isFile() && finalFile.length() >= 24;
        } catch (Throwable ignored) {
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
            // Removes the .part file on every path; after a successful rename it no longer exists.
            try { if (part.exists()) part.delete(); } catch (Throwable ignored) {}
        }
    }


    /**
     * Carrega uma capa somente do disco local. Não cria/baixa arquivo e não gera
     * requisição HTTP.
     */
    @Nullable
    public static Bitmap loadFromDiskOnly(@Nullable String rawUrl, int maxEdge) {
        // Although it sends no request, it can still create the cache folder through ensureDir.
        if (rawUrl == null || rawUrl.length() < 8) return null;
        try {
            String url = resolveUrl(rawUrl);
            if (url == null) return null;
            File cacheDir = ensureDir();
            if (cacheDir == null) return null;
            File file = new File(cacheDir, keyOf(url) + ".img");
            if (file.isFile() && file.length() >= 24) {
                Bitmap bmp = decodeFile(file, maxEdge);
                // Only a successful decode refreshes the age; a file that fails to decode is left
                // in place.
                if (bmp != null) touch(file);
                return bmp;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** Indica se o thumbnail já existe no cache físico. Não decodifica nem baixa. */
    public static boolean isCachedOnDisk(@Nullable String rawUrl) {
        // Checks size only, so a non-image file of 24 bytes or more still reports true.
        if (rawUrl == null || rawUrl.length() < 8) return false;
        try {
            String url = resolveUrl(rawUrl);
            if (url == null) return false;
            File cacheDir = ensureDir();
            if (cacheDir == null) return false;
            File file = new File(cacheDir, keyOf(url) + ".img");
            return file.isFile() && file.length() >= 24;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Nullable
    private static File ensureDir() {
        // Fast path without the lock: the published folder is reused only while it still is a
        // directory, so a folder removed from outside is rebuilt on the next call.
        File d = dir;
        if (d != null && d.isDirectory()) return d;
        synchronized (LOCK) {
            d = dir;
            if (d != null && d.isDirectory()) return d;
            try {
                Context ctx = appCtx;
                // Without init, the application is pulled from ActivityThread by reflection.
                if (ctx == null) ctx = currentApp();
                if (ctx == null) return null;
                appCtx = ctx.getApplicationContext();

                File base = pickCacheRoot(ctx);
                if (base == null) return null;
                File next = new File(base, FOLDER);
                if (!next.exists() && !next.mkdirs()) return null;
                // The cap is set before dir is published so no eviction can run against the 80 MB
                // default once the folder exists.
                maxBytes = maxBytesForDevice();
                dir = next;
                return dir;
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * Tries the external cache, then, if StoragePermissionPrompt reports access, the external
     * cache again followed by the external files folder, and finally the internal cache.
     */
    private static File pickCacheRoot(@NonNull Context ctx) {
        // 1) Tenta o cache externo primeiro.
        try {
            File ext = ctx.getExternalCacheDir();
            if (ext != null) {
                if (!ext.exists()) ext.mkdirs();
                if (ext.isDirectory()) return ext;
            }
        } catch (Throwable ignored) {}

        // 2) Com acesso ao armazenamento, tenta o cache externo e depois o
        //    diretório de arquivos externo.
        try {
            // Looked up by name through reflection; if the class or method is absent or throws,
            // control falls to the internal cache.
            Class<?> p = Class.forName("com.zendavex.br.ui.StoragePermissionPrompt");
            java.lang.reflect.Method hasAccess = p.getMethod("hasStorageAccess", Context.class);
            if (Boolean.TRUE.equals(hasAccess.invoke(null, ctx))) {
                File ext = ctx.getExternalCacheDir();
                if (ext != null) {
                    if (!ext.exists()) ext.mkdirs();
                    if (ext.isDirectory()) return ext;
                }
                ext = ctx.getExternalFilesDir(null);
                if (ext != null) {
                    if (!ext.exists()) ext.mkdirs();
                    if (ext.isDirectory()) return ext;
                }
            }
        } catch (Throwable ignored) {
            // API sem helper -> continua no fallback interno.
        }
        // 3) Fallback interno.
        return ctx.getCacheDir();
    }

    /**
     * The first flag that is true wins: low memory gives 48 MB, low end 64 MB, constrained 80 MB;
     * none set, or any reflection failure, gives 160 MB. A device both low end and constrained
     * gets 64 MB.
     */
    private static long maxBytesForDevice() {
        // 160MB por padrão; menos em aparelhos com perfil de memória baixa/limitada.
        try {
            Class<?> p = Class.forName("com.zendavex.br.inject.UiPerfMode");
            java.lang.reflect.Method m = p.getMethod("isLowMemoryProfile");
            if (Boolean.TRUE.equals(m.invoke(null))) return 48L * 1024L * 1024L;
            m = p.getMethod("isLowEnd");
            if (Boolean.TRUE.equals(m.invoke(null))) return 64L * 1024L * 1024L;
            m = p.getMethod("isConstrained");
            if (Boolean.TRUE.equals(m.invoke(null))) return 80L * 1024L * 1024L;
        } catch (Throwable ignored) {}
        return 160L * 1024L * 1024L;
    }

    /**
     * Reads ActivityThread.currentApplication by reflection and returns null if that call fails or
     * yields no Context.
     */
    private static Context currentApp() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Object app = at.getMethod("currentApplication").invoke(null);
            if (app instanceof Application) return (Context) app;
            if (app instanceof Context) return (Context) app;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * SHA-1 gives 20 bytes, so the key is 40 lowercase hex characters; the fallback name starts
     * with "h" and cannot match a SHA-1 name for the same URL.
     */
    private static String keyOf(@NonNull String url) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] b = md.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(b.length * 2);
            for (int i = 0; i < b.length; i++) {
                sb.append(String.format("%02x", b[i] & 0xff));
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return "h" + Integer.toHexString(url.hashCode());
        }
    }

    /**
     * Last-modified time is the age clock evictIfNeeded sorts by; failures are ignored.
     */
    private static void touch(@NonNull File file) {
        try { file.setLastModified(System.currentTimeMillis()); } catch (Throwable ignored) {}
    }

    private static boolean downloadTo(@NonNull String url, @NonNull File finalFile) {
        return downloadTo(url, finalFile, true);
    }

    /**
     * Blocking download through OkHttp execute; preferWebp only changes the Accept header.
     */
    private static boolean downloadTo(@NonNull String url, @NonNull File finalFile, boolean preferWebp) {
        // Limite de tamanho por thumbnail.
        final long maxBytes = 8L * 1024L * 1024L;
        File parent = finalFile.getParentFile();
        if (parent == null) parent = finalFile.getAbsoluteFile().getParentFile();
        File part = new File(parent, finalFile.getName() + "." + Thread.currentThread().getId() + "." + System.nanoTime() + ".part");
        Response resp = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            Request req = new Request.Builder()
                    .url(url)
                    .header("User-Agent", "Mozilla/5.0 ZendaVex")
                    .header("Accept", preferWebp ? "image/webp,image/*,*/*" : "image/jpeg,image/png,image/*,*/*")
                    .get()
                    .build();
            resp = PosterHttpClient.get().newCall(req).execute();
            int code = resp.code();
            if (code < 200 || code >= 300) {
                // 406/415: tenta de novo pedindo JPEG/PNG.
                if (preferWebp && (code == 406 || code == 415)) {
                    try { resp.close(); } catch (Throwable ignored) {}
                    resp = null;
                    boolean fallback = downloadTo(url, finalFile, false);
                    try { if (part.exists()) part.delete(); } catch (Throwable ignored) {}
                    return fallback;
                }
                return false;
            }
            ResponseBody body = resp.body();
            if (body == null) return false;
            in = body.byteStream();
            out = new FileOutputStream(part);
            byte[] buf = new byte[16 * 1024];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // Unlike writeBodyToFile, the size check comes before the write, so the .part file
                // never exceeds the limit.
                if (total > maxBytes) return false;
                out.write(buf, 0, n);
            }
            out.flush();
            try { out.close(); } catch (Throwable ignored) {}
            out = null;
            if (!part.renameTo(finalFile)) {
                copyFile(part, finalFile);
                try { part.delete(); } catch (Throwable ignored) {}
            }
            // Touch and eviction run before the final size check, so the new file is the newest
            // entry during eviction.
            touch(finalFile);
            evictIfNeeded();
            return finalFile.isFile() && finalFile.length() >= 24;
        } catch (Throwable ignored) {
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignored2) {}
            try { if (out != null) out.close(); } catch (Throwable ignored2) {}
            try { if (resp != null) resp.close(); } catch (Throwable ignored2) {}
            try { if (part.exists()) part.delete(); } catch (Throwable ignored2) {}
        }
    }

    /**
     * Throws on I/O errors and leaves cleanup of both files to the caller.
     */
    private static void copyFile(@NonNull File src, @NonNull File dst) throws Exception {
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
            try { if (out != null) out.close(); } catch (Throwable ignored) {}
        }
    }

    @Nullable
    private static Bitmap decodeFile(@NonNull File file, int maxEdge) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            // The first pass reads only the dimensions; non-positive sizes mean the file is not a
            // decodable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            // With maxEdge 200 the target is max(96, 200) = 200, then min(200, 280) = 200, or 180
            // when constrained; maxEdge 50 becomes 96; maxEdge 1200 on a constrained device
            // becomes 800.
            int outMax = Math.max(96, maxEdge);
            // Thumbs pequenos (<= 320) ficam limitados a 180/280; em aparelhos
            // limitados, pedidos grandes não passam de 800.
            if (maxEdge <= 320) {
                outMax = Math.min(outMax, constrained() ? 180 : 280);
            } else if (constrained() && maxEdge > 800) {
                outMax = Math.min(outMax, 800);
            }

            // Doubles while either side exceeds twice the target. For a 1000x1500 image with
            // target 200: 1500 > 400, then 750 > 400, then 375 and 250 fit, giving sample 4. The
            // check after doubling lets sample reach 128 before stopping.
            int sample = 1;
            while ((bounds.outWidth / sample) > outMax * 2
                || (bounds.outHeight / sample) > outMax * 2) {
                sample *= 2;
                if (sample > 64) break;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            // RGB_565 uses 2 bytes per pixel and drops alpha.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static Bitmap downloadDecode(@NonNull String url, int maxEdge) {
        File cacheDir = ensureDir();
        if (cacheDir == null) return null;
        // Mesmo nome de arquivo do cache principal (.img).
        String resolved = resolveUrl(url);
        if (resolved == null) return null;
        File file = new File(cacheDir, keyOf(resolved) + ".img");
        if (!downloadTo(resolved, file)) {
            try { Thread.sleep(350); } catch (Throwable ignored) {}
            if (!downloadTo(resolved, file)) return null;
        }
        return decodeFile(file, maxEdge);
    }

    @Nullable
    private static String resolveUrl(@Nullable String rawUrl) {
        try {
            return PosterUrlHelper.normalizeWithCachedBase(rawUrl);
        } catch (Throwable ignored) {
            return rawUrl;
        }
    }

    /**
     * A reflection failure counts as constrained, so decodeFile picks the smaller limits;
     * maxBytesForDevice treats the same failure as the 160 MB case.
     */
    private static boolean constrained() {
        try {
            Class<?> p = Class.forName("com.zendavex.br.inject.UiPerfMode");
            return Boolean.TRUE.equals(p.getMethod("isConstrained").invoke(null));
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static void evictIfNeeded() {
        File d = dir;
        if (d == null) return;
        synchronized (LOCK) {
            File[] files = d.listFiles();
            // A folder with fewer than 8 entries is never trimmed, whatever its size.
            if (files == null || files.length < 8) return;

            long total = 0;
            for (int i = 0; i < files.length; i++) {
                if (files[i] == null || !files[i].isFile()) continue;
                total += files[i].length();
            }
            // The total counts every file, leftover .part files included.
            if (total <= maxBytes) return;

            // Mtimes are read once before sorting, so touches from other threads cannot change
            // the order mid-sort.
            final HashMap<File, Long> mtimes = new HashMap<>();
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) mtimes.put(files[i], files[i].lastModified());
            }
            Arrays.sort(files, new Comparator<File>() {
                @Override public int compare(File a, File b) {
                    long la = a == null ? 0L : mtimes.get(a);
                    long lb = b == null ? 0L : mtimes.get(b);
                    return la < lb ? -1 : la == lb ? 0 : 1;
                }
            });
            // Trims to three quarters of the cap: with a 64 MB cap the target is 48 MB, so a 70 MB
            // folder loses its oldest files until at most 48 MB remain.
            long target = (maxBytes * 3L) / 4L;
            for (int i = 0; i < files.length && total > target; i++) {
                File f = files[i];
                if (f == null || !f.isFile()) continue;
                // Leftover .part files are counted and removed in age order like cached images.
                if (f.getName() != null && f.getName().endsWith(".part")) {
                    long len = f.length();
                    if (f.delete()) total -= len;
                    continue;
                }
                long len = f.length();
                if (f.delete()) total -= len;
            }
        }
    }
}
