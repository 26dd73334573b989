package com.selbevia.n30sdk;

/**
 * Converts images and templates into the SDK's Fid and Fmd types. A raw buffer carries no header,
 * so ImportRaw needs the width, height, both resolutions and bits per pixel from the caller.
 * ImportDPFid needs only a horizontal resolution, and ImportFid needs only a format. DP fids must
 * go through ImportDPFid, not ImportFid. Every method reports failure by throwing N30SdkException.
 */
public interface Importer {
    /**
     * Imports a raw image to an fid.
     *
     * @param imgBuffer           the image buffer to import
     * @param imgWidth            the width of the image
     * @param imgHeight           the height of the image
     * @param imgDPIHorizontal    The horizontal resolution of the image (in dots
     *                            per inch)
     * @param imgDPIVertical      The vertical resolution of the image (in dots per
     *                            inch)
     * @param imgBPP              The bits per pixel of the image
     * @param outputFormat        The output format for imported image
     * @param fingerPosition      The finger position
     * @param progressiveInterrupt Set to true to halt future processing
     * @return imported fid
     * @throws N30SdkException Throws N30SdkException on error
     */
    Fid ImportRaw(byte[] imgBuffer, int imgWidth, int imgHeight, int imgDPIHorizontal, int imgDPIVertical, int imgBPP, Fid.Format outputFormat, int fingerPosition, boolean progressiveInterrupt) throws N30SdkException;

    /**
     * Imports a DP fid to an fid.
     *
     * @param dpImage             the DP fid image to import
     * @param dpFormat            The format of the input DP image
     * @param inputDPIHorizontal  The horizontal resolution of the input image
     * @param progressiveInterrupt Set to true to halt future processing
     * @return imported fid
     * @throws N30SdkException Throws N30SdkException on error
     */
    Fid ImportDPFid(byte[] dpImage, Fid.Format dpFormat, int inputDPIHorizontal, boolean progressiveInterrupt) throws N30SdkException;

    /**
     * Imports an fid. For a DP fid to fid conversion use ImportDPFid.
     *
     * @param fid                 the source fid image to import
     * @param format              the fid format
     * @return imported fid
     * @throws N30SdkException Throws N30SdkException on error
     */
    Fid ImportFid(byte[] fid, Fid.Format format) throws N30SdkException;

    /**
     * Imports an fmd to another fmd format.
     *
     * @param fmd                 the source fmd to import
     * @param inputFormat         the format of the input fmd
     * @param outputFormat        the output format for the imported fmd
     * @return imported fmd
     * @throws N30SdkException Throws N30SdkException on error
     */
    Fmd ImportFmd(byte[] fmd, Fmd.Format inputFormat, Fmd.Format outputFormat) throws N30SdkException;

}
