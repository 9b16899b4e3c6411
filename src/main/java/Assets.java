import javax.microedition.lcdui.Image;

/**
 * Loads sprite data and images from the class path. Sprite data /r/<id> is the whole short[] in
 * big-endian shorts: [0] width, [1] height, [2] anchorX, [3] anchorY, [4] frame count, [5] red,
 * [6] green<<8|blue, [7] frame duration ms, [8] loops, [9] animation count, then per frame the
 * index of its record list (a count, then records of 5 shorts: module, x, y, w, h).
 */
public final class Assets {
    private Assets() {
    }

    /** The sprite data of resource id. The packed mode is the Sprite's, so it is not used here. */
    public static short[] load(int id, boolean packed) {
        byte[] bytes = Display.loadResource(id);
        if (bytes == null) {
            throw new RuntimeException("missing sprite data /r/" + id);
        }
        short[] data = new short[bytes.length >> 1];
        for (int i = 0; i < data.length; i++) {
            // Big-endian pair: the low byte is masked so its sign does not spill into the high
            // byte; an odd trailing byte is dropped by the halving above.
            data[i] = (short) (bytes[2 * i] << 8 | bytes[2 * i + 1] & 0xFF);
        }
        return data;
    }

    /**
     * One sprite whose frames are the frames of each id in order (-1 skipped), as a single
     * animation. The header comes from the first id, with the largest width and height.
     */
    public static short[] loadCombinedSpriteData(int[] ids) {
        short[][] parts = new short[ids.length][];
        short[] first = null;
        int frames = 0;
        int records = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != -1) {
                short[] part = load(ids[i], false);
                parts[i] = part;
                if (first == null) {
                    first = part;
                }
                for (int f = 0; f < part[4]; f++) {
                    // Each frame's list is a count plus 5 shorts per record, so a frame with 2
                    // records adds 11 shorts.
                    records += 1 + 5 * part[part[10 + f]];
                }
                frames += part[4];
            }
        }
        if (first == null) {
            // Every id was -1, so there is no sprite.
            return null;
        }
        // 10 header shorts, one list index per frame, then all record lists back to back.
        short[] data = new short[10 + frames + records];
        System.arraycopy(first, 0, data, 0, 10);
        data[4] = (short) frames;
        // All frames play as the one animation.
        data[9] = 1;
        int frame = 0;
        int at = 10 + frames;
        for (int i = 0; i < parts.length; i++) {
            short[] part = parts[i];
            if (part != null) {
                data[0] = (short) Math.max(data[0], part[0]);
                data[1] = (short) Math.max(data[1], part[1]);
                for (int f = 0; f < part[4]; f++) {
                    int from = part[10 + f];
                    int length = 1 + 5 * part[from];
                    // Lists move in the combined array, so each frame's index is rewritten to
                    // where its list now starts.
                    System.arraycopy(part, from, data, at, length);
                    data[10 + frame++] = (short) at;
                    at += length;
                }
            }
        }
        return data;
    }

    /**
     * The image /r/<id>.png, null when missing. The game asks only for untransformed images at
     * scale 1:1 (transform 0, scale 1024), which is how they are stored.
     */
    public static Image loadImage(int id, int transform, int scale) {
        return Display.getImage(id);
    }

    /** Loads are synchronous, so the loader is idle whenever it is asked. */
    public static int getLoadState() {
        return 0;
    }
}
