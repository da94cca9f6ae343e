// Files the stand-ins serve, made at run time (no stand-in itself): a tiny MPEG-TS (PAT + PMT),
// a tiny MP4 (ftyp + moov/mvhd), an HLS playlist, solid-shape PNG images (crests, banners,
// posters, logos) and the update APK (a zip whose binary AndroidManifest.xml names the package).
package com.zendavex.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class StubMedia {
    private static final Map<String, byte[]> CACHE = new ConcurrentHashMap<>();

    private StubMedia() { }

    static String contentType(String ext) {
        switch (ext) {
            case "ts": return "video/mp2t";
            case "m3u8": return "application/vnd.apple.mpegurl";
            case "mkv": return "video/x-matroska";
            default: return "video/mp4";
        }
    }

    /** Media body for a file extension: TS packets for ts, an MP4 box pair otherwise. */
    static byte[] media(String ext) {
        return ext.equals("ts") ? CACHE.computeIfAbsent("ts", k -> ts()) : CACHE.computeIfAbsent("mp4", k -> mp4());
    }

    /** Live HLS playlist with one 10 s segment, the stream's .ts, numbered by the clock. */
    static String hls(String segment) {
        long seq = System.currentTimeMillis() / 10_000L;
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:" + seq
                + "\n#EXTINF:10.0,\n" + segment + "\n";
    }

    /** Four 188-byte packets: PAT, PMT (one H.264 stream on PID 0x100), two null packets. */
    private static byte[] ts() {
        byte[] out = new byte[188 * 4];
        Arrays.fill(out, (byte) 0xFF);
        int[] pat = {0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00};
        int[] pmt = {0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00,
                0x1B, 0xE1, 0x00, 0xF0, 0x00};
        section(out, 0, 0x0000, pat);
        section(out, 188, 0x1000, pmt);
        for (int p = 2; p < 4; p++) {
            int o = p * 188;
            out[o] = 0x47; out[o + 1] = 0x1F; out[o + 2] = (byte) 0xFF; out[o + 3] = 0x10;
        }
        return out;
    }

    private static void section(byte[] out, int o, int pid, int[] sec) {
        out[o] = 0x47;
        out[o + 1] = (byte) (0x40 | (pid >> 8));
        out[o + 2] = (byte) pid;
        out[o + 3] = 0x10;
        out[o + 4] = 0x00; // pointer field
        for (int i = 0; i < sec.length; i++) out[o + 5 + i] = (byte) sec[i];
        int crc = 0xFFFFFFFF;
        for (int b : sec) {
            crc ^= b << 24;
            for (int k = 0; k < 8; k++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        ByteBuffer.wrap(out, o + 5 + sec.length, 4).putInt(crc);
    }

    /** ftyp (isom) + moov holding an mvhd of one second. */
    private static byte[] mp4() {
        ByteBuffer b = ByteBuffer.allocate(24 + 116).order(ByteOrder.BIG_ENDIAN);
        b.putInt(24).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put("isom".getBytes(StandardCharsets.US_ASCII))
                .putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII));
        b.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII));
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(1000).putInt(0x00010000).putShort((short) 0x0100);
        b.put(new byte[10]);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) b.putInt(m);
        b.put(new byte[24]).putInt(2);
        return b.array();
    }

    /**
     * PNG for an image path such as "crest/flamengo.png": the folder picks the shape (crest and
     * logo round, banner wide, poster tall) and the name the colour.
     */
    static byte[] png(String kind, String name) {
        return CACHE.computeIfAbsent("png:" + kind + "/" + name, k -> {
            int w = 96, h = 96;
            if (kind.startsWith("banner") || kind.startsWith("cine")) { w = 480; h = 180; }
            else if (kind.startsWith("poster") || kind.startsWith("cover")) { w = 90; h = 135; }
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Color c = Color.getHSBColor((name.hashCode() & 0xFFFF) / 65535f, 0.65f, 0.85f);
            if (kind.startsWith("crest") || kind.startsWith("logo") || kind.startsWith("comp")) {
                g.setColor(c);
                g.fillOval(4, 4, w - 8, h - 8);
            } else {
                g.setColor(c.darker().darker());
                g.fillRect(0, 0, w, h);
                g.setColor(c);
                g.fillRoundRect(w / 8, h / 8, w * 3 / 4, h * 3 / 4, 16, 16);
            }
            g.dispose();
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ImageIO.write(img, "png", bos);
                return bos.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Update APK: a zip holding a binary AndroidManifest.xml of the package and a small note. */
    static byte[] apk(String pkg, int versionCode, String versionName, String note) {
        return CACHE.computeIfAbsent("apk:" + pkg + versionCode + versionName, k -> {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bos)) {
                    zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                    zip.write(manifest(pkg, versionCode, versionName));
                    zip.closeEntry();
                    zip.putNextEntry(new ZipEntry("assets/changelog.txt"));
                    zip.write(note.getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
                return bos.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Compiled (AXML) manifest: {@code <manifest package versionCode versionName><application/></manifest>}. */
    private static byte[] manifest(String pkg, int versionCode, String versionName) {
        List<String> s = Arrays.asList("versionCode", "versionName", "android",
                "http://schemas.android.com/apk/res/android", "package", "manifest", pkg, versionName, "application");
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        for (String str : s) {
            offsets.add(pool.size());
            le16(pool, str.length());
            for (char ch : str.toCharArray()) le16(pool, ch);
            le16(pool, 0);
        }
        while (pool.size() % 4 != 0) pool.write(0);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int poolSize = 28 + 4 * s.size() + pool.size();
        chunk(body, 0x0001, 28, poolSize);
        le32(body, s.size()); le32(body, 0); le32(body, 0); le32(body, 28 + 4 * s.size()); le32(body, 0);
        for (int off : offsets) le32(body, off);
        body.write(pool.toByteArray(), 0, pool.size());
        chunk(body, 0x0180, 8, 16);                       // resource ids of strings 0 and 1
        le32(body, 0x0101021b); le32(body, 0x0101021c);
        node(body, 0x0100, 0); le32(body, 2); le32(body, 3);  // xmlns:android
        node(body, 0x0102, 3);                        // <manifest>, three attributes
        le32(body, -1); le32(body, 5); le16(body, 20); le16(body, 20); le16(body, 3); le16(body, 0); le16(body, 0); le16(body, 0);
        attr(body, 3, 0, -1, 0x10, versionCode);
        attr(body, 3, 1, 7, 0x03, 7);
        attr(body, -1, 4, 6, 0x03, 6);
        node(body, 0x0102, 0);                            // <application/>
        le32(body, -1); le32(body, 8); le16(body, 20); le16(body, 20); le16(body, 0); le16(body, 0); le16(body, 0); le16(body, 0);
        node(body, 0x0103, 0); le32(body, -1); le32(body, 8);
        node(body, 0x0103, 0); le32(body, -1); le32(body, 5);
        node(body, 0x0101, 0); le32(body, 2); le32(body, 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        chunk(out, 0x0003, 8, 8 + body.size());
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    /** Header of an XML node chunk (namespace, start element with attrs attributes, end element). */
    private static void node(ByteArrayOutputStream o, int type, int attrs) {
        chunk(o, type, 16, type == 0x0102 ? 36 + 20 * attrs : 24);
        le32(o, 1);
        le32(o, -1);
    }

    private static void attr(ByteArrayOutputStream o, int ns, int name, int raw, int type, int data) {
        le32(o, ns); le32(o, name); le32(o, raw);
        le16(o, 8); o.write(0); o.write(type); le32(o, data);
    }

    private static void chunk(ByteArrayOutputStream o, int type, int headerSize, int size) {
        le16(o, type); le16(o, headerSize); le32(o, size);
    }

    private static void le16(ByteArrayOutputStream o, int v) {
        o.write(v & 0xFF); o.write((v >> 8) & 0xFF);
    }

    private static void le32(ByteArrayOutputStream o, int v) {
        le16(o, v & 0xFFFF); le16(o, (v >>> 16) & 0xFFFF);
    }
}
