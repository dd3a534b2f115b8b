package com.velnemex.sdk.common;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts downloaded blocks with javax.crypto.
 */
public class AES
{
    /**
     * Decrypts the first length bytes of data.
     * @param transformation For example "AES/CBC/PKCS5Padding".
     * @param iv The initial vector; null means an all-zero one.
     * @return The plain bytes.
     */
    public byte[] Decrypt(String transformation, SecretKeySpec key, byte[] data, int length, IvParameterSpec iv)
        throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance(transformation);
        if (iv == null)
        {
            // A null iv becomes zeros of the cipher's block size, which is 16 bytes for AES. Data
            // encrypted with an all-zero iv therefore decrypts without passing one.
            iv = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        }
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        // With a padding transformation, the result is shorter than length by the padding removed.
        return cipher.doFinal(data, 0, length);
    }
}
