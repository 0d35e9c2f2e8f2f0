/*
 * Drives the game through PhoneTest's key presses and frames, then checks the player's stats, bag,
 * equipment, hotkeys and shop gold through PlayerData, ItemInfo and ItemData, plus private
 * GameMenu and GameState fields read by reflection. PhoneTest restores all static state before
 * each test, so a test may write player fields such as hp, gold or level directly to set up a
 * case. openBag and openGoods leave the cursor at a known place, and each later key sequence
 * counts its moves from there.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Stats, the bag, equipment, hotkeys and the shop. */
public class ItemsTest extends PhoneTest
{
    /**
     * Reads GameState.player on each call, so it always gives the object held at that moment.
     */
    static PlayerData player()
    {
        return GameState.player;
    }

    /** New game, menu open on the bag with slot 0 selected. */
    static void openBag()
    {
        // The DOWN moves the cursor from the tab row into the bag grid, onto slot 0.
        newGame();
        openTab(1);
        press(DOWN);
    }

    @Test
    public void statPointsCommitOnYesAndComeBackOnNo() throws Exception
    {
        newGame();
        int attack = player().getAttack();
        int maxHp = player().getMaxHp();
        openTab(0);
        // Three RIGHTs, two on the first stat row and one on the second, show up in pendingCounts
        // as {2, 1, 0}, and those 3 points are already gone from statPoints.
        press(DOWN, RIGHT, RIGHT, DOWN, RIGHT);
        assertEquals(2, player().statPoints);
        assertArrayEquals(new int[] { 2, 1, 0}, (int[]) field(GameMenu.class, "pendingCounts"));
        // Confirming commits the pending points; the checks show the committed points adding 2 to
        // attack and 20 to max HP.
        press(FIRE, FIRE);
        assertEquals(7, player().stamina);
        assertEquals(7, player().strength);
        assertEquals(attack + 2, player().getAttack());
        assertEquals(maxHp + 20, player().getMaxHp());

        // A point made pending and then answered No leaves stamina at 7 and gives the point back
        // to statPoints.
        press(DOWN, RIGHT, RIGHT, FIRE, LEFT, FIRE);
        assertEquals(7, player().stamina);
        assertEquals(2, player().statPoints);
        // Leaving with SOFT_RIGHT while a point is pending also returns it and clears its pending
        // count.
        press(DOWN, RIGHT, SOFT_RIGHT);
        assertEquals(2, player().statPoints);
        assertEquals(0, ((int[]) field(GameMenu.class, "pendingCounts"))[0]);
    }

    @Test
    public void bagScrollsAndShowsEquipmentDetails() throws Exception
    {
        openBag();
        // The detail box for slot 0 opens with the centring code, so Widget draws its first line
        // centred.
        assertTrue(dialogText().startsWith("`sH"));
        // Slot 4 holds an equipment piece whose text carries a 10 and a right-aligned +18 behind
        // the `sR code.
        press(RIGHT, RIGHT, RIGHT, RIGHT);
        String text = dialogText();
        assertTrue(text, text.contains("\u7b49\u7ea7:10"));
        assertTrue(text, text.contains("\u653b\u51fb`sR+18"));
        // From slot 4, four DOWNs reach 36, so a row is 8 slots (4 + 4 × 8); one more DOWN wraps
        // back to 4 in the same column.
        press(DOWN, DOWN, DOWN, DOWN);
        assertEquals(36, intField(GameMenu.class, "selectedIndex"));
        press(DOWN);
        assertEquals(4, intField(GameMenu.class, "selectedIndex"));
    }

    @Test
    public void usingPotionsHealsAndEmptiesTheLastOne() throws Exception
    {
        openBag();
        player().hp = 10;
        // Using the potion takes hp from 10 to 60 and the stack from 5 to 4, and starts the item
        // cooldown.
        press(FIRE, FIRE);
        assertEquals(60, player().hp);
        assertEquals(4, player().getBagItem(0).getCount());
        assertFalse(ItemInfo.cooldownReady);
        // With a count of 1, using the potion leaves the slot null rather than holding a count of
        // 0.
        player().getBagItem(0).setCount(1);
        press(FIRE, FIRE);
        assertNull(player().getBagItem(0));
    }

    @Test
    public void equippingSwapsTheWornPieceAndChecksTheLevel() throws Exception
    {
        openBag();
        // Below level 10 the piece is refused with texts[1] and stays in slot 4.
        press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE);
        assertEquals(GameState.texts[1], message());
        assertEquals(11, player().getBagItem(4).getId());
        dismiss();

        player().level = 10;
        int attack = player().getAttack();
        // At level 10 the swap puts the piece in equipment slot 0 and the piece worn before (id 0)
        // back in bag slot 4, for a net attack gain of 16.
        press(FIRE, FIRE);
        assertEquals(11, player().getEquipped(0).getId());
        assertEquals(0, player().getBagItem(4).getId());
        assertEquals(attack + 16, player().getAttack());
    }

    @Test
    public void droppingEmptiesASlotAndZeroMovesAnItem() throws Exception
    {
        openBag();
        // The fourth entry of the item's action list drops it and empties slot 0.
        press(FIRE, DOWN, DOWN, DOWN, FIRE);
        assertNull(player().getBagItem(0));
        dismiss();
        ItemInfo energy = player().getBagItem(1);
        ItemInfo goldBag = player().getBagItem(2);
        // KEY_NUM0 picks up slot 1, RIGHT moves to slot 2 and FIRE places it; assertSame shows the
        // two ItemInfo objects swapped, not copied.
        press(RIGHT, Canvas.KEY_NUM0, RIGHT, FIRE);
        assertSame(goldBag, player().getBagItem(1));
        assertSame(energy, player().getBagItem(2));
    }

    @Test
    public void aHotkeyedPotionIsUsedFromTheFieldAndCoolsDown() throws Exception
    {
        openBag();
        // A hotkey entry is {kind, index}: kind 2 with bag slot 0 here, while other checks show 1
        // for a skill and 0 for an empty key.
        press(FIRE, DOWN, FIRE, FIRE);
        assertArrayEquals(new int[] { 2, 0}, ItemData.hotkeys[0]);
        dismiss();
        press(SOFT_RIGHT, SOFT_RIGHT);
        assertFalse(GameState.menuVisible);
        player().hp = 10;
        // KEY_NUM1 fires hotkey 0 on the field. The second press falls inside the cooldown, and
        // the drop in cooldownLeft shows the timer running between frames.
        press(Canvas.KEY_NUM1);
        assertEquals(60, player().hp);
        assertEquals(4, player().getBagItem(0).getCount());
        long left = ItemInfo.cooldownLeft;
        press(Canvas.KEY_NUM1);
        assertEquals(60, player().hp);
        assertTrue(ItemInfo.cooldownLeft < left);

        // Fifty frames are enough for the cooldown to finish.
        for (int i = 0; i < 50; i++)
        {
            frame();
        }

        assertTrue(ItemInfo.cooldownReady);
    }

    /** New game, the shop open on the goods category with its first item (HP potion) chosen. */
    static void openGoods()
    {
        newGame();
        StartTest.talkTo(0);
        // talkTo(0) opens the shop; this key sequence reaches the goods category with its first
        // item chosen.
        press(DOWN, RIGHT, RIGHT, RIGHT, DOWN);
    }

    @Test
    public void buyingChecksGoldAndBagRoom() throws Exception
    {
        openGoods();
        int price = ItemInfo.priceOf(11);
        // Two RIGHTs raise the quantity to 3: gold falls by 3 × price and the stack in slot 0
        // grows from 5 to 8.
        press(FIRE, RIGHT, RIGHT, FIRE);
        assertEquals(500 - 3 * price, player().gold);
        assertEquals(8, player().getBagItem(0).getCount());
        dismiss();

        // Gold for one item but a quantity of 2 gives texts[12] and changes nothing.
        player().gold = price;
        press(FIRE, RIGHT, FIRE);
        assertEquals(GameState.texts[12], message());
        assertEquals(8, player().getBagItem(0).getCount());
        dismiss();
        press(SOFT_RIGHT);

        player().gold = 500;
        player().getBagItem(0).setCount(99);

        // Slot 0 at 99 and slots 9 up filled leave no room to stack or store, so the purchase
        // gives texts[11] and no gold is taken.
        for (int i = 9; i < ItemData.bagSize; i++)
        {
            player().putInBag(ItemInfo.create(1, 1), i);
        }

        press(FIRE, FIRE);
        assertEquals(GameState.texts[11], message());
        assertEquals(500, player().gold);
    }

    @Test
    public void sellingPaysAndFreesTheSlotButNotForEggs() throws Exception
    {
        newGame();
        StartTest.talkTo(0);
        // Selling 2 from slot 0 takes the stack from 5 to 3 and pays 2 × the sell price, read
        // after the sale from the same item.
        press(RIGHT, DOWN, FIRE, FIRE, RIGHT, FIRE);
        assertEquals(3, player().getBagItem(0).getCount());
        assertEquals(500 + 2 * ItemData.getSellPrice(player().getBagItem(0)), player().gold);
        dismiss();

        press(RIGHT, RIGHT, FIRE, FIRE, RIGHT, FIRE);
        assertNull(player().getBagItem(2));
        // The totals show a potion sells for 5, and selling all of slot 2 added 2 and emptied the
        // slot.
        assertEquals(500 + 2 * 5 + 2, player().gold);
        dismiss();

        // Slot 7 holds an egg: the sale is refused with a message and the egg stays.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE);
        assertEquals("\u6b64\u7269\u54c1\u65e0\u6cd5\u4ea4\u6613", message());
        assertNotNull(player().getBagItem(7));
    }

    @Test
    public void goodsStackTo99ThenTakeANewSlot() throws Exception
    {
        newGame();
        // 5 held + 100 bought = 105, so slot 0 fills to 99 and the other 6 go to slot 9, the first
        // empty slot.
        assertTrue(player().buyItem(0, 11, 100));
        assertEquals(99, player().getBagItem(0).getCount());
        assertEquals(6, player().getBagItem(9).getCount());
        // Kind 1 items do not stack: each of the 2 takes its own slot, 10 and 11.
        assertTrue(player().buyItem(1, 1, 2));
        assertEquals(1, player().getBagItem(10).getCount());
        assertEquals(1, player().getBagItem(11).getCount());
    }

    @Test
    public void hotkeysFollowSwappedItemsAndGoWithRemovedOnes() throws Exception
    {
        openBag();
        press(FIRE, DOWN, FIRE, FIRE);
        dismiss();
        // Moving the hotkeyed item from slot 0 to slot 2 updates the hotkey to {2, 2}, and the
        // item keeps hotkeySlot 0; dropping it then clears the key's kind to 0.
        press(Canvas.KEY_NUM0, RIGHT, RIGHT, FIRE);
        assertArrayEquals(new int[] { 2, 2}, ItemData.hotkeys[0]);
        assertEquals(0, player().getBagItem(2).hotkeySlot);
        press(FIRE, DOWN, DOWN, DOWN, FIRE);
        assertNull(player().getBagItem(2));
        assertEquals(0, ItemData.hotkeys[0][0]);
    }

    @Test
    public void equipmentAttributesAddUpInTheBonuses() throws Exception
    {
        newGame();
        int agility = player().agilityBonus;
        int critRate = player().getCritRate();
        player().putInBag(ItemInfo.create(1, 31), 10);
        player().equipFromBag(10, 0);
        player().putInBag(ItemInfo.create(3, 8), 10);
        player().equipFromBag(10, 2);
        assertEquals(agility + 5 + 1, player().agilityBonus);
        // Crit rate gains 2 directly, plus a change in floor((4 + agility bonus) / 5) from the 6
        // added agility; with a starting bonus of 0 that is 2 + 10/5 − 4/5 = 4.
        assertEquals(critRate + 2 + (4 + agility + 6) / 5 - (4 + agility) / 5, player().getCritRate());
    }
}
