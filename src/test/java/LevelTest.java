/*
 * Starts levels as the main menu does and feeds Level.pollInput one frame at a time with held
 * keys, newly pressed keys and a running clock, checking position, gems, events and the menu's
 * record. Helpers put the player straight at a map point, so each test reaches the spot it checks;
 * the last tests call sampleHeight and canMove on single objects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Both levels played frame by frame as GameCanvas drives them, 100 ms a frame or a few ms as in
 * the emulator; then the rules of the level objects they rest on.
 */
@RunWith(EmulatorRunner.class)
public class LevelTest {
    /**
     * UP and FIRE are key bits as pollInput takes them.
     */
    private static final int UNIT = 0x10000, UP = 1, FIRE = 0x10;

    private int time;

    /** A level as the menu starts it, with its intro skipped. */
    private Level start(Level level) {
        for (int i = 0; i < 50 && !(Phone.screen() instanceof MainMenuScreen); i++) {
            Phone.sleep(100);
        }
        level.attach(((MainMenuScreen) Phone.screen()).midlet);
        level.onStart();
        frame(level, 0, FIRE);
        return level;
    }

    private GameEvent frame(Level level, int keys, int pressed) {
        return frame(level, keys, pressed, 100);
    }

    private GameEvent frame(Level level, int keys, int pressed, int ms) {
        time += ms;
        // time only grows, so every frame reaches pollInput with a later clock than the one
        // before.
        return level.pollInput(keys, pressed, time);
    }

    /** Puts the player at a point facing +x, resting on what is there. */
    private static void place(Level level, int x, int y, int z) {
        level.posX = x;
        level.height = y;
        level.posZ = z;
        // A quarter turn, 0x400000, faces the player along +x.
        level.angle = 0x400000;
        level.verticalSpeed = 0;
        level.standingOn = level.findObjectAt(x, y, z, x, z, false);
    }

    private static int cell(int tile) {
        // Cells are four units wide, 1 << 18, and this is a cell's centre: cell(3) is 12 + 2 = 14
        // units.
        return (tile << 18) + 0x20000;
    }

    /** Rolls one unit along +x through the point (x, y, z) of a cell. */
    private void rollThrough(Level level, int tileX, int y, int tileZ) {
        // A 100 ms frame rolls one unit, so starting half a unit short carries the player through
        // the cell centre and half a unit past it.
        place(level, cell(tileX) - UNIT / 2, y, cell(tileZ));
        frame(level, UP, 0);
    }

    private static int gems(Level level) {
        return ((Integer) Phone.get(level, "gemCount")).intValue();
    }

    @Test
    public void levelOneStairsClimbWithKeysAtTheEmulatorsPace() {
        Level level = start(new GlyphSet(0));
        // Crouch, then jump forwards up the stairs, one unit a step, 1 ms a frame: each jump rolls
        // on to the next step's face, the last one stops on the gem row.
        for (int step = 1; step <= 5; step++) {
            frame(level, 0, FIRE, 1);
            // Up to 1.3 s of 1 ms frames with UP held, newly pressed only on the first; it stops
            // early once the top step's height is reached.
            for (int i = 0; i < 1300 && level.height != -5 * UNIT; i++) {
                frame(level, UP, i == 0 ? UP : 0, 1);
            }
            assertTrue(level.standingOn instanceof Crate);
            assertEquals(-step * UNIT, level.height);
        }
    }

    @Test
    public void aBlockedCornerPushesOutAlongTheSmallerOverlap() {
        Level level = start(new GlyphSet(0));
        frame(level, 0, 0);
        // Cell (9, 9) is blocked, (9, 8) and (8, 9) are open. A 100 ms roll from (8, 8) towards
        // it, 0.707 units along each axis, ends a sixteenth of a unit into x and a quarter into z:
        // the player is pushed back along x and keeps its z.
        int touch = (9 << 18) - UNIT, roll = 46336;
        place(level, touch - roll + UNIT / 16, 0, touch - roll + UNIT / 4);
        level.angle = 0x200000;
        frame(level, UP, 0);
        assertEquals(touch, level.posX);
        assertEquals(touch + UNIT / 4, level.posZ);
    }

    @Test
    public void levelOneCollectAndComplete() {
        Level level = start(new GlyphSet(0));
        rollThrough(level, 1, 0, 8);
        rollThrough(level, 4, 0, 7);
        assertEquals(2, gems(level));
        assertTrue(gems(level) < level.gemTarget);
        rollThrough(level, 7, -2 * UNIT, 2);
        assertEquals("three gems show the transporter", level.gemTarget, gems(level));
        rollThrough(level, 6, -5 * UNIT, 5);
        rollThrough(level, 7, -2 * UNIT, 8);
        assertEquals(5, gems(level));

        // Rolling through cell (3, 3) finishes the level, and its event comes some frames later.
        rollThrough(level, 3, 0, 3);
        assertTrue(level.isFinished());
        GameEvent event = null;
        // Up to 40 frames, four seconds, until an event with a non-zero type arrives.
        for (int i = 0; i < 40 && (event == null || event.type == 0); i++) {
            event = frame(level, 0, 0);
        }
        assertEquals("Level completed", event.text);
        assertEquals(3, event.type);
        assertEquals(5, event.extra);

        MainMenuScreen menu = (MainMenuScreen) Phone.screen();
        // Handing the event to the menu stores its param as level 0's record in levelData[0][2]
        // and sets newRecord.
        menu.handleEvent(event);
        assertEquals("a faster time is the record", event.param, ((int[][]) Phone.get(MainMenuScreen.class, "levelData"))[0][2]);
        assertTrue(menu.newRecord);
    }

    @Test
    public void levelTwoKeysOpenGatesOfTheirColour() {
        Level level = start(new StageConfig(1));
        int top = -14 * UNIT;
        // Key 1 is collected at cell (11, 9) on top, fourteen units up, which clears switches[1].
        level.collectPickups(cell(11), top, cell(9));
        assertNull(level.switches[1]);
        assertFalse("key 1 leaves the colour 0 gate shut", level.collideAt(13, 4, top, cell(12), cell(4), true));
        assertNull(level.findObjectAt(cell(13), top, cell(4), cell(12), cell(4), true));
        assertNull(level.findObjectAt(cell(13), top, cell(4), cell(12), cell(4), true));

        level.collectPickups(cell(2), 0, cell(12));
        assertTrue(level.collideAt(13, 4, top, cell(12), cell(4), true));
        assertNull("the gate opens, still closed this step", level.findObjectAt(cell(13), top, cell(4), cell(12), cell(4), true));
        assertTrue(level.findObjectAt(cell(13), top, cell(4), cell(12), cell(4), true) instanceof Crate);
        assertNull("no key 2 yet", level.findObjectAt(cell(9), top, cell(9), cell(8), cell(9), true));
        assertNull(level.findObjectAt(cell(9), top, cell(9), cell(8), cell(9), true));
    }

    @Test
    public void levelTwoFlingPadThrowsThePlayerUp() {
        Level level = start(new StageConfig(1));
        // Finding the pad at its surface already throws the player: the search sets verticalSpeed
        // to -0x14000, upward since negative y is up.
        Mesh pad = level.findObjectAt(cell(4), 0, cell(5), cell(3), cell(5), true);
        assertTrue(pad instanceof Ladder);
        assertEquals(-0x14000, level.verticalSpeed);

        place(level, cell(4), 0, cell(5));
        int highest = 0;
        // Twelve frames, 1.2 s, tracking the least height, which is the highest point reached.
        for (int i = 0; i < 12; i++) {
            frame(level, 0, 0);
            highest = Math.min(highest, level.height);
        }
        assertTrue("above the three-unit crates", highest < -3 * UNIT);
    }

    @Test
    public void levelTwoHazardTileRusts() {
        Level level = start(new StageConfig(1));
        rollThrough(level, 1, 0, 3);
        assertTrue(level.standingOn instanceof Turret);
        GameEvent event = null;
        for (int i = 0; i < 50 && (event == null || event.type == 0); i++) {
            event = frame(level, 0, 0);
        }
        assertEquals("You've been rusted", event.text);
        assertEquals(2, event.type);
    }

    @Test
    public void blocksSlideWithinTheirRangeAndRustOnTouch() {
        Level level = start(new StageConfig(1));
        Block moving = level.blocks[2];
        Block still = level.blocks[0];
        int startX = cell(0), stillX = cell(14);
        int least = startX, most = startX;
        for (int i = 0; i < 300; i++) {
            frame(level, 0, 0);
            least = Math.min(least, moving.transform.tx);
            most = Math.max(most, moving.transform.tx);
            // The x and z offsets match every frame, and the farthest x is three cells out: Block
            // adds (dx << 10) * (progress >> 8), which at progress 0x10000 is dx << 18, dx whole
            // cells.
            assertEquals(moving.transform.tx - startX, moving.transform.tz - cell(5));
        }
        assertEquals(startX, least);
        assertEquals("three cells away and back", startX + (3 << 18), most);
        assertEquals(stillX, still.transform.tx);

        // The still block is three units wide, so one unit from its centre lies inside its
        // half-width of 1.5 and three units lie outside.
        assertTrue(level.isDeadly(still.transform.tx + UNIT, 0, still.transform.tz));
        assertFalse(level.isDeadly(still.transform.tx + 3 * UNIT, 0, still.transform.tz));
    }

    @Test
    public void crateStandsBlocksAndLetsPassUnder() {
        // Top at -2 units and apex one unit below it at -1: up to -2 + 0.25 gives 0, from there
        // down to -1 gives 1, and 0 is under it, giving 3.
        Crate crate = new Crate(2, -2 * UNIT, 2);
        assertEquals(0, crate.sampleHeight(0, -3 * UNIT, 0, 0, 0));
        assertEquals(0, crate.sampleHeight(0, -2 * UNIT, 0, 0, 0));
        assertEquals("a quarter unit below the top is lifted onto it", 0, crate.sampleHeight(0, -2 * UNIT + UNIT / 4, 0, 0, 0));
        assertEquals(1, crate.sampleHeight(0, -2 * UNIT + UNIT / 4 + 1, 0, 0, 0));
        assertEquals("down to its lowest point", 1, crate.sampleHeight(0, -UNIT, 0, 0, 0));
        assertFalse(crate.canMove(-UNIT, 0, 0));
        assertTrue("free under it", crate.canMove(0, 0, 0));
        assertFalse(1 == crate.sampleHeight(0, 0, 0, 0, 0) || 0 == crate.sampleHeight(0, 0, 0, 0, 0));

        // A four-unit post: its apex is at -4, so getYOffset is -4, and its corners at 0 make 0
        // its lowest point, so 0 blocks.
        Crate post = new Crate(9, 0, 9, -0x8000, -4 * UNIT, 0x2000);
        assertEquals(-4 * UNIT, post.getYOffset());
        assertEquals(1, post.sampleHeight(0, 0, 0, 0, 0));
        assertEquals(0, post.sampleHeight(0, -4 * UNIT, 0, 0, 0));
    }

    @Test
    public void closedGateNeedsItsOwnKey() {
        Gate gate = new Gate(1, 0, 1, 3);
        assertEquals(5, gate.sampleHeight(0, -9 * UNIT, 0, 0, 0));
        assertFalse(gate.canMove(1 << 2, 0, 0, 0));
        assertTrue(gate.canMove(1 << 3, 0, 0, 0));
        assertFalse(gate.tryOpen(1 << 2));
        assertTrue(gate.tryOpen(1 << 3));
        assertFalse("opens once", gate.tryOpen(1 << 3));
        assertEquals(0, gate.getPolygons().length);
        assertTrue(gate.canMove(0, 0, 0, 0));
        assertFalse(5 == gate.sampleHeight(0, 0, 0, 0, 0));
    }

    @Test
    public void hazardsAndPadsActAtTheirSurfaceOnly() {
        assertEquals(0, new Spike(1, -UNIT, 1).sampleHeight(0, -2 * UNIT, 0, 0, 0));
        assertEquals(2, new Spike(1, -UNIT, 1).sampleHeight(0, -UNIT, 0, 0, 0));
        assertEquals(0, new Ladder(1, 0, 1, false).sampleHeight(0, -1, 0, 0, 0));
        assertEquals(8, new Ladder(1, 0, 1, false).sampleHeight(0, 0, 0, 0, 0));
        assertEquals("below its surface a hazard is not the player's", 3, new Spike(1, -UNIT, 1).sampleHeight(0, 0, 0, 0, 0));
        Level level = start(new StageConfig(1));
        // Finding the pad sets verticalSpeed, as the fling test shows, so it is zeroed here to
        // show that the search two units below leaves it alone.
        assertTrue("the raised pad at (14, 8) flings at its surface", level.findObjectAt(cell(14), -14 * UNIT, cell(8), cell(14), cell(7), true) instanceof Ladder);
        level.verticalSpeed = 0;
        assertFalse("two units below it, not", level.findObjectAt(cell(14), -12 * UNIT, cell(8), cell(14), cell(7), true) instanceof Ladder);
        assertEquals(0, level.verticalSpeed);
        assertSame(Ladder.class, Ladder.ladderType);
    }
}
