/*
 * Keeps the two recognized panel statuses unchanged; any other status becomes one fixed warning.
 */
package ru.lantanix.server;

final class PublicStatus {
    static String panel(String status) {
        return "Панель отвечает".equals(status) || "Ожидание данных ESP32".equals(status)
                ? status : "Нет обновлений ESP32 • проверьте телефон в гараже";
    }
}
