/*
 * Stand-in for the app's notes server: the files it serves, kept in memory by host and path
 * (uploads such as avatars, covers, drop photos and voice files, and generated placeholders). A
 * GET that no route answers is looked up here. Also makes the placeholder pictures: a small PNG
 * of one solid colour.
 */
package notesserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class FileStore {

    public static final class Stored {
        public final String contentType;
        public final byte[] data;

        Stored(String contentType, byte[] data) {
            this.contentType = contentType;
            this.data = data;
        }
    }

    private final Map<String, Stored> mFiles = new HashMap<String, Stored>();
    private int mSeq;

    private static String key(String host, String path) {
        return host.toLowerCase(Locale.ROOT) + (path.startsWith("/") ? path : "/" + path);
    }

    /** The full URL of a path on a host: http://host/path. */
    public static String url(String host, String path) {
        return "http://" + host + (path.startsWith("/") ? path : "/" + path);
    }

    /** Keeps data at host+path (replacing what was there) and returns its URL. */
    public synchronized String put(String host, String path, byte[] data, String contentType) {
        mFiles.put(key(host, path), new Stored(contentType, data));
        return url(host, path);
    }

    public synchronized Stored get(String host, String path) {
        return mFiles.get(key(host, path));
    }

    public synchronized boolean has(String host, String path) {
        return mFiles.containsKey(key(host, path));
    }

    /**
     * Keeps an uploaded file under dir (e.g. "/uploads/photos") with a new name and the
     * extension of its kind, and returns its path (e.g. "/uploads/photos/7.jpg"); url(host, path)
     * gives the URL.
     */
    public synchronized String save(Call.Upload upload, String host, String dir) {
        String type = typeOf(upload.data, upload.contentType, upload.filename);
        String path = (dir.startsWith("/") ? dir : "/" + dir);
        if (!path.endsWith("/")) {
            path += "/";
        }
        path += (++mSeq) + extensionOf(type, upload.filename);
        put(host, path, upload.data, type);
        return path;
    }

    /** The content type of a file, from its first bytes, else its declared type or name. */
    public static String typeOf(byte[] data, String declared, String filename) {
        if (startsWith(data, new byte[] {(byte) 0x89, 'P', 'N', 'G'})) {
            return "image/png";
        }
        if (startsWith(data, new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF})) {
            return "image/jpeg";
        }
        if (startsWith(data, "GIF8".getBytes(StandardCharsets.ISO_8859_1))) {
            return "image/gif";
        }
        if (startsWith(data, "#!AMR".getBytes(StandardCharsets.ISO_8859_1))) {
            return "audio/amr";
        }
        if (declared != null && !declared.isEmpty()
                && !declared.toLowerCase(Locale.ROOT).startsWith("application/octet-stream")) {
            return declared;
        }
        String ext = extension(filename);
        if (ext.equals(".jpg") || ext.equals(".jpeg")) {
            return "image/jpeg";
        }
        if (ext.equals(".png")) {
            return "image/png";
        }
        if (ext.equals(".amr")) {
            return "audio/amr";
        }
        return "application/octet-stream";
    }

    private static String extensionOf(String type, String filename) {
        switch (type) {
            case "image/png":
                return ".png";
            case "image/jpeg":
                return ".jpg";
            case "image/gif":
                return ".gif";
            case "audio/amr":
                return ".amr";
            default:
                String ext = extension(filename);
                return ext.isEmpty() ? ".bin" : ext;
        }
    }

    private static String extension(String filename) {
        if (filename == null) {
            return "";
        }
        int dot = filename.lastIndexOf('.');
        if (dot < 0 || dot < filename.lastIndexOf('/')) {
            return "";
        }
        String ext = filename.substring(dot).toLowerCase(Locale.ROOT);
        return ext.matches("\\.[a-z0-9]{1,5}") ? ext : "";
    }

    private static boolean startsWith(byte[] data, byte[] prefix) {
        if (data == null || data.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /*
     * Placeholder pictures
     */

    /** A size x size PNG of one colour (0xRRGGBB). */
    public static byte[] solidPng(int size, int rgb) {
        return solidPng(size, size, rgb);
    }

    public static byte[] solidPng(int width, int height, int rgb) {
        byte[] row = new byte[1 + width * 3];
        row[0] = 0; // filter: none
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(row, 0, row.length);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            int n = deflater.deflate(buf);
            idat.write(buf, 0, n);
        }
        deflater.end();

        ByteBuffer ihdr = ByteBuffer.allocate(13);
        ihdr.putInt(width).putInt(height);
        ihdr.put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'}, 0, 8);
        chunk(png, "IHDR", ihdr.array());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array(), 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array(), 0, 4);
    }
}
