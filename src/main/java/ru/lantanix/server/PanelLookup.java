/*
 * Finds the panel on the local network with Android NSD. It browses _esphomelib._tcp services,
 * resolves the first one named garage-panel, and reports its IPv4 address and MAC through result,
 * or empty strings on failure or after 12 seconds. NSD callbacks post their work to a main-looper
 * handler, which is where done and requested are changed. start begins the search, and cancel ends
 * it without reporting.
 */
package ru.lantanix.server;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class PanelLookup implements NsdManager.DiscoveryListener {
    private final NsdManager nsd;
    private final BiConsumer<String, String> result;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Fires after 12 s and reports no address.
     */
    private final Runnable timeout = () -> finish("");
    /**
     * Set once the lookup is finished or cancelled; later results and callbacks are then dropped.
     */
    private boolean done;
    /**
     * Keeps only one resolve in flight; it is cleared when resolving fails or gives no usable
     * address, so a later found service can be tried.
     */
    private boolean requested;

    PanelLookup(NsdManager nsd, BiConsumer<String, String> result) {
        this.nsd = nsd;
        this.result = result;
    }

    /**
     * Adapter for callers that need only the address; the MAC is dropped.
     */
    PanelLookup(NsdManager nsd, Consumer<String> compatibilityResult) {
        this(nsd, (ip, mac) -> compatibilityResult.accept(ip));
    }

    void start() {
        ui.postDelayed(timeout, 12000);
        try {
            nsd.discoverServices("_esphomelib._tcp",
                    NsdManager.PROTOCOL_DNS_SD,
                    this);
        } catch (RuntimeException error) {
            // If discovery cannot even start, the lookup ends at once with no address.
            finish("");
        }
    }

    void cancel() {
        // Runs only once: it removes the pending timeout and stops discovery, ignoring runtime
        // errors, and never calls result.
        if (!done) {
            done = true;
            ui.removeCallbacks(timeout);
            try {
                nsd.stopServiceDiscovery(this);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void finish(String ip) {
        finish(ip, "");
    }

    private void finish(String ip, String mac) {
        if (done) {
            return;
        }
        // cancel sets done before result runs, so result is called at most once.
        cancel();
        result.accept(ip, mac);
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
        ui.post(() -> finish(""));
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public void onServiceFound(NsdServiceInfo service) {
        ui.post(() -> {
            // The service name match ignores letter case.
            if (done || requested || !"garage-panel".equalsIgnoreCase(service.getServiceName())) {
                return;
            }
            requested = true;
            try {
                nsd.resolveService(service, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                        ui.post(() -> requested = false);
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo info) {
                        InetAddress address = info.getHost();
                        // Only an IPv4 address that Digest.local accepts is reported.
                        if (address instanceof Inet4Address
                                && Digest.local(address.getHostAddress())) {
                            byte[] raw = info.getAttributes().get("mac");
                            // The mac TXT attribute is lower-cased with colons removed, e.g.
                            // AA:BB:CC gives aabbcc; when it is absent, the MAC is empty.
                            String mac = raw == null ? ""
                                    : new String(raw, StandardCharsets.US_ASCII)
                                    .toLowerCase(Locale.ROOT).replace(":", "");
                            ui.post(() -> finish(address.getHostAddress(), mac));
                        } else {
                            ui.post(() -> requested = false);
                        }
                    }
                });
            } catch (RuntimeException error) {
                // If resolveService throws, a later found service may try again.
                requested = false;
            }
        });
    }

    @Override
    public void onServiceLost(NsdServiceInfo service) {
    }
}
