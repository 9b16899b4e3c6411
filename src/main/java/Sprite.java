import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite over the short[] sprite data (see Assets): a header, then one record list
 * per frame. The placeholder art draws each frame as a flat-colour width x height rectangle with
 * the pivot at (x, y).
 */
public final class Sprite {
    // One transformer serves every translucent draw; lastSource tells it when to resample.
    private static final ImageTransformer transformer = new ImageTransformer();
    /**
     * The pixel array last given to the shared transformer. A different array means its buffer
     * holds another sprite's pixels.
     */
    private static int[] lastSource;

    private final short[] data;
    private Image image;
    private int animation;
    private int frame;
    private int time;
    private int loops;
    private int plays;
    private boolean finished;
    private int[] pixels;
    private int pixelAlpha;

    /**
     * packed = true pre-renders the frame once into an image that paint draws; false fills the
     * rectangle on every paint.
     */
    public Sprite(short[] data, boolean packed) {
        this.data = data;
        // data[8] is the loop count a new sprite starts with.
        loops = data[8];
        // Only a positive width and height get an image, because MIDP's createImage refuses zero
        // or negative sizes.
        if (packed && data[0] > 0 && data[1] > 0) {
            image = Image.createImage(data[0], data[1]);
            Graphics g = image.getGraphics();
            g.setColor(colour());
            g.fillRect(0, 0, data[0], data[1]);
        }
    }

    private int colour() {
        // data[5] gives bits 16..23 and data[6] the low 16 bits, e.g. 0x12 and 0x3456 give
        // 0x123456. The & 0xFFFF keeps a negative short from spilling into the red byte.
        return (data[5] & 0xFF) << 16 | (data[6] & 0xFFFF);
    }

    public void paint(Graphics g, int x, int y) {
        if (image != null) {
            g.drawImage(image, x - data[2], y - data[3], Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(colour());
            g.fillRect(x - data[2], y - data[3], data[0], data[1]);
        }
    }

    /** Draws the frame with alpha 0..255 (255 opaque). */
    public void paintAlpha(Graphics g, int x, int y, int alpha) {
        int w = data[0];
        int h = data[1];
        if (w <= 0 || h <= 0) {
            return;
        }
        boolean changed = false;
        // The pixels are refilled only on the first call or a new alpha. The array keeps the size
        // of that first call.
        if (pixels == null || pixelAlpha != alpha) {
            if (pixels == null) {
                pixels = new int[w * h];
            }
            // e.g. alpha 128 puts 0x80 in the top byte. Only the low byte of alpha counts.
            int argb = (alpha & 0xFF) << 24 | colour();
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            pixelAlpha = alpha;
            changed = true;
        }
        transformer.prepareBuffer(w, h, data[2], data[3], false);
        // New pixels, or another sprite having drawn last through the shared transformer, force it
        // to resample.
        if (changed || lastSource != pixels) {
            transformer.dirty = true;
        }
        lastSource = pixels;
        transformer.drawScaled(g, pixels, x, y, data[2], data[3], w, h, 1024);
    }

    public int getWidth() {
        return data[0];
    }

    public int getHeight() {
        return data[1];
    }

    public int getAnchorY() {
        return data[3];
    }

    /** The width this sprite takes in a menu row. */
    public int extent() {
        return data[0];
    }

    public short[] getData() {
        return data;
    }

    /** Index of the current frame's record list: the count, then records of 5 shorts. */
    public int getRecordListOffset() {
        // The offset table starts at data[10], one entry per frame of every animation. With 2
        // animations of 4 frames, animation 1 frame 2 reads data[16].
        return data[10 + animation * getFrameCount() + frame];
    }

    /** Index of the x field of a record of the current frame. */
    public int getRecordOffset(int record) {
        // The 2 skips the list's count and the record's leading field. For example, record 1's x
        // is at list + 7.
        return getRecordListOffset() + 2 + 5 * record;
    }

    public int getAnimationCount() {
        return data[9];
    }

    /** Frames in the current animation. */
    public int getFrameCount() {
        // data[4] counts the frames of all animations together. data[9] must not be 0.
        return data[4] / data[9];
    }

    /** Selects animation anim and restarts it to play loops times (0 = forever). */
    public void setAnimation(int anim, int loops, boolean flag) {
        this.loops = loops;
        select(anim);
    }

    /** Selects animation anim, keeping the loop count. The same animation keeps its place. */
    public void setAnimation(int anim) {
        if (anim != animation) {
            select(anim);
        }
    }

    private void select(int anim) {
        animation = anim;
        plays = 0;
        setFrame(0);
    }

    /** Jumps to frame f of the current animation and restarts its time there. */
    public void setFrame(int f) {
        int count = getFrameCount();
        frame = f < 0 ? 0 : (f >= count ? count - 1 : f);
        time = 0;
        finished = false;
    }

    /** Moves the animation on by ms milliseconds, one frame per data[7] ms. */
    public void advance(int ms) {
        int duration = data[7];
        // A finished animation, a non-positive frame time or a non-positive step leaves everything
        // unchanged.
        if (finished || duration <= 0 || ms <= 0) {
            return;
        }
        int count = getFrameCount();
        time += ms;
        // With 100 ms frames and 4 frames, time 950 becomes 150, so the loop below runs at most 4
        // times.
        if (loops == 0) {
            // Whole plays of a looping animation change nothing.
            time %= duration * count;
        }
        while (time >= duration) {
            time -= duration;
            if (++frame >= count) {
                plays++;
                // A counted animation stops on its last frame once it has played loops times.
                if (loops != 0 && plays >= loops) {
                    frame = count - 1;
                    time = 0;
                    finished = true;
                    return;
                }
                frame = 0;
            }
        }
    }

    /** True once an animation with a loop count has played that many times. */
    public boolean isFinished() {
        return finished;
    }

    public void release() {
        image = null;
        // The shared reference is dropped only when it is this sprite's. The next translucent draw
        // then finds a mismatch and resamples.
        if (lastSource == pixels) {
            lastSource = null;
        }
        pixels = null;
    }
}
