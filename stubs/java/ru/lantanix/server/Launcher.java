/*
 * Host stand-in, not app code: Robolectric plays the phone. Registers the AndroidKeyStore stand-in,
 * gives the active network a VPN route to the private broker's test network (10.211.0.0/30), builds
 * the real MainActivity, acts on it from a script file (-Dscript=FILE, one action a line: "type <view
 * id> <text>", "check <view id>", "uncheck <view id>", "press <button text>"; lines appended while
 * it runs are acted on too), starts or stops the GarageService that the screen asks for, runs the
 * main looper, answers panel lookups with the panel's test host (-Dpanel, default 10.211.0.2) and
 * prints the screen's texts as they change until stopped.
 */
package ru.lantanix.server;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNsdManager;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private static View button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Makes the active network a VPN with a route to the prefix, as the private link needs.
     */
    static void vpnRoute(String prefix) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        LinkProperties routes = new LinkProperties();
        routes.setInterfaceName("tun0");
        routes.addRoute(new RouteInfo(new IpPrefix(prefix), null, "tun0"));
        Shadows.shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), vpn);
        Shadows.shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), routes);
    }

    /**
     * Answers the app's NSD browse for _esphomelib._tcp with the panel at ip and its MAC in TXT, as
     * the panel's mDNS announcement would.
     */
    static void answerLookup(String ip, String mac) throws Exception {
        ShadowNsdManager nsd = (ShadowNsdManager) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(NsdManager.class));
        List<NsdManager.DiscoveryListener> browsing = nsd.getDiscoveryListeners("_esphomelib._tcp");
        if (browsing == null) return;
        NsdServiceInfo panel = new NsdServiceInfo();
        panel.setServiceName("garage-panel");
        panel.setServiceType("_esphomelib._tcp");
        for (NsdManager.DiscoveryListener listener : browsing) listener.onServiceFound(panel);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        panel.setHost(InetAddress.getByName(ip));
        panel.setAttribute("mac", mac);
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(panel)) listener.onServiceResolved(panel);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Answers the screen's pending document request with the file, as the phone's document picker would.
     */
    static void pick(Activity screen, String file) {
        Intent asked = Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(file))));
    }

    @Test
    public void run() throws Exception {
        KeyStoreStandIn.install();
        vpnRoute("10.211.0.0/30");
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        String script = System.getProperty("script", "");
        int done = 0;
        ServiceController<GarageService> service = null;
        String shown = "";
        while (true) {
            // Lines appended to the script while it runs are acted on too.
            List<String> lines = script.isEmpty() ? List.of() : Files.readAllLines(Paths.get(script));
            for (; done < lines.size(); done++) {
                String line = lines.get(done).trim();
                String[] part = line.split(" ", 3);
                int id = screen.getResources().getIdentifier(part.length > 1 ? part[1] : "", "id", screen.getPackageName());
                if (part[0].equals("type")) ((EditText) screen.findViewById(id)).setText(part.length > 2 ? part[2] : "");
                else if (part[0].endsWith("check")) ((CheckBox) screen.findViewById(id)).setChecked(part[0].equals("check"));
                else if (part[0].equals("press")) button(screen.getWindow().getDecorView(), line.substring(6)).performClick();
                else if (part[0].equals("pick")) pick(screen, line.substring(5));
                if (Shadows.shadowOf(screen).getNextStoppedService() != null && service != null) service.destroy();
                for (Intent started; (started = Shadows.shadowOf(screen).getNextStartedService()) != null; )
                    service = Robolectric.buildService(GarageService.class, started).create().startCommand(0, 1);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            answerLookup(System.getProperty("panel", "10.211.0.2"), "02:00:0a:d3:00:02");
            String now = ((TextView) screen.findViewById(R.id.status)).getText() + "\n" +
                    ((TextView) screen.findViewById(R.id.hint)).getText() + "\n" +
                    ((TextView) screen.findViewById(R.id.pairInfo)).getText() + "\n" +
                    ((TextView) screen.findViewById(R.id.directInfo)).getText();
            if (!now.equals(shown)) System.out.println("---\n" + (shown = now));
            Thread.sleep(1000);
        }
    }
}
