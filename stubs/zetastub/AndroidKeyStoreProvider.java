// Stand-in for the Android keystore, used by the tests and the example run: Robolectric has none
// (robolectric issue 1518). A JCA provider named "AndroidKeyStore" with an in-memory KeyStore of
// that type and an AES KeyGenerator that takes an android.security.keystore.KeyGenParameterSpec
// and stores a real AES key under its alias. Ciphers come from the JDK's own provider.
package zetastub;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private record Entry(SecretKey key, Date created) {}
    /** The keys, shared by every KeyStore instance of this provider, as on a device; load(null) keeps them. */
    private static final Map<String, Entry> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Store(); }
        });
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
            @Override public Object newInstance(Object param) { return new Generator(); }
        });
    }

    /**
     * Adds the provider once. One already installed by this class from another class loader (a
     * Robolectric sandbox) is reused, so its keys survive; any other provider of that name is replaced.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass().getName().equals(AndroidKeyStoreProvider.class.getName())) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private SecureRandom random;

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            try { // KeyGenParameterSpec is read reflectively: android classes may come from another class loader
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
            } catch (ReflectiveOperationException | NullPointerException e) {
                throw new IllegalArgumentException("expected a KeyGenParameterSpec with getKeystoreAlias(), got " + spec, e);
            }
            this.random = random;
        }
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("init with a KeyGenParameterSpec"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }

        @Override protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialised");
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                aes.init(256, random == null ? new SecureRandom() : random);
                SecretKey key = aes.generateKey();
                KEYS.put(alias, new Entry(key, new Date()));
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { Entry e = KEYS.get(alias); return e == null ? null : e.key(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { Entry e = KEYS.get(alias); return e == null ? null : e.created(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            if (!(key instanceof SecretKey secret)) throw new UnsupportedOperationException("only secret keys are kept");
            KEYS.put(alias, new Entry(secret, new Date()));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException("in memory only"); }
        @Override public void engineLoad(InputStream stream, char[] password) { /* the keys live in memory */ }
    }
}
