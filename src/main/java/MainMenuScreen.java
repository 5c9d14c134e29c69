/*
 * Runs a phone game's main menu. It loads per-level best times and user preferences from two
 * record stores and draws seven pages, which LEFT and RIGHT switch between. Key presses become a
 * level choice, text scrolling, or sound, music and screen-shape settings. The constructor reads
 * saved times before preferences, so the saved level can be checked against the unlocked one; it
 * then applies settings and pre-wraps the help texts. render repaints each frame from fields that
 * onKeyPressed and handleEvent change, and handleEvent records a finished game's time and unlock
 * state and saves them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainMenuScreen extends View {
    /**
     * One row per level, used by column: 1 is the initial time value, 2 the best time in seconds
     * (persisted), 3 escape gems, 4 target gems, 5 total gems. A level counts as having a record
     * once column 2 differs from column 1.
     */
    private static int[][] levelData = {
        {-1, 599, 599, 3, 5, 6}, {-1, 599, 599, 16, 18, 18}
    };
    private static Image logoImage;
    private static boolean musicOn;
    /**
     * Static, so one player and the musicOn flag are shared by all instances, while musicPlaying
     * and musicError are per instance.
     */
    private static Player musicPlayer;
    private boolean musicError = false, musicPlaying = false;

    /**
     * Builds the player only once, from the MIDI resource, then on every call prefetches it, sets
     * endless looping with -1 and starts it. Any failure drops the player and sets musicError,
     * which makes runLogic retry on each tick and onEnter restart it.
     */
    private synchronized void startMusic() {
        musicError = false;
        if (musicPlayer == null) {
            try {
                musicPlayer = 
                    Manager.createPlayer(
                        this.getClass().getResourceAsStream("/rb.mid"), 
                        "audio/midi");
                musicPlayer.realize();
                musicPlaying = true;
            }
            catch(Exception ex) {
                musicPlayer = null;
                musicPlaying = false;
                musicError = true;
                System.out.println
                ("Failed to start music [1] with " + ex.getClass().getName() 
                    + ", msg=" + ex.getMessage());
            }
        }
        try {
            // stopMusic deallocates without discarding the player, so each restart must prefetch
            // again before start.
            musicPlayer.prefetch();
            musicPlayer.setLoopCount(-1);
            musicPlayer.start();
            musicPlaying = true;
        }
        catch(Exception ex) {
            musicPlayer = null;
            musicPlaying = false;
            musicError = true;
            System.out.println("Failed to start music [2] with " 
                + ex.getClass().getName() + ", msg=" + ex.getMessage());
        }
    }

    /**
     * Stops and deallocates but keeps the player object for the next startMusic; musicPlaying is
     * cleared even when stopping throws, so applySettings and onEnter will try to start again.
     */
    private synchronized void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.stop();
                musicPlayer.deallocate();
            }
            catch(Exception ex) {
                System.out.println("Failed to stop music with " 
                    + ex.getClass().getName() + ", msg=" + ex.getMessage());
            }
        }
        musicPlaying = false;
    }

    static {
        try {
            // A failed load is swallowed, leaving logoImage null.
            logoImage = Image.createImage("/rblogo.png");
        }
        catch (Exception ex) {
        }
        musicOn = true;
        musicPlayer = null;
    }

    /**
     * Order matters: best times are loaded first so unlockedLevel is known when preferences check
     * the saved level; soundOn is set to true first so it stays on when no preference record
     * exists.
     */
    public MainMenuScreen(GameController controller) {
        super(controller);
        fullScreen = true;
        loadRecords(false);
        this.midlet.soundOn = true;
        loadPreferences();
        applySettings();
        wrapText();
    }

    public void onEnter() {
        // Restarts music only when it is wanted and either failed before or is not playing.
        if (musicOn && (musicError || !musicPlaying)) {
            stopMusic();
            startMusic();
        }
    }

    public void onExit() {
        // Music is stopped on leaving the menu, and preferences are saved on every exit.
        if(musicOn)stopMusic();
        savePreferences();
    }

    private static final Font smallFont = 
    Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 
        Font.SIZE_SMALL);
    private static final Font buttonFont = 
    Font.getFont(
        Font.FACE_SYSTEM, Font.STYLE_BOLD, 
        Font.SIZE_LARGE);
    private static final Font titleFont = 
    Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 
        Font.SIZE_LARGE);
    /**
     * Cached once; render uses it to push the level block down below the message line on page 0.
     */
    private static final int titleHeight = titleFont.getHeight();
    private static final Font headingFont = 
    Font.getFont(
        Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 
        Font.SIZE_LARGE);
    private static final Font textFont = 
        Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 
            Font.SIZE_MEDIUM);

    public int menuIndex = 0;
    public String message = "Welcome!";
    public boolean newRecord = false;
    public boolean targetMissed = false;
    public boolean blinkOn = false;
    public int blinkCounter = 4;
    public int blinkPeriod = 4;
    public GameEvent lastResult;
    
    private int levelIndex = 0;
    private int unlockedLevel = 0;
    private int screenShape = 2;
    private static final String[] shapeNames =
    {
        "Square", "Wide", "Full width"
    };
    /**
     * One scroll position per help text, counted in wrapped lines; render and onKeyPressed both
     * keep it in 0..lineCounts - linesPerPage.
     */
    private int[] scrollOffsets = new int[3];
    private String[] helpTexts = 
    {
        "Instructions:#Collect the yellow gems without getting rusted. When you have enough gems the blue transporter will appear. Enter the transporter to escape the level.#Pick up coloured keys to unlock doors of the same colour.#If you collect enough gems and escape then the next level will be unlocked. If you collect a greater number of gems and then esacpe your best time will be recorded.#The level selection menu shows how many gems you need to collect for both cases.",
        "How to play:#In menus use LEFT and RIGHT to select different menus. Use UP and DOWN to scroll through available levels or instruction text. Use the left softkey to select an option and the right softkey to exit the game.#In the game use the stick to move. LEFT and RIGHT rotate RollerBot whilst UP and DOWN move RollerBot forward and back. Use FIRE or key '5' to crouch, then FIRE to jump upwards or UP to jump forwards or DOWN to jump backwards. When in the air, press FIRE or '5' again to drop straight down.#Use key '9' to change view.#The left softkey pauses the game and the right softkey exits back to the menu screen.",
        "About:#RollerBot was developed by Acme Handheld Studios.#(c)2004"
    };
    /**
     * Start and end character indices of each wrapped line, at most 128 lines per text, filled by
     * wrapText and used as substring bounds by render.
     */
    private int[][] lineStarts = new int[helpTexts.length][128];
    private int[][] lineEnds = new int[helpTexts.length][128];
    private int[] lineCounts = new int[helpTexts.length];
    private int linesPerPage;

    // Splits each help text into lines that fit the screen; '#' starts a new paragraph.
    private void wrapText() {
        // Lines are grown word by word, separated at spaces or '#', while the measured width stays
        // under this limit. If even the first word does not fit (wrapped still true), it is cut
        // character by character until it does, and the next line resumes at that cut with no
        // character skipped. A normal line ends at a separator, which index = end + 1 steps over.
        int maxWidth = 152;
        for(int i = 0; i < helpTexts.length; i++) {
            int index = 0, lineIndex = 0;
            while(index < helpTexts[i].length()) {
                boolean wrapped = true, backed = false;
                // A '#' at the start of a line is the paragraph break left from the previous line,
                // so it is skipped and not drawn.
                if(helpTexts[i].charAt(index)=='#')index++;
                int begin = index, end = index;
                lineStarts[i][lineIndex] = begin;
                boolean more = true;
                while(more) {
                    int end1 = helpTexts[i].indexOf(' ', end + 1);
                    int end2 = helpTexts[i].indexOf('#', end + 1);
                    // Takes whichever separator comes first, so a '#' closes the word before a
                    // later space.
                    if(end1 != -1 && end2 != -1 && end2 < end1)end1 = end2;
                    if(end1 == -1) {
                        end1 = helpTexts[i].length();
                        more = false;
                    }
                    int width = titleFont.substringWidth(helpTexts[i], begin, end1 - begin);
                    if(width < maxWidth) {
                        wrapped = false;
                        end = end1;
                        continue;
                    }
                    else if(wrapped) {
                        while (width >= maxWidth) {
                            end1--;
                            width = 
                            titleFont.substringWidth(
                                helpTexts[i], begin, end1 - begin);
                        }
                        end = end1;
                    }
                    break;
                }
                // A '#' inside the chosen span ends the line there, so each paragraph starts on a
                // fresh line.
                int hash = helpTexts[i].indexOf('#', begin);
                if(hash != -1 && hash < end)end = hash;
                lineEnds[i][lineIndex] = end;
                if(wrapped)index = end;
                else index = end + 1;
                lineIndex++;
            }
            lineCounts[i] = lineIndex;
        }
        // Page height in lines for a 128-pixel text area; for example, a 16-pixel font gives 8
        // lines.
        linesPerPage = 128 / textFont.getHeight();
    }

    private void loadPreferences() {
        loadRecords(true);
    }

    public void savePreferences() {
        saveRecords(true);
    }

    /**
     * Writes one record into either the preference store or the times store, overwriting the first
     * record found or adding one if the store is empty. All I/O and store errors are ignored, so a
     * failed save leaves the earlier data in place.
     */
    private void saveRecords(boolean prefs) {
        RecordStore store1 = null;
        try {
            store1 = RecordStore.openRecordStore((prefs ? "RBStorePrefs" : "RBStore"), true);
            RecordEnumeration enum1 = store1.enumerateRecords(null, null, false);
            boolean replace = false;
            int id = 0;
            if(enum1.hasNextElement()) {
                replace = true;
                id = enum1.nextRecordId();
            }
            ByteArrayOutputStream buff = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(buff);
            try {
                // Layout: int screenShape, boolean soundOn, boolean musicOn, int levelIndex.
                if(prefs) {
                    data.writeInt(screenShape);
                    data.writeBoolean(midlet.soundOn);
                    data.writeBoolean(musicOn);
                    data.writeInt(levelIndex);
                }
                else {
                    for(int i = 0; i < levelData.length; i++) {
                        // One int per level, in levelData order, which loadRecords reads back in
                        // the same order.
                        data.writeInt(levelData[i][2]);
                    }
                }
                if(replace)store1.setRecord(id, buff.toByteArray(), 0, buff.size());
                else store1.addRecord(buff.toByteArray(), 0, buff.size());
            }
            catch(IOException iox1) {
            }
            finally {
                try {
                    if(data != null)data.close();
                    else if(buff != null)buff.close();
                }
                catch(IOException iox2) {
                }
            }
        }
        catch(RecordStoreException rex2) {
        }
        finally {
            try {
                if(store1 != null)store1.closeRecordStore();
            }
            catch(RecordStoreException rex1) {
            }
        }
    }
    
    /**
     * Reads the first record of the chosen store without creating it; if the store or record is
     * missing, the exception is caught and the current defaults stay. Preference values are only
     * taken when in range: screen shape 0..2, and a level above 0 and no higher than
     * unlockedLevel.
     */
    private void loadRecords(boolean prefs) {
        RecordStore store1 = null;
        try {
            store1 = RecordStore.openRecordStore(
                (prefs ? "RBStorePrefs" : "RBStore"), false);
            RecordEnumeration enum1 = store1.enumerateRecords(null, null, false);
            byte[] byteArray = store1.getRecord(enum1.nextRecordId());
            ByteArrayInputStream buff = new ByteArrayInputStream(byteArray);
            DataInputStream data = new DataInputStream(buff);
            try {
                if(prefs){
                    int screen = data.readInt();
                    boolean sound = data.readBoolean();
                    boolean music = data.readBoolean();
                    int level = data.readInt();
                    if(screen >= 0 && screen <= 2)screenShape = screen;
                    midlet.soundOn = sound;
                    musicOn = music;
                    // Depends on unlockedLevel already set by the earlier times load; a saved
                    // level of 0 simply leaves the default 0.
                    if(level > 0 && level <= unlockedLevel)levelIndex = level;
                }
                else {
                    for(int i = 0; i < levelData.length; i++) {
                        levelData[i][2] = data.readInt();
                    }
                }
            }
            catch(IOException iox1) {
            }
            finally {
                try {
                    if(data != null)data.close();
                    else if(buff != null)buff.close();
                }
                catch(IOException iox2) {
                }
            }
        }
        catch(RecordStoreException rex1) {
        }
        finally {
            try {
                if(store1 != null)store1.closeRecordStore();
            }
            catch(RecordStoreException rex2) {
            }
        }
        // Runs after both kinds of load and unlocks level i + 1 when level i has a best time that
        // differs from its initial value. With two levels, only level 0 is checked: a stored time
        // of 95 against the initial 599 sets unlockedLevel to 1.
        for (int i = 0; i < levelData.length - 1; i++) {
            if (levelData[i][2] != levelData[i][1]) {
                unlockedLevel = i + 1;
                if (unlockedLevel >= levelData.length)
                    unlockedLevel = levelData.length - 1;
            }
        }
    }

    /** Whether the menu is shown full screen. */
    public boolean fullScreen;

    private int scrollPhase = 0;
    private int[] scratch = new int[8];
    
    /**
     * Advances the background wave by 16 phase units per logic tick and keeps retrying music while
     * the last start failed.
     */
    public final void runLogic(int t_inc) {
        scrollPhase += 16;
        if(musicError) {
            startMusic();
        }
    }

    public final void update() {
    }

    /**
     * Repaints the whole menu each frame, using fixed coordinates (centre 88, right edge 176,
     * softkey labels at y 208) for the logo, labels and arrows. The blink counter ticks here, so
     * blinking is tied to frame rate.
     */
    public final void render(Graphics graphics) {
        int x = 0, y = 0;
        int width = getWidth(), height1 = getHeight();
        // wavy background gradient
        for(y = 0; y < height1; y++) {
            // The + binds before <<, so the phase is (scrollPhase + y) shifted left by 16; the two
            // following lines move the sine one unit toward zero.
            int sin = SinTable.sin(scrollPhase + y << 16);
            if(sin < 0)sin += 1;
            if(sin > 0)sin -= 1;
            int sat = 128 + (sin >> 9);
            // Red is sat and green is bits 1..8 of sat placed in the green byte, roughly half of
            // red; for example, sat 128 gives 0x804000.
            graphics.setColor(
                (sat << 16) | (((sat << 7) & 0xFF00))
            );
            graphics.drawLine(0, y, width, y);
        }
        graphics.drawImage(logoImage, 88, 4, Graphics.HCENTER | Graphics.TOP);
        graphics.setFont(titleFont);
        graphics.setColor(0);
        // The black copies one pixel above and below, under the white one, give the label a dark
        // edge.
        graphics.drawString("DEMO", 88, logoImage.getHeight() - 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(0);
        graphics.drawString("DEMO", 88, logoImage.getHeight() + 1, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("DEMO", 88, logoImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        boolean showUp = false, showDown = false;
        int pos = 48;
        if (menuIndex == 0) {
            if (null != message) {
                graphics.setFont(titleFont);
                drawOutlinedText(graphics, 0xFFFFFF, 0xFF2020, message, width >> 1, pos, Graphics.HCENTER | Graphics.TOP);
            }
            pos += titleHeight;
        }
        graphics.setFont(buttonFont);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("Play", 0, 208, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("Exit", 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
        graphics.setFont(headingFont);
        int pos1 = pos + 12;
        int fontHeight = headingFont.getHeight();
        int color1 = 0xFFFFFF, color2 = 0xFFFF00;
        int y1;
        switch(menuIndex) {
            case 0:
                drawOutlinedText(
                graphics, color1, 0xF08020, 
                "Level " + (levelIndex + 1), 
                width >> 1, pos1, 
                Graphics.HCENTER | Graphics.TOP);
                pos1 += fontHeight;
                graphics.setFont(textFont);
                y1 = headingFont.getHeight();
                // Labels are right-aligned to 24 pixels right of centre and values left-aligned
                // from 28, leaving a 4-pixel gap between columns.
                int x1 = (width >> 1) + 24;
                int x2 = (width >> 1) + 28;
                drawOutlinedText(
                    graphics, color1, 0x7F3F00, 
                    "Total gems:", 
                    x1, pos1, 
                    Graphics.RIGHT | Graphics.TOP);
                drawOutlinedText(
                    graphics, color1, color2, 
                    "" + levelData[levelIndex][5], 
                    x2, pos1, 
                    Graphics.LEFT | Graphics.TOP);
                pos1 += y1;
                drawOutlinedText(
                    graphics, color1, 0x7F3F00, 
                    "Escape gems:", 
                    x1, pos1, 
                    Graphics.RIGHT | Graphics.TOP);
                drawOutlinedText(
                    graphics, color1, color2, 
                    "" + levelData[levelIndex][3], 
                    x2, pos1, 
                    Graphics.LEFT | Graphics.TOP);
                pos1 += y1;
                int targetColor = color2;
                if(targetMissed) {
                    // After a faster run that missed the target, the target count blinks red and
                    // white.
                    targetColor = blinkOn ? 0xFF0000 : color1;
                }
                drawOutlinedText(
                    graphics, color1, 0x7F3F00, 
                    "Target gems:", 
                    x1, pos1, 
                    Graphics.RIGHT | Graphics.TOP);
                drawOutlinedText(
                    graphics, color1, targetColor, 
                    "" + levelData[levelIndex][4], 
                    x2, pos1, 
                    Graphics.LEFT | Graphics.TOP);
                pos1 += y1;
                // Red means the time still equals the initial value (no record yet) and green
                // means a real record; a new record blinks between that colour and white.
                int col = levelData[levelIndex][1] == levelData[levelIndex][2] ? 0xFF0000 : 0x00FF00;
                if(newRecord)col = blinkOn ? col : color1;
                drawOutlinedText(
                graphics, color1, 0x7F3F00, 
                "Record time:", 
                x1, pos1, Graphics.RIGHT | Graphics.TOP);
                drawOutlinedText(graphics, color1, col, 
                (levelData[levelIndex][2] / 60) + ":" + (levelData[levelIndex][2] % 60 / 10) + "" + (levelData[levelIndex][2] % 10),
                x2, pos1, Graphics.LEFT | Graphics.TOP);
                // On this page UP moves to a higher level, so the up arrow shows only while a
                // higher level is unlocked.
                showUp = levelIndex < unlockedLevel;
                showDown = levelIndex > 0;
                break;
            
            case 1: // INSTRUCTIONS
            case 2: // HELP
            case 3: // ABOUT
                // Pages 1 to 3 map to help texts 0 to 2, drawing at most linesPerPage wrapped
                // lines from the current scroll offset.
                int index0 = (menuIndex == 1) ? 0
                           : (menuIndex == 2) ? 1
                           : 2;
                graphics.setFont(textFont);
                fontHeight = textFont.getHeight();
                int index = scrollOffsets[index0];
                int end = Math.min(lineCounts[index0], index + linesPerPage);
                while (index < end) {
                    drawOutlinedText(
                    graphics, 0x404040, 0xFFFFFF, 
                    helpTexts[index0].substring(lineStarts[index0][index], lineEnds[index0][index]), 
                    width >> 1, pos1, Graphics.HCENTER | Graphics.TOP);
                    pos1 += fontHeight;
                    index++;
                }
                showUp = scrollOffsets[index0] > 0;
                // Shows the down arrow while a line remains below the page, as onKeyPressed scrolls.
                showDown = scrollOffsets[index0] + linesPerPage < lineCounts[index0];
                break;
            case 4:
                // Centres the two options in the area between pos and about y 192, starting one
                // line height above the middle, with 1.5 line heights between options.
                y1 = pos + ((200 - (8 + pos)) >> 1) - fontHeight;
                
                int h1 = fontHeight + (fontHeight >> 1);
                drawOutlinedText(graphics, midlet.soundOn ? 0xFFFFFF : 0x808080, midlet.soundOn ? 0x00FF00 : 0xC04040, "Sound on", width >> 1, y1, Graphics.HCENTER|Graphics.TOP);
                y1 += h1;
                drawOutlinedText(graphics, !midlet.soundOn ? 0xFFFFFF : 0x808080, !midlet.soundOn ? 0x00FF00 : 0xC04040, "Sound off", width >> 1, y1, Graphics.HCENTER|Graphics.TOP);
                y1 += h1;
                // The arrows point to the option that a key press would select: UP turns sound on
                // and DOWN turns it off.
                showUp = !midlet.soundOn;
                showDown = midlet.soundOn;
                break;
            case 5:
                y1 = pos + ((200 - (8 + pos)) >> 1) - fontHeight;
                
                int h2 = fontHeight + (fontHeight >> 1);
                drawOutlinedText(graphics, musicOn ? 0xFFFFFF : 0x808080, musicOn ? 0x00FF00 : 0xC04040, "Music on", width >> 1, y1, Graphics.HCENTER|Graphics.TOP);
                y1 += h2;
                drawOutlinedText(graphics, !musicOn ? 0xFFFFFF : 0x808080, !musicOn ? 0x00FF00 : 0xC04040, "Music off", width >> 1, y1, Graphics.HCENTER|Graphics.TOP);
                y1 += h2;
                showUp = !musicOn;
                showDown = musicOn;
                break;
            case 6:
                // Four lines are shown (a heading and three shapes), so the block starts two line
                // heights above the middle with 1.25 line heights spacing; (h3 + h3) >> 1 equals
                // h3.
                y1 = pos + ((200 - (8 + pos)) >> 1) - fontHeight * 2;
                
                int h3 = fontHeight + (fontHeight >> 2);
                
                drawOutlinedText(graphics, 0xFFFFFF, 0x7F3F00, "Screen shape", width >> 1, y1, Graphics.HCENTER|Graphics.TOP);
                y1 += (h3 + h3) >> 1;
                for(int i = 0; i < 3; i++) {
                    drawOutlinedText(graphics, i == screenShape ? 0xFFFFFF : 0x808080, i == screenShape ? 0x00FF00 : 0xC04040, shapeNames[i], width >> 1, y1, Graphics.HCENTER|Graphics.TOP);
                    y1 += h3;
                }
                showUp = screenShape > 0;
                showDown = screenShape < 2;
                break;
        }
        // Side arrows mark that LEFT or RIGHT can still move between pages 0 and 6.
        drawArrows(graphics, pos, showUp, showDown, menuIndex > 0, menuIndex < 6);
        blinkCounter--;
        if(blinkCounter == 0) {
            blinkOn = !blinkOn;
            blinkCounter = blinkPeriod;
        }
    }

    /**
     * Draws each arrow as an 8-row white triangle with a narrower orange triangle inside. Up
     * points to pos, down has its tip at y 196, and the side arrows are centred vertically in the
     * same area used for the settings pages.
     */
    private void drawArrows(Graphics graphics, int pos, boolean up, boolean down, boolean left, boolean right) {
        int xy1 = 176, x, y, margin = 8;
        if(up) {
            x = (xy1 >> 1);
            margin = 8;
            y = pos;
            graphics.setColor(0xFFFFFF);
            for(int i = 0; i < margin; i++) {
                graphics.drawLine(x - i, y + i, x + i, y + i);
            }
            graphics.setColor(0xF08020);
            for(int i = 1; i < margin - 1; i++) {
                graphics.drawLine(x - (i - 1), y + i, x + (i - 1), y + i);
            }
        }
        if(down) {
            margin = 8;
            x = (xy1 >> 1);
            y = 196;
            graphics.setColor(0xFFFFFF);
            for(int i = 0; i < margin; i++) {
                graphics.drawLine(x - i, y - i, x + i, y - i);
            }
            graphics.setColor(0xF08020);
            for(int i = 1; i < margin - 1; i++) {
                graphics.drawLine(x - (i - 1), y - i, x + (i - 1), y - i);
            }
        }
        if(left) {
            margin = 8;
            x = 2;
            y = pos + ((200 - (8 + pos)) >> 1);
            graphics.setColor(0xFFFFFF);
            for(int i = 0; i < margin; i++) {
                graphics.drawLine(x + i, y - i, x + i, y + i);
            }
            graphics.setColor(0xF08020);
            for(int i = 1; i < margin - 1; i++) {
                graphics.drawLine(x + i, y - (i - 1), x + i, y + (i - 1));
            }
        }
        if(right) {
            margin = 8;
            x = 173;
            y = pos + ((200 - (8 + pos)) >> 1);
            graphics.setColor(0xFFFFFF);
            for(int i = 0; i < margin; i++) {
                graphics.drawLine(x - i, y - i, x - i, y + i);
            }
            graphics.setColor(0xF08020);
            for(int i = 1; i < margin - 1; i++) {
                graphics.drawLine(x - i, y - (i - 1), x - i, y + (i - 1));
            }
        }
    }
    
    /**
     * Draws the string four times in color1 at the diagonal one-pixel offsets, then once in color2
     * at the exact position, producing an outline.
     */
    private void drawOutlinedText(Graphics g, int color1, int color2, String str, int x, int y, int t) {
        g.setColor(color1);
        for(int i = -1; i < 2; i += 2) {
            for(int j = -1; j < 2; j += 2) {
                g.drawString(str, x + i, y + j, t);
            }
        }
        g.setColor(color2);
        g.drawString(str, x, y, t);
    }

    /**
     * Takes a finished game's result, shows its text as the message and returns to page 0. For
     * type 3, param is compared with the best time and extra with the target gems; a faster time
     * counts as a record only with enough gems, otherwise the target-missed blink starts. The
     * times are saved for every event.
     */
    public void handleEvent(GameEvent result) {
        lastResult = result;
        message = result.text;
        if(result.type == 3) {
            if(result.param < levelData[lastResult.value][2]) {
                if(result.extra >= levelData[lastResult.value][4]) {
                    levelData[lastResult.value][2] = result.param;
                    newRecord = true;
                    targetMissed = false;
                }
                else {
                    newRecord = false;
                    targetMissed = true;
                }
            }
            // Unlocks the next level after any type 3 result on an unlocked level, whether or not
            // the time was a record. For example, finishing level 0 with unlockedLevel 0 and two
            // levels sets it to 1; the last level never goes past length - 1.
            if(lastResult.value <= unlockedLevel && unlockedLevel < levelData.length - 1)
                unlockedLevel = lastResult.value + 1;
        }
        saveRecords(false);
        menuIndex = 0;
    }

    public void onKeyPressed(int key){
        boolean settings = false;
        // Keys are read as game actions, so both joystick directions and the mapped number keys
        // work.
        int go = getGameAction(key);
        int k = -1;
        switch(go) {
            case Canvas.UP:
                switch(menuIndex) {
                    case 0: if(levelIndex < unlockedLevel)levelIndex++; break;
                    // Pages 1 to 3 fall through so k ends up as the help text index, 0 to 2,
                    // before the shared scroll step.
                    case 1: k = 0;
                    case 2: if(k == -1) k = 1;
                    case 3: if(k == -1) k = 2;
                            if(scrollOffsets[k] > 0) scrollOffsets[k]--;
                        break;
                    case 4: midlet.soundOn = true; settings = true; break;
                    case 5: if(!musicOn) {
                                musicOn = true; 
                                startMusic();
                                settings = true; 
                            }
                        break;
                    case 6: if(screenShape > 0)screenShape--; settings = true; break;
                }
                // Any UP or DOWN clears the message and the record and target blinking, even when
                // nothing else changes.
                targetMissed = false;
                newRecord = false;
                message = null;
                break;
            case Canvas.LEFT:
                if(menuIndex > 0) {
                    menuIndex--;
                    targetMissed = false;
                    newRecord = false;
                    message = null;
                }
                break;
            case Canvas.RIGHT:
                if(menuIndex < 6) {
                    menuIndex++;
                    targetMissed = false;
                    newRecord = false;
                    message = null;
                }
                break;
            case Canvas.DOWN:
                switch(menuIndex) {
                    case 0: if(levelIndex > 0)levelIndex--; break;
                    case 1: k = 0;
                    case 2: if(k == -1) k = 1;
                    case 3: if(k == -1) k = 2;
                            // Same bound render uses for the down arrow, so scrolling stops once
                            // the last line is on the page.
                            if(scrollOffsets[k] + linesPerPage < lineCounts[k])
                                scrollOffsets[k]++;
                        break;
                    case 4: midlet.soundOn = false; settings = true; break;
                    case 5: if(musicOn) {
                                musicOn = false;
                                settings = true; 
                                stopMusic();
                            }
                        break;
                    case 6: if(screenShape < 2)screenShape++; settings = true; break;
                }
                targetMissed = false;
                newRecord = false;
                message = null;
                break;
            default:
                break;
        }
        // Runs after every key, so any change to musicOn or screenShape takes effect at once;
        // preferences are written only when a settings page changed them.
        applySettings();
        if (settings) {
            savePreferences();
        }
    }

    public void onKeyReleased(int key) {}

    /**
     * Maps screen shape 0, 1 and 2 to base sizes 128, 160 and 176 and centres the view on a
     * 176-pixel width, giving offsets 24, 8 and 0. It then starts or stops music to match musicOn.
     */
    private void applySettings() {
        int size = 0;
        switch(screenShape) {
        case 0: size = 128; break;
        case 1: size = 160; break;
        case 2: size = 176; break;
        default: break;
        }
        Settings.setBaseSize(size);
        Settings.viewX = (176 - size) / 2;
        Settings.frameDelay = 40;
        Settings.setAltSize(128);
        if(musicOn) {
            if(!musicPlaying) startMusic();
        }
        else {
            if(musicPlaying) stopMusic();
        }
    }

    /**
     * Builds the scene for the selected level: level 0 gets GlyphSet(0) and level 1 gets
     * StageConfig(1). Any other index returns null without attaching.
     */
    public Scene createScene(GameController controller) {
        Scene scene = null;
        switch (levelIndex) {
        case 0: scene = new GlyphSet(0); break;
        case 1: scene = new StageConfig(1); break;
        }
        if (scene != null) scene.attach(controller);
        return scene;
    }

    public void onResume() {
    }
}
