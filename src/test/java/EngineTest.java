/*
 * Exercises the engine inside the emulator: square root and sine values, matrix products, where
 * one model lands on screen and when it is culled, depth order between two models, and loading and
 * drawing tile images and a tile map. Drawing tests read pixels back from Camera.cachedFrame, and
 * tile tests write their files under target/tiles first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The engine's own calls, in the phone: fixed point maths, matrices, the projection of a model
 * into the camera, and the tile images and map, on input the test makes.
 */
@RunWith(EmulatorRunner.class)
public class EngineTest {
    private static final int UNIT = 0x10000;

    @Test
    public void fixedPointMaths() {
        // sqrt rounds down: 255 gives 15 since 16² is 256, and 999999999 gives 31622 since 31623²
        // is 1000014129; a negative input gives -1.
        assertEquals(100, FixedMath.sqrt(10000));
        assertEquals(15, FixedMath.sqrt(255));
        assertEquals(32768, FixedMath.sqrt(1 << 30));
        assertEquals(31622, FixedMath.sqrt(999999999));
        assertEquals(-1, FixedMath.sqrt(-4));
        // A quarter turn is 0x400000 and a half turn 0x800000, and results are 16.16, so 65536 is
        // 1.0.
        assertEquals(65536, SinTable.cos(0));
        assertEquals(65536, SinTable.sin(0x400000));
        assertEquals(0, SinTable.sin(0));
        assertEquals(-65536, SinTable.cos(0x800000));
    }

    @Test
    public void matricesCombineRotationAndTranslation() {
        // A crate in cell (0, 0) is centred two units in on x and z, hence the 0x20000 expected in
        // the translation.
        Mesh turned = new Crate(0, 0, 0);
        turned.setYaw(0x400000);
        FixedMatrix move = new FixedMatrix();
        move.reset();
        move.tx = UNIT;
        FixedMatrix result = new FixedMatrix();
        // After a quarter turn about y, m00 is cos = 0 and m20, m02 hold +1 and -1 as 256 in 8.8;
        // the move's one unit adds to the crate's own x.
        turned.transform.multiplyInto(result, move);
        // The product keeps its turn in 8.8 fixed point, ready for the projection.
        assertEquals(0, result.m00);
        assertEquals(256, result.m20);
        assertEquals(-256, result.m02);
        assertEquals(0x20000 + UNIT, result.tx);
        assertEquals(0x20000, result.tz);
        turned.transform.multiplyInto(result, turned.transform);
        assertEquals("two quarter turns are a half turn", -256, result.m00);
    }

    /** Clears the view to black and draws the model through the given view matrix. */
    private static boolean[] draw(final Model3D model, final FixedMatrix view) {
        // Carries render's result out of the anonymous listener, which can capture only final
        // locals.
        final boolean[] drew = new boolean[1];
        Camera.update(new HudListener() {
            public void showHud() {
                // No sky and a black clear, so any non-black pixel afterwards is the model.
                Camera.mode = -1;
                Camera.fogColor = 0;
            }

            public void removeHud() {
                // Camera.update zeroes its face count before calling removeHud, so only the faces
                // queued here are sorted and filled.
                drew[0] = model.render(view, new Camera());
            }
        });
        return drew;
    }

    private static int pixel(int x, int y) {
        int[] rgb = new int[1];
        Camera.cachedFrame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void modelsProjectIntoTheCameraAndCull() {
        Pickup gem = new Pickup(0, 0, 0);
        gem.transform.reset();
        FixedMatrix view = new FixedMatrix();
        view.reset();
        view.tz = 4 * UNIT;
        assertTrue(draw(gem, view)[0]);
        int cx = Settings.baseSize / 2, cy = Settings.altSize / 2;
        assertTrue("the gem covers the centre", pixel(cx, cy) != 0);
        // The gem's middle points lie half a unit out; four units deep that is 16 pixels, so 12
        // pixels right of centre is inside and 20 outside.
        assertTrue("half a unit is 16 pixels at depth 4", pixel(cx + 20, cy) == 0 && pixel(cx + 12, cy) != 0);

        view.tx = 2 * UNIT;
        assertTrue(draw(gem, view)[0]);
        assertTrue("moved right by 64 pixels", pixel(cx + 64, cy) != 0 && pixel(cx, cy) == 0);

        view.tx = 0;
        // Four units deep, UNIT / 32 is one pixel, so the gem's centre moves altHalf + 16 pixels
        // down; the four faces of its lower half lie wholly past the edge, leaving four of its
        // eight queued.
        view.ty = (Settings.altHalf + 16) * (UNIT / 32);
        draw(gem, view);
        assertEquals("the half wholly past the edge is not drawn", 4, ((Integer) Phone.get(Camera.class, "faceCount")).intValue());

        view.ty = 0;
        // The last three views draw nothing, so render returns false: behind the eye, past
        // Settings.farLimit, and forty units aside, 1280 pixels at depth 4.
        view.tz = -4 * UNIT;
        assertFalse("behind the eye", draw(gem, view)[0]);
        view.tz = Settings.farLimit + UNIT;
        assertFalse("past the far limit", draw(gem, view)[0]);
        view.tz = 4 * UNIT;
        view.tx = 40 * UNIT;
        assertFalse("off the side", draw(gem, view)[0]);
    }

    @Test
    public void nearerFacesCoverFartherOnes() {
        // The gem is four units deep and the larger transporter eight; both cover the point 5
        // pixels above centre, so its colour shows which one won.
        final Model3D near = new Pickup(0, 0, 0), far = new Boss(0, 0, 0);
        near.transform.reset();
        far.transform.reset();
        final FixedMatrix nearView = new FixedMatrix(), farView = new FixedMatrix();
        nearView.reset();
        nearView.tz = 4 * UNIT;
        farView.reset();
        farView.tz = 8 * UNIT;
        // Both render orders are tried, since the camera sorts faces by nearness and the call
        // order must not matter.
        for (int order = 0; order < 2; order++) {
            final boolean nearFirst = order == 0;
            Camera.update(new HudListener() {
                public void showHud() {
                    Camera.mode = -1;
                }

                public void removeHud() {
                    (nearFirst ? near : far).render(nearFirst ? nearView : farView, new Camera());
                    (nearFirst ? far : near).render(nearFirst ? farView : nearView, new Camera());
                }
            });
            assertEquals("the near gem shows over the transporter", 0xFFFF40, pixel(Settings.baseSize / 2, Settings.altSize / 2 - 5));
        }
    }

    private static void addResources(File dir) throws Exception {
        // getMethod finds only public methods, so the MIDlet's class loader must offer a public
        // addURL; the added folder lets the files written below load as resources.
        ClassLoader phone = GameController.midlet.getClass().getClassLoader();
        phone.getClass().getMethod("addURL", URL.class).invoke(phone, dir.toURI().toURL());
    }

    @Test
    public void tileImagesFromPngAndRaw() throws Exception {
        File dir = new File("target/tiles");
        dir.mkdirs();
        addResources(dir);
        BufferedImage png = new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB);
        png.setRGB(0, 0, 0xFF8040);
        png.setRGB(1, 0, 0xFF00FF);
        ImageIO.write(png, "png", new File(dir, "tile.png"));
        // Three shorts, then two colours as ints, then one byte per pixel choosing one of them: 0
        // is 0x204060 and 1 the magenta key.
        DataOutputStream raw = new DataOutputStream(new FileOutputStream(new File(dir, "tile.raw")));
        raw.writeShort(2);
        raw.writeShort(2);
        raw.writeShort(2);
        raw.writeInt(0x204060);
        raw.writeInt(0xFF00FF);
        raw.write(new byte[] {0, 1, 1, 0});
        raw.close();

        TileImage fromPng = new TileImage("/tile.png", true);
        assertEquals(4, fromPng.width);
        assertEquals(2, fromPng.widthShift);
        assertEquals(Settings.toArgb4444(0xFF8040), fromPng.pixels[0]);
        assertEquals("magenta is the key colour", 0, fromPng.pixels[1]);
        assertTrue(fromPng.hasColorKey);
        assertEquals(Settings.toArgb4444(0), fromPng.pixels[4]);

        TileImage fromRaw = new TileImage("/tile.raw", true);
        assertEquals(2, fromRaw.height);
        assertEquals(Settings.toArgb4444(0x204060), fromRaw.pixels[0]);
        assertEquals(0, fromRaw.pixels[1]);
        assertTrue(fromRaw.hasColorKey);

        // copyPixels wraps the 4-pixel rows across the view, scrolled by scrollX.
        short[] view = new short[Settings.fullSize * Settings.altSize];
        // Scrolled by 3, view[0] shows image column 3 and view[1] wraps to column 0; view rows are
        // Settings.fullSize apart, and row 2 lies below the two-row image.
        fromPng.copyPixels(view, 0, 3);
        assertEquals(Settings.toArgb4444(0), view[0]);
        assertEquals(Settings.toArgb4444(0xFF8040), view[1]);
        assertEquals(Settings.toArgb4444(0xFF8040), view[Settings.baseSize - 3]);
        assertEquals("rows stop at the image height", 0, view[2 * Settings.fullSize + 1]);

        // drawTiled repeats the image across the view, scrolled by scrollX.
        Image target = Image.createImage(Settings.baseSize, 4);
        // Drawn from y = 1 and scrolled by 1, row 1 of the target is image row 0: x = 0 shows
        // column 1, its magenta drawn as it is, and x = 3 wraps to column 0.
        fromPng.drawTiled(target.getGraphics(), 1, 1);
        int[] rgb = new int[8];
        target.getRGB(rgb, 0, 8, 0, 1, 8, 1);
        assertEquals(0xFF00FF, rgb[0] & 0xFFFFFF);
        assertEquals(0xFF8040, rgb[3] & 0xFFFFFF);
        assertEquals(0xFF00FF, rgb[4] & 0xFFFFFF);
    }

    @Test
    public void tileMapDrawsWrappingCells() throws Exception {
        File dir = new File("target/tiles");
        dir.mkdirs();
        addResources(dir);
        DataOutputStream raw = new DataOutputStream(new FileOutputStream(new File(dir, "cells.raw")));
        raw.writeShort(2);
        raw.writeShort(2);
        raw.writeShort(2);
        raw.writeInt(0x102030);
        raw.writeInt(0xA0B0C0);
        raw.write(new byte[] {0, 0, 1, 1});
        raw.close();
        Vector images = new Vector();
        images.addElement(new TileImage("/cells.raw"));
        // Two cells a row, one pixel wide and high: cell 0 shows the top row, cell 1 the bottom.
        TileMap map = new TileMap(images, new int[] {0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0}, 2, 2);
        map.cellWidth = 1;
        map.cellHeight = 1;
        short[] view = new short[Settings.fullSize * 4];
        map.drawTiles(view, null, true, false, 0, 0, 1, 0, 3, 2);
        short dark = Settings.toArgb4444(0x102030), light = Settings.toArgb4444(0xA0B0C0);
        assertEquals(light, view[0]);
        assertEquals("wraps to column 0", dark, view[1]);
        assertEquals(light, view[2]);
        assertEquals("the next map row", dark, view[Settings.fullSize]);
        assertEquals(light, view[Settings.fullSize + 1]);
    }
}
