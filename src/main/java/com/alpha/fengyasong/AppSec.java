/*
 * Holds the app's network endpoints and timeouts, plus the DES ciphers and MD5 digest used for
 * request tokens and decryption. initSec must succeed before getToken or any decrypt method runs,
 * because those use static ciphers that stay null until then. The first key builds both the
 * token-encrypting cipher and the general decipher; a second key builds the decipher for guwen
 * data.
 */
package com.alpha.fengyasong;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class AppSec
{
    public static final String ver = "1.9.6";
    private static String PASSWORD_ENC_SECRET = "PASSWORD_KEY_PLACEHOLDER";
    private static String GUWEN_ENC_SECRET = "GUWEN_KEY_PLACEHOLDER";
    public static String SECRET_KEY = "SECRET_KEY_PLACEHOLDER";
    public static final int CONN_TIME = 10;
    public static final int READ_TIME = 10;
    private static Cipher cipher;
    private static Cipher decipher;
    private static Cipher decGuwen;
    public static MessageDigest md;
    public static final String FYS_SITE = "http://api.poems.example:5396";
    public static final String APP_SITE = "http://app.poems.example:5396";
    public static final String WEB_SITE = "http://wap.poems-web.example:8500";
    /**
     * Set only after every cipher and the digest are built, so a failed initSec leaves it false
     * and the next call rebuilds everything.
     */
    private static boolean inited;

    public static boolean initSec()
    {
        if(inited) {
            return true;
        }
        try {
            DESKeySpec dks = new DESKeySpec(PASSWORD_ENC_SECRET.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(dks);

            String transform = "DES/ECB/PKCS5Padding";
            cipher = Cipher.getInstance(transform);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            decipher = Cipher.getInstance("DES");
            decipher.init(Cipher.DECRYPT_MODE, key);

            dks = new DESKeySpec(GUWEN_ENC_SECRET.getBytes("UTF-8"));
            key = keyFactory.generateSecret(dks);
            decGuwen = Cipher.getInstance("DES");
            decGuwen.init(Cipher.DECRYPT_MODE, key);

            md = MessageDigest.getInstance("MD5");
            inited = true;
            return true;
        } catch (Exception e) {}
        // Any failure lands here, for example an unavailable algorithm or a key shorter than eight
        // bytes, which DESKeySpec rejects.
        return false;
    }

    // Token: current time + "fys" + one random digit, DES-encrypted and Base64-encoded
    public static String getToken()
    {
        // Math.random returns a value in [0,1), so the digit is 0 to 9; for example, r = 0.73
        // gives 7, and the plain text becomes the millisecond time followed by fys7. If encryption
        // fails, the method returns the empty token.
        long currTime = System.currentTimeMillis();
        double r = Math.random();
        int random = (int)(r * 10.0D);

        String secret = String.valueOf(currTime) + "fys" + String.valueOf(random);
        String token = "";
        try
        {
            byte[] tmpDec = secret.getBytes("UTF-8");
            byte[] tmpEnc = cipher.doFinal(tmpDec);
            token = Base64.encodeToString(tmpEnc, Base64.NO_WRAP);
        }
        catch (Exception e) {}
        return token;
    }

    public static String desDecrypt(byte[] in)
    {
        byte[] tmpDec;
        try
        {
            // Any failure is logged and returns an empty string; a successful result is decoded
            // with the platform default charset.
            tmpDec = decipher.doFinal(in);
        }
        catch (Exception e)
        {
            Log.d("AppSec","exception:" + e.getMessage());
            return "";
        }
        return new String(tmpDec);
    }

    public static String desDecryptStr(String base64in)
    {
        byte[] tmpDec;
        try
        {
            // Input must be Base64 without line breaks; malformed Base64 throws inside the try and
            // also returns an empty string.
            byte[] tmpEnc = Base64.decode(base64in, Base64.NO_WRAP);
            tmpDec = decipher.doFinal(tmpEnc);
        }
        catch (Exception e)
        {
            Log.d("AppSec","exception:" + e.getMessage());
            return "";
        }
        return new String(tmpDec);
    }

    public static String guwenDecrypt(byte[] in)
    {
        byte[] tmpDec;
        try
        {
            // Works like desDecrypt, but uses the cipher built from the second key.
            tmpDec = decGuwen.doFinal(in);
        }
        catch (Exception e)
        {
            Log.d("AppSec","exception:" + e.getMessage());
            return "";
        }
        return new String(tmpDec);
    }
}
