/*
 * Converts between raw bytes, UTF-8 text and Base64 with the JDK's basic encoder and decoder; each
 * decode overload ends in Base64.getDecoder(), and text goes through UTF-8 both ways, so
 * decodeToString(encode(s)) gives back s.
 */
package com.calrorel.commons.base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class EncodeServiceImpl implements EncodeService {

    @Override
    public String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Override
    public String encode(String str) {
        return encode(str.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public byte[] decodeToByteArray(byte[] decoded) throws IOException {
        return Base64.getDecoder().decode(decoded);
    }

    @Override
    public byte[] decodeToByteArray(Byte[] decoded) throws IOException {
        // Unboxes each Byte into a primitive array, then reuses the byte[] overload; a null
        // element throws NullPointerException while unboxing.
        byte[] bytes = new byte[decoded.length];
        for (int i = 0; i < decoded.length; i++) {
            bytes[i] = decoded[i];
        }
        return decodeToByteArray(bytes);
    }

    @Override
    public byte[] decodeToByteArray(String decoded) throws IOException {
        return Base64.getDecoder().decode(decoded);
    }

    @Override
    public String decodeToString(String decoded) throws IOException {
        return new String(decodeToByteArray(decoded), StandardCharsets.UTF_8);
    }

    @Override
    public String encodeFile(File file) throws Exception {
        // Reads the whole file into memory before encoding; a 3-byte file becomes 4 Base64
        // characters.
        return encode(Files.readAllBytes(file.toPath()));
    }
}
