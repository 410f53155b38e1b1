/*
 * Holds the server base URL that request paths are appended to, and the signing key.
 */
package id.co.dranofen.chotapayment;

public class Appconfig {
    // the payment server; on this machine the stand-in in stubs/ answers here
    public static final String API_URL = "http://localhost:8089/";
    public static final String API_KEY = "chota-reseller-key";
}
