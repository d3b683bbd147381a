/*
 * Keeps one pass token encrypted at rest in a private SharedPreferences file, under an AES-256-GCM
 * key held in the Android Keystore. storeRawToken trims and checks the token, derives a short
 * SHA-256 fingerprint, encrypts the token with the key from getOrCreateKey, and writes the
 * IV-prefixed ciphertext and the fingerprint together. loadPass reverses this and returns null on
 * any problem. getOrCreateKey reuses the key stored under a fixed alias, so both methods use the
 * same key once it exists.
 */
package app.pricing;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import kotlin.collections.ArraysKt;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class SealedPassStore {
    /**
     * Public because JsBridge also writes the disclosure and region settings into this same file
     * through it.
     */
    public final SharedPreferences prefs;

    public SealedPassStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(
            "blindvpn_sealed_store", Context.MODE_PRIVATE);
    }

    public static SecretKey getOrCreateKey() throws KeyStoreException,
            CertificateException, NoSuchAlgorithmException, IOException,
            NoSuchProviderException, InvalidAlgorithmParameterException, UnrecoverableKeyException {
        String alias = "blindvpn_pass_aes256_v1";
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded before any lookup, and the Android Keystore takes no input
        // stream, hence null.
        keyStore.load(null);
        Key existing = keyStore.getKey(alias, null);
        // An entry under the alias that is not a secret key is treated like a missing one, and a
        // new key is generated under the alias.
        SecretKey sk = (existing instanceof SecretKey) ? (SecretKey) existing : null;
        if (sk != null) return sk;

        KeyGenerator keyGen = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding matches the AES/GCM/NoPadding transformation used by storeRawToken
        // and loadPass, and the key may only encrypt and decrypt.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build();
        keyGen.init(spec);
        return keyGen.generateKey();
    }

    public String storeRawToken(String rawToken) {
        String token = StringsKt.trim(rawToken).toString();
        // Example: " bp1_abc " trims to bp1_abc, which is 7 chars and is rejected as under 8; a
        // token without the bp1_ prefix or longer than 160 chars also returns null, and nothing is
        // written.
        if (!token.startsWith("bp1_") || token.length() < 8 || token.length() > 160) return null;
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
        byte[] hash = digest.digest(token.getBytes(Charsets.UTF_8));
        // Fingerprint: hex of the first 8 bytes of the SHA-256 digest
        StringBuilder hex = new StringBuilder();
        // Stops at 8 of the 32 digest bytes, giving a 16-char lowercase hex fingerprint; %02x
        // prints a negative byte as its unsigned value, so -1 becomes ff.
        for (int i = 0; i < hash.length && i < 8; i++) {
            hex.append(String.format("%02x", hash[i]));
        }
        String fingerprint = hex.toString();

        byte[] input = token.getBytes(Charsets.UTF_8);
        String outB64 = null;
        try {
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the keystore picks a fresh one for each encryption, and it has
            // to be read back with getIV.
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, getOrCreateKey());
            byte[] iv = cipher.getIV();
            byte[] ct = cipher.doFinal(input);
            // Layout is the IV followed by the ciphertext with the GCM tag appended; loadPass
            // splits the blob in this order.
            byte[] result = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(ct, 0, result, iv.length, ct.length);
            outB64 = android.util.Base64.encodeToString(result, android.util.Base64.NO_WRAP);
        } catch (Exception ignored) {
            outB64 = null;
        }
        if (outB64 == null) return null;
        // Both keys are committed in a single edit so the blob and its fingerprint change
        // together; apply writes to disk asynchronously.
        prefs.edit()
            .putString("sealed_pass_b64", outB64)
            .putString("pass_fp", fingerprint)
            .apply();
        return fingerprint;
    }

    public String loadPass() {
        String blob = prefs.getString("sealed_pass_b64", null);
        // Returns null when no token has been stored yet.
        if (blob == null) return null;
        try {
            byte[] raw = android.util.Base64.decode(blob, android.util.Base64.NO_WRAP);
            // The first 12 bytes are taken as the IV, so a blob of 12 bytes or fewer has no
            // ciphertext and is rejected.
            if (raw.length <= 12) return null;
            byte[] iv = ArraysKt.copyOfRange(raw, 0, 12);
            byte[] ct = ArraysKt.copyOfRange(raw, 12, raw.length);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            // 128 is the GCM tag length in bits; a changed blob or a different key fails tag
            // verification in doFinal, which lands in the catch and returns null.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, getOrCreateKey(),
                new javax.crypto.spec.GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(ct), Charsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception escapes unchanged;
        // the RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
