// Stand-in for the fingerprint SDK's native implementation (not to be had): a finger minutiae
// template (FMD), which here is only its bytes.
package com.selbevia.n30sdk;

public interface Fmd {
    /**
     * The template's bytes.
     */
    byte[] getData();

    enum Format {
        ANSI_378_2004
    }
}
