/**
 * One pet, and the static pet slots: slot 0 is the active pet, slots 1..7 are storage.
 */
public final class PetManager
{
    public static final int slotCount = 8;
    public static boolean activePetDead = false;
    /**
     * A null entry is an empty slot.
     */
    private static PetManager[] pets = new PetManager[slotCount];
    private static String[] kindNames = new String[] { "\u706b\u72d0", "\u5ca9\u9f9f", "\u98ce\u9e70"};
    /**
     * Per kind, { base, step } for hp, attack, defense, hit, dodge: a stat is base + step * level.
     */
    private static int[][] kindStats = new int[][] { { 80, 12, 12, 3, 4, 1, 10, 1, 5, 1}, { 120, 18, 6, 1, 10, 3, 5, 1, 2, 0}, { 60, 9, 10, 2, 3, 1, 15, 2, 12, 2}};
    /**
     * Per kind, four bonus tiers { attribute code, value }, unlocked at ranks 3, 5, 7 and 9.
     */
    private static int[][][] kindBonuses = new int[][][] {
            { { 1, 5}, { 4, 2}, { 7, 2}, { 8, 10}},
            { { 2, 5}, { 3, 2}, { 6, 50}, { 17, 8}},
            { { 5, 2}, { 7, 2}, { 11, 5}, { 10, 5}}};
    public String name;
    public int iconIndex;
    public int level;
    public int rank;
    public int hp;
    public int attack;
    public int defense;
    public int hit;
    public int dodge;

    /**
     * A pet of kind 0..2 (also its icon index), with stats from kind and level.
     */
    private PetManager(int kind, int level, int rank)
    {
        int[] stats = kindStats[kind];

        name = kindNames[kind];
        iconIndex = kind;
        this.level = level;
        this.rank = rank;
        // For example, kind 0 at level 8 gets hp 80 + 12 * 8 = 176 and attack 12 + 3 * 8 = 36.
        hp = stats[0] + stats[1] * level;
        attack = stats[2] + stats[3] * level;
        defense = stats[4] + stats[5] * level;
        hit = stats[6] + stats[7] * level;
        dodge = stats[8] + stats[9] * level;
    }

    /**
     * Returns { attribute code, value } of bonus tier 0..3, whether or not it is unlocked.
     */
    public int[] getBonus(int tier)
    {
        // The caller decides whether the tier is unlocked; recalcStats requires rank >= 2 * tier +
        // 3.
        return kindBonuses[iconIndex][tier];
    }

    public static PetManager getActivePet()
    {
        return pets[0];
    }

    public static PetManager getPet(int slot)
    {
        return pets[slot];
    }

    /**
     * Swaps storage slot with the active slot 0; an empty slot puts the active pet away.
     */
    public static void setActivePet(int slot)
    {
        PetManager pet = pets[0];

        // A plain swap: the old active pet goes to the storage slot, and a null slot leaves slot 0
        // empty.
        pets[0] = pets[slot];
        pets[slot] = pet;
    }

    public static void removePet(int slot)
    {
        pets[slot] = null;
    }

    /**
     * The first empty storage slot 1..7, else slot 0 if there is no active pet, else -1.
     */
    public static int findFreeSlot()
    {
        for (int i = 1; i < slotCount; i++)
        {
            if (pets[i] == null)
            {
                return i;
            }
        }

        // Storage is preferred. Slot 0 is offered only when all seven storage slots are full.
        return pets[0] == null ? 0 : -1;
    }

    /**
     * Eggs are goods 21..23, hatching pet kinds 0..2 at rank 1.
     */
    public static void hatch(int slot, int level, int eggId)
    {
        // eggId must be 21..23, so the kind is 0..2. The level is supplied by the caller, such as
        // the egg's count.
        pets[slot] = new PetManager(eggId - 21, level, 1);
    }

    /**
     * For an egg, the pet it hatches into; for a pet item, the pet level it needs.
     */
    public static String requirementText(int itemId)
    {
        if (itemId >= 21 && itemId <= 23)
        {
            return "\u53ef\u5b75\u5316\u51fa" + kindNames[itemId - 21];
        }

        // Any other id is treated as a goods code, which equals its id.
        return "\u5ba0\u7269\u7b49\u7ea7\u9700\u6c42:" + ItemInfo.requiredLevelOf(itemId);
    }

    /**
     * New game pets: an active rank 5 pet (two bonus tiers unlocked) and one stored pet. The
     * player's stats are recalculated for the new active pet.
     */
    public static void reset()
    {
        // A fresh array drops every earlier pet.
        pets = new PetManager[slotCount];
        // Kind 0 at level 8 and rank 5, which unlocks bonus tiers 0 and 1.
        pets[0] = new PetManager(0, 8, 5);
        pets[1] = new PetManager(1, 3, 2);
        activePetDead = false;

        // The player may not exist yet. When it does, its bonuses must be recalculated for the new
        // active pet.
        if (GameState.player != null)
        {
            GameState.player.recalcStats();
        }
    }
}
