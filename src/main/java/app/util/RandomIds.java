/*
 * Generates random identifiers from a shared SecureRandom. length counts random bits, not
 * characters: 130 bits give at most 26 base-32 digits, fewer when the leading digits are zero.
 */
package app.util;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RandomIds
{
    private static final SecureRandom random = new SecureRandom();

    public static String randomString(int length)
    {
        return new BigInteger(length, random).toString(32);
    }   
}
