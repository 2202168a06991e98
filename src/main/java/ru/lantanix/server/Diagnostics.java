/*
 * Turns a poll result string and two broker status strings into short user-facing Russian
 * messages. hint gives the next step to take and notice gives a one-line summary. In both, the
 * checks run in a fixed order and the first match wins, so an error reason always hides the MQTT
 * state.
 */
package ru.lantanix.server;

final class Diagnostics {
    static String hint(String reason, boolean mqttEnabled, String mqtt0, String mqtt1) {
        if (reason.contains("ESP HTTP 401") || reason.contains("ESP HTTP 403")) return "Панель ответила. Проверьте пароль локальной панели ESP32 и сохраните его под полем ввода.";
        if (reason.contains("Неполные данные") || reason.contains("Не поток ESPHome")) return "Сверьте версию панели и названия датчиков";
        if (reason.startsWith("Ошибка ESP")) return "Нет локальной связи с ESP32. Подключите оба устройства к одному Wi-Fi или ESP32 к точке доступа телефона (2,4 ГГц). После смены сети сверьте новый IP на дисплее.";
        if (reason.startsWith("Ошибка записи")) return "Проверьте свободное место на телефоне";
        // Any reason other than exactly "Панель отвечает" that did not match an error above is
        // treated as no measurement yet.
        if (!"Панель отвечает".equals(reason)) return "Ожидаем первый замер";
        if (!mqttEnabled) return "Локальный сбор работает. Для просмотра по коду включите MQTT";
        // Counts the brokers whose status ends with "• подключён", giving 0, 1 or 2. For example,
        // one connected and one reporting a TLS error gives 1.
        int ok = (mqtt0.endsWith("• подключён") ? 1 : 0) + (mqtt1.endsWith("• подключён") ? 1 : 0);
        if (ok == 2) return "Оба брокера подключены. Проверьте замер в Viewer";
        if (ok == 1) return "Подключён один брокер. Второй подключится автоматически при восстановлении связи";
        // Reached only when no broker is connected, so the TLS and connection texts only describe
        // failures.
        if (mqtt0.contains("TLS") || mqtt1.contains("TLS")) return "Проверьте дату и время телефона и доступ к сети";
        if (mqtt0.contains("соединение") || mqtt1.contains("соединение")) return "Подключаемся к брокерам";
        return "Панель отвечает. Проверьте интернет на гаражном телефоне";
    }

    static String notice(String reason, boolean mqttEnabled, String mqtt0, String mqtt1, int warnings) {
        if (reason.startsWith("Ошибка записи")) return "Не удалось записать замер";
        if (reason.startsWith("Ошибка ESP")) return "Опрос ESP32 не удался";
        if (!"Панель отвечает".equals(reason)) return "Ожидаем первый замер";
        // Sensor warnings take precedence over the MQTT state. With warnings 3 the text ends with
        // "предупреждений 3".
        if (warnings > 0) return "Проверьте датчики • предупреждений " + warnings;
        if (!mqttEnabled) return "Панель отвечает • MQTT выключен";
        int ok = (mqtt0.endsWith("• подключён") ? 1 : 0) + (mqtt1.endsWith("• подключён") ? 1 : 0);
        return "Панель отвечает • брокеров " + ok + " из 2";
    }
}
