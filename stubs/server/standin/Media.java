package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * The pictures and sound the camera stand-in makes itself: JPEG frames drawn into a BufferedImage
 * (a frame counter and the camera clock in seven-segment digits, so no font is needed), a PCM
 * tone, thumbnails, and MJPEG AVI files for recordings.
 */
final class Media {
    static final int SAMPLE_RATE = 8000;
    private static final int TONE_HZ = 440;
    private static final int TONE_AMPLITUDE = 6000;
    /** Segment bits a..g (top, top right, bottom right, bottom, bottom left, top left, middle). */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};

    private Media() {
    }

    /** One picture of the scene: colours and a bar that move with the counter, the counter, the clock, a REC dot. */
    static BufferedImage scene(int width, int height, long counter, LocalDateTime clock, boolean recording) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            float hue = (counter % 100) / 100f;
            for (int y = 0; y < height; y++) {
                g.setColor(Color.getHSBColor(hue + y / (float) height / 3f, 0.6f, 0.35f + 0.4f * y / height));
                g.drawLine(0, y, width, y);
            }
            int barWidth = Math.max(4, width / 10);
            g.setColor(Color.WHITE);
            g.fillRect((int) (counter * 7 % (width + barWidth)) - barWidth, height - height / 8, barWidth, height / 16);
            g.setColor(new Color(255, 255, 200));
            drawDigits(g, Long.toString(counter), width / 16, height / 6, height / 3);
            drawDigits(g, String.format("%02d:%02d:%02d", clock.getHour(), clock.getMinute(), clock.getSecond()),
                    width / 16, height * 5 / 8, height / 8);
            if (recording) {
                g.setColor(Color.RED);
                int d = height / 10;
                g.fillOval(width - 2 * d, d / 2, d, d);
            }
        } finally {
            g.dispose();
        }
        return image;
    }

    /** Draws digits, ':' and '-' as seven-segment shapes of height h from (x, y). */
    static void drawDigits(Graphics2D g, String text, int x, int y, int h) {
        int w = h / 2;
        int t = Math.max(2, h / 10);
        int half = h / 2;
        for (char ch : text.toCharArray()) {
            if (ch == ':') {
                g.fillRect(x, y + h / 3 - t / 2, t, t);
                g.fillRect(x, y + 2 * h / 3 - t / 2, t, t);
                x += 3 * t;
                continue;
            }
            int m = ch == '-' ? 0x40 : (ch >= '0' && ch <= '9') ? SEGMENTS[ch - '0'] : 0;
            if ((m & 0x01) != 0) g.fillRect(x, y, w, t);
            if ((m & 0x02) != 0) g.fillRect(x + w - t, y, t, half);
            if ((m & 0x04) != 0) g.fillRect(x + w - t, y + half, t, half);
            if ((m & 0x08) != 0) g.fillRect(x, y + h - t, w, t);
            if ((m & 0x10) != 0) g.fillRect(x, y + half, t, half);
            if ((m & 0x20) != 0) g.fillRect(x, y, t, half);
            if ((m & 0x40) != 0) g.fillRect(x, y + half - t / 2, w, t);
            x += w + 2 * t;
        }
    }

    /** Encodes an image as a baseline JPEG with ImageIO. */
    static byte[] jpeg(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(image, "jpg", out)) {
                throw new IllegalStateException("no JPEG writer");
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A scene encoded as JPEG. */
    static byte[] sceneJpeg(int width, int height, long counter, LocalDateTime clock, boolean recording) {
        return jpeg(scene(width, height, counter, clock, recording));
    }

    /** count samples of a continuous sine tone starting at sample index first: 16-bit little-endian mono PCM. */
    static byte[] tone(long first, int count) {
        byte[] pcm = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            double t = (first + i) / (double) SAMPLE_RATE;
            short s = (short) Math.round(TONE_AMPLITUDE * Math.sin(2 * Math.PI * TONE_HZ * t));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /**
     * A 160x120 JPEG thumbnail of a file: its first JPEG picture scaled down (a JPG, or the first
     * frame of an MJPEG AVI), or a grey card with the file's number when it holds none.
     */
    static byte[] thumbnail(String name, byte[] data) {
        BufferedImage thumb = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        try {
            BufferedImage source = firstJpeg(data);
            if (source != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(source, 0, 0, 160, 120, null);
            } else {
                g.setColor(Color.DARK_GRAY);
                g.fillRect(0, 0, 160, 120);
                g.setColor(Color.LIGHT_GRAY);
                drawDigits(g, name.replaceAll("[^0-9]", ""), 10, 40, 40);
            }
        } finally {
            g.dispose();
        }
        return jpeg(thumb);
    }

    /** Decodes the first JPEG (FF D8 FF ...) found in data, or null. */
    private static BufferedImage firstJpeg(byte[] data) {
        for (int i = 0; i + 2 < data.length; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8 && (data[i + 2] & 0xFF) == 0xFF) {
                try {
                    return ImageIO.read(new ByteArrayInputStream(data, i, data.length - i));
                } catch (IOException | RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /** An MJPEG AVI (RIFF, one video stream, idx1 index) holding the given JPEG frames. */
    static byte[] avi(List<byte[]> frames, int width, int height, int fps) {
        int maxFrame = 0;
        ByteArrayOutputStream movi = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        int offset = 4; // offsets in idx1 count from the 'movi' fourcc
        for (byte[] frame : frames) {
            maxFrame = Math.max(maxFrame, frame.length);
            fourcc(index, "00dc");
            le32(index, 0x10); // AVIIF_KEYFRAME
            le32(index, offset);
            le32(index, frame.length);
            fourcc(movi, "00dc");
            le32(movi, frame.length);
            movi.writeBytes(frame);
            if (frame.length % 2 != 0) movi.write(0);
            offset += 8 + frame.length + frame.length % 2;
        }

        ByteArrayOutputStream avih = new ByteArrayOutputStream();
        le32(avih, 1_000_000 / fps);         // microseconds per frame
        le32(avih, maxFrame * fps);          // max bytes per second
        le32(avih, 0);                       // padding granularity
        le32(avih, 0x10);                    // AVIF_HASINDEX
        le32(avih, frames.size());           // total frames
        le32(avih, 0);                       // initial frames
        le32(avih, 1);                       // streams
        le32(avih, maxFrame);                // suggested buffer size
        le32(avih, width);
        le32(avih, height);
        for (int i = 0; i < 4; i++) le32(avih, 0);

        ByteArrayOutputStream strh = new ByteArrayOutputStream();
        fourcc(strh, "vids");
        fourcc(strh, "MJPG");
        le32(strh, 0);                       // flags
        le32(strh, 0);                       // priority, language
        le32(strh, 0);                       // initial frames
        le32(strh, 1);                       // scale
        le32(strh, fps);                     // rate
        le32(strh, 0);                       // start
        le32(strh, frames.size());           // length
        le32(strh, maxFrame);                // suggested buffer size
        le32(strh, -1);                      // quality
        le32(strh, 0);                       // sample size
        le32(strh, 0);                       // frame rect left, top
        le32(strh, (height << 16) | width);  // frame rect right, bottom

        ByteArrayOutputStream strf = new ByteArrayOutputStream();
        le32(strf, 40);
        le32(strf, width);
        le32(strf, height);
        le32(strf, 1 | (24 << 16));          // planes, bit count
        fourcc(strf, "MJPG");
        le32(strf, width * height * 3);
        for (int i = 0; i < 4; i++) le32(strf, 0);

        byte[] strl = list("strl", chunk("strh", strh.toByteArray()), chunk("strf", strf.toByteArray()));
        byte[] hdrl = list("hdrl", chunk("avih", avih.toByteArray()), strl);
        byte[] moviList = list("movi", movi.toByteArray());
        byte[] idx1 = chunk("idx1", index.toByteArray());

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        fourcc(body, "AVI ");
        body.writeBytes(hdrl);
        body.writeBytes(moviList);
        body.writeBytes(idx1);
        return chunk("RIFF", body.toByteArray());
    }

    private static byte[] list(String type, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        fourcc(body, type);
        for (byte[] part : parts) body.writeBytes(part);
        return chunk("LIST", body.toByteArray());
    }

    private static byte[] chunk(String id, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        fourcc(out, id);
        le32(out, data.length);
        out.writeBytes(data);
        if (data.length % 2 != 0) out.write(0);
        return out.toByteArray();
    }

    private static void fourcc(ByteArrayOutputStream out, String id) {
        for (int i = 0; i < 4; i++) out.write(id.charAt(i));
    }

    private static void le32(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }
}
