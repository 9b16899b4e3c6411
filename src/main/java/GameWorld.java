/*
 * Runs and draws one round of a top-down kart game on a tile map. update drives a state machine
 * that builds the round for the chosen gameType, then each racing frame it steers the player from
 * key flags, pushes cars out of blocked tiles, steers AI cars toward checkpoint goals and decides
 * win or loss. The paint methods draw tiles, pickups, obstacles, buildings, cars, markers, HUD
 * digits and particles around the camera. World positions use 512 units per tile and drawing uses
 * 40 pixels per tile, converted by toCell. update writes camera, particles, cars and the sprite
 * frames, and the painters read them, so sprites, map data and sineTable must be set before either
 * runs.
 */
import javax.microedition.lcdui.Graphics;

public final class GameWorld {

    /**
     * Screen size in pixels, copied from Display by startGame. Used to centre the camera, cull
     * drawing and scale the faded shapes about the screen centre.
     */
    int screenWidth;
    int screenHeight;
    /**
     * Bits for the caller: 1 is set by enableDebugKeys, 2 on every state change, and 8, 0x10 and 0x20
     * (also 2) by the Hud results in state 3.
     */
    public int flags;
    boolean loaded = false;
    /**
     * When true, the next update in state 1, 4 or 5 builds the player car and the mode's
     * opponents. It is cleared before building, so one request builds the round once.
     */
    boolean needsReload = false;
    /**
     * Round countdown in ms. In state 2 a value at or below zero ends the round in state 5 unless
     * progress has reached goal. Modes 2, 5 and 6 reset it to 99999 when it drops below 5000. Mode
     * 5 sets -1 to force the end.
     */
    public int timer = 0;
    int timeLimit;
    public int score = 0;
    /**
     * Passed with each prompt code to Hud.checkCode in openPrompt.
     */
    public int selectedLevel = -1;
    /**
     * Chooses the setup in update and the per-frame rules in state 2. 0 spawns traffic only. 1
     * counts waypoint cells, 2 runs hunters, 3 spawns one truck, 4 counts time while the player
     * holds focus, 5 races through checkpoints and 6 follows a single quarry car.
     */
    public int gameType = 0;
    /**
     * The round is won (state 4) once progress >= goal. Units depend on the mode: cells reached in
     * mode 1, ms in mode 4 and in the first part of mode 2 (setupMode multiplies goal by 1000),
     * removed hunters later in mode 2, and quarry node arrivals in mode 6.
     */
    public int goal = 0;
    public int progress = 0;
    /**
     * Mode 2 only: ms since a hunter was last relocated or removed. A hunter is acted on only
     * after this passes 4000 (6000 in hardMode), and it resets after each one, so at most one
     * hunter is handled per frame.
     */
    private int stuckTimer = 0;
    /**
     * Mode 2 switches to hardMode once progress has counted goal ms. From then on, lost hunters
     * are removed and counted. When that count reaches carCount, finished is set, and the player
     * must then reach waypoint 0.
     */
    public boolean hardMode;
    public boolean finished;
    /**
     * Mode 6: ms spent away from the 4 to 5 tile band around focusCar. setupMode starts it at
     * -5000, which adds a 5 s grace. At 5000 the timer is zeroed and the round is lost. It also
     * picks the frame of marker sprite 24.
     */
    private int penaltyTimer = 0;
    /**
     * Non-tile sprites, 36 slots filled by loadSprites from ids entries 41 to 76. Slots from 0
     * hold car models selected by Kart.getModel. 10 and 11 are particles, 12 to 27 animate every
     * frame, 27 is the one-shot wreck, 28 and 29 are rings and pickups, 30 and 31 are HUD panels,
     * 32 and 33 are digits and 34 is the speed gauge.
     */
    public Sprite[] sprites = null;
    /**
     * -1 is entry, 0 is idle, 1 is setup, 2 is racing, 3 is a Hud prompt, 4 is after the goal
     * is reached and 5 is after the timer runs out.
     */
    public int state = -1;
    /**
     * Set by the caller each frame. Steering reads leftPressed and rightPressed only while
     * inputChanged is true. Left takes priority when both are held.
     */
    boolean inputChanged = false;
    boolean leftPressed = false;
    boolean rightPressed = false;
    /**
     * Rows of [tileX, tileY]. Mode 1 turns them into row-major cell indices. Mode 2 uses row 0 as
     * the final target. Modes 3 and 6 spawn their single AI car at a waypoint.
     */
    public int[][] waypoints;
    /**
     * Player spawn in world units (512 per tile), applied when the round is built.
     */
    int startX;
    int startY;
    /**
     * Car choice for Kart.modelFor. For enemyIndex, a value >= 0 forces one choice for every
     * opponent, -2 picks at random below 10, and any other negative value cycles through 0 to 9.
     * spawnTraffic avoids both indices.
     */
    int playerIndex;
    int enemyIndex;
    int carCount;
    /**
     * Player starting heading in quarter turns. update shifts it left by 6, so 1 becomes heading
     * 64 of a 256-step circle.
     */
    int startAngle;
    /**
     * ms until the next exhaust particle. update emits one every 50 ms while racing.
     */
    private int spawnTimer;
    /**
     * Ring of 20 particles, each [x, y, heading, type, life ms, speed in units per second].
     * addParticle overwrites slots in turn. update moves live ones and paintParticles draws them.
     * The caller must allocate at least 20 rows of 6.
     */
    int[][] particles;
    private int particleIndex;
    /**
     * Pixel position shown at the screen centre (40 px per tile). Kept at least half a screen
     * inside the world by updateCamera.
     */
    int[] camera = new int[2];
    /**
     * Smoothed look-ahead offset of the camera in 16.16 fixed-point pixels. It carries over
     * between frames so the view eases toward the heading.
     */
    private int lookAheadX;
    private int lookAheadY;
    /**
     * Map size in tiles. With 512 units per tile it sets the wrap size in update and the bounds in
     * isWalkable.
     */
    public int mapWidth;
    public int mapHeight;
    /**
     * World size in pixels. updateCamera uses it to stop the view at the far edges.
     */
    int worldWidth;
    int worldHeight;
    /**
     * One byte per tile in row-major order (index y * mapWidth + x). Unsigned values above 20
     * block cars, the value indexes tileSprites, and 40 is left undrawn.
     */
    public byte[] trackMap;
    private Sprite[] tileSprites;
    /**
     * Rows of [x, y, w, h, tone, brightness, style, palette] in world units, read by
     * paintBuildings. Style 0 to 4 chooses the detail pattern and palette 0 to 3 chooses the
     * colours.
     */
    public int[][] buildings;
    /**
     * Rows of [x, y, w, h, kind] in world units. Kinds 9 to 12 are drawn by paintPickups as sprite
     * frames. Kinds 0 to 8 and 13 to 15 are drawn as shapes by paintObstacles.
     */
    public int[][] pickups;
    /**
     * Sequence of targets for the round. In mode 5 it holds checkpoint indices, in mode 1 map cell
     * indices. A car's getCheckpoint value indexes into it.
     */
    public int[] checkpointOrder;
    /**
     * Number of targets in checkpointOrder. setupMode sets it for modes 1 and 5, and mode 5
     * compares car checkpoints against it.
     */
    private int checkpointCount = 10;
    int opponentCount;
    /**
     * Player position in the mode 5 race, 1 being the leader. rankOf rewrites it every frame.
     */
    int playerRank;
    /**
     * The car the mode revolves around: the player by default, the truck in mode 3, the quarry in
     * mode 6. paintCar and paintOffscreenMarker draw its marker, and in mode 4 progress grows
     * while it is the player.
     */
    public Kart focusCar;
    public Kart previousFocusCar;
    /**
     * Set to 1500 by setupMode and counted down by mode 4. It stops decreasing once negative.
     */
    public int tagBackTimer = 0;
    /**
     * World position of the last wreck. paintCars draws sprite 27 there only while both
     * coordinates are positive.
     */
    int wreckX;
    int wreckY;
    /**
     * Rows of [tileX, tileY, link0, link1, link2, link3]. Links are indexes of other rows or -1.
     * pickNextGoal follows the links, and setupMode, spawnTraffic and rankOf use the rows for
     * placement and order.
     */
    public int[][] checkpoints;
    /**
     * Owns every Kart in the round. The arrays it returns end at the first null, so every loop
     * here stops at that null as well as at the length.
     */
    ArenaUnits cars;
    Kart playerCar;
    /**
     * popupTimer counts down the 1000 ms display of popupEvent. popupShown marks that the queue
     * must be drained before the next event is fetched.
     */
    int popupTimer = 0;
    int popupEvent = 0;
    private boolean popupShown = false;
    /**
     * 256 fixed-point sine values. Callers shift products right by 16, so entries are scaled by
     * 65536. It must be filled before sine is called.
     */
    static int[] sineTable;
    /**
     * Order in which loadSprites visits the ids table, sorted by id. It is computed on the first
     * call and reused.
     */
    private int[] sortOrder;
    /**
     * When false, faded shapes are drawn at depth 0 and gradients keep only their top layer. This
     * gives a flat, cheaper picture.
     */
    private boolean detailed = true;
    /**
     * Set to 800 by setState and counted down by update.
     */
    private int stateTimer = 0;
    /**
     * Total ms passed to update. States 4 and 5 wait until it exceeds 1000, and paintObstacles
     * takes a 10 s light cycle from it. startGame does not reset it.
     */
    private int elapsedTime;

    /**
     * Sets up a fresh round with startGame, then gives Hud the normal font.
     */
    public GameWorld(Font2 normalFont, Font2 boldFont) {
        this.startGame();
        Hud.init(normalFont);
    }

    /**
     * Leaves screen size and Hud uninitialised. Call startGame before the first update.
     */
    public GameWorld() {
    }

    /**
     * Main gameplay update. Handles state machine, physics simulation,
     * AI decisions, collision resolution, and win/lose conditions.
     */
    public final void update(int dt) {
        // State machine: -1 goes to 0 at once. 0 waits for a state to be set from outside. 1, 4
        // and 5 build the round on demand and tick visuals. 2 runs the race. 3 feeds Hud until
        // it returns a result.
        if (stateTimer > 0) {
            // The countdown stops once it reaches zero or below.
            stateTimer -= dt;
        }

        // Counted before the state checks, so time also passes in states -1 and 0.
        elapsedTime += dt;
        // Entry step: moving to idle here sets flag 2, which tells the caller the world is ready
        // for a real state.
        if (state == -1) {
            setState(0);
            return;
        }
        if (state == 0) {
            return;
        }

        if (state == 1 || state == 4 || state == 5) {
            if (needsReload) {
                needsReload = false;
                // loadShapes reads collision outlines from the chosen sprite's frames, so
                // loadSprites must have run before a round is built.
                int model = Kart.modelFor(playerIndex);
                // Kind 0 marks the player car. AI cars are created with 5, which update and
                // paintCars treat as AI.
                playerCar = Kart.create(0, model, loadShapes(model));
                cars.addUnit(playerCar);
                playerCar.setPosition(startX, startY);
                playerCar.setHeading(startAngle << 6);
                // Traffic is spawned after setupMode because setupMode ends by setting every
                // existing car's phase to the mode. Spawning traffic later keeps traffic in phase
                // 0, which only roams between checkpoints. Mode 2 always adds 9 traffic cars
                // whatever carCount is, and modes 4 and 5 add none.
                if (gameType == 0) {
                    spawnTraffic(carCount);
                } else if (gameType == 1) {
                    setupMode(1);
                    spawnTraffic(carCount);
                } else if (gameType == 2) {
                    setupMode(2);
                    spawnTraffic(9);
                } else if (gameType == 3) {
                    setupMode(3);
                    spawnTraffic(carCount);
                } else if (gameType == 4) {
                    setupMode(4);
                } else if (gameType == 5) {
                    setupMode(5);
                } else if (gameType == 6) {
                    setupMode(6);
                    spawnTraffic(carCount);
                }
                // One visibility and collision pass before the first drawn frame, so cars placed
                // on top of each other are pushed apart before the intro prompt opens.
                updateVisibility();
                cars.resolveCollisions(dt);
                openPrompt(0);
            }

            // Sprites and camera keep moving in these states, so the view follows the player
            // during intro and result screens.
            updateSprites(dt);
            updateCamera(playerCar, dt);

            // States 4 and 5 report their outcome code to Hud, then hand over to state 3. This
            // happens only once elapsedTime is past 1000 ms.
            if (state == 4 && elapsedTime > 1000) {
                Hud.trigger(131072);
                setState(3);
            }
            if (state == 5 && elapsedTime > 1000) {
                Hud.trigger(131073);
                setState(3);
            }
        } else if (state == 2) {
            // Read player steering input
            if (inputChanged) {
                // inputChanged gates steering. leftPressed steers negative and rightPressed steers
                // positive, with the drag constant as full lock.
                int steer = playerCar.getSteerLock();
                if (leftPressed) {
                    playerCar.setSteerInput(-steer);
                } else if (rightPressed) {
                    playerCar.setSteerInput(steer);
                } else {
                    playerCar.clearSteer();
                }
            } else {
                playerCar.clearSteer();
            }

            // A stun halves the throttle while active
            if (playerCar.getStunTimer() > 0) {
                playerCar.setThrottle(playerCar.getEngineForce() / 2);
            } else {
                playerCar.setThrottle(playerCar.getEngineForce());
            }

            // Visibility is refreshed first because resolveCollisions and the wall pass below
            // depend on whether each car is controllable.
            updateVisibility();
            cars.resolveCollisions(dt);
            Kart[] frameUnits = cars.getAllUnits();
            // Wrap positions around the map edges
            for (int idx = 0; idx < frameUnits.length && frameUnits[idx] != null; idx++) {
                Kart unit = frameUnits[idx];
                int hw = mapWidth << 9;
                int vh = mapHeight << 9;
                unit.setPosition(
                        (unit.getX() + hw) % hw,
                        (unit.getY() + vh) % vh);
            }

            Kart[] units = cars.getAllUnits();
            // Mode 5 checkpoint test. side is 0 for the first target. Otherwise it is 1 if the row
            // changed from the previous target, which means vertical travel, and 2 otherwise. The
            // hit box is widened by 1024 across the direction of travel. For example, target tile
            // (3,5) with side 1 gives left 512, right 3072, top 2560, bottom 3072.
            if (gameType == 5) {
                int cpId = checkpointOrder[playerCar.getCheckpoint()];
                int side = playerCar.getCheckpoint() == 0 ? 0
                        : checkpoints[cpId][1] != checkpoints[checkpointOrder[playerCar.getCheckpoint() - 1]][1] ? 1 : 2;
                int padX = side == 0 ? 256 : side == 1 ? 1024 : 0;
                int padY = side == 0 ? 256 : side == 2 ? 1024 : 0;
                // Called for its side effect: rankOf refreshes playerRank, which the finish test
                // below reads.
                rankOf(playerCar);
                if (overlapsBox(playerCar, (checkpoints[cpId][1] << 9) - padY, (checkpoints[cpId][0] << 9) - padX,
                        (checkpoints[cpId][1] + 1 << 9) + padY, (checkpoints[cpId][0] + 1 << 9) + padX)) {
                    // At the start of each lap except the last, prompt code 2 is offered to Hud.
                    if (playerCar.getCheckpoint() % checkpoints.length == 0 && playerCar.getCheckpoint() < checkpointCount - 1) {
                        openPrompt(2);
                    }
                    playerCar.setCheckpoint(playerCar.getCheckpoint() + 1);
                }
                // Finishing: in first place the round is won by setting progress to goal. In any
                // other place timer -1 makes it end in state 5.
                if (playerCar.getCheckpoint() >= checkpointCount || progress >= goal) {
                    if (playerRank <= 1) {
                        progress = goal;
                    }
                    timer = -1;
                }
                // Keeps the countdown from ending these modes. Once it falls below 5000 it jumps
                // back to 99999, so the round ends by the mode's own rules.
                if (timer > 0 && timer < 5000) {
                    timer = 99999;
                }
            } else if (gameType == 6) {
                if (timer > 0 && timer < 5000) {
                    timer = 99999;
                }
                // Distance in whole tiles between the player and the car being followed. For
                // example, dx 3 and dy 4 give sqrt(25) = 5, which is inside the safe band of 4 to
                // 5.
                int ptx = playerCar.getX() / 512;
                int pty = playerCar.getY() / 512;
                int ftx = focusCar.getX() / 512;
                int fty = focusCar.getY() / 512;
                int dx = Math.abs(ptx - ftx);
                int dy = Math.abs(pty - fty);
                int distance = TrigUtil.sqrt(dx * dx + dy * dy);
                if (distance >= 4 && distance <= 5) {
                    penaltyTimer = 0;
                } else {
                    penaltyTimer += dt;
                    if (penaltyTimer >= 5000) {
                        timer = 0;
                    }
                }
            } else if (gameType == 2) {
                if (timer > 0 && timer < 5000) {
                    timer = 99999;
                }
                // After hardMode has been won, the round ends when the player car overlaps
                // waypoint 0's tile.
                if (finished) {
                    if (overlapsBox(playerCar,
                            waypoints[0][1] << 9, waypoints[0][0] << 9,
                            waypoints[0][1] + 1 << 9, waypoints[0][0] + 1 << 9)) {
                        progress = goal;
                    }
                } else {
                    int playerTileX = playerCar.getX() / 512;
                    int playerTileY = playerCar.getY() / 512;
                    stuckTimer += dt;
                    // Only hunters (phase 2) are considered, and only after stuckTimer passes the
                    // limit. A hunter is lost when it falls outside a window around the player: up
                    // to 7 tiles behind, 28 tiles ahead and 14 tiles to either side, relative to
                    // the player's facing.
                    for (int j1 = 0; j1 < units.length && units[j1] != null; j1++) {
                        Kart motorcycle = units[j1];
                        int limit = hardMode ? 6000 : 4000;
                        if (motorcycle != playerCar && motorcycle.getPhase() == 2 && stuckTimer > limit) {
                            int motoTileX = motorcycle.getX() / 512;
                            int motoTileY = motorcycle.getY() / 512;
                            // Rounds the heading to the nearest quarter turn, 0 to 3. For example,
                            // heading 100 gives (132 % 256) / 64 = 2, and heading 240 gives 272 %
                            // 256 = 16, so 0.
                            int playerDir = (playerCar.getHeading() + 32) % 256 / 64;
                            if (playerDir == 0) {
                                if (motoTileX + 7 < playerTileX || motoTileX > playerTileX + 28 || Math.abs(motoTileY - playerTileY) > 14) {
                                    if (hardMode) {
                                        progress++;
                                        cars.removeUnit(motorcycle);
                                    } else {
                                        // Normal mode moves the lost hunter 5 tiles ahead and 3 to
                                        // the side of the player. placeCarAt then searches outward
                                        // from there for a free walkable tile. Only the upper map
                                        // edge is clamped here.
                                        placeCarAt(motorcycle, Math.min(playerTileX + 5, mapWidth - 1), Math.min(playerTileY + 3, mapHeight - 1));
                                    }
                                    stuckTimer = 0;
                                }
                            } else if (playerDir == 1) {
                                if (motoTileY + 7 < playerTileY || motoTileY > playerTileY + 28 || Math.abs(motoTileX - playerTileX) > 14) {
                                    if (hardMode) {
                                        progress++;
                                        cars.removeUnit(motorcycle);
                                    } else {
                                        placeCarAt(motorcycle, Math.min(playerTileX + 3, mapWidth - 1), Math.min(playerTileY + 5, mapHeight - 1));
                                    }
                                    stuckTimer = 0;
                                }
                            } else if (playerDir == 2) {
                                if (motoTileX + 28 < playerTileX || motoTileX > playerTileX + 7 || Math.abs(motoTileY - playerTileY) > 14) {
                                    if (hardMode) {
                                        progress++;
                                        cars.removeUnit(motorcycle);
                                    } else {
                                        placeCarAt(motorcycle, Math.min(playerTileX - 5, mapWidth - 1), Math.min(playerTileY + 3, mapHeight - 1));
                                    }
                                    stuckTimer = 0;
                                }
                            } else if (playerDir == 3) {
                                if (motoTileY + 28 < playerTileY || motoTileY > playerTileY + 7 || Math.abs(motoTileX - playerTileX) > 14) {
                                    if (hardMode) {
                                        progress++;
                                        cars.removeUnit(motorcycle);
                                    } else {
                                        placeCarAt(motorcycle, Math.min(playerTileX + 3, mapWidth - 1), Math.min(playerTileY - 5, mapHeight - 1));
                                    }
                                    stuckTimer = 0;
                                }
                            }
                        }
                    }
                    // In hardMode, progress counts removed hunters. Reaching goal sets finished
                    // and switches the target to waypoint 0 with goal 1, and prompt code 3 is
                    // offered.
                    if (hardMode) {
                        if (progress >= goal) {
                            finished = true;
                            progress = 0;
                            goal = 1;
                            openPrompt(3);
                        }
                    } else {
                        // progress counts milliseconds until hardMode. After that it counts
                        // removed hunters, and goal becomes carCount, which is the number of hunters
                        // spawned.
                        progress += dt;
                        if (progress >= goal) {
                            hardMode = true;
                            progress = 0;
                            goal = carCount;
                            openPrompt(2);
                        }
                    }
                }
            } else if (gameType == 1) {
                // checkpointOrder holds row-major cell indices here. For example, with mapWidth
                // 20, cell 45 is row 2, column 5, giving the box top 1024, left 2560, bottom 1536,
                // right 3072. The array has goal + 1 entries, and the round is won when progress
                // reaches goal, before the last entry is passed.
                int cell = checkpointOrder[playerCar.getCheckpoint()];
                if (overlapsBox(playerCar, cell / mapWidth << 9, cell % mapWidth << 9,
                        cell / mapWidth + 1 << 9, cell % mapWidth + 1 << 9)) {
                    progress++;
                    playerCar.setCheckpoint(playerCar.getCheckpoint() + 1);
                }
            } else if (gameType == 4) {
                // Counts down while zero or above, so it stops just below zero.
                if (tagBackTimer >= 0) {
                    tagBackTimer -= dt;
                }
                if (focusCar == playerCar) {
                    progress += dt;
                }
            }

            // The countdown runs after the mode rules, so a value they pinned to 99999 or -1 is
            // used this frame.
            if (timer > 0) {
                timer -= dt;
            }

            // A car whose damage reaches getMaxDamage is wrecked. This zeroes the timer and
            // starts the one-shot sprite 27 at the wreck position.
            if (playerCar.damage >= playerCar.getMaxDamage()) {
                timer = 0;
                wreckX = playerCar.getX();
                wreckY = playerCar.getY();
                sprites[27].setFrame(0);
            }

            // Progress is checked first, so reaching goal on the same frame the timer expires
            // counts as a win.
            if (progress >= goal) {
                timer = 0;
                setState(4);
            } else if (timer <= 0) {
                setState(5);
            }

            // Wall pass for controllable cars. Each pass handles at most one contact and repeats
            // from the new position until nothing moves, for at most 151 passes per car. Cars that
            // are not controllable are not pushed out of walls.
            for (int i = 0; i < frameUnits.length && frameUnits[i] != null; i++) {
                Kart car = frameUnits[i];
                if (car.isControllable()) {
                    int attempts = 0;
                    boolean moved;
                    do {
                        moved = false;
                        int tileX = car.getX() / 512;
                        int tileY = car.getY() / 512;
                        // When inside a blocked tile, the search widens one tile at a time. It
                        // moves the car a quarter tile (step << 7, so 128 units at step 1) per
                        // free direction found, first along the axes, then toward free diagonals.
                        // The do-while then checks the new position again.
                        if (!isWalkable(tileX, tileY)) {
                            // Search outwards for the nearest walkable tile
                            boolean found = false;
                            for (int step = 1; !found; step++) {
                                if (isWalkable(tileX - step, tileY)) {
                                    car.setPosition(car.getX() - (step << 7), car.getY());
                                    found = true;
                                } else if (isWalkable(tileX + step, tileY)) {
                                    car.setPosition(car.getX() + (step << 7), car.getY());
                                    found = true;
                                }
                                if (isWalkable(tileX, tileY + step)) {
                                    car.setPosition(car.getX(), car.getY() + (step << 7));
                                    found = true;
                                } else if (isWalkable(tileX, tileY - step)) {
                                    car.setPosition(car.getX(), car.getY() - (step << 7));
                                    found = true;
                                }
                                if (!found) {
                                    if (isWalkable(tileX - step, tileY - step) || isWalkable(tileX - step, tileY + step)) {
                                        car.setPosition(car.getX() - (step << 7), car.getY());
                                        found = true;
                                    } else if (isWalkable(tileX + step, tileY - step) || isWalkable(tileX + step, tileY + step)) {
                                        car.setPosition(car.getX() + (step << 7), car.getY());
                                        found = true;
                                    }
                                    if (isWalkable(tileX + step, tileY + step) || isWalkable(tileX - step, tileY + step)) {
                                        car.setPosition(car.getX(), car.getY() + (step << 7));
                                        found = true;
                                    } else if (isWalkable(tileX + step, tileY - step) || isWalkable(tileX - step, tileY - step)) {
                                        car.setPosition(car.getX(), car.getY() - (step << 7));
                                        found = true;
                                    }
                                }
                            }
                            moved = true;
                        } else if (slideCar(car, tileX, tileY, -1, -1, 32, 0, 64)
                                || slideCar(car, tileX, tileY, 1, -1, 96, 128, 64)
                                || slideCar(car, tileX, tileY, -1, 1, 224, 0, 192)
                                || slideCar(car, tileX, tileY, 1, 1, 160, 128, 192)
                                || pushCar(car, tileX, tileY, 0, -1, 64)
                                || pushCar(car, tileX, tileY, 0, 1, 192)
                                || pushCar(car, tileX, tileY, -1, 0, 0)
                                || pushCar(car, tileX, tileY, 1, 0, 128)) {
                            moved = true;
                        }
                        attempts++;
                    } while (moved && attempts <= 150);
                }
                // Driving logic applies only to AI cars (kind 5). The player car is steered from
                // input above.
                if (car.getMode() == 5) {
                    if (car.getStunTimer() > 0) {
                        car.setThrottle(car.getEngineForce() / 2);
                        // While stunned an AI car steers randomly in [-2d, 2d), where d is
                        // its steering lock.
                        car.setSteerInput(-2 * car.getSteerLock() + TrigUtil.randomBelow(4 * car.getSteerLock()));
                    } else {
                        // In mode 5, an AI car that has passed every checkpoint crawls at a tenth
                        // of its engine force, so it stays near the finish.
                        if (gameType == 5) {
                            if (car != playerCar && car.getCheckpoint() >= checkpointCount) {
                                car.setThrottle(car.getEngineForce() / 10);
                            } else {
                                car.setThrottle(car.getEngineForce());
                            }
                        } else {
                            car.setThrottle(car.getEngineForce());
                        }

                        // Arrival window in world units on each axis: half a tile, or three
                        // quarters of a tile for race (5) and quarry (6) cars.
                        int radius = car.getPhase() != 5 && car.getPhase() != 6 ? 256 : 384;
                        // A car with no node yet starts at checkpoint 0 and picks a random link
                        // from it.
                        if (car.getCurrentNode() == -1) {
                            car.setCurrentNode(0);
                            pickNextGoal(car, -1);
                        }
                        if (Math.abs(car.getGoalX() - car.getX()) < radius && Math.abs(car.getGoalY() - car.getY()) < radius) {
                            // Race cars follow checkpointOrder. Once past its end they roam by
                            // random links.
                            if (car.getPhase() == 5) {
                                car.setCheckpoint(car.getCheckpoint() + 1);
                                car.setCurrentNode(car.getTargetNode());
                                if (car.getCheckpoint() >= checkpointCount) {
                                    pickNextGoal(car, -1);
                                } else {
                                    pickNextGoal(car, checkpointOrder[car.getCheckpoint()]);
                                }
                            } else {
                                // Other cars pick a random link but try up to 10 more times to
                                // avoid going straight back to the node they came from.
                                int previous = car.getCurrentNode();
                                car.setCurrentNode(car.getTargetNode());
                                pickNextGoal(car, -1);
                                for (int retry = 0; retry < 10 && car.getTargetNode() == previous; retry++) {
                                    pickNextGoal(car, -1);
                                }
                                // A decision timer of 2000 makes the phase 2, 3 and 4 timers below fire on
                                // the next frame.
                                if (car.getPhase() != 0) {
                                    car.setDecisionTimer(2000);
                                }
                                // In mode 6, each node the quarry reaches adds 1 to progress.
                                if (car.getPhase() == 6) {
                                    progress++;
                                }
                            }
                            // Arriving cancels any detour, so the steering below starts fresh
                            // toward the new goal.
                            car.setItemA(-1);
                            car.setItemB(-1);
                        }
                        // target starts as the car's stored travel heading and is
                        // replaced below by a heading toward the goal or a detour.
                        if (car.getStunTimer() <= 0) {
                            int target = car.getTravelHeading();
                            int k3 = car.getX() / 512;
                            int l3 = car.getY() / 512;
                            // The decision timer counts ms. Reaching 2000 triggers
                            // a new decision.
                            if (car.getPhase() == 4) {
                                car.setDecisionTimer(car.getDecisionTimer() + dt);
                                if (car != focusCar && focusCar == playerCar && (car.getDecisionTimer() >= 2000
                                        || Math.abs(car.getX() - playerCar.getX()) < 1536 && Math.abs(car.getY() - playerCar.getY()) < 1536)) {
                                    interceptPlayer(car);
                                } else if (car != focusCar) {
                                    if (car.getDecisionTimer() >= 2000) {
                                        // Wander to a random walkable tile near the map centre
                                        int midX = mapWidth >> 1;
                                        int midY = mapHeight >> 1;
                                        // Random tile within spread of the map centre, retried
                                        // until walkable. For example, mapWidth 20 gives midX 10,
                                        // spread 9 and x in [1, 19). The same spread is used for
                                        // y.
                                        int spread = 2 * mapWidth / 4 - 1;
                                        int targetX = midX - spread + TrigUtil.randomBelow(spread << 1);
                                        int targetY = midY - spread + TrigUtil.randomBelow(spread << 1);
                                        while (!isWalkable(targetX, targetY)) {
                                            targetX = midX - spread + TrigUtil.randomBelow(spread << 1);
                                            targetY = midY - spread + TrigUtil.randomBelow(spread << 1);
                                        }
                                        car.setGoal((targetX << 9) + 256, (targetY << 9) + 256);
                                        car.setItemA(-1);
                                        car.setItemB(-1);
                                        car.setDecisionTimer(0);
                                    }
                                } else if (car.getDecisionTimer() >= 2000) {
                                    sendToFarEdge(car);
                                }
                            } else if (car.getPhase() == 3) {
                                car.setDecisionTimer(car.getDecisionTimer() + dt);
                                if (car.getDecisionTimer() >= 2000) {
                                    // Phase 3: the truck flees to a far corner when within 10000
                                    // units of the player by approxDistance, and otherwise aims
                                    // ahead of the player. It decides every 2000 ms.
                                    if (TrigUtil.approxDistance(car.getX() - playerCar.getX(), car.getY() - playerCar.getY()) < 10000) {
                                        sendToFarEdge(car);
                                    } else {
                                        interceptPlayer(car);
                                    }
                                }
                            } else if (car.getPhase() == 2) {
                                // Hunters' timer runs at half speed, so they re-aim every 4000 ms
                                // of play, or at once within 3 tiles of the player.
                                car.setDecisionTimer(car.getDecisionTimer() + dt / 2);
                                if (car.getDecisionTimer() >= 2000 || Math.abs(car.getX() - playerCar.getX()) < 1536 && Math.abs(car.getY() - playerCar.getY()) < 1536) {
                                    interceptPlayer(car);
                                }
                            }
                            // Detour in progress. itemB 0 and 2 steer toward column itemA, and 1
                            // and 3 toward row itemA. When the main axis is blocked, 0 goes -y and
                            // 2 goes +y. When both are blocked, the detour switches to a row (or
                            // column) two tiles off. Reaching the line ends the detour with target
                            // = current heading, so the car stops turning. Heading 0 is +x, 64 +y,
                            // 128 -x and 192 -y.
                            if (car.getItemB() != -1 && car.getItemA() != -1) {
                                // Follow the current detour until its line is reached
                                if (car.getItemB() == 0) {
                                    if (k3 == car.getItemA()) {
                                        target = car.getHeading();
                                        car.setItemB(-1);
                                        car.setItemA(-1);
                                    } else if (k3 == car.getItemA() - 1 && isWalkable(k3 + 1, l3)) {
                                        target = 0;
                                    } else if (k3 < car.getItemA() - 1 && isWalkable(k3 + 1, l3)) {
                                        target = 0;
                                    } else if (k3 < car.getItemA() && isWalkable(k3, l3 - 1)) {
                                        target = 192;
                                    } else if (k3 < car.getItemA() && isWalkable(k3, l3 + 1)) {
                                        target = 64;
                                        car.setItemB(2);
                                    } else if (k3 == car.getItemA() + 1 && isWalkable(k3 - 1, l3)) {
                                        target = 128;
                                    } else if (k3 > car.getItemA() + 1 && isWalkable(k3 - 1, l3)) {
                                        target = 128;
                                    } else if (k3 > car.getItemA() && isWalkable(k3, l3 - 1)) {
                                        target = 192;
                                    } else if (k3 > car.getItemA() && isWalkable(k3, l3 + 1)) {
                                        target = 64;
                                        car.setItemB(2);
                                    }
                                } else if (car.getItemB() == 2) {
                                    if (k3 == car.getItemA()) {
                                        target = car.getHeading();
                                        car.setItemB(-1);
                                        car.setItemA(-1);
                                    } else if (k3 == car.getItemA() - 1 && isWalkable(k3 + 1, l3)) {
                                        target = 0;
                                    } else if (k3 < car.getItemA() - 1 && isWalkable(k3 + 1, l3)) {
                                        target = 0;
                                    } else if (k3 < car.getItemA() && isWalkable(k3, l3 + 1)) {
                                        target = 64;
                                    } else if (k3 < car.getItemA() && isWalkable(k3 - 1, l3)) {
                                        target = 128;
                                        car.setItemB(3);
                                        car.setItemA(l3 + 2);
                                    } else if (k3 == car.getItemA() + 1 && isWalkable(k3 - 1, l3)) {
                                        target = 128;
                                    } else if (k3 > car.getItemA() + 1 && isWalkable(k3 - 1, l3)) {
                                        target = 128;
                                    } else if (k3 > car.getItemA() && isWalkable(k3, l3 + 1)) {
                                        target = 64;
                                    } else if (k3 > car.getItemA() && isWalkable(k3 + 1, l3)) {
                                        target = 0;
                                        car.setItemB(1);
                                        car.setItemA(l3 + 2);
                                    }
                                } else if (car.getItemB() == 1) {
                                    if (l3 == car.getItemA()) {
                                        target = car.getHeading();
                                        car.setItemB(-1);
                                        car.setItemA(-1);
                                    } else if (l3 == car.getItemA() - 1 && isWalkable(k3, l3 + 1)) {
                                        target = 64;
                                    } else if (l3 < car.getItemA() - 1 && isWalkable(k3, l3 + 1)) {
                                        target = 64;
                                    } else if (l3 < car.getItemA() && isWalkable(k3 + 1, l3)) {
                                        target = 0;
                                    } else if (l3 < car.getItemA() && isWalkable(k3 - 1, l3)) {
                                        target = 128;
                                        car.setItemB(3);
                                    } else if (l3 == car.getItemA() + 1 && isWalkable(k3, l3 - 1)) {
                                        target = 192;
                                    } else if (l3 > car.getItemA() + 1 && isWalkable(k3, l3 - 1)) {
                                        target = 192;
                                    } else if (l3 > car.getItemA() && isWalkable(k3 + 1, l3)) {
                                        target = 0;
                                    } else if (l3 > car.getItemA() && isWalkable(k3 - 1, l3)) {
                                        target = 128;
                                        car.setItemB(3);
                                    }
                                } else if (car.getItemB() == 3) {
                                    if (l3 == car.getItemA()) {
                                        target = car.getHeading();
                                        car.setItemB(-1);
                                        car.setItemA(-1);
                                    } else if (l3 == car.getItemA() - 1 && isWalkable(k3, l3 + 1)) {
                                        target = 64;
                                    } else if (l3 < car.getItemA() - 1 && isWalkable(k3, l3 + 1)) {
                                        target = 64;
                                    } else if (l3 < car.getItemA() && isWalkable(k3 - 1, l3)) {
                                        target = 128;
                                    } else if (l3 < car.getItemA() && isWalkable(k3, l3 - 1)) {
                                        target = 192;
                                        car.setItemB(0);
                                        car.setItemA(k3 - 2);
                                    } else if (l3 == car.getItemA() + 1 && isWalkable(k3, l3 - 1)) {
                                        target = 192;
                                    } else if (l3 > car.getItemA() + 1 && isWalkable(k3, l3 - 1)) {
                                        target = 192;
                                    } else if (l3 > car.getItemA() && isWalkable(k3 - 1, l3)) {
                                        target = 128;
                                    } else if (l3 > car.getItemA() && isWalkable(k3, l3 + 1)) {
                                        target = 0;
                                        car.setItemB(2);
                                        car.setItemA(k3 - 2);
                                    }
                                }
                            } else if (car.getX() > car.getGoalX() + radius && car.getY() > car.getGoalY() + radius) {
                                if (isWalkable(k3, l3 - 1) && isWalkable(k3 - 1, l3) && isWalkable(k3 - 1, l3 - 1)) {
                                    target = 160;
                                } else if (!isWalkable(k3, l3 - 1) && isWalkable(k3 - 1, l3)) {
                                    target = 128;
                                } else if (isWalkable(k3, l3 - 1) && !isWalkable(k3 - 1, l3)) {
                                    target = 192;
                                } else if (car.getItemC() == 0) {
                                    car.setItemA(k3 - 2);
                                    car.setItemB(2);
                                    car.setItemC(1);
                                } else {
                                    car.setItemB(1);
                                    car.setItemA(l3 - 2);
                                    car.setItemC(0);
                                }
                            } else if (car.getX() > car.getGoalX() + radius && car.getY() < car.getGoalY() - radius) {
                                if (isWalkable(k3, l3 + 1) && isWalkable(k3 - 1, l3) && isWalkable(k3 - 1, l3 + 1)) {
                                    target = 96;
                                } else if (!isWalkable(k3, l3 + 1) && isWalkable(k3 - 1, l3)) {
                                    target = 128;
                                } else if (isWalkable(k3, l3 + 1) && !isWalkable(k3 - 1, l3)) {
                                    target = 64;
                                } else if (car.getItemC() == 0) {
                                    car.setItemA(k3 - 2);
                                    car.setItemB(0);
                                    car.setItemC(1);
                                } else {
                                    car.setItemB(1);
                                    car.setItemA(l3 + 2);
                                    car.setItemC(0);
                                }
                            } else if (car.getX() < car.getGoalX() - radius && car.getY() > car.getGoalY() + radius) {
                                if (isWalkable(k3, l3 - 1) && isWalkable(k3 + 1, l3) && isWalkable(k3 + 1, l3 - 1)) {
                                    target = 224;
                                } else if (!isWalkable(k3, l3 - 1) && isWalkable(k3 + 1, l3)) {
                                    target = 0;
                                } else if (isWalkable(k3, l3 - 1) && !isWalkable(k3 + 1, l3)) {
                                    target = 192;
                                } else {
                                    car.setItemA(l3 - 2);
                                    car.setItemB(3);
                                    if (car.getItemC() == 0) {
                                        car.setItemA(k3 + 2);
                                        car.setItemB(2);
                                        car.setItemC(1);
                                    } else {
                                        car.setItemB(3);
                                        car.setItemA(l3 - 2);
                                        car.setItemC(0);
                                    }
                                }
                            } else if (car.getX() < car.getGoalX() - radius && car.getY() < car.getGoalY() - radius) {
                                if (isWalkable(k3, l3 + 1) && isWalkable(k3 + 1, l3) && isWalkable(k3 + 1, l3 + 1)) {
                                    target = 32;
                                } else if (!isWalkable(k3, l3 + 1) && isWalkable(k3 + 1, l3)) {
                                    target = 0;
                                } else if (isWalkable(k3, l3 + 1) && !isWalkable(k3 + 1, l3)) {
                                    target = 64;
                                } else if (car.getItemC() == 0) {
                                    car.setItemA(k3 + 2);
                                    car.setItemB(0);
                                    car.setItemC(1);
                                } else {
                                    car.setItemB(3);
                                    car.setItemA(l3 + 2);
                                    car.setItemC(0);
                                }
                            } else if (car.getX() > car.getGoalX() + radius) {
                                if (isWalkable(k3 - 1, l3)) {
                                    target = 128;
                                } else if (isWalkable(k3, l3 - 1) && isWalkable(k3, l3 - 2)) {
                                    car.setItemA(k3 - 1);
                                    car.setItemB(0);
                                } else if (isWalkable(k3, l3 + 1) && isWalkable(k3, l3 + 2)) {
                                    car.setItemA(k3 - 1);
                                    car.setItemB(2);
                                } else {
                                    car.setItemA(l3 + 2);
                                    car.setItemB(3);
                                }
                            } else if (car.getX() < car.getGoalX() - radius) {
                                if (isWalkable(k3 + 1, l3)) {
                                    target = 0;
                                } else if (isWalkable(k3, l3 - 1) && isWalkable(k3, l3 - 2)) {
                                    car.setItemA(k3 + 1);
                                    car.setItemB(0);
                                } else if (isWalkable(k3, l3 + 1) && isWalkable(k3, l3 + 2)) {
                                    car.setItemA(k3 + 1);
                                    car.setItemB(2);
                                } else {
                                    car.setItemA(l3 - 2);
                                    car.setItemB(3);
                                }
                            } else if (car.getY() < car.getGoalY() - radius) {
                                if (isWalkable(k3, l3 + 1)) {
                                    target = 64;
                                } else if (isWalkable(k3 + 1, l3) && isWalkable(k3 + 2, l3)) {
                                    car.setItemA(l3 + 1);
                                    car.setItemB(1);
                                } else if (isWalkable(k3 - 1, l3) && isWalkable(k3 - 2, l3)) {
                                    car.setItemA(l3 + 1);
                                    car.setItemB(3);
                                } else {
                                    car.setItemA(k3 + 2);
                                    car.setItemB(0);
                                }
                            } else if (car.getY() > car.getGoalY() + radius) {
                                if (isWalkable(k3, l3 - 1)) {
                                    target = 192;
                                } else if (isWalkable(k3 + 1, l3) && isWalkable(k3 + 2, l3)) {
                                    car.setItemA(l3 - 1);
                                    car.setItemB(1);
                                } else if (isWalkable(k3 - 1, l3) && isWalkable(k3 - 2, l3)) {
                                    car.setItemA(l3 - 1);
                                    car.setItemB(3);
                                } else {
                                    car.setItemA(k3 + 2);
                                    car.setItemB(2);
                                }
                            }
                            // Mode 0 has a dead zone: within 4 heading steps of the target,
                            // counting the wrap at 256, the AI does not steer.
                            if (gameType == 0 && (Math.abs(target - car.getHeading()) < 4 || Math.abs(target - car.getHeading()) > 252)) {
                                car.setSteerInput(0);
                            } else {
                                // Steering grows with the heading error up to an eighth of a turn
                                // (32), scaled to the lock. For example, an error of 16 with lock
                                // 10 gives 5. The sign is positive when the target is less than
                                // half a turn ahead in the increasing direction. For example,
                                // heading 250 and target 10 give a positive input, because 250 -
                                // 10 > 128.
                                int l8 = Math.min(Math.abs(target - car.getHeading()), 32);
                                l8 = l8 * car.getSteerLock() / 32;
                                if (target > car.getHeading() && target - car.getHeading() < 128 || target < car.getHeading() && car.getHeading() - target > 128) {
                                    car.setSteerInput(l8);
                                } else {
                                    car.setSteerInput(-l8);
                                }
                            }
                        }
                    }
                }
            }
            updateSprites(dt);
            updateCamera(playerCar, dt);
            // Emit exhaust smoke behind the player car
            int exhaustAngle = playerCar.getHeading() + 128;
            int halfWidth = sprites[0 + playerCar.getModel()].getWidth() >> 1;
            int exhaustDistance = (halfWidth << 9) / 40;
            int carX = playerCar.getX();
            int carY = playerCar.getY();
            if (spawnTimer > 0) {
                spawnTimer -= dt;
            } else {
                addParticle(carX + (sine(exhaustAngle + 64) * exhaustDistance >> 16),
                        carY + (sine(exhaustAngle) * exhaustDistance >> 16) + exhaustDistance / 3, 0, 500, 1);
                spawnTimer = 50;
            }
            // Live particles move along their heading at speed * dt / 1000 units per frame. For
            // example, speed 2048 at dt 50 gives 102 units, split by the 16.16 sine values into x
            // and y.
            for (int i = 0; i < 20; i++) {
                if (particles[i][4] > 0) {
                    particles[i][4] -= dt;
                    int angle = particles[i][2];
                    int travel = particles[i][5] * dt / 1000;
                    int moveX = sine(angle + 64) * travel;
                    int moveY = sine(angle) * travel;
                    particles[i][0] += moveX >> 16;
                    particles[i][1] += moveY >> 16;
                }
            }
            // Shows at most one GameStats2 event at a time. Each one is held in popupEvent for
            // 1000 ms. Events queued during the hold are drained and dropped before the next one
            // is fetched.
            if (popupTimer > 0) {
                popupTimer -= dt;
            } else if (popupShown) {
                while (GameStats2.pollEvent() != 0) {
                }
                popupShown = false;
            } else {
                popupEvent = GameStats2.pollEvent();
                if (popupEvent != 0) {
                    popupTimer = 1000;
                    popupShown = true;
                }
            }
        } else if (state == 3) {
            updateSprites(dt);
            // Hud runs the prompt. Its return value is a key or one of the sentinels below.
            int key = Hud.update(dt);
            // Integer.MIN_VALUE means Hud has no result yet. MIN_VALUE + 1 resumes racing. The
            // sentinels MIN_VALUE + 2 to + 5 raise flags for the caller and leave the state alone.
            if (key != Integer.MIN_VALUE) {
                if (key != -2147483647) {
                    if (key == -2147483646) {
                        // Scores the remaining health on a 0..25 scale. For example, max 100 with
                        // damage 40 gives 15.
                        GameStats2.addStat(14, (playerCar.getMaxDamage() - playerCar.damage) * 25 / playerCar.getMaxDamage());
                        flags |= 0x20;
                        return;
                    }
                    if (key == -2147483644) {
                        flags |= 8;
                        return;
                    }
                    if (key == -2147483645) {
                        flags |= 0x10;
                        return;
                    }
                    if (key == -2147483643) {
                        flags |= 2;
                        return;
                    }
                    // A key that Hud accepts starts a new prompt. setState re-arms stateTimer.
                    if (Hud.trigger(key)) {
                        setState(3);
                        return;
                    }
                }
                setState(2);
            }
        }
    }

    /**
     * Sets which cars are controllable. Only controllable cars get the wall pass, and kind 5 cars
     * are drawn only when controllable. In mode 0 a car counts only while its screen position is
     * within one screen size beyond the edges: for a 240 px wide screen, x from -120 to 359. In
     * other modes all cars count.
     */
    private void updateVisibility() {
        Kart[] units = cars.getActiveUnits();
        for (int i = 0; i < units.length && units[i] != null; i++) {
            Kart car = units[i];
            if (gameType == 0) {
                int cellX = toCell(car.getX());
                int cellY = toCell(car.getY());
                int cx = (screenWidth >> 1) + (cellX - camera[0]);
                int cy = (screenHeight >> 1) + (cellY - camera[1]);
                int mx = screenWidth / 2;
                int my = screenHeight / 2;
                car.setControllable(cx >= mx - screenWidth && cx < mx + screenWidth
                        && cy >= my - screenHeight && cy < my + screenHeight);
            } else {
                car.setControllable(true);
            }
        }
    }

    /**
     * Draws the tiles under the camera. The camera pixel position is converted to world units, and
     * the visible span (half a screen plus one pixel each side) is snapped to whole tiles. The
     * first row and column are clamped at 0. Columns go left to right, and within each column
     * tiles go down, 512 units and 40 px apart.
     */
    public final void paintTiles(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int centerX = (camera[0] << 9) / 40;
        int centerY = (camera[1] << 9) / 40;
        int firstX = Math.max(0, (centerX - ((1 + screenWidth / 2) << 9) / 40) / 512 << 9);
        int lastX = (centerX + ((1 + screenWidth / 2) << 9) / 40) / 512 + 1 << 9;
        int firstY = Math.max(0, (centerY - ((1 + screenHeight / 2) << 9) / 40) / 512 << 9);
        int lastY = (centerY + ((1 + screenHeight / 2) << 9) / 40) / 512 + 1 << 9;
        int tileX = firstX;
        // Screen x of the first tile's left edge. The loop adds 20 px to reach the centre, where
        // each tile sprite is painted.
        int screenX = screenWidth / 2 - toCell(centerX - tileX) - 1;
        while (tileX < lastX) {
            int tileY = firstY;
            int screenY = screenHeight / 2 - toCell(centerY - tileY) - 1;
            while (tileY < lastY) {
                // Step to the tile centre
                tileX += 256;
                tileY += 256;
                screenX += 20;
                screenY += 20;
                int drawX = screenX;
                int drawY = screenY;
                int index = tileY / 512 * mapWidth + tileX / 512;
                byte tile;
                // An index outside the map is skipped, and tile value 40 is left undrawn.
                if (index >= 0 && index < mapWidth * mapHeight && (tile = trackMap[index]) != 40) {
                    tileSprites[tile].paint(g, drawX, drawY);
                }
                tileX -= 256;
                tileY += 256;
                screenX -= 20;
                screenY += 20;
            }
            tileX += 512;
            screenX += 40;
        }
    }

    /**
     * Masks the angle into the 256-step table, so negative and large angles wrap. For example, -64
     * & 0xFF = 192. sine(angle + 64) gives the cosine.
     */
    public static int sine(int angle) {
        return sineTable[angle & 0xFF];
    }

    /**
     * Converts world units to pixels, 40 px per 512-unit tile. For example, 512 gives 40 and 256
     * gives 20, and the division truncates toward zero.
     */
    public static int toCell(int coord) {
        return coord * 40 / 512;
    }

    /**
     * Each change sets flag 2 for the caller and zeroes the player's steering, so a held turn does
     * not carry into the next state.
     */
    final void setState(int state) {
        this.stateTimer = 800;
        this.state = state;
        flags |= 2;
        if (playerCar != null) {
            playerCar.setSteerInput(0);
        }
    }

    /**
     * Tiles outside the map count as blocked, so the wall pass and the path search stay inside.
     * The tile byte is read unsigned and blocks above 20.
     */
    private boolean isWalkable(int tx, int ty) {
        if (tx < 0 || tx >= mapWidth || ty < 0 || ty >= mapHeight) {
            return false;
        }
        tx = Math.max(0, Math.min(mapWidth - 1, tx));
        ty = Math.max(0, Math.min(mapHeight - 1, ty));

        if ((trackMap[ty * mapWidth + tx] & 0xFF) > 20) return false;
        return true;
    }

    /**
     * Handles contact with the diagonal tile at (targetBlock + entry). If both orthogonal
     * neighbours are open, only the corner was hit: the car bounces toward cornerHeading and backs
     * away diagonally 32 units (a sixteenth of a tile) per step until clear. Otherwise the car is
     * snapped flush against each blocked side.
     */
    private boolean slideCar(Kart mover, int targetBlockX, int targetBlockY, int entryX, int entryY, int cornerHeading, int sideHeadingX, int sideHeadingY) {
        boolean wallHit = false;
        int collisionX = targetBlockX + entryX;
        int collisionY = targetBlockY + entryY;

        if (!isWalkable(collisionX, collisionY) && overlapsCell(mover, collisionX, collisionY)) {
            wallHit = true;
            int cx = mover.getX();
            int cy = mover.getY();
            int[][] cdet = mover.getShape();
            boolean hori = isWalkable(collisionX, targetBlockY);
            boolean vert = isWalkable(targetBlockX, collisionY);
            // Only the diagonal tile is blocked: back off along the diagonal
            if (hori && vert) {
                mover.resolveCollision(cornerHeading);
                while (!isWalkable(collisionX, collisionY) && overlapsCell(mover, collisionX, collisionY)) {
                    cx += -entryX << 9 >> 4;
                    cy += -entryY << 9 >> 4;
                    mover.setPosition(cx, cy);
                    collisionX = cx / 512 + entryX;
                    collisionY = cy / 512 + entryY;
                }
            } else {
                if (!hori) {
                    mover.resolveCollision(sideHeadingX);
                    if (entryX == -1) {
                        // Sliding against a vertical wall
                        cx = (collisionX + 1 << 9) - cdet[3][0];
                    } else if (entryX == 1) {
                        cx = (collisionX << 9) - cdet[1][0];
                    }
                }
                if (!vert) {
                    // Sliding against a horizontal wall
                    mover.resolveCollision(sideHeadingY);
                    if (entryY == -1) {
                        cy = (collisionY + 1 << 9) - cdet[0][1];
                    } else if (entryY == 1) {
                        cy = (collisionY << 9) - cdet[2][1];
                    }
                }
                mover.setPosition(cx, cy);
            }
        }
        return wallHit;
    }

    /**
     * Handles contact with the edge tile at (targetBlock + entry). The car bounces toward dirange
     * and is snapped flush against that tile using the matching shape point, repeating while it
     * still overlaps. entryY is tested before entryX, but callers pass only one non-zero entry.
     */
    private boolean pushCar(Kart mover, int targetBlockX, int targetBlockY, int entryX, int entryY, int dirange) {
        boolean wallHit = false;
        int collisionX = targetBlockX + entryX;
        int collisionY = targetBlockY + entryY;

        if (!isWalkable(collisionX, collisionY) && overlapsCell(mover, collisionX, collisionY)) {
            wallHit = true;
            int cx = mover.getX();
            int cy = mover.getY();
            mover.resolveCollision(dirange);

            int[][] cdet = mover.getShape();
            while (overlapsCell(mover, collisionX, collisionY)) {
                if (entryY == -1) {
                    // Pushing from top.
                    cy = (collisionY + 1 << 9) - cdet[0][1];
                } else if (entryY == 1) {
                    // Pushing from below.
                    cy = (collisionY << 9) - cdet[2][1];
                } else if (entryX == -1) {
                    // Pushing from left.
                    cx = (collisionX + 1 << 9) - cdet[3][0];
                } else if (entryX == 1) {
                    // Pushing from right.
                    cx = (collisionX << 9) - cdet[1][0];
                }
                mover.setPosition(cx, cy);
            }
        }
        return wallHit;
    }

    /**
     * True when any of the car's shape points lies strictly inside the box. Points on an edge do
     * not count. Note the argument order: top, left, bottom, right. Only the shape points are
     * tested, not the edges between them.
     */
    private static boolean overlapsBox(Kart car, int top, int left, int bottom, int right) {
        boolean inside = false;
        int cx = car.getX();
        int cy = car.getY();
        int[][] corners = car.getShape();

        for (int i = 0; i < corners.length; i++) {
            int px = cx + corners[i][0];
            int py = cy + corners[i][1];
            inside |= (px > left && px < right && py > top && py < bottom);
        }

        return inside;
    }

    /**
     * Box for one tile. For example, cell (3,2) gives top 1024, left 1536, bottom 1536, right
     * 2048.
     */
    private static boolean overlapsCell(Kart car, int cellX, int cellY) {
        return overlapsBox(car, cellY << 9, cellX << 9, cellY + 1 << 9, cellX + 1 << 9);
    }

    /**
     * Centres the view on the car plus a look-ahead of 30% of the screen along its heading. The
     * look-ahead is eased in with a factor that grows with frame time: 1310/65536 (about 0.02) at
     * dt 5 and 9830/65536 (about 0.15) at dt 100. The result is clamped so the view stays inside
     * the world. If the world is smaller than the screen, the later clamps win.
     */
    private void updateCamera(Kart car, int dt) {
        int cx = car.getX();
        int cy = car.getY();
        int heading = car.getHeading();
        int vx1 = sine(heading + 64);
        int vy1 = sine(heading);
        int gz = vx1 * this.screenWidth * 30 / 100;
        int hz = vy1 * this.screenHeight * 30 / 100;
        int jz = (dt - 5 << 16) / 95;
        int l = Kart.fixedMul(1310, 65536 - jz) + Kart.fixedMul(9830, jz);
        this.lookAheadX = Kart.fixedMul(gz, l) + Kart.fixedMul(this.lookAheadX, 65536 - l);
        this.lookAheadY = Kart.fixedMul(hz, l) + Kart.fixedMul(this.lookAheadY, 65536 - l);
        camera[0] = toCell(cx) + (this.lookAheadX >> 16);
        camera[1] = toCell(cy) + (this.lookAheadY >> 16);
        if (camera[0] < (this.screenWidth >> 1)) {
            camera[0] = this.screenWidth >> 1;
        }
        if (camera[1] < (this.screenHeight >> 1)) {
            camera[1] = this.screenHeight >> 1;
        }
        if (camera[0] > this.worldWidth - (this.screenWidth >> 1)) {
            camera[0] = this.worldWidth - (this.screenWidth >> 1);
        }
        if (camera[1] > this.worldHeight - (this.screenHeight >> 1)) {
            camera[1] = this.worldHeight - (this.screenHeight >> 1);
        }
    }

    /**
     * Sprites 12 to 26 loop every frame. Sprite 27 advances only until finished, so it plays once
     * after setFrame(0).
     */
    private void updateSprites(int dt) {
        sprites[12].advance(dt);
        sprites[13].advance(dt);
        sprites[14].advance(dt);
        sprites[15].advance(dt);
        sprites[16].advance(dt);
        sprites[17].advance(dt);
        sprites[18].advance(dt);
        sprites[19].advance(dt);
        sprites[20].advance(dt);
        sprites[21].advance(dt);
        sprites[22].advance(dt);
        sprites[23].advance(dt);
        sprites[24].advance(dt);
        sprites[25].advance(dt);
        sprites[26].advance(dt);
        if (!sprites[27].isFinished()) {
            sprites[27].advance(dt);
        }
    }

    /**
     * Loads all sprites in ascending id order. It allocates the arrays on first use and skips
     * slots that are already filled, so repeat calls only load what is missing. Entries 0 to 40 go
     * to tileSprites and 41 to 76 to sprites at index - 41. Entries 0 and 40 share an id, so that
     * resource is loaded into both slots. The ids in the long test are loaded with packed set.
     */
    public final void loadSprites(boolean all) {
        System.gc();
        int[] ids = {197544, 197545, 197546, 197547, 197548, 197549, 197550, 197551, 197552, 197553, 197554, 197555, 197556, 197557, 197558, 197559, 197560, 197561, 197562, 197563, 197564, 197565, 197566, 197567, 197568, 197569, 197570, 197571, 197572, 197573, 197574, 197575, 197576, 197577, 197578, 197579, 197580, 197581, 197582, 197583, 197544, 197584, 197585, 197586, 197587, 197588, 262144, 262145, 262146, 262147, 262148, 262150, 262149, 262152, 262153, 262154, 262155, 262156, 262157, 262158, 262159, 262160, 262162, 262161, 262165, 262166, 262163, 262164, 262151, 262167, 262168, 262169, 262170, 262171, 262172, 262173, 197528};
        // Load resources in ascending id order
        if (sortOrder == null) {
            sortOrder = new int[77];
            for (int offset = 0; offset < sortOrder.length; offset++) {
                sortOrder[offset] = offset;
            }
            // Exchange sort: after a swap, offset steps back two so the previous pair is checked
            // again. The ++ then lands on it. When the loop ends, sortOrder lists indices 0 to 76
            // by ascending id.
            for (int offset = 0; offset < sortOrder.length - 1; offset++) {
                if (offset >= 0 && ids[sortOrder[offset]] > ids[sortOrder[offset + 1]]) {
                    int swap = sortOrder[offset + 1];
                    sortOrder[offset + 1] = sortOrder[offset];
                    sortOrder[offset] = swap;
                    offset -= 2;
                }
            }
        }
        for (int offset = 0; offset < 77; offset++) {
            int index = sortOrder[offset];
            int isTile = index < 41 ? 1 : 0;
            if (sprites == null) {
                sprites = new Sprite[36];
            }
            if (tileSprites == null) {
                tileSprites = new Sprite[41];
            }
            if (ids[index] != -1) {
                boolean packed = false;
                if (ids[index] == 262152 || ids[index] == 262153 || ids[index] == 262154 || ids[index] == 262155 || ids[index] == 262156
                        || ids[index] == 262157 || ids[index] == 262158 || ids[index] == 262159 || ids[index] == 262160
                        || ids[index] == 262162 || ids[index] == 262161 || ids[index] == 262165 || ids[index] == 262166
                        || ids[index] == 262163 || ids[index] == 262164 || ids[index] == -1 || ids[index] == -1 || ids[index] == -1
                        || ids[index] == -1 || ids[index] == -1) {
                    packed = true;
                }
                if (isTile == 0) {
                    if (ids[index] != -1 && sprites[index - 41] == null) {
                        sprites[index - 41] = new Sprite(Assets.load(ids[index], false), packed);
                    }
                } else if (isTile == 1 && ids[index] != -1 && tileSprites[index] == null) {
                    tileSprites[index] = new Sprite(Assets.load(ids[index], false), packed);
                }
            }
        }
    }

    /**
     * Returns one outline per sprite frame, each a list of point offsets in world units. The
     * sprite is left on its last frame.
     */
    private int[][][] loadShapes(int spriteId) {
        Sprite sprite = sprites[spriteId];
        short[] data = sprite.getData();
        // data[4] holds the frame count. Each frame then starts with its point count at
        // getRecordListOffset.
        short frameCount = data[4];
        int[][][] shapes = new int[frameCount][][];
        for (int i = 0; i < frameCount; i++) {
            sprite.setFrame(i);
            int offset = sprite.getRecordListOffset();
            short pointCount = data[offset++];
            int[][] shape = new int[pointCount][];
            for (int m = 0; m < pointCount; m++) {
                // Each point record is five shorts. The first is skipped, then x and y, then two
                // sizes whose halves move the point to the centre of its box. The pixels are
                // scaled by 512/40. For example, 20 px becomes 256 units.
                offset++;
                short sx = data[offset++];
                short sy = data[offset++];
                int px = sx + data[offset++] / 2;
                int py = sy + data[offset++] / 2;
                shape[m] = new int[]{(px << 9) / 40, (py << 9) / 40};
            }
            shapes[i] = shape;
        }
        return shapes;
    }

    /**
     * Resets the round to state -1, takes the current display size and clears the round stats and
     * popup. Advancing sprite 27 by 10 s ends any wreck animation left from a previous round.
     */
    public final void startGame() {
        setState(-1);
        int sw = Display.getWidth();
        int sh = Display.getHeight();
        screenWidth = sw;
        screenHeight = sh;
        GameStats2.resetRound();
        popupTimer = 0;
        popupShown = false;
        if (sprites != null && sprites[27] != null) {
            sprites[27].advance(10000);
        }
    }

    /**
     * Draws pickup kinds 9 to 12 as frames 0, 2, 1 and 3 of sprite 29 at their box centres. Boxes
     * entirely off screen are skipped.
     */
    public final void paintPickups(Graphics g) {
        for (int i = 0; i < pickups.length; i++) {
            int px = toCell(pickups[i][0]);
            int py = toCell(pickups[i][1]);
            int pw = toCell(pickups[i][2]);
            int ph = toCell(pickups[i][3]);
            int cx = (screenWidth >> 1) + (px - camera[0]);
            int cy = (screenHeight >> 1) + (py - camera[1]);
            if (cx > screenWidth || cy > screenHeight || cx + pw < 0 || cy + ph < 0) {
                continue;
            }
            if (pickups[i][4] == 9) {
                sprites[29].setFrame(0);
                sprites[29].paint(g, cx + (pw >> 1), cy + (ph >> 1));
            } else if (pickups[i][4] == 10) {
                sprites[29].setFrame(2);
                sprites[29].paint(g, cx + (pw >> 1), cy + (ph >> 1));
            } else if (pickups[i][4] == 11) {
                sprites[29].setFrame(1);
                sprites[29].paint(g, cx + (pw >> 1), cy + (ph >> 1));
            } else if (pickups[i][4] == 12) {
                sprites[29].setFrame(3);
                sprites[29].paint(g, cx + (pw >> 1), cy + (ph >> 1));
            }
        }
    }

    /**
     * Draws obstacle kinds as layered shapes at their screen boxes, skipping boxes entirely off
     * screen. The depth argument of each fill pushes the shape outward from the screen centre to
     * suggest height.
     */
    public final void paintObstacles(Graphics g) {
        for (int i = 0; i < pickups.length; i++) {
            int x = toCell(pickups[i][0]);
            int y = toCell(pickups[i][1]);
            int width = toCell(pickups[i][2]);
            int height = toCell(pickups[i][3]);
            int screenX = (screenWidth >> 1) + (x - camera[0]);
            int screenY = (screenHeight >> 1) + (y - camera[1]);
            if (screenX > screenWidth || screenY > screenHeight || screenX + width < 0 || screenY + height < 0) continue;

            if (pickups[i][4] == 0) {
                int ringSize = 2;
                int ringX = screenX + (width >> 1);
                int ringY = screenY + (height >> 1);

                // Kind 0 draws two rings of sprite 28. Each sits further from the screen centre by
                // (ringSize + 64) / 64. For example, a 64 px offset becomes 66 with ringSize 2 and
                // 68 with 4. Without detailed, the second ring sits at the plain position.
                for (int ring = 0; ring < 2; ring++) {
                    sprites[28].setFrame(ring);
                    int lx = ((ringX - (screenWidth >> 1)) * (ringSize + 64)) >> 6;
                    int ly = ((ringY - (screenHeight >> 1)) * (ringSize + 64)) >> 6;
                    sprites[28].paint(g, (screenWidth >> 1) + lx, (screenHeight >> 1) + ly);
                    if (detailed) {
                        ringSize += 2;
                    } else {
                        ringSize = 0;
                    }
                }
            } else if (pickups[i][4] == 1) {
                // Kinds 1 to 4 have a 10 s cycle: the two lamp colours swap at 5000 ms. Kinds 1
                // and 3 use the opposite phase to kinds 2 and 4.
                int time = elapsedTime % 10000;
                fillGradientRect(g, screenX - 1, screenY + height - 2, 2, 2, 0, 4, 5854563, 7172490, 9014956);
                fillRectFaded(g, screenX - 2, screenY, 4, 4, 1, 12218897);
                fillRectFaded(g, screenX - 2, screenY, 4, 4, 2, time > 5000 ? 16711680 : 10526880);
                fillRectFaded(g, screenX - 2, screenY, 4, 4, 3, time > 5000 ? 10526880 : 65280);
                fillRectFaded(g, screenX - 2, screenY, 4, 4, 4, 15114284);
                fillRectFaded(g, screenX - 1, screenY, 2, height, 5, 9014956);
            } else if (pickups[i][4] == 2) {
                int time = elapsedTime % 10000;
                fillGradientRect(g, screenX, screenY - 1, 2, 2, 0, 4, 5854563, 7172490, 9014956);
                fillRectFaded(g, screenX + width - 4, screenY - 2, 4, 4, 1, 12218897);
                fillRectFaded(g, screenX + width - 4, screenY - 2, 4, 4, 2, time < 5000 ? 16711680 : 10526880);
                fillRectFaded(g, screenX + width - 4, screenY - 2, 4, 4, 3, time < 5000 ? 10526880 : 65280);
                fillRectFaded(g, screenX + width - 4, screenY - 2, 4, 4, 4, 15114284);
                fillRectFaded(g, screenX, screenY - 1, width, 2, 5, 9014956);
            } else if (pickups[i][4] == 3) {
                int time = elapsedTime % 10000;
                fillGradientRect(g, screenX + width - 1, screenY, 2, 2, 0, 4, 5854563, 7172490, 9014956);
                fillRectFaded(g, screenX + width - 2, screenY + height - 4, 4, 4, 1, 12218897);
                fillRectFaded(g, screenX + width - 2, screenY + height - 4, 4, 4, 2, time > 5000 ? 16711680 : 10526880);
                fillRectFaded(g, screenX + width - 2, screenY + height - 4, 4, 4, 3, time > 5000 ? 10526880 : 65280);
                fillRectFaded(g, screenX + width - 2, screenY + height - 4, 4, 4, 4, 15114284);
                fillRectFaded(g, screenX + width - 1, screenY, 2, height, 5, 9014956);
            } else if (pickups[i][4] == 4) {
                int time = elapsedTime % 10000;
                fillGradientRect(g, screenX + width - 2, screenY + height - 1, 2, 2, 0, 4, 5854563, 7172490, 9014956);
                fillRectFaded(g, screenX, screenY + height - 2, 4, 4, 1, 12218897);
                fillRectFaded(g, screenX, screenY + height - 2, 4, 4, 2, time < 5000 ? 16711680 : 10526880);
                fillRectFaded(g, screenX, screenY + height - 2, 4, 4, 3, time < 5000 ? 10526880 : 65280);
                fillRectFaded(g, screenX, screenY + height - 2, 4, 4, 4, 15114284);
                fillRectFaded(g, screenX, screenY + height - 1, width, 2, 5, 9014956);
            } else if (pickups[i][4] == 5) {
                fillRectFaded(g, screenX, screenY, width, height, 3, 9862485);
                fillRectFaded(g, screenX, screenY + (height >> 2), width, height >> 1, 4, 10256984);
                fillGradientRect(g, screenX, screenY, 5, height, 4, 6, 9862485, 11900775, 10066329);
                fillGradientRect(g, screenX + width - 5, screenY, 5, height, 4, 6, 9862485, 11900775, 10066329);
            } else if (pickups[i][4] == 6) {
                fillRectFaded(g, screenX, screenY, width, height, 3, 9862485);
                fillRectFaded(g, screenX + (width >> 2), screenY, width >> 1, height, 4, 10256984);
                fillGradientRect(g, screenX, screenY, width, 5, 4, 6, 9862485, 11900775, 10066329);
                fillGradientRect(g, screenX, screenY + height - 5, width, 5, 4, 6, 9862485, 11900775, 10066329);
            } else if (pickups[i][4] == 7) {
                fillGradientRect(g, screenX, screenY, 4, 4, 0, 3, 8421504, 11579568, 10526880);
                fillGradientRect(g, screenX + width - 4, screenY, 4, 4, 0, 3, 8421504, 11579568, 10526880);
                fillGradientRect(g, screenX, screenY + height - 4, 4, 4, 0, 3, 8421504, 11579568, 10526880);
                fillGradientRect(g, screenX + width - 4, screenY + height - 4, 4, 4, 0, 3, 8421504, 11579568, 10526880);
                fillRectFaded(g, screenX, screenY, width, height, 4, 5197761);
                fillRectFaded(g, screenX + 5, screenY, 6, height, 5, 172543);
                fillRectFaded(g, screenX + 11, screenY, 6, height, 5, 5197761);
                fillRectFaded(g, screenX + 17, screenY, 6, height, 5, 172543);
                fillRectFaded(g, screenX + 23, screenY, 6, height, 5, 5197761);
                fillRectFaded(g, screenX + 29, screenY, 6, height, 5, 172543);
            } else if (pickups[i][4] == 8) {
                fillGradientRect(g, screenX, screenY, 4, 4, 0, 3, 8421504, 11579568, 10526880);
                fillGradientRect(g, screenX + width - 4, screenY, 4, 4, 0, 3, 8421504, 11579568, 10526880);
                fillGradientRect(g, screenX, screenY + height - 4, 4, 4, 0, 3, 8421504, 11579568, 10526880);
                fillGradientRect(g, screenX + width - 4, screenY + height - 4, 4, 4, 0, 3, 8421504, 11579568, 10526880);
                fillRectFaded(g, screenX, screenY, width, height, 4, 5197761);
                fillRectFaded(g, screenX, screenY + 5, width, 6, 5, 172543);
                fillRectFaded(g, screenX, screenY + 11, width, 6, 5, 5197761);
                fillRectFaded(g, screenX, screenY + 17, width, 6, 5, 172543);
                fillRectFaded(g, screenX, screenY + 23, width, 6, 5, 5197761);
                fillRectFaded(g, screenX, screenY + 29, width, 6, 5, 172543);
            } else if (pickups[i][4] == 13) {
                fillRectFaded(g, screenX + (width >> 4) - 1, screenY, width - (width >> 4) - (width >> 2) + 2, height, 2, 6368033);
                fillArcFaded(g, screenX, screenY, width >> 3, height >> 1, 2, 90, 90, 6368033);
                fillRectFaded(g, screenX, screenY + (height >> 2) - 1, width >> 4, (height >> 1) + 2, 2, 6368033);
                fillArcFaded(g, screenX, screenY + (height >> 1), width >> 3, height >> 1, 2, 180, 90, 6368033);
                fillArcFaded(g, screenX + (width >> 1), screenY, width >> 1, height, 2, 270, 180, 6368033);
                fillRectFaded(g, screenX + (width >> 4) - 1, screenY, width - (width >> 4) - (width >> 2) + 2, height, 5, 9915970);
                fillArcFaded(g, screenX, screenY, width >> 3, height >> 1, 5, 90, 90, 9915970);
                fillRectFaded(g, screenX, screenY + (height >> 2) - 1, width >> 4, (height >> 1) + 2, 5, 9915970);
                fillArcFaded(g, screenX, screenY + (height >> 1), width >> 3, height >> 1, 5, 180, 90, 9915970);
                fillArcFaded(g, screenX + (width >> 1), screenY, width >> 1, height, 5, 270, 180, 9915970);
                fillRectFaded(g, screenX + (width >> 4) - 1, screenY + (height >> 4), width - (width >> 4) - (width >> 2) + 2, height - (height >> 3), 5, 7484712);
                fillGradientRect(g, screenX + (width >> 2) + (width >> 3), screenY + (height >> 3), (width >> 4) + (width >> 6), height >> 2, 6, 8, 150104, 2585731, 3114910);
                fillGradientRect(g, screenX + (width >> 2) + (width >> 3) + (width >> 4) + (width >> 5), screenY + (height >> 3), (width >> 4) + (width >> 6), height >> 2, 6, 8, 5909263, 10572592, 12087115);
                fillGradientRect(g, screenX + (width >> 2) + (width >> 3) + (width >> 3) + (width >> 4), screenY + (height >> 3), (width >> 4) + (width >> 6), height >> 2, 6, 8, 10790539, 12632748, 14277578);
                fillGradientRect(g, screenX + (width >> 2) + (width >> 3) + (width >> 4) * 3 + (width >> 5) * 3, screenY + (height >> 3), (width >> 4) + (width >> 6), height >> 2, 6, 8, 10790539, 12632748, 14277578);
                fillGradientRect(g, screenX + (width >> 2) + (width >> 3), screenY + height - ((height >> 3) + (height >> 2)), (width >> 4) + (width >> 6), height >> 2, 6, 8, 150104, 2585731, 3114910);
                fillGradientRect(g, screenX + (width >> 2) + (width >> 3) + (width >> 4) + (width >> 5), screenY + height - ((height >> 3) + (height >> 2)), (width >> 4) + (width >> 6), height >> 2, 6, 8, 10790539, 12632748, 14277578);
                fillGradientRect(g, screenX + (width >> 2) + (width >> 3) + (width >> 3) + (width >> 4), screenY + height - ((height >> 3) + (height >> 2)), (width >> 4) + (width >> 6), height >> 2, 6, 8, 150104, 2585731, 3114910);
                fillGradientRect(g, screenX + (width >> 2) + (width >> 3) + (width >> 4) * 3 + (width >> 5) * 3, screenY + height - ((height >> 3) + (height >> 2)), (width >> 4) + (width >> 6), height >> 2, 6, 8, 5909263, 10572592, 12087115);
                fillGradientRect(g, screenX + (width >> 3), screenY + (height >> 3), (width >> 3) + (width >> 4), height - (height >> 2), 6, 9, 10000536, 10724259, 8947848);
                fillGradientArc(g, screenX + (width >> 3) + (width >> 5), screenY + (height >> 2) + (height >> 3), width >> 4, height >> 2, 10, 18, 0, 360, 6368033, 6368033, 7484712);
                fillArcFaded(g, screenX + (width >> 3) + (width >> 5) + 1, screenY + (height >> 1) - (height >> 4), (width >> 5) - 2, height >> 3, 18, 0, 360, 6368033);
                fillArcFaded(g, screenX + (width >> 3) + (width >> 4) + 1, screenY + (height >> 1) - (height >> 4), (width >> 5) - 2, height >> 3, 18, 0, 360, 6368033);
                fillArcFaded(g, screenX + (width >> 3) + (width >> 5) + 2, screenY + (height >> 1) - (height >> 4) + 1, (width >> 5) - 4, (height >> 3) - 2, 18, 0, 360, 0);
                fillArcFaded(g, screenX + (width >> 3) + (width >> 4) + 2, screenY + (height >> 1) - (height >> 4) + 1, (width >> 5) - 4, (height >> 3) - 2, 18, 0, 360, 0);
                fillGradientRect(g, screenX + (width >> 2), screenY + (height >> 2), width >> 4, height >> 1, 10, 13, 12632256, 13421772, 10066329);
            } else if (pickups[i][4] == 14) {
                fillArcFaded(g, screenX, screenY, width, height / 5 << 1, 2, 0, 180, 4343365);
                fillRectFaded(g, screenX, screenY + height / 5 - 1, width, height / 5 << 2, 2, 4343365);
                int effectivePadding = width >> 3;
                fillArcFaded(g, screenX + effectivePadding, screenY + effectivePadding, width - (effectivePadding << 1), height / 5 << 1, 2, 0, 180, 9804419);
                fillRectFaded(g, screenX + effectivePadding, screenY + height / 5 - 1 + effectivePadding, width - (effectivePadding << 1), (height / 5 << 2) - (effectivePadding << 1), 2, 9804419);
                fillGradientRect(g, screenX + effectivePadding, screenY + height / 5, width - (effectivePadding << 1), height * 3 / 10, 3, 4, 12830135, 12830135, 3618874);
                fillGradientRect(g, screenX + effectivePadding, screenY + height / 5, width - (effectivePadding << 1), height / 5, 4, 5, 12830135, 12830135, 4276804);
                fillRectFaded(g, screenX + (effectivePadding << 1), screenY + (height >> 4) * 12, width - (effectivePadding << 2), height / 5, 2, 2829358);
                fillGradientRect(g, screenX + (width >> 1) - (width >> 4), screenY + (height >> 4) * 10, width >> 3, (height >> 2) / 5, 2, 6, 4478049, 4478049, 4478049);
                fillGradientRect(g, screenX + (width >> 1) - (width >> 4), screenY + (height >> 4) * 10, width >> 3, height * 3 / 10, 6, 6, 5268337, 5268337, 5268337);
            } else if (pickups[i][4] == 15) {
                fillGradientRect(g, screenX, screenY + (height << 1) / 3, width, height / 3, 0, 6, 4473924, 11184810, 8947848);
                fillGradientRect(g, screenX + (width >> 1) - (width >> 3), screenY, width >> 2, height, 7, 8, 4473924, 11184810, 8947848);
            }
        }
    }

    /**
     * Draws each building on screen as a gradient slab, then adds details for its style. Style 4
     * reuses its palette's colours for the rim and roof. Nothing is drawn before the round has a
     * player car.
     */
    public final void paintBuildings(Graphics g) {
        if (playerCar == null || buildings == null) {
            return;
        }
        for (int i = 0; i < buildings.length; i++) {
            int dx = toCell(buildings[i][0]);
            int dy = toCell(buildings[i][1]);
            int dw = toCell(buildings[i][2]);
            int dh = toCell(buildings[i][3]);
            int drawX = (screenWidth >> 1) + (dx - camera[0]);
            int drawY = (screenHeight >> 1) + (dy - camera[1]);
            if (drawX > screenWidth || drawY > screenHeight || drawX + dw < 0 || drawY + dh < 0) {
                continue;
            }
            int tone = buildings[i][4];
            int brightn = buildings[i][5];
            int wall1 = 0;
            int rim1 = 0;
            int roof1 = 0;
            int wall2 = 0;
            int rim2 = 0;
            if (buildings[i][7] == 0) {
                wall1 = 7886917;
                rim1 = 10252873;
            } else if (buildings[i][7] == 1) {
                wall1 = 9147800;
                rim1 = 6182485;
            } else if (buildings[i][7] == 2) {
                wall1 = 6580048;
                rim1 = 5066553;
            } else if (buildings[i][7] == 3) {
                wall1 = 10655083;
                rim1 = 9072970;
            }
            if (buildings[i][6] == 0) {
                wall2 = 4672070;
            } else if (buildings[i][6] == 1) {
                wall2 = 4537672;
            } else if (buildings[i][6] == 2) {
                wall2 = 3483923;
            } else if (buildings[i][6] == 3) {
                wall2 = 7818530;
            } else if (buildings[i][6] == 4) {
                if (buildings[i][7] == 0) {
                    wall2 = 4672070;
                    roof1 = 5987674;
                    rim2 = 3027245;
                } else if (buildings[i][7] == 1) {
                    wall2 = 4537672;
                    roof1 = 5590360;
                    rim2 = 3748412;
                } else if (buildings[i][7] == 2) {
                    wall2 = 3483923;
                    roof1 = 4338714;
                    rim2 = 2694925;
                } else if (buildings[i][7] == 3) {
                    wall2 = 7818530;
                    roof1 = 9067823;
                    rim2 = 6109460;
                }
            }
            fillGradientRect(g, drawX, drawY, dw, dh, brightn * 3, tone * 3, rim1, wall1, wall2);
            if (buildings[i][6] == 0) {
                int light = 5987674;
                int mid = 3882555;
                int dark = 3027245;
                fillRectFaded(g, drawX + 3, drawY + 3, dw - 8, 2, tone * 3, dark);
                fillRectFaded(g, drawX + 3, drawY + 4, 2, dh - 9, tone * 3, dark);
                fillRectFaded(g, drawX + 5, drawY + dh - 5, dw - 8, 2, tone * 3, light);
                fillRectFaded(g, drawX + dw - 5, drawY + 5, 2, dh - 9, tone * 3, light);
                fillRectFaded(g, drawX + 9, drawY + 9, 20, 2, tone * 3, light);
                fillRectFaded(g, drawX + 9, drawY + 10, 2, 19, tone * 3, light);
                fillRectFaded(g, drawX + 29, drawY + 11, 2, 20, tone * 3, dark);
                fillRectFaded(g, drawX + 11, drawY + 29, 19, 2, tone * 3, dark);
                fillRectFaded(g, drawX + 36, drawY + 9, dw - 45, 39, tone * 3, mid);
                fillRectFaded(g, drawX + dw - 32, drawY + 47, 23, dh - 55, tone * 3, mid);
                fillRectFaded(g, drawX + 8, drawY + 35, 16, 2, tone * 3, dark);
                fillRectFaded(g, drawX + 23, drawY + 34, 8, 8, tone * 3, dark);
                fillRectFaded(g, drawX + 26, drawY + 41, 3, dh - 49, tone * 3, dark);
                fillRectFaded(g, drawX + 28, drawY + dh - 18, dw - 63, 2, tone * 3, dark);
                fillRectFaded(g, drawX + 28, drawY + dh - 14, dw - 63, 2, tone * 3, dark);
                fillRectFaded(g, drawX + 28, drawY + dh - 10, dw - 63, 2, tone * 3, dark);
                fillRectFaded(g, drawX + 8, drawY + 42, 11, 11, tone * 3, dark);
                fillRectFaded(g, drawX + 8, drawY + dh - 19, 11, 11, tone * 3, dark);
                fillRectFaded(g, drawX + dw - 28, drawY + 9, 19, 30, tone * 3, dark);
                fillGradientRect(g, drawX + 9, drawY + 43, 9, 9, tone * 3, tone * 3 + 2, 7886917, 9201479, light);
                fillGradientRect(g, drawX + 9, drawY + dh - 18, 9, 9, tone * 3, tone * 3 + 2, 7886917, 9201479, light);
                fillGradientRect(g, drawX + dw - 27, drawY + 10, 17, 28, tone * 3, tone * 3 + 2, 7886917, 9201479, light);
            } else if (buildings[i][6] == 1) {
                int light = 5590360;
                int bolt = 12137010;
                int dark = 3748412;
                fillRectFaded(g, drawX + 3, drawY + 3, dw - 8, 2, tone * 3, dark);
                fillRectFaded(g, drawX + 3, drawY + 4, 2, dh - 9, tone * 3, dark);
                fillRectFaded(g, drawX + 5, drawY + dh - 5, dw - 8, 2, tone * 3, light);
                fillRectFaded(g, drawX + dw - 5, drawY + 5, 2, dh - 9, tone * 3, light);
                // Centred 56x56 pad
                int padX = drawX + (dw >> 1) - 28;
                int padY = drawY + (dh >> 1) - 28;
                int padDepth = (tone + 1) * 3;
                fillGradientRect(g, padX, padY, 56, 56, tone * 3, padDepth, 6709601, 9147800, light);
                fillRectFaded(g, padX + 3, padY + 3, 3, 3, padDepth, bolt);
                fillRectFaded(g, padX + 56 - 6, padY + 3, 3, 3, padDepth, bolt);
                fillRectFaded(g, padX + 3, padY + 56 - 6, 3, 3, padDepth, bolt);
                fillRectFaded(g, padX + 56 - 6, padY + 56 - 6, 3, 3, padDepth, bolt);
                fillArcFaded(g, padX + 28 - 24, padY + 28 - 24, 48, 48, padDepth, 0, 360, 14272702);
                fillArcFaded(g, padX + 28 - 21, padY + 28 - 21, 42, 42, padDepth, 0, 360, 4537672);
                fillRectFaded(g, padX + 28 - 10, padY + 28 - 15, 4, 30, padDepth, 14272702);
                fillRectFaded(g, padX + 28 + 6, padY + 28 - 15, 4, 30, padDepth, 14272702);
                fillRectFaded(g, padX + 28 - 8, padY + 28 - 2, 16, 4, padDepth, 14272702);
            } else if (buildings[i][6] == 2) {
                int light = 4338714;
                int mid = 3483923;
                int dark = 2694925;
                fillRectFaded(g, drawX + 3, drawY + 3, dw - 8, 2, tone * 3, dark);
                fillRectFaded(g, drawX + 3, drawY + 4, 2, dh - 9, tone * 3, dark);
                fillRectFaded(g, drawX + 5, drawY + dh - 5, dw - 8, 2, tone * 3, light);
                fillRectFaded(g, drawX + dw - 5, drawY + 5, 2, dh - 9, tone * 3, light);
                fillRectFaded(g, drawX + 9, drawY + 15, 23, dh - 48, tone * 3, light);
                fillRectFaded(g, drawX + 25, drawY + 34, 11, dh - 42, tone * 3, dark);
                fillRectFaded(g, drawX + dw - 31, drawY + dh - 35, 21, 12, tone * 3, dark);
                fillRectFaded(g, drawX + dw - 36, drawY + dh - 36, 21, 11, tone * 3, light);
                fillRectFaded(g, drawX + dw - 31, drawY + dh - 34, 16, 9, tone * 3, mid);
                fillRectFaded(g, drawX + dw - 31, drawY + dh - 20, 21, 12, tone * 3, dark);
                fillRectFaded(g, drawX + dw - 36, drawY + dh - 21, 21, 11, tone * 3, light);
                fillRectFaded(g, drawX + dw - 31, drawY + dh - 19, 16, 9, tone * 3, mid);
                fillRectFaded(g, drawX + dw - 39, drawY + 9, 30, 30, tone * 3, dark);
                fillGradientArc(g, drawX + dw - 38, drawY + 10, 28, 28, tone * 3, (tone + 1) * 3, 0, 360, 3485497, 4740191, 4079690);
            } else if (buildings[i][6] == 3) {
                int light = 9067823;
                int dark = 6109460;
                fillRectFaded(g, drawX + 3, drawY + 3, dw - 8, 2, tone * 3, dark);
                fillRectFaded(g, drawX + 3, drawY + 4, 2, dh - 9, tone * 3, dark);
                fillRectFaded(g, drawX + 5, drawY + dh - 5, dw - 8, 2, tone * 3, light);
                fillRectFaded(g, drawX + dw - 5, drawY + 5, 2, dh - 9, tone * 3, light);
                fillRectFaded(g, drawX + 32, drawY + 31, dw - 41, 2, tone * 3, dark);
                fillRectFaded(g, drawX + dw - 36, drawY + 15, 4, 17, tone * 3, dark);
                fillRectFaded(g, drawX + dw - 29, drawY + 15, 4, 17, tone * 3, dark);
                fillRectFaded(g, drawX + dw - 22, drawY + 15, 4, 17, tone * 3, dark);
                fillRectFaded(g, drawX + dw - 15, drawY + 15, 4, 17, tone * 3, dark);
                fillRectFaded(g, drawX + 9, drawY + dh - 31, 11, 21, tone * 3, light);
                fillRectFaded(g, drawX + 23, drawY + dh - 31, 11, 21, tone * 3, dark);
                fillGradientRect(g, drawX + 10, drawY + 11, 24, 20, tone * 3, tone * 3 + 2, 9995869, 10655083, 9067823);
                fillGradientRect(g, drawX + dw - 32, drawY + dh - 36, 17, 28, tone * 3, tone * 3 + 2, 9995869, 10655083, 9067823);
            } else if (buildings[i][6] == 4) {
                fillRectFaded(g, drawX + 3, drawY + 3, dw - 8, 2, tone * 3, rim2);
                fillRectFaded(g, drawX + 3, drawY + 4, 2, dh - 9, tone * 3, rim2);
                fillRectFaded(g, drawX + 5, drawY + dh - 5, dw - 8, 2, tone * 3, roof1);
                fillRectFaded(g, drawX + dw - 5, drawY + 5, 2, dh - 9, tone * 3, roof1);
                fillRectFaded(g, drawX + 8, drawY + dh - 21, 11, 12, tone * 3, roof1);
            }
        }
    }

    /**
     * Scales the rectangle's position and size about the screen centre by (distance + 64) / 64 to
     * fake height. For example, distance 3 moves an offset of 64 px to 67 and widens 20 px to 20.
     * Callers pass positions already in screen pixels.
     */
    private void fillRectFaded(Graphics g, int x, int y, int w, int h, int distance, int color) {
        int focal;
        int apexDist;
        int rw;
        int rh;
        if (!detailed) {
            distance = 0;
        }
        apexDist = ((distance + 64) * w) >> 6;
        rh = ((distance + 64) * h) >> 6;
        focal = ((x - (screenWidth >> 1)) * (distance + 64)) >> 6;
        rw = ((y - (screenHeight >> 1)) * (distance + 64)) >> 6;
        g.setColor(color);
        g.fillRect((screenWidth >> 1) + focal, (screenHeight >> 1) + rw, apexDist, rh);
    }

    private void fillArcFaded(Graphics g, int x, int y, int w, int h, int distance, int arcStart, int arcAmt, int color) {
        int focal;
        int apexDist;
        int rw;
        int rh;
        if (!detailed) {
            distance = 0;
        }
        apexDist = ((distance + 64) * w) >> 6;
        rh = ((distance + 64) * h) >> 6;
        focal = ((x - (screenWidth >> 1)) * (distance + 64)) >> 6;
        rw = ((y - (screenHeight >> 1)) * (distance + 64)) >> 6;
        g.setColor(color);
        g.fillArc((screenWidth >> 1) + focal, (screenHeight >> 1) + rw, apexDist, rh, arcStart, arcAmt);
    }

    /**
     * Draws a column of layers. With mod 0 it first fills a flat base. When detailed, layers at
     * depths mod to dist - 1 blend from px toward dx with weight i / ((dist - mod) * 4), and the
     * top layer in color is drawn at depth dist + 1. Otherwise only the top is drawn, at depth 0.
     * For example, mod 4 and dist 6 draw layers at depths 4 and 5 with weights 4/8 and 5/8, then
     * the top at 7.
     */
    private void fillGradientRect(Graphics g, int x, int y, int w, int h, int mod, int dist, int px, int dx, int color) {
        if (mod == 0) {
            g.setColor(px);
            g.fillRect(x, y, w, h);
        }
        int i = 0;
        if (detailed) {
            for (i = mod; i < dist; ++i) {
                fillRectFaded(g, x, y, w, h, i, ((((px >> 16) & 255) * (((dist - mod) << 2) - i)) / ((dist - mod) << 2) + (((dx >> 16) & 255) * i) / ((dist - mod) << 2) << 16)
                        + (((((px >> 8) & 255) * (((dist - mod) << 2) - i)) / ((dist - mod) << 2) + (((dx >> 8) & 255) * i) / ((dist - mod) << 2)) << 8)
                        + (((px & 255) * (((dist - mod) << 2) - i)) / ((dist - mod) << 2) + ((dx & 255) * i) / ((dist - mod) << 2)));
            }
            ++i;
        }
        fillRectFaded(g, x, y, w, h, i, color);
    }

    /**
     * Same layering as fillGradientRect, using full ellipses.
     */
    private void fillGradientArc(Graphics g, int x, int y, int w, int h, int mod, int dist, int startAngle, int arcAngle, int px, int dx, int color) {
        int i = 0;
        if (detailed) {
            for (i = mod; i < dist; ++i) {
                fillArcFaded(g, x, y, w, h, i, 0, 360, ((((px >> 16) & 255) * (((dist - mod) << 2) - i)) / ((dist - mod) << 2) + (((dx >> 16) & 255) * i) / ((dist - mod) << 2) << 16)
                        + (((((px >> 8) & 255) * (((dist - mod) << 2) - i)) / ((dist - mod) << 2) + (((dx >> 8) & 255) * i) / ((dist - mod) << 2)) << 8)
                        + (((px & 255) * (((dist - mod) << 2) - i)) / ((dist - mod) << 2) + ((dx & 255) * i) / ((dist - mod) << 2)));
            }
            ++i;
        }
        fillArcFaded(g, x, y, w, h, i, 0, 360, color);
    }

    /**
     * Draws cars in compareTo order, with lower ones first so later ones overlap them. The player
     * (kind 0) is always drawn, and AI cars only while controllable. The wreck animation is drawn
     * last, over the cars.
     */
    final void paintCars(Graphics g, boolean debug) {
        Kart[] units;
        int cx;
        int cy;
        units = cars.getCollidingUnits();
        // Sort units for drawing order
        for (cx = 0; cx < units.length - 1 && units[cx + 1] != null; cx++) {
            Kart prev = units[cx];
            Kart curr = units[cx + 1];
            if (prev.compareTo(curr) > 0) {
                units[cx] = curr;
                units[cx + 1] = prev;
                if (cx > 0) {
                    cx -= 2;
                }
            }
        }

        for (cx = 0; cx < units.length; cx++) {
            if (units[cx] == null) {
                break;
            }
            Kart cb = units[cx];
            switch (cb.getMode()) {
                case 0:
                    paintCar(g, cb);
                    break;
                case 5:
                    if (cb.isControllable()) {
                        paintCar(g, cb);
                    }
                    break;
                default:
                    break;
            }
        }
        if (sprites[27] != null && !sprites[27].isFinished() && wreckX > 0 && wreckY > 0) {
            cx = toCell(wreckX);
            cy = toCell(wreckY);
            cx = (screenWidth >> 1) + (cx - camera[0]);
            cy = (screenHeight >> 1) + (cy - camera[1]);
            sprites[27].paint(g, cx, cy);
        }
    }

    /**
     * Draws a car at its screen position. Outside mode 0, an AI car first gets a marker under it
     * according to its phase and whether it is the focus. Health is shown for the player and any
     * damaged car, and the phase 4 focus car gets sprite 23 on top.
     */
    private void paintCar(Graphics g, Kart cb) {
        int cx = toCell(cb.getX());
        int cy = toCell(cb.getY());
        int x = (screenWidth >> 1) + (cx - camera[0]);
        int y = (screenHeight >> 1) + (cy - camera[1]);
        int frameIndex = cb.getFrameIndex();
        int markerSprite = -1;
        if (gameType != 0 && cb.getMode() == 5) {
            if (cb.getPhase() == 6) {
                markerSprite = 25;
            } else if (cb.getPhase() == 4) {
                if (focusCar.getMode() == 0) {
                    markerSprite = 26;
                } else if (focusCar == cb) {
                    markerSprite = 25;
                }
            } else if (cb.getPhase() == 3) {
                if (focusCar == cb) {
                    markerSprite = 25;
                }
            } else if (cb.getPhase() == 2) {
                markerSprite = 26;
            }
            if (markerSprite != -1) {
                sprites[markerSprite].paint(g, x, y);
            }
        }
        int model = 0 + cb.getModel();
        sprites[model].setFrame(frameIndex);
        sprites[model].paint(g, x, y);
        if (cb == playerCar || cb.damage > 0) {
            paintCarHealth(g, cb, x, y);
        }
        if (cb.getPhase() == 4 && focusCar == cb) {
            sprites[23].paint(g, x, y);
        }
    }

    /**
     * Black 18x10 box below the car sprite with a 16x8 bar inside. The bar uses one colour for the
     * player and another for all other cars. Damage above the maximum is capped, so the bar never
     * goes negative.
     */
    final void paintCarHealth(Graphics g, Kart car, int screenX, int screenY) {
        int model = 0 + car.getModel();
        g.setColor(0);
        g.fillRect(screenX - 9, screenY + sprites[model].getHeight() / 2, 18, 10);
        if (car == playerCar) {
            g.setColor(65280);
        } else {
            g.setColor(16711680);
        }
        // The bar shrinks as damage rises. For example, max 100 with damage 25 gives 16 - 4
        // = 12 px.
        int bar = 16 - ((16 * Math.min(car.getMaxDamage(), car.damage)) / car.getMaxDamage());
        g.fillRect(screenX - 8, screenY + sprites[model].getHeight() / 2 + 1, bar, 8);
    }

    /**
     * When the car is on screen, only id 3 draws anything: the focus car's marker at focusCar's
     * own position. Otherwise the marker is clamped to the screen edge, inset by half its size,
     * below the panel and above half a font height at the bottom. dx and dy keep how far past the
     * edge the car lies.
     */
    final void paintOffscreenMarker(Graphics g, int carX, int carY, int id) {
        int infoTop = sprites[30].getHeight() / 2 - sprites[30].getAnchorY();
        int cellX = toCell(carX);
        int cellY = toCell(carY);
        int cx = (this.screenWidth >> 1) + (cellX - camera[0]);
        int cy = (screenHeight >> 1) + (cellY - camera[1]);
        if (cx >= 0 && cx <= this.screenWidth && cy >= 0 && cy <= screenHeight) {
            if (id == 3) {
                int dX = toCell(focusCar.getX());
                int dY = toCell(focusCar.getY());
                int cX = (this.screenWidth >> 1) + (dX - camera[0]);
                int cY = (screenHeight >> 1) + (dY - camera[1]);
                int drawIndex;
                if (penaltyTimer == 0) {
                    drawIndex = 23;
                } else {
                    drawIndex = 24;
                    // The frame shows how close the penalty is to 5000 ms. For example, 2500 ms
                    // with 8 frames gives frame 4.
                    sprites[24].setFrame(penaltyTimer * sprites[24].getFrameCount() / 5000);
                }
                sprites[drawIndex].paint(g, cX, cY);
            }
        } else {
            int iw = this.screenWidth;
            int ih = screenHeight - Display.getFontHeight() / 2;
            int px = cx;
            int py = cy;
            int w;
            int h;
            if (id == 0) {
                w = sprites[18].getWidth();
                h = sprites[17].getHeight();
            } else if (id == 3) {
                int sIndex = penaltyTimer == 0 ? 23 : 24;
                w = sprites[sIndex].getWidth();
                h = sprites[sIndex].getHeight();
            } else {
                w = sprites[21].getWidth();
                h = sprites[21].getHeight();
            }
            int dx = 0;
            int dy = 0;
            if (cx < 0 + (w >> 1)) {
                px = 0 + (w >> 1);
                dx = cx - (0 + (w >> 1));
            } else if (cx > iw - (w >> 1)) {
                px = iw - (w >> 1);
                dx = cx - (iw - (w >> 1));
            }
            if (cy < infoTop + (h >> 1)) {
                py = infoTop + (h >> 1);
                dy = cy - (infoTop + (h >> 1));
            } else if (cy > ih - (h >> 1)) {
                py = ih - (h >> 1);
                dy = cy - (ih - (h >> 1));
            }
            // Arrow by the larger overshoot: 17 when above, 19 when below, 20 when left and 18
            // when right.
            if (id == 0) {
                int arrowIndex;
                if (dx < 0) {
                    if (Math.abs(dx) < Math.abs(dy)) {
                        if (dy < 0) {
                            arrowIndex = 17;
                        } else {
                            arrowIndex = 19;
                        }
                    } else {
                        arrowIndex = 20;
                    }
                } else {
                    if (Math.abs(dx) < Math.abs(dy)) {
                        if (dy < 0) {
                            arrowIndex = 17;
                        } else {
                            arrowIndex = 19;
                        }
                    } else {
                        arrowIndex = 18;
                    }
                }
                sprites[arrowIndex].paint(g, px, py);
            } else if (id == 3) {
                int sIndex;
                if (penaltyTimer == 0) {
                    sIndex = 23;
                } else {
                    sIndex = 24;
                    sprites[24].setFrame(penaltyTimer * sprites[24].getFrameCount() / 5000);
                }
                int markerY = py + (sprites[sIndex].getAnchorY() - sprites[sIndex].getHeight() / 2);
                sprites[sIndex].paint(g, px, markerY);
            } else {
                // Ids 1 and 2 are drawn only while the car is within the screen's larger dimension
                // of the centre. For example, on 240x320 the limit is a 320 px radius, since bb <
                // 4 * 160 * 160.
                int a2 = this.screenWidth > screenHeight ? this.screenWidth >> 1 : screenHeight >> 1;
                int aa = a2 * a2;
                int bb = (cx - (this.screenWidth >> 1)) * (cx - (this.screenWidth >> 1)) + ((cy - (screenHeight >> 1)) * (cy - (screenHeight >> 1)));
                if (bb < (aa << 2)) {
                    sprites[id == 1 ? 21 : 22].paint(g, px, py);
                }
            }
        }
    }

    /**
     * Reads four digit slots from panel sprite 30's point records and draws the timer's ms as tens
     * of seconds, seconds, tenths and hundredths. For example, 12345 shows 1, 2, 3, 4. The first
     * two digits use sprite 32 and the last two sprite 33.
     */
    final void paintTimer(Graphics g) {
        short[] tileData = sprites[30].getData();
        int offset = sprites[30].getRecordListOffset();
        offset += 2;
        short slot0X = tileData[offset++];
        short slot0Y = tileData[offset++];
        offset += 3;
        short slot1X = tileData[offset++];
        short slot1Y = tileData[offset++];
        offset += 3;
        short slot2X = tileData[offset++];
        short slot2Y = tileData[offset++];
        offset += 3;
        short slot3X = tileData[offset++];
        short slot3Y = tileData[offset];
        sprites[32].setFrame((timer % 100000) / 10000);
        sprites[32].paint(g, slot0X, slot0Y);
        sprites[32].setFrame((timer % 10000) / 1000);
        sprites[32].paint(g, slot1X, slot1Y);
        sprites[33].setFrame((timer % 1000) / 100);
        sprites[33].paint(g, slot2X, slot2Y);
        sprites[33].setFrame((timer % 100) / 10);
        sprites[33].paint(g, slot3X, slot3Y);
    }

    /**
     * Draws panel sprite 30, three speed digits at the slots after the timer slots, and gauge
     * sprite 34. The gauge frame is speed * frames / 200, clamped to the valid range. For example,
     * 100 with 10 frames gives 5.
     */
    final void paintSpeedPanel(Graphics g) {
        sprites[30].paint(g, 0, 0);
        short[] timerData = sprites[30].getData();
        int st = sprites[30].getRecordListOffset();
        st += 22;
        short st1x = timerData[st++];
        short st1y = timerData[st++];
        st += 3;
        short st2x = timerData[st++];
        short st2y = timerData[st++];
        st += 3;
        short st3x = timerData[st++];
        short st3y = timerData[st];
        int speed = playerCar.getSpeed();
        sprites[33].setFrame((speed % 1000) / 100);
        sprites[33].paint(g, st1x, st1y);
        sprites[33].setFrame((speed % 100) / 10);
        sprites[33].paint(g, st2x, st2y);
        sprites[33].setFrame((speed % 10));
        sprites[33].paint(g, st3x, st3y);
        int frame = Math.min(speed * sprites[34].getFrameCount() / 200, sprites[34].getFrameCount() - 1);
        frame = Math.max(0, frame);
        sprites[34].setFrame(frame);
        sprites[34].paint(g, 0, 0);
    }

    /**
     * Draws two numbers, nc and nf, on sprite 31, centred but moved right to clear panel 30. A
     * tens digit of nc is placed left of its slot. A two-digit nf extends to the right of its
     * slot.
     */
    final void paintLapCounter(Graphics g, int nc, int nf) {
        int infoOffsetX = screenWidth >> 1;
        if (infoOffsetX - (sprites[31].getWidth() >> 1) < sprites[30].getWidth()) {
            infoOffsetX = sprites[30].getWidth() + (sprites[31].getWidth() >> 1);
        }
        sprites[31].paint(g, infoOffsetX, 0);
        short[] markerData = sprites[31].getData();
        int infoOffset = sprites[31].getRecordListOffset();
        infoOffset += 2;
        short slot0X = markerData[infoOffset++];
        short slot0Y = markerData[infoOffset++];
        infoOffset += 3;
        short slot1X = markerData[infoOffset++];
        short slot1Y = markerData[infoOffset];
        if (nc > 9) {
            sprites[32].setFrame(nc / 10);
            sprites[32].paint(g, infoOffsetX + slot0X - (sprites[32].getWidth() + 1), slot0Y);
        }
        sprites[32].setFrame(nc % 10);
        sprites[32].paint(g, infoOffsetX + slot0X, slot0Y);
        if (nf > 9) {
            sprites[32].setFrame(nf / 10);
            sprites[32].paint(g, infoOffsetX + slot1X, slot1Y);
            sprites[32].setFrame(nf % 10);
            sprites[32].paint(g, infoOffsetX + slot1X + (sprites[32].getWidth() + 1), slot1Y);
        } else {
            sprites[32].setFrame(nf);
            sprites[32].paint(g, infoOffsetX + slot1X, slot1Y);
        }
    }

    /**
     * Overwrites the next slot of the 20-slot ring, so the oldest particle is replaced. Type 0
     * moves at 1536 to 2559 units per second. Type 1 stays still.
     */
    final void addParticle(int x, int y, int angle, int life, int type) {
        int index = particleIndex;
        particles[index][0] = x;
        particles[index][1] = y;
        particles[index][2] = angle;
        particles[index][3] = type;
        particles[index][4] = life;
        int speed = 0;
        if (type == 0) {
            speed = TrigUtil.randomBelow(1024) + 1536;
        } else if (type == 1) {
            speed = 0;
        }
        particles[index][5] = speed;
        particleIndex++;
        particleIndex %= 20;
    }

    /**
     * Layer 0 draws type 1 particles and layer 1 all others. The shared sprite is reset and
     * advanced by the particle's age (700 or 500 ms minus life left), so each particle shows its
     * own frame.
     */
    final void paintParticles(Graphics g, int layer) {
        for (int i = 0; i < 20; ++i) {
            int life = particles[i][4];
            int type = particles[i][3];
            if ((type == 1 && layer == 0 || type != 1 && layer == 1) && life > 0) {
                int px = toCell(particles[i][0]);
                int py = toCell(particles[i][1]);
                px = (this.screenWidth >> 1) + (px - camera[0]);
                py = (screenHeight >> 1) + (py - camera[1]);
                int spriteIndex = 0;
                int age = 0;
                if (type == 0) {
                    spriteIndex = 10;
                    age = 700 - life;
                } else if (type == 1) {
                    spriteIndex = 11;
                    age = 500 - life;
                }
                int spriteWidth = sprites[spriteIndex].getWidth();
                int spriteHeight = sprites[spriteIndex].getHeight();
                if (px + (spriteWidth >> 1) >= 0 && px - (spriteWidth >> 1) <= this.screenWidth
                        && py + (spriteHeight >> 1) >= 0 && py - (spriteHeight >> 1) <= screenHeight) {
                    sprites[spriteIndex].setAnimation(0, 1, false);
                    sprites[spriteIndex].setFrame(0);
                    sprites[spriteIndex].advance(age);
                    sprites[spriteIndex].paint(g, px, py);
                }
            }
        }
    }

    /**
     * Builds the AI cars and rules for a mode. The player car must already be in cars. The last
     * loop gives every car added so far, including the player, the mode as its phase.
     */
    private void setupMode(int mode) {
        int i;
        focusCar = playerCar;
        previousFocusCar = null;
        tagBackTimer = 1500;
        if (mode == 5) {
            // goal laps plus one extra entry to return to the start. For example, goal 2 with 4
            // checkpoints gives 9 entries: 0,1,2,3,0,1,2,3,0.
            checkpointCount = goal * checkpoints.length + 1;
            opponentCount = carCount;
            checkpointOrder = new int[checkpointCount];
            for (i = 0; i < checkpointCount; i++) {
                checkpointOrder[i] = i % checkpoints.length;
            }
            for (i = 0; i < opponentCount; i++) {
                int j = enemyIndex >= 0 ? enemyIndex : enemyIndex == -2 ? TrigUtil.randomBelow(10) : i % 10;
                int model = Kart.modelFor(j);
                Kart opponent = Kart.create(5, model, loadShapes(model));
                cars.addUnit(opponent);
            }
            Kart[] gameUnits = cars.getAllUnits();
            // Each car, the player first since it was added first, starts on consecutive
            // checkpoints in race order. It faces the next checkpoint and targets it, so its
            // checkpoint count starts at i + 1. There must be fewer cars than checkpointCount.
            for (i = 0; i < gameUnits.length && gameUnits[i] != null; i++) {
                int[] cp = checkpoints[checkpointOrder[i]];
                Kart dune = gameUnits[i];
                placeCarAt(dune, cp[0], cp[1]);
                if (checkpoints[checkpointOrder[i]][0] < checkpoints[checkpointOrder[i + 1]][0]) {
                    dune.setHeading(0);
                } else if (checkpoints[checkpointOrder[i]][0] > checkpoints[checkpointOrder[i + 1]][0]) {
                    dune.setHeading(128);
                } else if (checkpoints[checkpointOrder[i]][1] < checkpoints[checkpointOrder[i + 1]][1]) {
                    dune.setHeading(64);
                } else if (checkpoints[checkpointOrder[i]][1] > checkpoints[checkpointOrder[i + 1]][1]) {
                    dune.setHeading(192);
                }
                dune.setCheckpoint(i + 1);
                pickNextGoal(dune, checkpointOrder[dune.getCheckpoint()]);
                // The travel heading is what rankOf uses to break ties.
                dune.setTravelHeading(dune.getHeading());
                dune.reset();
            }
            playerRank = -1;
            rankOf(playerCar);
        } else if (mode == 1) {
            checkpointCount = goal + 1;
            checkpointOrder = new int[checkpointCount];
            for (i = 0; i < checkpointOrder.length; i++) {
                // Row-major cell index of each waypoint, cycling through the list. For example,
                // waypoint (5,2) on a 20-wide map gives 45.
                checkpointOrder[i] = mapWidth * waypoints[i % waypoints.length][1] + waypoints[i % waypoints.length][0];
            }
            playerCar.setCheckpoint(0);
        } else if (mode == 3) {
            spawnTruck();
        } else if (mode == 4) {
            for (i = 0; i < carCount; i++) {
                int j = enemyIndex >= 0 ? enemyIndex : enemyIndex == -2 ? TrigUtil.randomBelow(10) : i % 10;
                int model = Kart.modelFor(j);
                Kart chaser = Kart.create(5, model, loadShapes(model));
                // Chasers start within 4 tiles of the centre and the player exactly at it. goal is
                // given in seconds and counted in ms.
                placeCarAt(chaser, mapWidth / 2 - 4 + TrigUtil.randomBelow(8), mapHeight / 2 - 4 + TrigUtil.randomBelow(8));
                cars.addUnit(chaser);
            }
            focusCar = playerCar;
            placeCarAt(playerCar, mapWidth / 2, mapHeight / 2);
            goal *= 1000;
        } else if (mode == 2) {
            for (i = 0; i < carCount; i++) {
                int j = enemyIndex >= 0 ? enemyIndex : enemyIndex == -2 ? TrigUtil.randomBelow(10) : i % 10;
                int model = Kart.modelFor(j);
                Kart hunter = Kart.create(5, model, loadShapes(model));
                placeCarAt(hunter, TrigUtil.randomBelow(mapWidth), TrigUtil.randomBelow(mapHeight));
                // A decision timer of 2000 makes each hunter pick a target on its first frame.
                hunter.setDecisionTimer(2000);
                cars.addUnit(hunter);
            }
            goal *= 1000;
            finished = false;
            hardMode = false;
        } else if (mode == 6) {
            int j = enemyIndex >= 0 ? enemyIndex : enemyIndex == -2 ? TrigUtil.randomBelow(10) : progress % 10;
            Kart quarry = Kart.create(5, j, loadShapes(j));
            placeCarAt(quarry, waypoints[0][0], waypoints[0][1]);
            int cellX = quarry.getX() / 512;
            int cellY = quarry.getY() / 512;
            // Start from the checkpoint nearest to the spawn tile
            int minDist = 999;
            int id = 0;
            for (int i2 = 0; i2 < checkpoints.length; i2++) {
                int d = Math.abs(cellX - checkpoints[i2][0]) + Math.abs(cellY - checkpoints[i2][1]);
                if (minDist > d) {
                    id = i2;
                    minDist = d;
                }
            }
            quarry.setCurrentNode(id);
            pickNextGoal(quarry, -1);
            quarry.setPhase(0);
            focusCar = quarry;
            cars.addUnit(quarry);
            penaltyTimer = -5000;
        }
        Kart[] gameUnits = cars.getAllUnits();
        for (i = 0; i < gameUnits.length && gameUnits[i] != null; i++) {
            gameUnits[i].setPhase(mode);
        }
    }

    /**
     * Rank 1 plus one for each car ahead. A car is ahead if it has passed more checkpoints, or,
     * when ranking the player, if it has passed all of them. Ties are broken by position along the
     * travel heading: with heading 0, a larger x is ahead. The player's rank uses the other car's
     * heading. The player's result is also stored in playerRank.
     */
    private int rankOf(Kart car) {
        int checkpoint = car.getCheckpoint();
        Kart[] cars2 = cars.getAllUnits();
        int rank = 1;
        for (int i = 0; i < cars2.length && cars2[i] != null; i++) {
            if (car == playerCar && car != cars2[i] && cars2[i].getCheckpoint() >= checkpointOrder.length) {
                rank++;
            } else if (car != cars2[i] && cars2[i].getCheckpoint() > checkpoint) {
                rank++;
            } else if (car != cars2[i] && cars2[i].getCheckpoint() == checkpoint) {
                Kart reference = car;
                if (car == playerCar) {
                    reference = cars2[i];
                }
                if (reference.getTravelHeading() == 0) {
                    if (cars2[i].getX() > car.getX()) {
                        rank++;
                    }
                } else if (reference.getTravelHeading() == 128) {
                    if (cars2[i].getX() < car.getX()) {
                        rank++;
                    }
                } else if (reference.getTravelHeading() == 192) {
                    if (cars2[i].getY() < car.getY()) {
                        rank++;
                    }
                } else if (reference.getTravelHeading() == 64 && cars2[i].getY() > car.getY()) {
                    rank++;
                }
            }
        }
        if (car == playerCar && playerRank != rank) {
            playerRank = rank;
        }
        return rank;
    }

    /**
     * Adds a truck at the waypoint chosen by progress, makes it the focus, and sets its decision
     * timer so it decides on its first frame.
     */
    public final void spawnTruck() {
        int j = enemyIndex >= 0 ? enemyIndex : enemyIndex == -2 ? TrigUtil.randomBelow(10) : progress % 10;
        int model = Kart.modelFor(j);
        Kart truck = Kart.create(5, model, loadShapes(model));
        placeCarAt(truck, waypoints[progress % waypoints.length][0], waypoints[progress % waypoints.length][1]);
        truck.setPhase(3);
        truck.setDecisionTimer(2000);
        focusCar = truck;
        cars.addUnit(truck);
    }

    /**
     * Sets the car's next goal checkpoint. node -1 picks a random link from the current node,
     * so every checkpoint needs at least one link other than -1.
     */
    private void pickNextGoal(Kart car, int node) {
        // Draws one of the four link columns at random until it is not -1.
        if (node == -1) {
            do {
                car.setTargetNode(checkpoints[car.getCurrentNode()][2 + TrigUtil.randomBelow(4)]);
            } while (car.getTargetNode() == -1);
        } else {
            car.setTargetNode(node);
        }
        // The goal starts at the target tile's centre. For example, tile (6,3) gives (3328, 1792).
        // Each blocked side among its 8 neighbours then moves the goal half a tile away from that
        // side.
        car.setGoal(checkpoints[car.getTargetNode()][0] << 9, checkpoints[car.getTargetNode()][1] << 9);
        car.setGoal(car.getGoalX() + 256, car.getGoalY() + 256);
        int x = car.getGoalX();
        int y = car.getGoalY();
        boolean blocked = false;
        int cx = checkpoints[car.getTargetNode()][0];
        int cy = checkpoints[car.getTargetNode()][1];
        // Keep the goal away from blocked neighbours
        if (!isWalkable(cx - 1, cy - 1) || !isWalkable(cx, cy - 1) || !isWalkable(cx + 1, cy - 1)) {
            blocked = true;
            car.setGoal(car.getGoalX(), car.getGoalY() + 256);
        }
        if (!isWalkable(cx - 1, cy + 1) || !isWalkable(cx, cy + 1) || !isWalkable(cx + 1, cy + 1)) {
            blocked = true;
            car.setGoal(car.getGoalX(), car.getGoalY() - 256);
        }
        if (!isWalkable(cx - 1, cy - 1) || !isWalkable(cx - 1, cy) || !isWalkable(cx - 1, cy + 1)) {
            blocked = true;
            car.setGoal(car.getGoalX() + 256, car.getGoalY());
        }
        if (!isWalkable(cx + 1, cy - 1) || !isWalkable(cx + 1, cy) || !isWalkable(cx + 1, cy + 1)) {
            blocked = true;
            car.setGoal(car.getGoalX() - 256, car.getGoalY());
        }
        cx = checkpoints[car.getCurrentNode()][0];
        cy = checkpoints[car.getCurrentNode()][1];
        // If any tile around the current node is blocked, the offsets below shrink.
        for (int rowOffset = -1; rowOffset <= 1; ++rowOffset) {
            for (int colOffset = -1; colOffset <= 1; ++colOffset) {
                blocked |= !isWalkable(cx + colOffset, cy + rowOffset);
            }
        }
        // Unblocked: 256 sideways and 512 back. Blocked: 128 and 128. For example, going +y (64)
        // unblocked shifts the goal by -256 in x and -512 in y.
        int room1 = (!blocked ? 512 : 256) >> 1;
        int room2 = !blocked ? 512 : 128;
        // The goal is offset sideways and back toward the previous checkpoint, and setTravelHeading records
        // the travel direction for rankOf.
        if (checkpoints[car.getTargetNode()][1] > checkpoints[car.getCurrentNode()][1]) {
            car.setTravelHeading(64);
            car.setGoal(car.getGoalX() - room1, car.getGoalY() - room2);
        } else if (checkpoints[car.getTargetNode()][1] < checkpoints[car.getCurrentNode()][1]) {
            car.setTravelHeading(192);
            car.setGoal(car.getGoalX() + room1, car.getGoalY() + room2);
        } else if (checkpoints[car.getTargetNode()][0] > checkpoints[car.getCurrentNode()][0]) {
            car.setTravelHeading(0);
            car.setGoal(car.getGoalX() - room2, car.getGoalY() + room1);
        } else if (checkpoints[car.getTargetNode()][0] < checkpoints[car.getCurrentNode()][0]) {
            car.setTravelHeading(128);
            car.setGoal(car.getGoalX() + room2, car.getGoalY() - room1);
        }
        // Race cars drop the wall and travel offsets and aim at the exact tile centre saved in x
        // and y.
        if (car.getPhase() == 5) {
            car.setGoal(x, y);
        }
        car.setItemA(-1);
        car.setItemB(-1);
    }

    /**
     * Places the car at the centre of a free walkable tile near (x, y). The first try is the tile
     * itself with radius 0. Each failure widens the random square by one tile. A tile is free when
     * no other car overlaps it or sits at its centre. The loop runs until such a tile turns up.
     */
    private void placeCarAt(Kart car, int x, int y) {
        int x0 = x;
        int y0 = y;
        int radius = 0;
        // A decision timer above 2000 makes the car re-target on its first frame.
        car.setDecisionTimer(2001);
        int nx;
        int ny;
        boolean occupied;
        // Widen the search until a free walkable tile is found
        do {
            nx = x0 - radius + TrigUtil.randomBelow((radius << 1) + 1);
            ny = y0 - radius + TrigUtil.randomBelow((radius << 1) + 1);
            ++radius;
            occupied = false;
            Kart[] cars2 = cars.getAllUnits();
            for (int i = 0; i < cars2.length && cars2[i] != null; i++) {
                Kart active = cars2[i];
                if (active == car) {
                    continue;
                }
                occupied |= overlapsCell(active, nx, ny) || (active.getX() == (nx << 9) + 256 && active.getY() == (ny << 9) + 256);
            }
        } while (occupied || !isWalkable(nx, ny));
        car.setPosition((nx << 9) + 256, (ny << 9) + 256);
        car.setItemA(-1);
        car.setItemB(-1);
    }

    /**
     * Sends the car to a point one tile in from the map edge. It chooses the side the car is on
     * relative to the player, unless the player is within 3 tiles of that side, then the opposite
     * one. For example, with mapWidth 30, player x 10 and car x 15, x becomes 28.
     */
    private void sendToFarEdge(Kart car) {
        car.setDecisionTimer(0);
        int rx = car.getX() / 512;
        int ry = car.getY() / 512;
        int px = playerCar.getX() / 512;
        int py = playerCar.getY() / 512;
        int x = 0;
        int y = 0;
        if (rx > px) {
            if (px >= mapWidth - 3) {
                x = 1;
            } else {
                x = mapWidth - 2;
            }
        } else if (rx <= px) {
            if (px > 3) {
                x = 1;
            } else {
                x = mapWidth - 2;
            }
        }
        if (ry > py) {
            if (py >= mapHeight - 3) {
                y = 1;
            } else {
                y = mapHeight - 2;
            }
        } else if (ry <= py) {
            if (py > 3) {
                y = 1;
            } else {
                y = mapHeight - 2;
            }
        }
        car.setGoal((x << 9) + 256, (y << 9) + 256);
        car.setItemA(-1);
        car.setItemB(-1);
    }

    /**
     * Aims at the player's position plus its step vector times 200, shifted down 16 bits, so the
     * target leads the player's motion.
     */
    private void interceptPlayer(Kart car) {
        car.setGoal(playerCar.getX() + (playerCar.getStepX() * 200 >> 16), playerCar.getY() + (playerCar.getStepY() * 200 >> 16));
        car.setItemA(-1);
        car.setItemB(-1);
        car.setDecisionTimer(0);
    }

    /**
     * Each traffic car gets a random model index below 10 other than playerIndex and enemyIndex.
     * It starts at a random checkpoint other than 0, which needs at least 2 checkpoints, and roams
     * by random links in phase 0.
     */
    private void spawnTraffic(int count) {
        for (int loop = 0; loop < count; ++loop) {
            int np;
            for (np = TrigUtil.randomBelow(10); np == playerIndex || np == enemyIndex; np = TrigUtil.randomBelow(10)) {
            }
            int model = Kart.modelFor(np);
            Kart trafficCar = Kart.create(5, model, loadShapes(model));
            int idx = 1 + TrigUtil.randomBelow(checkpoints.length - 1);
            int[] cp = checkpoints[idx];
            placeCarAt(trafficCar, cp[0], cp[1]);
            trafficCar.setCurrentNode(idx);
            pickNextGoal(trafficCar, -1);
            trafficCar.setPhase(0);
            cars.addUnit(trafficCar);
        }
    }

    public final void openPrompt(int code) {
        // Negative codes are ignored. A code accepted by Hud.checkCode opens a prompt in state
        // 3.
        if (code < 0) {
            return;
        }
        if (Hud.checkCode(code, this.selectedLevel)) {
            setState(3);
        }
    }

    /**
     * Sets flag 1 for the caller.
     */
    public final void enableDebugKeys() {
        flags |= 1;
    }

}
