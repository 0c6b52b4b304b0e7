/*
 * Decrypts Base64 text with an RSA public key rebuilt from a fixed modulus and exponent, and
 * decodes the result as UTF-8. Ciphertext longer than one block is split, each block is decrypted
 * on its own, and the plaintext pieces are joined in order.
 */
package cn.drabedex.hi.allposviphelper;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RSAEncryption {

	public static void main(String[] args)throws Exception {
		
	}	
	
	/**
	 * Built once by the static block and left null if that fails, since the exception is
	 * swallowed; dencryptByPublicKey builds its own key instead of using it.
	 */
	private static PublicKey PUBLIC_KEY=null;
	
	private static final int MAX_ENCRYPT_BLOCK = 53;

	/**
	 * Ciphertext block size used to split the input in dencrypt; it must match the key's RSA block
	 * length or the blocks will not line up.
	 */
	private static final int MAX_DENCRYPT_BLOCK = 64;
	
	private static final String MODULUS="11040719357271478824398514276118303822800256342730591482108489282644289960399715683626786183804384253136236971694273846833292094700664284955520114025576157";

	private static final String PUBLIC_EXPONENT="65537";

	private static final String ALGORITHM="RSA";
	static {
		 RSAPublicKey publicKey;
		 try {
	        publicKey = (RSAPublicKey) getPublicKey(MODULUS,PUBLIC_EXPONENT);
	        PUBLIC_KEY=publicKey;
		 }catch(Exception ex){
		 }
	}
	
	
	//使用公钥dencrypt
	public static String dencryptByPublicKey(String miStr)throws Exception {
		RSAPublicKey publicKey;
		publicKey = (RSAPublicKey) getPublicKey(MODULUS,PUBLIC_EXPONENT);
		return dencrypt(miStr, publicKey);
	}

	
    //解密
    public static String dencrypt(String miStr, Key key) throws Exception {
    	String RSAC="RSA/ECB/PKCS1Padding";
        Cipher cipher = Cipher.getInstance(RSAC);
        cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] encryptedData = android.util.Base64.decode(miStr, android.util.Base64.DEFAULT);
        int inputLen = encryptedData.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offSet = 0;
        byte[] cache;
        int i = 0;
        // 对数据分段解密
        while (inputLen - offSet > 0) {
            if (inputLen - offSet > MAX_DENCRYPT_BLOCK) {
                cache = cipher.doFinal(encryptedData, offSet,MAX_DENCRYPT_BLOCK);
            } else {
                cache = cipher.doFinal(encryptedData, offSet, inputLen - offSet);
            }
            out.write(cache, 0, cache.length);
            i++;
            offSet = i * MAX_DENCRYPT_BLOCK;
        }
        byte[] decryptedData = out.toByteArray();
        out.close();
        return new String(decryptedData, "utf-8");
    }

    public static String getKeyString(Key key) throws Exception {
        byte[] keyBytes = key.getEncoded();
        // DEFAULT flags break the Base64 text into lines.
        return android.util.Base64.encodeToString(keyBytes, android.util.Base64.DEFAULT);}


    //根据模数和指数还原公钥
    public static PublicKey getPublicKey(String modulus, String publicExponent) throws Exception {
        // Both strings are read as decimal numbers; a non-numeric value throws
        // NumberFormatException.
        BigInteger bigIntegerModulus = new BigInteger(modulus);
        BigInteger bigIntegerPublicExponent = new BigInteger(publicExponent);
        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(bigIntegerModulus, bigIntegerPublicExponent);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(rsaPublicKeySpec);
    }


}
