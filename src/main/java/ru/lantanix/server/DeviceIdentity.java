/*
 * Creates on first use, and then reuses, one RSA key pair stored in the Android Keystore under a
 * fixed alias. The private key and its certificate's public key are wrapped in a ReplySignature,
 * which is cached for the life of the process.
 */
package ru.lantanix.server;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;

final class DeviceIdentity {
    private static final String ALIAS = "LantaNix.GPV1";
    private static ReplySignature identity;

    /**
     * Synchronized, so two threads calling at the same time cannot both generate a key or build
     * two instances. The key survives restarts in the keystore, so only the first call after
     * install generates one.
     */
    static synchronized ReplySignature get() throws Exception {
        if (identity == null) {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded, with a null parameter, before its aliases can
            // be queried.
            store.load(null);
            if (!store.containsAlias(ALIAS)) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                        .setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256)
                        .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
                generator.generateKeyPair();
            }
            identity = new ReplySignature((PrivateKey) store.getKey(ALIAS, null),
                    store.getCertificate(ALIAS).getPublicKey());
        }
        return identity;
    }
}
