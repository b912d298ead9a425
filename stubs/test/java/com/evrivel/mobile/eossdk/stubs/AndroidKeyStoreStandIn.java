// Stand-in for the device's "AndroidKeyStore": secret keys held in memory for the life of the process.
package com.evrivel.mobile.eossdk.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider
{
    public static final String NAME = "AndroidKeyStore";
    /**
     * Keys live only in this static map for the life of the process, unlike the device keystore,
     * which keeps them across restarts.
     */
    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn()
    {
        super(NAME, "1.0", "Device keystore stand-in");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Security is global to the JVM while each Robolectric sandbox has its own classes. */
    public static void install()
    {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static final class Store extends KeyStoreSpi
    {
        public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        public int engineSize() { return KEYS.size(); }
        public void engineLoad(InputStream stream, char[] password) { }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public Date engineGetCreationDate(String alias) { return null; }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }

    public static final class Generator extends KeyGeneratorSpi
    {
        private KeyGenParameterSpec mSpec;

        protected void engineInit(final AlgorithmParameterSpec params, final SecureRandom random)
        {
            mSpec = (KeyGenParameterSpec) params;
        }

        protected SecretKey engineGenerateKey()
        {
            byte[] bytes = new byte[mSpec.getKeySize() / 8];
            new SecureRandom().nextBytes(bytes);
            // The key exposes its raw bytes and ignores the spec's block modes, paddings and
            // purposes; device keystore keys return no encoded material and are limited to what
            // their spec allows.
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(mSpec.getKeystoreAlias(), key);
            return key;
        }

        protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
        protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException(); }
    }
}
