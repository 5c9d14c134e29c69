import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Base {@link FullCanvas} that provides a simple game loop.
 * Subclasses implement the {@link #runLogic(int)} and {@link #render(Graphics)} methods and
 * may override lifecycle callbacks such as {@link #onStart()}.  The loop
 * itself is powered by a shared {@link LoopThread} so that several
 * canvases can be animated in turn.
 */
public abstract class LoopCanvas extends FullCanvas {
	public GameController midlet;
	public volatile boolean running = true;
	public volatile boolean stopRequested = false;
	/**
	 * Shared by all canvases: only the first constructed canvas creates the thread.
	 */
	private static LoopThread loopThread = null;
	private boolean restartRequested;
	private boolean active = false;
	private boolean hidden = false;
	private boolean pauseLatched = false;
	private int pausedAt = 0;
	/**
	 * Static, so pause, resume and the loop's timing read serialize across all canvases.
	 */
	private static Boolean lock = new Boolean(true);
	public int frameCount = 1;
	public int framesThisSecond = 1;
	public int fps;
	public boolean vsync = true;

	private boolean paused = false;
	private volatile int pausedTotal;

	private long lastSecondMark;
	public volatile boolean framePending = false;
	private volatile long startTime;
	/**
	 * -1 marks a clock reset with no frame timed yet; gameLoop then stamps the first elapsed time.
	 */
	private volatile int elapsedMs = -1;
	public volatile boolean paintAllowed;

	private static volatile int instanceCount = 0;

	public static void release() {
		// Throws if called before any canvas was constructed or twice in a row, since loopThread
		// is then null.
		loopThread.stopLoop();
		loopThread = null;
	}

	public LoopCanvas() {
		if (loopThread == null) {
			loopThread = new LoopThread(this);
		}
		restartRequested = false;
	}

	/**
	 * Resets the internal clock used to decouple game logic from real time.
	 */
	public void resetClock() {
		startTime = System.currentTimeMillis();
		lastSecondMark = startTime;
		pausedTotal = 0;
		elapsedMs = -1;
	}

	/**
	 * Resume the loop after being suspended.
	 */
	public void resume() {
		// Pause state is only changed under lock because the loop reads it each frame to compute
		// game time.
		synchronized (lock) {
			if (!active) {
				// A pause latched by pause() stays in effect until unpause(); onResume may pause
				// again, which skips unpause.
				if (paused) {
					if (!pauseLatched) {
						paused = false;
						onResume();
						if (!paused)
							unpause();
					}
				} else {
					// A canvas that was not paused restarts its clock, so game time begins again
					// at 0.
					resetClock();
				}
				running = true;
				// The shared thread runs this canvas's loop next once the current loop ends.
				loopThread.setNext(this);
				active = true;
			}
		}
	}

	/**
	 * Temporarily halts logic updates while keeping the canvas alive.
	 */
	public void pause() {
		synchronized (lock) {
			hidden = false;
			pauseLatched = true;
			// Only the first pause records the time, so repeated pauses do not move the freeze
			// point.
			if (!paused)
				pausedAt = elapsedMs;
			paused = true;
		}
	}

	/**
	 * Resume timing after a pause without calling {@link #onResume()}.
	 */
	public void unpause() {
		synchronized (lock) {
			paused = false;
			pauseLatched = false;
			// Adds the paused span, e.g. resumed at 5000 ms after pausing at 3000 ms adds 2000 to
			// pausedTotal.
			pausedTotal += (int)(System.currentTimeMillis() - startTime) - pausedAt;
		}
	}

	/**
	 * Sets a flag causing {@link #onRestart()} to be invoked after the
	 * loop finishes instead of {@link #onExit()}.
	 */
	public void requestRestart() {
		restartRequested = true;
	}

	/**
	 * Requests the loop to terminate and transitions the canvas into the
	 * paused state.  {@link #resume()} may be used to restart the loop.
	 */
	public void suspend() {
		synchronized (lock) {
			running = false;
			stopRequested = true;
			active = false;
			hidden = true;
			// pausedAt uses the last frame's time, so any span since that frame counts as paused.
			if (!paused)
				pausedAt = elapsedMs;
			paused = true;
		}
	}

	public void hideNotify() {
		suspend();
	}

	public void showNotify() {
		resume();
	}

	/**
	 * Initialize the canvas before entering the game loop for the first time.
	 */
	public void onStart() {
	}

	/**
	 * Core loop.  Waits until this canvas is shown, then repeatedly advances
	 * the game state with {@link #runLogic(int)}, calls {@link #update()} and
	 * repaints until {@link #running} becomes false.  With {@link #vsync}
	 * set, each frame is held to 100 ms.
	 * <p>
	 * After the final iteration, either {@link #onRestart()} or
	 * {@link #onExit()} is invoked depending on whether
	 * {@link #requestRestart()} was called.
	 * </p>
	 */
	public void gameLoop() {
		int width = getWidth();
		int height = getHeight();

		paintAllowed = true;
		// Busy-waits until this canvas is current, so the first frame and onStart occur only once
		// it is on screen.
		while (Display.getDisplay(GameController.midlet).getCurrent() != this)
			Thread.yield();

		framePending = true;
		repaint();
		serviceRepaints();

		onStart();
		onEnter();

		if (!paused && elapsedMs == -1)
			elapsedMs = (int)(System.currentTimeMillis() - startTime);
		while (running && !stopRequested) {
			int dt;
			synchronized (lock) {
				int time = (int)(System.currentTimeMillis() - startTime);
				// While paused game time stays at pausedAt minus pausedTotal, so logic sees no
				// time pass.
				dt = (paused ? pausedAt : time) - pausedTotal;
				elapsedMs = time;
			}
			runLogic(dt);
			// runLogic may stop the loop, and then this frame is neither updated nor repainted.
			if( !running ){
				break;
			}
			try {
				update();
				// Cleared while the loop's own repaint is serviced so render can tell it apart
				// from system repaints.
				paintAllowed = false;
				repaint(0, 0, width, height);
				serviceRepaints();
			} catch (Exception ee) {
			}
			paintAllowed = true;
			frameCount++;
			framesThisSecond++;

			// Counts frames per real second; stepping the mark by 1000 keeps it aligned after a
			// slow frame.
			if (System.currentTimeMillis() - lastSecondMark > 1000L) {
				fps = framesThisSecond;
				framesThisSecond = 0;
				lastSecondMark += 1000L;
			}
			if (vsync) {
				// Frame n is held until 100 ms times n after startTime and the paused time, giving
				// at most 10 frames per second.
				while (System.currentTimeMillis() < startTime + pausedTotal + (100 * frameCount))
					Thread.yield();
			} else {
				Thread.yield();
			}
		}
		// Cleared so a later resume can run the loop again.
		stopRequested = false;
		if (restartRequested) {
			onRestart();
		} else {   
			onExit();
		}
	}

	/**
	 * Advances the game logic by one frame.  Called before {@link #render(Graphics)}.
	 *
	 * @param elapsedMs game time in milliseconds, excluding pauses.
	 */
	public abstract void runLogic(int elapsedMs);

	/**
	 * Primary method invoked whenever the screen needs to be refreshed.
	 * Implementations render the current scene and any HUD elements.
	 */
	public abstract void render(Graphics  g);

	/*
	 * Soft key flags: 1 enables quitting with the left soft key, 2 enables
	 * the right soft key, 4 makes the right soft key toggle pause instead of
	 * calling startGame().
	 */
	public int softKeys = 3;
	/**
	 * Default key handler for the soft keys.  Subclasses may override
	 * {@link #onKeyPressed(int)} and {@link #onKeyReleased(int)} to handle
	 * additional keys.
	 */
	public void keyPressed(int keyCode) {
		lastKey = keyCode;
		int mask = 0;
		if (keyCode == GameController.SOFTKEY_LEFT) {
			if (0 != (softKeys & 1)) {
				midlet.switchTo(new GameEvent("You quit", 4, 0, 0));
				suspend();
				if (exitOnQuit)
					midlet.quit();
				// The key is consumed so it never reaches onKeyPressed.
				mask = -1;
			}
		} else if (keyCode == GameController.SOFTKEY_RIGHT && 0 != (softKeys & 2)) {
			if (0 == (softKeys & 4)) {
				midlet.startGame();
				// the key is consumed here
				mask = -1;
			} else {
				// toggle pause/resume with right soft key
				if (pauseToggle)
					resume();
				else
					suspend();
				// The toggle flips after acting, so the first press suspends and the next resumes.
				pauseToggle = !pauseToggle;
			}
		}
		if (mask == 0)
			onKeyPressed (keyCode);
	}

	/**
	 * Forwards key-up events to {@link #onKeyReleased(int)}.
	 */
	public void keyReleased(int keyCode) {
		onKeyReleased (keyCode);
	}

	/** Subclass hook for handling additional key presses. */
	public void onKeyPressed(int keyCode) {
	}

	/** Subclass hook for handling additional key releases. */
	public void onKeyReleased(int keyCode) {
	}

	public abstract void onEnter();

	public abstract void onExit();

	public abstract void onResume();

	public void onRestart() {
	}

	public final void paint(Graphics g) {
		render(g);
	}

	/** Subclass hook called once per frame prior to rendering. */
	public abstract void update();

	/** Whether quitting with the left soft key also calls the controller's quit(). */
	public boolean exitOnQuit = true;
	private boolean pauseToggle = false;
	private int lastKey = 0;
}
