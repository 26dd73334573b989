package com.selbevia.n30sdk;

/**
 * Both methods return an NFIQ score. NfiqRaw needs the image size and resolution passed in because
 * a raw scan carries none. NfiqFid needs a finger position instead.
 */
public interface Quality {

    /**
     * Returns the NFIQ quality of an fid.
     *
     * @param imgBuffer      the fid image to process
     * @param fingerPosition the finger position
     * @param format         the quality algorithm
     * @return NFIQ Score
     * @throws N30SdkException Throws N30SdkException if there is an error
     */
    int NfiqFid(Fid imgBuffer, int fingerPosition, QualityAlgorithm format) throws N30SdkException;


    /**
     * Returns the NFIQ quality of a raw scan.
     *
     * @param rawScan          the raw scan image to process
     * @param imgWidth         the width of the image
     * @param imgHeight        the height of the image
     * @param imgDPIHorizontal  The horizontal resolution of the image (in dots
     *                          per inch).
     * @param imgDPIVertical    The vertical resolution of the image (in dots per
     *                          inch).
     * @param format            the quality algorithm
     * @return NFIQ Score
     * @throws N30SdkException throws N30SdkException if there is an error
     */
    int NfiqRaw(byte[] rawScan, int imgWidth, int imgHeight, int imgDPIHorizontal, int imgDPIVertical, QualityAlgorithm format) throws N30SdkException;

    /**
     * Chooses which NFIQ implementation computes the score.
     */
    enum QualityAlgorithm {
        QUALITY_NFIQ_NIST,   //The NIST implementation of NFIQ.
        QUALITY_NFIQ_AWARE  //The Aware implementation of NFIQ.
    }
}
