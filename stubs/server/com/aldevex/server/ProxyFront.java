// Stand-in for the app's backend (test code): the listening socket in front of the stand-in's
// HTTP server. It also plays the proxy: CONNECT tunnels lead to a TLS copy of the same server.
package com.aldevex.server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Accepts connections on the public port. A plain request (origin or proxy form) is relayed to
 * the internal HTTP server; {@code CONNECT host:443} is answered 200 and relayed to an internal
 * HTTPS server with the same handler, whose self-signed certificate (stubs/server/standin.p12, made
 * with the JDK's keytool; password "standin") names the hosts the app calls. The runs trust it through
 * javax.net.ssl.trustStore, which names the same file (pom.xml).
 */
final class ProxyFront {

    static final String KEY_STORE = "stubs/server/standin.p12";
    private static final char[] PASSWORD = "standin".toCharArray();

    private final ServerSocket socket;
    private final int httpPort;
    private final HttpHandler handler;
    private final ExecutorService pool;
    private HttpsServer https;
    private SSLContext sslContext;
    private KeyStore keyStore;

    ProxyFront(int port, int httpPort, HttpHandler handler, ExecutorService pool) throws IOException {
        this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.httpPort = httpPort;
        this.handler = handler;
        this.pool = pool;
    }

    int port() {
        return socket.getLocalPort();
    }

    void start() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                while (!socket.isClosed()) {
                    try {
                        final Socket client = socket.accept();
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
    }

    void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (this) {
            if (https != null) https.stop(0);
        }
    }

    /** A socket factory that trusts the stand-in's certificate (for tests that go through CONNECT). */
    synchronized SSLSocketFactory clientSocketFactory() {
        try {
            ensureHttps();
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("standin", keyStore.getCertificate("standin"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, tmf.getTrustManagers(), null);
            return client.getSocketFactory();
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in TLS setup failed", e);
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            byte[] head = readHead(in);
            String text = new String(head, "ISO-8859-1");
            Socket upstream;
            if (text.startsWith("CONNECT ")) {
                int target;
                synchronized (this) {
                    ensureHttps();
                    target = https.getAddress().getPort();
                }
                upstream = new Socket("127.0.0.1", target);
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
                client.getOutputStream().flush();
            } else {
                upstream = new Socket("127.0.0.1", httpPort);
                upstream.getOutputStream().write(head);
            }
            pipe(upstream.getInputStream(), client.getOutputStream(), client, upstream);
            pipe(in, upstream.getOutputStream(), upstream, client);
        } catch (Exception e) {
            close(client);
        }
    }

    /** The request line and headers of a CONNECT, or just the request line of anything else. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        boolean connect = false;
        int c;
        while ((c = in.read()) >= 0) {
            buf.write(c);
            byte[] b = buf.toByteArray();
            int n = b.length;
            if (n == 8) connect = new String(b, "ISO-8859-1").equals("CONNECT ");
            if (c == '\n' && (!connect || (n >= 4 && b[n - 2] == '\r' && b[n - 3] == '\n'))) break;
        }
        return buf.toByteArray();
    }

    private void pipe(final InputStream from, final OutputStream to, final Socket a, final Socket b) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                byte[] chunk = new byte[8192];
                try {
                    int n;
                    while ((n = from.read(chunk)) >= 0) {
                        to.write(chunk, 0, n);
                        to.flush();
                    }
                } catch (IOException e) {
                    // the other side closed
                }
                close(a);
                close(b);
            }
        });
    }

    private void ensureHttps() throws Exception {
        if (https != null) return;
        keyStore = KeyStore.getInstance("PKCS12");
        FileInputStream fin = new FileInputStream(KEY_STORE);
        try {
            keyStore.load(fin, PASSWORD);
        } finally {
            fin.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.setExecutor(pool);
        https.createContext("/", handler);
        https.start();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
