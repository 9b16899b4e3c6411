/*
 * Keeps an isometric tile map whose cells store walls of up to three levels, plus rectangular
 * rooms (regions) that can be drawn under a cover, and draws floor, walls, map objects, effects
 * and covers. Setup runs init, then buildRegion, placePost and openDoorway to stamp rooms and
 * walls into two packed per-cell int arrays, then rebuildRegions to merge touching rooms into
 * groups, renumber them and build the depth-sorted draw list; paint and the cover updates need all
 * of that done first. Per update, updateCover and then updateCoverFor decide which room groups are
 * uncovered and cut walls in front of the tracked objects by flipping cellData bits. centerOn
 * places the camera and paint reads those bits. Object positions are 16.16 fixed-point cell
 * coordinates, and cell (col,row) is a 36 by 18 pixel diamond whose left x is originX -
 * 18*(row-col) and top y is 9*(row+col).
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Cell arrays are indexed row * cols + col. Region index 0 is a zeroed placeholder meaning no
 * room, so region loops start at 1.
 */
final public class TileMap {
    // indexed tiles
    private Sprite[] tileSprites;
    /**
     * Wall face sprites indexed by a level's tile id. Row faces are drawn at the cell's left x
     * when face bit 1 is set, and column faces 18 px to the right when face bit 2 is set.
     */
    private Sprite[] rowFaceSprites;
    private Sprite[] colFaceSprites;
    /**
     * Indexed by the sprite numbers stored in objects and effect rows, and by fixed indices for
     * markers, bullets and the target icon.
     */
    private Sprite[] iconSprites;

    /**
     * Per-cell bits: for level k, bits 3k to 3k+2 hold face bit 1 (row face), face bit 2 (column
     * face) and bit 4 (wall present). The tile id of level k is 7 bits starting at bit 9+7k. Bit
     * 30 is the mark read by isMarked, and bit 31 is the flag read by isBlocked.
     */
    public int[] cellFlags;
    /**
     * Per-cell bits: 0-5 lower region index with extra bit 6, 7-12 upper region index with extra
     * bit 13, 14-15 number of wall levels (0 means no wall), 16 the cut bit that hides a wall in
     * paint, and 17, 18, 19 revealed, highlighted and flagged.
     */
    private int[] cellData;
    public int cols;
    public int rows;
    /**
     * Two shorts per row: the first and last visible column, written by paint through setRowSpan.
     */
    private short[] rowSpans;
    private int firstRow;
    private int lastRow;
    /**
     * Map size in pixels: (rows+cols)*18 wide and (rows+cols)*9-1 high. centerOn clamps the camera
     * against these values.
     */
    private int isoWidth;
    private int isoHeight;
    /**
     * Left x of cell (0,0), chosen so the leftmost cell (0, rows-1) starts at x 0. Example: a 10
     * by 10 map gives 180-18+0 = 162, and cell (0,9) has left x 162-162 = 0.
     */
    private int originX;
    /**
     * Lowest camera y. setWallEdges lowers it below zero when walls near the top of the map rise
     * above pixel row 0.
     */
    private int minY;
    /**
     * Output of computeView: the cell under the last converted pixel.
     */
    private int viewCol;
    private int viewRow;
    public int viewX;
    public int viewY;
    private int anchorX;
    private int anchorY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Sized to regionCount by rebuildRegions. applyFlags fills it with the region indices it is
     * about to change.
     */
    private int[] pathBuf; // temporary region buffer
    /**
     * State of the last updateCover call. prevCell is the region index under object 0, prevOnPath
     * whether object 0 stood inside a room rectangle, prevId its cellIndex when walls were last
     * cut, and prevPathOk whether that cut found any wall.
     */
    private int prevCell;
    private boolean prevOnPath;
    private int prevId;
    private boolean prevPathOk;
    /**
     * One short[16] per region: [0] group id, [1..4] col, row, width, depth, [5..12] x,y pairs of
     * four corners in map pixels at wall top (top, then the higher and lower side corners, then
     * bottom), [13] regionDefs index, [14] levels, [15] floor tile.
     */
    private short[][] regions;
    /**
     * Indexed by group id. A true entry means the group is drawn under its cover with walls at
     * full height.
     */
    private boolean[] regionCovered;
    /**
     * Cover styles: entry[0] selects a plain fill (0), a two-tone fill (1) or sprite tiling (3).
     * buildRegion clamps its index to the last entry.
     */
    private int[][] regionDefs;
    /**
     * Used region slots including the placeholder at 0, so it starts at 1.
     */
    private int regionCount;
    /**
     * Screen corners of the cover being painted, shared between paint and fillEdges.
     */
    private int[] edgeX = new int[4];
    private int[] edgeY = new int[4];

    /**
     * Object 0 is the one followed by centerOn and updateCover. The rebuildRegions loops that fill
     * flags and the draw list stop at the first null entry.
     */
    private MapObject[] objects;
    /**
     * Largest object footprint, set by rebuildRegions. The width is stored in pixels at 36 per
     * cell.
     */
    private int maxObjWidth;
    private int maxObjHeight;

    /**
     * Packed draw entries. With the sign bit set, bits 16-30 hold an object index and bits 0-15 a
     * slice number. With the sign bit clear, bits 16-30 hold a cell index and bits 0-15 its depth
     * key.
     */
    private int[] drawOrder;

    /**
     * Same tracking as the prev* fields, but for the object passed to updateCoverFor.
     */
    private int curCell;
    private int curId;
    private boolean curPathOk;
    private boolean curOnPath;

    /**
     * effects has 40 rows: [0] sprite or -1, [1],[2] 16.16 position, [5],[6] pixel offset, [7]
     * frame counter. markers (10 rows) and bullets (5 rows) use [0] as an active flag, [1],[2] as
     * position, [3],[4] as offset and [11] as frame counter; bullets also read [13] to pick the
     * sprite.
     */
    public int[][] effects;
    public int[][] markers;
    public int[][] bullets;

    /**
     * Must run first: it sizes the cell arrays and computes the pixel geometry. rebuildRegions
     * must still run before paint or the cover updates, because those read regionCovered, pathBuf,
     * rowSpans and drawOrder.
     */
    public final void init(MapObject[] mapObjects, Sprite[] tileSprites, Sprite[] colFaceSprites, Sprite[] rowFaceSprites, Sprite[] iconSprites, int[][] defs, int width, int height, int mapCols, int mapRows) {
        // The effect tables are assigned later through the public fields, and paint skips each one
        // while it is null.
        bullets = null; markers = null; effects = null;
        objects = mapObjects;
        this.tileSprites = tileSprites;
        this.colFaceSprites = colFaceSprites;
        this.rowFaceSprites = rowFaceSprites;
        this.iconSprites = iconSprites;
        regionDefs = defs;
        anchorX = 0; anchorY = 0;
        viewWidth = width;
        viewHeight = height;
        cols = mapCols;
        rows = mapRows;
        // Example: a 10 by 10 map is 360 px wide and 179 px high.
        isoHeight = -1 + (rows + cols) * 9;
        isoWidth = (rows + cols) * 18;
        originX = (isoWidth >> 1) - 18 + (rows - cols) * 9;
        minY = 0;
        int cells = cols * rows;
        cellFlags = new int[cells];
        cellData = new int[cells];
        // Slot 0 stays zeroed, so a cell field holding 0 refers to no room.
        regionCount = 1;
        regions = new short[64][];
        regions[0] = new short[16];
    }

    /**
     * Undoes the footprint of an object with flag 4. The cells run from (col-width+1, row-depth+1)
     * to the anchor (col,row), taken from the integer parts of posX and posY. It clears their
     * revealed, highlighted and flagged bits and, through setFlags mode 2, cellFlags bits 30 and
     * 31.
     */
    public final void clearObjectCells(MapObject obj) {
        if ((obj.flags & 4) != 0) {
            int col = obj.posX >> 16;
            int row = obj.posY >> 16;
            int w = obj.width;
            int h = obj.depth;
            for (int i = 0; i < w; i++) {
                for (int j = 0; j < h; j++) {
                    setRevealed((col - i) + (row - j) * cols, false);
                    setHighlighted((col - i) + (row - j) * cols, false);
                    setFlagged((col - i) + (row - j) * cols, false);
                }
            }
            setFlags(col - (w - 1), row - (h - 1), w, h, 2);
        }
    }

    /**
     * Writes regionId|extraBits into the lower and/or upper region field of each cell in a
     * rectangle. span bit 1 writes both fields unconditionally. span bit 2 fills only fields that
     * are still zero: bit 4 limits it to the upper field and bit 8 to the lower. Only strips one
     * cell wide or one cell high are clipped to the map.
     */
    private void fillRegionIds(int col, int row, int width, int height, int regionId, int extraBits, int span) {
        // extraBits 64 lands on bit 6 in the lower field and on bit 13 in the upper field. paint
        // skips covered cells whose bit 6 is set.
        int bits = regionId | extraBits;
        if (height == 1) {
            // A horizontal strip entirely above the map is dropped, and one sticking out left or
            // right is trimmed.
            if (row < 0) return;
            if (col < 0) { width += col; col = 0; }
            if (col + width > cols) { width = cols - col; }
        } else if (width == 1) {
            if (col < 0) return;
            if (row < 0) { height += row; row = 0; }
            if (row + height > rows) { height = rows - row; }
        }
        int start = row * cols + col;
        int end = start + height * cols;
        for (int idx = start; idx < end; idx += cols) {
            int cellCur = idx;
            for (int n = width; n > 0; n--) {
                boolean ok = false;
                boolean hasW = false;
                boolean hasN = false;
                int dir = span;
                if ((span & 1) == 1) {
                    ok = true;
                } else if ((dir & 2) == 2) {
                    if (getCellField(cellCur, 1) == 0) { hasW = true; }
                    if (getCellField(cellCur, 2) == 0) { hasN = true; }
                    if ((dir & 4) == 4) {
                        if (hasW) { ok = true; }
                    } else if ((dir & 8) == 8) {
                        if (hasN) { ok = true; }
                    } else if (hasW) {
                        ok = true;
                        if (!hasN) { dir = 4; }
                    } else if (hasN) {
                        ok = true; dir = 8;
                    }
                }
                if (ok) {
                    // The upper field is written unless bit 8 was chosen without bit 4. The lower
                    // field is written unless bit 4 is set.
                    if ((dir & 4) == 4 || (dir & 8) == 0) {
                        // set upper field (bits 7-13)
                        cellData[cellCur] &= ~0x3f80;
                        cellData[cellCur] |= (bits << 7);
                    }
                    if ((dir & 4) == 0) {
                        // set lower field (bits 0-6)
                        cellData[cellCur] &= ~0x7f;
                        cellData[cellCur] |= bits;
                    }
                }
                cellCur++;
            }
        }
    }

    /**
     * Returns the highest-numbered region whose rectangle contains (col,row), or 0 when none does,
     * so the later room wins where rectangles overlap.
     */
    private int findRegion(int col, int row, int w, int h) {
        int idx = regionCount;
        while (--idx > 0) {
            short[] region = regions[idx];
            int left = region[1];
            if (col < left) continue;
            int top = region[2];
            if (row < top) continue;
            if (col >= left + region[3]) continue;
            if (row >= top + region[4]) continue;
            return idx;
        }
        return 0;
    }

    /**
     * Adds a room of width by depth cells at (col,row) with walls levels high and stamps it into
     * both cell arrays. The new room takes index regionCount, which must stay below 64 to fit the
     * regions array and the 6-bit cell fields. levelTiles needs an entry for every level below
     * levels.
     */
    public final void buildRegion(int col, int row, int width, int depth, int levels, int floorTile, int wallTile, int[] levelTiles, int defIndex) {
        // Floor goes only on the interior inside the one-cell wall ring, and fillTiles leaves
        // cells that already hold a ground wall.
        fillTiles(col + 1, row + 1, width - 2, depth - 2, floorTile);
        int def = Math.min(regionDefs.length - 1, defIndex);
        int[] cornersTop = new int[4];
        int[] cornersBottom = new int[4];
        int id = regionCount;
        int colBack = col + width - 1;
        int rowBack = row + depth - 1;
        int topLevel = levels - 1;
        // cornersTop holds the x and cornersBottom the y of each corner at the top of the walls:
        // the top corner of (col,row), then corners of (col,rowBack) and (colBack,row), then the
        // bottom of (colBack,rowBack).
        cornersTop[0] = cornerX(col, row) + 18 - 2;
        cornersBottom[0] = screenY(col, row, topLevel) - 9;
        cornersTop[1] = cornerX(col, rowBack) + 18;
        cornersBottom[1] = screenY(col, rowBack, topLevel) - 1;
        cornersTop[2] = cornerX(colBack, row) + 36;
        cornersBottom[2] = screenY(colBack, row, topLevel) - 1;
        cornersTop[3] = cornerX(colBack, rowBack) + 18;
        cornersBottom[3] = screenY(colBack, rowBack, topLevel) + 9;
        // Keeps corner 1 as the higher side corner, matching the top-to-bottom order in which
        // fillEdges walks the segments.
        if (cornersBottom[1] > cornersBottom[2]) {
            int yTmp = cornersBottom[1];
            cornersBottom[1] = cornersBottom[2];
            cornersBottom[2] = yTmp;

            int xTmp = cornersTop[1];
            cornersTop[1] = cornersTop[2];
            cornersTop[2] = xTmp;
        }
        regions[id] = new short[16];
        regions[id][0] = (short)regionCount;
        regions[id][1] = (short)col;
        regions[id][2] = (short)row;
        regions[id][3] = (short)width;
        regions[id][4] = (short)depth;
        regions[id][13] = (short)def;
        regions[id][14] = (short)levels;
        regions[id][15] = (short)floorTile;
        int k = 5;
        for (int n = 0; n < 4; n++) {
            regions[id][k++] = (short)cornersTop[n];
            regions[id][k++] = (short)cornersBottom[n];
        }
        regionCount++;
        int regionIndex = id;
        // The interior, meaning all cells except the far row and far column, gets the room index
        // in both fields with extra bit 64. The far row and far column get the index without that
        // bit.
        fillRegionIds(col, row, width - 1, depth - 1, regionIndex, 64, 1);
        fillRegionIds(col, row + depth - 1, width, 1, regionIndex, 0, 1);
        fillRegionIds(col + width - 1, row, 1, depth - 1, regionIndex, 0, 1);
        // cells covered by the walls when seen from the front
        int x = col;
        int y = row;
        // Diagonal steps a wall of this height can overlap: each step up-left raises screen y by
        // 18 px, and a level is 52 px. Example: levels 2 gives 104/18 + 2 = 7 steps.
        int maxScan = levels * 52 / 18 + 2;
        while (--maxScan >= 0) {
            if (width > 1) {
                // Cells above the first row and left of the first column that the walls overlap
                // only take the index in fields still empty (span 2, 6, 10), so claims already
                // made by earlier rooms stay.
                fillRegionIds(x, y - 1, width - 1, 1, regionIndex, 0, 2);
            }
            fillRegionIds(x + width - 1, y - 1, 1, 1, regionIndex, 0, 6);
            if (depth > 1) {
                fillRegionIds(x - 1, y, 1, depth - 1, regionIndex, 0, 2);
            }
            fillRegionIds(x - 1, y + depth - 1, 1, 1, regionIndex, 0, 10);
            fillRegionIds(x, y, 1, 1, regionIndex, 0, 2);
            x--; y--;
        }
        fillRegionIds(x, y, 1, 1, regionIndex, 0, 2);
        // walls, one level at a time
        while (--levels >= 0) {
            setWallEdges(col, row, width, 1, levels, wallTile);
            setWallEdges(col, row, 1, depth, levels, wallTile);
            setWallEdges(col, row + depth - 1, width, 1, levels, levelTiles[levels]);
            setWallEdges(col + width - 1, row, 1, depth, levels, levelTiles[levels]);
            setWallEdges(col, row, 1, 1, levels, levelTiles[levels]);
        }
    }

    /**
     * Finishes setup after every room is built. It merges touching rooms into groups, reorders the
     * regions and renumbers the cell fields to match, forces corner faces, marks object footprints
     * and builds drawOrder. It also resets both sets of cover tracking state.
     */
    public final void rebuildRegions() {
        // merge touching regions into groups
        int maxId;
        boolean changed;
        // Repeats until nothing changes. Each pair whose rectangles overlap, or share an edge
        // along which they overlap, takes the smaller group id; rectangles touching only at a
        // corner stay apart. Each group ends labelled with its lowest old region index.
        do {
            changed = false;
            maxId = 0;
            for (int a = 1; a < regionCount; a++) {
                short id = regions[a][0];
                int x = regions[a][1];
                int y = regions[a][2];
                int w = regions[a][3];
                int h = regions[a][4];
                for (int b = 1; b < regionCount; b++) {
                    short otherId = regions[b][0];
                    if (id == otherId) continue;
                    int otherX = regions[b][1];
                    int otherW = regions[b][3];
                    boolean overlapX = x + w > otherX && x < otherX + otherW;
                    if (x + w < otherX || x > otherX + otherW) continue;
                    int otherY = regions[b][2];
                    int otherH = regions[b][4];
                    if (!(overlapX || (y + h > otherY && y < otherY + otherH))) continue;
                    if (y + h < otherY || y > otherY + otherH) continue;
                    if (id < otherId) {
                        regions[b][0] = id;
                    } else {
                        regions[a][0] = otherId;
                        id = otherId;
                    }
                    changed = true;
                }
                if (id > maxId) maxId = id;
            }
        } while (changed);
        // Group ids are old region indices, so maxId+1 entries cover every group.
        regionCovered = new boolean[maxId + 1];
        pathBuf = new int[regionCount];
        short[] map = new short[regionCount];
        // sorted is copied before the sort, so it keeps the old order and is used to map old
        // indices to new ones.
        short[][] sorted = new short[regionCount][16];
        for (int a = 1; a < regionCount; a++) {
            System.arraycopy(regions[a], 0, sorted[a], 0, 16);
        }
        // Bubble sort that moves a region ahead of its neighbour when its bottom edge (row+depth)
        // is no lower and its right edge (col+width) is strictly smaller.
        for (int a = 1; a < regionCount - 1; a++) {
            for (int b = 1; b < regionCount - a; b++) {
                if (regions[b + 1][2] + regions[b + 1][4] <= regions[b][2] + regions[b][4]
                && regions[b + 1][1] + regions[b + 1][3] < regions[b][1] + regions[b][3]) {
                    short[] tmp = regions[b];
                    regions[b] = regions[b + 1];
                    regions[b + 1] = tmp;
                }
            }
        }
        // map[old] becomes the new index of the region with the same origin (col,row). map[0]
        // stays 0, so cells without a room keep index 0.
        int a = regionCount;
        while (--a > 0) {
            int b = regionCount;
            while (--b > 0) {
                if (regions[b][1] == sorted[a][1] && regions[b][2] == sorted[a][2]) {
                    map[a] = (short)b;
                    b = 0;
                }
            }
        }
        a = cols * rows;
        while (--a >= 0) {
            int bot = getCellField(a, 2);
            int top = getCellField(a, 1);
            // Clears both 6-bit indices but keeps extra bits 6 and 13, then writes the renumbered
            // indices.
            cellData[a] &= ~0x1fbf;
            cellData[a] |= map[bot] | (map[top] << 7);
        }
        // Forces both level-0 faces at the room's (col,row) corner and at its two side corners
        // whenever a wall stands there.
        a = regionCount;
        while (--a > 0) {
            int cx = regions[a][1];
            int cy = regions[a][2];
            int cxe = cx + regions[a][3] - 1;
            int cye = cy + regions[a][4] - 1;
            int idx = cy * cols;
            int idy = cye * cols;
            if (hasLayer(idx + cx, 0)) cellFlags[idx + cx] |= 3;
            if (hasLayer(idx + cxe, 0)) cellFlags[idx + cxe] |= 3;
            if (hasLayer(idy + cx, 0)) cellFlags[idy + cx] |= 3;
        }
        // Holds two shorts per row: start and end column.
        rowSpans = new short[rows << 1];
        prevCell = 0;
        prevOnPath = false;
        prevId = -1;
        prevPathOk = false;
        curCell = 0;
        curOnPath = false;
        curId = -1;
        curPathOk = false;
        maxObjWidth = 1;
        maxObjHeight = 1;
        int i = objects.length;
        while (--i >= 0) {
            if (objects[i] == null) continue;
            maxObjWidth = Math.max(objects[i].width, maxObjWidth);
            maxObjHeight = Math.max(objects[i].depth, maxObjHeight);
        }
        maxObjWidth *= 36;
        i = 0;
        // Sets bit 30 over the footprint of each object with flag 4, anchored at its highest col
        // and row as in clearObjectCells.
        while (i < objects.length) {
            MapObject obj = objects[i];
            if (obj == null) break;
            if ((obj.flags & 4) != 0) {
                int col = obj.posX >> 16;
                int row = obj.posY >> 16;
                int w = obj.width;
                int h = obj.depth;
                setFlags(col - (w - 1), row - (h - 1), w, h, 1);
            }
            i++;
        }
        // objects
        Vector obj = new Vector();
        // A one-cell object gets one entry with slice 0. A larger object gets width slices
        // followed by depth-1 more, numbered upward in the low 16 bits. Example: a 3 by 2 object
        // gets slices 0 to 3.
        i = 0;
        while (i < objects.length) {
            MapObject o = objects[i];
            if (o == null) break;
            if (o.width <= 1 && o.depth <= 1) {
                obj.addElement(new Integer(Integer.MIN_VALUE | (i << 16)));
            } else {
                int colOff = 0;
                for (int n = 0; n < o.width; n++) {
                    obj.addElement(new Integer(Integer.MIN_VALUE | colOff | (i << 16)));
                    colOff++;
                }
                for (int r = 1; r < o.depth; r++) {
                    obj.addElement(new Integer(Integer.MIN_VALUE | colOff | (i << 16)));
                    colOff++;
                }
            }
            i++;
        }
        // Every cell with a ground wall joins the list. Its index must fit the 15 bits kept by the
        // 0x7fff0000 mask.
        for (int s = 0; s < cols * rows; s++) {
            if (hasLayer(s, 0)) obj.addElement(new Integer(0 | (s << 16)));
        }
        Enumeration enumeration = obj.elements();
        i = 0;
        drawOrder = new int[obj.size()];
        while (i < drawOrder.length && enumeration.hasMoreElements()) {
            drawOrder[i] = ((Integer)enumeration.nextElement()).intValue();
            // A wall entry's low 16 bits get (col+row)*cols+col, the same cell key drawKey builds
            // for objects. Example: with cols 10, cell 23 is (3,2) and gets 5*10+3 = 53.
            if (drawOrder[i] >> 31 == 0) {
                int q = (drawOrder[i] & 2147418112) >> 16;
                int r = q % cols;
                int s = q / cols;
                drawOrder[i] |= ((r + s) * cols + r);
            }
            i++;
        }
        sortDrawOrder();
    }

    /**
     * Fills a cover's outline one pixel row at a time from edgeY[0] down through edgeY[1],
     * edgeY[2] and edgeY[3], clipped to the view. dark is the fill colour. With dual set, a row
     * that crosses edgeX[3] is split there and one side is drawn in light.
     */
    private void fillEdges(int dark, int light, boolean dual, Graphics g) {
        boolean left = (edgeX[2] > edgeX[0]);
        int rt = edgeX[0];
        int lt = edgeY[0];
        g.setColor(dark);
        // rt is the span's left x, lt the current row y and xOff the span width. On the first
        // segment the left edge moves 2 px left and the width grows 4 px per row, following the
        // diamond's 2:1 slope.
        int step = -2;
        int xOff = 4;
        int offset = 4;
        int dir = 0;
        while (dir < 3) {
            // On the second segment the width stays fixed, and the left edge turns right when
            // corner 2 lies right of corner 0. On the third segment the left edge moves right 2 px
            // and the width shrinks 4 px per row.
            if (dir == 1) {
                if (left) { step = 2; }
                offset = 0;
            } else if (dir == 2) {
                if (!left) { step = 2; }
                offset = -4;
            }
            dir++;

            // When a segment ends above the view, the state jumps ahead by the skipped rows
            // without drawing.
            int base = edgeY[dir];
            if (base < 0) {
                int skip = base - lt;
                lt += skip;
                rt += step * skip;
                xOff += offset * skip;
                continue;
            }
            int rem = Math.min(base, viewHeight);
            for (; lt < rem; lt++) {
                int edge = rt + xOff;
                // For a row crossing the bottom corner's x, light goes right of it when that
                // corner is not left of the top corner, and left of it otherwise.
                if (dual && edge >= edgeX[3] && rt < edgeX[3]) {
                    g.setColor(light);
                    if (edgeX[3] >= edgeX[0]) {
                        g.fillRect(edgeX[3], lt, edge - edgeX[3], 1);
                        g.setColor(dark);
                        g.fillRect(rt, lt, edgeX[3] - rt, 1);
                    } else {
                        g.fillRect(rt, lt, edgeX[3] - rt, 1);
                        g.setColor(dark);
                        g.fillRect(edgeX[3], lt, edge - edgeX[3], 1);
                    }
                } else {
                    g.fillRect(rt, lt, xOff, 1);
                }
                xOff += offset;
                rt += step;
            }
            // Once a segment reaches the bottom of the view, the remaining segments would be off
            // screen.
            if (rem == viewHeight) {
                return;
            }
        }
    }

    /**
     * Places a one-cell post h levels high at (x,y). Inside a room it claims only empty region
     * fields, with extra bit 64. Outside any room it writes index 0 into both fields.
     */
    public final void placePost(int x, int y, int w, int h, int tile) {
        int cur = findRegion(x, y, 0, 0);
        if (cur != 0) {
            fillRegionIds(x, y, 1, 1, cur, 64, 2);
        } else {
            fillRegionIds(x, y, 1, 1, 0, 0, 1);
        }
        while (--h >= 0) {
            setWallEdges(x, y, 1, 1, h, tile);
        }
    }

    /**
     * Walks from (col,row) in steps of (dx,dy), setting (dark) or clearing cut bit 16 so that
     * paint hides or shows those walls. It stops before a cell with no ground wall or whose tile
     * has a -128 tileFloor entry. It also stops at a cell where another wall branches off
     * sideways: that cell stays unmarked, and when moving up or left it gets face 1 or 2 changed
     * through setCellWall.
     */
    private final void floodLine(int col, int row, int dx, int dy, boolean dark) {
        int color = 0;
        if (dark) color = 65536;
        int y = row;
        int cur = 0;
        for (int x = col; x >= 0 && x < cols && y >= 0 && y < rows; x += dx, y += dy) {
            int old = cur;
            cur = linearIndex(x, y);
            if (!hasLayer(cur, 0) || Globals.tileFloor[getTile(x, y, 0)] == -128) return;
            // The start cell is never tested for branches, so it is always marked once it holds a
            // ground wall.
            if (dy != 0 && y != row) {
                // moving vertically: stop at a side opening
                if (x + 1 < cols && hasLayer(cur + 1, 0) && Globals.tileFloor[getTile(x + 1, y, 0)] != -128
                        || x - 1 >= 0 && hasLayer(cur - 1, 0) && Globals.tileFloor[getTile(x - 1, y, 0)] != -128) {
                    if (dy < 0) setCellWall(cur, 1, old, dark);
                    return;
                }
            } else if (x != col && (y + 1 < rows && hasLayer(cur + cols, 0) && Globals.tileFloor[getTile(x, y + 1, 0)] != -128
                    || y - 1 >= 0 && hasLayer(cur - cols, 0) && Globals.tileFloor[getTile(x, y - 1, 0)] != -128)) {
                // moving horizontally: stop at a side opening
                if (dx < 0) setCellWall(cur, 2, old, dark);
                return;
            }
            cellData[cur] = cellData[cur] & ~0x10000 | color;
        }
    }

    /**
     * With dark, sets face bit field on all three levels so the cut end shows faces. Otherwise it
     * clears the bit on level 0, and on levels 1 and 2 only when cell index (the one walked from)
     * has more than 1 or 2 wall levels.
     */
    private final void setCellWall(int cell, int field, int index, boolean dark) {
        if (dark) {
            cellFlags[cell] |= field;
            cellFlags[cell] |= field << 3;
            cellFlags[cell] |= field << 6;
        } else {
            int wallLevels = (cellData[index] & (3 << 14)) >> 14;
            cellFlags[cell] &= ~field;
            if (wallLevels > 1) cellFlags[cell] &= ~(field << 3);
            if (wallLevels > 2) cellFlags[cell] &= ~(field << 6);
        }
    }

    /**
     * Checks the 11 cells diagonally in front of (col,row), from (col+1,row+1) outward. From each
     * qualifying wall cell it starts floodLine in every direction that has a ground-wall
     * neighbour. Marking picks uncut cells whose lower region index belongs to an uncovered group;
     * clearing picks cut cells. Returns whether any flood started.
     */
    private boolean markAround(int col, int row, boolean dark) {
        boolean cur = false;
        for (int dist = 1; dist < 12; dist++) {
            int tileCol = col + dist;
            int tileRow = row + dist;
            // Distances 1-4 need a wall on level 0, 5-8 on level 1 and 9-11 on level 2. Example:
            // dist 6 gives level (6-1)/4 = 1.
            int level = (dist - 1) / 4;
            if (tileCol >= cols || tileRow >= rows) continue;
            int idx = linearIndex(tileCol, tileRow);
            if (!hasLayer(idx, level)) continue;
            if (Globals.tileFloor[getTile(tileCol, tileRow, 0)] == -128) continue;
            // when marking: unflooded cells of a region that is not covered
            boolean uncoveredRegion = false;
            if (dark && (cellData[idx] & 0x10000) == 0) {
                int wall = cellData[idx] & 63;
                if (!regionCovered[regions[wall][0]]) uncoveredRegion = true;
            }
            // when clearing: flooded cells
            boolean markedCell = false;
            if (!dark && (cellData[idx] & 0x10000) != 0) markedCell = true;
            if (!(uncoveredRegion || markedCell)) continue;
            if (tileCol - 1 > 0    && hasLayer(idx - 1, 0)) floodLine(tileCol, tileRow, -1, 0, dark);
            if (tileCol + 1 < cols && hasLayer(idx + 1, 0)) floodLine(tileCol, tileRow, 1, 0, dark);
            if (tileRow + 1 < rows && hasLayer(idx + cols, 0)) floodLine(tileCol, tileRow, 0, 1, dark);
            if (tileRow - 1 > 0    && hasLayer(idx - cols, 0)) floodLine(tileCol, tileRow, 0, -1, dark);
            cur = true;
        }
        return cur;
    }

    /**
     * Places walls at one level along a row strip of len cells, or along a column strip when depth
     * > len. minY drops to one wall level above the first cell, which is the highest of the strip
     * on screen.
     */
    private void setWallEdges(int col, int row, int len, int depth, int level, int tile) {
        minY = Math.min(screenY(col, row, 0) - 9, minY);
        int n = len;
        int nDelta = 1;
        int mDelta = 0;
        if (depth > len) {
            n = depth;
            nDelta = 0;
            mDelta = 1;
        }
        for (;--n >= 0; col += nDelta, row += mDelta) {
            setWallIf(col, row, level, tile);
        }
    }

    /**
     * Cuts an opening w by h cells at (x0,y0) through the lowest levels wall levels. First it
     * clears extra bits 6 and 13 over the opening and over the cells up-left of it that the wall
     * would overlap. Then for each opening cell it clears bits 30-31 and the wall bits of each
     * removed level, re-runs setWallIf on the neighbours above and to the left, lowers the wall
     * count when the full height is removed, and lays floorTile where a ground wall stood.
     */
    public final void openDoorway(int x0, int y0, int w, int h, int levels, int floorTile) {
        setRevealed(x0 + y0 * cols, false);
        setHighlighted(x0 + y0 * cols, false);
        setFlagged(x0 + y0 * cols, false);
        // Rounds up. Example: levels 1 gives 52, which is not a multiple of 18, so (52+18)/18 = 3
        // steps.
        int len = levels * 52;
        if (len % 18 != 0) len += 18;
        len /= 18;
        int cx = x0;
        int cy = y0;
        while (--len >= 0) {
            int idx = cy * cols + cx;
            int cw = cx + w;
            for (int y = cy; y < cy + h; y++) {
                int idy = idx;
                for (int z = cx; z < cw; z++) {
                    if (inBounds(z, y)) {
                        cellData[idy] &= ~0x2040;
                    }
                    idy++;
                }
                idx += cols;
            }
            cy--;
            cx--;
        }
        int endCol = w + x0;
        int m = h + y0;
        while (--m >= y0) {
            int n = endCol;
            while (--n >= x0) {
                // Read before the level bits are cleared below, because hasLayer would then return
                // false.
                boolean topmost = hasLayer(n + m * cols, 0);
                int off = m * cols + n;
                int prev = (cellData[off] & (3 << 14)) >> 14;
                cellFlags[off] &= 1073741823;
                for (int z = 0, s = 0; z < levels; z++, s += 3) {
                    if (hasLayer(off, z)) {
                        cellFlags[off] &= ~(7 << s);
                        // rebuild the neighbours' edges
                        if (m > 0) {
                            refreshWall(n, m - 1, z, getTile(n, m - 1, z));
                        }
                        if (n > 0) {
                            refreshWall(n - 1, m, z, getTile(n - 1, m, z));
                        }
                    }
                }
                // A wall taller than the opening keeps its count, so its upper levels remain over
                // the gap.
                if (prev == levels) cellData[off] &= ~(3 << 14);
                if (topmost && floorTile >= 0) setCellTile(n, m, floorTile);
            }
        }
    }

    /**
     * mode bit 1 cuts (sets bit 16, which paint hides); otherwise the walls are restored. Bit 4
     * acts on this region alone and bit 8 on every region of its group. With bit 8 every
     * ground-wall cell in the rectangles changes; with bit 4 only cells on the far column below
     * the first row, or on the far row right of the first column. Unless its tile has a -128
     * tileFloor entry, a changed cell also sets or clears the faces of its left and upper
     * neighbours.
     */
    private void applyFlags(int region, int mode) {
        int signKey = 0;
        int normalOff = 0;
        int k = 0;
        if ((mode & 1) == 1) {
            normalOff = 65536;
            signKey = -1;
        }
        if ((mode & 4) == 4) {
            pathBuf[k++] = region;
        } else if ((mode & 8) == 8) {
            // Collects every region whose group id matches this region's group.
            short rem = regions[region][0];
            int freq = regionCount;
            while (--freq > 0) {
                if (regions[freq][0] != rem) continue;
                pathBuf[k++] = freq;
            }
        }
        int freq = k;
        while (--freq >= 0) {
            int cycle = pathBuf[freq];
            int left = regions[cycle][1];
            int top = regions[cycle][2];
            int w = regions[cycle][3];
            int h = regions[cycle][4];
            int bottom = h + top;
            int right = w + left;
            int idx = top * cols + left;
            for (int n = top; n < bottom; n++, idx += cols) {
                int idy = idx;
                for (int m = left; m < right; m++, idy++) {
                    if (!hasLayer(idy, 0)) continue;
                    boolean split = false;
                    if ((mode & 4) == 4) {
                        if (n > top && m == right - 1 || m > left && n == bottom - 1) {
                            // is the cell above inside one of the listed regions
                            int a = n - 1, b = m, nm = k, bounced = 0;
                            if (b >= 0 && a >= 0) while (--nm >= 0) {
                                int over = pathBuf[nm];
                                int sx = regions[over][1];
                                if (b < sx) continue;
                                int sy = regions[over][2];
                                if (a < sy) continue;
                                if (b >= sx + regions[over][3]) continue;
                                if (a >= sy + regions[over][4]) continue;
                                bounced = 1;
                                break;
                            }
                            if (bounced != 0) split = true;
                        }
                    } else if ((mode & 8) == 8) {
                        split = true;
                    }
                    if (split) {
                        if (Globals.tileFloor[getTile(m, n, 0)] != -128) {
                            if (m > 0 && hasLayer(idy - 1, 0)) {
                                cellFlags[idy - 1] &= ~(1 << 1);
                                cellFlags[idy - 1] |= (1 << 1) & signKey;
                            }
                            if (n > 0 && hasLayer(idy - cols, 0)) {
                                cellFlags[idy - cols] &= ~(1 << 0);
                                cellFlags[idy - cols] |= (1 << 0) & signKey;
                            }
                        }
                        cellData[idy] &= ~(1 << 16);
                        cellData[idy] |= normalOff;
                    }
                }
            }
        }
    }

    /**
     * Maps a 16.16 position to the region index of the half-cell it lies in, splitting each cell
     * along the line fracX = fracY. fracX <= fracY reads the upper field and a larger fracX the
     * lower. Example: (3.5, 2.25) has fracX 0x8000 > fracY 0x4000, so it reads the lower field of
     * cell (3,2).
     */
    private int cellOf(int col, int row) {
        if ((col & 65535) <= (row & 65535)) { // mask 16 bits
            return fieldAt(col >> 16, row >> 16, 1);
        }
        return fieldAt(col >> 16, row >> 16, 2);
    }

    /**
     * dir 1 reads bits 7-12; any other dir reads bits 0-5. The extra bits are masked off.
     */
    private int getCellField(int index, int dir) {
        int k = cellData[index];
        if (dir == 1) k >>= 7;
        return k & 63;
    }

    private int fieldAt(int col, int row, int dir) {
        return getCellField(row * cols + col, dir);
    }

    /**
     * Covers every group, then uncovers the group under object 0, using its destination when its
     * type is 13. It undoes the cut applied for the previous state and applies the new one:
     * single-region mode (5) while the object is inside a room rectangle, group mode (9)
     * otherwise, each undone by 6 or 10. When object 0 changes cell, it re-runs markAround.
     */
    public final void updateCover(int index) {
        // cover every region
        int nregions = regionCovered.length;
        // Entry 0 is left unchanged; group ids start at 1.
        while (--nregions > 0) {
            regionCovered[nregions] = true;
        }
        MapObject obj = objects[0];
        int next;
        if (obj.type == 13) {
            next = cellOf(obj.destX, obj.destY);
        } else {
            next = cellOf(obj.posX, obj.posY);
        }
        short region = regions[next][0];
        short old = regions[prevCell][0];
        regionCovered[region] = false;
        boolean nOnPath = hasRegion(0);
        // Once object 0 has left the cell it was marked from, the walls cut in front of that cell
        // are restored.
        if (obj.cellIndex != prevId && prevPathOk) {
            markAround(prevId % cols, prevId / cols, false);
        }
        // Same group and same cell: only a change between inside and outside a rectangle requires
        // switching between single-region and group mode.
        if (old == region && obj.cellIndex == prevId) {
            if (prevOnPath != nOnPath) {
                if (prevOnPath) {
                    applyFlags(prevCell, 6);
                    applyFlags(next, 9);
                } else {
                    applyFlags(prevCell, 10);
                    applyFlags(next, 5);
                }
            }
        } else {
            // Region index 0 means no room, so only the old cut is undone.
            if (next == 0) {
                if (prevOnPath) {
                    applyFlags(prevCell, 6);
                } else {
                    applyFlags(prevCell, 10);
                }
            } else {
                if (prevOnPath) {
                    applyFlags(prevCell, 6);
                } else {
                    applyFlags(prevCell, 10);
                }
                if (nOnPath) {
                    applyFlags(next, 5);
                } else {
                    applyFlags(next, 9);
                }
            }
        }
        prevCell = next;
        prevOnPath = nOnPath;
        // markAround runs only on a cell change, and its result decides whether the next change
        // must clear.
        if (obj.cellIndex != prevId) {
            prevPathOk = markAround(obj.posX >> 16, obj.posY >> 16, true);
            prevId = obj.cellIndex;
        }
    }

    /**
     * Does the same for objects[index] using the cur* state. It never resets regionCovered, so it
     * adds to what updateCover uncovered and must run after it. It leaves object 0's cuts alone:
     * marks are not cleared when curId equals prevId, and the old region is only restored while
     * object 0 is outside every rectangle.
     */
    public final void updateCoverFor(int index) {
        if (index < 0) return;
        MapObject obj = objects[index];
        int objCell;
        if (obj.type == 13) {
            objCell = cellOf(obj.destX, obj.destY);
        } else {
            objCell = cellOf(obj.posX, obj.posY);
        }
        short region = regions[objCell][0];
        short lastRegion = regions[curCell][0];
        regionCovered[region] = false;
        boolean nOnPath = hasRegion(index);
        if (obj.cellIndex != curId && curId != prevId && curPathOk) {
            markAround(curId % cols, curId / cols, false);
        }
        // A last mark that found nothing (curPathOk false) counts like staying in the same cell.
        if (lastRegion == region && (obj.cellIndex == curId || !curPathOk)) {
            if (curOnPath != nOnPath) {
                if (curOnPath) {
                    applyFlags(curCell, 6);
                    applyFlags(objCell, 9);
                } else {
                    applyFlags(curCell, 10);
                    applyFlags(objCell, 5);
                }
            }
        } else {
            if (objCell == 0) {
                if (curOnPath && !prevOnPath) {
                    applyFlags(curCell, 6);
                } else if (!prevOnPath) {
                    applyFlags(curCell, 10);
                }
            } else {
                if (curOnPath && !prevOnPath) {
                    applyFlags(curCell, 6);
                } else if (!prevOnPath) {
                    applyFlags(curCell, 10);
                }
                if (nOnPath) {
                    applyFlags(objCell, 5);
                } else {
                    applyFlags(objCell, 9);
                }
            }
        }
        curCell = objCell;
        curOnPath = nOnPath;
        if (obj.cellIndex != curId) {
            curPathOk = markAround(obj.posX >> 16, obj.posY >> 16, true);
            curId = obj.cellIndex;
        }
    }

    /**
     * True when the object's integer cell lies in some region rectangle. Unlike cellOf, it ignores
     * the cell fields, so cells claimed outside a rectangle do not count.
     */
    private boolean hasRegion(int index) {
        MapObject obj = objects[index];
        int col = obj.posX >> 16;
        int row = obj.posY >> 16;
        if (findRegion(col, row, 0, 0) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Centres the view on object 0's screen position plus the offsets, then clamps x to [0,
     * isoWidth-viewWidth] and y to [minY, isoHeight-viewHeight]. min is applied last, so on a map
     * smaller than the view the upper bound wins. Example: isoWidth 360, viewWidth 240 and screen
     * x 300 give left 180, clamped to 120.
     */
    public final void centerOn(int index, int offsetX, int offsetY) {
        int posY = objects[0].posY;
        int posX = objects[0].posX;
        int screenX = screenX(posX, posY) + offsetX;
        int screenY = screenYOf(posX, posY) + offsetY;
        int left = screenX - (viewWidth >> 1);
        int top = screenY - (viewHeight >> 1);
        viewX = Math.min(Math.max(left, 0), isoWidth - viewWidth);
        viewY = Math.min(Math.max(top, minY), isoHeight - viewHeight);
    }

    /**
     * Draws one frame at viewX/viewY in map pixels. It finds each row's visible column span,
     * clears to black and draws floor tiles. It then re-sorts drawOrder, since object keys depend
     * on current positions, and walks it to draw wall stacks and object slices back to front.
     * Effects, markers and bullets follow, and the covers of covered groups go on top.
     */
    public final void paint(Graphics g) {
        int h = viewHeight;
        int w = viewWidth;
        int camX = viewX;
        int camY = viewY;
        g.setClip(0, 0, w, h);
        int right = camX + w - 1;
        int bottom = camY + h - 1;
        // visible column span of each row
        computeView(right, camY);
        // computeView turned the top-right corner into a cell. From it, the loop below walks left
        // along the top edge, where col-1, row+1 keeps screen y and moves 36 px left, writing row
        // starts.
        firstRow = viewRow;
        int col = viewCol;
        int left = cellLeft(col, firstRow);
        // When the corner is in the top 8 px of its diamond, the cell up-left of it is visible
        // too, 18 px further left.
        if (camY - 9 * (firstRow + col) < 8) {
            setRowSpan(col, firstRow, 0);
            col--;
            left -= 18;
        }
        int iy = firstRow;
        int minLeft = camX - 36;
        while (left > minLeft) {
            setRowSpan(col, iy, 0);
            left -= 36;
            col--;
            iy++;
        }
        // Left edge: from the top-left corner, col+1, row+1 keeps x and moves 18 px down, writing
        // row starts.
        computeView(camX, camY);
        iy = viewRow;
        col = viewCol;
        int screenY = 9 * (iy + col);
        if (camX - cellLeft(col, iy) < 18) {
            setRowSpan(col, iy, 0);
            screenY += 9;
            iy++;
        }
        while (screenY <= bottom) {
            setRowSpan(col, iy, 0);
            screenY += 18;
            col++;
            iy++;
        }
        // Bottom edge, from the bottom-left corner. These writes use k 1 and come after all k 0
        // writes, because k 0 also overwrites the row's end.
        computeView(camX, bottom);
        lastRow = viewRow;
        col = viewCol;
        left = cellLeft(col, lastRow);
        setRowSpan(col, lastRow, 0);
        if (camX - left < 18) {
            setRowSpan(col - 1, lastRow, 0);
        }
        if (bottom - 9 * (lastRow + col) > 8) {
            setRowSpan(col, lastRow, 1);
            left += 18;
            col++;
        }
        iy = lastRow;
        while (left <= right) {
            setRowSpan(col, iy, 1);
            left += 36;
            col++;
            iy--;
        }
        // Right edge: from the bottom-right corner, col-1, row-1 moves 18 px up, writing row ends.
        computeView(right, bottom);
        iy = viewRow;
        col = viewCol;
        screenY = 9 * (iy + col);
        if (right - cellLeft(col, iy) >= 18) {
            setRowSpan(col, iy, 1);
            iy--;
            screenY -= 9;
        }
        int topLimit = camY - 17;
        while (screenY > topLimit) {
            setRowSpan(col, iy, 1);
            screenY -= 18;
            col--;
            iy--;
        }
        firstRow = Math.max(firstRow, 0);
        lastRow = Math.min(lastRow, rows - 1);
        g.setClip(0, 0, w, h);
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        // floor
        int idx = firstRow * cols;
        int rowOff = firstRow << 1;
        for (int iy1 = firstRow; iy1 <= lastRow; iy1++) {
            short x1 = rowSpans[rowOff++];
            int lft = cellLeft(x1, iy1) - camX;
            int cellScreenY = 9 * (iy1 + x1) - camY;
            int rgt = rowSpans[rowOff++] + idx;
            for (int iy2 = x1 + idx; iy2 <= rgt; iy2++) {
                int fb = cellFlags[iy2];
                int rw = iy2 / cols;
                int tile = getTile(iy2 - rw * cols, rw, 0);
                // A cell with no ground-wall bits shows its own tile. A wall cell shows only the
                // underlay of a tile with a -128 tileFloor entry; its wall is drawn later in depth
                // order.
                if ((fb & 7) == 0) {
                    Sprite spr = tileSprites[(fb >> 9) & 127];
                    spr.paint(g, lft, cellScreenY);
                } else if (Globals.tileFloor[tile] == -128 && Globals.tileUnderlay[tile] != -128) {
                    Sprite spr = tileSprites[Globals.tileUnderlay[tile]];
                    spr.paint(g, lft, cellScreenY);
                }
                lft += 18;
                cellScreenY += 9;
            }
            idx += cols;
        }
        // walls and objects in depth order
        sortDrawOrder();
        for (int i = 0; i < drawOrder.length; i++) {
            if (drawOrder[i] >> 31 == 0) {
                int cell = (drawOrder[i] & 2147418112) >> 16;
                int cellCol = cell % cols;
                int cellRow = cell / cols;
                // sy is the top of the ground-level wall sprite, 43 px above the cell's top. Each
                // higher level is 52 px above the one below.
                int sy = 9 * (cellRow + cellCol) - 43 - viewY;
                int sx = originX - 18 * (cellRow - cellCol) - viewX;
                if (sy + 60 > 0 && sy - 120 < viewHeight && sx + 36 > 0 && sx < viewWidth) {
                    int t = cellFlags[cell];
                    boolean hasWall = (t & 7) != 0;
                    int data = cellData[cell];
                    // Cut wall cells (bit 16) are not drawn.
                    if (!hasWall || (data & 0x10000) == 0) {
                        // In an uncovered room only the ground level is drawn, since l stays 1.
                        // For cells outside rooms or in covered groups, cells with interior bit 6
                        // are skipped and the full wall count is drawn.
                        boolean out = findRegion(cellCol, cellRow, 0, 0) == 0;
                        boolean covered = regionCovered[regions[data & 63][0]];
                        int l = 1;
                        if (covered || out) {
                            if ((data & 0x40) != 0) continue;
                            l = (data & 0xc000) >> 14;
                        }
                        int ct = (data & 0xc000) >> 14;
                        int ti = 0;
                        int z = 0;
                        int j = 0;
                        int tileShift = 9;
                        int hh = 0;
                        int ak = sy;
                        // Per level, j and tileShift advance to that level's face bits and tile.
                        // hh picks the sprite animation, capped by the wall count and by the
                        // sprite's animation count.
                        while (true) {
                            if (--l < 0) {
                                // floor tile under the top level
                                byte relTile;
                                // ak has already moved up 52 px past the last drawn level, so
                                // ak+43 is the top of the stack, where that level's floor tile is
                                // laid as a cap.
                                if (z != 0 && (relTile = Globals.tileFloor[ti]) != -128) {
                                    tileSprites[relTile].paint(g, sx, ak + 43);
                                }
                                break;
                            }
                            z = (t >> j) & 7;
                            ti = (t >> tileShift) & 127;
                            if (ak < viewHeight) {
                                if ((z & 2) != 0) {
                                    colFaceSprites[ti].setAnimation(Math.min(hh, colFaceSprites[ti].getAnimationCount() - 1));
                                    colFaceSprites[ti].paint(g, sx + 18, ak);
                                }
                                if ((z & 1) != 0) {
                                    rowFaceSprites[ti].setAnimation(Math.min(hh, rowFaceSprites[ti].getAnimationCount() - 1));
                                    rowFaceSprites[ti].paint(g, sx, ak);
                                }
                            }
                            if (hh < ct) hh++;
                            // Stops once a level's top is above the view while more levels remain;
                            // the cap is then not drawn.
                            if (l != 0 && ak <= -8) {
                                break;
                            }
                            ak -= 52;
                            j += 3;
                            tileShift += 7;
                        }
                    }
                }
            } else {
                int i2 = (drawOrder[i] & 2147418112) >> 16;
                int i3 = drawOrder[i] & 65535;
                MapObject obj = objects[i2];
                // Centre x and ground y of the object from its 16.16 position, the same values
                // screenX and screenYOf give.
                int x1 = originX + 18 - ((obj.posY - obj.posX) * 18 >> 16) - viewX;
                int y0 = ((obj.posY + obj.posX) * 9 >> 16) - viewY;
                // The culling margin grows with the footprint and is at least 108 px.
                int y2 = Math.max(108, Math.max(obj.width * 36, obj.depth * 17));
                if ((obj.flags & 8192) == 0 && y0 > 0 - y2 && y0 < viewHeight + y2 && x1 > 0 - y2 && x1 < viewWidth + y2) {
                    if (obj.width > 1 || obj.depth > 1) {
                        // draw only the slice belonging to this cell
                        int clipLeft;
                        int clipWidth;
                        // Each slice draws through a vertical strip, so each part sorts at its own
                        // cell's depth. Example: width 2 and depth 2 give slices 0, 1, 2 clipped
                        // at x1-36 (18 wide), x1-18 (36 wide) and x1+18 (36 wide).
                        if (i3 < obj.width) {
                            clipLeft = x1 - (obj.width - i3) * 18;
                            if (i3 == obj.width - 1) {
                                // A one-cell-wide object's only row slice is 72 px wide and starts
                                // 36 px further left.
                                if (i3 == 0) {
                                    clipLeft -= 36;
                                    clipWidth = 72;
                                } else {
                                    clipWidth = 36;
                                }
                            } else {
                                clipWidth = 18;
                            }
                        } else {
                            clipLeft = x1 + (i3 - obj.width + 1) * 18;
                            if (i3 == obj.width + obj.depth - 2) {
                                clipWidth = 36;
                            } else {
                                clipWidth = 18;
                            }
                        }
                        g.setClip(clipLeft, 0, clipWidth, viewHeight);
                    }
                    if ((obj.flags & 64) != 0 && obj.health > 0 && iconSprites[527] != null) {
                        iconSprites[527].paint(g, x1, y0);
                    }
                    if (obj.baseSprite >= 0 && iconSprites[obj.baseSprite] != null) {
                        obj.drawSprite(g, iconSprites[obj.baseSprite], x1, y0, obj.baseFrame);
                    }
                    if (obj.bodySprite >= 0 && iconSprites[obj.bodySprite] != null) {
                        obj.drawSprite(g, iconSprites[obj.bodySprite], x1, y0, obj.bodyFrame);
                    }
                    if (obj.topSprite >= 0 && iconSprites[obj.topSprite] != null) {
                        if ((obj.flags & 64) != 0) {
                            // center on the body sprite
                            int[] c = Globals.frameBounds(iconSprites[obj.bodySprite], 0);
                            int cx = x1 + c[0] + c[2] / 2;
                            int cy = y0 + c[1] + c[3] / 2;
                            obj.drawSprite(g, iconSprites[obj.topSprite], cx, cy, obj.topFrame);
                        } else {
                            obj.drawSprite(g, iconSprites[obj.topSprite], x1, y0, obj.topFrame);
                        }
                    }
                    // health bar
                    if ((obj.flags & 64) != 0 && obj.health > 0 && obj.maxHealth > 1000 && obj.type != 13
                            || (obj.flags & 16) != 0 && obj.health > 0 && obj.health < obj.maxHealth) {
                        // A 24 by 8 black box with a green fill at least 1 px wide. Example:
                        // health 50 of 200 gives 22*50/200 = 5 px.
                        g.setColor(0);
                        g.fillRect(x1 - 12, y0 + 8, 24, 8);
                        g.setColor(65280);
                        g.fillRect(x1 - 11, y0 + 9, Math.max(1, 22 * obj.health / obj.maxHealth), 6);
                    }
                    if (i2 == objects[0].targetIndex) {
                        iconSprites[535].paint(g, x1, y0);
                    }
                    // The full clip is restored after each object, because slices narrow it.
                    g.setClip(0, 0, viewWidth, viewHeight);
                }
            }
        }
        // paint FX
        if (effects != null) {
            // Effect positions are 16.16 like objects, plus a pixel offset. The frame counter
            // wraps at the sprite's frame count.
            for (int eff = 0; eff < 40; eff++) {
                int effTile;
                if ((effTile = effects[eff][0]) != -1 && iconSprites[effTile] != null) {
                    int effX = effects[eff][1];
                    int effY = effects[eff][2];
                    int sx = originX + 18 - ((effY - effX) * 18 >> 16) - viewX + effects[eff][5];
                    int sy = ((effY + effX) * 9 >> 16) - viewY + effects[eff][6];
                    iconSprites[effTile].setAnimation(0);
                    int frame = effects[eff][7] % iconSprites[effTile].getFrameCount();
                    iconSprites[effTile].setFrame(frame);
                    iconSprites[effTile].paint(g, sx, sy);
                }
            }
        }
        // paint markers
        if (markers != null) {
            for (int mar = 0; mar < 10; mar++) {
                if (markers[mar][0] != 0 && iconSprites[506] != null) {
                    int effX = markers[mar][1];
                    int effY = markers[mar][2];
                    int sx = originX + 18 - ((effY - effX) * 18 >> 16) - viewX + markers[mar][3];
                    int sy = ((effY + effX) * 9 >> 16) - viewY + markers[mar][4];
                    iconSprites[506].setAnimation(0);
                    int frame = markers[mar][11] % iconSprites[506].getFrameCount();
                    iconSprites[506].setFrame(frame);
                    iconSprites[506].paint(g, sx, sy);
                }
            }
        }
        // paint bullet FX
        if (bullets != null) {
            for (int mar = 0; mar < 5; mar++) {
                if (bullets[mar][0] != 0) {
                    // The sprite depends on whether [13] is 2 and whether [0] is 4, giving four
                    // choices.
                    int spriteIndex = bullets[mar][13] == 2 ? (bullets[mar][0] == 4 ? 519 : 520) : (bullets[mar][0] == 4 ? 509 : 514);
                    if (iconSprites[spriteIndex] != null) {
                        int effX = bullets[mar][1];
                        int effY = bullets[mar][2];
                        int sx = originX + 18 - ((effY - effX) * 18 >> 16) - viewX + bullets[mar][3];
                        int sy = ((effY + effX) * 9 >> 16) - viewY + bullets[mar][4];
                        iconSprites[spriteIndex].setAnimation(0);
                        int frame = bullets[mar][11] % iconSprites[spriteIndex].getFrameCount();
                        iconSprites[spriteIndex].setFrame(frame);
                        iconSprites[spriteIndex].paint(g, sx, sy);
                    }
                }
            }
        }
        // paint covered regions
        int i2 = regionCount;
        // Only covered groups get a cover. A cover is skipped when its corners lie wholly outside
        // the view, with corner 1 or corner 2 taken as the right side depending on which lies
        // right of the top corner.
        while (--i2 > 0) {
            short[] fl = regions[i2];
            if (!regionCovered[fl[0]]) continue;
            int p = 5;
            for (int x = 0; x < 4; x++) {
                edgeX[x] = fl[p++] - viewX;
                edgeY[x] = fl[p++] - viewY;
            }
            if (edgeY[3] <= 0 || edgeY[0] >= viewHeight || (edgeX[1] > edgeX[0] && (edgeX[1] <= 0 || edgeX[2] >= viewWidth + 18)) || (edgeX[1] <= edgeX[0] && (edgeX[2] <= 0 || edgeX[1] >= viewWidth + 18))) {
                continue;
            }
            short fId = fl[13];
            int[] info;
            // Style 0 draws a one-colour fill, 1 a two-colour fill split at the bottom corner's x,
            // and 3 a lattice of tile sprites; other values draw nothing.
            switch ((info = regionDefs[fId])[0]) {
            case 0:
                fillEdges(info[1], -1, false, g);
                break;
            case 1:
                fillEdges(info[1], info[2], true, g);
                break;
            case 3: {
                // tile the area with a sprite
                Sprite spr = tileSprites[info[1]];
                // Sprites step by half their width and half their height plus 1. Each lattice row
                // runs down-right from the top corner, and rows shift down-left. Example: top y 0,
                // side corner y 40 and stepY 10 give (40+1)/10 = 4 sprites per row.
                int stepY = (spr.getHeight() >> 1) + 1;
                int stepX = spr.getWidth() >> 1;
                int sy, qy;
                if (edgeX[1] > edgeX[0]) {
                    sy = edgeY[1];
                    qy = edgeY[2];
                } else {
                    sy = edgeY[2];
                    qy = edgeY[1];
                }
                int sx = edgeX[0] + 2 - stepX;
                int rowY = edgeY[0];
                int mx = (sy + 1 - rowY) / stepY;
                int ny = (qy + 1 - rowY) / stepY;
                while (--ny >= 0) {
                    int rx = sx;
                    int ry = rowY;
                    int together = mx;
                    while (--together >= 0) {
                        spr.paint(g, rx, ry);
                        rx += stepX;
                        ry += stepY;
                    }
                    sx -= stepX;
                    rowY += stepY;
                }
                break;
            }
            default:
                break;
            }
        }
        viewX = camX;
        viewY = camY;
    }

    /**
     * Sorts the draw entries by their depth key.
     */
    private void sortDrawOrder() {
        // Insertion sort, stable for equal keys. drawKey is recomputed on every comparison.
        for (int i = 1; i < drawOrder.length; i++) {
            int tmp = drawOrder[i];
            int key = drawKey(i);
            int j = i - 1;
            for (; j >= 0 && drawKey(j) > key; j--) {
                drawOrder[j+1] = drawOrder[j];
            }
            drawOrder[j+1] = tmp;
        }
    }

    /**
     * Wall cells return their stored key in the high 16 bits with zero low bits, so an object in
     * the same cell with any fraction sorts after the wall. Example: with cols 10, an object at
     * (3.5, 2.0) gets 53<<16 + 0x8000, after the wall key 53<<16. Objects with flag 8192 get 0. A
     * slice before width-1 moves the position back along x, and a slice after it back along y, by
     * its distance from that slice, clamped at 0. Type 13 moves one cell forward without a
     * fraction. Non-occupying objects keep col and row at 0.
     */
    private final int drawKey(int i) {
        if ((drawOrder[i] >> 31) == 0) {
            return (drawOrder[i] & 65535) << 16;
        }
        int index = (drawOrder[i] & 2147418112) >> 16;
        MapObject z = objects[index];
        if ((z.flags & 8192) != 0) {
            return 0;
        }
        int posX = z.posX;
        int posY = z.posY;
        int col = 0;
        int row = 0;
        if (z.occupiesCells()) {
            int pin;
            if ((pin = (drawOrder[i] & 65535)) < z.width - 1) {
                if ((posX -= (z.width - 1 - pin) << 16) < 0) posX = 0;
            } else if (pin > z.width - 1) {
                if ((posY -= (pin - z.width + 1) << 16) < 0) posY = 0;
            }
            col = posX >> 16;
            row = posY >> 16;
            if (z.type == 13) {
                col++;
                row++;
                posX = 0;
                posY = 0;
            }
        }
        return ((((col + row) * cols + col) << 16) + (posX & 65535) + (posY & 65535));
    }

    /**
     * k 0 writes the row's start and also resets its end to the same column; k 1 writes only the
     * end. Columns are clamped to the map, and rows outside it are ignored.
     */
    private void setRowSpan(int col, int row, int k) {
        if (row < 0 || row >= rows) return;
        int i = row << 1;
        int p;
        if (k == 0) {
            p = Math.max(col, 0);
            rowSpans[i|1] = (short)(p);
        } else {
            p = Math.min(col, cols-1);
        }
        rowSpans[i|k] = (short)(p);
    }

    private boolean inBounds(int col, int row) {
        return (col >= 0 && row >= 0 && col < cols && row < rows);
    }

    /**
     * Needs a nonzero wall count and any of the three bits of the given level. Because the count
     * is tested first, clearing it hides every level.
     */
    private boolean hasLayer(int index, int level) {
        if ((cellData[index] & (3 << 14)) == 0) return false;
        if ((cellFlags[index] & (7 << (0 + (3 * level)))) != 0) return true;
        return false;
    }

    /**
     * Compares the level-0 tile id against fixed lists, with farEnd using the shorter list. A cell
     * with no wall count never blocks.
     */
    public final boolean isBlocking(int index, boolean farEnd) {
        if ((cellData[index] & (3 << 14)) == 0) return false;
        int base = (cellFlags[index] & (127 << 9)) >> 9;
        if (farEnd) {
            if (base == 56 || base == 59 || base == 69) {
                return true;
            }
        } else {
            if (base == 56 || base == 59 || base == 62 || base == 69
                || base == 70 || base == 74 || base == 75 || base == 76) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a wall count, bit 31, some ground-wall bit, and a level-0 tile outside the listed ids.
     */
    public final boolean isBlocked(int index, int radius) {
        if ((cellData[index] & (3 << 14)) == 0) return false;
        if ((cellFlags[index] & (1 << 31)) == 0) return false;
        int base = (cellFlags[index] & (127 << 9)) >> 9;
        if (base == 2 || base == 6 || base == 22 || base == 53 || base == 69 || base == 59
            || base == 60 || base == 63 || base == 64 || base == 65 || base == 66) {
            return false;
        }
        if ((cellFlags[index] & 7) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Accepts the same six tile ids as isOpenGate, but needs only a nonzero wall count rather than
     * ground-wall bits.
     */
    public final boolean isGate(int index) {
        if ((cellData[index] & (3 << 14)) == 0) return false;
        int base;
        if ((base = (cellFlags[index] & (127 << 9)) >> 9) == 6
        || base == 53
        || base == 60
        || base == 69
        || base == 59
        || base == 77
        ) {
            return true;
        }
        return false;
    }

    public final boolean isOpenGate(int index) {
        if (!hasLayer(index, 0)) return false;
        int base;
        if ((base = (cellFlags[index] & (127 << 9)) >> 9) == 6
        || base == 53
        || base == 59
        || base == 60
        || base == 69
        || base == 77
        ) {
            return true;
        }
        return false;
    }

    /**
     * With visible set, a level-0 tile listed in Globals.markedTiles also counts; bit 30 counts
     * either way.
     */
    public final boolean isMarked(int cell, boolean visible) {
        if (visible) {
            int overlay = (cellFlags[cell] >> 9) & 127;
            for (int j = 0; j < Globals.markedTiles.length; j++) {
                if (overlay == Globals.markedTiles[j]) return true;
            }
        }
        if ((cellFlags[cell] & (1 << 30)) != 0) {
            return true;
        }
        return false;
    }

    /**
     * mark bit 2 is checked first and clears bits 30 and 31 (f masks them off, signKey is 0). Bit
     * 4 sets both bits; any other mark sets only bit 30. Cells off the map are skipped.
     */
    public final void setFlags(int col, int row, int width, int height, int mark) {
        int f = -1;
        int signKey = 1 << 30;
        if ((mark & 2) == 2) {
            f = (1 << 30) - 1;
            signKey = 0;
        } else if ((mark & 4) == 4) {
            signKey |= 1 << 31;
        }
        int maxy = row + height;
        int maxx = col + width;
        for (; row < maxy; row++) {
            for (int i = col; i < maxx; i++) {
                if (!inBounds(i, row)) continue;
                int p = row * cols + i;
                cellFlags[p] = (signKey | (cellFlags[p] & f));
            }
        }
    }

    /**
     * Adds a wall at level cursor with tile item, clamped to the tileFloor table, and keeps faces
     * only on exposed sides. This cell gets face 2 when the cell to its right, and face 1 when the
     * cell below, is off the map, lacks a wall at this level or has a -128 tileFloor tile. The
     * left and upper neighbours lose that face when they hold a wall here, unless this tile is
     * -128 and theirs is not. Example: walls at (3,2) then (4,2) leave (3,2) without face 2.
     */
    private void setWallIf(int col, int row, int cursor, int item) {
        int sx = cols - 1;
        int sy = rows - 1;
        int top = cursor * 3;
        int offset = row * cols + col;
        int ty = (cellData[offset] & (3 << 14)) >> 14;
        int type = Math.min(Globals.tileFloor.length - 1, item);
        // The count only grows, so later calls at lower levels keep the full height.
        if (cursor >= ty) {
            cellData[offset] &= ~(3 << 14);
            cellData[offset] |= (cursor+1) << 14; // 1, 2, 3
        }
        cellFlags[offset] |= 4 << top;
        setLevelTile(col, row, cursor, type);
        if (cursor == 0) {
            // Ground walls also set bits 30 and 31.
            cellFlags[offset] |= (3 << 30);
        }
        if (col == sx || !hasLayer(offset + 1, cursor) || Globals.tileFloor[getTile(col + 1, row, cursor)] == -128) {
            cellFlags[offset] |= 2 << top;
        }
        if (row == sy || !hasLayer(offset + cols, cursor) || Globals.tileFloor[getTile(col, row + 1, cursor)] == -128) {
            cellFlags[offset] |= 1 << top;
        }
        if (col > 0 && hasLayer(offset - 1, cursor) && (Globals.tileFloor[type] != -128 || Globals.tileFloor[getTile(col - 1, row, cursor)] == -128)) {
            cellFlags[offset - 1] &= (~(2 << top));
        }
        int above = offset - cols;
        if (row > 0 && hasLayer(above, cursor) && (Globals.tileFloor[type] != -128 || Globals.tileFloor[getTile(col, row - 1, cursor)] == -128)) {
            cellFlags[above] &= (~(1 << top));
        }
    }

    private void refreshWall(int col, int row, int cursor, int item) {
        if (hasLayer(col + row * cols, cursor)) {
            setWallIf(col, row, cursor, item);
        }
    }

    /**
     * The tile must fit 7 bits: level 0 uses bits 9-15, level 1 bits 16-22 and level 2 bits 23-29.
     */
    public final void setLevelTile(int col, int row, int level, int tile) {
        int offset = col + row * cols;
        int num = level * 7;
        num += 9;
        cellFlags[offset] = cellFlags[offset] & ~(127 << num) | tile << num;
    }

    public final void setCellTile(int col, int row, int item) {
        int offset = col + row * cols;
        cellFlags[offset] &= ~(127 << 9);
        cellFlags[offset] |= item << 9;
    }

    /**
     * Sets the level-0 tile over a rectangle, leaving cells that already hold a ground wall.
     */
    public final void fillTiles(int col, int row, int len, int depth, int item) {
        int maxy = row + depth;
        int maxx = col + len;
        for (; row < maxy; row++) {
            int idx = row * cols + col;
            for (int x = col; x < maxx; x++) {
                if (!hasLayer(idx, 0)) {
                    setCellTile(x, row, item);
                }
                idx++;
            }
        }
    }

    /**
     * Converts a map pixel to the cell whose diamond contains it and stores it in viewCol/viewRow.
     * It floors the pixel to an 18 by 9 grid and maps the grid band to a candidate cell, using a
     * second formula once the band is past the last row. It then compares the offset inside the
     * band (a1 from 0 to 8, a2 from the cell's left) with the diamond's 2:1 edges to step to a
     * neighbour.
     */
    private void computeView(int px, int py) {
        // convert map pixel coordinates to a cell
        int col = px / 18;
        int row = py / 9;
        // Rounds toward minus infinity, so y -1 falls in row band -1 rather than 0.
        if (py < 0 && py != row * 9) {
            row--;
        }
        if (px < 0 && px != col * 18) {
            col--;
        }
        int baseRow = row;
        int cellCol;
        int cellRow;
        if (row < rows) {
            int off = col - originX / 18 + row;
            if (off < 0) {
                off &= ~1;
            }
            cellCol = off >> 1;
            cellRow = row - cellCol;
        } else {
            int over = row - rows;
            over++;
            int off = col - over;
            if (off < 0) {
                off &= ~1;
            }
            int half = off >> 1;
            cellCol = over + half;
            cellRow = rows - 1 - half;
        }
        int a1 = py - baseRow * 9;
        int a2 = px - cellLeft(cellCol, cellRow);
        if (a2 < 18) {
            if (a1 <= 8 && a2 < 18 - (a1 + 1 << 1)) {
                cellCol--;
            } else if (a2 < a1 - 8 << 1) {
                cellRow++;
            }
        } else if (a1 <= 8 && a2 >= 18 + (a1 + 1 << 1)) {
            cellRow--;
        } else if (a2 >= 36 - (a1 - 8 << 1)) {
            cellCol++;
        }
        viewCol = cellCol;
        viewRow = cellRow;
    }

    /**
     * Levels above 0 return -1 when the cell has no wall there. Level 0 always returns the stored
     * tile, which is the floor tile when there is no wall.
     */
    public final int getTile(int col, int row, int cursor) {
        int offset = col + row * cols;
        if (cursor > 0) {
            if (!hasLayer(offset, cursor)) return -1;
        }
        return (cellFlags[offset] >> (9 + cursor * 7)) & 127;
    }

    private int cellLeft(int col, int row) {
        return originX - 18 * (row - col);
    }

    /**
     * Top y of the wall sprite at a level: 43 px above the cell's top on the ground, and 52 px
     * higher per level.
     */
    private static int screenY(int col, int row, int level) {
        return 9 * (row + col) - 43 - (level * 52);
    }

    private int cornerX(int col, int row) {
        return originX - 18 * (row - col);
    }

    /**
     * Centre x of a 16.16 position; the +18 moves from the diamond's left edge to its middle.
     */
    public final int screenX(int x, int y) {
        return originX + 18 - ((y - x) * 18 >> 16);
    }

    public static int screenYOf(int x, int y) {
        return (y + x) * 9 >> 16;
    }

    public final int getCols() {
        return cols;
    }

    public final int getRows() {
        return rows;
    }

    /**
     * Bits 17-19 of cellData are plain per-cell flags, cleared over object footprints by
     * clearObjectCells and at a doorway's first cell by openDoorway.
     */
    public final boolean isHighlighted(int index) {
        if ((cellData[index] & (1 << 18)) != 0) return true;
        return false;
    }

    public final boolean isRevealed(int index) {
        if ((cellData[index] & (1 << 17)) != 0) return true;
        return false;
    }

    private final int linearIndex(int col, int row) {
        return row * cols + col;
    }

    public final void setHighlighted(int index, boolean value) {
        if (value) {
            cellData[index] |= (1 << 18);
        } else {
            cellData[index] &= ~(1 << 18);
        }
    }

    public final void setRevealed(int index, boolean value) {
        if (value) {
            cellData[index] |= (1 << 17);
        } else {
            cellData[index] &= ~(1 << 17);
        }
    }

    public final boolean isFlagged(int index) {
        if ((cellData[index] & (1 << 19)) != 0) return true;
        return false;
    }

    public final void setFlagged(int index, boolean value) {
        if (value) {
            cellData[index] |= (1 << 19);
        } else {
            cellData[index] &= ~(1 << 19);
        }
    }
}
