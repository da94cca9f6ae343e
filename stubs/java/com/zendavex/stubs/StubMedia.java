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

    /**
     * Media body for a file extension lasting durationMs: an MPEG-TS for ts, an MP4 otherwise. Each
     * holds one track that the player needs no decoder for (ID3 metadata in the TS, timed text in the
     * MP4), so its timeline plays for the whole duration.
     */
    static byte[] media(String ext, long durationMs) {
        return ext.equals("ts") ? CACHE.computeIfAbsent("ts" + durationMs, k -> ts(durationMs))
                : CACHE.computeIfAbsent("mp4" + durationMs, k -> mp4(durationMs));
    }

    /** Live HLS playlist with one 10 s segment, the stream's .ts, numbered by the clock. */
    static String hls(String segment) {
        long seq = System.currentTimeMillis() / 10_000L;
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:" + seq
                + "\n#EXTINF:10.0,\n" + segment + "\n";
    }

    /**
     * PAT, PMT (one ID3 metadata stream, stream type 0x15, on PID 0x100, no PCR), then one PES a
     * minute holding an empty ID3 tag, its PTS on the 90 kHz clock, stuffed to a whole packet.
     */
    private static byte[] ts(long durationMs) {
        int samples = (int) Math.max(1, durationMs / 60_000L);
        byte[] out = new byte[188 * (2 + samples)];
        Arrays.fill(out, (byte) 0xFF);
        int[] pat = {0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00};
        int[] pmt = {0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xFF, 0xFF, 0xF0, 0x00,
                0x15, 0xE1, 0x00, 0xF0, 0x00};
        section(out, 0, 0x0000, pat);
        section(out, 188, 0x1000, pmt);
        for (int i = 0; i < samples; i++) {
            ByteBuffer b = ByteBuffer.wrap(out, 188 * (2 + i), 188);
            b.put((byte) 0x47).put((byte) 0x41).put((byte) 0x00).put((byte) (0x30 | (i & 0x0F)));
            b.put((byte) 159).put((byte) 0x00).position(b.position() + 158); // adaptation field: stuffing
            long pts = i * 60L * 90_000L;
            b.putInt(0x000001BD).putShort((short) 18).put((byte) 0x84).put((byte) 0x80).put((byte) 5)
                    .put((byte) (0x21 | ((pts >> 29) & 0x0E))).putShort((short) (((pts >> 14) & 0xFFFE) | 1))
                    .putShort((short) (((pts << 1) & 0xFFFE) | 1));
            b.put("ID3".getBytes(StandardCharsets.US_ASCII)).put((byte) 4).put(new byte[6]);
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

    /**
     * ftyp (isom), moov with one timed-text track (tx3g, millisecond timescale) of one empty sample a
     * minute (the last one shorter), then the samples' mdat.
     */
    private static byte[] mp4(long durationMs) {
        int n = (int) Math.max(1, (durationMs + 59_999L) / 60_000L);
        long last = durationMs - (n - 1) * 60_000L;
        ByteBuffer stts = ByteBuffer.allocate(24).putInt(0).putInt(2).putInt(n - 1).putInt(60_000).putInt(1).putInt((int) last);
        byte[] tx3g = box("tx3g", ByteBuffer.allocate(38).putInt(0).putShort((short) 0).putShort((short) 1).array());
        byte[] stbl = box("stbl", box("stsd", ByteBuffer.allocate(8).putInt(0).putInt(1).array(), tx3g),
                box("stts", stts.array()),
                box("stsc", ByteBuffer.allocate(20).putInt(0).putInt(1).putInt(1).putInt(n).putInt(1).array()),
                box("stsz", ByteBuffer.allocate(12).putInt(0).putInt(2).putInt(n).array()),
                box("stco", ByteBuffer.allocate(12).putInt(0).putInt(1).putInt(0).array()));
        byte[] mdia = box("mdia",
                box("mdhd", ByteBuffer.allocate(24).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) durationMs)
                        .putShort((short) 0x55C4).array()),
                box("hdlr", ByteBuffer.allocate(25).putInt(0).putInt(0).put("text".getBytes(StandardCharsets.US_ASCII)).array()),
                box("minf", stbl));
        ByteBuffer tkhd = ByteBuffer.allocate(84).putInt(3).putInt(0).putInt(0).putInt(1).putInt(0).putInt((int) durationMs);
        ByteBuffer mvhd = ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt((int) durationMs)
                .putInt(0x00010000).putShort((short) 0x0100);
        for (ByteBuffer b : new ByteBuffer[] {tkhd.position(40), mvhd.position(36)}) {
            b.putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x40000000);
        }
        mvhd.position(96);
        mvhd.putInt(2);
        byte[] head = concat(box("ftyp", "isom\0\0\2\0isommp41".getBytes(StandardCharsets.ISO_8859_1)),
                box("moov", box("mvhd", mvhd.array()), box("trak", box("tkhd", tkhd.array()), mdia)));
        // stco, the innermost last box, ends the head: its only offset (the first sample, just past
        // mdat's header) is head's last four bytes
        ByteBuffer.wrap(head, head.length - 4, 4).putInt(head.length + 8);
        return concat(head, box("mdat", new byte[2 * n]));
    }

    private static byte[] box(String type, byte[]... parts) {
        byte[] body = concat(parts);
        return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length)
                .put(type.getBytes(StandardCharsets.US_ASCII)).put(body).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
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
