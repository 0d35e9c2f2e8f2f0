/*
 * Checks the drawing toolkit. Every menu tab and trade screen paints. Widget text layout centres
 * headings, right-aligns values and wraps with markup carried onto continuation lines. Dialogs
 * type out and page, a message differs from a confirm in how long it stays, and the large digits
 * and PNG palettes recolour. Sprite steps wrap. paintBox draws a box on a white screen so that
 * inkSpan and lineHasRedInk can measure its pixels on the shared graphics g.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;

/** The text, image and sprite toolkit, dialogs and message boxes. */
public class ToolkitTest extends PhoneTest
{
    @Test
    public void everyTabAndTradeScreenPaints() throws Exception
    {
        // Each tab gets a fresh game, so no state from the previous tab carries over; the same
        // pixel is checked on each screen.
        for (int tab = 0; tab < 7; tab++)
        {
            startGame();
            newGame();
            openTab(tab);
            press(DOWN, DOWN);
            assertEquals(16768392, pixel(2, 25));
        }

        startGame();
        newGame();
        // The shop, then the pet keeper, then the teleporter, reached as in StartTest because the
        // service cursor is kept between talks.
        StartTest.talkTo(0);
        press(DOWN, RIGHT, DOWN);
        assertEquals(16768392, pixel(2, 25));
        press(SOFT_RIGHT, UP, RIGHT, DOWN, DOWN);
        assertEquals(16768392, pixel(2, 25));
        press(SOFT_RIGHT, SOFT_RIGHT);
        StartTest.talkTo(1);
        press(DOWN, DOWN);
        assertEquals(16768392, pixel(2, 25));
        press(SOFT_RIGHT, SOFT_RIGHT);
        StartTest.talkTo(1);
        assertTrue(GameMenu.mapTeleportEnabled);
        assertEquals(16768392, pixel(2, 25));
    }

    /** A mode-0 box 100 pixels square over a white screen, painted at (10, 10). */
    static Widget paintBox(String text)
    {
        Widget box = new Widget(0, 100, 100, 0xff000000, 0xff000000, 0, 2);
        box.setText(text);
        // The clip is reset and the whole 176 by 208 screen is filled white, so any non-white
        // pixel afterwards is ink from this box.
        GfxUtil.resetClip(g);
        g.setColor(0xffffff);
        g.fillRect(0, 0, 176, 208);
        box.paint(g, 10, 10);
        return box;
    }

    /** Leftmost and rightmost x of the ink in screen rows top..top+height. */
    static int[] inkSpan(int top, int height)
    {
        // If no ink is found, left stays 999 and right stays -1.
        int left = 999, right = -1;

        for (int y = top; y < top + height; y++)
        {
            for (int x = 0; x < 176; x++)
            {
                if (pixel(x, y) != 0xffffff)
                {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }

        return new int[] { left, right};
    }

    @Test
    public void headingsCentreAndValuesAlignRight() throws Exception
    {
        // A heading marked with `sH and `d goes on the first line, then a label followed by a
        // value marked with `sR. The heading's centre must lie within 2 pixels of 60, which is the
        // box's left edge 10 plus half of its width of 100. The value line spans the box from x 10
        // to 109.
        paintBox("`sH\u5200`d\n\u653b\u51fb`sR+18`d");
        int line = TextUtil.fontHeight + 2;
        int[] heading = inkSpan(10, line);
        int[] attribute = inkSpan(10 + line, line);
        assertTrue(Math.abs((heading[0] + heading[1]) / 2 - 60) <= 2);
        assertEquals(10, attribute[0], 2);
        assertEquals(109, attribute[1], 2);
    }

    @Test
    public void textWrapsToTheWidthAndMarkupCarriesOn() throws Exception
    {
        // The `cff0000 markup colours 30 wide glyphs red. They wrap to ceil(30 / perLine) lines
        // plus one for the glyph after the newline. For example, a glyph width of 12 gives perLine
        // 8 and 4 + 1 = 5 lines.
        StringBuilder text = new StringBuilder("`cff0000");

        for (int i = 0; i < 30; i++)
        {
            text.append('\u5b57');
        }

        Widget box = paintBox(text.append("`d\n\u5b57").toString());
        Field field = Widget.class.getDeclaredField("lines");
        field.setAccessible(true);
        java.util.Vector lines = (java.util.Vector) field.get(box);
        int perLine = 100 / GameState.font.charWidth('\u5b57');
        assertEquals((30 + perLine - 1) / perLine + 1, box.getLineCount());
        // The continuation line repeats the colour markup, so it is still red, while the last
        // line, after `d, has no red.
        assertTrue(((String) lines.elementAt(1)).startsWith("`cff0000\u5b57"));
        assertEquals("\u5b57", lines.lastElement());
        assertTrue(lineHasRedInk(10 + TextUtil.fontHeight + 2));
        assertFalse(lineHasRedInk(10 + (TextUtil.fontHeight + 2) * (box.getLineCount() - 1)));
    }

    /** Whether a line of the box painted by paintBox has red (antialiased) ink. */
    static boolean lineHasRedInk(int top)
    {
        for (int y = top; y < top + TextUtil.fontHeight; y++)
        {
            for (int x = 10; x < 110; x++)
            {
                int ink = pixel(x, y);

                // Accepts full red with equal green and blue below 0x80, which is red blended
                // towards white by antialiasing, and rejects the white background.
                if (ink >> 16 == 0xff && (ink & 0xff) < 0x80 && (ink >> 8 & 0xff) == (ink & 0xff))
                {
                    return true;
                }
            }
        }

        return false;
    }

    @Test
    public void aTitledDialogTypesPagesAndEndsWithTheShop() throws Exception
    {
        newGame();
        press(FIRE);
        Widget box = (Widget) ((Object[]) field(GameMenu.class, "dialogWidgets"))[0];
        Field shown = Widget.class.getDeclaredField("shown");
        shown.setAccessible(true);
        int typed = shown.getInt(box);
        frame();
        // Each frame reveals four more characters.
        assertEquals(typed + 4, shown.getInt(box));
        // FIRE while the text is typing completes the page without scrolling; the next FIRE moves
        // down by one page of visible lines.
        press(FIRE);
        assertEquals(0, box.getTopLine());
        assertTrue(shown.getInt(box) > typed + 8);
        press(FIRE);
        assertEquals(box.getVisibleLines(), box.getTopLine());

        while (box.getTopLine() + box.getVisibleLines() < box.getLineCount())
        {
            // On each page, one FIRE finishes typing and the next moves to the page after.
            press(FIRE, FIRE);
        }

        // On the last page, one FIRE still leaves the dialog up; the next one closes it and opens
        // the shop.
        press(FIRE);
        assertTrue(GameState.dialogVisible);
        press(FIRE);
        assertFalse(GameState.dialogVisible);
        assertTrue(GameMenu.tradeOpen);
    }

    @Test
    public void aMessageGoesAwayButAConfirmWaits() throws Exception
    {
        newGame();
        openTab(1);
        press(DOWN, FIRE, DOWN, FIRE, FIRE);
        assertEquals("\u8bbe\u7f6e\u6210\u529f", message());
        assertEquals(16777121, pixel(20, 104));

        // Eighteen frames do not remove the message; it stays until it is dismissed.
        for (int i = 0; i < 18; i++)
        {
            frame();
        }

        assertNotNull(message());
        dismiss();
        assertNull(message());
        assertNotEquals(16777121, pixel(20, 104));
        GameState.showConfirm("?", 1);

        // A confirm outlasts fifty frames and a RIGHT press, and closes only on SOFT_RIGHT.
        for (int i = 0; i < 50; i++)
        {
            frame();
        }

        press(RIGHT);
        assertNotNull(message());
        press(SOFT_RIGHT);
        assertNull(message());
    }

    /**
     * Loads GameMenu the way the emulator runs the game, through its MIDlet class loader, which
     * serves the game's resources to GameMenu's own resource call.
     */
    @Test
    public void theLargeDigitsLoadRecolouredInBothVariants() throws Exception
    {
        MIDletClassLoader loader = new MIDletClassLoader(getClass().getClassLoader());
        // These emulator classes are excluded from the loader's preprocessing. The game's classes
        // come from target/classes, and MIDletResourceLoader is pointed at this loader so that
        // resource lookups resolve.
        Class[] emulatorClasses = { Injected.class, MIDletThread.class, MIDletTimer.class, MIDletTimerTask.class};

        for (Class type : emulatorClasses)
        {
            loader.disableClassPreporcessing(type);
        }

        loader.addURL(new File("target/classes").toURI().toURL());
        MIDletResourceLoader.classLoader = loader;
        Class menu = loader.loadClass("GameMenu");
        Object[] images = (Object[]) loader.loadClass("GameState").getField("numberImages").get(null);

        for (int style = 2; style < 4; style++)
        {
            // drawNumber in styles 2 and 3 loads numberImages[style]; the top-left pixel of each
            // must carry the recoloured value.
            menu.getMethod("drawNumber", Graphics.class, int.class, int.class, int.class, int.class, int.class).invoke(null, g, 5, 0, 0, style, 0);
            int[] rgb = new int[1];
            ((Image) images[style]).getRGB(rgb, 0, 1, 0, 0, 1, 1);
            assertEquals(2368548, rgb[0] & 0xffffff);
        }
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws Exception
    {
        // The CRC covers the type bytes followed by the data. It is written after the length, the
        // type and the data, as in a PNG chunk.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("ISO-8859-1"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** The phone's decoder refuses a chunk whose CRC is wrong. */
    @Test
    public void recolouringReplacesPaletteColoursWithAValidCrc() throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A PNG signature, then an IHDR for a 3 by 1 image with bit depth 8 and colour type 3
        // (indexed), then a three-entry palette.
        out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10});
        chunk(out, "IHDR", new byte[] { 0, 0, 0, 3, 0, 0, 0, 1, 8, 3, 0, 0, 0});
        chunk(out, "PLTE", new byte[] { 0x47, 0x47, 0x47, (byte) 0xe5, (byte) 0xf4, (byte) 0xef, 1, 2, 3});
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
        // Filter byte 0, followed by palette indices 0, 1 and 2.
        deflater.write(new byte[] { 0, 0, 1, 2});
        deflater.close();
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        byte[] png = bytes.toByteArray();

        // The first two palette entries, written as RGB ints, map to new colours; the third entry
        // is not listed, so it keeps its own value.
        Image image = GameState.createRecoloredImage(png, png.length, new int[] { 4671303, 15070447}, new int[] { 2368548, 16711680});
        int[] rgb = new int[3];
        image.getRGB(rgb, 0, 3, 0, 0, 3, 1);
        assertEquals(2368548, rgb[0] & 0xffffff);
        assertEquals(16711680, rgb[1] & 0xffffff);
        assertEquals(0x010203, rgb[2] & 0xffffff);
    }

    @Test
    public void spriteStepsWrap() throws Exception
    {
        AnimatedSprite sprite = new AnimatedSprite(GameState.uiSprite.animation);
        int steps = sprite.animation.actions[9].length;
        // Stepping action 9 as many times as it has steps returns it to its first frame.
        sprite.setAction(9, false);
        int first = sprite.currentFrame;

        for (int i = 0; i < steps; i++)
        {
            sprite.nextFrame();
        }

        assertEquals(first, sprite.currentFrame);
        sprite.nextFrame();
        // Setting the same action again with false keeps the current step, so after one more step
        // the frame is step 1's.
        sprite.setAction(9, false);
        assertEquals(sprite.getFrame(1), sprite.currentFrame);
        // Action step indexes wrap modulo the action's length: step 1 plus seven full lengths
        // gives the same frame as step 1.
        assertEquals(sprite.getActionFrame(0, 1), sprite.getActionFrame(0, 1 + sprite.animation.actions[0].length * 7));
    }
}
