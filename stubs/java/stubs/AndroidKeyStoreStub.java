package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * A stand-in for the phone's AndroidKeyStore device, which Robolectric lacks. A JCA provider named
 * "AndroidKeyStore" with a KeyStore of that type and "RSA"/"EC" KeyPairGenerators that take the
 * app's KeyGenParameterSpec. Key pairs are real JDK keys held in memory under the spec's alias, so
 * the JDK's Signature ("SHA256withRSA", "SHA256withECDSA") signs with the stored private key.
 * It behaves like a phone with StrongBox and does not enforce the user-authentication settings.
 */
public class AndroidKeyStoreStub extends Provider {
    // Shared by every KeyStore.getInstance("AndroidKeyStore"), like the one keystore of a phone.
    static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub() {
        super("AndroidKeyStore", "1.0", "Stand-in for the phone's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /**
     * Registers the provider. A provider left by another Robolectric sandbox (other class loader,
     * so other android classes) is replaced.
     */
    public static synchronized void install() {
        Provider installed = Security.getProvider("AndroidKeyStore");
        if (installed != null && installed.getClass() == AndroidKeyStoreStub.class) {
            return;
        }
        if (installed != null) {
            Security.removeProvider("AndroidKeyStore");
        }
        Security.addProvider(new AndroidKeyStoreStub());
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyPair keyPair = KEYS.get(alias);
            // Returns the JDK private key itself, so getEncoded gives its key material; the
            // phone's AndroidKeyStore returns a key whose getEncoded is null.
            return keyPair == null ? null : keyPair.getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate certificate = engineGetCertificate(alias);
            return certificate == null ? null : new Certificate[]{certificate};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair keyPair = KEYS.get(alias);
            // A bare certificate whose getEncoded and verify throw; the phone's keystore holds a
            // self-signed X.509 certificate for each generated pair.
            return keyPair == null ? null : new PublicKeyCertificate(keyPair.getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Always null; the phone's keystore gives the entry's creation date.
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Import is refused here, while the phone's keystore accepts a private key with its
            // certificate chain.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            // The phone's keystore stores trusted certificates; this one refuses them, so no entry
            // is ever a certificate entry.
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        // Entries are kept in memory as they are made, so store(null) has nothing to write.
        @Override
        public void engineStore(java.security.KeyStore.LoadStoreParameter param) {
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** Carries only the public half; the app reads nothing else from it. */
    static class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }

        @Override
        public byte[] getEncoded() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate(" + publicKey + ")";
        }
    }

    static class Generator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private final int defaultKeySize;
        private KeyPairGenerator jdkGenerator;
        private String alias;

        Generator(String algorithm, int defaultKeySize) {
            this.algorithm = algorithm;
            this.defaultKeySize = defaultKeySize;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalArgumentException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec: " + params);
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            int keySize = spec.getKeySize();
            AlgorithmParameterSpec algorithmSpec = spec.getAlgorithmParameterSpec();
            try {
                // The JDK's own providers come first, so this never returns this stand-in.
                KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
                if (algorithmSpec != null) {
                    if (algorithmSpec instanceof ECGenParameterSpec && keySize != -1) {
                        AlgorithmParameters curve = AlgorithmParameters.getInstance("EC");
                        curve.init(algorithmSpec);
                        int curveSize = curve.getParameterSpec(ECParameterSpec.class).getCurve().getField().getFieldSize();
                        if (curveSize != keySize) {
                            throw new InvalidAlgorithmParameterException("EC key size " + keySize + " does not match the curve's " + curveSize);
                        }
                    }
                    generator.initialize(algorithmSpec);
                } else {
                    generator.initialize(keySize != -1 ? keySize : defaultKeySize);
                }
                jdkGenerator = generator;
                // Only the alias is taken from the spec. Purposes and digests are not recorded, so
                // any Signature may use the key, while the phone's keystore refuses uses it did
                // not authorize.
                alias = spec.getKeystoreAlias();
            } catch (InvalidAlgorithmParameterException e) {
                throw e;
            } catch (Exception e) {
                throw new InvalidAlgorithmParameterException(e);
            }
        }

        @Override
        public KeyPair generateKeyPair() {
            if (jdkGenerator == null) {
                throw new IllegalStateException("Not initialized");
            }
            KeyPair keyPair = jdkGenerator.generateKeyPair();
            KEYS.put(alias, keyPair);
            return keyPair;
        }
    }

    public static class RsaGenerator extends Generator {
        public RsaGenerator() {
            super("RSA", 2048);
        }
    }

    public static class EcGenerator extends Generator {
        public EcGenerator() {
            super("EC", 256);
        }
    }
}
