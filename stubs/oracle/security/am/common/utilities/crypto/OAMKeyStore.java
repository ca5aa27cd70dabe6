package oracle.security.am.common.utilities.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stand-in for the host's key store: AES-GCM with a key kept in a PKCS12 key store file under the
 * domain (config/oam-keystore.p12), made on first use. Cipher text is the IV and the sealed bytes,
 * in Base64.
 */
public class OAMKeyStore {

    private static final char[] PASSWORD = "oam-epl".toCharArray();
    private static final String ALIAS = "epl-sensitive-data";
    private static OAMKeyStore instance;

    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();

    private OAMKeyStore(SecretKey key) {
        this.key = key;
    }

    public static synchronized OAMKeyStore getInstance() throws Exception {
        if (instance == null) {
            File file = new File(System.getProperty("domain.home"), "config" + File.separator + "oam-keystore.p12");
            KeyStore store = KeyStore.getInstance("PKCS12");
            KeyStore.ProtectionParameter protection = new KeyStore.PasswordProtection(PASSWORD);
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    store.load(in, PASSWORD);
                }
            } else {
                store.load(null, PASSWORD);
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                store.setEntry(ALIAS, new KeyStore.SecretKeyEntry(generator.generateKey()), protection);
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    store.store(out, PASSWORD);
                }
            }
            instance = new OAMKeyStore(((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, protection)).getSecretKey());
        }
        return instance;
    }

    public String encryptSensitiveData(byte[] plainText) throws Exception {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plainText);
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    public String decryptSensitiveData(String cipherText) throws Exception {
        byte[] data = Base64.getDecoder().decode(cipherText);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }
}
