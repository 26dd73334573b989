// Stand-in for the fingerprint SDK's native implementation (not to be had): a fingerprint reader,
// named by ReaderCollection. The app calls none of its members.
package com.selbevia.n30sdk;

public interface Reader {
}
