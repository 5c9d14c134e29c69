/**
 * Thread that runs the game loop of one {@link LoopCanvas} at a time,
 * switching to the next canvas handed to {@link #setNext(LoopCanvas)}.
 */
public class LoopThread implements Runnable {
	public Thread thread;
	private LoopCanvas canvas;
	private LoopCanvas nextCanvas;
	public volatile boolean rendering;
	private boolean looping;
	private volatile boolean finished;
	private volatile boolean waiting;
	private final LoopCanvas owner;

	LoopThread(LoopCanvas canvas) {
		this.owner = canvas;
		this.canvas = null;
		nextCanvas = null;
		rendering = false;
		looping = true;
		finished = false;
		waiting = false;
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		do {
			try {
				awaitNext();
				// stopLoop can wake the wait with looping false and no canvas assigned, so the
				// loop ends here.
				if (!looping) break;
				rendering = true;
				canvas.gameLoop();
				rendering = false;
			} catch (Exception e) {
				// Any exception from a canvas loop ends the thread for all canvases.
				break;
			}
		} while (looping);
		finish();
	}

	private synchronized final void finish() {
		notify();
		finished = true;
	}

	private synchronized void awaitNext() {
		waiting = true;
		// Waits for a canvas from setNext; interrupts are ignored and the condition rechecked.
		while (looping && nextCanvas == null)
			try {
				wait();
			} catch (InterruptedException ignored) {
			}
		canvas = nextCanvas;
		nextCanvas = null;
		notify();
		waiting = false;
	}

	public synchronized void setNext(LoopCanvas next) {
		// A newer canvas replaces one not yet taken, so only the latest request runs.
		nextCanvas = next;
		notify();
	}

	public synchronized void stopLoop() {
		// Suspending the current canvas ends its gameLoop; the thread then sees looping false and
		// stops. A thread waiting for its next canvas is woken to see it.
		if (canvas != null)
			canvas.suspend();
		looping = false;
		notify();
	}
}
