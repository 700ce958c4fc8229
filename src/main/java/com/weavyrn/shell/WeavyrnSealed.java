/*
 * Provides the crypto for a sealed request and answer exchange. A 26-character base32 secret is
 * decoded and stretched by HKDF into an AES-256 key. Messages are sealed with AES-GCM under a
 * caller-supplied 12-byte nonce and an AAD string naming the message kind and id, and the result
 * travels as a two-field JSON envelope of Base64 text. A second path replaces the secret with an
 * ECDH agreement between two ephemeral P-256 keys, which deviceKey stretches through HKDF together
 * with a token, an invite id and both public keys. Every failure surfaces as SealedException, and
 * the one piece of shared state is a SecureRandom.
 */
package com.weavyrn.shell;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Sealing primitives shared by both ends of the phone link: HKDF-SHA256 key derivation, AES-256-GCM
 * sealing with a 128-bit tag and 12-byte nonces, the JSON envelope {"n","c"} that carries a sealed
 * message, and EC P-256 (ECDH, X.509-encoded public keys) ephemeral key agreement.
 */
public final class WeavyrnSealed {
  /**
   * One generator serves both nonces and EC key generation; SecureRandom may be shared across
   * threads.
   */
  private static final SecureRandom RANDOM = new SecureRandom();
  /**
   * Lower-case letters are absent, so indexOf rejects them; a character's index is its 5-bit
   * value.
   */
  private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

  private WeavyrnSealed() { }

  /**
   * Wraps every failure, library exceptions included, so callers catch a single checked type.
   */
  public static final class SealedException extends Exception {
    public SealedException(String message) { super(message); }
    public SealedException(String message, Throwable cause) { super(message, cause); }
  }

  /**
   * Used for the fixed labels and AAD strings; a character outside ASCII becomes '?', so both ends
   * must build these strings from the same text.
   */
  public static byte[] ascii(String value) {
    return value.getBytes(StandardCharsets.US_ASCII);
  }

  /** HKDF-SHA256 (RFC 5869): extract with the salt, then expand the info to length bytes. */
  public static byte[] hkdf(byte[] input, byte[] salt, byte[] info, int length) throws GeneralSecurityException {
    // Extract step: HMAC keyed with the salt over the input gives the pseudorandom key, which then
    // rekeys the same Mac for the expand step.
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(salt, "HmacSHA256"));
    mac.init(new SecretKeySpec(mac.doFinal(input), "HmacSHA256"));
    byte[] out = new byte[length], block = new byte[0];
    // Expand step: block i is HMAC(previous block, info, i), with an empty previous block for i =
    // 1, and each 32-byte block is copied until length bytes are filled; length 40 takes all of
    // block 1 and the first 8 bytes of block 2.
    for (int done = 0, i = 1; done < length; i++) {
      mac.update(block);
      mac.update(info);
      // The block counter goes in as a single byte, starting at 1.
      mac.update((byte) i);
      block = mac.doFinal();
      System.arraycopy(block, 0, out, done, Math.min(block.length, length - done));
      done += block.length;
    }
    return out;
  }

  /** Exactly 26 upper-case base32 characters: 128 bits of secret and two spare bits that must be zero. */
  public static byte[] secretFromCanonical(String text) throws SealedException {
    // 26 characters of 5 bits each give 130 bits: 16 whole bytes plus 2 bits left over.
    if (text == null || text.length() != 26) throw new SealedException("the secret must be 26 characters");
    byte[] out = new byte[16];
    int bits = 0, buffer = 0, count = 0;
    for (int i = 0; i < 26; i++) {
      int value = BASE32.indexOf(text.charAt(i));
      if (value < 0) throw new SealedException("the secret has a character outside base32");
      // buffer holds the bits not yet emitted; after the mask it stays below 2^bits, so shifting
      // in 5 more never overflows.
      buffer = buffer << 5 | value;
      bits += 5;
      if (bits >= 8) {
        bits -= 8;
        // The top 8 pending bits form the next byte; 26 characters emit exactly 16 bytes, so count
        // stays inside out.
        out[count++] = (byte) (buffer >> bits);
        buffer &= (1 << bits) - 1;
      }
    }
    // The leftover 2 bits are the low bits of the last character, so its value must be divisible
    // by 4: 'A' (0) passes, 'B' (1) fails.
    if (buffer != 0) throw new SealedException("the secret's spare bits are not zero");
    return out;
  }

  public static byte[] pairKey(byte[] secret) throws SealedException {
    try {
      // Fixed salt and info labels turn the 16-byte secret into a 32-byte AES-256 key; the same
      // secret always yields the same key.
      return hkdf(secret, ascii("weavyrn-mobile-pairing-v1"), ascii("weavyrn-persona-secret-v1"), 32);
    } catch (GeneralSecurityException ex) {
      throw new SealedException("key derivation failed", ex);
    }
  }

  /**
   * GCM must never reuse a nonce under one key; a fresh random 12-byte value per message is how
   * callers get one.
   */
  public static byte[] randomNonce() {
    byte[] nonce = new byte[12];
    RANDOM.nextBytes(nonce);
    return nonce;
  }

  public static byte[] seal(byte[] key, byte[] nonce, byte[] aad, byte[] plaintext) throws SealedException {
    return gcm(Cipher.ENCRYPT_MODE, key, nonce, aad, plaintext);
  }

  public static byte[] open(byte[] key, byte[] nonce, byte[] aad, byte[] ciphertext) throws SealedException {
    return gcm(Cipher.DECRYPT_MODE, key, nonce, aad, ciphertext);
  }

  /**
   * Sealing appends the 128-bit tag, so the output is 16 bytes longer than the plaintext; opening
   * checks that tag against key, nonce and AAD, and any mismatch fails. RuntimeException is caught
   * too, so a null argument also reaches the caller as SealedException.
   */
  private static byte[] gcm(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] input) throws SealedException {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
      cipher.updateAAD(aad);
      return cipher.doFinal(input);
    } catch (GeneralSecurityException | RuntimeException ex) {
      throw new SealedException(mode == Cipher.ENCRYPT_MODE ? "sealing failed" : "the message could not be opened", ex);
    }
  }

  /**
   * The kind and id are bound into the tag, so a request sealed for one kind or id will not open
   * under another; its label differs from answerAad's, so a request never opens as an answer.
   */
  public static byte[] requestAad(String kind, String id) {
    return ascii("weavyrn-sealed-request-v1|" + kind + "|" + id);
  }

  /** Bound to the request's nonce, so an answer only opens for the request it answers. */
  public static byte[] answerAad(String kind, String id, byte[] requestNonce) {
    // Hex keeps the AAD ASCII; a 12-byte nonce adds 24 characters.
    return ascii("weavyrn-sealed-answer-v1|" + kind + "|" + id + "|" + toHex(requestNonce));
  }

  /**
   * Standard Base64 output contains no quote or backslash, so the JSON needs no escaping.
   */
  public static String envelope(byte[] nonce, byte[] sealed) {
    Base64.Encoder base64 = Base64.getEncoder();
    return "{\"n\":\"" + base64.encodeToString(nonce) + "\",\"c\":\"" + base64.encodeToString(sealed) + "\"}";
  }

  public static byte[] envelopeNonce(String n) throws SealedException {
    // Decoding is shared with envelopeCiphertext; "AAAA" decodes to only 3 bytes and is refused.
    byte[] nonce = envelopeCiphertext(n);
    if (nonce.length != 12) throw new SealedException("the nonce must be 12 bytes");
    return nonce;
  }

  public static byte[] envelopeCiphertext(String c) throws SealedException {
    try {
      // A null input throws NullPointerException and a non-Base64 character throws
      // IllegalArgumentException; both become SealedException.
      return Base64.getDecoder().decode(c);
    } catch (IllegalArgumentException | NullPointerException ex) {
      throw new SealedException("bad base64", ex);
    }
  }

  /** A JSON string literal. */
  public static String quote(String value) {
    // Escapes the quote, the backslash, control characters and U+2028/U+2029, so k" becomes "k\""
    // with its surrounding quotes; everything else, non-ASCII included, passes through unchanged.
    StringBuilder out = new StringBuilder("\"");
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '"' || c == '\\') out.append('\\').append(c);
      else if (c < 0x20 || c == '\u2028' || c == '\u2029') out.append(String.format("\\u%04x", (int) c));
      else out.append(c);
    }
    return out.append('"').toString();
  }

  public static String toHex(byte[] value) {
    StringBuilder out = new StringBuilder();
    // Masking with 255 drops the sign, so byte -1 prints as ff; output is lower case, two
    // characters per byte.
    for (byte b : value) out.append(String.format("%02x", b & 255));
    return out.toString();
  }

  public static byte[] fromHex(String hex) {
    byte[] out = new byte[hex.length() / 2];
    // Each pair of characters becomes one byte; parseInt accepts either case, and a non-hex pair
    // throws NumberFormatException.
    for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return out;
  }

  /**
   * Holds one P-256 pair: the public half as its X.509 encoding for sending, and the private half,
   * which only agree in this class reads.
   */
  public static final class EphemeralKey {
    public final byte[] publicKey;
    private final PrivateKey privateKey;
    EphemeralKey(KeyPair pair) {
      publicKey = pair.getPublic().getEncoded();
      privateKey = pair.getPrivate();
    }
    public String publicKeyBase64() { return Base64.getEncoder().encodeToString(publicKey); }
  }

  public static EphemeralKey newEphemeralKey() throws SealedException {
    try {
      // secp256r1 is P-256; each call makes a new pair.
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
      return new EphemeralKey(generator.generateKeyPair());
    } catch (GeneralSecurityException ex) {
      throw new SealedException("key generation failed", ex);
    }
  }

  /** Returns the X.509 encoding after checking that it is a valid EC public key. */
  public static byte[] publicKeyFromBase64(String text) throws SealedException {
    try {
      byte[] encoded = Base64.getDecoder().decode(text);
      // The key is parsed only to validate it; the caller gets the encoded bytes, which agree and
      // deviceKey take later.
      KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
      return encoded;
    } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException ex) {
      throw new SealedException("not a valid public key", ex);
    }
  }

  public static byte[] agree(EphemeralKey key, byte[] peerPublic) throws SealedException {
    try {
      KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
      agreement.init(key.privateKey);
      // The peer's bytes are parsed again here. With P-256 the secret is 32 bytes, and both sides
      // get the same value from their own private key and the other's public key.
      agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(peerPublic)), true);
      return agreement.generateSecret();
    } catch (GeneralSecurityException | RuntimeException ex) {
      throw new SealedException("key agreement failed", ex);
    }
  }

  /** Binds the shared secret to the token, the invite and both public keys. */
  public static byte[] deviceKey(byte[] shared, String token, String inviteId, byte[] phonePublic, byte[] peerPublic)
      throws SealedException {
    try {
      // The invite id goes into the salt and the token and both keys into the info, so a change to
      // any of them gives an unrelated key. quote keeps a '|' inside the token from shifting the
      // fields, and phonePublic must come first on both sides or the keys differ.
      return hkdf(shared, ascii("weavyrn-device-key-v1|" + inviteId),
          ascii("weavyrn-device|" + quote(token) + "|" + toHex(phonePublic) + "|" + toHex(peerPublic)), 32);
    } catch (GeneralSecurityException ex) {
      throw new SealedException("key derivation failed", ex);
    }
  }
}
