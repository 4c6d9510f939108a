/*
 * Encodes bytes with java.util.Base64's basic encoder: the standard alphabet with padding and no
 * line breaks.
 */
package com.calvotor.sgn.appmodulekit.iap.billing.util;

/**
 * Base64 for the receipts that IAPHandler hands to the game.
 */
public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
