/*
 * Returns the SHA-1 of a string as 40 lowercase hex digits.
 */
package web.fulltank.comm.utils;

import java.security.MessageDigest;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class Sha1Util {
		
	public static String sha1Hex(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		//get and update message digest
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
		// getBytes() uses the platform default charset, so non-ASCII text hashes in that encoding.
		messageDigest.update(text.getBytes());
		
		//generates hash
		byte[] digest = messageDigest.digest();
		
		//set digest to string
		StringBuffer stringDigest = new StringBuffer();
	    for (byte aDigest : digest) {
	        // Adding 0x100 forces three hex digits and dropping the first keeps two: byte 0x0a
	        // gives 266, "10a", then "0a".
	        stringDigest.append(Integer.toString((aDigest & 0xff) + 0x100, 16).substring(1));
	    }

	    return stringDigest.toString();
	}
}
