/*
 * Covers saving to two slots backed by record stores, switching music on and off, equip effects,
 * exiting to the title, the teleporter, and the community page question. The tests steer the menus
 * with key presses and then check GameState and GameMenu, plus the bytes actually stored in the
 * record store.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Saving, music, exit, teleport and the community page. */
public class SystemTest extends PhoneTest
{
    static int[] slotLevels() throws Exception
    {
        // A copy, so that a snapshot cannot change when savingFillsEachSlotAndTheRecordStores
        // later overwrites saveSlotLevels in place.
        return GameState.saveSlotLevels.clone();
    }

    @Test
    public void savingFillsEachSlotAndTheRecordStores() throws Exception
    {
        newGame();
        openTab(6);
        press(DOWN, FIRE);
        // Both slots start empty, marked by -1.
        assertArrayEquals(new int[] { -1, -1}, slotLevels());
        press(FIRE, FIRE);
        assertEquals(GameState.texts[16], message());
        press(FIRE);
        // Slot 1 was saved at level 5, so raising the level to 7 afterwards leaves it at 5; only
        // slot 2, saved after DOWN, records 7.
        GameState.player.level = 7;
        press(FIRE);
        assertArrayEquals(new int[] { 5, -1}, slotLevels());
        press(DOWN, FIRE, FIRE, FIRE);
        assertArrayEquals(new int[] { 5, 7}, slotLevels());

        String slot2 = null;
        // The second slot's store is found by the "_2_" in its name.
        for (String name : RecordStore.listRecordStores())
        {
            if (name.indexOf("_2_") >= 0)
            {
                slot2 = name;
            }
        }
        RecordStore store = RecordStore.openRecordStore(slot2, false);
        // Record 1 starts with four ints: level, hp, energy and then the value 500.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(7, in.readInt());
        assertEquals(GameState.player.hp, in.readInt());
        assertEquals(GameState.player.energy, in.readInt());
        assertEquals(500, in.readInt());
        // With the in-memory levels cleared, the next FIRE reloads them from the record stores and
        // shows {5, 7} again.
        GameState.saveSlotLevels[0] = -1;
        GameState.saveSlotLevels[1] = -1;
        press(FIRE);
        assertArrayEquals(new int[] { 5, 7}, slotLevels());
    }

    @Test
    public void musicTurnsOnAndOffAndEquipEffectsPlayOnlyWithMusic() throws Exception
    {
        newGame();
        openTab(1);
        // With music off, equipping leaves no effect playing.
        press(DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE);
        assertNull(field(GameState.class, "effect"));
        press(SOFT_RIGHT, SOFT_RIGHT);
        openTab(6);
        // The third entry of tab 6 controls music: SOFT_LEFT turns it on and creates the player,
        // and SOFT_RIGHT turns it off and drops it.
        press(DOWN, DOWN, FIRE, SOFT_LEFT);
        assertTrue(GameState.musicOn);
        assertNotNull(field(GameState.class, "music"));
        press(FIRE, SOFT_RIGHT);
        assertFalse(GameState.musicOn);
        assertNull(field(GameState.class, "music"));
        press(FIRE, SOFT_LEFT, SOFT_RIGHT, LEFT, LEFT, LEFT, LEFT, LEFT, DOWN, RIGHT, RIGHT, RIGHT, RIGHT);
        // Level 10 lets the final FIRE presses equip item 11 in slot 0, and with music on that
        // plays an effect.
        GameState.player.level = 10;
        press(FIRE, FIRE);
        assertEquals(11, GameState.player.getEquipped(0).getId());
        assertNotNull(field(GameState.class, "effect"));
    }

    @Test
    public void exitReturnsToTheTitleAndANewGameStartsClean() throws Exception
    {
        newGame();
        press(RIGHT);
        openTab(6);
        // Exit clears the player and hides the menu. The following new game starts at map 0 with
        // region 11 no longer visited, and the menu reopens at tab 0 with subState 0.
        press(DOWN, UP, DOWN, DOWN, DOWN, FIRE, FIRE);
        assertNull(GameState.player);
        assertFalse(GameState.menuVisible);
        newGame();
        assertEquals(0, mapId());
        assertFalse(GameMenu.visitedMaps[11]);
        press(SOFT_LEFT);
        assertEquals(0, intField(GameMenu.class, "tabIndex"));
        assertEquals(0, intField(GameMenu.class, "subState"));
    }

    @Test
    public void theTeleporterListsVisitedTeleportRegionsAndTravels() throws Exception
    {
        newGame();
        // Four steps right and one back mark region 12 as visited. The teleporter list then holds
        // four entries.
        press(RIGHT, RIGHT, RIGHT, RIGHT, LEFT);
        assertTrue(GameMenu.visitedMaps[12]);
        StartTest.talkTo(2);
        assertTrue(GameMenu.mapTeleportEnabled);
        assertEquals(4, intField(GameMenu.class, "mapCount"));
        byte[] list = (byte[]) field(GameMenu.class, "mapList");
        assertArrayEquals(new byte[] { 0, 9, 11, 13}, new byte[] { list[0], list[1], list[2], list[3]});
        // The first choice shows a message and keeps the list open. After it is dismissed, the
        // next choice, confirmed with a second FIRE, travels to region 11 (map 1) and closes the
        // teleporter.
        press(LEFT, FIRE);
        assertEquals("\u6211\u5c31\u5728\u8fd9\u91cc\uff01", message());
        dismiss();
        press(LEFT, FIRE, FIRE);
        assertFalse(GameMenu.mapTeleportEnabled);
        assertEquals(1, mapId());
        assertEquals(11, GameMenu.currentMap);

        // Backing out of a second visit with SOFT_RIGHT closes the teleporter without travelling.
        press(DOWN, DOWN, FIRE, FIRE, FIRE, FIRE, RIGHT, SOFT_RIGHT);
        assertFalse(GameMenu.mapTeleportEnabled);
        assertEquals(1, mapId());
    }

    @Test
    public void theCommunityQuestionOpensThePageOnlyOnYes() throws Exception
    {
        newGame();
        StartTest.talkTo(3);
        assertTrue(GameState.communityRequested);
        // SOFT_RIGHT answers no: no platform request is made and the request flag is cleared.
        press(SOFT_RIGHT);
        assertNull(lastPlatformRequest);
        assertFalse(GameState.communityRequested);
        // From the community entry, one DOWN wraps the cursor to the shop, which opens with no
        // message pending.
        StartTest.talkTo(1);
        assertNull(message());
        assertTrue(GameMenu.tradeOpen);
        press(SOFT_RIGHT);
        StartTest.talkTo(3);
        // FIRE answers yes, and only then is the community page requested from the platform.
        press(FIRE);
        assertEquals("http://localhost:8080/community/", lastPlatformRequest);
    }
}
