/*
 * Signs a payload with a private key over a prefix that binds channel, origin and canonical URL.
 * The result leads with the Base64 public key and signature, so a receiver can verify it with no
 * other context.
 */
package ru.lantanix.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

//为响应主体添加可离线验证的签名，前缀为公钥 SPKI 与签名。
final class ReplySignature {
    private final PrivateKey key;
    private final String spki;
    /**
     * Digest.hex of the SHA-256 over the DER-encoded public key, the same bytes that spki carries.
     */
    final String fingerprint;

    ReplySignature(PrivateKey key, PublicKey publicKey) throws Exception {
        this.key = key;
        byte[] der = publicKey.getEncoded();
        spki = Base64.getEncoder().encodeToString(der);
        fingerprint = Digest.hex(MessageDigest.getInstance("SHA-256").digest(der));
    }

    byte[] wrap(String channel, String origin, String canonicalUrl, byte[] payload) throws Exception {
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(key);
        // The signed bytes are "GPV1 channel origin url " followed by the payload, so a verifier
        // must rebuild exactly this prefix.
        sig.update(("GPV1 " + channel + " " + origin + " " + canonicalUrl + " ")
                .getBytes(StandardCharsets.US_ASCII));
        sig.update(payload);
        String signature = Base64.getEncoder().encodeToString(sig.sign());
        // Layout is spki, space, signature, space, then the raw payload; standard Base64 has no
        // space, so the two separators split it unambiguously.
        byte[] envelope = (spki + " " + signature + " ").getBytes(StandardCharsets.US_ASCII);
        byte[] wire = Arrays.copyOf(envelope, envelope.length + payload.length);
        System.arraycopy(payload, 0, wire, envelope.length, payload.length);
        return wire;
    }
}
