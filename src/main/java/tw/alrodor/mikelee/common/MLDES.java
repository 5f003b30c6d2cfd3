/*
 * Encrypts and decrypts with DES using a key taken from a string. encrypt turns text bytes into
 * DES ciphertext and then base64 text, and decrypt undoes those steps in reverse order. Each
 * cipher call rebuilds the key and cipher, so an instance holds only the key bytes. The hex
 * helpers stand apart from the cipher and convert between bytes or chars and lowercase hex.
 */
package tw.alrodor.mikelee.common;

import java.io.IOException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encrypt and decrypt methods
 */
public class MLDES {


    private byte[] desKey;

    /**
     * Constructor with arguments
     *
     * @param key
     */
    public MLDES(String key) {
        // The key is turned into bytes in the platform default charset. DESKeySpec reads the first
        // 8 bytes and throws InvalidKeyException if fewer exist.
        desKey = key.getBytes();
    }


    public byte[] desEncrypt(byte[] plainText) throws Exception {

        SecureRandom sr = new SecureRandom();

        DESKeySpec dks = new DESKeySpec(desKey);

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(dks);

        // The transformation names no mode or padding, leaving both to the provider default.
        // Encrypt and decrypt use the same string, so their outputs round-trip.
        Cipher cipher = Cipher.getInstance("DES");

        //use encrypt mode
        cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);

        return cipher.doFinal(plainText);

    }

    
    public byte[] desDecrypt(byte[] encryptText) throws Exception {

        SecureRandom sr = new SecureRandom();

        DESKeySpec dks = new DESKeySpec(desKey);

        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey securekey = keyFactory.generateSecret(dks);

        Cipher cipher = Cipher.getInstance("DES");

        //use decrypt mode
        cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
        return cipher.doFinal(encryptText);
    }

    /**
     * Encrypt by String
     * @param plainText
     * @return Encrypt String
     * @throws Exception
     */
    public String encrypt(String plainText) throws Exception {
    	// Text to bytes and back also use the default charset, so both sides must share it.
    	byte[] bResult = desEncrypt(plainText.getBytes());
    	return base64Encode(bResult);
    }
    
    public String decrypt(String cipherText) throws Exception {
    	byte[] bPlain = base64Decode(cipherText);
    	return new String(desDecrypt(bPlain));
    }
    
    /**
     * 加密以后的code由byte[]->base64String
     */
    public static String base64Encode(byte[] encryptArray){

    	// Null passes through as null; any other input goes to MLBase64.
    	if (encryptArray==null){
    		return null;
    	} else {
    		return MLBase64.encodeBytes(encryptArray);
    	}
    }
    
    /**
     * 解密时，把base64String->byte[]后，在进行解密。
     * @throws IOException 
     */
    public static byte[] base64Decode(String decryptString) throws IOException{

    	if (decryptString==null){
    		return null;
    	} else {
    		return MLBase64.decode(decryptString);
    	}
    }

    public String bin2hex(byte[] input) {
        String retVal = "";
        int ndata = input.length;
        for (int i=0; i < ndata; i++) {
            // Adding 0x100 forces three hex digits, so dropping the first keeps a leading zero:
            // byte 0x0A gives 266, then 10a, then 0a.
            retVal += Integer.toString( (input[i] & 0xff) + 0x100, 16).substring(1);
        }
        return retVal;
    }

    public byte[] hex2bin(String s) {
        int len = s.length()/2;
        int pos = 0;
        int i;
        byte[] arr = new byte[len];
        int cint;
        int hint;
        int lint;
        for (i=0; i<len; i++) {
            // Expects lowercase hex digits in pairs, high nibble first: 1f gives 16+15=31. An odd
            // trailing character is ignored because len is length/2.
            hint = ( "0123456789abcdef".indexOf(s.charAt(pos) ) & 0x0f) << 4;
            pos++;
            lint = ( "0123456789abcdef".indexOf(s.charAt(pos)) & 0x0f);
            cint = hint + lint;
            arr[i] = (byte) cint;
            pos++;
        }
        return arr;
    }
    public String hex2str(String s) {
        int len = s.length()/2;
        int pos = 0;
        int i;
        String arr = "";
        int cint;
        int hint;
        int lint;
        for (i=0; i<len; i++) {
            hint = ( "0123456789abcdef".indexOf(s.charAt(pos) ) & 0x0f) << 4;
            pos++;
            lint = ( "0123456789abcdef".indexOf(s.charAt(pos)) & 0x0f);
            cint = hint + lint;
            // Each pair becomes one char from 0 to 255, so 4142 gives AB.
            arr += (char) cint;
            pos++;
        }
        return arr;
    }

}
