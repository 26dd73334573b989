/*
 * Encrypts strings into Base64 text and decrypts them back with one RSA key pair kept in the
 * Android KeyStore under a fixed alias. generateKeyPair has to run before encryptMessage or
 * decryptMessage. Until it does, the key lookups throw because no pair exists. Encryption uses the
 * public key taken from the stored certificate, and decryption uses the private key. Both use the
 * same RSA/ECB/PKCS1Padding transformation and provider. The class keeps no state: every key
 * operation loads a fresh KeyStore instance. Failures are wrapped in SecureStorageException,
 * tagged with a type.
 */
package com.fennevio.biom.commanderlink.database;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.View;

import com.fennevio.biom.commanderlink.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

final class KeystoreTool {

    private static final String KEY_KEYSTORE_NAME = "AndroidKeyStore";
    private static final String KEY_ALIAS = "adorsysKeyPair";
    private static final String KEY_CHARSET = "UTF-8";
    private static final String KEY_X500PRINCIPAL = "CN=SecureDeviceStorage, O=Adorsys, C=Germany";
    private static final String KEY_CIPHER_JELLYBEAN_PROVIDER = "AndroidOpenSSL";
    private static final String KEY_CIPHER_MARSHMALLOW_PROVIDER = "AndroidKeyStoreBCWorkaround";
    private static final String KEY_ENCRYPTION_ALGORITHM = "RSA";
    private static final String KEY_TRANSFORMATION_ALGORITHM = "RSA/ECB/PKCS1Padding";

    private KeystoreTool() {
        // Not to be instantiated, all methods are static
    }

    /**
     * Turns the text into UTF-8 bytes, passes them through an encrypting CipherOutputStream over
     * an in-memory buffer, and Base64-encodes the result with DEFAULT flags. Any failure becomes a
     * KEYSTORE_EXCEPTION, including a missing key pair.
     */
    static String encryptMessage(Context context, String raw) throws SecureStorageException {
        String encodedBytes = "";

            try {
                Cipher inputCipher = Cipher.getInstance(KEY_TRANSFORMATION_ALGORITHM, KEY_CIPHER_MARSHMALLOW_PROVIDER);
                inputCipher.init(Cipher.ENCRYPT_MODE, getPublicKey(context));
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                CipherOutputStream outputStreamCipher = new CipherOutputStream(outputStream, inputCipher);
                outputStreamCipher.write(raw.getBytes(KEY_CHARSET));
                // Closing the stream runs the cipher's final step and writes the ciphertext into
                // the buffer, so the buffer has to be read only after this call.
                outputStreamCipher.close();

                byte[] vals = outputStream.toByteArray();
                encodedBytes = Base64.encodeToString(vals, Base64.DEFAULT);
            } catch (Exception e) {
                throw new SecureStorageException(e.getMessage(), e, SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
            }


        return encodedBytes;
    }

    /**
     * Reverses encryptMessage: it Base64-decodes the text, streams it through a decrypting cipher
     * using the private key, and builds a UTF-8 string. Every failure here is rewrapped as
     * CRYPTO_EXCEPTION, even the KEYSTORE_EXCEPTION that getPrivateKey throws when no pair exists.
     */
    static String decryptMessage(Context context, String encryptedMessage) throws SecureStorageException {
        String decripted = "";

            try {
                Cipher output = Cipher.getInstance(KEY_TRANSFORMATION_ALGORITHM, KEY_CIPHER_MARSHMALLOW_PROVIDER);
                output.init(Cipher.DECRYPT_MODE, getPrivateKey(context));
                CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encryptedMessage, Base64.DEFAULT)), output);
                ArrayList<Byte> values = new ArrayList<>();
                int nextByte;
                // read() returns 0 to 255 for data and -1 only at the end, so the cast to byte
                // keeps each value's bit pattern.
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte) nextByte);
                }

                // The boxed list is copied into a primitive array because the String constructor
                // takes a byte[].
                byte[] bytes = new byte[values.size()];
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i);
                }

                decripted = new String(bytes, 0, bytes.length, KEY_CHARSET);
            } catch (Exception e) {
                throw new SecureStorageException(e.getMessage(), e, SecureStorageException.ExceptionType.CRYPTO_EXCEPTION);
            }


        return decripted;
    }

    /**
     * Asks the keystore for the alias's key with no password. A KeyStoreException or
     * UnrecoverableKeyException counts as "no pair" and returns false, while
     * NoSuchAlgorithmException is rethrown. A failure to load the keystore propagates from
     * getKeyStoreInstance.
     */
    static boolean keyPairExists() throws SecureStorageException {
        boolean cond = false;

        try {
            final KeyStore keyStore = getKeyStoreInstance();

            if (keyStore.getKey(KEY_ALIAS, null) != null) {
                cond = true;
            }
        } catch (final NoSuchAlgorithmException e) {
            throw new SecureStorageException(e.getMessage(), e,
                    SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
        } catch (final KeyStoreException e) {
            return false;
        } catch (
                final UnrecoverableKeyException e) {
            return false;
        }

        return cond;
    }

    /**
     * Generates only when no pair exists, so repeated calls keep the current pair and text already
     * encrypted with it stays decryptable.
     */
    static void generateKeyPair(Context context) throws SecureStorageException {
        if (!keyPairExists()) {
            generateKeyPairForMarshmallow(context);
        }
    }

    /**
     * Once the entry is deleted, text encrypted earlier can no longer be decrypted, and a later
     * generateKeyPair creates a new pair.
     */
    static void deleteKeyPair(Context context) throws SecureStorageException {
        if (keyPairExists()) {
            try {
                getKeyStoreInstance().deleteEntry(KEY_ALIAS);
            } catch (KeyStoreException e) {
                throw new SecureStorageException(e.getMessage(), e,
                        SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
            }
        }
    }

    /**
     * Gets the public key of the public/private key pair.
     */
    private static PublicKey getPublicKey(final Context context) throws SecureStorageException {
        PublicKey key = null;

        try {
            if (keyPairExists()) {
                final KeyStore keyStore = getKeyStoreInstance();

                // The public key is read from the certificate that the keystore stores with the
                // generated pair.
                key = keyStore.getCertificate(KEY_ALIAS).getPublicKey();
            } else {
                // This is thrown inside the try, so the catch below wraps it again as a
                // KEYSTORE_EXCEPTION with this exception as its cause.
                throw new SecureStorageException(context.getString(R.string.message_keypair_does_not_exist),
                        null, SecureStorageException.ExceptionType.INTERNAL_LIBRARY_EXCEPTION);
            }
        } catch (Exception e) {
            throw new SecureStorageException(e.getMessage(), e,
                    SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
        }

        return key;
    }

    /**
     * Gets the private key of the public/private key pair.
     */
    private static PrivateKey getPrivateKey(final Context context) throws SecureStorageException {
        PrivateKey key = null;

        try {
            if (keyPairExists()) {
                final KeyStore keyStore = getKeyStoreInstance();

                // Android KeyStore entries are fetched with a null password.
                key = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
            } else {
                throw new SecureStorageException(context.getString(R.string.message_keypair_does_not_exist),
                        null, SecureStorageException.ExceptionType.INTERNAL_LIBRARY_EXCEPTION);
            }
        } catch (Exception e) {
            throw new SecureStorageException(e.getMessage(), e,
                    SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
        }

        return key;
    }

    private static boolean isRTL(final Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() ==
                View.LAYOUT_DIRECTION_RTL;
    }


    private static void generateKeyPairForMarshmallow(final Context context)
            throws SecureStorageException {

        try {
            // When the configured layout is right-to-left, the process-wide default locale is
            // switched to US before generation, and it stays switched after this method returns.
            if (isRTL(context)) {
                Locale.setDefault(Locale.US);
            }
            final KeyPairGenerator kpg = KeyPairGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_KEYSTORE_NAME);

            // The key is allowed to encrypt and decrypt with PKCS#1 padding only. This matches
            // KEY_TRANSFORMATION_ALGORITHM, because the keystore rejects cipher modes whose
            // padding is not authorized in the spec.
            kpg.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT
                    | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build());

            // Generating stores the pair in the keystore under KEY_ALIAS, so the returned KeyPair
            // is not needed.
            kpg.generateKeyPair();
        } catch (Exception e) {
            throw new SecureStorageException(e.getMessage(), e,
                    SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
        }


    }

    private static KeyStore getKeyStoreInstance() throws SecureStorageException {
        try {
            // The keystore must be loaded before use, and the Android KeyStore takes a null
            // parameter instead of an input stream.
            final KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            return ks;
        } catch (Exception e) {
            throw new SecureStorageException(e.getMessage(), e,
                    SecureStorageException.ExceptionType.KEYSTORE_EXCEPTION);
        }
    }
}
