/*
 * Holds pure helpers for reconnect decisions: which failure reasons mean rejected credentials, how
 * long to wait, and whether a MAC equals the pinned one.
 */
package ru.lantanix.server;

//重连判断：认证失败识别、退避间隔与设备标识比对。
final class Reconnect {
    static boolean auth(String reason) {
        return "ESP HTTP 401".equals(reason) || "ESP HTTP 403".equals(reason);
    }

    /**
     * E.g. failures 1, 2 and 3 or more give 5, 10 and 20; zero failures or paused gives 30.
     */
    static int delay(int failures, boolean paused) {
        if (failures == 0 || paused) return 30;
        return failures == 1 ? 5 : failures == 2 ? 10 : 20;
    }

    //不接受全零 MAC：它不是唯一设备标识。
    static boolean matches(String mac, String pinned) {
        return mac != null && mac.matches("[0-9a-f]{12}") && !mac.equals("000000000000")
                && mac.equals(pinned);
    }
}
