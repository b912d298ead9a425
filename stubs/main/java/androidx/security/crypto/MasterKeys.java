// Stand-in for androidx.security.crypto (not on Maven Central): the master key in "AndroidKeyStore".
package androidx.security.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.KeyGenerator;

public final class MasterKeys
{
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";

    /**
     * The alias differs from the library's own master key alias, and getOrCreate skips the
     * library's check that a spec is AES-256 GCM with no padding.
     */
    public static final KeyGenParameterSpec AES256_GCM_SPEC = new KeyGenParameterSpec.Builder(
            "keychain_master_key", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();

    public static String getOrCreate(final KeyGenParameterSpec spec) throws GeneralSecurityException, IOException
    {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        keyStore.load(null);
        if (!keyStore.containsAlias(spec.getKeystoreAlias()))
        {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
            keyGenerator.init(spec);
            keyGenerator.generateKey();
        }
        return spec.getKeystoreAlias();
    }
}
