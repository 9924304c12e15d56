/*
 * Byte-level helpers for the command protocol. generateSafeCommand pads a command to 10 bytes and
 * appends 10 bytes of an HMAC-SHA1 taken over the padded command and token. divideArray cuts a
 * token into 18-byte chunks with a remaining-length prefix. interpretError maps a status byte to
 * an error name.
 */
package com.priledor.invers;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Tools class
 */
public class Tools {

    /**
     * Only the first byte is read. Values 1 to 6 map to names, any other value returns null, and
     * an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static String interpretError(byte[] error) {
        switch (error[0]) {
            case 1: return "TOKEN_ERROR_TIMEOUT";
            case 2: return "TOKEN_ERROR_TIME_WINDOW";
            case 3: return "TOKEN_ERROR_HMAC";
            case 4: return "TOKEN_ERROR_QNR";
            case 5: return "TOKEN_ERROR_FORMATTING";
            case 6: return "TOKEN_ERROR_ACCESS_LEVEL";
            default: return null;
        }
    }

    public static byte[] generateSafeCommand(byte[] cmd, byte[] token, byte[] hmacKey) {
        // cmd must be at most 10 bytes, because a longer one makes this size negative and throws
        // outside the try. The 4-byte output of Command gets 6 zero bytes after it.
        byte[] cmdExtended = new byte[10 - cmd.length];
        cmdExtended = ByteBuffer.allocate(10).put(cmd).put(cmdExtended).array();
        byte[] cmdExtendedCRC = ByteBuffer.allocate(cmdExtended.length + token.length).put(cmdExtended).put(token).array();
        byte[] result = null;
        try {
            byte[] hmac = hmacSha1(cmdExtendedCRC, hmacKey);
            // HMAC-SHA1 yields 20 bytes, and keeping the first 10 gives a 20-byte result. For
            // UNLOCK that is 0A, then nine zero bytes, then ten HMAC bytes.
            result = ByteBuffer.allocate(20).put(cmdExtended).put(Arrays.copyOfRange(hmac, 0, 10)).array();
        } catch(Exception ex) {
            // result stays null on failure
        }

        return result;
    }

    private static byte[] hmacSha1(byte[] value, byte[] key)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException {
        SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        return mac.doFinal(value);
    }

    public static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }

    public static List<byte[]> divideArray(byte[] input) {
        List<byte[]> output = new ArrayList<byte[]>();
        for (int i = 0; i < input.length; i += 18) {
            byte[] subArray = Arrays.copyOfRange(input, i, Math.min(input.length, i + 18));
            byte[] bSize = new byte[2];

            // The prefix counts the bytes from i to the end, low byte first. Subtraction binds
            // tighter than >>, so the high byte is (length - i) >> 8. For 40 input bytes the
            // chunks hold 18, 18 and 4 bytes, with prefixes 40, 22 and 4. Counts above 65535 wrap.
            bSize[0] = (byte) ((input.length - i) & 0xFF);
            bSize[1] = (byte) ((input.length - i >> 8) & 0xFF);

            byte[] bb = ByteBuffer.allocate(subArray.length + 2).put(bSize).order(ByteOrder.LITTLE_ENDIAN).put(subArray).array();
            output.add(bb);
        }
        return output;
    }

}
