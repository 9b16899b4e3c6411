/**
 * Manages the collection of kart units in an arena with pairwise collision resolution.
 * Each pair of touching karts is checked with a point-in-polygon contact test,
 * answered with a kinematic impact response, and scored according to the game mode.
 */
public final class ArenaUnits {

    /** All registered units. */
    private Kart[] allUnits;
    /** Actively simulated units. */
    private Kart[] activeUnits;
    /** Controllable units collected for the collision tests of the current frame. */
    private Kart[] collidingUnits;

    private int unitCount;
    private int activeCount;
    private int collidingCount;

    private final GameWorld game;

    /** Scratch buffer for the contact point reported by {@code findPolygonContact}. */
    private static final int[] scratchOffset = new int[2];

    public ArenaUnits(GameWorld game) {
        this.game = game;
        reset();
    }

    /** Re-initialise the internal arrays. */
    public final void reset() {
        allUnits = new Kart[31];
        unitCount = 0;
        activeUnits = new Kart[61];
        activeCount = 0;
        collidingUnits = new Kart[61];
        collidingCount = 0;
    }

    /** Register a kart unit into both the all-units and active-units lists. */
    public final void addUnit(Kart kart) {
        if (kart != null) {
            allUnits[unitCount++] = kart;
            activeUnits[activeCount++] = kart;
        }
    }

    /** Remove a kart unit from the all-units list and from the active or colliding list. */
    public final void removeUnit(Kart kart) {
        Kart target = kart;
        ArenaUnits self = this;

        // Remove from actively simulated list
        boolean wasActive = false;
        int idx = 0;
        while (idx < self.activeCount) {
            // Identity comparison, so only the same object instance is removed, and only its first
            // occurrence.
            if (self.activeUnits[idx] == target) {
                // The unit is marked not controllable before removal, so it is no longer collected
                // as a collision candidate on the next frame.
                self.activeUnits[idx].setControllable(false);
                self.activeCount--;
                // Swap-with-last removal keeps the list dense in constant time but does not
                // preserve order.
                self.activeUnits[idx] = self.activeUnits[self.activeCount];
                self.activeUnits[self.activeCount] = null;
                wasActive = true;
                break;
            }
            idx++;
        }

        // Only a unit that was not active is removed from the collision candidates
        if (!wasActive) {
            // Scans the full array length rather than collidingCount; the slots past the count are
            // null and never match a non-null kart.
            for (int i = 0; i < self.collidingUnits.length; i++) {
                if (self.collidingUnits[i] == target) {
                    // The removed slot is filled with the last counted entry, the same
                    // swap-with-last scheme as the active list.
                    self.collidingCount--;
                    self.collidingUnits[i] = self.collidingUnits[self.collidingCount];
                    self.collidingUnits[self.collidingCount] = null;
                    break;
                }
            }
        }

        // Remove from the complete list
        for (int i = 0; i < unitCount; i++) {
            if (allUnits[i] == kart) {
                unitCount--;
                allUnits[i] = allUnits[unitCount];
                allUnits[unitCount] = null;
                return;
            }
        }
    }

    /**
     * Perform the full pairwise collision pipeline for this frame:
     * 1) Identify controllable units, 2) Update simulation, 3) Test pairs.
     * On contact, compute impulse, separate overlapping units,
     * and fire game-mode-specific consequences.
     *
     * @param deltaTime frame time passed to each unit's update.
     */
    public final void resolveCollisions(int deltaTime) {
        // The colliding list is rebuilt every frame, so entries from the previous frame never
        // survive into this one.
        collidingCount = 0;
        for (int i = 0; i < collidingUnits.length; i++) {
            collidingUnits[i] = null;
        }

        Kart ka, kb;

        // Collect controllable (in-play) kart units
        for (int i = 0; i < activeCount; i++) {
            // Only units that are controllable at the start of the frame are collision candidates;
            // update() below runs for every active unit regardless.
            if ((ka = activeUnits[i]).isControllable()) {
                collidingUnits[collidingCount++] = ka;
            }
        }

        // Advance kinematic state for all active units
        for (int i = 0; i < activeCount; i++) {
            ka = activeUnits[i];
            kb = null;
            // Every active unit is moved before any pair is tested, so the tests see the positions
            // after this frame's movement.
            ka.update(deltaTime);
        }

        // Pairwise collision detection (vertex-in-polygon tests)
        for (int i = 0; i < collidingCount; i++) {
            ka = collidingUnits[i];
            // Starting at i + 1 tests each unordered pair exactly once and never pairs a unit with
            // itself.
            for (int j = i + 1; j < collidingCount; j++) {
                kb = collidingUnits[j];
                if (j == i) continue;

                // Broadphase: AABB intersection from each kart's bounding rectangle
                int ka_left = ka.posX + ka.boundsMinX;
                int ka_top = ka.posY + ka.boundsMinY;
                int ka_right = ka_left + ka.boundsW;
                int ka_bot = ka_top + ka.boundsH;
                int kb_left = kb.posX + kb.boundsMinX;
                int kb_top = kb.posY + kb.boundsMinY;
                int kb_right = kb_left + kb.boundsW;
                int kb_bot = kb_top + kb.boundsH;

                // The inclusive comparisons count boxes that only share an edge as overlapping, so
                // such pairs still go to the polygon test.
                if (ka_left <= kb_right && kb_left <= ka_right
                        && ka_top <= kb_bot && kb_top <= ka_bot) {

                    int[][] ka_poly = ka.getShape();
                    int[][] kb_poly = kb.getShape();

                    // Contact if a vertex of either polygon lies inside the other
                    if (findPolygonContact(ka.getX(), ka.getY(), ka_poly,
                            kb.getX(), kb.getY(), kb_poly, scratchOffset)
                            || findPolygonContact(kb.getX(), kb.getY(), kb_poly,
                            ka.getX(), ka.getY(), ka_poly, scratchOffset)) {

                        // Contact normal from ka -> kb
                        int[] contactOffset = scratchOffset;
                        int dx = kb.posX - ka.posX;
                        int dy = kb.posY - ka.posY;
                        // A zero distance skips the whole response, which avoids a division by zero.
                        int dist = Kart.magnitude(dx, dy);

                        if (dist != 0) {
                            // 0x10000 is 1.0 in 16.16 fixed point, so this gives 1/distance, and
                            // nx, ny form the unit normal pointing from ka to kb.
                            int invMag = Kart.fixedDiv(0x10000, dist);
                            int nx = Kart.fixedMul(dx, invMag);
                            int ny = Kart.fixedMul(dy, invMag);

                            // Velocity of kb relative to ka along the contact normal
                            int vdx = Kart.fixedMul(ka.dirX, ka.baseStep) - Kart.fixedMul(kb.dirX, kb.baseStep);
                            int vdy = Kart.fixedMul(ka.dirY, ka.baseStep) - Kart.fixedMul(kb.dirY, kb.baseStep);
                            // The sign is flipped so the value is kb's velocity minus ka's; it is
                            // negative along the normal when the karts are closing on each other.
                            vdx = -vdx;
                            vdy = -vdy;
                            int relVel = Kart.fixedMul(vdx, nx) + Kart.fixedMul(vdy, ny);

                            // Only apply impulse if karts are approaching
                            if (relVel < 0) {
                                int ka_stat = ka.baseStep;
                                int kb_stat = kb.baseStep;
                                int totalStat = ka_stat + kb_stat;
                                // The closing speed is divided by the sum of the two baseStep
                                // values. If both are zero the divisor is zero, and the result
                                // depends on fixedDiv.
                                int damageThreshold = Kart.fixedDiv(relVel, totalStat);

                                // Apply impulse to both kart units (oriented along normal)
                                int impulse = Kart.fixedMul(-damageThreshold, 72089);
                                // The contact point is in whole units and is shifted into 16.16
                                // fixed point, for example 5 becomes 327680.
                                int contactPtX = contactOffset[0] << 16;
                                int contactPtY = contactOffset[1] << 16;
                                int aSpeedLost = ka.computeImpact(-nx, -ny, impulse, contactPtX, contactPtY);
                                int bSpeedLost = kb.computeImpact(nx, ny, impulse, contactPtX, contactPtY);

                                // Push overlapping kart units apart along the normal
                                int overlap = ((ka.avgSize + kb.avgSize) << 16) - dist;
                                if (overlap > 0) {
                                    // Each kart moves half the overlap in opposite directions, so
                                    // the pair ends roughly at the combined size apart.
                                    int sepX = Kart.fixedMul(nx, overlap / 2);
                                    int sepY = Kart.fixedMul(ny, overlap / 2);
                                    kb.posX += sepX;
                                    kb.posY += sepY;
                                    ka.posX -= sepX;
                                    ka.posY -= sepY;
                                }

                                GameWorld world = game;

                                // Player hitting a mode-5 kart harder than it was hit
                                if (ka == world.playerCar && kb.getMode() == 5) {
                                    if (bSpeedLost > aSpeedLost) {
                                        kb.setStunTimer(1000 + bSpeedLost * 10);
                                        kb.setSteerInput(0);
                                    }
                                }

                                // Score both karts for the hit
                                if (ka.getMode() == 0) {
                                    // A popup is shown only for hits that cost ka more than 15
                                    // speed; for example, a loss of 20 shows 200 points.
                                    if (aSpeedLost > 15) {
                                        Display.showPoints(aSpeedLost * 10);
                                    }
                                    ka.damage += aSpeedLost;

                                    if (kb.getPhase() != 2) {
                                        kb.damage += bSpeedLost;
                                    }

                                    // Apply engine damage if above engine floor
                                    int ka_damage = aSpeedLost * 300 / 100;
                                    if (ka.engineLevel > 300) {
                                        // The engine level is clamped so it never falls below 300
                                        // through collisions.
                                        ka.engineLevel = Math.max(300, ka.engineLevel - ka_damage);
                                    }
                                    int kb_damage = bSpeedLost * 300 / 100;
                                    if (kb.engineLevel > 300) {
                                        kb.engineLevel = Math.max(300, kb.engineLevel - kb_damage);
                                    }
                                }

                                // Particle effects and invulnerability after the impact
                                if (ka.getMode() == 0) {
                                    int spawnX = ka.getX();
                                    int spawnY = ka.getY();
                                    int angle = ka.getHeading();
                                    // One particle is spawned per 5 speed kb lost, rounded down; a
                                    // loss of 14 gives 2 particles.
                                    int numParticles = bSpeedLost * 20 / 100;
                                    for (int p = 0; p < numParticles; p++) {
                                        // Each particle's heading drifts by a random step in the
                                        // range -64 to 63 from the previous particle's heading, so
                                        // the spray wanders rather than spreading evenly.
                                        angle += TrigUtil.randomBelow(128) - 64;
                                        world.addParticle(spawnX, spawnY, angle, 700, 0);
                                    }
                                    // Only one kart of the pair gets invulnerability, and ties go
                                    // to kb.
                                    if (aSpeedLost > bSpeedLost) {
                                        ka.startInvulnerability();
                                    } else {
                                        kb.startInvulnerability();
                                    }
                                }

                                // Mode-specific scoring on collision
                                if (world.gameType == 3) {
                                    // Player hitting the focus kart moves score to the focus kart
                                    if (ka == world.playerCar && kb == world.focusCar && bSpeedLost > 2) {
                                        ka.damage = ka.damage - aSpeedLost;
                                        kb.damage = kb.damage + (bSpeedLost << 2);
                                        if (kb.damage >= kb.getMaxDamage()) {
                                            world.progress++;
                                            world.wreckX = kb.getX();
                                            world.wreckY = kb.getY();
                                            world.sprites[27].setFrame(0);
                                            // kb is removed while the pair loop is still running
                                            // over collidingUnits. removeUnit marks it not
                                            // controllable, and because it was active its slot in
                                            // this frame's colliding list is left unchanged.
                                            world.cars.removeUnit(kb);
                                            world.spawnTruck();
                                            if (world.progress < world.goal) {
                                                world.openPrompt(2);
                                            }
                                            // continue skips the remaining consequences for this
                                            // pair, including the mode-5 removal check and the
                                            // stat tracking.
                                            continue;
                                        }
                                    }
                                } else if (world.gameType == 6) {
                                    world.focusCar.damage = 0;
                                } else if (world.gameType == 4) {
                                    // A strong enough hit passes the focus role to the other kart
                                    if (kb.getMode() == 0 || kb.getMode() == 5) {
                                        if (ka == world.focusCar && aSpeedLost > 25
                                                && (world.tagBackTimer <= 0 || kb != world.previousFocusCar)) {
                                            world.focusCar = kb;
                                            world.previousFocusCar = ka;
                                            ka.setDecisionTimer(2000);
                                            kb.setDecisionTimer(2000);
                                            world.tagBackTimer = 1500;
                                        } else if (kb == world.focusCar && bSpeedLost > 25
                                                && (world.tagBackTimer <= 0 || ka != world.previousFocusCar)) {
                                            world.focusCar = ka;
                                            world.previousFocusCar = kb;
                                            ka.setDecisionTimer(2000);
                                            kb.setDecisionTimer(2000);
                                            world.tagBackTimer = 1500;
                                        }
                                    }
                                }

                                // A mode-5 kart whose score reached its limit is taken out
                                if (kb.getMode() == 5 && kb.damage >= kb.getMaxDamage()) {
                                    world.wreckX = kb.getX();
                                    world.wreckY = kb.getY();
                                    world.sprites[27].setFrame(0);
                                    world.cars.removeUnit(kb);
                                }

                                // Stat tracking for collision events
                                if (ka.getMode() == 0) {
                                    int statType = -1;
                                    // Only hits where ka has mode 0 are counted; each phase of kb
                                    // maps to one stat index, and other phases record nothing.
                                    if (kb.getPhase() == 0) {
                                        statType = 16;
                                    } else if (kb.getPhase() == 2) {
                                        if (world.gameType == 4 || world.gameType == 6 || world.gameType == 20) {
                                            statType = 18;
                                        } else {
                                            statType = 17;
                                        }
                                    } else if (kb.getPhase() == 3) {
                                        statType = 18;
                                    } else if (kb.getPhase() == 5 || kb.getPhase() == 6) {
                                        statType = 17;
                                    }
                                    if (statType != -1) {
                                        GameStats2.addStat(statType, 1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the array of all registered kart units.
     */
    public final Kart[] getAllUnits() {
        return allUnits;
    }

    /**
     * Returns the array of actively simulated kart units.
     */
    public final Kart[] getActiveUnits() {
        return activeUnits;
    }

    /**
     * Returns the array of controllable kart units collected for this frame's collision tests.
     */
    public final Kart[] getCollidingUnits() {
        return collidingUnits;
    }

    /**
     * Test whether a vertex of polygon A lies inside the convex polygon B,
     * by checking that it is on the same side of every edge of B.
     *
     * @return true if any vertex of PolygonA lies inside PolygonB.
     */
    private static boolean findPolygonContact(int ax, int ay, int[][] polyA,
            int bx, int by, int[][] polyB, int[] out) {
        for (int v = 0; v < polyA.length; v++) {
            // The vertex is expressed in B's local frame by using the offset between the two
            // positions, so B's vertices need no translation.
            int wx = ax - bx + polyA[v][0];
            int wy = ay - by + polyA[v][1];
            boolean inside = true;
            boolean firstSign = false;
            for (int e = 0; e < polyB.length; e++) {
                int p1x = polyB[e][0];
                int p1y = polyB[e][1];
                int p2x = polyB[(e + 1) % polyB.length][0];
                int p2y = polyB[(e + 1) % polyB.length][1];
                // The sign of the cross product tells which side of edge e the point lies on. The
                // point counts as inside only if this sign is the same for every edge, which holds
                // for convex polygons in either winding. A point exactly on an edge gives false,
                // the same as one side.
                boolean side = (wx - p1x) * (p2y - p1y) - (p2x - p1x) * (wy - p1y) > 0;
                if (e == 0) {
                    firstSign = side;
                } else if (side != firstSign) {
                    inside = false;
                    break;
                }
            }
            if (inside) {
                // The contact point is returned in world coordinates, not B-local coordinates.
                out[0] = ax + polyA[v][0];
                out[1] = ay + polyA[v][1];
                return true;
            }
        }
        return false;
    }
}
