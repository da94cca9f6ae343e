/*
 * Fetches banner images by URL at full resolution and keeps them in two caches. One is a
 * process-wide map from trimmed URL to decoded Bitmap; the other is files under the app cache
 * directory, named by the SHA-1 of the URL. loadOriginal checks the map first, then
 * readCachedOrDownload returns bytes from the disk file or from an HTTP GET, and writes each fresh
 * download to disk under DISK_LOCK. The decoded bitmap is stored in the map and can then be placed
 * in an ImageView by bindHd. evict and evictAll only drop map entries; disk files stay.
 */
package com.zendavex.br.inject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;

public final class BannerHdLoader {

    /**
     * Keyed by the trimmed URL. Entries leave only through evict or evictAll, so the map holds
     * every distinct URL decoded so far, and removed bitmaps are not recycled here.
     */
    private static final ConcurrentHashMap<String, Bitmap> MEM = new ConcurrentHashMap<>();
    /**
     * Serializes disk writes only; reading a cache file does not take this lock.
     */
    private static final Object DISK_LOCK = new Object();

    private BannerHdLoader() {}

    /**
     * Carrega a imagem original da URL, sem reduzir a resolução.
     * Usa cache em memória e cache em disco.
     */
    public static Bitmap loadOriginal(Context ctx, String url) {
        // A null or blank URL gives null without touching either cache.
        if (url == null || url.trim().isEmpty()) return null;

        // Trimming makes " a " and "a" share one map entry and one disk file.
        url = url.trim();

        Bitmap cached = MEM.get(url);
        // A recycled bitmap in the map counts as a miss, so it is decoded again and its entry
        // replaced.
        if (cached != null && !cached.isRecycled()) {
            return cached;
        }

        // Throwable is caught, so network, disk and decode failures, including OutOfMemoryError,
        // all end in a null return.
        try {
            byte[] raw = readCachedOrDownload(ctx, url);
            if (raw == null || raw.length == 0) return null;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;

            // Sem redução de imagem.
            opts.inSampleSize = 1;
            // inScaled false with zero densities keeps the decoder from resizing for the screen,
            // so a 1920x1080 file decodes to 1920x1080 pixels.
            opts.inScaled = false;
            opts.inDensity = 0;
            opts.inTargetDensity = 0;

            // ARGB_8888 uses 4 bytes per pixel, so that 1920x1080 image takes 1920*1080*4 =
            // 8,294,400 bytes, about 8.3 MB.
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inDither = true;
            opts.inPurgeable = false;
            opts.inInputShareable = false;

            if (Build.VERSION.SDK_INT >= 26) {
                opts.inPreferredColorSpace = null;
            }

            Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length, opts);
            if (bmp == null) return null;

            // Density 0 marks the bitmap as having no density, so drawing it does not rescale by
            // the screen density.
            bmp.setDensity(0);

            Bitmap old = MEM.put(url, bmp);
            if (old != null && old != bmp && !old.isRecycled()) {
                // a imagem substituída não recebe recycle aqui
            }

            return bmp;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Prende a imagem original em um ImageView.
     */
    public static void bindHd(ImageView iv, Bitmap bmp) {
        // Returns quietly for a null view, a null bitmap or a recycled bitmap.
        if (iv == null || bmp == null || bmp.isRecycled()) return;

        bmp.setDensity(0);

        // Filtering smooths the scaling that FIT_CENTER applies; FIT_CENTER keeps the aspect ratio
        // and fits the whole image inside the view.
        BitmapDrawable d = new BitmapDrawable(iv.getResources(), bmp);
        d.setFilterBitmap(true);
        d.setDither(true);
        d.setAntiAlias(true);

        iv.setImageDrawable(d);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setAdjustViewBounds(false);
        iv.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public static void evict(String url) {
        if (url == null) return;
        Bitmap b = MEM.remove(url.trim());
        if (b != null && !b.isRecycled()) {
            // não fazemos recycle aqui
        }
    }

    public static void evictAll() {
        MEM.clear();
    }

    private static byte[] readCachedOrDownload(Context ctx, String url) throws Exception {
        File cache = cacheFile(ctx, url);

        // An empty or unreadable cache file falls through to a fresh download.
        if (cache != null && cache.exists() && cache.length() > 0) {
            byte[] data = readFile(cache);
            if (data != null && data.length > 0) return data;
        }

        byte[] data = downloadBytes(url);
        // Non-2xx responses and empty bodies give null and are never written to disk.
        if (data == null || data.length == 0) return null;

        if (cache != null) {
            // writeFile swallows its own failures, so the downloaded bytes are returned even when
            // no disk copy was made.
            synchronized (DISK_LOCK) {
                writeFile(cache, data);
            }
        }

        return data;
    }

    private static byte[] downloadBytes(String url) throws Exception {
        HttpURLConnection con = null;

        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Up to 15 s to connect and 30 s per read; a timeout throws and makes loadOriginal
            // return null.
            con.setConnectTimeout(15000);
            con.setReadTimeout(30000);
            con.setInstanceFollowRedirects(true);
            con.setRequestProperty("Accept", "image/*,*/*");
            con.connect();

            int code = con.getResponseCode();
            if (code < 200 || code >= 300) return null;

            InputStream in = con.getInputStream();
            try {
                return readAll(in);
            } finally {
                try { in.close(); } catch (Throwable ignored) {}
            }
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // The whole body is held in memory, read in 16 KB chunks into a buffer that starts at 64
        // KB and grows as needed.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(65536);
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static File cacheFile(Context ctx, String url) {
        try {
            if (ctx == null) return null;

            File dir = new File(ctx.getCacheDir(), "banner_hd");
            // When the directory can't be created, disk caching is skipped and every miss
            // downloads.
            if (!dir.exists() && !dir.mkdirs()) return null;

            // SHA-1 gives 40 hex characters, so any URL maps to a fixed-length name plus ".img".
            return new File(dir, sha1(url) + ".img");
        } catch (Throwable t) {
            return null;
        }
    }

    private static byte[] readFile(File f) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            return readAll(in);
        } catch (Throwable ignored) {
            return null;
        } finally {
            try { if (in != null) in.close(); } catch (Throwable ignored) {}
        }
    }

    private static void writeFile(File f, byte[] data) {
        FileOutputStream out = null;
        try {
            // Writing to a sibling ".tmp" file and then renaming means readers normally never see
            // a half-written file under the final name.
            File tmp = new File(f.getAbsolutePath() + ".tmp");
            out = new FileOutputStream(tmp);
            out.write(data);
            out.flush();
            out.close();
            out = null;

            // If the rename fails, the data is written straight to the final path and the temp
            // file is deleted.
            if (!tmp.renameTo(f)) {
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    fos.write(data);
                    fos.flush();
                } finally {
                    try { fos.close(); } catch (Throwable ignored) {}
                }
                tmp.delete();
            }
        } catch (Throwable ignored) {
        } finally {
            if (out != null) {
                try { out.close(); } catch (Throwable ignored) {}
            }
        }
    }

    private static String sha1(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] b = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(b.length * 2);
            // %02x prints a signed byte as two hex digits, e.g. -1 becomes "ff" and 10 becomes
            // "0a".
            for (byte x : b) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Throwable t) {
            // If SHA-1 or UTF-8 is unavailable, the decimal hashCode is used as the name, so
            // distinct URLs may share one file.
            return String.valueOf(s.hashCode());
        }
    }
}
