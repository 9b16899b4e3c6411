import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Stage 2 of the shipped level file 131079 (game type 1: four corners of a small town in 90 s),
 * played through Listener with the game loop paused: Listener's screen 40 per frame, keys as
 * raw codes, prompts answered with fire.
 */
public class DrivingStageTest {

	private static final int STAGE = 2;
	private static final int FRAME = 50;

	private Listener listener;
	private GameWorld world;

	/** Boots the program, pauses its loop and runs the load steps of the driving stage. */
	private void load() throws Exception {
		Game game = Emu.start();
		// Let the loop reach its first screen, then stop it.
		for (int i = 0; i < 200 && game.shown == -1; i++)
			Emu.sleep(50);
		// The loop is paused so the frames run here do not race with it.
		game.midlet.pauseApp();
		listener = game.listener;
		world = (GameWorld) field(listener, "world");
		// Level select's selectStage + startLevel (both private in Listener).
		Object stats = field(listener, "stats");
		Field stage = stats.getClass().getDeclaredField("stage");
		stage.setAccessible(true);
		stage.setInt(stats, STAGE);
		world.selectedLevel = STAGE;
		world.startGame();
		// The six load steps run in order, 0 to 5, as the level load does.
		for (int step = 0; step < 6; step++)
			listener.onLoad(2, step);
	}

	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/**
	 * One frame; an open prompt is answered with fire. Returns Listener's end-of-stage event (15
	 * won, 16 retry, 17 quit) or -1. Other events (14: the pause a showNotify asks for) are left
	 * to the screen graph, which is not running here.
	 */
	private int frame() {
		// State 3 is an open prompt. Fire (53) closes it on its default choice.
		if (world.state == 3)
			listener.handleInput(40, 53, 0);
		int event = listener.tick(40, FRAME);
		return event >= 15 && event <= 17 ? event : -1;
	}

	@Test
	public void drivingTheCheckpointsInOrderWinsTheStage() throws Exception {
		load();
		assertEquals(1, world.gameType);
		int event = -1;
		boolean reached = false;
		// One frame per FRAME ms: 90000 / 50 = 1800 frames, the stage's 90 s.
		for (int i = 0; i < 90000 / FRAME && event == -1; i++) {
			if (world.state == 2)
				steer();
			reached |= world.state == 4;
			event = frame();
		}
		assertTrue("goal reached", reached);
		assertEquals("success prompt closed: stage won", 15, event);
	}

	@Test
	public void standingStillUntilTheTimeRunsOutLosesTheStage() throws Exception {
		load();
		int event = -1;
		boolean lost = false;
		// 100 s runs past the 90 s limit, so the time has surely run out.
		for (int i = 0; i < 100000 / FRAME && event == -1; i++) {
			if (world.state == 2)
				listener.handleInput(40, 56, 0); // brake: no throttle
			lost |= world.state == 5;
			event = frame();
		}
		assertTrue("time ran out", lost);
		assertEquals(0, world.progress);
		assertEquals("failure prompt closed on Retry", 16, event);
	}

	/**
	 * The moving car hits a standing one off-centre, at one place after another until the two
	 * lose different amounts of speed (their damage); each loses three engine levels per point
	 * of its own loss.
	 */
	@Test
	public void eachCarInACollisionLosesEngineLevelForItsOwnSpeedLoss() throws Exception {
		Kart car = null;
		Kart other = null;
		// Up to 35 placements are tried: 7 distances ahead times 5 offsets sideways. The search
		// stops once both cars lost speed, and by different amounts.
		for (int n = 0; n < 35 && (car == null || other.damage == 0 || car.damage == other.damage); n++) {
			load();
			for (int i = 0; i < 40; i++)
				frame();
			car = world.playerCar;
			other = world.cars.getAllUnits()[1];
			other.reset();
			other.dirX = other.dirY = 0;
			// A length of at least 1 avoids a division by zero when the car has no direction.
			long len = Math.max(1, (long) Math.sqrt((double) car.dirX * car.dirX + (double) car.dirY * car.dirY));
			// ahead runs 4, 10, ... 40 and side runs -12, -6, 0, 6, 12.
			int ahead = 4 + n / 5 * 6;
			int side = n % 5 * 6 - 12;
			// This is the point ahead along the car's direction and side across it, scaled down by
			// the direction's length.
			other.setPosition(car.getX() + (int) ((car.dirX * (long) ahead - car.dirY * (long) side) / len),
					car.getY() + (int) ((car.dirY * (long) ahead + car.dirX * (long) side) / len));
			// Equal engine levels and zero damage mean both values after the collision come from
			// this collision alone.
			car.engineLevel = other.engineLevel = 3000;
			car.damage = other.damage = 0;
			world.cars.resolveCollisions(0);
		}
		assertTrue("speed lost", other.damage > 0 && car.damage != other.damage);
		assertEquals(3000 - car.damage * 3, car.engineLevel);
		assertEquals(3000 - other.damage * 3, other.engineLevel);
	}

	/** Turns the car towards the next checkpoint cell, braking into sharp turns. */
	private void steer() {
		Kart car = world.playerCar;
		int cell = world.checkpointOrder[car.getCheckpoint()];
		// Cells are 512 units wide, and 256 is the centre. With mapWidth 10, cell 23 is column 3,
		// so x = 1792.
		double dx = (cell % world.mapWidth << 9) + 256 - car.getX();
		double dy = (cell / world.mapWidth << 9) + 256 - car.getY();
		// A whole turn is 256 steps: pi maps to 128, and & 255 wraps negative angles.
		int target = (int) Math.round(Math.atan2(dy, dx) * 128 / Math.PI) & 255;
		// The error is wrapped to -128..127 so the car turns the shorter way. Target 10 and
		// heading 250 give +16.
		int error = ((target - car.getHeading() + 128) & 255) - 128;
		if (error < -6)
			listener.handleInput(40, 52, 0);
		else if (error > 6)
			listener.handleInput(40, 54, 0);
		else
			listener.handleInput(40, 52, 1);
		// More than 48 steps (about 68 degrees) off target means braking into the turn.
		listener.handleInput(40, 56, Math.abs(error) > 48 ? 0 : 1);
	}
}
