/**
 * The player: level, stats, bag, equipment, skills and quests.
 */
public final class PlayerData
{
    /**
     * Per skill, the energy cost is costBase + costStep * level.
     */
    private static int[] skillCostBase = new int[] { 5, 8, 12, 10, 15, 14, 20, 18, 30};
    /**
     * For example, skill 2 at level 3 costs 12 + 2 * 3 = 18 energy.
     */
    private static int[] skillCostStep = new int[] { 1, 1, 2, 1, 2, 2, 3, 2, 4};
    /**
     * Per skill, the cooldown in seconds at level 0; every two levels take a second off.
     */
    private static int[] skillCooldownBase = new int[] { 6, 12, 8, 15, 20, 7, 10, 9, 30};
    /**
     * Indexed by ItemInfo effect id: { hp, energy, gold, stat points } the player gets. Effect 9
     * (pet food) acts on the pet and gives the player nothing.
     */
    private static int[][] effectValues = new int[][] { { 50, 0, 0, 0}, { 150, 0, 0, 0}, { 400, 0, 0, 0}, { 0, 30, 0, 0}, { 0, 60, 0, 0}, { 0, 120, 0, 0}, { 100, 50, 0, 0}, { 0, 0, 200, 0}, { 0, 0, 0, 1}, { 0, 0, 0, 0}};
    public int level;
    public int hp;
    public int energy;
    public int gold;
    public int stamina;
    public int strength;
    public int agility;
    public int staminaBonus;
    public int strengthBonus;
    public int agilityBonus;
    public int statPoints;
    public int skillPoints;
    public int[] skillLevels = new int[9];
    public SkillInfo[] skills = new SkillInfo[9];
    public MonsterInfo[] quests;
    public int questCount;
    private int attackBonus;
    private int defenseBonus;
    private int hpBonus;
    private int critRateBonus;
    private int critDamageBonus;
    private ItemInfo[] bag = new ItemInfo[ItemData.bagSize];
    private ItemInfo[] equipped = new ItemInfo[4];
    private AnimatedSprite sprite;

    /**
     * A new game's player at level 5 with points to spend, a starter weapon, a filled bag and the
     * opening quests.
     */
    public PlayerData()
    {
        level = 5;
        gold = 500;
        stamina = 5;
        strength = 6;
        agility = 4;
        statPoints = 5;
        skillPoints = 3;

        for (int i = 0; i < 9; i++)
        {
            // The cooldown is converted from seconds to milliseconds, so 6 becomes 6000.
            skills[i] = new SkillInfo(60 + i, skillCooldownBase[i] * 1000L);
        }

        // The starter weapon (code 1000, attack +2) is worn directly and takes no bag slot.
        equipped[0] = ItemInfo.create(1, 0);
        addToBag(0, 0, 11, 5);
        addToBag(1, 0, 14, 3);
        addToBag(2, 0, 1, 2);
        addToBag(3, 0, 16, 2);
        // Bag slots 4 and 5 hold equipment, which have no effect id and cannot go through useItem.
        addToBag(4, 1, 11, 1);
        addToBag(5, 2, 2, 1);
        addToBag(6, 0, 17, 3);
        // An egg's count is the level of the pet it hatches.
        addToBag(7, 0, 22, 1);
        // An egg stack of 3 hatches a level 3 pet.
        addToBag(8, 0, 23, 3);
        questCount = 6;
        quests = new MonsterInfo[questCount];

        for (int i = 0; i < questCount; i++)
        {
            quests[i] = new MonsterInfo(i);
        }

        // Bonuses must be in place before hp and energy are filled, so the maximums include
        // equipment and the pet.
        recalcStats();
        hp = getMaxHp();
        energy = getMaxEnergy();
    }

    private void addToBag(int slot, int type, int id, int count)
    {
        bag[slot] = ItemInfo.create(type, id);
        bag[slot].setCount(count);
    }

    /**
     * Null for an empty slot or a slot outside the bag.
     */
    public ItemInfo getBagItem(int slot)
    {
        // This range check is what lets clearHotkey pass any stored index.
        return slot < 0 || slot >= ItemData.bagSize ? null : bag[slot];
    }

    /**
     * Slots 0..3: weapon, armour, helmet, accessory (item types 1..4).
     */
    public ItemInfo getEquipped(int slot)
    {
        // No range check, so slot must be 0..3.
        return equipped[slot];
    }

    /**
     * 0..3 are the equipment slots, n >= 4 is bag slot n - 4.
     */
    public ItemInfo getSlotItem(int n)
    {
        // n must not be negative, since values below 4 index equipped directly.
        return n < 4 ? equipped[n] : getBagItem(n - 4);
    }

    public void putInBag(ItemInfo item, int slot)
    {
        bag[slot] = item;
    }

    /**
     * Moves the bag item into the equipment slot, leaving the bag slot empty for the piece it
     * replaces.
     */
    public void equipFromBag(int bagSlot, int equipSlot)
    {
        ItemInfo item = bag[bagSlot];

        // The item is read before removal. Removal clears its hotkey, because equipment cannot be
        // used from a hotkey.
        removeBagItem(bagSlot);
        // Any piece already in this slot is overwritten, so the caller must move it out first.
        equipped[equipSlot] = item;
        recalcStats();
    }

    /**
     * Empties the slot and drops the hotkey its item held.
     */
    public void removeBagItem(int slot)
    {
        if (bag[slot] != null)
        {
            // The hotkey is dropped before the slot empties, so no hotkey is left pointing at an
            // empty slot.
            ItemData.clearItemHotkey(bag[slot]);
            bag[slot] = null;
        }
    }

    /**
     * Item hotkeys follow their items to the new slots.
     */
    public void swapItems(int a, int b)
    {
        ItemInfo item = bag[a];

        bag[a] = bag[b];
        bag[b] = item;

        if (bag[a] != null && bag[a].hotkeySlot > -1)
        {
            // hotkeys[k][1] stores a bag slot, so it must follow the item after the swap.
            ItemData.hotkeys[bag[a].hotkeySlot][1] = a;
        }

        if (bag[b] != null && bag[b].hotkeySlot > -1)
        {
            ItemData.hotkeys[bag[b].hotkeySlot][1] = b;
        }
    }

    /**
     * Applies the goods' effect (HP and energy capped at their maximums), takes one from the
     * stack and starts the shared item cooldown. The cooldown is not checked here.
     */
    public void useItem(int slot)
    {
        ItemInfo item = bag[slot];

        if (item == null)
        {
            return;
        }

        // The slot must hold goods with an effect of 0..9. An egg or equipment gives -1, and this
        // index would throw.
        int[] values = effectValues[item.getEffectId()];

        hp = Math.min(hp + values[0], getMaxHp());
        energy = Math.min(energy + values[1], getMaxEnergy());
        gold += values[2];
        statPoints += values[3];
        item.setCount(item.getCount() - 1);

        if (item.getCount() < 1)
        {
            // A stack used down to zero frees the slot and its hotkey.
            removeBagItem(slot);
        }

        ItemInfo.cooldownReady = false;
        ItemInfo.cooldownLeft = 3000L;
        ItemInfo.cooldownTotal = 3000L;
    }

    /**
     * Goods fill stacks of the same item up to 99, then empty slots; each equipment piece takes a
     * slot. Returns false, changing nothing, when not all of them fit.
     */
    public boolean buyItem(int type, int id, int count)
    {
        boolean equipment = ItemInfo.isEquipmentType(type);
        int room = 0;

        for (int i = 0; i < ItemData.bagSize; i++)
        {
            if (bag[i] == null)
            {
                // An empty slot takes one equipment piece or a stack of 99 goods.
                room += equipment ? 1 : 99;
            }
            else if (!equipment && bag[i].getType() == type && bag[i].getId() == id)
            {
                // Partial stacks of the same goods add their free space. Equipment never stacks.
                room += 99 - bag[i].getCount();
            }
        }

        // Room is counted before anything changes, so a purchase is all or nothing.
        if (room < count)
        {
            return false;
        }

        if (!equipment)
        {
            // Existing stacks fill first, in slot order.
            for (int i = 0; i < ItemData.bagSize && count > 0; i++)
            {
                if (bag[i] != null && bag[i].getType() == type && bag[i].getId() == id)
                {
                    int added = Math.min(99 - bag[i].getCount(), count);

                    bag[i].setCount(bag[i].getCount() + added);
                    count -= added;
                }
            }
        }

        for (int i = 0; i < ItemData.bagSize && count > 0; i++)
        {
            if (bag[i] == null)
            {
                // For example, 150 goods with no existing stack fill one slot with 99 and the next
                // with 51.
                int added = equipment ? 1 : Math.min(99, count);

                addToBag(i, type, id, added);
                count -= added;
            }
        }

        return true;
    }

    public void spendGold(int amount)
    {
        gold -= amount;
    }

    public void addGold(int amount)
    {
        gold += amount;
    }

    /**
     * Sums the equipment attributes and the active pet's unlocked bonus tiers (ranks 3, 5, 7, 9)
     * into the bonuses, then caps HP and energy at their new maximums.
     */
    public void recalcStats()
    {
        staminaBonus = 0;
        strengthBonus = 0;
        agilityBonus = 0;
        attackBonus = 0;
        defenseBonus = 0;
        hpBonus = 0;
        critRateBonus = 0;
        critDamageBonus = 0;

        for (int i = 0; i < 4; i++)
        {
            if (equipped[i] != null)
            {
                for (int j = 0; j < equipped[i].getAttributeCount(); j++)
                {
                    addBonus(equipped[i].getAttributeType(j), equipped[i].getAttributeValue(j));
                }
            }
        }

        PetManager pet = PetManager.getActivePet();

        // The loop stops at the first locked tier. Rank 5 unlocks tiers 0 and 1 (needing ranks 3
        // and 5), but not tier 2 (needing 7).
        for (int i = 0; pet != null && i < 4 && pet.rank >= (i << 1) + 3; i++)
        {
            int[] bonus = pet.getBonus(i);

            addBonus(bonus[0], bonus[1]);
        }

        // HP and energy are only capped here, never raised, so losing a bonus can cut current hp.
        hp = Math.min(hp, getMaxHp());
        energy = Math.min(energy, getMaxEnergy());
    }

    /**
     * Attribute codes as in GameMenu.attributeLabel; codes with no player stat are ignored.
     */
    private void addBonus(int code, int value)
    {
        switch (code)
        {
            case 1:
            case 16:
                attackBonus += value;
                break;

            case 2:
            case 17:
                defenseBonus += value;
                break;

            case 3:
                staminaBonus += value;
                break;

            case 4:
                strengthBonus += value;
                break;

            case 5:
                agilityBonus += value;
                break;

            case 6:
            case 13:
                hpBonus += value;
                break;

            case 7:
                critRateBonus += value;
                break;

            case 8:
                critDamageBonus += value;
                break;

            default:
                break;
        }
    }

    public int getMaxHp()
    {
        // For example, the new-game player at level 5 with stamina 5 and no HP bonus has 100 + 100
        // + 50 = 250.
        return 100 + level * 20 + (stamina + staminaBonus) * 10 + hpBonus;
    }

    public int getMaxEnergy()
    {
        return 50 + level * 5 + (agility + agilityBonus) * 2;
    }

    public int getAttack()
    {
        // For example, level 5 and strength 6 with the starter weapon give 10 + 12 + 2 = 24.
        return level * 2 + (strength + strengthBonus) * 2 + attackBonus;
    }

    public int getDefense()
    {
        return level + stamina + staminaBonus + defenseBonus;
    }

    /**
     * Percent.
     */
    public int getCritRate()
    {
        // Integer division: each full 5 agility adds 1 percent, so agility 4 adds nothing.
        return 5 + (agility + agilityBonus) / 5 + critRateBonus;
    }

    /**
     * Percent of normal damage.
     */
    public int getCritDamage()
    {
        return 150 + critDamageBonus;
    }

    /**
     * Energy cost of skill i at its current level.
     */
    public int getSkillCost(int skill)
    {
        return skillCostBase[skill] + skillCostStep[skill] * skillLevels[skill];
    }

    /**
     * Cooldown of skill i in seconds at its current level.
     */
    public int getSkillCooldown(int skill)
    {
        // Integer division: level 3 takes 1 second off, so skill 0 drops from 6 to 5.
        return skillCooldownBase[skill] - skillLevels[skill] / 2;
    }

    /**
     * Clears hotkey slot, and the slot number held by the bag item it was bound to.
     */
    public void clearHotkey(int slot)
    {
        // The stored index is read before it is cleared. For skill hotkeys it is a skill number,
        // hence the kind check below.
        ItemInfo item = getBagItem(ItemData.hotkeys[slot][1]);

        // The item is unbound only if it still points back at this hotkey.
        if (ItemData.hotkeys[slot][0] == 2 && item != null && item.hotkeySlot == slot)
        {
            item.hotkeySlot = -1;
        }

        ItemData.hotkeys[slot][0] = 0;
        ItemData.hotkeys[slot][1] = 0;
    }

    public AnimatedSprite getSprite()
    {
        if (sprite == null)
        {
            // Loaded on first use and then reused.
            sprite = new AnimatedSprite("/player.spr");
        }

        return sprite;
    }
}
