/*
 * Contract for transforming a byte array under an integer mode, possibly throwing
 * GeneralSecurityException.
 */
package app.crypto;

import java.security.GeneralSecurityException;

public interface CryptoOperation {
    byte[] transform(int mode, byte[] data) throws GeneralSecurityException;
}
