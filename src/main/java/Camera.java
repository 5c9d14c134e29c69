import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The 3D view. Stand-in for the game's renderer: each face is filled with its flat colour, and
 * the faces of a frame are drawn farthest first so that nearer faces cover farther ones.
 */
public class Camera {
	/** Rows of sky at the top of the view; -1 shows no sky. */
	public static int mode;

	/** Sky strip, scrolled sideways by the heading. */
	public static TileImage skyImage;

	/** Colour below the sky. */
	public static int fogColor;

	/** Camera heading, 0 to 511 for a full turn. */
	public static int heading;

	/** The view the frame is drawn into. */
	public static Image cachedFrame;

	/** Faces of the frame, eight ints each: three screen points, the colour and the nearness. */
	public static int[] cachedBuffer;

	private static int faceCount;

	/** Makes the view and face buffer anew for the current view size. */
	public static void apply() {
		// Room for 512 faces to start; fillTriangle doubles the buffer when it fills.
		cachedFrame = Image.createImage(Settings.baseSize, Settings.altSize);
		cachedBuffer = new int[8 * 512];
	}

	public static void releaseCache() {
		// The next update finds no view and makes both anew.
		cachedFrame = null;
		cachedBuffer = null;
	}

	/**
	 * Draws a frame: the listener's showHud sets the heading and mode, the view is cleared to sky
	 * and fog, and its removeHud draws the models through this camera.
	 */
	public static void update(HudListener listener) {
		listener.showHud();
		// Remade whenever the view size has changed since the last frame.
		if (cachedFrame == null || cachedFrame.getWidth() != Settings.baseSize || cachedFrame.getHeight() != Settings.altSize) {
			apply();
		}
		Graphics g = cachedFrame.getGraphics();
		g.setColor(fogColor);
		g.fillRect(0, 0, Settings.baseSize, Settings.altSize);
		if (mode != -1) {
			// The sky image sits with its bottom on row mode, and the clip keeps it above that
			// row. The clip is then widened again for the models.
			g.setClip(0, 0, Settings.baseSize, mode);
			skyImage.drawTiled(g, mode - skyImage.height, heading);
			g.setClip(0, 0, Settings.baseSize, Settings.altSize);
		}
		// Reset before removeHud queues this frame's faces.
		faceCount = 0;
		listener.removeHud();

		// Sort the faces by nearness, farthest first.
		int[] order = new int[faceCount];
		// Insertion sort on the nearness key, smallest first. The strict compare keeps equal keys
		// in queued order.
		for (int i = 0; i < faceCount; i++) {
			int j = i;
			int key = cachedBuffer[i * 8 + 7];
			while (j > 0 && cachedBuffer[order[j - 1] * 8 + 7] > key) {
				order[j] = order[j - 1];
				j--;
			}
			order[j] = i;
		}
		for (int i = 0; i < faceCount; i++) {
			int f = order[i] * 8;
			g.setColor(cachedBuffer[f + 6]);
			g.fillTriangle(cachedBuffer[f], cachedBuffer[f + 1], cachedBuffer[f + 2], cachedBuffer[f + 3], cachedBuffer[f + 4], cachedBuffer[f + 5]);
		}
	}

	/** Draws the view under the 40-pixel status bar. */
	public static void render(Graphics g) {
		g.drawImage(cachedFrame, Settings.viewX, 40, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Queues a face. A vertex's screen point is the view centre plus screenX and screenY shifted
	 * down by 16; scale grows as the vertex nears the eye. The mode is not used by this stand-in.
	 */
	public void fillTriangle(Bounds a, Bounds b, Bounds c, int mode, int textureId) {
		if (faceCount * 8 == cachedBuffer.length) {
			int[] grown = new int[cachedBuffer.length * 2];
			System.arraycopy(cachedBuffer, 0, grown, 0, cachedBuffer.length);
			cachedBuffer = grown;
		}
		int f = faceCount++ * 8;
		int cx = Settings.baseSize >> 1, cy = Settings.altSize >> 1;
		// Screen offsets are 16.16 fixed point, and the shift gives whole pixels.
		cachedBuffer[f] = cx + (a.screenX >> 16);
		cachedBuffer[f + 1] = cy + (a.screenY >> 16);
		cachedBuffer[f + 2] = cx + (b.screenX >> 16);
		cachedBuffer[f + 3] = cy + (b.screenY >> 16);
		cachedBuffer[f + 4] = cx + (c.screenX >> 16);
		cachedBuffer[f + 5] = cy + (c.screenY >> 16);
		cachedBuffer[f + 6] = textureId;
		// Each scale is quartered before adding, so the sum of three cannot overflow.
		cachedBuffer[f + 7] = (a.scale >> 2) + (b.scale >> 2) + (c.scale >> 2);
	}
}
