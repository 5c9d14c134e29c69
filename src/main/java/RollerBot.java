import javax.microedition.midlet.MIDlet;

/**
 * Main class, boots up the game framework.
 */
public class RollerBot extends MIDlet {
	private GameController game;

	/**
	 * Constructor.
	 */
	public RollerBot() {
		// The controller is created first because the menu screen is constructed with it.
		this.game = new GameController(this);
		
		// create the main menu screen
		new MainMenuScreen(game);
	}

	/**
	 * @see MIDlet#startApp()
	 */
	public void startApp() {
		game.show();
	}

	/**
	 * @see MIDlet#pauseApp()
	 */
	public void pauseApp() {
		game.suspend();
	}

	/**
	 * @see MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {
		game.shutdown();
	}
}
