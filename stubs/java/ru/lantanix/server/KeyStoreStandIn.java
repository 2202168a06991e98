/*
 * Stand-in, not app code: Robolectric has no "AndroidKeyStore", so this JCA provider of that name
 * keeps RSA key pairs in memory, each under its KeyGenParameterSpec alias with a self-signed
 * certificate made with BouncyCastle (subject and dates from the spec), so that DeviceIdentity and
 * Direct run. install() registers it; the keys last as long as the process.
 */
package ru.lantanix.server;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class KeyStoreStandIn extends Provider {
    private static final Map<String, KeyPair> keys = new ConcurrentHashMap<>();
    private static final Map<String, X509Certificate> certificates = new ConcurrentHashMap<>();

    private KeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Store(); }
        });
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object parameter) { return new Generator(); }
        });
    }

    /**
     * Replaces any earlier registration, whose classes may come from another Robolectric sandbox.
     */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new KeyStoreStandIn());
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                // This is an ordinary software key pair, so getEncoded() on its private key gives
                // the key bytes, whereas an Android Keystore private key gives null.
                KeyPair pair = rsa.generateKeyPair();
                // Only the spec's size, alias, subject and dates are used; its purposes, digests
                // and paddings are ignored, so unlike the Android Keystore no use is refused. The
                // serial comes from System.nanoTime(), not from the spec.
                X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(spec.getCertificateSubject(),
                                BigInteger.valueOf(System.nanoTime()), spec.getCertificateNotBefore(),
                                spec.getCertificateNotAfter(), spec.getCertificateSubject(), pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                keys.put(spec.getKeystoreAlias(), pair);
                certificates.put(spec.getKeystoreAlias(), certificate);
                return pair;
            } catch (Exception failed) {
                throw new IllegalStateException(failed);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            KeyPair pair = keys.get(alias);
            return pair == null ? null : pair.getPrivate();
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            X509Certificate certificate = certificates.get(alias);
            return certificate == null ? null : new Certificate[] {certificate};
        }

        @Override public Certificate engineGetCertificate(String alias) { return certificates.get(alias); }
        /**
         * Always null here, while the Android Keystore returns the entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); certificates.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
