/*
 * Reports traffic since the first valid reading by keeping a baseline for the received and sent
 * counters.
 */
package ru.lantanix.server;

import java.util.Locale;

final class Usage {
    private long rx = -1, tx = -1;

    String update(long currentRx, long currentTx) {
        if (currentRx < 0 || currentTx < 0) return "Трафик приложения недоступен";
        // If either counter falls below its baseline, e.g. after a counter reset, both baselines
        // restart, so the shown totals are never negative.
        if (rx < 0 || currentRx < rx || currentTx < tx) {
            rx = currentRx;
            tx = currentTx;
        }
        return String.format(Locale.forLanguageTag("ru"),
                "С запуска • принято %.2f МБ, отправлено %.2f МБ (все сети, включая ESP32)",
                (currentRx - rx) / 1_000_000.0, (currentTx - tx) / 1_000_000.0);
    }
}
