/*
 * Stands in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Only the members the game uses, built on MIDP 2: drawRegion with Sprite transforms for
 * flips and rotations, Image.createRGBImage for alpha-blended pixels and polygons (drawn with
 * drawImage so that clip and translation apply), Image.getRGB for pixel reads.
 * getPixels needs the image a Graphics draws on; MicroEmulator's Graphics tells it through its
 * getImage method. Its mutable images are opaque (as MIDP's are), so pixels read back from
 * them have full alpha.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    private DirectUtils() {
    }

    /** A mutable image of that size filled with the colour's RGB (mutable images are opaque). */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xffffff);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Impl(g);
    }

    /** Sprite transforms: index = quarter turns clockwise, without and with a mirror first. */
    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90,
        Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
        Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    /** Nokia manipulation (flips first, then a counter-clockwise turn) to a Sprite transform. */
    static int transform(int manipulation) {
        boolean h = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        int turns = (4 - (manipulation & 0x1ff) / 90 % 4) % 4; // clockwise quarter turns
        if (v) {
            turns = (turns + 2) % 4; // a vertical flip is a mirror turned by 180
        }
        return (h != v ? MIRRORED : PLAIN)[turns];
    }

    static final class Impl implements DirectGraphics {
        private final Graphics g;

        Impl(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            if (manipulation == 0) {
                g.drawImage(img, x, y, anchor);
            } else {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation),
                        x, y, anchor);
            }
        }

        public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
            int top = Integer.MAX_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                top = Math.min(top, ys[yOffset + i]);
                bottom = Math.max(bottom, ys[yOffset + i]);
            }
            // Even-odd scanline fill sampled at pixel centres; rows with the same single span
            // are gathered into one rectangle.
            int[] cross = new int[n];
            int runX = 0, runY = 0, runW = 0, runH = 0;
            for (int y = top; y < bottom; y++) {
                double cy = y + 0.5;
                int count = 0;
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    double y0 = ys[yOffset + j], y1 = ys[yOffset + i];
                    if ((y0 <= cy) != (y1 <= cy)) {
                        double x0 = xs[xOffset + j], x1 = xs[xOffset + i];
                        double cx = x0 + (cy - y0) * (x1 - x0) / (y1 - y0);
                        cross[count++] = (int) Math.ceil(cx - 0.5);
                    }
                }
                java.util.Arrays.sort(cross, 0, count);
                if (count == 2 && runH > 0 && cross[0] == runX && cross[1] - cross[0] == runW) {
                    runH++;
                    continue;
                }
                fillRect(runX, runY, runW, runH, argb);
                runH = 0;
                if (count == 2) {
                    runX = cross[0];
                    runY = y;
                    runW = cross[1] - cross[0];
                    runH = 1;
                } else {
                    for (int k = 0; k + 1 < count; k += 2) {
                        fillRect(cross[k], y, cross[k + 1] - cross[k], 1, argb);
                    }
                }
            }
            fillRect(runX, runY, runW, runH, argb);
        }

        /** Blends the ARGB colour over a rectangle. */
        private void fillRect(int x, int y, int w, int h, int argb) {
            if (w <= 0 || h <= 0 || (argb >>> 24) == 0) {
                return;
            }
            int[] rgb = new int[w * h];
            java.util.Arrays.fill(rgb, argb);
            g.drawImage(Image.createRGBImage(rgb, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                int x, int y, int width, int height, int manipulation, int format) {
            checkFormat(format);
            if (width <= 0 || height <= 0) {
                return;
            }
            int[] rgb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col] & 0xffff;
                    int argb = ((p >> 12) & 0xf) << 24 | ((p >> 8) & 0xf) << 16
                            | ((p >> 4) & 0xf) << 8 | (p & 0xf);
                    rgb[row * width + col] = argb * 0x11;
                }
            }
            drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y,
                    Graphics.TOP | Graphics.LEFT, manipulation);
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
                int width, int height, int format) {
            checkFormat(format);
            // Found by name: the emulator's MIDlet class loader may hold its own copy of the
            // emulator's graphics interface.
            Image target;
            try {
                target = (Image) g.getClass().getMethod("getImage").invoke(g);
            } catch (Exception e) {
                throw new IllegalArgumentException("getPixels: unknown target image");
            }
            int[] rgb = new int[width * height];
            target.getRGB(rgb, 0, width, x + g.getTranslateX(), y + g.getTranslateY(), width,
                    height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int c = rgb[row * width + col];
                    pixels[offset + row * scanlength + col] = (short) ((c >>> 28) << 12
                            | ((c >> 20) & 0xf) << 8 | ((c >> 12) & 0xf) << 4 | ((c >> 4) & 0xf));
                }
            }
        }

        private static void checkFormat(int format) {
            if (format != TYPE_USHORT_4444_ARGB) {
                throw new IllegalArgumentException("only TYPE_USHORT_4444_ARGB: " + format);
            }
        }
    }
}
