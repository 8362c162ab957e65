package com.prisatro.sunmibridge.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class CustomerIdleImageStore {

    /**
     * Holds either "url:" plus the URL or "b64:" plus a SHA-256 hex digest, so switching between
     * the two source kinds always forces a rewrite.
     */
    private static final String PREFS_NAME = "sunmi_hw_bridge_display";
    private static final String KEY_LAST_IMAGE_SOURCE_KEY = "last_image_source_key";

    private static final String IMAGE_FILENAME = "customer_idle_image.bin";
    private static final int CONNECT_TIMEOUT_MS = 7000;
    private static final int READ_TIMEOUT_MS = 12000;
    /**
     * 8 MiB (8388608 bytes) caps both downloads and the file size read back into a data URL.
     */
    private static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;

    private final Context appContext;
    private final SharedPreferences prefs;

    public CustomerIdleImageStore(Context context) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when the file is missing or empty; the file's contents are not checked.
     */
    public String getStoredFileUrl() {
        File file = new File(appContext.getFilesDir(), IMAGE_FILENAME);
        if (!file.isFile() || file.length() <= 0) {
            return "";
        }
        return "file://" + file.getAbsolutePath();
    }

    /**
     * The size cap keeps the (int) cast and the buffer allocation bounded. The loop is needed
     * because read may return fewer bytes than asked. A short read, an undecodable image or any
     * exception gives "".
     */
    public String getStoredDataUrl() {
        File file = new File(appContext.getFilesDir(), IMAGE_FILENAME);
        if (!file.isFile() || file.length() <= 0 || file.length() > MAX_IMAGE_BYTES) {
            return "";
        }
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            if (read != bytes.length) {
                return "";
            }
            if (!isRasterImage(bytes)) {
                return "";
            }
            // The MIME type is guessed from the leading bytes and falls back to image/png.
            String mimeType = detectImageMimeType(bytes);
            String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            if (TextUtils.isEmpty(base64)) {
                return "";
            }
            return "data:" + mimeType + ";base64," + base64;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns true only when a new image was stored. Only the URL text is compared, so new content
     * served at the same URL is not fetched again while a stored file exists. The download runs on
     * the calling thread.
     */
    public boolean updateFromRemoteIfNeeded(String imageUrl) {
        String sourceUrl = safe(imageUrl);
        if (TextUtils.isEmpty(sourceUrl)) {
            return false;
        }

        String sourceKey = "url:" + sourceUrl;
        String previousKey = safe(prefs.getString(KEY_LAST_IMAGE_SOURCE_KEY, ""));
        File targetFile = new File(appContext.getFilesDir(), IMAGE_FILENAME);
        if (sourceKey.equals(previousKey) && targetFile.isFile() && targetFile.length() > 0) {
            return false;
        }

        byte[] bytes = downloadBytes(sourceUrl);
        if (bytes.length == 0) {
            return false;
        }
        if (!isRasterImage(bytes)) {
            return false;
        }

        // Writing to a temp file first keeps the old image intact if the write fails.
        File tempFile = new File(appContext.getFilesDir(), IMAGE_FILENAME + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tempFile, false)) {
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            return false;
        }

        // If deleting the old file or renaming the temp file fails, the temp file is removed and
        // the old key stays, so a later call with the same source tries again.
        if (targetFile.exists() && !targetFile.delete()) {
            tempFile.delete();
            return false;
        }
        if (!tempFile.renameTo(targetFile)) {
            tempFile.delete();
            return false;
        }

        // apply() saves in the background; the key is recorded only once the new file is in place.
        prefs.edit().putString(KEY_LAST_IMAGE_SOURCE_KEY, sourceKey).apply();
        return true;
    }

    /**
     * Keyed on the SHA-256 of the decoded bytes, so the same image sent again with a different
     * data-URL prefix or different whitespace is skipped.
     */
    public boolean updateFromBase64IfNeeded(String rawBase64) {
        String base64 = safe(rawBase64);
        if (TextUtils.isEmpty(base64)) {
            return false;
        }

        byte[] bytes = decodeBase64Payload(base64);
        if (bytes.length == 0 || !isRasterImage(bytes)) {
            return false;
        }

        String sha = sha256Hex(bytes);
        if (TextUtils.isEmpty(sha)) {
            return false;
        }

        String sourceKey = "b64:" + sha;
        String previousKey = safe(prefs.getString(KEY_LAST_IMAGE_SOURCE_KEY, ""));
        File targetFile = new File(appContext.getFilesDir(), IMAGE_FILENAME);
        if (sourceKey.equals(previousKey) && targetFile.isFile() && targetFile.length() > 0) {
            return false;
        }

        File tempFile = new File(appContext.getFilesDir(), IMAGE_FILENAME + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tempFile, false)) {
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            return false;
        }

        if (targetFile.exists() && !targetFile.delete()) {
            tempFile.delete();
            return false;
        }
        if (!tempFile.renameTo(targetFile)) {
            tempFile.delete();
            return false;
        }

        prefs.edit().putString(KEY_LAST_IMAGE_SOURCE_KEY, sourceKey).apply();
        return true;
    }

    /**
     * Only 2xx responses are accepted. The result array is reallocated and copied for each chunk
     * read, and going past the cap aborts with an empty array, which callers treat as failure.
     */
    private byte[] downloadBytes(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.connect();

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return new byte[0];
            }

            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                int total = 0;
                byte[] result = new byte[0];
                // Stops when read returns 0 or -1.
                while ((read = in.read(buffer)) > 0) {
                    if (total + read > MAX_IMAGE_BYTES) {
                        return new byte[0];
                    }
                    byte[] newResult = new byte[total + read];
                    if (total > 0) {
                        System.arraycopy(result, 0, newResult, 0, total);
                    }
                    System.arraycopy(buffer, 0, newResult, total, read);
                    result = newResult;
                    total += read;
                }
                return result;
            }
        } catch (Exception e) {
            return new byte[0];
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * inJustDecodeBounds reads only the header, without allocating pixels; the bytes count as an
     * image only if both dimensions are positive.
     */
    private boolean isRasterImage(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            return options.outWidth > 0 && options.outHeight > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For "data:image/png;base64,XXXX", only the text after the first comma is decoded. A data URL
     * with nothing after the comma is decoded whole, and any decoding error gives an empty array.
     */
    private byte[] decodeBase64Payload(String rawBase64) {
        try {
            String payload = rawBase64;
            if (payload.startsWith("data:")) {
                int commaIndex = payload.indexOf(',');
                if (commaIndex > -1 && commaIndex + 1 < payload.length()) {
                    payload = payload.substring(commaIndex + 1);
                }
            }
            return Base64.decode(payload, Base64.DEFAULT);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Character.forDigit gives lowercase hex, so the 32-byte digest becomes 64 characters.
     */
    private String sha256Hex(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(bytes);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The 12-byte minimum keeps index 11 in range for the third check. isRasterImage has already
     * confirmed the bytes decode, so only the label is guessed here.
     */
    private String detectImageMimeType(byte[] bytes) {
        if (bytes == null || bytes.length < 12) {
            return "image/png";
        }
        if ((bytes[0] & 0xFF) == 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4E && bytes[3] == 0x47) {
            return "image/png";
        }
        if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) {
            return "image/jpeg";
        }
        if (bytes[0] == 0x52 && bytes[1] == 0x49 && bytes[2] == 0x46 && bytes[3] == 0x46
            && bytes[8] == 0x57 && bytes[9] == 0x45 && bytes[10] == 0x42 && bytes[11] == 0x50) {
            return "image/webp";
        }
        return "image/png";
    }
}
