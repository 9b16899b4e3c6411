/*
 * Keeps an offscreen Image with matching ARGB int buffers and draws pixel arrays scaled by nearest
 * neighbour. prepareBuffer records the requested region, grows the Image when the region does not
 * fit, and clears the region. drawScaled resamples a caller's pixel array into buffers[1], then
 * blits it with drawRGB. The dirty flag is shared by these methods: prepareBuffer and rotate set
 * it, and drawScaled rebuilds its output only while it is set or when the scale changes. Scales
 * are 10-bit fixed point, so 1024 means 1:1.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageTransformer {
    Image    image;
    Graphics graphics;
    /**
     * Slot 0 matches the image area and is set by prepareBuffer. Slot 1 holds drawScaled output
     * and slot 2 is rotate's target. Slots 1 and 2 are reallocated with 20% headroom once they are
     * too small.
     */
    int[][]  buffers   = new int[3][];
    int  originX;
    int  originY;
    int  width;
    int  height;
    int  rotationEnabled;
    int  unitScale = 1024;
    /**
     * Scale used by the previous drawScaled call, so a change of scale can mark the cached output
     * stale.
     */
    private int  lastScale = 1024;
    int  spare;
    /**
     * While set, drawScaled recomputes buffers[1] instead of reusing the pixels from the last
     * call.
     */
    boolean dirty;

    public final boolean prepareBuffer(int width, int height, int originX, int originY, boolean force) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        boolean resized = false;
        int imageW = 0;
        int imageH = 0;
        // With no image yet both sizes stay 0, so the first call with any positive size always
        // allocates.
        if (image != null) {
            imageW = image.getWidth();
            imageH = image.getHeight();
        }
        int tooWide = width > imageW ? 1 : 0;
        int tooTall = height > imageH ? 1 : 0;
        // Only an axis that overflows grows, to 120% of the request, and the other axis keeps the
        // current image size. For example, a 100x80 image asked for 110x60 becomes 132x80.
        if (tooWide != 0 || tooTall != 0) {
            if (tooWide != 0) imageW = width * 120 / 100;
            if (tooTall != 0) imageH = height * 120 / 100;
            image = Image.createImage(imageW, imageH);
            graphics = image.getGraphics();
            buffers[0] = new int[imageW * imageH];
            resized = true;
            // A freshly created image has to be cleared, so a reallocation forces the fill below.
            force = true;
            Game.memoryMonitor.onAllocation();
        }
        if (force) {
            graphics.setColor(-0xff01);
            // Only the requested width by height is filled, not the whole image, which may be
            // larger.
            graphics.fillRect(0, 0, this.width, this.height);
            this.dirty = true;
        }
        // True only when a new Image and buffers[0] were created in this call.
        return resized;
    }

    // The flag is reset right away, so this always returns false without rotating.
    public final boolean rotate(int angle) {
        this.rotationEnabled = 0;
        if (this.rotationEnabled == 0)
            return false;
        int size = this.image.getWidth();
        if (this.image.getHeight() > size)
            size = this.image.getHeight();
        int diag = size * 362 >> 8;
        int area = diag * diag;
        boolean resized;
        if (resized = this.buffers[2] == null || area >= this.buffers[2].length) {
            this.buffers[2] = new int[area * 120 / 100];
            Game.memoryMonitor.onAllocation();
        }
        int[] src = this.buffers[0];
        int[] dst = this.buffers[2];
        int cos = GameWorld.sine(64) >> 1;
        int sin = GameWorld.sine(0) >> 1;
        int srcW = this.width;
        int srcH = this.height;
        int radius;
        int start; int end = (start = -((radius = (srcW >= srcH ? srcW : srcH) * 362 >> 8) >> 1)) + radius;
        int outIdx = 0;
        for (int row = start; row < end; row++) {
            int sx = start * sin - row * cos + (srcW << 14);
            int sy = row * sin + start * cos + (srcH << 14);
            int rowEnd = outIdx + radius;
            while (outIdx < rowEnd) {
                int pixel = 0;
                int px, py;
                if (sx >= 0 && sy >= 0 && (px = sx >> 15) < srcW && (py = sy >> 15) < srcH) pixel = src[px + py * srcW];
                dst[outIdx++] = pixel;
                sx += sin;
                sy += cos;
            }
        }
        this.dirty = true;
        return resized;
    }

    final boolean drawScaled(Graphics graphics, int[] src, int x, int y, int anchorX, int anchorY, int srcWidth,
            int srcHeight, int scale) {
        int dstW;
        // A scale that shrinks either side to zero pixels returns false and draws nothing. For
        // example, srcWidth 3 at scale 256 gives 768 >> 10 = 0.
        if ((dstW = srcWidth * scale >> 10) <= 0) return false;
        int dstH;
        if ((dstH = srcHeight * scale >> 10) <= 0) return false;
        this.dirty |= scale != this.lastScale;
        this.lastScale = scale;
        int size = dstW * dstH;
        boolean resized;
        // Reallocates when the needed size reaches the current length, leaving 20% spare so that
        // small growth reuses the array.
        if (resized = this.buffers[1] == null || size >= this.buffers[1].length) {
            this.buffers[1] = new int[size * 120 / 100];
            Game.memoryMonitor.onAllocation();
            this.dirty = true;
        }
        int[] dst = this.buffers[1];
        if (this.dirty) {
            // Source step per output pixel, in 10-bit fixed point. For example, 40 source pixels
            // drawn into 20 give (40 << 10) / 20 = 2048, which takes every second pixel.
            int stepX = (srcWidth << 10) / dstW;
            int stepY = (srcHeight << 10) / dstH;
            int srcYAcc = 0;
            int dstIdx = 0;
            int rows = dstH;
            while (--rows >= 0) {
                // Index of the first pixel of the chosen source row, kept in 10-bit fixed point so
                // that stepX can be added directly.
                int srcPos = (srcYAcc >> 10) * srcWidth << 10;
                int cols = dstW;
                while (--cols >= 0) {
                    dst[dstIdx++] = src[srcPos >> 10];
                    srcPos += stepX;
                    // unrolled: copy eight more pixels at once
                    if (cols >= 8) {
                        dst[dstIdx++] = src[srcPos >> 10];
                        int pos2 = srcPos + stepX;
                        dst[dstIdx++] = src[pos2 >> 10];
                        int pos3 = pos2 + stepX;
                        dst[dstIdx++] = src[pos3 >> 10];
                        int pos4 = pos3 + stepX;
                        dst[dstIdx++] = src[pos4 >> 10];
                        int pos5 = pos4 + stepX;
                        dst[dstIdx++] = src[pos5 >> 10];
                        int pos6 = pos5 + stepX;
                        dst[dstIdx++] = src[pos6 >> 10];
                        int pos7 = pos6 + stepX;
                        dst[dstIdx++] = src[pos7 >> 10];
                        int pos8 = pos7 + stepX;
                        dst[dstIdx++] = src[pos8 >> 10];
                        srcPos = pos8 + stepX;
                        // cols is decremented once by the loop and by 8 here, so each row still
                        // writes exactly dstW pixels.
                        cols -= 8;
                    }
                }
                srcYAcc += stepY;
            }
        }
        // Alpha is honoured, and the anchor is scaled together with the image, so the scaled
        // anchor point lands on (x, y).
        graphics.drawRGB(dst, 0, dstW, x - (anchorX * scale >> 10), y - (anchorY * scale >> 10), dstW, dstH, true);
        return resized;
    }
}
