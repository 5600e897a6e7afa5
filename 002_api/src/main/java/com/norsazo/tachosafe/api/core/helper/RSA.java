/*
 * Verifies a two-level certificate chain and SHA-1 signatures using raw RSA public-key operations.
 * A public checkCertificates method supplies a starting modulus and exponent. checkCertificate
 * opens memberStateCert with that key, checks the recovered block, takes the next key from it, and
 * then does the same to cardCert. The publicKey field carries the key between these steps. After a
 * true result it holds the key taken from cardCert, so checkSignature depends on a successful
 * chain check having run first on the same instance.
 */
package com.norsazo.tachosafe.api.core.helper;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;

public  class RSA {
    /**
     * Replaced at each chain step. After a false return it holds whichever key was loaded last.
     */
    private PublicKey publicKey;

    /**
     * Applies the current public key to data with no padding, which is plain modular
     * exponentiation. Callers then inspect the recovered bytes themselves.
     */
    private byte[] rsaEncrypt(byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(data);
    }

    /**
     * Each certificate needs at least 186 bytes: 128 signed bytes followed by 58 bytes used as
     * they are. modBytes and expBytes are overwritten in place with each extracted key, so they
     * must hold at least 128 and 8 bytes.
     */
    private boolean checkCertificate(byte[] expBytes, byte[] modBytes, byte[] memberStateCert, byte[] cardCert) throws NoSuchAlgorithmException, InvalidKeySpecException, GeneralSecurityException {
        BigInteger exponent = new BigInteger(1, expBytes);
        BigInteger modulus = new BigInteger(1, modBytes);
        RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        publicKey = keyFactory.generatePublic(publicKeySpec);

        byte[] decrypted = rsaEncrypt(java.util.Arrays.copyOf(memberStateCert, 128));

        // The mask matters because 0xBC as a signed byte is -68, so the unmasked byte would never
        // equal the int 0xBC. 0x6A is positive and needs no mask.
        if (decrypted[0] != 0x6A || (decrypted[127] & 0xFF) != 0xBC) {
            return false;
        }

        // Rebuilds the signed content from the 106 recovered bytes at indices 1 to 106 and the 58
        // bytes at certificate offsets 128 to 185, so 106 + 58 = 164.
        byte[] plainBlock = new byte[164];
        System.arraycopy(decrypted, 1, plainBlock, 0, 106);
        System.arraycopy(memberStateCert, 128, plainBlock, 106, 58);
        byte[] hashC = new byte[20];
        byte[] signedHash = new byte[20];
        // The recovered block splits into 1 header byte, 106 content bytes, 20 hash bytes at 107
        // to 126, and the trailer at 127, so 1 + 106 + 20 + 1 = 128.
        System.arraycopy(decrypted, 107, signedHash, 0, 20);

        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        messageDigest.update(plainBlock);
        hashC = messageDigest.digest();

        if (!java.util.Arrays.equals(signedHash, hashC)) {
            return false;
        }

        // The next key sits in the content at offsets 28 to 155 (modulus) and 156 to 163
        // (exponent), ending exactly at the block's 164 bytes.
        System.arraycopy(plainBlock, 28, modBytes, 0, 128);
        System.arraycopy(plainBlock, 156, expBytes, 0, 8);

        exponent = new BigInteger(1, expBytes);
        modulus = new BigInteger(1, modBytes);
        publicKeySpec = new RSAPublicKeySpec(modulus, exponent);
        publicKey = keyFactory.generatePublic(publicKeySpec);

        // The card certificate is opened with the key just taken from memberStateCert, which links
        // the two levels.
        decrypted = rsaEncrypt(java.util.Arrays.copyOf(cardCert, 128));

        if (decrypted[0] != 0x6A || (decrypted[127] & 0xFF) != 0xBC) {
            return false;
        }

        System.arraycopy(decrypted, 1, plainBlock, 0, 106);
        System.arraycopy(cardCert, 128, plainBlock, 106, 58);
        System.arraycopy(decrypted, 107, signedHash, 0, 20);

        // digest() resets the MessageDigest, so reusing it here hashes only the new block.
        messageDigest.update(plainBlock);
        hashC = messageDigest.digest();

        if (!java.util.Arrays.equals(signedHash, hashC)) {
            return false;
        }

        System.arraycopy(plainBlock, 28, modBytes, 0, 128);
        System.arraycopy(plainBlock, 156, expBytes, 0, 8);
        exponent = new BigInteger(1, expBytes);
        modulus = new BigInteger(1, modBytes);
        publicKeySpec = new RSAPublicKeySpec(modulus, exponent);
        // This last key stays in publicKey, where checkSignature uses it.
        publicKey = keyFactory.generatePublic(publicKeySpec);
        return true;
    }

    /**
     * Starts the chain from the fixed modulus and exponent below. Fresh arrays are parsed on each
     * call, so the in-place overwrites in checkCertificate don't carry over to the next call.
     */
    public boolean checkCertificates(byte[] memberStateCert, byte[] cardCert) throws IOException, GeneralSecurityException {

        GeneralHelper.hexStringToByteArray(
                "FD45432000FFFF01");
        byte[] modBytes = GeneralHelper.hexStringToByteArray(
                "E980763A444A95250A958782D1D54ACFC323D25F3946B816E92FCF9D32B42A2613D1A363B4E43532A026686329C89663CCC001F7278206B6AB65AD2871848A680F6A57D8FDA1D782C9B5812903EA5B66E2A9BE1D85BDD0FDAE76A46088D71A6176B1F6A98419100424DC56D0846AA3C84390D3517A0F1192DEDFF740924CDBA7");
        byte[] expBytes = GeneralHelper.hexStringToByteArray(
                "0000000000010001");
        return checkCertificate(expBytes, modBytes, memberStateCert, cardCert);
    }

    /**
     * Works like checkCertificates but starts the chain from a different modulus and exponent.
     */
    public boolean checkCertificates_Test(byte[] memberStateCert, byte[] cardCert) throws IOException, GeneralSecurityException {

        GeneralHelper.hexStringToByteArray(
                "FD45432000544B01");
        byte[] modBytes = GeneralHelper.hexStringToByteArray(
                "D12DE6A9A783D60607C79A969D3899E78FAA1C153348CB41C15A4CDC818CA673797090F1CBFFAA039916A5983279A133482F6EDE30E64B226B9FE52B1A25BA829242B5964E77F5E1CB0EFB5CE1D31A4C525220BAE1E808FA152C0082DE0C51F583E356E403E4E4673A1B866F2DC1C3D60A487798E1E09069EC0ED3B8D42143A1");
        byte[] expBytes = GeneralHelper.hexStringToByteArray(
                "4F587E37BC35F7FD");
        return checkCertificate(expBytes, modBytes, memberStateCert, cardCert);
    }

    /**
     * Returns true only when the signature, opened with the current publicKey, shows the expected
     * filler and prefix bytes and its last 20 bytes equal the SHA-1 hash of data. Any mismatch
     * returns false.
     */
    public boolean checkSignature(byte[] data, byte[] signature) throws GeneralSecurityException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
        messageDigest.update(data);

        byte[] hash = messageDigest.digest();
        byte[] crypt = rsaEncrypt(signature);
        // Expected layout: 00 01 at the start, FF filler at 2..91, 00 at 92, the SHA-1 DigestInfo
        // prefix at 93..107, then the 20-byte hash at 108..127.
        for (int i = 2; i < 92; i++) {
            // The cast is needed because bytes are signed: (byte) 0xFF is -1, while the int 0xFF
            // is 255.
            if (crypt[i] != (byte) 0xFF) {
                return false;
            }
        }
        if (crypt[0] == 0x00
                && crypt[1] == 0x01
                && crypt[92] == 0x00
                && crypt[93] == 0x30
                && crypt[94] == 0x21
                && crypt[95] == 0x30
                && crypt[96] == 0x09
                && crypt[97] == 0x06
                && crypt[98] == 0x05
                && crypt[99] == 0x2B
                && crypt[100] == 0x0E
                && crypt[101] == 0x03
                && crypt[102] == 0x02
                && crypt[103] == 0x1A
                && crypt[104] == 0x05
                && crypt[105] == 0x00
                && crypt[106] == 0x04
                && crypt[107] == 0x14) {

            // Compares the computed hash byte by byte with recovered bytes 108 to 127 and stops at
            // the first difference.
            for (int i = 0; i < 20; i++) {
                if (hash[i] != crypt[108 + i]) {
                    return false;

                }
            }
            return true;
        }
        return false;
    }
}
