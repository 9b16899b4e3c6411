/**
 * Simulates a kart body in 16.16 fixed point: position, a heading whose integer part runs from 0
 * to 255, linear and angular velocity, and derived per-millisecond steps. create picks a base
 * power by model. The constructor turns that power into the factors that scale velocity to steps,
 * and measures the sprite shape points for an average size and bounds. update consumes elapsed
 * time in fixed 100 ms physics steps that apply throttle, steering, drag, grip and engine level,
 * then integrates position and heading and picks the sprite frame from the heading.
 * resolveCollision and computeImpact change velocity through applyForce, which recomputes the
 * steps, while per-model tables supply steer lock, damage limit and engine force.
 */
public final class Kart {
    public final int   model;
    private int        mode;
    private int        basePower;
    private int        inertia;
    private int        frictionFactor;
    /**
     * Position in 16.16 fixed point; getX and getY return the integer part.
     */
    int                            posX;
    int                            posY;
    /**
     * Heading in 16.16 fixed point. update masks it to 24 bits, so its integer part stays in
     * 0..255.
     */
    private int        heading;
    private int        velX;
    private int        velY;
    private int        angularVel;
    /**
     * Displacement per millisecond, derived from velocity times inertia in computeStepVelocities.
     */
    private int        stepX;
    private int        stepY;
    private int        stepAngle;
    private int        throttle;
    private int        steerInput;
    /**
     * Elapsed time not yet consumed by the 100 ms physics steps.
     */
    private int        timeAccumulator;
    private int        phase      = 0;
    private int        checkpoint;
    private int        invulnTimer;
    private int        stunTimer;
    private int        goalX;
    private int        goalY;
    private int        travelHeading;
    private int        targetNode;
    private int        currentNode;
    private int        decisionTimer;
    private int        frameIndex;
    private int[][][]  shapes;
    private int        itemSlotA;
    private int        itemSlotB;
    private int        itemSlotC;
    private int        gripFactor;
    /**
     * 1.0 in 16.16. Multiplying or dividing by it leaves a value unchanged.
     */
    private int        fixedOne   = 0x10000;
    int                dirX;
    int                dirY;
    int                baseStep;
    int                avgSize;
    int                boundsMinX;
    int                boundsMinY;
    int                boundsW;
    int                boundsH;
    public int                                      damage;
    public boolean                                  braking;
    private boolean                                 controllable = true;
    public int                                      engineLevel  = 0;
    /**
     * Indexed by mode, so compareTo needs both modes in 0..6.
     */
    private static final byte[] weights      = new byte[] { 1, 1, 2, 0, 1, 0, 1 };

    private Kart(int mode, int model, int[][][] shapes, int basePower) {
        this.mode = mode;
        this.model = model;
        this.shapes = shapes;
        int power = basePower;
        Kart self = this;
        self.basePower = power;
        // A higher power gives a smaller factor. For example, 600 gives 65536 / 600 = 109, so a
        // heavier kart turns the same velocity into smaller steps.
        self.inertia = 0x10000 / power;
        self.baseStep = self.inertia;
        switch (this.mode) {
        case 0:
            // For the listed powers the multiply and divide cancel, so this equals inertia. Modes
            // other than 0 and 5 keep it at 0, which keeps stepAngle at 0 so the heading never
            // integrates.
            this.frictionFactor = 0x10000 / ((this.basePower * 2417) / 2417);
            break;
        case 5:
            this.frictionFactor = 0x10000 / ((this.basePower * 2417) / 2417);
            break;
        }
        // shapes must hold at least one point, or the average below divides by a zero count.
        int count = 0;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (int shapeIdx = 0; shapeIdx < this.shapes.length; shapeIdx++) {
            int[][] shape = this.shapes[shapeIdx];
            for (int p = 0; p < shape.length; p++) {
                int[] point = shape[p];
                // Accumulates the approximate distance of each point from the origin; the sum is
                // divided by the point count after the loops.
                int sum = this.avgSize;
                int x = point[0];
                int y = point[1];
                int px = x;
                int absY = Math.abs(y);
                int absX;
                // approximate point distance: max + 0.414 * min
                this.avgSize = sum + (Math.max(absX = Math.abs(px), absY) + ((Math.min(absX, absY) * 53) >> 7));
                count++;
                minX = Math.min(minX, point[0]);
                minY = Math.min(minY, point[1]);
                maxX = Math.max(maxX, point[0]);
                maxY = Math.max(maxY, point[1]);
            }
        }
        this.avgSize /= count;
        // Bounds are stored in 16.16 like the position. The width is the difference shifted, for
        // example minX -4 and maxX 6 give 10 << 16.
        this.boundsMinX = minX << 16;
        this.boundsMinY = minY << 16;
        this.boundsW = maxX - minX << 16;
        this.boundsH = maxY - minY << 16;
        if (this.mode == 5 || this.mode == 0) {
            // Maps heading to one of shapes.length sprite sets, offset by half a slot so each
            // index is centred. For example, with 8 sets and heading 0: (192 + 16) & 255 = 208,
            // and 208 * 8 / 256 = 6.
            int slots = 0x80 / this.shapes.length;
            this.frameIndex = ((0xC0 - (this.heading >> 16) + slots) & 0xFF) * this.shapes.length / 0x100;
        }
    }

    /**
     * A model outside 0..9 leaves basePower at 0, and the constructor then throws
     * ArithmeticException when it divides by it.
     */
    public static Kart create(int mode, int model, int[][][] shapes) {
        int basePower = 0;
        if (model == 0)
            basePower = 600;
        else if (model == 1)
            basePower = 550;
        else if (model == 2)
            basePower = 1000;
        else if (model == 3)
            basePower = 1500;
        else if (model == 4)
            basePower = 850;
        else if (model == 5)
            basePower = 1000;
        else if (model == 6)
            basePower = 550;
        else if (model == 7)
            basePower = 550;
        else if (model == 8)
            basePower = 550;
        else if (model == 9)
            basePower = 350;
        Kart kart;
        (kart = new Kart(mode, model, shapes, basePower)).gripFactor = 0x4000;
        return kart;
    }

    public static int modelFor(int v) {
        return v;
    }

    public final int getMode() {
        return this.mode;
    }

    public final void setPosition(int x, int y) {
        this.posX = x << 16;
        this.posY = y << 16;
    }

    public final void setHeading(int angle) {
        this.heading = angle << 16;
    }

    public final int getX() {
        return this.posX >> 16;
    }

    public final int getY() {
        return this.posY >> 16;
    }

    public final int getHeading() {
        return this.heading >> 16;
    }

    public final int getStepX() {
        return this.stepX;
    }

    public final int getStepY() {
        return this.stepY;
    }

    public final void setThrottle(int throttle) {
        this.throttle = throttle;
    }

    public final void setSteerInput(int input) {
        // Dividing by 1.0 in 16.16 stores the input unchanged.
        this.steerInput = fixedDiv(input, this.fixedOne);
    }

    public final void update(int elapsed) {
        this.timeAccumulator += elapsed;
        // physics runs in fixed 100 ms steps
        while (this.timeAccumulator > 100) {
            Kart self = this;
            int headingDeg;
            // Adding 64 of the 256 heading units gives the other axis component of the facing
            // direction.
            int fwdX = GameWorld.sine((headingDeg = this.heading >> 16) + 64);
            int fwdY = GameWorld.sine(headingDeg);
            // Small axis components are dropped, so a kart facing almost along an axis is pushed
            // purely along it.
            if (Math.abs(fwdX) < 10000) fwdX = 0;
            if (Math.abs(fwdY) < 10000) fwdY = 0;
            int accX = Kart.fixedMul(fwdX, this.throttle * 100);
            int accY = Kart.fixedMul(fwdY, this.throttle * 100);
            int steerTorque = (this.steerInput << 8) * 100;
            if (self.mode == 0 || self.mode == 5) {
                // A kart that cannot be controlled loses half its motion before the normal drag is
                // applied.
                if (!self.controllable) {
                    self.velX /= 2;
                    self.velY /= 2;
                    self.angularVel /= 2;
                }
                // Drag keeps 55705/65536 of the velocity each step and adds a fixed fraction of
                // the thrust.
                int drag = 55705;
                self.velX = Kart.fixedMul(self.velX, drag) + Kart.fixedMul(accX, 9831);
                self.velY = Kart.fixedMul(self.velY, drag) + Kart.fixedMul(accY, 9831);
                self.angularVel = Kart.fixedMul(self.angularVel, drag) + Kart.fixedMul(steerTorque, 13108);
            }
            self.velX = Kart.fixedMul(self.velX, 65536 - self.gripFactor);
            self.velY = Kart.fixedMul(self.velY, 65536 - self.gripFactor);
            // Spin keeps only 7865/65536 of its value per step, so turning stops quickly without
            // steer input.
            self.angularVel = Kart.fixedMul(self.angularVel, 7865);
            // Speeds below 1.0 in 16.16 are zeroed, so a kart comes to rest instead of creeping.
            if (Math.abs(self.velX) < 65536) self.velX = 0;
            if (Math.abs(self.velY) < 65536) self.velY = 0;
            self.computeStepVelocities();
            // The shift is taken before the level changes, so the engine revs faster when low.
            // Level 0 gives shift 4 (+400 per step), 2250 gives shift 1 (+50), and the level is
            // capped at 3000.
            int shift = (3000 - self.engineLevel) / 750;
            if (self.braking) {
                self.engineLevel = Math.max(0, self.engineLevel - 100);
            } else {
                self.engineLevel = Math.min(3000, self.engineLevel + (25 << shift));
            }
            // In mode 0, turning above level 2000 costs |stepAngle| / 100, but never drops the
            // level below 2000.
            if (this.mode == 0) if (self.engineLevel > 2000) self.engineLevel = Math.max(2000, self.engineLevel - (Math.abs(self.stepAngle) / 100));
            timeAccumulator -= 100;
        }
        // Integration uses the full elapsed time on every call, including calls that ran no
        // physics step.
        this.posX += this.stepX * elapsed;
        this.posY += this.stepY * elapsed;
        this.heading += this.stepAngle * elapsed;
        this.heading &= 0xFFFFFF;
        if (this.shapes != null) {
            int slots = 0x80 / this.shapes.length;
            this.frameIndex = ((0xC0 - (this.heading >> 16) + slots) & 0xFF) * this.shapes.length / 0x100;
        }
        if (this.mode == 5)
            if (this.stunTimer > 0) this.stunTimer -= elapsed;
        if (this.invulnTimer > 0) this.invulnTimer -= elapsed;
        // For example, with 8 sprite sets a slot is 32 units wide, and a heading of 40 snaps to
        // (40 + 16) / 32 * 32 = 32.
        if (Math.abs(this.angularVel) < 1000) {
            this.angularVel = 0;
            // snap the heading to the nearest sprite direction
            int slotWidth = (256 / this.shapes.length) << 16;
            this.heading = ((this.heading + slotWidth / 2) / slotWidth) * slotWidth;
        }
        // Multiplying by 1.0 copies the velocity exactly, so dirX and dirY mirror velX and velY
        // for the collision code.
        this.dirX = Kart.fixedMul(this.velX, this.fixedOne);
        this.dirY = Kart.fixedMul(this.velY, this.fixedOne);
    }

    private void computeStepVelocities() {
        this.stepX = Kart.fixedMul(this.velX, this.inertia);
        this.stepY = Kart.fixedMul(this.velY, this.inertia);
        this.stepAngle = Kart.fixedMul(this.angularVel, this.frictionFactor);
    }

    // 16.16 fixed-point multiply
    public static int fixedMul(int left, int right) {
        // Splits both operands into 16-bit halves so each partial product fits in an int. For
        // example, 1.5 * 2.0 = (2 << 16) + 2 * 0x8000 = 3.0.
        int hi1 = left >> 16;
        int hi2 = right >> 16;
        int lo1 = left & 0xFFFF;
        int lo2 = right & 0xFFFF;
        return (hi1 * hi2 << 16) + hi1 * lo2 + hi2 * lo1 + (lo1 * lo2 >>> 16);
    }

    // 16.16 fixed-point divide
    public static int fixedDiv(int left, int right) {
        // The long shift keeps the upper bits, and a zero divisor throws ArithmeticException.
        return (int) (((long) left << 16) / right);
    }

    // fixed-point square root by bitwise digit search
    private static int sqrtLong(long value) {
        long result = 0L;
        // Shifting the input left by 16 makes the root come out in 16.16. For example, 4.0 becomes
        // 2^34 and its root 2^17 is 2.0.
        long remainder = value << 16;
        for (long bit = 0x100000000000L; bit != 0L; bit >>= 2) {
            long trial = result + bit;
            result >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                result += bit;
            }
        }
        return (int) result;
    }

    // integer length of the vector (x, y)
    public static int magnitude(int x, int y) {
        // The squares are formed in long, so large coordinates do not overflow. For example, (3,
        // 4) gives 5.
        long sum = x * (long) x + y * (long) y;
        long result = 0L;
        for (long bit = 0x1000000000000000L; bit != 0L; bit >>= 2) {
            long trial = result + bit;
            result >>= 1;
            if (trial <= sum) {
                sum -= trial;
                result += bit;
            }
        }
        return (int) result;
    }

    public final int getModel() {
        return this.model;
    }

    public final int getCheckpoint() {
        return this.checkpoint;
    }

    public final void setCheckpoint(int value) {
        this.checkpoint = value;
    }

    public final int getPhase() {
        return this.phase;
    }

    public final void setPhase(int value) {
        this.phase = value;
    }

    public final void startInvulnerability() {
        this.invulnTimer = 1000;
    }

    public final void setGoal(int goalX, int goalY) {
        this.goalX = goalX;
        this.goalY = goalY;
    }

    public final void setTargetNode(int value) {
        this.targetNode = value;
    }

    public final int getCurrentNode() {
        return this.currentNode;
    }

    public final void setCurrentNode(int value) {
        this.currentNode = value;
    }

    public final int getTargetNode() {
        return this.targetNode;
    }

    public final int[][] getShape() {
        return this.shapes[this.frameIndex];
    }

    public final int getFrameIndex() {
        return this.frameIndex;
    }

    public final int getGoalX() {
        return this.goalX;
    }

    public final int getGoalY() {
        return this.goalY;
    }

    public final int getTravelHeading() {
        return this.travelHeading;
    }

    public final int getDecisionTimer() {
        return this.decisionTimer;
    }

    public final int getItemA() {
        return this.itemSlotA;
    }

    public final int getItemB() {
        return this.itemSlotB;
    }

    public final int getItemC() {
        return this.itemSlotC;
    }

    public final void setItemC(int value) {
        this.itemSlotC = value;
    }

    public final void setItemA(int value) {
        this.itemSlotA = value;
    }

    public final void setItemB(int value) {
        this.itemSlotB = value;
    }

    public final void setDecisionTimer(int value) {
        this.decisionTimer = value;
    }

    public final void setTravelHeading(int value) {
        this.travelHeading = value;
    }

    /**
     * The per-model value in 16.16; a model outside 0..9 gets 0.
     */
    public final int getSteerLock() {
        int value = 0;
        if (this.model == 0)
            value = 5898;
        else if (this.model == 1)
            value = 5898;
        else if (this.model == 2)
            value = 5898;
        else if (this.model == 3)
            value = 7208;
        else if (this.model == 4)
            value = 5898;
        else if (this.model == 5)
            value = 5570;
        else if (this.model == 6)
            value = 5898;
        else if (this.model == 7)
            value = 5898;
        else if (this.model == 8)
            value = 5898;
        else if (this.model == 9) {
            value = 5898;
        }
        return value;
    }

    public final int getMaxDamage() {
        int value = 0;
        if (this.model == 0)
            value = 1000;
        else if (this.model == 1)
            value = 1000;
        else if (this.model == 2)
            value = 2500;
        else if (this.model == 3)
            value = 2500;
        else if (this.model == 4)
            value = 1600;
        else if (this.model == 5)
            value = 2000;
        else if (this.model == 6)
            value = 1000;
        else if (this.model == 7)
            value = 1000;
        else if (this.model == 8)
            value = 1000;
        else if (this.model == 9)
            value = 350;
        // Mode 0 takes 20% more damage. For example, 1000 becomes 1200.
        if (this.mode == 0) value = value * 12 / 10;
        return value;
    }

    public final int getEngineForce() {
        int value = 0;
        if (this.model == 0)
            value = 1946157;
        else if (this.model == 1)
            value = 1677721;
        else if (this.model == 2)
            value = 2684354;
        else if (this.model == 3)
            value = 2181038;
        else if (this.model == 4)
            value = 2818572;
        else if (this.model == 5)
            value = 1845493;
        else if (this.model == 6)
            value = 2046820;
        else if (this.model == 7)
            value = 2013265;
        else if (this.model == 8)
            value = 2013265;
        else if (this.model == 9) value = 1342177;
        // Braking removes all engine force, whatever the engine level.
        if (this.braking) value = 0;
        int force;
        // Mode 0 gets 110%, phase 0 gets two thirds, and otherwise 90%.
        if (this.mode == 0)
            force = value * 11 / 10;
        else if (this.phase == 0)
            force = (value << 1) / 3;
        else
            force = value * 9 / 10;
        // Force scales linearly with engine level. For example, model 0 in mode 0: 1946157 * 11 /
        // 10 = 2140772, 2140772 / 3000 = 713, and 713 * 3000 = 2139000 at full level.
        return this.engineLevel * (force / 3000);
    }

    public final void resolveCollision(int angle) {
        int fwdX = GameWorld.sine(angle + 64);
        int fwdY = GameWorld.sine(angle);
        int dot;
        // Reacts only when the velocity points into the surface, which makes the dot product with
        // the normal negative.
        if ((dot = Kart.fixedMul(this.dirX, fwdX) + Kart.fixedMul(this.dirY, fwdY)) < 0) {
            if (this.engineLevel > 300 && this.mode == 0) {
                this.engineLevel = Math.max(300, this.engineLevel - 300);
            }
            // push is positive and about 1.1 times the inward speed, so the velocity component
            // along the normal is cancelled and slightly reversed.
            int push = -Kart.fixedMul(dot, 72089);
            this.applyForce(Kart.fixedMul(fwdX, push), Kart.fixedMul(fwdY, push));
            int sideX = GameWorld.sine((this.heading >> 16) + 64);
            int sideY = GameWorld.sine(this.heading >> 16);
            int half = Kart.fixedMul(push, 32768);
            int cross = Kart.fixedMul(sideX, fwdY) - Kart.fixedMul(sideY, fwdX);
            // Half the push becomes spin, and its sign depends on which side of the heading the
            // normal lies.
            this.angularVel += cross < 0 ? -half : half;
        }
    }

    public final int computeImpact(int forceX, int forceY, int scale, int otherX, int otherY) {
        // The velocity is scaled down by 256 so its square stays in range for fixedMul and
        // sqrtLong.
        int nx = Kart.fixedMul(this.velX, this.fixedOne) / 256;
        int ny = Kart.fixedMul(this.velY, this.fixedOne) / 256;
        int speedSq = Kart.fixedMul(nx, nx) + Kart.fixedMul(ny, ny);
        int speed = Kart.sqrtLong(speedSq);
        int fx = Kart.fixedMul(forceX, scale);
        int fy = Kart.fixedMul(forceY, scale);
        int newX = nx + fx / 256;
        int newY = ny + fy / 256;
        // Change in speed caused by the force, scaled back up by 256.
        int speedDelta = Math.abs(Kart.sqrtLong(Kart.fixedMul(newX, newX) + Kart.fixedMul(newY, newY)) - speed) << 8;
        int dx = otherX - this.posX;
        int dy = otherY - this.posY;
        // Cross product of the lever arm to the other point with the force; it spins the kart and
        // adds to the impact.
        int cross = Kart.fixedMul(dx, fy) - Kart.fixedMul(dy, fx);
        this.angularVel -= Kart.fixedMul(cross, 524);
        this.applyForce(fx, fy);
        int impulse;
        // Any excess over 8.0 is scaled by 0.1 to give the impulse, and the result is 100 *
        // impulse / (impulse + 1.0). The result therefore rises from 0 toward 100; an impulse of
        // 1.0 gives 50.
        return Kart.fixedDiv((impulse = Kart.fixedMul(Math.max(0, Kart.fixedMul(speedDelta, 16384) + Kart.fixedMul(scale, 327)
                + Kart.fixedMul(Math.abs(cross), 32) - 524288), 6553)) * 100, impulse + 65536) >> 16;
    }

    private void applyForce(int fx, int fy) {
        // Division by 1.0 leaves the force unchanged, and the steps are recomputed so movement
        // reflects it right away.
        this.velX += Kart.fixedDiv(fx, this.fixedOne);
        this.velY += Kart.fixedDiv(fy, this.fixedOne);
        this.computeStepVelocities();
    }

    // draw order: by mode weight first, then by vertical position
    public final int compareTo(Kart other) {
        byte weightA = weights[this.mode];
        byte weightB = weights[other.mode];
        // The difference of the 16.16 positions orders karts of equal weight from top to bottom.
        if (weightA == weightB) return this.posY - other.posY;
        return weightA - weightB;
    }

    public final void setControllable(boolean controllable) {
        this.controllable = controllable;
    }

    public final boolean isControllable() {
        return this.controllable;
    }

    public final void reset() {
        this.velX = 0;
        this.velY = 0;
        this.setSteerInput(0);
        // Angular velocity is kept, so the kart may still turn after a reset.
        this.computeStepVelocities();
    }

    public final void clearSteer() {
        this.setSteerInput(0);
    }

    public final void setStunTimer(int value) {
        this.stunTimer = value;
    }

    public final int getStunTimer() {
        return this.stunTimer;
    }

    public final int getSpeed() {
        int sx = this.stepX >> 9;
        int sxSq = sx * sx;
        int sy = this.stepY >> 9;
        // Drops 9 fractional bits from each step, passes the sum of squares to TrigUtil.sqrt, and
        // takes three quarters of the result.
        return TrigUtil.sqrt(sxSq + sy * sy) * 3 / 4;
    }
}
