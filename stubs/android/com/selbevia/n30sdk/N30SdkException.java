// Stand-in for the fingerprint SDK's native implementation (not to be had): the exception its
// methods declare.
package com.selbevia.n30sdk;

public class N30SdkException extends Exception {
    public N30SdkException(String message) {
        super(message);
    }
}
