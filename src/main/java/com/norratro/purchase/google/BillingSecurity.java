/*
 * Holds static billing check state that every request in the process shares: the Base64 public key
 * used to verify signed purchase data, and a set of random nonces. setPublicKey must run before
 * verifySignature is used with a real key. generateNonce records each nonce as it issues it, and
 * removeNonce drops it. verifySignature never throws and reports every failure as false after
 * logging it.
 */
package com.norratro.purchase.google;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashSet;

import com.norratro.utils.Base64Coder;
import com.norratro.utils.android.Logger;

public class BillingSecurity {
    private static String publicKey = "BASE64DEFAULTKEY";
    /**
     * Nonces that have been issued and not yet removed; because this is a set, a repeated value is
     * kept only once.
     */
    private static HashSet<Long> nonces = new HashSet<Long>();
    private static SecureRandom random = new SecureRandom();

    public static void setPublicKey(String key) {
    	publicKey = key;
    }

    public static long generateNonce() {
        long nonce = random.nextLong();
        nonces.add(nonce);
        return nonce;
    }

    public static void removeNonce(long nonce) {
        nonces.remove(nonce);
    }

    /**
     * Builds the RSA key from publicKey, feeds signedData's default-charset bytes to a SHA1withRSA
     * verifier, and checks them against the Base64-decoded signature. The result turns true only
     * when verify succeeds, and every exception path leaves it false.
     */
    public static boolean verifySignature(String signedData, String signature) {
    	boolean result = false;
        try {
            PublicKey key = generatePublicKey(publicKey);
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            if (!sig.verify(new Base64Coder().decode(signature))) {
                Logger.error("Signature verification failed.");
            } else {
            	result = true;
            }
        } catch (IllegalArgumentException e) {
            // This catch must stay before the RuntimeException catch, because
            // IllegalArgumentException is a subclass and Java rejects a catch that can never be
            // reached.
            Logger.error("IllegalArgumentException.");
        } catch (RuntimeException e) {
        	// This also catches the RuntimeException that generatePublicKey throws when RSA is
        	// unavailable, and any decoding error in the signature.
        	Logger.error("RuntimeException.");
        } catch (NoSuchAlgorithmException e) {
            Logger.error("NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Logger.error("Invalid key specification.");
        } catch (SignatureException e) {
            Logger.error("Signature exception.");
        }
        return result;
    }

    /**
     * Decodes the Base64 text into X.509 key bytes and builds an RSA public key. Checked
     * exceptions are rethrown as unchecked ones, so that verifySignature's catch blocks turn them
     * into false.
     */
    private static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            byte[] decodedKey = new Base64Coder().decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
        	Logger.error("Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }
}
