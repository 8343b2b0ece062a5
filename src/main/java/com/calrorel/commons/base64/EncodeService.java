/*
 * Declares encoding of bytes, strings and whole files into strings, and decoding back to bytes or
 * a string from primitive arrays, boxed arrays or strings.
 */
package com.calrorel.commons.base64;

import java.io.File;
import java.io.IOException;

public interface EncodeService {


    String encode(byte[] bytes);

    String encode(String str);

    byte[] decodeToByteArray(byte[] decoded) throws IOException;

    byte[] decodeToByteArray(Byte[] decoded) throws IOException;

    byte[] decodeToByteArray(String decoded) throws IOException;

    String decodeToString(String decoded) throws IOException ;

    String encodeFile(File file) throws Exception;
}
