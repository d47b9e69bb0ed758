package kd.fi.aef.common.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex MD5 digests.
 */
public class MD5 {

    /** MD5 of the buffer's remaining bytes (the buffer is read to its end). */
    public static String getMD5(ByteBuffer buffer) {
        MessageDigest md = md5();
        // This consumes the buffer: its position ends at the limit, so a caller must rewind it
        // before reading it again.
        md.update(buffer);
        return hex(md.digest());
    }

    /** MD5 of the UTF-8 bytes of the text. */
    public static String digest(String text) {
        return hex(md5().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The FPY request sign: the plain MD5 of the text, as digest. */
    public static String md5crypt(String text) {
        return digest(text);
    }

    private static MessageDigest md5() {
        try {
            // MD5 is a required algorithm of every Java platform, so this exception is not
            // expected.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Character.forDigit gives lower-case a-f, two characters per byte, so a 16-byte
            // digest becomes 32 characters.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
