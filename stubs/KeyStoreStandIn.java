/*
 * Keys here are plain SecretKeySpec objects in a static map, so unlike the real AndroidKeyStore
 * their bytes can be read with getEncoded, and they last only as long as the JVM, since load and
 * store do nothing.
 */
package com.dorrelia.persona;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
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

/**
 * Stand-in for the phone's AndroidKeyStore: a JCA provider of that name with an in-memory key
 * store of secret keys and an AES key generator that takes KeyGenParameterSpec and keeps the new
 * key under the spec's alias.
 */
public final class KeyStoreStandIn extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  private KeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Stand-in for AndroidKeyStore");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null));
  }

  /** Adds the provider inside this sandbox, replacing one that another sandbox added. */
  public static void install() {
    Provider present = Security.getProvider("AndroidKeyStore");
    if (present != null && present.getClass() == KeyStoreStandIn.class) return;
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new KeyStoreStandIn());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private int size = 256;
    @Override protected void engineInit(SecureRandom random) { }
    @Override protected void engineInit(int size, SecureRandom random) { this.size = size; }
    /**
     * Only the alias and key size are taken from the spec; purposes, block modes and paddings are
     * not enforced, unlike the real store.
     */
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
      size = ((KeyGenParameterSpec) spec).getKeySize();
    }
    @Override protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[size / 8];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      if (alias != null) KEYS.put(alias, key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      SecretKey key = KEYS.get(alias);
      return key == null ? null : new KeyStore.SecretKeyEntry(key);
    }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, (SecretKey) key);
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { }
    @Override public void engineLoad(InputStream stream, char[] password) { }
  }
}
