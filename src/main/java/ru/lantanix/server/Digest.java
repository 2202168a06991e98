package ru.lantanix.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Digest {
    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Masking with 0xff stops negative bytes from being sign-extended, so -1 becomes "ff", and
        // each byte always yields two lowercase digits.
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    static String random() {
        byte[] bytes = new byte[16];
        // 16 random bytes become a 32-character hex string.
        new SecureRandom().nextBytes(bytes);
        return hex(bytes);
    }

    static String hash(String algorithm, String value) throws Exception {
        return hex(MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    static String quote(String value) {
        // Backslashes are escaped before quotes, so the backslashes added in front of quotes are
        // not doubled.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String make(String header, String username, String password, String method, String uri, String cnonce) throws Exception {
        // The scheme check ignores case, and substring(7) drops the seven characters of "digest ".
        if (header == null || !header.toLowerCase(Locale.ROOT).startsWith("digest ")) throw new IllegalArgumentException("Панель не предложила Digest");
        Map<String, String> values = new HashMap<>();
        // Each parameter is a name followed by either a quoted string that may contain backslash
        // escapes or a bare token ending at a comma or whitespace. Names are lowercased, quoted
        // values are unescaped, and a repeated name keeps its last value.
        Matcher parameters = Pattern.compile("([a-zA-Z0-9_-]+)\\s*=\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|([^,\\s]+))").matcher(header.substring(7));
        while (parameters.find()) values.put(parameters.group(1).toLowerCase(Locale.ROOT), parameters.group(2) != null ? parameters.group(2).replaceAll("\\\\(.)", "$1") : parameters.group(3));
        String realm = values.get("realm");
        String nonce = values.get("nonce");
        // MD5 is the default when no algorithm is given. name keeps any "-SESS" suffix so the
        // header can echo it back.
        String name = values.getOrDefault("algorithm", "MD5").toUpperCase(Locale.ROOT);
        if (realm == null || nonce == null) throw new IllegalArgumentException("Digest challenge");
        String algorithm = name.replace("-SESS", "");
        if (!algorithm.equals("MD5") && !algorithm.equals("SHA-256")) throw new IllegalArgumentException("Digest algorithm");
        String ha1 = hash(algorithm, username + ":" + realm + ":" + password);
        // For the session variants, HA1 is hashed again with the nonce and the client nonce.
        if (name.endsWith("-SESS")) ha1 = hash(algorithm, ha1 + ":" + nonce + ":" + cnonce);
        String ha2 = hash(algorithm, method + ":" + uri);
        boolean qop = values.containsKey("qop");
        // The qop list must contain "auth". "auth,auth-int" is accepted, but "auth-int" alone is
        // rejected.
        if (qop && !Arrays.asList(values.get("qop").replace(" ", "").split(",")).contains("auth")) throw new IllegalArgumentException("Digest qop");
        // The nonce count is always 00000001. With qop the input is
        // HA1:nonce:00000001:cnonce:auth:HA2, and without it just HA1:nonce:HA2.
        String response = hash(algorithm, ha1 + ":" + nonce + ":" + (qop ? "00000001:" + cnonce + ":auth:" : "") + ha2);
        // The algorithm goes out unquoted. cnonce is sent with qop, or without qop only for
        // session variants, and opaque is echoed when present.
        return "Digest username=" + quote(username) + ", realm=" + quote(realm) + ", nonce=" + quote(nonce) + ", uri=" + quote(uri) + ", algorithm=" + name + ", response=" + quote(response) + (qop ? ", qop=auth, nc=00000001, cnonce=" + quote(cnonce) : name.endsWith("-SESS") ? ", cnonce=" + quote(cnonce) : "") + (values.containsKey("opaque") ? ", opaque=" + quote(values.get("opaque")) : "");
    }

    static boolean local(String address) {
        // Four groups of one to three digits are required, so "10.0.0" and "a.b.c.d" return false.
        if (address == null || !address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        String[] parts = address.split("\\.");
        int[] value = new int[4];
        for (int i = 0; i < 4; i++) {
            value[i] = Integer.parseInt(parts[i]);
            // The octet must round-trip through toString, so leading zeros fail: "010" parses to
            // 10 and prints "10".
            if (value[i] > 255 || !parts[i].equals(Integer.toString(value[i]))) return false;
        }
        return value[0] == 10 || value[0] == 192 && value[1] == 168 || value[0] == 172 && value[1] >= 16 && value[1] <= 31;
    }

    static boolean vpn(String address) {
        if (address == null || !address.matches("100\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}")) return false;
        String[] parts = address.split("\\.");
        for (String part : parts) if (Integer.parseInt(part) > 255) return false;
        int second = Integer.parseInt(parts[1]);
        return second >= 64 && second <= 127;
    }
}
