package com.rallazo.flowcaster;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class SettingsUtils {

    private static final String TAG = "SettingsUtils";
    public static final String FOLDER = "SLDP";
    /**
     * Lowercase schemes accepted by parseUrl and toRegisteredScheme; each lookup lowercases the
     * scheme first.
     */
    private static final List<String> SUPPORTED_SCHEMES = createSchemesList();

    public static final List<String> HTTP_SCHEMES = createHttpSchemesList();
    public static final List<String> SLDP_SCHEMES = Arrays.asList("sldp", "sldps", "ws", "wss");


    /**
     * Extension that createImageFilename appends for each compression format.
     */
    private static final Map<Bitmap.CompressFormat, String> EXT_MAP = createExtMap();

    public static final int TYPE_AUTO = 0;
    public static final int TYPE_HLS = 1;
    public static final int TYPE_DASH = 2;

    private static List<String> createSchemesList() {
        List<String> list = new ArrayList<>();
        list.add("rtmp");
        list.add("rtmps");
        list.add("sldp");
        list.add("sldps");
        list.add("ws");
        list.add("wss");
        list.add("http");
        list.add("https");
        list.add("srt");
        list.add("videoqc");
        return Collections.unmodifiableList(list);
    }

    private static List<String> createHttpSchemesList() {
        List<String> list = new ArrayList<>();
        list.add("http");
        list.add("https");
        return Collections.unmodifiableList(list);
    }

    private static Map<Bitmap.CompressFormat, String> createExtMap() {
        Map<Bitmap.CompressFormat, String> map = new HashMap<>();
        map.put(Bitmap.CompressFormat.JPEG, ".jpg");
        map.put(Bitmap.CompressFormat.PNG, ".png");
        map.put(Bitmap.CompressFormat.WEBP, ".webp");
        return Collections.unmodifiableMap(map);
    }

    /**
     * Outcome of parseUrl: either error is set and parsing stopped there, or uri holds the
     * normalised address. host and scheme are filled in as each check passes, with scheme in
     * lowercase.
     */
    public static class UriResult {
        public String uri;
        public String error;
        public String scheme;
        public String host;

        public String username;
        public String password;

        /**
         * The static forms take any scheme string and compare case-insensitively; the instance
         * forms below apply them to scheme.
         */
        public static boolean isRtmp(String scheme) {
            return "rtmp".equalsIgnoreCase(scheme) || "rtmps".equalsIgnoreCase(scheme);
        }

        public static boolean isSrt(String scheme) {
            return "srt".equalsIgnoreCase(scheme);
        }

        /**
         * Null-checked here because toLowerCase would throw on null, while equalsIgnoreCase in the
         * two methods above just returns false.
         */
        public static boolean isSldp(String scheme) {
            return scheme != null && SLDP_SCHEMES.contains(scheme.toLowerCase());
        }

        public static boolean isHttp(String scheme) {
            return scheme != null && HTTP_SCHEMES.contains(scheme.toLowerCase());
        }

        public boolean isRtmp() {
            return isRtmp(scheme);
        }

        public boolean isSrt() {
            return isSrt(scheme);
        }

        public boolean isSldp() {
            return isSldp(scheme);
        }

        public boolean isHttp() {
            return isHttp(scheme);
        }
    }

    public static UriResult parseUrl(Context context, final String originalUri) {
        String src = originalUri;
        if (src.substring(0, Math.min(src.length(), 10))
                .contains("videoqc://")) {
            src = src.substring(10, src.length());
        }
        UriResult result = new UriResult();
        URI uri;
        try {
            uri = new URI(src);
        } catch (URISyntaxException e) {
            result.error = e.getMessage();
            return result;
        }
        String host = uri.getHost();
        // The checks run in order, and each failure returns at once with error set, plus host or
        // scheme if that step was already reached.
        if (host == null) {
            result.error = context.getString(R.string.no_host);
            return result;
        }
        result.host = host;
        String scheme = uri.getScheme();
        if (scheme == null) {
            result.error = context.getString(R.string.no_scheme);
            return result;
        }
        if (!SUPPORTED_SCHEMES.contains(scheme.toLowerCase())) {
            result.error = String.format(context.getString(R.string.unsupported_scheme), scheme);
            return result;
        }
        result.scheme = scheme.toLowerCase();
        if (result.isRtmp() && src.split("/").length < 5) {
            result.error = context.getString(R.string.no_app_stream);
            return result;
        }
        int port = uri.getPort();
        // getPort returns -1 when the URL has no port, so SRT URLs without one are rejected.
        if (result.isSrt() && port <= 0) {
            result.error = context.getString(R.string.no_port);
            return result;
        }
        if(result.isSrt()) {
            // The SRT address keeps only scheme, host and port, so any path, query or user info is
            // dropped. The scheme keeps the case it was typed in.
            src = scheme + "://" + host + ":" + port;
        } else {
            String userInfo = uri.getUserInfo();
            if (userInfo != null) {
                String[] split = userInfo.split(":");
                // Credentials are taken only when the user info is exactly user:password; any
                // other user info is still removed from the address below.
                if (split.length == 2) {
                    result.username = split[0];
                    result.password = split[1];
                }
                int i = src.indexOf("@");
                if (i != -1) {
                    src = scheme + "://" + src.substring(i + 1);
                }
            }
        }
        result.uri = src;
        return result;
    }

    public static String toRegisteredScheme(String src) {
        Uri uri = Uri.parse(src);
        if (uri.getHost() == null || uri.getScheme() == null) {
            return null;
        }
        String scheme = uri.getScheme().toLowerCase();
        if (!SUPPORTED_SCHEMES.contains(scheme)) {
            return null;
        }
        if (scheme.equals("ws")) {
            int i = src.indexOf("://");
            if (i != -1) {
                src = "sldp" + src.substring(i);
            }
        }
        if (scheme.equals("wss")) {
            int i = src.indexOf("://");
            if (i != -1) {
                src = "sldps" + src.substring(i);
            }
        }
        return src;
    }

    /**
     * Returns null when no folder or MediaStore entry can be made or the file cannot be opened;
     * the caller owns the returned stream and must close it. fileUri receives the path or content
     * URI only when a stream is about to be returned.
     */
    public static OutputStream newImageFile(Context context, Bitmap.CompressFormat format, StringBuilder fileUri) {
        try {
            // Before Android 10 the file goes straight into the public DCIM/SLDP folder. From
            // Android 10 on, scoped storage requires going through MediaStore with a relative path
            // instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                File folder = getDirectory();
                if (folder != null) {
                    File file = new File(folder, createImageFilename(format));
                    if (fileUri != null) {
                        fileUri.append(file.getAbsolutePath());
                    }
                    return new FileOutputStream(file);
                }
            } else {
                ContentResolver resolver = context.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, createImageFilename(format));
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + FOLDER);
                // The entry is inserted as pending, which hides it from other apps while the flag
                // is set; nothing in this method clears the flag.
                contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (imageUri != null) {
                    if (fileUri != null) {
                        fileUri.append(imageUri.toString());
                    }
                    return resolver.openOutputStream(imageUri);
                }
            }

        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to open file ");
        }
        return null;
    }

    /**
     * Returns null when external storage is not mounted; otherwise returns the DCIM/SLDP folder,
     * asking for it to be created if absent.
     */
    public static File getDirectory() {
        File folder = null;
        if (isExternalStorageWritable()) {
            folder = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), FOLDER);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        }
        return folder;
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String createImageFilename(Bitmap.CompressFormat format) {
        // Names follow the pattern IMG_yyyyMMdd_HHmmss plus the format's extension. Locale.US
        // keeps the digits independent of the device locale.
        return "IMG_" + (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date()) + EXT_MAP.get(format);
    }

    /**
     * SystemProperties is a hidden platform class, so it is looked up by reflection.
     */
    private static Class<?> getSystemPropertiesClass() {
        try {
            return Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static String getSystemProperty(String key) {
        try {
            // If the class is missing, getSystemPropertiesClass returns null and this call throws;
            // the catch turns that, like any other reflection failure, into a logged null.
            Method method = getSystemPropertiesClass().getMethod("get", String.class);
            return (String) method.invoke(null, key);
        } catch (Exception e) {
            Log.e(TAG, "Failed to read system property " + key, e);
        }
        return null;
    }

    public static Point getDisplaySize(Context context) {
        // API 28 and later read vendor.display-size, older releases sys.display-size. The value is
        // expected as WIDTHxHEIGHT, so "3840x2160" gives x=3840 and y=2160.
        String displaySizeProperty = Util.SDK_INT < 28 ? "sys.display-size" : "vendor.display-size";
        Point displaySize = new Point();
        String sys = getSystemProperty(displaySizeProperty);
        if (sys != null && !sys.isEmpty()) {
            try {
                String[] split = sys.trim().split("x");
                if (split.length == 2) {
                    displaySize.x = Integer.parseInt(split[0]);
                    displaySize.y = Integer.parseInt(split[1]);
                    // Only a positive pair is returned; malformed or non-positive values fall
                    // through to the Display API.
                    if (displaySize.x > 0 && displaySize.y > 0) {
                        return displaySize;
                    }
                }
            } catch (NumberFormatException ignored) {
            }
            Log.e(TAG, "Failed to parse display size: " + displaySize);
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // API 23+ reports the physical mode size, 17+ the real size including system decorations,
        // and older releases only the app-usable size.
        if (Util.SDK_INT >= 23) {
            Display.Mode mode = display.getMode();
            displaySize.x = mode.getPhysicalWidth();
            displaySize.y = mode.getPhysicalHeight();
        } else if (Util.SDK_INT >= 17) {
            display.getRealSize(displaySize);
        } else {
            display.getSize(displaySize);
        }
        return displaySize;
    }

    /**
     * Returns the number of streams saved, or 0 when the file cannot be opened or read or does not
     * start with #EXTM3U.
     */
    static int importPlaylist(final Uri uri, Context context) {
        try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r")) {
            if (descriptor == null) {
                return 0;
            }
            int num = 0;
            FileDescriptor fd = descriptor.getFileDescriptor();
            InputStream is = new FileInputStream(fd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            // Leading blank lines are skipped, and the first non-blank line must be the #EXTM3U
            // header. An empty file leaves line null; the loop below then reads nothing and 0 is
            // returned.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if ((line.length() != 0)) {
                    break;
                }
            }
            if (line != null && !line.startsWith("#EXTM3U")) {
                is.close();
                return 0;
            }
            String name = "";
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF")) {
                    // The title is whatever follows the last comma: "#EXTINF:-1,Camera 1" gives
                    // "Camera 1".
                    int i = line.lastIndexOf(',');
                    if (i > 0) {
                        name = line.substring(i + 1).trim();
                    }
                } else if (!line.isEmpty()) {
                    if (!line.startsWith("#")) {
                        // Each non-comment line is checked with parseUrl, but the raw line, not
                        // the normalised result.uri, is what gets stored. Other "#" lines are
                        // skipped and keep the pending name.
                        UriResult result = parseUrl(context, line);
                        if (result.uri != null) {
                            Stream stream = new Stream();
                            stream.name = name.isEmpty() ? line : name;
                            stream.uri = line;
                            stream.save();
                            ++num;
                        }
                        // The pending name is reset after every URL line, saved or rejected, so a
                        // title applies only to the next URL.
                        name = "";
                    }
                }
            }
            // Streams already saved stay saved if a later read fails; the descriptor itself is
            // closed by try-with-resources.
            is.close();
            return num;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Failed to open file");
        } catch (IOException e) {
            Log.e(TAG, "Failed to read line");
        }
        return 0;
    }
}
