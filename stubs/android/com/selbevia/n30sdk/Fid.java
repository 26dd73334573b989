// Stand-in for the fingerprint SDK's native implementation (not to be had): a finger image
// (FID). Importer names only its Format type; the app uses no image format, so none is listed.
package com.selbevia.n30sdk;

public interface Fid {
    enum Format {
    }
}
