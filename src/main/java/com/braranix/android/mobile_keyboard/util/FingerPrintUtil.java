package com.braranix.android.mobile_keyboard.util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * Fingerprint unlock: a key in the Android key store that only a recognised fingerprint may use,
 * and the cipher that FingerprintManager authenticates with it.
 */
public class FingerPrintUtil {

    private static final String KEY_NAME = "mobile_keyboard_fingerprint";

    private static FingerPrintUtil instance;
    private final Context context;

    public static class FingerprintException extends Exception {
        public FingerprintException(Throwable cause) {
            super(cause);
        }
    }

    private FingerPrintUtil(Context context) {
        this.context = context;
    }

    public static FingerPrintUtil getInstance(Context context) {
        if (instance == null) {
            instance = new FingerPrintUtil(context);
        }
        return instance;
    }

    /**
     * True on API 23 and later when the device has a fingerprint sensor.
     */
    public boolean isHardwareAvailable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        return manager != null && manager.isHardwareDetected();
    }

    /**
     * Loads the Android key store and creates the fingerprint key in it when it is missing.
     */
    public KeyStore getKeyStore() throws FingerprintException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(KEY_NAME)) {
                KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                generator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                generator.generateKey();
            }
            return keyStore;
        } catch (Exception e) {
            throw new FingerprintException(e);
        }
    }

    /**
     * The cipher for a FingerprintManager.CryptoObject, or null when there is no key store or its
     * key cannot be used (for example after the enrolled fingerprints changed).
     */
    public Cipher createCipher(KeyStore keyStore) {
        if (keyStore == null) {
            return null;
        }
        try {
            Key key = keyStore.getKey(KEY_NAME, null);
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher;
        } catch (Exception e) {
            return null;
        }
    }
}
