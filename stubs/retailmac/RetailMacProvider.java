/*
 * Stand-in for the provider that offers Mac "DES9797Alg3" (ISO 9797-1 MAC algorithm 3, the retail MAC), which
 * CryptoEngine.calculateRetailMac asks for. It hands on to Bouncy Castle's implementation of that algorithm.
 */
package retailmac;

import java.security.Provider;

/**
 * Provider that registers Mac "DES9797Alg3" and nothing else.
 */
public class RetailMacProvider extends Provider {
    /**
     * Creates the provider.
     */
    public RetailMacProvider() {
        super("RetailMac", "1.0", "Mac DES9797Alg3 through Bouncy Castle");
        put("Mac.DES9797Alg3", "org.bouncycastle.jcajce.provider.symmetric.DES$DES9797Alg3");
    }
}
