/*
 * Builds AES/CBC/PKCS7 ciphers backed by an Android Keystore key per alias, and runs them over a
 * byte array. getInitializedCipher fetches the key for the alias, generating it with user
 * authentication required when it is absent, and initialises the cipher in encrypt or decrypt mode
 * with the IV built in the constructor. processData then calls doFinal on whatever cipher it is
 * given. Every instance builds the same IV bytes, so data encrypted through one instance decrypts
 * through another with the same alias.
 */
package com.sysabex.bcvault;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class CryptoManager {
    /**
     * AES key length in bits, applied only when a key is generated.
     */
    private final int KEY_SIZE = 256;
    private final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private final String ENCRYPTION_BLOCK_MODE
            = KeyProperties.BLOCK_MODE_CBC;
    private final String ENCRYPTION_PADDING
            = KeyProperties.ENCRYPTION_PADDING_PKCS7;
    private final String ENCRYPTION_ALGORITHM
            = KeyProperties.KEY_ALGORITHM_AES;
    /**
     * Decryption must use the IV that encryption used; this holds because the constructor always
     * fills it with the same bytes.
     */
    private final IvParameterSpec ivParam;

    public CryptoManager() {
        // 16 bytes is the AES block size, the IV length CBC requires.
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0);
        ivParam = new IvParameterSpec(iv);
    }

    public String getANDROID_KEYSTORE() {
        return ANDROID_KEYSTORE;
    }

    public Cipher getInitializedCipher(String bcvKeyName, boolean bioAuth,
            boolean encrypt) throws InvalidKeyException,
            NoSuchPaddingException, NoSuchAlgorithmException,
            UnrecoverableKeyException, CertificateException,
            KeyStoreException, IOException, InvalidAlgorithmParameterException,
            NoSuchProviderException {
        Cipher cipher = getCipher();

        SecretKey secretKey = getOrCreateSecretKey(bcvKeyName, bioAuth);

        int mode = encrypt
                ? Cipher.ENCRYPT_MODE
                : Cipher.DECRYPT_MODE;

        // The cipher is returned unused; with an authentication-bound key the caller passes it
        // through the biometric prompt before doFinal.
        cipher.init(mode, secretKey, ivParam);
        return cipher;
    }

    public byte[] processData(byte[] data, Cipher cipher)
            throws IllegalBlockSizeException, BadPaddingException {
        // Processes the whole array at once. PKCS7 pads to a full block, so 20 plaintext bytes
        // encrypt to 32; on decryption, a wrong key or corrupted input usually shows up as
        // BadPaddingException.
        return cipher.doFinal(data);
    }

    private Cipher getCipher()
            throws NoSuchPaddingException, NoSuchAlgorithmException {
        // Yields "AES/CBC/PKCS7Padding", which must match the block mode and padding the key was
        // generated with.
        String transformation = ENCRYPTION_ALGORITHM + "/"
                + ENCRYPTION_BLOCK_MODE + "/"
                + ENCRYPTION_PADDING;

        return Cipher.getInstance(transformation);
    }

    private SecretKey getOrCreateSecretKey(String keyName, boolean bioAuth)
            throws KeyStoreException, CertificateException,
            IOException, NoSuchAlgorithmException,
            UnrecoverableKeyException, NoSuchProviderException,
            InvalidAlgorithmParameterException {
        // If Secretkey was previously created for that keyName, then grab and return it.
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);

        keyStore.load(null); // Keystore must be loaded before it can be accessed

        // Keystore entries take no password here; null means the alias does not exist yet.
        Key key = keyStore.getKey(keyName, null);
        if (key != null) {
            // An existing key keeps the settings it was generated with; the parameters below
            // matter only on first creation.
            return (SecretKey) key;
        }

        // if you reach here, then a new SecretKey must be generated for that keyName
        KeyGenParameterSpec.Builder paramsBuilder = new KeyGenParameterSpec.Builder(
                keyName,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);

        // The keystore refuses to init a cipher whose mode or padding the key was not generated
        // for.
        paramsBuilder.setBlockModes(ENCRYPTION_BLOCK_MODE);
        paramsBuilder.setEncryptionPaddings(ENCRYPTION_PADDING);
        paramsBuilder.setKeySize(KEY_SIZE);
        // Cipher operations with this key work only after the user authenticates.
        paramsBuilder.setUserAuthenticationRequired(true);
        // Lets the keystore accept the caller-supplied IV for encryption instead of insisting on a
        // random one.
        paramsBuilder.setRandomizedEncryptionRequired(false);

        KeyGenParameterSpec keyGenParams = paramsBuilder.build();
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                ENCRYPTION_ALGORITHM, ANDROID_KEYSTORE);

        keyGenerator.init(keyGenParams);

        // The key is generated inside the Android Keystore under the alias, so later calls find it
        // with getKey.
        return keyGenerator.generateKey();
    }
}
