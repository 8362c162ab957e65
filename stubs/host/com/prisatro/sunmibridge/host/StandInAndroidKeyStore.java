// Stand-in for the platform's "AndroidKeyStore" JCA provider, which Robolectric lacks. It makes
// RSA key pairs from a KeyGenParameterSpec, with a self-signed certificate (BouncyCastle) carrying
// the spec's subject, serial and dates, and keeps them under the spec's alias for this JVM. The
// start commands and the tests install it, as the platform does on a device; it is not the app's.
package com.prisatro.sunmibridge.host;

import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInAndroidKeyStore extends Provider {

    public static final String NAME = "AndroidKeyStore";

    /**
     * Entries live only in this JVM and are shared by every Store instance, whereas the device
     * keystore keeps keys across restarts and reboots.
     */
    private static final Map<String, KeyStoreSpiEntry> ENTRIES = new ConcurrentHashMap<>();

    private record KeyStoreSpiEntry(PrivateKey key, Certificate certificate, Date created) {
    }

    private StandInAndroidKeyStore() {
        super(NAME, "1.0", "Stand-in Android keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Store();
            }
        });
        // Only RSA pairs are offered, whereas the platform provider also makes EC pairs and
        // symmetric keys.
        putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Generator();
            }
        });
    }

    /** Installs the provider, replacing one left by another class loader (Robolectric sandbox). */
    public static synchronized void install() {
        Provider existing = Security.getProvider(NAME);
        if (existing != null && existing.getClass() == StandInAndroidKeyStore.class) {
            return;
        }
        Security.removeProvider(NAME);
        Security.addProvider(new StandInAndroidKeyStore());
    }

    static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // Only the spec's alias, key size and certificate fields are used; its purposes,
                // digests, paddings and user-authentication rules are not enforced, as they are on
                // a device.
                rsa.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
                // This private key is an ordinary software key whose encoding can be read, whereas
                // AndroidKeyStore private keys never expose their material.
                KeyPair pair = rsa.generateKeyPair();
                Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(
                                spec.getCertificateSubject(),
                                spec.getCertificateSerialNumber(),
                                spec.getCertificateNotBefore(),
                                spec.getCertificateNotAfter(),
                                spec.getCertificateSubject(),
                                pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                ENTRIES.put(spec.getKeystoreAlias(), new KeyStoreSpiEntry(pair.getPrivate(), certificate, new Date()));
                return pair;
            } catch (Exception ex) {
                throw new IllegalStateException("Unable to generate key pair", ex);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStoreSpiEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStoreSpiEntry entry = ENTRIES.get(alias);
            return entry == null ? null : new Certificate[]{entry.certificate()};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStoreSpiEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            KeyStoreSpiEntry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.created();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Keys are made by the AndroidKeyStore KeyPairGenerator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            // Nothing can be imported here, though the platform keystore accepts imported keys and
            // trusted certificates, so engineIsCertificateEntry is always false.
            throw new KeyStoreException("Certificates come with their key pair");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, KeyStoreSpiEntry> entry : ENTRIES.entrySet()) {
                if (entry.getValue().certificate().equals(cert)) {
                    return entry.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore is not stored to a stream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the entries live in this JVM.
        }
    }
}
