/*
 * Stand-ins, not app code: the Telegram Bot API and the relay, as small HTTPS servers on this machine
 * with the test certificate of stubs/out/host.p12 (made by stubs/standins.sh; stubs/hosts points
 * api.telegram.org and relay.lantanix.test here).
 * Bot: POST /bot<token>/getWebhookInfo, getUpdates (offset) and sendMessage on 127.0.0.1:443;
 * messages are put in with put and read out with sent.
 * Relay: the app long-polls GET /_gp/poll and answers with POST /_gp/<id>/<status>, both with
 * "Bearer <key>"; a viewer's GET /state or /history?… with its Basic header becomes the command
 * "<id> <SHA-256 hex of the Authorization header> <path>" and gets the app's answer.
 *   java -cp target/test-classes ru.lantanix.server.RemoteStandIns <relay port> <relay key>
 * then lines "<chat id> <text>" on stdin go to the bot, and what it sends is printed.
 */
package ru.lantanix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs Bot and Relay on HTTPS servers built by https. Bot takes any path of the form
 * /bot<anything>/<method>, whereas the Telegram API answers 401 to an unknown token.
 */
public final class RemoteStandIns {
    static HttpsServer https(int port) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream file = new FileInputStream(System.getProperty("user.dir") + "/stubs/out/host.p12")) {
            store.load(file, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool());
        return server;
    }

    static void reply(HttpExchange exchange, int code, byte[] body) throws Exception {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static final class Bot {
        private final HttpsServer server;
        private final List<String> updates = new ArrayList<>();
        /**
         * Messages the app sent, as "<chat id> <text>".
         */
        public final List<String> sent = new CopyOnWriteArrayList<>();

        public Bot() throws Exception {
            server = https(443);
            server.createContext("/", this::call);
            server.start();
        }

        public synchronized void put(long chat, String text) {
            updates.add("{\"update_id\":" + (1000 + updates.size()) + ",\"message\":{\"message_id\":" + updates.size()
                    + ",\"date\":" + System.currentTimeMillis() / 1000 + ",\"chat\":{\"id\":" + chat
                    + ",\"type\":\"private\"},\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}");
        }

        /**
         * A string or number field of the app's JSON body, unescaped; empty when absent.
         */
        static String field(String body, String name) {
            // Only JSON bodies are read, so parameters sent as form fields or in the query string,
            // which the Telegram API also accepts, count as absent.
            Matcher m = Pattern.compile("\"" + name + "\":(?:\"((?:\\\\.|[^\"\\\\])*)\"|(-?[0-9]+))").matcher(body);
            if (!m.find()) return "";
            if (m.group(2) != null) return m.group(2);
            StringBuilder text = new StringBuilder();
            String raw = m.group(1);
            for (int i = 0; i < raw.length(); i++) {
                char c = raw.charAt(i);
                if (c != '\\') text.append(c);
                else if (raw.charAt(++i) == 'u') text.append((char) Integer.parseInt(raw.substring(i + 1, (i += 4) + 1), 16));
                else text.append(raw.charAt(i) == 'n' ? '\n' : raw.charAt(i));
            }
            return text.toString();
        }

        private synchronized String result(String method, String body) {
            // Gives only an empty url, without the pending update count and other fields Telegram
            // returns.
            if (method.equals("getWebhookInfo")) return "{\"url\":\"\"}";
            if (method.equals("sendMessage")) {
                sent.add(field(body, "chat_id") + " " + field(body, "text"));
                // Returns message id 1 every time, without the chat, date, text and other Message
                // fields Telegram sends back.
                return "{\"message_id\":1}";
            }
            if (!method.equals("getUpdates")) return null;
            List<String> after = new ArrayList<>();
            // Updates below the offset are skipped but kept, and the call returns at once.
            // Telegram instead forgets updates before the offset and, given a timeout, holds the
            // request until one arrives.
            for (int i = 0; i < updates.size(); i++) if (1000 + i >= Long.parseLong("0" + field(body, "offset"))) after.add(updates.get(i));
            return "[" + String.join(",", after) + "]";
        }

        private void call(HttpExchange exchange) {
            try (exchange) {
                String[] path = exchange.getRequestURI().getPath().split("/");
                String result = path.length == 3 && path[1].startsWith("bot") ? result(path[2],
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : null;
                // An unknown method gets only ok false, without the error_code and description
                // Telegram adds.
                reply(exchange, result == null ? 404 : 200, (result == null ? "{\"ok\":false}"
                        : "{\"ok\":true,\"result\":" + result + "}").getBytes(StandardCharsets.UTF_8));
            } catch (Exception failed) {
                System.err.println("bot: " + failed);
            }
        }

        public void stop() {
            server.stop(0);
        }
    }

    public static final class Relay {
        private final HttpsServer server;
        private final String key;
        private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        private final Map<String, SynchronousQueue<Object[]>> waiting = new ConcurrentHashMap<>();

        public Relay(int port, String key) throws Exception {
            this.key = key;
            server = https(port);
            server.createContext("/", this::call);
            server.start();
        }

        private void call(HttpExchange exchange) {
            try (exchange) {
                String path = exchange.getRequestURI().getRawPath();
                String query = exchange.getRequestURI().getRawQuery();
                if (!path.startsWith("/_gp/")) {
                    String id = MqttViewer.hex(MqttViewer.sha256(Math.random() + path)).substring(0, 32);
                    String basic = exchange.getRequestHeaders().getFirst("Authorization");
                    SynchronousQueue<Object[]> answer = new SynchronousQueue<>();
                    waiting.put(id, answer);
                    commands.add(id + " " + MqttViewer.hex(MqttViewer.sha256(basic == null ? "" : basic)) + " "
                            + path + (query == null ? "" : "?" + query));
                    Object[] got = answer.poll(40, TimeUnit.SECONDS);
                    waiting.remove(id);
                    if (got == null) reply(exchange, 504, new byte[0]);
                    else reply(exchange, (Integer) got[0], (byte[]) got[1]);
                } else if (!MessageDigest.isEqual(("Bearer " + key).getBytes(StandardCharsets.US_ASCII),
                        String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).getBytes(StandardCharsets.US_ASCII))) {
                    reply(exchange, 403, new byte[0]);
                } else if (path.equals("/_gp/poll")) {
                    String command = commands.poll(25, TimeUnit.SECONDS);
                    if (command == null) reply(exchange, 204, new byte[0]);
                    else reply(exchange, 200, command.getBytes(StandardCharsets.US_ASCII));
                } else {
                    String[] part = path.split("/");
                    SynchronousQueue<Object[]> answer = part.length == 4 ? waiting.get(part[2]) : null;
                    byte[] body = exchange.getRequestBody().readAllBytes();
                    boolean taken = answer != null && answer.offer(new Object[] {Integer.parseInt(part[3]), body}, 5, TimeUnit.SECONDS);
                    reply(exchange, taken ? 204 : 410, new byte[0]);
                }
            } catch (Exception failed) {
                System.err.println("relay: " + failed);
            }
        }

        public void stop() {
            server.stop(0);
        }
    }

    public static void main(String[] args) throws Exception {
        Bot bot = new Bot();
        new Relay(Integer.parseInt(args[0]), args[1]);
        System.out.println("bot API on 443, relay on " + args[0] + "; type \"<chat id> <text>\" for the bot");
        new Thread(() -> {
            for (int shown = 0; ; ) {
                while (shown < bot.sent.size()) System.out.println("бот → " + bot.sent.get(shown++));
                try { Thread.sleep(500); } catch (InterruptedException stop) { return; }
            }
        }).start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            String[] part = line.trim().split(" ", 2);
            if (part.length == 2) bot.put(Long.parseLong(part[0]), part[1]);
        }
        Thread.currentThread().join();
    }
}
