/*
 * Switches a MIDlet's display between a menu view and a running game canvas, and forwards
 * lifecycle calls to whichever screen is current. setSceneFactory must run before show, suspend,
 * shutdown or resetClock, because those all act on currentScreen. startGame asks the view for a
 * Scene and wraps it in a GameCanvas. switchTo tears that session down, takes the view back from
 * the scene's map and hands it the event.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameController
{

    public static int SOFTKEY_RIGHT = -6;
    public static int SOFTKEY_LEFT = -7;
    public static boolean fallbackToGameActions = true;
    public static int KEY_UP = Canvas.KEY_NUM2;
    public static int KEY_UP_ALT = 64;
    public static int KEY_DOWN = Canvas.KEY_NUM8;
    public static int KEY_DOWN_ALT = 64;
    public static int KEY_LEFT = Canvas.KEY_NUM4;
    public static int KEY_LEFT_ALT = 64;
    public static int KEY_RIGHT = Canvas.KEY_NUM6;
    public static int KEY_RIGHT_ALT = 64;
    public static int KEY_FIRE = Canvas.KEY_NUM5;
    public static int KEY_FIRE_ALT = 64;
    public static int KEY_GAME_A = Canvas.KEY_NUM7;
    public static int KEY_GAME_A_ALT = 64;
    public static int KEY_GAME_B = Canvas.KEY_NUM9;
    public static int KEY_GAME_B_ALT = 64;
    public static int KEY_GAME_C = Canvas.KEY_STAR;
    public static int KEY_GAME_C_ALT = 64;
    public static int KEY_GAME_D = Canvas.KEY_POUND;
    public static int KEY_GAME_D_ALT = 64;
    public static boolean rawNumberKeys = true;


    public static boolean useGameActions = false;

    public static int KEY_EXTRA_A = Canvas.KEY_NUM1;
    public static int KEY_EXTRA_A_ALT = 64;
    public static int KEY_EXTRA_B = Canvas.KEY_NUM3;
    public static int KEY_EXTRA_B_ALT = 64;

    /**
     * Non-null only between startGame and the next switchTo; pauseGame and resumeGame do nothing
     * while it is null.
     */
    private GameCanvas gameSession;

    /**
     * Set to null once startGame builds a scene, and restored from that scene's getMap when
     * switchTo ends the session.
     */
    private View sceneFactory;

    private LoopCanvas currentScreen;

    public static MIDlet midlet;

    public boolean soundOn;

    public GameController(MIDlet midlet)
    {
        // Static, so constructing another controller replaces the MIDlet that every instance uses.
        GameController.midlet = midlet;
        this.gameSession = null;
    }

    public void setSceneFactory(View sceneFactory)
    {
        this.sceneFactory = sceneFactory;
        currentScreen = this.sceneFactory;
    }

    public void show()
    {
        Display.getDisplay(midlet).setCurrent(currentScreen);
        currentScreen.resume();
    }

    public void suspend()
    {
        currentScreen.suspend();
    }

    public void shutdown()
    {
        // The screen is stopped before the shared LoopCanvas and Camera resources are released.
        currentScreen.requestRestart();
        currentScreen.suspend();
        LoopCanvas.release();
        Camera.releaseCache();
    }

    public void quit()
    {
        shutdown();
        midlet.notifyDestroyed();
    }

    public void pauseGame()
    {
        if (gameSession != null)
        {
            gameSession.pause();
        }
    }

    public void resumeGame()
    {
        if (gameSession != null)
        {
            gameSession.unpause();
        }
    }

    public void switchTo(GameEvent event)
    {
        setScene(false, event);
    }

    public void startGame()
    {
        setScene(true, null);
    }

    private void setScene(boolean fresh, GameEvent event)
    {
        try
        {
            // The outgoing screen is suspended first on both paths, before any replacement is
            // built.
            currentScreen.suspend();
            LoopCanvas next;
            if (fresh)
            {
                Scene scene = sceneFactory.createScene(this);
                scene.attach(this);
                sceneFactory = null;
                next = gameSession = new GameCanvas(scene, this);
            } else
            {
                if (gameSession != null)
                {
                    gameSession.suspend();
                    // The HUD and the camera's cached frame and buffer are cleared before the
                    // scene is disposed.
                    gameSession.hud = null;
                    Camera.cachedFrame = null;
                    Camera.cachedBuffer = null;
                    gameSession.scene.dispose();
                    sceneFactory = gameSession.scene.getMap();
                    gameSession = null;
                    currentScreen = null;
                    // The view receives the event before it becomes the displayed screen.
                    sceneFactory.handleEvent(event);
                }
                // Without a running session, the current sceneFactory is shown again unchanged.
                next = sceneFactory;
            }
            currentScreen = next;
            Display.getDisplay(midlet).setCurrent(currentScreen);
        } catch (Exception e1)
        {
            System.out.println(new StringBuffer().append("Ooopsie ").append(e1.getClass().getName()).append("\"").append(e1.getMessage()).append("\"").toString());
        }
    }

    public void resetClock()
    {
        currentScreen.resetClock();
    }
}
