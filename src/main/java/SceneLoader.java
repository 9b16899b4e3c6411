/**
 * The sprite groups of the menu screens, loaded once and kept until unloaded: 0 main-menu logo
 * and header, 1 results screen, 2 menu frame, 3 help-page arrows (also MenuItem.leftKey and
 * rightKey).
 */
public final class SceneLoader {
    private static final int[][] ids = {
        // 0 logo, 1 header art, 2 unused, 3 corner, 4 unused, 5/6/7 bar left, right, middle
        {262174, 262175, -1, 262176, -1, 262177, 262178, 262179},
        // 0 back art, 1/2/3 title bar left cap, right cap, middle, 4 ornament, 5 score bar, 6 marker
        {262180, 262181, 262182, 262183, 262184, 262185, 262186},
        // 0 centre, 1 top left, 2 top right, 3 top, 4 bottom left, 5 bottom right, 6 bottom,
        // 7 left, 8 right
        {262187, 262188, 262189, 262190, 262191, 262192, 262193, 262194, 262195},
        // left and right arrows: animation 0 normal, 1 pressed
        {262196, 262197}
    };
    /**
     * A null entry means that group is not loaded; load fills it and unload empties it again.
     */
    private static final Sprite[][] groups = new Sprite[ids.length][];

    private SceneLoader() {
    }

    /**
     * A group that is already loaded is kept as is, so a repeated load creates no new sprites.
     * Loading scene 3 also hands its two arrows to MenuItem.
     */
    public static void load(int scene) {
        if (groups[scene] == null) {
            groups[scene] = TrigUtil.createSprites(ids[scene]);
            if (scene == 3) {
                MenuItem.leftKey = groups[3][0];
                MenuItem.rightKey = groups[3][1];
            }
        }
    }

    /**
     * MenuItem's arrows are cleared before the group is released, so they never point at released
     * sprites.
     */
    public static void unload(int scene) {
        if (scene == 3) {
            MenuItem.leftKey = null;
            MenuItem.rightKey = null;
        }
        TrigUtil.releaseSprites(groups[scene]);
        groups[scene] = null;
    }

    public static Sprite[] getSprites(int scene) {
        return groups[scene];
    }
}
