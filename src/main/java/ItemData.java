/**
 * Bag and hotkey settings, skill tables and quest target names.
 */
public final class ItemData
{
    public static final int bagSize = 40;
    /**
     * Eight hotkeys (two HUD pages of four), each { kind, index }: kind 0 none, 1 skill (index
     * is the skill), 2 bag item (index is the bag slot).
     */
    public static int[][] hotkeys = new int[8][2];
    /**
     * Nine skills. The index is the skill number used by skillDescriptions, hotkeys of kind 1,
     * PlayerData.skillLevels and the per-skill cost and cooldown tables.
     */
    public static String[] skillNames = new String[] { "\u91cd\u51fb", "\u94c1\u58c1", "\u65cb\u98ce\u65a9", "\u75be\u98ce\u6b65", "\u6218\u543c", "\u7a7f\u523a", "\u6cbb\u6108\u672f", "\u8fde\u51fb", "\u72c2\u66b4"};
    public static String[] skillDescriptions = new String[] {
            "\u96c6\u4e2d\u529b\u91cf\u731b\u51fb\u4e00\u540d\u654c\u4eba\uff0c\u9020\u6210\u989d\u5916\u4f24\u5bb3\u3002",
            "\u4e3e\u8d77\u6b66\u5668\u62a4\u4f4f\u5168\u8eab\uff0c\u77ed\u65f6\u95f4\u5185\u63d0\u9ad8\u9632\u5fa1\u3002",
            "\u6325\u821e\u6b66\u5668\u65cb\u8f6c\u4e00\u5468\uff0c\u653b\u51fb\u8eab\u8fb9\u6240\u6709\u7684\u654c\u4eba\u3002",
            "\u811a\u6b65\u5982\u98ce\uff0c\u77ed\u65f6\u95f4\u5185\u63d0\u9ad8\u95ea\u907f\u548c\u79fb\u52a8\u901f\u5ea6\u3002",
            "\u53d1\u51fa\u9707\u5929\u7684\u6012\u543c\uff0c\u63d0\u9ad8\u81ea\u8eab\u7684\u653b\u51fb\u529b\uff0c\u540c\u65f6\u5413\u9000\u8eab\u8fb9\u8f83\u5f31\u7684\u654c\u4eba\uff0c\u4f7f\u5b83\u4eec\u5728\u51e0\u79d2\u5185\u65e0\u6cd5\u9760\u8fd1\u3002\u6218\u543c\u7684\u6548\u679c\u968f\u6280\u80fd\u7b49\u7ea7\u63d0\u9ad8\u800c\u589e\u5f3a\uff0c\u6301\u7eed\u65f6\u95f4\u4e5f\u4f1a\u53d8\u957f\u3002",
            "\u4ee5\u67aa\u5c16\u822c\u7684\u4e00\u51fb\u523a\u7a7f\u654c\u4eba\u7684\u62a4\u7532\uff0c\u65e0\u89c6\u90e8\u5206\u9632\u5fa1\u3002",
            "\u6d88\u8017\u7cbe\u529b\u6cbb\u7597\u81ea\u5df1\u7684\u4f24\u53e3\uff0c\u6062\u590d\u751f\u547d\u3002",
            "\u5feb\u901f\u8fde\u7eed\u653b\u51fb\u540c\u4e00\u540d\u654c\u4eba\u4e09\u6b21\u3002",
            "\u8fdb\u5165\u72c2\u66b4\u72b6\u6001\uff0c\u653b\u51fb\u548c\u66b4\u51fb\u5927\u589e\uff0c\u4f46\u9632\u5fa1\u4e0b\u964d\u3002"};
    /**
     * Three entries per skill (stamina, strength, agility): the requirement for the next level is
     * base + step * current level. A zero requirement is skipped.
     */
    public static int[] skillReqBase = new int[] { 0, 5, 0, 4, 0, 0, 0, 8, 0, 0, 0, 6, 8, 8, 0, 0, 10, 6, 12, 0, 8, 0, 15, 10, 15, 15, 15};
    /**
     * Indexed like skillReqBase, at skill * 3 + stat. For example, skill 2 needs strength 8 + 2 *
     * 3 = 14 for its next level when it is at level 3.
     */
    public static int[] skillReqStep = new int[] { 0, 1, 0, 1, 0, 0, 0, 2, 0, 0, 0, 1, 1, 1, 0, 0, 2, 1, 2, 0, 1, 0, 2, 2, 2, 2, 2};
    /**
     * The monsters quests count, indexed by MonsterInfo.targetIds.
     */
    public static String[] questTargetNames = new String[] { "\u53f2\u83b1\u59c6", "\u91ce\u72fc", "\u6930\u6797\u7334", "\u6c99\u87f9", "\u6d77\u76d7", "\u9ab7\u9ac5\u5175", "\u8759\u8760", "\u5de8\u87d2"};

    /**
     * Eggs are goods 21..23, one per pet kind.
     */
    public static boolean isEgg(ItemInfo item)
    {
        // Only goods (type 0) can be eggs. Ids 21..23 are what PetManager.hatch turns into pet
        // kinds 0..2.
        return item != null && item.getType() == 0 && item.getId() >= 21 && item.getId() <= 23;
    }

    public static boolean isEquipment(ItemInfo item)
    {
        return item != null && ItemInfo.isEquipmentType(item.getType());
    }

    /**
     * Half the shop price; 0 for free items.
     */
    public static int getSellPrice(ItemInfo item)
    {
        // The code is type * 1000 + id, as in the ItemInfo table. Integer division rounds down, so
        // a price of 25 sells for 12. Unlike isEgg and isEquipment, item must not be null.
        return ItemInfo.priceOf(item.getType() * 1000 + item.getId()) / 2;
    }

    /**
     * Clears the hotkey this item holds, if any.
     */
    public static void clearItemHotkey(ItemInfo item)
    {
        if (item.hotkeySlot > -1)
        {
            // Kind 0 marks the hotkey as empty.
            hotkeys[item.hotkeySlot][0] = 0;
            hotkeys[item.hotkeySlot][1] = 0;
            // Breaks the link from the item's side too, so a later clearHotkey on this slot leaves
            // the item alone.
            item.hotkeySlot = -1;
        }
    }
}
