/*
 * Drives the game from the title screen through a new game, walking between maps, the menu tabs,
 * the service dialogs and the timing of key presses. Each test sends keys and frames through the
 * inherited helpers, then checks the static state of GameState and GameMenu, reading private
 * fields by reflection. talkTo is shared with SystemTest.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The start, the title, the field, walking, the menu tabs and talking. */
public class StartTest extends PhoneTest
{
    @Test
    public void newGameShowsTheFirstTownAndItsHotkeyBar() throws Exception
    {
        // One frame before newGame leaves the title screen up, so no player exists yet.
        frame();
        assertNull(GameState.player);
        newGame();
        assertNotNull(GameState.player);
        assertEquals(0, mapId());
        assertEquals(0, GameMenu.currentMap);
        assertEquals(2105392, pixel(88, 150));
    }

    @Test
    public void helpShowsTheFullScreenTextUntilAKey() throws Exception
    {
        // On the title screen, DOWN then FIRE picks the second entry, which opens dialog type 3;
        // any key then sets it back to -1 without starting a game.
        press(DOWN, FIRE);
        assertEquals(3, intField(GameMenu.class, "dialogType"));
        press(Canvas.KEY_NUM5);
        assertEquals(-1, intField(GameMenu.class, "dialogType"));
        assertNull(GameState.player);
    }

    @Test
    public void walkingChangesTheMapAndTheWorldMapListsEachRegion() throws Exception
    {
        newGame();
        // Each step right moves to the next map id. The region number differs from the map id: map
        // 1 belongs to region 11.
        press(RIGHT);
        assertEquals(1, mapId());
        press(RIGHT);
        assertEquals(2, mapId());
        press(LEFT);
        assertEquals(1, mapId());
        assertEquals(11, GameMenu.currentMap);
        openTab(4);
        // After visiting maps 0, 1 and 2, the world map tab lists three regions, by region number
        // (0, 9, 11) rather than by map id.
        assertEquals(3, intField(GameMenu.class, "mapCount"));
        byte[] list = (byte[]) field(GameMenu.class, "mapList");
        assertArrayEquals(new byte[] { 0, 9, 11}, new byte[] { list[0], list[1], list[2]});
    }

    @Test
    public void menuTabsCycleBothWaysAndCloseWithBackOrZero() throws Exception
    {
        newGame();
        press(SOFT_LEFT);
        assertTrue(GameState.menuVisible);
        // Tabs wrap both ways: LEFT from tab 0 gives 6 and RIGHT from 6 gives 0, so seven RIGHT
        // presses make a full cycle.
        press(LEFT);
        assertEquals(6, intField(GameMenu.class, "tabIndex"));
        press(RIGHT);
        assertEquals(0, intField(GameMenu.class, "tabIndex"));

        for (int i = 0; i < 7; i++)
        {
            press(RIGHT);
        }

        assertEquals(0, intField(GameMenu.class, "tabIndex"));
        press(SOFT_RIGHT);
        assertFalse(GameState.menuVisible);
        // Opening, moving to tab 1 and closing with KEY_NUM0 leaves tabIndex at 0, so closing
        // resets the tab.
        press(SOFT_LEFT, RIGHT, Canvas.KEY_NUM0);
        assertFalse(GameState.menuVisible);
        assertEquals(0, intField(GameMenu.class, "tabIndex"));
    }

    /** Talks to service i (0 shop, 1 pet keeper, 2 teleporter, 3 community guide) to the end. */
    static void talkTo(int service)
    {
        // The DOWN presses move from wherever the service cursor was last left.
        // eachServiceTalksThenOpensItsScreen relies on this: after the shop, each talkTo(1)
        // reaches the next service.
        for (int i = 0; i < service; i++)
        {
            press(DOWN);
        }

        press(FIRE);

        // The cap of ten presses keeps the loop finite if the dialog never closes.
        for (int i = 0; i < 10 && GameState.dialogVisible; i++)
        {
            press(FIRE);
        }
    }

    @Test
    public void eachServiceTalksThenOpensItsScreen() throws Exception
    {
        newGame();
        // The first FIRE opens the list of services; talkTo(0) then chooses its first entry.
        press(FIRE);
        assertTrue(GameState.dialogVisible);
        assertEquals("\u5546\u4eba", ((String[]) field(GameMenu.class, "dialogLabels"))[0]);
        talkTo(0);
        assertTrue(GameMenu.tradeOpen);
        assertTrue((Boolean) field(GameMenu.class, "shopOpen"));
        press(SOFT_RIGHT);
        assertFalse(GameMenu.tradeOpen);

        talkTo(1);
        assertTrue((Boolean) field(GameMenu.class, "petStorageOpen"));
        press(SOFT_RIGHT);

        talkTo(1);
        assertTrue(GameMenu.mapTeleportEnabled);
        press(SOFT_RIGHT);
        assertFalse(GameMenu.mapTeleportEnabled);

        talkTo(1);
        assertTrue(GameState.communityRequested);
        assertNotNull(field(GameState.class, "message"));
    }

    @Test
    public void aKeyIsReadableForExactlyOneFrame() throws Exception
    {
        // The press is latched: GameState.keyPressed sees it only after the next frame, and the
        // frame after that clears it.
        game.screen.keyPressed(game.screen.getKeyCode(Canvas.UP));
        assertFalse(GameState.keyPressed(16388));
        frame();
        assertTrue(GameState.keyPressed(16384));
        assertTrue(GameState.keyPressed(16388));
        assertFalse(GameState.keyPressed(33024));
        frame();
        assertFalse(GameState.keyPressed(16388));
    }
}
