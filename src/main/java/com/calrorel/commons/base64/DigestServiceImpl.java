/*
 * Hashes bytes or strings with SHA-1 or SHA-256 through the JDK MessageDigest and returns the
 * digest as lowercase hex. Every public method funnels into the private digest helper, and null
 * input yields null rather than an exception.
 */
package com.calrorel.commons.base64;

import java.security.MessageDigest;

public class DigestServiceImpl implements DigestService {

  @Override
  public String toSHA1(byte[] bytes) throws Exception {
    return digest(bytes, "SHA1");
  }

  @Override
  public String toSHA1(String value) throws Exception {
    if (value == null) {
      return null;
    }
    // getBytes() uses the platform default charset, so non-ASCII text can hash differently between
    // hosts.
    return digest(value.getBytes(), "SHA1");
  }

  @Override
  public String toSHA256(String value) throws Exception {
    if (value == null) {
      return null;
    }
    return digest(value.getBytes(), "SHA-256");
  }

  @Override
  public String toSHA256(byte[] bytes) throws Exception {
    return digest(bytes, "SHA-256");
  }

  private String digest(byte[] data, String algorithm) throws Exception {
    if (data == null) {
      return null;
    }
    MessageDigest md = MessageDigest.getInstance(algorithm);
    md.update(data);
    byte byteData[] = md.digest();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < byteData.length; i++) {
      // Adding 0x100 forces three hex digits so that substring(1) keeps a zero-padded pair; e.g.
      // byte 0x0a gives 0x10a, then "10a", then "0a".
      sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
    }
    return sb.toString();
  }
}
