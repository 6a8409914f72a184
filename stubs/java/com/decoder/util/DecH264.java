/*
 * Stand-in for com.decoder.util.DecH264, the H.264 decoder library that VideoRenderThread calls
 * when Socket_Player.decodeType is "SWTUTK". That library is a native vendor component that is
 * not part of this repository, so the app could neither compile nor run without it. This class
 * was written only from the calls in this repository and keeps only the members they use. It
 * hands the decoding to jcodec's pure-Java H264Decoder (org.jcodec:jcodec:0.2.5), so the path
 * runs on a JVM (Robolectric) with no native code.
 *
 * What the callers rely on:
 *   InitDecoder()    before the first frame; a new decoder, forgetting any SPS/PPS.
 *   UninitDecoder()  after the last frame; later DecoderNal calls fail until InitDecoder.
 *   DecoderNal(nal, len, info, out)
 *       nal[0..len) is Annex-B data (start code + NAL unit; several units may follow each other).
 *       SPS/PPS are kept between calls. When a picture comes out, info[2] = width and
 *       info[3] = height (the cropped, displayed size) and out holds the picture as RGB_565,
 *       2 bytes per pixel, rows packed, little-endian as Bitmap.copyPixelsFromBuffer expects.
 *       Without a picture info[2] = info[3] = 0. info[0] and info[1] are not touched.
 *       Returns the number of bytes written to out (> 0) for a picture, 0 for none (e.g. an SPS,
 *       a PPS or other non-slice data) and a negative value on an error (not initialised, bad
 *       arguments, undecodable data). The caller ignores the result and reads info[] only.
 *       If out is smaller than width*height*2, only the whole rows that fit are written.
 *
 * The decoder is one per process (the callers use static methods); the methods are synchronized.
 */
package com.decoder.util;

import java.nio.ByteBuffer;
import java.util.List;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.Picture;

public final class DecH264 {

    private static final int ERR_NOT_INITIALISED = -1;
    private static final int ERR_BAD_ARGUMENT = -2;
    private static final int ERR_DECODE = -3;

    private static H264Decoder decoder;
    /** Work planes for the decoder, sized from the latest SPS (whole macroblocks). */
    private static byte[][] planes;
    private static int planesWidth;
    private static int planesHeight;
    /** From the SPS VUI: true means full-range (JPEG) YCbCr, otherwise studio range 16..235. */
    private static boolean fullRange;

    private DecH264() {
    }

    public static synchronized int InitDecoder() {
        decoder = new H264Decoder();
        planes = null;
        planesWidth = 0;
        planesHeight = 0;
        fullRange = false;
        return 0;
    }

    public static synchronized int UninitDecoder() {
        decoder = null;
        planes = null;
        planesWidth = 0;
        planesHeight = 0;
        return 0;
    }

    public static synchronized int DecoderNal(byte[] nal, int len, int[] info, byte[] out) {
        if (info != null && info.length >= 4) {
            info[2] = 0;
            info[3] = 0;
        }
        if (decoder == null) {
            return ERR_NOT_INITIALISED;
        }
        if (nal == null || len <= 0 || len > nal.length) {
            return ERR_BAD_ARGUMENT;
        }
        ByteBuffer data = ByteBuffer.wrap(nal, 0, len);
        Picture pic;
        try {
            boolean hasSlice = false;
            List<ByteBuffer> units = H264Utils.splitFrame(data.duplicate());
            for (ByteBuffer unit : units) {
                if (!unit.hasRemaining()) {
                    continue;
                }
                ByteBuffer body = unit.duplicate();
                NALUnit header = NALUnit.read(body);
                if (header.type == NALUnitType.SPS) {
                    useSps(H264Utils.readSPS(body));
                } else if (header.type == NALUnitType.IDR_SLICE
                        || header.type == NALUnitType.NON_IDR_SLICE) {
                    hasSlice = true;
                }
            }
            if (!hasSlice) {
                // Hand parameter sets to the decoder; no picture can come out of them.
                decoder.decodeFrame(data, planes != null ? planes : new byte[3][0]);
                return 0;
            }
            if (planes == null) {
                // A slice before any SPS cannot be decoded.
                return ERR_DECODE;
            }
            pic = decoder.decodeFrame(data, planes);
        } catch (RuntimeException e) {
            return ERR_DECODE;
        }
        if (pic == null) {
            return 0;
        }
        int width = pic.getCroppedWidth();
        int height = pic.getCroppedHeight();
        if (width <= 0 || height <= 0) {
            return 0;
        }
        if (info != null && info.length >= 4) {
            info[2] = width;
            info[3] = height;
        }
        if (out == null) {
            return 0;
        }
        return toRgb565(pic, width, height, out);
    }

    private static void useSps(SeqParameterSet sps) {
        int w = (sps.picWidthInMbsMinus1 + 1) * 16;
        int h = (sps.picHeightInMapUnitsMinus1 + 1) * 16 * (sps.frameMbsOnlyFlag ? 1 : 2);
        if (planes == null || w != planesWidth || h != planesHeight) {
            planes = new byte[][] {new byte[w * h], new byte[(w / 2) * (h / 2)], new byte[(w / 2) * (h / 2)]};
            planesWidth = w;
            planesHeight = h;
        }
        fullRange = sps.vuiParams != null && sps.vuiParams.videoSignalTypePresentFlag
                && sps.vuiParams.videoFullRangeFlag;
    }

    /**
     * Converts the cropped picture (jcodec keeps samples as value-128 in signed bytes) to packed
     * RGB_565 and returns the number of bytes written.
     */
    private static int toRgb565(Picture pic, int width, int height, byte[] out) {
        int rows = Math.min(height, out.length / (width * 2));
        byte[] yPlane = pic.getPlaneData(0);
        int yStride = pic.getPlaneWidth(0);
        boolean colour = pic.getColor().nComp >= 3 && pic.getData().length >= 3;
        byte[] uPlane = colour ? pic.getPlaneData(1) : null;
        byte[] vPlane = colour ? pic.getPlaneData(2) : null;
        int cStride = colour ? pic.getPlaneWidth(1) : 0;
        int cShiftX = colour && pic.getPlaneWidth(1) < yStride ? 1 : 0;
        int cShiftY = colour && pic.getPlaneHeight(1) < pic.getPlaneHeight(0) ? 1 : 0;
        int x0 = pic.getStartX();
        int y0 = pic.getStartY();
        int o = 0;
        for (int row = 0; row < rows; row++) {
            int sy = y0 + row;
            for (int col = 0; col < width; col++) {
                int sx = x0 + col;
                int y = yPlane[sy * yStride + sx] + 128;
                int d = 0;
                int e = 0;
                if (colour) {
                    int ci = (sy >> cShiftY) * cStride + (sx >> cShiftX);
                    d = uPlane[ci];          // U - 128
                    e = vPlane[ci];          // V - 128
                }
                int r;
                int g;
                int b;
                if (fullRange) {
                    r = y + ((359 * e + 128) >> 8);
                    g = y - ((88 * d + 183 * e + 128) >> 8);
                    b = y + ((454 * d + 128) >> 8);
                } else {
                    int c = 298 * (y - 16) + 128;
                    r = (c + 409 * e) >> 8;
                    g = (c - 100 * d - 208 * e) >> 8;
                    b = (c + 516 * d) >> 8;
                }
                int px = (clamp(r) >> 3) << 11 | (clamp(g) >> 2) << 5 | (clamp(b) >> 3);
                out[o++] = (byte) px;
                out[o++] = (byte) (px >> 8);
            }
        }
        return o;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
