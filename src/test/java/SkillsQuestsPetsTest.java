/*
 * Drives the skills tab, the quest tab, the pet tab and pet storage through key presses, and
 * checks the player's skill levels and points, hotkeys, PetManager's slots and attack and crit
 * bonuses. GameMenu's selectedIndex, subState and firstVisibleQuest are read by reflection to
 * follow the cursor and the open page. Some cases are set up by writing fields directly, such as
 * strength, skill levels, pet rank or hatched slots, before the keys are pressed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The skills tab, the quest tab, the pet tab and pet storage. */
public class SkillsQuestsPetsTest extends PhoneTest
{
    static int selected() throws Exception
    {
        return intField(GameMenu.class, "selectedIndex");
    }

    static int subState() throws Exception
    {
        return intField(GameMenu.class, "subState");
    }

    @Test
    public void skillsAreLearntAndTrainedOnlyWhileTheRequirementsHold() throws Exception
    {
        newGame();
        openTab(2);
        // LEFT from skill 0 wraps to 2, and DOWNs stay on 2.
        press(DOWN, LEFT);
        assertEquals(2, selected());
        press(DOWN, DOWN, DOWN);
        assertEquals(2, selected());
        // Skill 2's requirements are not met, so it stays at level 0 and the 3 points are kept.
        press(FIRE, FIRE);
        assertEquals(0, GameState.player.skillLevels[2]);
        assertEquals(3, GameState.player.skillPoints);
        press(SOFT_RIGHT, RIGHT, FIRE, FIRE);
        assertEquals(0, selected());
        assertEquals(1, GameState.player.skillLevels[0]);
        assertEquals(2, GameState.player.skillPoints);
        press(FIRE, FIRE);
        assertEquals(2, GameState.player.skillLevels[0]);
        // The third try fails even with a point left, because the requirement no longer holds at
        // level 2.
        press(FIRE, FIRE);
        assertEquals(2, GameState.player.skillLevels[0]);
        assertEquals(1, GameState.player.skillPoints);
    }

    @Test
    public void theSkillCapIsTen() throws Exception
    {
        newGame();
        // Strength 99 rules out the requirement, so only the cap stops level 10 going higher.
        GameState.player.strength = 99;
        GameState.player.skillLevels[0] = 9;
        openTab(2);
        press(DOWN, FIRE, FIRE);
        assertEquals(10, GameState.player.skillLevels[0]);
        press(FIRE, FIRE);
        assertEquals(10, GameState.player.skillLevels[0]);
    }

    @Test
    public void aSkillDescriptionScrollsAndALearntSkillTakesAHotkey() throws Exception
    {
        newGame();
        GameState.player.skillLevels[4] = 1;
        openTab(2);
        // Skill 4 is learnt, so its description (subState 2) runs past three lines and DOWN
        // scrolls its box by one.
        press(DOWN, DOWN, RIGHT, FIRE, DOWN, FIRE);
        assertEquals(2, subState());
        assertTrue(dialogText().split("\n").length > 3);
        press(DOWN);
        assertEquals(1, topLine());
        // The skill goes to hotkey 1 as {1, 4}: kind 1, skill 4.
        press(SOFT_RIGHT, FIRE, FIRE, RIGHT, FIRE);
        assertArrayEquals(new int[] { 1, 4}, ItemData.hotkeys[1]);
    }

    @Test
    public void questsScrollAndShowTheirDescriptionAndRewards() throws Exception
    {
        newGame();
        openTab(3);
        // The list scrolls only when the cursor leaves the rows shown: at quest 5 the first row is
        // 2, and going up to 1 drags it to 1.
        press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(5, selected());
        assertEquals(2, intField(GameMenu.class, "firstVisibleQuest"));
        press(UP, UP, UP, UP);
        assertEquals(1, selected());
        assertEquals(1, intField(GameMenu.class, "firstVisibleQuest"));
        press(DOWN, FIRE);
        assertEquals(2, subState());
        assertTrue(dialogText().split("\n").length > 4);
        press(DOWN);
        assertEquals(1, topLine());
        // FIRE on the description goes on to the rewards page (subState 6), and RIGHT pages
        // through the rewards.
        press(FIRE);
        assertEquals(6, subState());
        assertTrue(dialogText(), dialogText().contains(ItemInfo.nameOf(1, 7)));
        press(RIGHT, RIGHT);
        assertTrue(dialogText(), dialogText().contains(ItemInfo.nameOf(0, 17)));
    }

    @Test
    public void eggsHatchInPetStorageAndNothingElseGoesIn() throws Exception
    {
        newGame();
        // talkTo(1) opens pet storage; the first item offered is refused with texts[2].
        StartTest.talkTo(1);
        press(RIGHT, DOWN, FIRE);
        assertEquals(GameState.texts[2], message());
        dismiss();
        // The egg in slot 7 hatches into pet slot 2 at level 1 and leaves the bag.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE);
        assertNull(GameState.player.getBagItem(7));
        assertEquals(1, PetManager.getPet(2).level);
        dismiss();

        // Hatching into every later slot leaves findFreeSlot at −1, so the egg in slot 8 is
        // refused with texts[0] and stays.
        for (int slot = 3; slot < PetManager.slotCount; slot++)
        {
            PetManager.hatch(slot, 1, 21);
        }

        assertEquals(-1, PetManager.findFreeSlot());
        press(DOWN, RIGHT, FIRE, FIRE);
        assertEquals(GameState.texts[0], message());
        assertNotNull(GameState.player.getBagItem(8));
    }

    @Test
    public void aStoredPetBecomesActiveOrIsReleased() throws Exception
    {
        newGame();
        PetManager fox = PetManager.getActivePet();
        PetManager turtle = PetManager.getPet(1);
        int attack = GameState.player.getAttack();
        StartTest.talkTo(1);
        // Making stored pet 1 active swaps it with the old active pet, and attack drops by 5 + 2 ×
        // 2.
        press(DOWN, FIRE, FIRE);
        assertSame(turtle, PetManager.getActivePet());
        assertSame(fox, PetManager.getPet(1));
        assertEquals(attack - 5 - 2 * 2, GameState.player.getAttack());
        // Releasing the stored pet empties slot 1 and leaves the active pet as it was.
        press(FIRE, DOWN, FIRE);
        assertNull(PetManager.getPet(1));
        assertSame(turtle, PetManager.getActivePet());
    }

    @Test
    public void petBonusTiersCountByRank() throws Exception
    {
        newGame();
        int attack = GameState.player.getAttack();
        // Rank is written directly, and the test calls recalcStats before reading the getters.
        // Rank 2 gives the same drop as the swap above, while rank 9 leaves attack unchanged and
        // adds 10 to a crit damage of 150.
        PetManager.getActivePet().rank = 2;
        GameState.player.recalcStats();
        assertEquals(attack - 5 - 2 * 2, GameState.player.getAttack());
        PetManager.getActivePet().rank = 9;
        GameState.player.recalcStats();
        assertEquals(attack, GameState.player.getAttack());
        assertEquals(150 + 10, GameState.player.getCritDamage());
        openTab(5);
        // With rank 9 both points on the pet tab show the same colour; after rank 5 and one frame
        // the lower one changes, so the tab is redrawn from the current rank every frame.
        assertEquals(2815974, pixel(150, 135));
        assertEquals(2815974, pixel(150, 167));
        PetManager.getActivePet().rank = 5;
        frame();
        assertEquals(10522490, pixel(150, 167));
    }
}
