/*
 * Declares SHA-1 and SHA-256 hashing of byte arrays or strings into text.
 */
package com.calrorel.commons.base64;

public interface DigestService {

  String toSHA1(byte[] bytes) throws Exception;

  String toSHA256(byte[] bytes) throws Exception;

  String toSHA1(String value) throws Exception;

  String toSHA256(String value) throws Exception;
}
