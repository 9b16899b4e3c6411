import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class HudTest {

	/** Sprite data of a 1x1 sprite with one empty frame. */
	private static final short[] DOT = { 1, 1, 0, 0, 1, 0, 0, 0, 0, 1, 11, 0 };

	@Test
	public void retryOnTheFailurePromptAsksGameWorldForARetry() throws Exception {
		Emu.start();
		Font2 font = new Font2(null, null, Font.getDefaultFont(), 0xffffff, 0);
		GameWorld world = new GameWorld(font, font);
		// State 3 advances the animated sprites 12..27 every frame.
		world.sprites = new Sprite[28];
		// DOT is 1 x 1 with one frame in one animation. Its list is at index 11 with count 0, and
		// a frame time of 0 means advance never moves it.
		for (int i = 12; i < 28; i++)
			world.sprites[i] = new Sprite(DOT, false);

		// What GameWorld does in state 5 once the outro is over, then Listener on the state change.
		Hud.trigger(131073);
		world.setState(3);
		Hud.stop();
		// Flags are cleared, so 0x8 can come only from the prompt's answer.
		world.flags = 0;

		world.update(50);
		// An update with no key asks for nothing.
		assertEquals(0, world.flags & 0x8);

		Hud.handleKey(54, 0); // right: Quit
		Hud.handleKey(52, 0); // left: back to Retry
		Hud.handleKey(53, 0); // fire
		world.update(50);
		assertEquals(0x8, world.flags & 0x8);
		// The retry request leaves the world in state 3.
		assertEquals(3, world.state);
	}
}
