/*
 * Loads the public key from the checksum.pub resource beside the class once, then uses it to
 * decrypt Base64 checksums back to their hex text; toHex formats a computed digest the same way,
 * so the two strings can be compared.
 */
package com.mimerel.desk.downloader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Reads the download checksums: a jar's MD5 in hex, RSA-encrypted with the back end's private key,
 * then Base64-encoded.
 */
public class Crypto {

  private final PublicKey publicKey;

  private final Cipher cipher;

  public Crypto() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, IOException {
    try (InputStream in = Crypto.class.getResourceAsStream("checksum.pub")) {
      // The MIME decoder skips line breaks inside the key resource.
      byte[] key = Base64.getMimeDecoder().decode(in.readAllBytes());
      publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
    }
    cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
  }

  /**
   * Synchronized because the single Cipher is shared and keeps state between init and doFinal.
   */
  public synchronized String decrypt(String checksum) throws IOException {
    try {
      // Initialised again on each call, so a failed doFinal leaves nothing behind for the next
      // one.
      cipher.init(Cipher.DECRYPT_MODE, publicKey);
      return new String(cipher.doFinal(Base64.getMimeDecoder().decode(checksum.trim())), StandardCharsets.US_ASCII);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new IOException("Invalid checksum", e);
    }
  }

  public static String toHex(byte[] bytes) {
    StringBuilder hex = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // Negative bytes print as unsigned, so (byte) -1 gives "ff", and every byte gives exactly
      // two lowercase digits.
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }
}
