// Host-side stand-in for the app's content server: a small HTTP/1.0 server that serves the files of
// one folder (GET and HEAD) on the loopback address only, for the start command and the tests.
// Point DownloadUtil at it with System.setProperty(DownloadUtil.BASE_PROPERTY, server.getBaseUrl()).
package com.ixtafen.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class StaticFileServer implements Closeable {
    private final File root;
    private final ServerSocket socket;

    /** Starts serving root at once; port 0 picks a free port. */
    public StaticFileServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "static-file-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread worker = new Thread(() -> serve(client), "static-file-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket c = client) {
            c.setSoTimeout(10000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            String line = reader.readLine();
            String[] parts = line == null ? new String[0] : line.split(" ");
            while ((line = reader.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            OutputStream out = c.getOutputStream();
            if (parts.length < 2 || !(parts[0].equals("GET") || parts[0].equals("HEAD"))) {
                head(out, "405 Method Not Allowed", 0);
                return;
            }
            String path = URLDecoder.decode(parts[1].split("\\?")[0], "UTF-8");
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                head(out, "404 Not Found", 0);
                return;
            }
            head(out, "200 OK", file.length());
            if (parts[0].equals("GET")) {
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
            out.flush();
        } catch (IOException ignored) {
        }
    }

    private static void head(OutputStream out, String status, long length) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Length: " + length
                + "\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
    }
}
