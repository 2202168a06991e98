/*
 * Keeps a foreground service that polls a panel on a timer, stores its readings and serves them to
 * viewers through a loopback HTTP server, MQTT links, an optional HTTPS server, a tunnel and a
 * Telegram bot. onStartCommand builds every part from SharedPreferences. A single-thread sampler
 * runs pollPanel, and each outcome sets the delay before the next poll through schedule. content()
 * is the one request handler that the HTTP, MQTT and tunnel channels are given. Static volatile
 * strings publish status for the UI. The stopping flag is set first in onDestroy and checked by
 * background paths, so late callbacks do not overwrite the reset statuses.
 */
package ru.lantanix.server;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.TrafficStats;
import android.net.nsd.NsdManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class GarageService extends Service {
    /**
     * Set only after every MQTT link has been created and started; cleared in onDestroy.
     */
    static volatile GarageService live;
    /**
     * Set as soon as the service starts running, so the static retry() can reach the instance;
     * null when stopped.
     */
    static volatile GarageService collector;
    static volatile String mqttA = "";
    static volatile String mqttB = "";
    static volatile String mqttPrivate = "";
    static volatile String tunnelStatus = "Туннель выключен";
    static volatile String panelStatus = "Остановлен";
    static volatile String botStatus = "Не настроен";
    static volatile String webStatus = "Остановлен";
    /**
     * Makes repeated start commands return early while the service already runs; cleared in
     * onDestroy.
     */
    static volatile boolean running = false;
    static volatile String powerStatus = "";
    static volatile String usageStatus = "";
    static volatile String channelInfo = "";
    static volatile String localInfo = "";
    private SharedPreferences prefs;
    private Store store;
    private Notification.Builder notice;
    /**
     * Set first in onDestroy and read from worker, sampler and main threads, hence volatile.
     */
    private volatile boolean stopping;
    private ScheduledExecutorService workers;
    private ScheduledFuture<?> scheduled;
    /**
     * Generation counter for schedule: only the poll task holding the newest value may chain the
     * next one.
     */
    private long revision;
    /**
     * Consecutive failed polls and whether the last one was an auth rejection; both feed
     * Reconnect.delay and are reset on success.
     */
    private volatile int failures;
    private volatile boolean rejected;
    private ServerSocket server;
    private ExecutorService http;
    /**
     * Page served for "/", read once at start with a 128 KiB cap; stays null if reading failed, so
     * "/" then yields no content.
     */
    private byte[] html;
    private ConnectivityManager manager;
    private PollPower power;
    Pairing pair;
    private MqttLink inviteA;
    private MqttLink inviteB;
    /**
     * Posted three minutes after beginPair so an unfinished pairing is torn down.
     */
    private final Runnable expirePair = this::cancelPair;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper 1.5 s after the last network event. confirmChange drops it when the
     * network ended where it started. Otherwise it polls at once and passes each existing link the
     * nanoTime of the change.
     */
    private final Runnable reconnect = () -> {
        if (!stopping && this.networks.confirmChange()) {
            long changed = this.networks.changedAt;
            retry();
            for (MqttLink link : new MqttLink[]{this.first, this.second, this.privateLink, inviteA, inviteB})
                if (link != null) link.routeChanged(changed);
        }
    };
    private final NetworkWatch networks = new NetworkWatch();
    /**
     * History responses cache, invalidated after every stored reading and on destroy.
     */
    private final HistoryCache graphs = new HistoryCache();
    private final Usage usage = new Usage();
    private String previousNotice = "";
    /**
     * One thread, so two polls never overlap.
     */
    private final ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor();
    private Direct direct;
    private PanelLookup discovery;
    private MqttLink first;
    private MqttLink second;
    private MqttLink privateLink;
    private MonitorRules rules;
    private Tunnel tunnel;
    /**
     * Starts 90 s in the past so the 45 s throttle in discover never blocks the first lookup, even
     * right after boot. Example: elapsedRealtime 10_000 gives 10_000 - (-90_000) = 100_000, well
     * past 45_000.
     */
    private long lastLookup = -90_000L;
    /**
     * Address found by discovery whose MAC matches the remembered panel; the next poll tries it
     * instead of the saved ip. Cleared on failure and by retry().
     */
    private volatile String recoveryIp = "";
    private volatile int warningCount;
    /**
     * The webhook check runs once per service instance; getUpdates is only used after it passed.
     */
    private boolean botChecked = false;

    /**
     * Drops the expiry timer and closes the pending pairing and both invitation links; each is
     * null-checked, so it also works when nothing is pending.
     */
    void cancelPair() {
        main.removeCallbacks(expirePair);
        if (pair != null) pair.cancel();
        if (inviteA != null) inviteA.close();
        if (inviteB != null) inviteB.close();
        pair = null;
    }

    /**
     * Answers guests in slots 8 and 9. Returns null when stopping, when the phone no longer equals
     * the one stored for the slot (so a changed slot loses access at once), or for a slot outside
     * 8–9. History goes to content. A rule edit rereads the snapshot so the reply shows the edited
     * rules plus the edit result, then refreshes the warning count. Any other path but /state
     * yields null. Holds the service monitor, shared with updateGuest and schedule.
     */
    private synchronized byte[] adminContent(int slot, String phone, String path) throws Exception {
        if (stopping || !phone.equals(prefs.getString("guest" + slot, "")) ||
                slot < 8 || slot > 9) return null;
        if (path.startsWith("/history?")) return content(path);
        // Fetched up front for /state; for /rule/ it is replaced after the edit.
        JSONObject snapshot = snapshotWithStatus(true);
        if (path.startsWith("/rule/")) {
            String result = rules.edit(path);
            snapshot = snapshotWithStatus(true).put("result", result);
            JSONObject data = snapshot.optJSONObject("data");
            if (data != null) updateWarnings(data);
        } else if (!"/state".equals(path)) return null;
        return snapshot.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Counts alert entries above zero, e.g. [0,2,0,1] gives 2, then posts the notification refresh
     * to the main thread, where refreshNotice runs.
     */
    private void updateWarnings(JSONObject data) throws Exception {
        JSONArray alerts = data.getJSONArray("a");
        int count = 0;
        for (int i = 0; i < alerts.length(); i++) if (alerts.optInt(i) > 0) count++;
        warningCount = count;
        main.post(this::refreshNotice);
    }

    /**
     * Slots 1–7 become plain viewers, empty ones skipped. Slots 8–9 get an admin handler keyed by
     * phone; if both hold the same phone, slot 9 replaces slot 8 in the map. The same lists go to
     * every link.
     */
    private void reloadGuests() throws Exception {
        List<String> viewers = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            String phone = prefs.getString("guest" + i, "");
            if (!phone.isEmpty()) viewers.add(phone);
        }
        Map<String, MqttLink.Data> admins = new HashMap<>();
        for (int slot = 8; slot <= 9; slot++) {
            // Per-iteration copy, since the lambda may only capture an effectively final value.
            int current = slot;
            String phone = prefs.getString("guest" + current, "");
            if (!phone.isEmpty()) admins.put(phone,
                    path -> adminContent(current, phone, path));
        }
        first.replaceViewers(viewers, admins);
        second.replaceViewers(viewers, admins);
        if (privateLink != null) privateLink.replaceViewers(viewers, admins);
    }

    /**
     * Writes the slot with commit, so the value is on disk before links reload. Returns false for
     * slots outside 1–9, while stopping, or if the write failed. If reloading throws, the MQTT
     * links are closed and false is returned, though the new value stays saved.
     */
    synchronized boolean updateGuest(int slot, String phone) {
        if (slot < 1 || slot > 9 || stopping ||
                !prefs.edit().putString("guest" + slot, phone).commit()) return false;
        try {
            reloadGuests();
            return true;
        } catch (Exception failed) {
            first.close();
            second.close();
            if (privateLink != null) privateLink.close();
            return false;
        }
    }

    /**
     * Replaces any previous pairing, then opens invitation links on both public brokers on the new
     * pairing's route. Requests are answered by Pairing.request with the device fingerprint, and
     * each broker reports its channel into channelA or channelB. The lambdas capture next rather
     * than the pair field, so callbacks of a replaced pairing only touch the old object. Expires
     * after three minutes.
     */
    Pairing beginPair() throws Exception {
        cancelPair();
        Pairing next = new Pairing();
        pair = next;
        MqttLink.Data invite = path -> next.request(path,
                DeviceIdentity.get().fingerprint);
        inviteA = new MqttLink("broker.emqx.io", 8883, next.route,
                invite, channel -> next.channelA = channel).invitation();
        inviteB = new MqttLink("test.mosquitto.org", 8886, next.route,
                invite, channel -> next.channelB = channel).invitation();
        new Thread(inviteA).start();
        new Thread(inviteB).start();
        main.postDelayed(expirePair, 3 * 60_000L);
        return next;
    }

    /**
     * Lets the private MQTT link connect only through a VPN. The host must resolve and be covered
     * by a route whose prefix length is above zero, so a default route alone does not count.
     * Example: a /24 route containing the host's address returns the active network. Any
     * exception, such as a lookup failure, gives null.
     */
    private MqttLink.PrivateRoute privateRoute(String hostName) {
        return new MqttLink.PrivateRoute() {
            private Network route() {
                try {
                    ConnectivityManager manager =
                            getSystemService(ConnectivityManager.class);
                    Network active = manager.getActiveNetwork();
                    NetworkCapabilities capabilities =
                            manager.getNetworkCapabilities(active);
                    LinkProperties properties =
                            manager.getLinkProperties(active);
                    if (capabilities == null ||
                            !capabilities.hasTransport(
                                    NetworkCapabilities.TRANSPORT_VPN) ||
                            properties == null) return null;
                    InetAddress target = InetAddress.getByName(hostName);
                    for (RouteInfo route : properties.getRoutes())
                        if (route.getDestination().getPrefixLength() > 0 &&
                                route.matches(target)) return active;
                } catch (Exception ignored) {}
                return null;
            }

            @Override
            public boolean ready() {
                return route() != null;
            }

            @Override
            public void bind(Socket socket) throws IOException {
                Network network = route();
                if (network == null) throw new IOException("ZeroTier route required");
                network.bindSocket(socket);
            }
        };
    }

    /**
     * Started-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * If the saved rules cannot be parsed, rules stays null; pollPanel and snapshotWithStatus then
     * skip rule handling. Rule changes are written back with commit through the callback.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("config", MODE_PRIVATE);
        store = new Store(this);
        try {
            rules = new MonitorRules(prefs.getString("rules44", ""), value ->
                    prefs.edit().putString("rules44", value).commit());
        } catch (Exception bad) {
            panelStatus = "Ошибка настроек границ";
        }
    }

    /**
     * Returns early when already running, and stops itself when the service is disabled in
     * settings. Power handling is set up before the first poll is scheduled, since pollPanel uses
     * it. Each optional channel (bot, MQTT, HTTPS, tunnel) starts only when its setting is on, and
     * reports failure through its own status string.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int started) {
        if (running) return START_STICKY;
        if (!prefs.getBoolean("enabled", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        stopping = false;
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(
                new NotificationChannel("server", "Сервер LantaNix", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notice = new Notification.Builder(this, "server")
                .setSmallIcon(android.R.drawable.ic_menu_compass)
                .setContentTitle("LantaNix • Сервер · owner")
                .setContentText("Сбор температур • открыть настройки")
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        // Notification id 11 is reused by refreshNotice to update this same notification.
        startForeground(11, notice.build());
        startPower();
        prefs.edit().remove("bootFailed").apply();
        panelStatus = "Ожидание данных ESP32";
        running = true;
        // Runs the long-lived loops: bot ticks, the local server, both public MQTT links, the
        // HTTPS server and the tunnel.
        workers = Executors.newScheduledThreadPool(7);
        // At most 4 handler threads and 12 queued connections; past that execute throws and listen
        // closes the socket.
        http = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(12));
        try (InputStream stream = getAssets().open("index.html")) {
            html = readAll(stream, 131072);
        } catch (Exception bad) {
            webStatus = "Ошибка HTML";
        }
        // Published before the first poll so retry() can reach this instance.
        collector = this;
        localInfo = "";
        schedule(0);
        if (!prefs.getString("token", "").isEmpty()) {
            // Exceptions are caught inside the task because a periodic task that throws is not run
            // again; failures only update botStatus.
            workers.scheduleWithFixedDelay(() -> {
                try {
                    if (!stopping) botTick();
                } catch (Exception e) {
                    if (!stopping) botStatus = "Telegram: " + safe(e);
                }
            }, 0, 15, TimeUnit.SECONDS);
        } else botStatus = "Telegram не настроен";
        workers.execute(this::serve);
        mqttA = "MQTT выключен";
        mqttB = "";
        mqttPrivate = "Keenetic • выключен";
        // One try covers both links, the private link setup and reloadGuests; any failure leaves
        // live unset and shows the code error.
        if (prefs.getBoolean("mqtt", false)) try {
            String code = prefs.getString("mqCode", "");
            first = new MqttLink("broker.emqx.io", 8883, code, this::content,
                    status -> {
                        if (!stopping) {
                            mqttA = "EMQX • " + status;
                            main.post(this::refreshNotice);
                        }
                    }, DeviceIdentity::get);
            second = new MqttLink("test.mosquitto.org", 8886, code, this::content,
                    status -> {
                        if (!stopping) {
                            mqttB = "Mosquitto • " + status;
                            main.post(this::refreshNotice);
                        }
                    }, DeviceIdentity::get);
            mqttPrivate = "Keenetic • выключен";
            if (prefs.getBoolean("privateMqtt", false)) {
                try {
                    privateLink = new MqttLink(prefs.getString("privateHost",
                            "10.140.178.179"),
                            prefs.getInt("privatePort", 1883), code, this::content,
                            status -> {
                                if (!stopping) mqttPrivate = "Keenetic • " + status;
                            }, DeviceIdentity::get, prefs.getString("privateUser", ""),
                            prefs.getString("privatePass", ""),
                            privateRoute(prefs.getString("privateHost",
                                    "10.140.178.179")));
                } catch (Exception bad) {
                    mqttPrivate = "Keenetic • проверьте настройки";
                }
            }
            reloadGuests();
            watchNetwork();
            workers.execute(first);
            workers.execute(second);
            if (privateLink != null) {
                // The private link runs on its own daemon thread instead of the worker pool.
                Thread thread = new Thread(privateLink, "LantaNix-private-MQTT");
                thread.setDaemon(true);
                thread.start();
            }
            live = this;
        } catch (Exception bad) {
            mqttA = "MQTT • проверьте код";
        }
        if (prefs.getBoolean("direct", false)) {
            Direct.status = "HTTPS • подготовка";
            direct = new Direct();
            // The HTTPS server shares the bounded handler pool with the local server.
            workers.execute(() -> direct.run(this, http));
        }
        String relay = prefs.getString("relay", "");
        String tunnelToken = prefs.getString("key", "");
        tunnelStatus = "Туннель выключен";
        // Started only when enabled and Tunnel.valid accepts relay and token; otherwise the status
        // stays off.
        if (prefs.getBoolean("useRelay", false) && Tunnel.valid(relay, tunnelToken)) {
            tunnelStatus = "Туннель • подключение (до 35 с)";
            tunnel = new Tunnel(relay, tunnelToken, prefs.getString("viewpw", ""),
                    this::content, status -> {
                if (!stopping) tunnelStatus = status;
            });
            workers.execute(tunnel);
        }
        return START_STICKY;
    }

    /**
     * Maps an exception to short status text: the three network types get fixed words, auth
     * failures and a set of known messages pass through, and anything else shows only the class's
     * simple name, never its message.
     */
    static String safe(Exception cause) {
        if (cause instanceof SocketTimeoutException) return "тайм-аут";
        if (cause instanceof ConnectException) return "нет соединения";
        if (cause instanceof UnknownHostException) return "DNS";
        String message = cause.getMessage();
        if (Reconnect.auth(message)) {
            return message + " • панель отклонила вход garage";
        }
        if ("GP Alerts".equals(message) || "GP Map".equals(message) ||
                "GP Map range".equals(message)) return
                "Панель ещё не передала корректные настройки каналов";
        if (message != null && (message.startsWith("ESP HTTP")
                || message.startsWith("Telegram HTTP")
                || message.startsWith("Неполные данные")
                || message.equals("Webhook активен")
                || message.equals("Не поток ESPHome"))) return message;
        return cause.getClass().getSimpleName();
    }

    /**
     * Reads until end of stream with a size cap. Exactly limit bytes are allowed. Example: limit
     * 131072, 130000 bytes held and 4096 more read gives 134096, over the cap, so it throws before
     * writing.
     */
    static byte[] readAll(InputStream stream, int limit) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int count = stream.read(buffer);
            if (count == -1) return result.toByteArray();
            if (result.size() + count > limit) throw new IOException("limit");
            result.write(buffer, 0, count);
        }
    }

    /**
     * Binds to loopback only, so the plain HTTP server is reachable from this device alone.
     */
    private void serve() {
        try {
            listen("127.0.0.1");
        } catch (Exception error) {
            if (!stopping) webStatus = "Веб: " + safe(error);
        }
    }

    /**
     * The socket is stored before binding so onDestroy can close it and unblock accept. The 2 s
     * accept timeout makes the loop recheck stopping; those timeouts are swallowed, and the
     * finally closes the listener on every exit.
     */
    private void listen(String address) throws IOException {
        ServerSocket listener = new ServerSocket();
        server = listener;
        try {
            if (stopping) return;
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(InetAddress.getByName(address), 8080));
            listener.setSoTimeout(2_000);
            webStatus = "http://" + address + ":8080";
            while (!stopping) try {
                Socket connection = listener.accept();
                try {
                    http.execute(() -> handle(connection));
                } catch (RejectedExecutionException busy) {
                    connection.close();
                }
            } catch (SocketTimeoutException waiting) {
            }
        } finally {
            listener.close();
        }
    }

    /**
     * While stopping, an empty password is passed.
     */
    void handle(Socket connection) {
        // HTTPS connections use their own password, plain HTTP the viewer password.
        ReadOnly.handle(connection, !stopping ? prefs.getString(connection instanceof SSLSocket ?
                "directpw" : "viewpw", "") : "", this::content);
    }

    /**
     * Shared request handler for every channel; null means no content. The regex admits only h of
     * 1, 24, 168 or 720 and i from 0 to 11. Example: "/history?h=24&i=3" becomes "24&i=3", split
     * into ["24","3"]. graphs.get receives the path, both clocks and a loader that builds the JSON
     * from the store and throws InterruptedException once stopping.
     */
    private byte[] content(String path) throws Exception {
        if (stopping) return null;
        if ("/".equals(path)) return html;
        if ("/state".equals(path)) return snapshotWithStatus().toString().getBytes(StandardCharsets.UTF_8);
        if (path.matches("/history\\?h=(1|24|168|720)&i=([0-9]|10|11)")) {
            String[] query = path.substring("/history?h=".length()).split("&i=");
            return graphs.get(path, SystemClock.elapsedRealtime(), Store.now(),
                    () -> {
                        if (stopping) throw new InterruptedException();
                        return store.history(Integer.parseInt(query[0]),
                                Integer.parseInt(query[1])).toString()
                                .getBytes(StandardCharsets.UTF_8);
                    });
        }
        return null;
    }

    /**
     * Calls a Bot API method with a JSON body. The token must match the bot format before it goes
     * into the URL, else IOException "Token". Redirects are not followed. A non-200 code throws
     * "Telegram HTTP n", which safe passes through; the reply is capped at 512 KiB, and ok=false
     * throws. Returns the result value, an object or array depending on method.
     */
    private Object tg(String method, JSONObject parameters) throws Exception {
        String token = prefs.getString("token", "");
        if (!token.matches("[0-9]+:[A-Za-z0-9_-]{20,}")) throw new IOException("Token");
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "https://api.telegram.org/bot" + token + "/" + method).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(12_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream body = connection.getOutputStream()) {
                body.write(parameters.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code != 200) throw new IOException("Telegram HTTP " + code);
            try (InputStream stream = connection.getInputStream()) {
                JSONObject answer = new JSONObject(new String(readAll(stream, 524_288),
                        StandardCharsets.UTF_8));
                if (!answer.optBoolean("ok")) throw new IOException("Telegram API");
                return answer.get("result");
            }
        } finally {
            connection.disconnect();
        }
    }

    private void send(String chat, String text) throws Exception {
        tg("sendMessage", new JSONObject().put("chat_id", chat).put("text", text));
    }

    private void botTick() throws Exception {
        if (prefs.getString("token", "").isEmpty()) {
            botStatus = "Telegram не настроен";
            return;
        }
        if (!botChecked) {
            if (!((JSONObject) tg("getWebhookInfo", new JSONObject())).optString("url").isEmpty())
                throw new IOException("Webhook активен");
            botChecked = true;
        }
        String paired = prefs.getString("chat", "");
        JSONArray updates = (JSONArray) tg("getUpdates", new JSONObject()
                .put("offset", prefs.getLong("offset", 0)).put("timeout", 0)
                .put("limit", 30).put("allowed_updates", new JSONArray().put("message")));
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.getJSONObject(i);
            JSONObject message = update.optJSONObject("message");
            if (message != null) {
                JSONObject chat = message.optJSONObject("chat");
                if (chat != null && chat.optString("type").equals("private") &&
                        Store.now() - message.optLong("date") >= 0 &&
                        Store.now() - message.optLong("date") < 600) {
                    String identifier = chat.optString("id");
                    String text = message.optString("text").trim();
                    String pending = prefs.getString("pair", "");
                    if (paired.isEmpty() && !pending.isEmpty() &&
                            Store.now() < prefs.getLong("pairUntil", 0) &&
                            MessageDigest.isEqual(text.getBytes(StandardCharsets.UTF_8),
                                    pending.getBytes(StandardCharsets.UTF_8))) {
                        send(identifier, "LantaNix: чат привязан");
                        prefs.edit().putString("chat", identifier).remove("pair").apply();
                        paired = identifier;
                    } else if (identifier.equals(paired) &&
                            text.matches("/(start|status|temp)(@[A-Za-z0-9_]+)?"))
                        send(paired, statusText());
                }
            }
            // Telegram acknowledges updates below the next offset, e.g. update_id 500 stores 501.
            prefs.edit().putLong("offset", update.getLong("update_id") + 1).apply();
        }
        botStatus = paired.isEmpty() ? "Ожидает код привязки" : "Telegram отвечает";
        if (paired.isEmpty()) return;
        JSONObject state = store.state();
        long seen = state.getLong("seen");
        // Nothing to report without a reading or when the reading is dated in the future.
        if (seen == 0 || seen > state.getLong("now")) return;
        // Stale data under 300 s old is ignored so short gaps do not send a lost-link message.
        if (!state.getBoolean("fresh") && state.getLong("now") - seen < 300) return;
        boolean fresh = state.getBoolean("fresh");
        // Sends only on a change of link state; the stored default true means the first message
        // ever is a lost-link one.
        if (fresh != prefs.getBoolean("lastLive", true)) {
            send(paired, fresh ? "LantaNix: связь восстановлена" :
                    "LantaNix: нет связи более 5 минут");
            prefs.edit().putBoolean("lastLive", fresh).apply();
        }
        if (!fresh) return;
        JSONObject data = state.getJSONObject("data");
        JSONArray flags = data.getJSONArray("a");
        JSONArray names = data.getJSONArray("n");
        // Twelve digits, one per channel, each the alert level 0–3 used to index labels. Example:
        // channel 4 now 2 with stored '0' sends its name with labels[2] and stores '2'. Saving
        // after each send means a failed send retries only the channels not yet reported.
        StringBuilder storage = new StringBuilder(prefs.getString("flags", "000000000000"));
        for (int i = 0; i < 12; i++) {
            int current = flags.getInt(i);
            if (current != storage.charAt(i) - '0') {
                String[] labels = {"снова в норме", "ниже порога", "выше порога",
                        "нет показаний"};
                send(paired, names.getString(i) + ": " + labels[current]);
                storage.setCharAt(i, (char) ('0' + current));
                prefs.edit().putString("flags", storage.toString()).apply();
            }
        }
    }

    /**
     * initial() marks the active network as both current and applied, so the first onAvailable for
     * that same network triggers nothing. Callbacks run on the main handler, the thread reconnect
     * also uses. manager is kept only after registration succeeds, and onDestroy unregisters only
     * in that case.
     */
    private void watchNetwork() {
        try {
            ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            manager.registerDefaultNetworkCallback(networks.initial(
                    manager.getActiveNetwork()), main);
            this.manager = manager;
        } catch (RuntimeException unavailable) {
        }
    }

    /**
     * Raw stored state, without the status fields snapshotWithStatus adds.
     */
    JSONObject snapshot() throws Exception {
        return store.state();
    }

    /**
     * Feeds this app's UID byte counters to Usage, which formats the status text; a
     * RuntimeException shows the counter as unavailable.
     */
    private void updateUsage() {
        int user = android.os.Process.myUid();
        try {
            String result = usage.update(TrafficStats.getUidRxBytes(user),
                    TrafficStats.getUidTxBytes(user));
            if (!stopping) usageStatus = result;
        } catch (RuntimeException unsupported) {
            if (!stopping) usageStatus = "Счётчик трафика недоступен";
        }
    }

    /**
     * The wake lock is not reference counted, so one release frees it however often it was
     * acquired; release first checks isHeld because releasing an unheld lock throws. PollPower
     * decides when to acquire and for how long.
     */
    private void startPower() {
        PowerManager manager = getSystemService(PowerManager.class);
        PowerManager.WakeLock wakeLock =
                manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LantaNix:server");
        wakeLock.setReferenceCounted(false);
        power = new PollPower(new PollPower.Lock() {
            @Override
            public void acquire(long timeout) {
                wakeLock.acquire(timeout);
            }

            @Override
            public void release() {
                if (wakeLock.isHeld()) wakeLock.release();
            }
        });
    }

    /**
     * Runs on the main thread; identical text is not posted again.
     */
    private void refreshNotice() {
        if (stopping || notice == null) return;
        String text = Diagnostics.notice(panelStatus, prefs.getBoolean("mqtt", false),
                mqttA, mqttB, warningCount);
        if (text.equals(previousNotice)) return;
        try {
            getSystemService(NotificationManager.class)
                    .notify(11, notice.setContentText(text).build());
            previousNotice = text;
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Cancels a pending run without interrupting one in progress and bumps revision. A task
     * reschedules itself only if its revision is still the newest. Example: poll 5 is running when
     * retry calls schedule(0), making revision 6; when 5 ends, 5 ≠ 6, so only one chain continues.
     * Exceptions escaping pollPanel count as failures.
     */
    private synchronized void schedule(int delaySeconds) {
        if (stopping || sampler.isShutdown()) return;
        if (scheduled != null) scheduled.cancel(false);
        long current = ++revision;
        scheduled = sampler.schedule(() -> {
            try {
                pollPanel();
            } catch (Exception ignored) {
                failures++;
                rejected = false;
            } finally {
                synchronized (GarageService.this) {
                    if (current == revision && !stopping)
                        schedule(Reconnect.delay(failures, rejected));
                }
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    /**
     * Clears the recovery address and polls now; does nothing when no service is collecting.
     */
    static void retry() {
        GarageService service = collector;
        if (service != null) {
            service.recoveryIp = "";
            service.schedule(0);
        }
    }

    /**
     * Posted to the main thread so discovery and lastLookup are only touched there. Skipped while
     * a lookup runs, within 45 s of the last one, or when the saved ip no longer equals expected.
     * In test mode it stores the panel's MAC once, after a clean poll at that address. In recovery
     * mode a device at a new address with the remembered MAC becomes recoveryIp and is polled at
     * once; any other find is only shown to the user.
     */
    private void discover(String expected, boolean test) {
        main.post(() -> {
            if (stopping || discovery != null || !expected.equals(prefs.getString("ip", ""))) return;
            String remembered = prefs.getString("panelMac", "");
            if (test && !remembered.isEmpty()) return;
            long now = SystemClock.elapsedRealtime();
            if (now - lastLookup < 45_000) return;
            lastLookup = now;
            discovery = new PanelLookup(getSystemService(NsdManager.class), (ip, mac) -> {
                discovery = null;
                if (stopping || !expected.equals(prefs.getString("ip", "")) || ip.isEmpty()) return;
                if (test && ip.equals(expected) && Reconnect.matches(mac, mac) && !rejected &&
                        failures == 0) {
                    prefs.edit().putString("panelMac", mac).apply();
                    localInfo = "Автопоиск • панель запомнена";
                } else if (!test && !ip.equals(expected)) {
                    if (Reconnect.matches(remembered, mac) &&
                            remembered.equals(prefs.getString("panelMac", ""))) {
                        recoveryIp = ip;
                        localInfo = "Проверяю новый адрес " + ip;
                        schedule(0);
                    } else {
                        localInfo = "Найден " + ip + " • сверьте IP и нажмите «Найти»";
                    }
                }
            });
            discovery.start();
        });
    }

    /**
     * Takes ip and password before the request; if either changed while it ran, the result is
     * dropped. A reply from recoveryIp makes that address the saved ip. When power.begin refuses,
     * the cycle is skipped, but finish and the refresh in finally still run.
     */
    private void pollPanel() {
        if (stopping) return;
        updateUsage();
        String capturedIp = prefs.getString("ip", "");
        String password = prefs.getString("panelpw", "");
        String host = recoveryIp.isEmpty() ? capturedIp : recoveryIp;
        try {
            boolean guarded = prefs.getBoolean("saveBattery", false);
            boolean charging = getSystemService(BatteryManager.class).isCharging();
            if (!power.begin(guarded, charging)) return;
            if (stopping) return;
            powerStatus = charging ? "Питание подключено" :
                    guarded ? "Батарея • экономия, возможны паузы" :
                            "Батарея • непрерывный опрос";
            JSONObject answer = Panel.read(host, password);
            // Drops the reply if stopping, or if ip or password changed during the request.
            if (stopping || !capturedIp.equals(prefs.getString("ip", "")) ||
                    !password.equals(prefs.getString("panelpw", ""))) return;
            failures = 0;
            rejected = false;
            recoveryIp = "";
            // Example: saved ip A fails, discovery finds B with the same MAC, B answers, so B is
            // saved as the ip.
            if (!host.equals(capturedIp)) prefs.edit().putString("ip", host).apply();
            localInfo = "ESP32 • " + host;
            if (!prefs.contains("panelMac")) discover(host, true);
            if (stopping) return;
            try {
                store.save(answer);
            } catch (Exception storageError) {
                if (!stopping) panelStatus = "Ошибка записи истории";
                return;
            }
            if (rules != null) rules.apply(answer);
            // Same count of alerts above zero as updateWarnings, taken from the fresh reading.
            JSONArray currentAlerts = answer.getJSONArray("a");
            int current = 0;
            for (int i = 0; i < currentAlerts.length(); i++) if (currentAlerts.optInt(i) > 0) current++;
            warningCount = current;
            graphs.invalidate();
            if (stopping) return;
            channelInfo = Panel.channelInfo(answer) + " • " +
                    new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
            panelStatus = "Панель отвечает";
        } catch (Exception unavailable) {
            if (stopping) return;
            recoveryIp = "";
            failures++;
            // Auth rejections lengthen the retry delay through Reconnect.delay and skip discovery
            // unless a MAC is remembered.
            rejected = Reconnect.auth(unavailable.getMessage());
            panelStatus = "Ошибка ESP: " + safe(unavailable);
            localInfo = "IP " + host + " • повтор через " +
                    Reconnect.delay(failures, rejected) + " с";
            if (!rejected || prefs.contains("panelMac")) discover(capturedIp, false);
        } finally {
            power.finish();
            if (!stopping) main.post(this::refreshNotice);
        }
    }

    /**
     * Viewer form, without admin rule details.
     */
    private JSONObject snapshotWithStatus() throws Exception {
        return snapshotWithStatus(false);
    }

    /**
     * Adds panel_status: a measurement dated after the server clock gives a clock warning, and
     * stored but stale data gets a saved-data prefix. bot_status is always sent empty.
     */
    private JSONObject snapshotWithStatus(boolean admin) throws Exception {
        JSONObject state = store.state();
        if (rules != null) rules.state(state, admin);
        long seen = state.getLong("seen");
        long now = state.getLong("now");
        String status = PublicStatus.panel(panelStatus);
        if (seen > now) {
            status = "Проверьте время сервера • дата замера в будущем";
        } else if (seen > 0 && !state.getBoolean("fresh")) {
            status = "Сохранённые данные • " + status;
        }
        return state.put("panel_status", status).put("bot_status", "");
    }

    /**
     * Lists only channels whose "e" flag is set. Temperatures are tenths of a degree: 235 gives
     * "23.5 °C", and Locale.ROOT keeps the dot separator.
     */
    private String statusText() throws Exception {
        JSONObject state = store.state();
        if (state.isNull("data")) return "LantaNix: ожидание данных";
        JSONObject data = state.getJSONObject("data");
        StringBuilder text = new StringBuilder(state.getBoolean("fresh") ?
                "LantaNix: на связи" : "LantaNix: нет связи; последние данные");
        for (int i = 0; i < 12; i++) if (data.getJSONArray("e").getBoolean(i)) {
            JSONArray temperatures = data.getJSONArray("t");
            text.append('\n').append(data.getJSONArray("n").getString(i)).append(": ")
                    .append(temperatures.isNull(i) ? "нет данных" :
                            String.format(Locale.ROOT, "%.1f °C",
                                    temperatures.getDouble(i) / 10));
        }
        return text.toString();
    }

    /**
     * stopping is set first so running callbacks stop writing status. The sampler is shut down
     * with interruption, then links, servers and pools are closed. Shared statuses are reset last
     * so late writers cannot overwrite them.
     */
    @Override
    public void onDestroy() {
        stopping = true;
        collector = null;
        sampler.shutdownNow();
        if (discovery != null) discovery.cancel();
        live = null;
        cancelPair();
        running = false;
        if (power != null) power.close();
        main.removeCallbacks(reconnect);
        if (manager != null) try { manager.unregisterNetworkCallback(networks); }
        catch (RuntimeException ignored) {}
        if (first != null) first.close();
        if (second != null) second.close();
        if (privateLink != null) privateLink.close();
        mqttA = "";
        mqttB = "";
        mqttPrivate = "";
        if (direct != null) direct.close();
        if (tunnel != null) tunnel.close();
        tunnelStatus = "Туннель выключен";
        try {
            if (server != null) server.close();
        } catch (Exception ignored) {
        }
        if (workers != null) workers.shutdownNow();
        if (http != null) http.shutdownNow();
        graphs.invalidate();
        usageStatus = "";
        powerStatus = "";
        panelStatus = "Остановлен";
        webStatus = "Остановлен";
        super.onDestroy();
    }

    /**
     * current is the latest default network reported; applied is the one last acted on. Every
     * change cancels the pending reconnect and reposts it 1.5 s later, so a burst of events yields
     * one reconnect. A switch A to B and back to A inside that window leaves applied equal to
     * current, and confirmChange returns false.
     */
    private final class NetworkWatch extends ConnectivityManager.NetworkCallback {
        private Network current, applied;
        long changedAt;

        boolean confirmChange() {
            if (Objects.equals(applied, current)) return false;
            applied = current;
            return true;
        }

        private void changed() {
            changedAt = System.nanoTime();
            main.removeCallbacks(reconnect);
            if (!stopping) main.postDelayed(reconnect, 1_500);
        }

        @Override
        public void onAvailable(Network network) {
            if (!network.equals(current)) {
                current = network;
                changed();
            }
        }

        @Override
        public void onLost(Network network) {
            // Loss of a network other than the tracked one is ignored.
            if (network.equals(current)) {
                current = null;
                changed();
            }
        }

        ConnectivityManager.NetworkCallback initial(Network network) {
            applied = network;
            current = network;
            return this;
        }
    }
}
