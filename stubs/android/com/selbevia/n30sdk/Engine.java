// Stand-in for the fingerprint SDK's native implementation (not to be had): the matching engine.
package com.selbevia.n30sdk;

public interface Engine {
    /**
     * Compares two templates and gives their dissimilarity: 0 is the same finger, larger is less
     * alike. The stand-in (N30SdkGlobal.GetEngine) gives 0 when the two templates' data are equal
     * and Integer.MAX_VALUE otherwise.
     *
     * @param fmd1  the first template
     * @param view1 the view of the first template to compare
     * @param fmd2  the second template
     * @param view2 the view of the second template to compare
     * @return the dissimilarity score
     * @throws N30SdkException Throws N30SdkException on error
     */
    int Compare(Fmd fmd1, int view1, Fmd fmd2, int view2) throws N30SdkException;
}
