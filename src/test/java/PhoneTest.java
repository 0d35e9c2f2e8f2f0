import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.JadProperties;

/**
 * Base of the tests: a headless phone (MicroEmulator with in-memory RMS), the game as GameMIDlet
 * joins it, and key presses followed by frames painted into a 176x208 image. Every test starts
 * from the title screen with the static game state it had when first loaded.
 */
public abstract class PhoneTest
{
    /**
     * Their static non-final fields are snapshotted once and restored before every test.
     */
    static final Class[] STATEFUL = { GameMenu.class, GameState.class, ItemInfo.class, ItemData.class, PetManager.class};
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static String lastPlatformRequest;
    static GameState game;
    static Image screen;
    static Graphics g;
    private static Map<Field, Object> initial;

    @Before
    public void startGame() throws Exception
    {
        // The emulator and the game are built once per JVM. Later tests only reset the statics.
        if (game == null)
        {
            final NoUiDisplayComponent display = new NoUiDisplayComponent();
            final J2SEInputMethod input = new J2SEInputMethod();
            final J2SEFontManager fonts = new J2SEFontManager();
            EmulatorContext context = new EmulatorContext()
            {
                J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public java.io.InputStream getResourceAsStream(String name) { return PhoneTest.class.getResourceAsStream(name); }
                // Records the URL and reports the request as not handled.
                public boolean platformRequest(String url) { lastPlatformRequest = url; return false; }
            };
            List<String> params = new ArrayList<String>();
            // Record stores are kept in memory, off the disk.
            params.add("--rms");
            params.add("memory");
            Common phone = new Common(context)
            {
                {
                    jad = new JadProperties();
                    // game.jad is read from the working directory, so the tests must run from the
                    // project root.
                    jad.read(new FileInputStream("game.jad"));
                }
            };
            // The device is set up before the game is built, which draws on its display and fonts.
            phone.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            game = new GameState(new GameMIDlet());
            screen = Image.createImage(176, 208);
            g = screen.getGraphics();
            initial = new HashMap<Field, Object>();

            for (Class type : STATEFUL)
            {
                for (Field field : type.getDeclaredFields())
                {
                    // Final fields cannot be set this way, so they are neither saved nor restored.
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()))
                    {
                        field.setAccessible(true);
                        initial.put(field, copy(field.get(null)));
                    }
                }
            }
        }

        for (Map.Entry<Field, Object> entry : initial.entrySet())
        {
            // A fresh copy each time, so no test gets the snapshot's own arrays.
            entry.getKey().set(null, copy(entry.getValue()));
        }

        lastPlatformRequest = null;
    }

    /** Copies arrays deeply, so a test's changes to them never reach the next test. */
    private static Object copy(Object value)
    {
        // Non-array objects are shared, so changes to their fields carry from test to test.
        if (value == null || !value.getClass().isArray())
        {
            return value;
        }

        int length = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), length);

        for (int i = 0; i < length; i++)
        {
            // Recursion also copies nested arrays such as int[][].
            Array.set(copy, i, copy(Array.get(value, i)));
        }

        return copy;
    }

    /** Paints one frame. */
    static void frame()
    {
        GameState.frame(g);
    }

    /** Presses each key in turn, one frame apiece, then lets a frame pass with no key. */
    static void press(int... keyCodes)
    {
        // One frame per key, so each press is seen on its own.
        for (int keyCode : keyCodes)
        {
            game.screen.keyPressed(keyCode);
            frame();
        }

        frame();
    }

    /** From the title screen, starts a new game on the field. */
    static void newGame()
    {
        press(FIRE);
    }

    /** Opens the menu on the field and moves to the given tab. */
    static void openTab(int tab)
    {
        press(SOFT_LEFT);

        for (int i = 0; i < tab; i++)
        {
            press(RIGHT);
        }
    }

    static Object field(Class type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static int intField(Class type, String name) throws Exception
    {
        return ((Number) field(type, name)).intValue();
    }

    /** The text of the open dialog's box, markup included, one line per wrapped line. */
    static String dialogText() throws Exception
    {
        // The first widget is the text box.
        Object[] widgets = (Object[]) field(GameMenu.class, "dialogWidgets");
        Field lines = Widget.class.getDeclaredField("lines");
        lines.setAccessible(true);
        StringBuilder text = new StringBuilder();

        for (Object line : (java.util.Vector) lines.get(widgets[0]))
        {
            text.append(line).append('\n');
        }

        return text.toString();
    }

    static int mapId() throws Exception
    {
        return intField(GameState.class, "mapId");
    }

    /** The first line shown by the open dialog's box. */
    static int topLine() throws Exception
    {
        return ((Widget) ((Object[]) field(GameMenu.class, "dialogWidgets"))[0]).getTopLine();
    }

    /** Lets frames pass until a plain message box has timed out. */
    static void dismiss()
    {
        for (int i = 0; i < 30; i++)
        {
            frame();
        }
    }

    static String message() throws Exception
    {
        return (String) field(GameState.class, "message");
    }

    /** The RGB of a screen pixel. */
    static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped, so results compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
