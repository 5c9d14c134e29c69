import javax.microedition.lcdui.Graphics;

/**
 * Bridges raw key events and a {@link Scene}.  GameCanvas turns key presses
 * and releases into bits of a shared mask.  During the game loop, this mask
 * is read once per tick and passed to {@link Scene#pollInput} so the scene
 * knows which controls are active.
 */
public class GameCanvas extends LoopCanvas implements HudListener {
	/**
	 * Heads-up display camera.  Created on first start and added to the scene.
	 */
	public Camera hud;

	/** Active scene receiving input and providing views. */
	public Scene scene;

	// set by update(), cleared after each render
	private boolean updated;

	// ensures the scene is started only once
	private boolean started = false;

	/*
	 * Input state.  Event handling threads may differ from the game loop
	 * thread, so these fields are marked volatile.
	 */
	/** Bitmask of currently held keys */
	private volatile int heldKeys = 0;
	/** Bitmask of keys pressed since last poll */
	private volatile int pressedKeys = 0;

	/**
	 * Frame pacing is off so the loop only yields between frames instead of holding each frame to
	 * 100 ms.
	 */
	public GameCanvas(Scene scene, GameController midlet) {
		super.vsync = false;
		// Quitting with the left soft key then only switches scenes and suspends; the controller's
		// quit() is not called.
		super.exitOnQuit = false;
		this.scene = scene;
		this.midlet = midlet;
		// The scene decides which soft keys the base canvas handles, for example 3 enables both
		// quit and right soft key.
		softKeys = scene.getKeyFlags();
	}

	/**
	 * Creates a heads-up display and adds it to the scene.
	 */
	public void createHud() {
		hud = new Camera();
		scene.addHud(hud);
	}

	/**
	 * Updates the camera for this canvas and marks the frame for rendering.
	 */
	public void update() {
		// Camera.update receives this canvas; the flag set next lets render() draw the camera only
		// for frames that were updated.
		Camera.update(this);
		updated = true;
	}

	/**
	 * Renders the scene to the screen.
	 */
	public void render(Graphics g) {
		// A camera render failure skips the scene draw for this frame, while an exception in the
		// scene draw itself is swallowed.
		boolean canDraw = true;
		try {
			if (updated) {
				Camera.render(g);
			}
		} catch (Exception e) {
			canDraw = false;
		}
		try {
			if (canDraw) {
				// The scene is told to draw everything when painting came from outside the loop or
				// the first frame is still pending.
				scene.draw(g, paintAllowed | framePending);
				framePending = false;
			}
		} catch (Exception ignored) {
		}
		// Always cleared, even after an exception, so a stale frame is not re-rendered by a system
		// repaint.
		updated = false;
	}

	/**
	 * Polls the scene once per frame for control input.
	 */
	public void runLogic(int deltaMs) {
		// Key events arrive on another thread; only the presses this tick saw are cleared, so one
		// landing meanwhile waits for the next tick.
		int pressed = pressedKeys;
		GameEvent evt = scene.pollInput(heldKeys, pressed, deltaMs);
		synchronized (this) {
			pressedKeys &= ~pressed;
		}
		// Type 0 means the scene asks for no transition.
		if (evt.type != 0)
			midlet.switchTo(evt);
	}

	/**
	 * Starts the scene and creates the HUD on first invocation.
	 */
	public void onStart() {
		// onStart runs from every gameLoop entry, so this guard keeps the HUD and scene start to
		// one call per canvas.
		if (!started) {
			started = true;
			createHud();
			scene.onStart();
		}
	}

	public void onEnter() {
		scene.onEnter();
	}

	public void onExit() {
		scene.onExit();
	}

	public void onResume() {
		scene.onResume();
	}

	public void removeHud() {
		scene.detachHud(hud);
	}

	public void showHud() {
		scene.showHud(hud);
	}

	/**
	 * Converts a raw key event into control bits.  Unless the controller asks
	 * for game actions only, the configured key codes are checked first; game
	 * actions are used when enabled or as the configured fallback.
	 */
	public void onKeyPressed(int keyCode) {
		int actions = 0;
		// Soft keys map to bits 512 and 1024 before any game action lookup, so they are never
		// remapped.
		if (keyCode == GameController.SOFTKEY_RIGHT)
			actions = 512;
		else if (keyCode == GameController.SOFTKEY_LEFT)
			actions = 1024;
		else {
			boolean mapGameAction = true;
			// Explicit key codes are checked first; an unmatched code uses game actions only when
			// fallback is enabled.
			if (!GameController.useGameActions) {
				mapGameAction = false;
				if ((keyCode == GameController.KEY_UP) || (keyCode == GameController.KEY_UP_ALT)) {
					actions = 1;
				} else if ((keyCode == GameController.KEY_DOWN) || (keyCode == GameController.KEY_DOWN_ALT)) {
					actions = 2;
				} else if ((keyCode == GameController.KEY_LEFT) || (keyCode == GameController.KEY_LEFT_ALT)) {
					actions = 4;
				} else if ((keyCode == GameController.KEY_RIGHT) || (keyCode == GameController.KEY_RIGHT_ALT)) {
					actions = 8;
				} else if ((keyCode == GameController.KEY_FIRE) || (keyCode == GameController.KEY_FIRE_ALT)) {
					actions = 16;
				} else if ((keyCode == GameController.KEY_GAME_A) || (keyCode == GameController.KEY_GAME_A_ALT)) {
					actions = 32;
				} else if ((keyCode == GameController.KEY_GAME_B) || (keyCode == GameController.KEY_GAME_B_ALT)) {
					actions = 64;
				} else if ((keyCode == GameController.KEY_GAME_C) || (keyCode == GameController.KEY_GAME_C_ALT)) {
					actions = 128;
				} else if ((keyCode == GameController.KEY_GAME_D) || (keyCode == GameController.KEY_GAME_D_ALT)) {
					actions = 256;
				} else if ((keyCode == GameController.KEY_EXTRA_A) || (keyCode == GameController.KEY_EXTRA_A_ALT)) {
					actions = 2048;
				} else if ((keyCode == GameController.KEY_EXTRA_B) || (keyCode == GameController.KEY_EXTRA_B_ALT)) {
					actions = 4096;
				} else {
					mapGameAction = GameController.fallbackToGameActions;
				}
			}
			if (mapGameAction) {
				// digits, '#' and '*' may be excluded from game action mapping
				if (!GameController.rawNumberKeys
						|| (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_POUND && keyCode != KEY_STAR) {
					switch (getGameAction(keyCode)) {
						case UP:
							actions = 1;
							break;
						case LEFT:
							actions = 4;
							break;
						case RIGHT:
							actions = 8;
							break;
						case DOWN:
							actions = 2;
							break;
						case FIRE:
							actions = 16;
							break;
						case GAME_A:
							actions = 32;
							break;
						case GAME_B:
							actions = 64;
							break;
						case GAME_C:
							actions = 128;
							break;
						case GAME_D:
							actions = 256;
							break;
					}
				}
				// The extra keys are checked after the switch and override it; their ALT codes are
				// not checked on this path.
				if (keyCode == GameController.KEY_EXTRA_A) actions = 2048;
				if (keyCode == GameController.KEY_EXTRA_B) actions = 4096;
			}
		}
		// Pressed bits last until the next runLogic; held bits last until the matching release.
		synchronized (this) {
			pressedKeys |= actions;
		}
		heldKeys |= actions;
	}

	/**
	 * Releases control bits corresponding to the released key.
	 */
	public void onKeyReleased(int keyCode) {
		// Must mirror onKeyPressed's mapping so every bit set on press is cleared on release; soft
		// key bits are never cleared.
		boolean mapGameAction = true;
		if (!GameController.useGameActions) {
			mapGameAction = false;
			if ((keyCode == GameController.KEY_UP) || (keyCode == GameController.KEY_UP_ALT)) {
				heldKeys &= ~1;
			} else if ((keyCode == GameController.KEY_DOWN) || (keyCode == GameController.KEY_DOWN_ALT)) {
				heldKeys &= ~2;
			} else if ((keyCode == GameController.KEY_LEFT) || (keyCode == GameController.KEY_LEFT_ALT)) {
				heldKeys &= ~4;
			} else if ((keyCode == GameController.KEY_RIGHT) || (keyCode == GameController.KEY_RIGHT_ALT)) {
				heldKeys &= ~8;
			} else if ((keyCode == GameController.KEY_FIRE) || (keyCode == GameController.KEY_FIRE_ALT)) {
				heldKeys &= ~0x10;
			} else if ((keyCode == GameController.KEY_GAME_A) || (keyCode == GameController.KEY_GAME_A_ALT)) {
				heldKeys &= ~0x20;
			} else if ((keyCode == GameController.KEY_GAME_B) || (keyCode == GameController.KEY_GAME_B_ALT)) {
				heldKeys &= ~0x40;
			} else if ((keyCode == GameController.KEY_GAME_C) || (keyCode == GameController.KEY_GAME_C_ALT)) {
				heldKeys &= ~0x80;
			} else if ((keyCode == GameController.KEY_GAME_D) || (keyCode == GameController.KEY_GAME_D_ALT)) {
				heldKeys &= ~0x100;
			} else if ((keyCode == GameController.KEY_EXTRA_A) || (keyCode == GameController.KEY_EXTRA_A_ALT)) {
				heldKeys &= ~0x800;
			} else if ((keyCode == GameController.KEY_EXTRA_B) || (keyCode == GameController.KEY_EXTRA_B_ALT)) {
				heldKeys &= ~0x1000;
			} else {
				mapGameAction = GameController.fallbackToGameActions;
			}
		}
		// Unlike the press path, digits, '#' and '*' are not excluded here, so their game actions
		// are cleared on release.
		if (mapGameAction) {
			switch (getGameAction(keyCode)) {
				case UP:
					heldKeys &= ~1;
					break;
				case LEFT:
					heldKeys &= ~4;
					break;
				case RIGHT:
					heldKeys &= ~8;
					break;
				case DOWN:
					heldKeys &= ~2;
					break;
				case FIRE:
					heldKeys &= ~0x10;
					break;
				case GAME_A:
					heldKeys &= ~0x20;
					break;
				case GAME_B:
					heldKeys &= ~0x40;
					break;
				case GAME_C:
					heldKeys &= ~0x80;
					break;
				case GAME_D:
					heldKeys &= ~0x100;
					break;
			}
			if (keyCode == GameController.KEY_EXTRA_A) heldKeys &= ~0x800;
			if (keyCode == GameController.KEY_EXTRA_B) heldKeys &= ~0x1000;
		}
	}
}
