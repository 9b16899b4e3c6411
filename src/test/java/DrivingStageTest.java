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
		game.midlet.pauseApp();
		listener = game.listener;
		world = (GameWorld) field(listener, "world");
		// Level select's resetLevel + startLevel (both private in Listener).
		Object stats = field(listener, "stats");
		Field stage = stats.getClass().getDeclaredField("stage");
		stage.setAccessible(true);
		stage.setInt(stats, STAGE);
		world.selectedLevel = STAGE;
		world.startGame();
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
		if (world.state == 3)
			listener.handleAction(40, 53, 0);
		int event = listener.handleKey(40, FRAME);
		return event >= 15 && event <= 17 ? event : -1;
	}

	@Test
	public void drivingTheCheckpointsInOrderWinsTheStage() throws Exception {
		load();
		assertEquals(1, world.gameType);
		int event = -1;
		boolean reached = false;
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
		for (int i = 0; i < 100000 / FRAME && event == -1; i++) {
			if (world.state == 2)
				listener.handleAction(40, 56, 0); // brake: no throttle
			lost |= world.state == 5;
			event = frame();
		}
		assertTrue("time ran out", lost);
		assertEquals(0, world.progress);
		assertEquals("failure prompt closed on Retry", 16, event);
	}

	/** Turns the car towards the next checkpoint cell, braking into sharp turns. */
	private void steer() {
		Kart car = world.playerCar;
		int cell = world.checkpointOrder[car.getCheckpoint()];
		double dx = (cell % world.mapWidth << 9) + 256 - car.getX();
		double dy = (cell / world.mapWidth << 9) + 256 - car.getY();
		int target = (int) Math.round(Math.atan2(dy, dx) * 128 / Math.PI) & 255;
		int error = ((target - car.getHeading() + 128) & 255) - 128;
		if (error < -6)
			listener.handleAction(40, 52, 0);
		else if (error > 6)
			listener.handleAction(40, 54, 0);
		else
			listener.handleAction(40, 52, 1);
		listener.handleAction(40, 56, Math.abs(error) > 48 ? 0 : 1);
	}
}
