/*
 * Settings and status screen. save writes the "config" prefs that GarageService reads, then stops
 * the service and starts it again when enabled, since a running service ignores new start commands.
 * The other buttons reach the running service: retry, panel lookup, pairing a viewer, clearing a
 * guest slot, the Telegram binding code and the PKCS12 bundle for Direct. A handler refreshes the
 * static statuses once a second while the screen is shown.
 */
package ru.lantanix.server;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.nsd.NsdManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * Binds the form to the "config" prefs by name: onCreate copies each TEXTS and FLAGS key into the
 * view whose id has the same name, and save copies them back once refusal passes. Buttons act on
 * GarageService.live, so pairing, approving and most status need the service running; clear falls
 * back to editing prefs directly when it is not. The Pairing returned by pair stays in a field,
 * where approve and show use it. Every message goes through say, which keeps it in said so that
 * show can redraw pairInfo with the pairing countdown beneath it.
 */
public class MainActivity extends Activity {
    /**
     * Each name is both a pref key and a view id name in the main layout, because field resolves
     * the id from the name; a key added here needs a matching EditText.
     */
    private static final String[] TEXTS = {"ip", "panelpw", "viewpw", "directpw", "mqCode",
            "privateHost", "privateUser", "privatePass", "token", "relay", "key"};
    /**
     * Same rule as TEXTS but for checkboxes, stored as booleans that read as false when absent.
     */
    private static final String[] FLAGS = {"enabled", "saveBattery", "direct", "mqtt",
            "privateMqtt", "useRelay"};
    private SharedPreferences prefs;
    /**
     * Set only by pair and replaced on each new invitation; approve and the countdown in show read
     * it.
     */
    private Pairing pairing;
    /**
     * Held so that a second press of find can cancel the lookup still running, leaving one
     * callback at a time.
     */
    private PanelLookup lookup;
    /**
     * Last text passed to say, kept so that show can rewrite pairInfo without losing it.
     */
    private String said = "";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms; onResume starts the chain and onPause removes it, so nothing
     * runs while the screen is hidden.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            show();
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Looks the id up by name at run time, so a name with no matching view in the layout yields no
     * view.
     */
    private EditText field(String name) {
        return findViewById(getResources().getIdentifier(name, "id", getPackageName()));
    }

    private CheckBox flag(String name) {
        return findViewById(getResources().getIdentifier(name, "id", getPackageName()));
    }

    /**
     * Trims both ends, so a password's leading or trailing spaces are dropped before the length
     * checks and before saving.
     */
    private String text(String name) {
        return field(name).getText().toString().trim();
    }

    /**
     * Also writes pairInfo directly, so the message shows at once rather than on the next refresh.
     */
    private void say(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        said = message;
        ((TextView) findViewById(R.id.pairInfo)).setText(message);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.main);
        prefs = getSharedPreferences("config", MODE_PRIVATE);
        // Keys never saved read as an empty string.
        for (String name : TEXTS) field(name).setText(prefs.getString(name, ""));
        for (String name : FLAGS) flag(name).setChecked(prefs.getBoolean(name, false));
        // The port is stored as an int, unlike the other fields, with 1883 when absent.
        field("privatePort").setText(Integer.toString(prefs.getInt("privatePort", 1883)));
        findViewById(R.id.save).setOnClickListener(view -> save());
        findViewById(R.id.retry).setOnClickListener(view -> GarageService.retry());
        findViewById(R.id.find).setOnClickListener(view -> find());
        findViewById(R.id.botCode).setOnClickListener(view -> botCode());
        findViewById(R.id.pair).setOnClickListener(view -> pair());
        findViewById(R.id.approve).setOnClickListener(view -> approve());
        findViewById(R.id.clear).setOnClickListener(view -> clear());
        // Request code 12 is the one onActivityResult accepts.
        findViewById(R.id.p12).setOnClickListener(view -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/x-pkcs12"), 12));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting rather than calling show lets the first refresh run after the layout is in
        // place.
        main.post(refresh);
    }

    @Override
    protected void onPause() {
        // Removing the pending refresh before super.onPause stops show from running while the
        // screen is paused.
        main.removeCallbacks(refresh);
        super.onPause();
    }

    /**
     * Refuses what the service would refuse anyway; returns the reason or null.
     */
    private String refusal() {
        // Each check returns the first reason it meets, so the user sees one problem at a time;
        // the length limits count characters after trimming.
        if (!Digest.local(text("ip"))) return "Укажите локальный IPv4 панели";
        if (text("viewpw").length() < 12) return "Пароль просмотра — от 12 символов";
        if (flag("direct").isChecked() && text("directpw").length() < 12)
            return "Пароль HTTPS — от 12 символов";
        if (flag("mqtt").isChecked() && text("mqCode").length() < 12) return "Код MQTT — от 12 символов";
        // These fields are checked only when their own box is ticked, so a blank broker setup is
        // accepted while privateMqtt is off.
        if (flag("privateMqtt").isChecked() && (!Digest.local(text("privateHost")) ||
                !text("privatePort").matches("[0-9]{1,5}") || text("privateUser").isEmpty() ||
                text("privatePass").isEmpty())) return "Проверьте настройки частного брокера";
        if (flag("useRelay").isChecked() && !Tunnel.valid(text("relay"), text("key")))
            return "Проверьте адрес ретранслятора и ключ туннеля";
        return null;
    }

    private void save() {
        // With enabled unticked nothing is checked, so any form can be saved while the server is
        // off.
        String refused = flag("enabled").isChecked() ? refusal() : null;
        if (refused != null) {
            say(refused);
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String name : TEXTS) editor.putString(name, text(name));
        for (String name : FLAGS) editor.putBoolean(name, flag(name).isChecked());
        // A port that is not one to five digits is not written, so the int saved before stays in
        // place.
        if (text("privatePort").matches("[0-9]{1,5}"))
            editor.putInt("privatePort", Integer.parseInt(text("privatePort")));
        // commit rather than apply, so the values are on disk before the service restarted below
        // reads them.
        editor.commit();
        Intent service = new Intent(this, GarageService.class);
        // The stop runs even when the server is disabled, so unticking enabled and saving stops a
        // running server.
        stopService(service);
        if (prefs.getBoolean("enabled", false)) startForegroundService(service);
        say(prefs.getBoolean("enabled", false) ? "Сохранено • сервер запущен" : "Сохранено • сервер остановлен");
    }

    private void find() {
        if (lookup != null) lookup.cancel();
        say("Поиск панели…");
        // The callback receives an empty string when no panel answered; a found address only fills
        // the field and takes effect after save.
        lookup = new PanelLookup(getSystemService(NsdManager.class), ip -> {
            lookup = null;
            if (ip.isEmpty()) say("Панель не найдена");
            else {
                field("ip").setText(ip);
                say("Найдена панель " + ip + " • нажмите «Сохранить»");
            }
        });
        lookup.start();
    }

    private void botCode() {
        // nextInt gives 0 to 999999, padded to six digits, so 42 becomes "000042".
        String code = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
        // pairUntil is 600 past Store.now(), which the message presents as ten minutes; removing
        // chat drops any earlier binding, and commit makes the code visible to the running bot at
        // once.
        prefs.edit().putString("pair", code).putLong("pairUntil", Store.now() + 600)
                .remove("chat").commit();
        say("Отправьте боту в течение 10 минут: " + code);
    }

    private void pair() {
        // live is null whenever the service is not running, so pairing needs the server started
        // with MQTT on.
        GarageService service = GarageService.live;
        if (service == null) {
            say("Включите MQTT и запустите сервер");
            return;
        }
        try {
            pairing = service.beginPair();
            // The invite line is GP1:route:number:fingerprint, with the fingerprint cut to 32
            // characters so the whole line stays within what InviteQR accepts.
            String line = "GP1:" + pairing.route + ":" + pairing.number + ":" +
                    DeviceIdentity.get().fingerprint.substring(0, 32);
            InviteQR qr = new InviteQR(line);
            // 41 modules is the 33-module symbol plus a 4-module white border on each side; at
            // scale 8 the bitmap is 328 by 328 pixels.
            int scale = 8, size = 41;
            Bitmap image = Bitmap.createBitmap(size * scale, size * scale, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.WHITE);
            // Each dark module of qr.pix becomes an 8 by 8 black block, shifted by the 4-module
            // border.
            for (int y = 0; y < 33; y++) for (int x = 0; x < 33; x++) if (qr.pix[y][x])
                for (int dy = 0; dy < scale; dy++) for (int dx = 0; dx < scale; dx++)
                    image.setPixel((x + 4) * scale + dx, (y + 4) * scale + dy, Color.BLACK);
            ((ImageView) findViewById(R.id.qr)).setImageBitmap(image);
            say("Приглашение: " + line);
        } catch (Exception failed) {
            say("Приглашение не создано: " + GarageService.safe(failed));
        }
    }

    private int slot() {
        // Only one digit from 1 to 9 is a slot; anything else gives 0, which callers treat as no
        // slot.
        return text("slot").matches("[1-9]") ? Integer.parseInt(text("slot")) : 0;
    }

    private void approve() {
        GarageService service = GarageService.live;
        int slot = slot();
        if (pairing == null || service == null || slot == 0) {
            say("Нужны приглашение и слот 1–9");
            return;
        }
        try {
            // When the proof matches, approve hands the new token to updateGuest for the chosen
            // slot, and the boolean it returns picks the message.
            say(pairing.approve(text("proof"), token -> service.updateGuest(slot, token))
                    ? "Гость добавлен в слот " + slot : "Код не подошёл");
        } catch (Exception failed) {
            say("Ошибка подтверждения: " + GarageService.safe(failed));
        }
    }

    /**
     * With the service running, updateGuest is given an empty token; otherwise the guest pref is
     * removed directly, and either result's boolean decides the message.
     */
    private void clear() {
        int slot = slot();
        GarageService service = GarageService.live;
        if (slot == 0) say("Укажите слот 1–9");
        else if (service != null ? service.updateGuest(slot, "") :
                prefs.edit().remove("guest" + slot).commit()) say("Слот " + slot + " очищен");
        else say("Слот не очищен");
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // Any other request, a cancelled picker or a missing result leaves the current certificate
        // untouched.
        if (request != 12 || result != RESULT_OK || data == null) return;
        try (InputStream stream = getContentResolver().openInputStream(data.getData())) {
            // The bundle is read through readAll with 65536 as its limit and opened with the
            // password typed in p12pw; the running server keeps its old key until restarted.
            Direct.install(this, GarageService.readAll(stream, 65536), text("p12pw"));
            say("Сертификат установлен • применится после перезапуска");
        } catch (Exception failed) {
            say("Сертификат не подошёл: " + GarageService.safe(failed));
        }
    }

    private void show() {
        // Empty statuses leave runs of newlines, which the replaceAll below collapses.
        String status = String.join("\n", GarageService.panelStatus, GarageService.channelInfo,
                GarageService.localInfo, GarageService.powerStatus, GarageService.usageStatus,
                GarageService.webStatus, GarageService.botStatus, GarageService.mqttA,
                GarageService.mqttB, GarageService.mqttPrivate, GarageService.tunnelStatus);
        if (prefs.getBoolean("bootFailed", false))
            status = "Запуск после перезагрузки не удался • нажмите «Сохранить»\n" + status;
        ((TextView) findViewById(R.id.status)).setText(status.replaceAll("\n+", "\n").trim());
        ((TextView) findViewById(R.id.hint)).setText(Diagnostics.hint(GarageService.panelStatus,
                prefs.getBoolean("mqtt", false), GarageService.mqttA, GarageService.mqttB));
        // Addresses are listed inside a try so that a failure there still leaves the status and
        // fingerprint shown.
        StringBuilder direct = new StringBuilder(Direct.status);
        if (!Direct.pin.isEmpty()) direct.append("\nОтпечаток: ").append(Direct.pin);
        try {
            for (String address : Direct.addresses()) direct.append('\n').append(address);
        } catch (Exception ignored) {
        }
        ((TextView) findViewById(R.id.directInfo)).setText(direct);
        // While the invitation has time left, pairInfo is rewritten each second as the last
        // message, the channel state and the seconds left; after that it keeps whatever was last
        // written.
        if (pairing != null && pairing.left() > 0)
            ((TextView) findViewById(R.id.pairInfo)).setText(said + "\n" + pairing.channels() +
                    "\nОсталось " + pairing.left() + " с");
    }
}
