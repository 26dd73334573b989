// Stand-in for the fingerprint SDK's native implementation (not to be had): the SDK's entry
// points. Templates are kept as their bytes, and two templates match when their bytes are equal.
package com.selbevia.n30sdk;

import java.util.Arrays;

public final class N30SdkGlobal {
    private static final Importer IMPORTER = new ByteImporter();
    private static final Engine ENGINE = new EqualDataEngine();

    private N30SdkGlobal() {
    }

    public static Importer GetImporter() {
        return IMPORTER;
    }

    public static Engine GetEngine() {
        return ENGINE;
    }

    private static final class ByteFmd implements Fmd {
        private final byte[] data;

        ByteFmd(byte[] data) {
            this.data = data.clone();
        }

        @Override
        public byte[] getData() {
            return data.clone();
        }
    }

    /** Only ImportFmd is had: it wraps the template bytes as they are. */
    private static final class ByteImporter implements Importer {
        @Override
        public Fid ImportRaw(byte[] imgBuffer, int imgWidth, int imgHeight, int imgDPIHorizontal, int imgDPIVertical, int imgBPP, Fid.Format outputFormat, int fingerPosition, boolean progressiveInterrupt) throws N30SdkException {
            throw new N30SdkException("ImportRaw is not in the stand-in");
        }

        @Override
        public Fid ImportDPFid(byte[] dpImage, Fid.Format dpFormat, int inputDPIHorizontal, boolean progressiveInterrupt) throws N30SdkException {
            throw new N30SdkException("ImportDPFid is not in the stand-in");
        }

        @Override
        public Fid ImportFid(byte[] fid, Fid.Format format) throws N30SdkException {
            throw new N30SdkException("ImportFid is not in the stand-in");
        }

        @Override
        public Fmd ImportFmd(byte[] fmd, Fmd.Format inputFormat, Fmd.Format outputFormat) throws N30SdkException {
            if (fmd == null) {
                throw new N30SdkException("no template");
            }
            return new ByteFmd(fmd);
        }
    }

    private static final class EqualDataEngine implements Engine {
        @Override
        public int Compare(Fmd fmd1, int view1, Fmd fmd2, int view2) throws N30SdkException {
            if (fmd1 == null || fmd2 == null) {
                throw new N30SdkException("no template to compare");
            }
            return Arrays.equals(fmd1.getData(), fmd2.getData()) ? 0 : Integer.MAX_VALUE;
        }
    }
}
