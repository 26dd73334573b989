package com.selbevia.n30sdk;

import java.util.List;

/**
 * A List of Reader, filled by GetReaders with connected readers.
 */
public interface ReaderCollection extends List<Reader> {
    /**
     * Populate the collection with the readers currently connected to the system.
     *
     * @throws N30SdkException throws N30SdkException if there is an error
     */
    void GetReaders() throws N30SdkException;
}
