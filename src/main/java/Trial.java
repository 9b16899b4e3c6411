/**
 * Stand-in for the try-and-buy licence service, which cannot be reached here. It always refuses:
 * the game stays in its trial state (never state 4, the full version), whatever is asked.
 */
final class Trial {
	/** The licence is not active, so the game is not the full version. */
	boolean active;
	/** The service has no screens of its own to show. */
	boolean hidden = true;
	MenuItem menu;
	private int waiting;

	/** Every check the game asks for is run (and then refused); a purchase (4) is refused outright. */
	boolean request(int what) {
		return what != 4;
	}

	/** Starts a check or purchase: the answer comes back after a short wait. */
	void activate() {
		waiting = 500;
	}

	/** 0 while the service is busy, then 2: refused, still the trial. */
	int getState(int elapsed) {
		// Each call takes elapsed off the wait. With 50 ms frames, ten calls return 0 and the
		// eleventh returns 2.
		if (waiting > 0) {
			waiting -= elapsed;
			return 0;
		}
		return 2;
	}

	/** The main-menu entry that leads to the purchase. */
	String getText() {
		return Display.getText(400);
	}
}
