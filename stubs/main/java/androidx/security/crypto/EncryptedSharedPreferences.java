// Stand-in for androidx.security.crypto (not on Maven Central): preferences whose key names are
// encrypted with AES256-SIV and values with AES256-GCM, by Tink keysets wrapped by the master key.
package androidx.security.crypto;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.RegistryConfiguration;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.daead.DeterministicAeadConfig;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

public final class EncryptedSharedPreferences implements SharedPreferences
{
    public enum PrefKeyEncryptionScheme { AES256_SIV }

    public enum PrefValueEncryptionScheme { AES256_GCM }

    private final SharedPreferences mPreferences;
    private final byte[] mFileName;
    private final DeterministicAead mKeyCipher;
    private final Aead mValueCipher;

    private EncryptedSharedPreferences(final SharedPreferences preferences, final String fileName,
                                       final KeysetHandle keyKeyset, final KeysetHandle valueKeyset)
            throws GeneralSecurityException
    {
        mPreferences = preferences;
        mFileName = fileName.getBytes(UTF_8);
        mKeyCipher = keyKeyset.getPrimitive(RegistryConfiguration.get(), DeterministicAead.class);
        mValueCipher = valueKeyset.getPrimitive(RegistryConfiguration.get(), Aead.class);
    }

    public static SharedPreferences create(final String fileName, final String masterKeyAlias, final Context context,
                                           final PrefKeyEncryptionScheme keyScheme, final PrefValueEncryptionScheme valueScheme)
            throws GeneralSecurityException, IOException
    {
        DeterministicAeadConfig.register();
        AeadConfig.register();
        String masterKeyUri = "android-keystore://" + masterKeyAlias;
        // The keysets sit in the same file but under names other than the library's own.
        return new EncryptedSharedPreferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE), fileName,
                keyset(context, fileName, "__key_keyset__", keyScheme.name(), masterKeyUri),
                keyset(context, fileName, "__value_keyset__", valueScheme.name(), masterKeyUri));
    }

    private static KeysetHandle keyset(final Context context, final String fileName, final String keysetName,
                                       final String template, final String masterKeyUri)
            throws GeneralSecurityException, IOException
    {
        return new AndroidKeysetManager.Builder()
                .withKeyTemplate(KeyTemplates.get(template))
                .withSharedPref(context, keysetName, fileName)
                .withMasterKeyUri(masterKeyUri)
                .build()
                .getKeysetHandle();
    }

    private String encryptKey(final String key) throws GeneralSecurityException
    {
        return Base64.getEncoder().encodeToString(mKeyCipher.encryptDeterministically(key.getBytes(UTF_8), mFileName));
    }

    @Override
    public String getString(final String key, final String defValue)
    {
        try {
            String encryptedKey = encryptKey(key);
            String encryptedValue = mPreferences.getString(encryptedKey, null);
            if (encryptedValue == null) {
                return defValue;
            }
            return new String(mValueCipher.decrypt(Base64.getDecoder().decode(encryptedValue), encryptedKey.getBytes(UTF_8)), UTF_8);
        } catch (GeneralSecurityException e) {
            throw new SecurityException(e);
        }
    }

    @Override
    public SharedPreferences.Editor edit()
    {
        final SharedPreferences.Editor editor = mPreferences.edit();
        return new SharedPreferences.Editor()
        {
            @Override
            public SharedPreferences.Editor putString(final String key, final String value)
            {
                try {
                    String encryptedKey = encryptKey(key);
                    // Encrypts the raw UTF-8 value, whereas the library first prefixes a type tag,
                    // so stored values are not interchangeable with its files.
                    byte[] encryptedValue = mValueCipher.encrypt(value.getBytes(UTF_8), encryptedKey.getBytes(UTF_8));
                    editor.putString(encryptedKey, Base64.getEncoder().encodeToString(encryptedValue));
                    return this;
                } catch (GeneralSecurityException e) {
                    throw new SecurityException(e);
                }
            }

            @Override
            public boolean commit()
            {
                return editor.commit();
            }

            public Editor putStringSet(String key, Set<String> values) { throw unsupported(); }
            public Editor putInt(String key, int value) { throw unsupported(); }
            public Editor putLong(String key, long value) { throw unsupported(); }
            public Editor putFloat(String key, float value) { throw unsupported(); }
            public Editor putBoolean(String key, boolean value) { throw unsupported(); }
            public Editor remove(String key) { throw unsupported(); }
            public Editor clear() { throw unsupported(); }
            // apply, remove and clear throw here, while the library's editor supports them.
            public void apply() { throw unsupported(); }
        };
    }

    private static UnsupportedOperationException unsupported()
    {
        return new UnsupportedOperationException();
    }

    /**
     * Only getString reads anything; the library also supports the other types, getAll, contains
     * and change listeners.
     */
    public Map<String, ?> getAll() { throw unsupported(); }
    public Set<String> getStringSet(String key, Set<String> defValues) { throw unsupported(); }
    public int getInt(String key, int defValue) { throw unsupported(); }
    public long getLong(String key, long defValue) { throw unsupported(); }
    public float getFloat(String key, float defValue) { throw unsupported(); }
    public boolean getBoolean(String key, boolean defValue) { throw unsupported(); }
    public boolean contains(String key) { throw unsupported(); }
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw unsupported(); }
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { throw unsupported(); }
}
