// Publisher helper (util library): downloads a URL to a file over HTTP. The app's content hosts
// (cdn.example, cross-stitch.oss.ixtafen.cn) are served from the base URL in the system property
// "ixtafen.content.base" when it is set (e.g. http://127.0.0.1:8080, see StaticFileServer).
package com.ixtafen.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class DownloadUtil {
    public static final String BASE_PROPERTY = "ixtafen.content.base";
    private static final String[] CONTENT_HOSTS = {"cdn.example", "cross-stitch.oss.ixtafen.cn"};

    static String mapUrl(String url) throws Exception {
        String base = System.getProperty(BASE_PROPERTY);
        URL parsed = new URL(url);
        if (base == null || base.isEmpty()) {
            return url;
        }
        for (String host : CONTENT_HOSTS) {
            if (host.equalsIgnoreCase(parsed.getHost())) {
                String tail = parsed.getFile();
                return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + tail;
            }
        }
        return url;
    }

    /**
     * Writes the body of a 200 answer to dest (through a temporary file beside it).
     * headers and timeoutMillis may be null. Returns false on any failure, leaving dest untouched.
     */
    public static boolean download(String url, File dest, Map<String, String> headers, Integer timeoutMillis) {
        File temp = new File(dest.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(mapUrl(url)).openConnection();
            int timeout = timeoutMillis == null ? 15000 : timeoutMillis;
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            File parent = dest.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return (!dest.exists() || dest.delete()) && temp.renameTo(dest);
        } catch (Exception e) {
            return false;
        } finally {
            temp.delete();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
