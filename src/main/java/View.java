public abstract class View extends LoopCanvas {

	/**
	 * Constructor.
	 */
	public View(final GameController game) {
		super();

		vsync = true;

		// Registration happens inside this constructor, so the controller receives the view before
		// any subclass constructor body runs.
		this.midlet = game;

		// register with the midlet
		this.midlet.setSceneFactory(this);
	}

	/**
	 * Handle an event.
	 * 
	 * @param event
	 */
	abstract public void handleEvent(final GameEvent event);

	/**
	 * Factory method for the scene.
	 */
	abstract public Scene createScene(final GameController game);
}
