/*
 * Runs an HTTPS listener on port 8443 and passes each accepted connection to GarageService.handle
 * on a thread pool. The server key comes from an installed PKCS12 bundle if one exists, otherwise
 * from a self-signed Android Keystore key. Progress goes into the static status and pin fields,
 * which any thread can read. install only writes the bundle, so it is used from the next run
 * onward. close, called from another thread, stops run.
 */
package ru.lantanix.server;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.security.auth.x500.X500Principal;

final class Direct {
    private static final String ALIAS = "gp-direct-v3";
    /**
     * These are static, so they are shared by all instances. pin is set only through the callback
     * given to Tls.keys and is cleared on error or close.
     */
    static volatile String status = "Прямой доступ выключен", pin = "";
    /**
     * Set by close and checked by run, which notices it within one accept timeout.
     */
    private volatile boolean closed;
    /**
     * Kept so close can close the socket and end a blocked accept.
     */
    private volatile SSLServerSocket socket;

    static List<String> addresses() throws Exception {
        List<String> result = new ArrayList<>();
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!network.isUp() || network.isLoopback()) continue;
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                if (address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isMulticastAddress() || address.isAnyLocalAddress()) continue;
                boolean ipv6 = address instanceof Inet6Address;
                // The top two bits of the second byte being 01 means 64 to 127. For example,
                // 100.72.x.x gives 72 & 0xc0 = 64 and is labelled CGNAT.
                boolean cgnat = !ipv6 && (address.getAddress()[0] & 0xff) == 100 && (address.getAddress()[1] & 0xc0) == 64;
                // Only IPv6 addresses whose first three bits are 001 (2000::/3) are kept. 2a00::
                // passes, while fd00:: gives 0xe0 and is skipped.
                if (ipv6 && (address.getAddress()[0] & 0xe0) != 0x20) continue;
                // Drops any "%scope" suffix before the host is put into the URL.
                String host = address.getHostAddress().split("%")[0];
                result.add((cgnat ? "CGNAT" : address.isSiteLocalAddress() ? "Локальный" : ipv6 ? "IPv6 • проверить" : "IPv4 • проверить") + "  https://" + (ipv6 ? "[" + host + "]" : host) + ":8443");
            }
        }
        return result;
    }

    private KeyManager[] keys(Context context) throws Exception {
        File file = new File(context.getFilesDir(), "direct.p12");
        PrivateKey key;
        Certificate[] chain;
        if (file.exists()) {
            // The bundle password saved by install is used, and an empty one is used if none was
            // saved.
            char[] password = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("p12pw", "").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream stream = new FileInputStream(file)) {
                store.load(stream, password);
            }
            String alias = find(store);
            key = (PrivateKey) store.getKey(alias, password);
            chain = store.getCertificateChain(alias);
        } else {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);
            if (!keystore.containsAlias(ALIAS)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                // The self-signed certificate starts one day (86400000 ms) in the past and runs
                // about 3650 days, so a slightly slow client clock still sees it as valid.
                generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                        .setKeySize(2048)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                        .setCertificateSubject(new X500Principal("CN=LantaNix"))
                        .setCertificateNotBefore(new Date(System.currentTimeMillis() - 86400000L))
                        .setCertificateNotAfter(new Date(System.currentTimeMillis() + 10L * 365 * 24 * 3600 * 1000L))
                        .build());
                generator.generateKeyPair();
            }
            key = (PrivateKey) keystore.getKey(ALIAS, null);
            chain = keystore.getCertificateChain(ALIAS);
        }
        // The copy throws ArrayStoreException if any chain entry is not an X509Certificate.
        X509Certificate[] certificates = Arrays.copyOf(chain, chain.length, X509Certificate[].class);
        // An expired or not-yet-valid leaf throws here, so run ends and status shows the exception
        // class name.
        certificates[0].checkValidity();
        // Values that arrive after close are ignored, so a late callback cannot restore a pin that
        // close has already cleared.
        return Tls.keys(key, certificates, value -> {
            if (!closed) pin = value;
        });
    }

    /**
     * Returns the first key entry, in enumeration order, that has an X509 certificate, and throws
     * if there is none.
     */
    static String find(KeyStore store) throws Exception {
        for (String alias : Collections.list(store.aliases()))
            if (store.isKeyEntry(alias) && store.getCertificate(alias) instanceof X509Certificate) return alias;
        throw new IOException("certificate");
    }

    /**
     * The bundle is fully checked, meaning it loads, has a key entry, the certificate is currently
     * valid and the key is recoverable, before anything is written.
     */
    static void install(Context context, byte[] bundle, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(bundle), password.toCharArray());
        String alias = find(store);
        ((X509Certificate) store.getCertificate(alias)).checkValidity();
        if (!(store.getKey(alias, password.toCharArray()) instanceof PrivateKey)) throw new IOException();
        File incoming = new File(context.getFilesDir(), "incoming.tmp");
        try (FileOutputStream output = new FileOutputStream(incoming)) {
            output.write(bundle);
        }
        // The bundle is written to a temporary file and then renamed, so a partial write never
        // becomes direct.p12. If the rename fails, the stored password is left unchanged.
        if (!incoming.renameTo(new File(context.getFilesDir(), "direct.p12"))) throw new IOException();
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("p12pw", password).apply();
    }

    void run(GarageService service, ExecutorService pool) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys(service), null, null);
            try (SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket()) {
                socket = server;
                // socket is assigned first, so a close after this point can close it, and a close
                // before this point is caught by this check.
                if (closed) return;
                Tls.configure(server);
                server.setReuseAddress(true);
                // The listener binds to all interfaces with a backlog of 12 pending connections.
                server.bind(new InetSocketAddress(8443), 12);
                // A 2-second accept timeout lets the loop recheck closed even when no client
                // connects.
                server.setSoTimeout(2000);
                while (!closed) {
                    status = "HTTPS • порт 8443 открыт на телефоне";
                    try {
                        Socket client = server.accept();
                        try {
                            pool.execute(() -> service.handle(client));
                        } catch (RejectedExecutionException busy) {
                            // A pool that is full or shut down rejects the task, and the client is
                            // then closed instead of left open.
                            client.close();
                        }
                    } catch (SocketTimeoutException ignore) {
                    }
                }
            }
        } catch (Exception error) {
            // Errors after close, such as the exception raised when close shuts the socket, must
            // not overwrite the disabled status.
            if (!closed) {
                status = "HTTPS • ошибка " + error.getClass().getSimpleName();
                pin = "";
            }
        }
    }

    void close() {
        // closed is set before the socket is closed, so the exception this causes in run is seen
        // as a shutdown.
        closed = true;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignore) {
        }
        pin = "";
        status = "Прямой доступ выключен";
    }
}
