/**
 * One item in the bag or an equipment slot, plus the static item table every item reads.
 */
public final class ItemInfo
{
    /**
     * Rows are { type * 1000 + id, icon id, price, required level, kind, effect id, then
     * attribute code and value pairs }. Kind: 0 potion, 1 quick item, 2 usable item, 3 pet item
     * or egg; equipment uses 0. Effect -1 means none.
     */
    private static int[][] table = new int[][] {
            { 1, 40, 0, 0, 2, 7}, { 2, 41, 100, 0, 2, 8},
            { 11, 30, 10, 0, 0, 0}, { 12, 31, 30, 0, 0, 1}, { 13, 32, 80, 0, 0, 2},
            { 14, 33, 10, 0, 0, 3}, { 18, 34, 25, 0, 0, 4}, { 15, 35, 60, 0, 0, 5},
            { 16, 36, 50, 0, 1, 6}, { 17, 37, 20, 5, 3, 9},
            { 21, 42, 0, 0, 3, -1}, { 22, 43, 0, 0, 3, -1}, { 23, 44, 0, 0, 3, -1},
            { 1000, 0, 0, 1, 0, -1, 1, 2}, { 1001, 1, 50, 1, 0, -1, 1, 5},
            { 1007, 2, 120, 5, 0, -1, 1, 10}, { 1011, 3, 250, 10, 0, -1, 1, 18},
            { 1017, 4, 400, 15, 0, -1, 1, 26, 4, 2}, { 1021, 5, 600, 20, 0, -1, 1, 35, 4, 3},
            { 1027, 6, 850, 25, 0, -1, 1, 45, 4, 4}, { 1031, 7, 1100, 30, 0, -1, 1, 56, 5, 5, 7, 2},
            { 1037, 8, 1400, 35, 0, -1, 1, 68, 4, 6}, { 1041, 9, 1800, 40, 0, -1, 1, 80, 8, 10},
            { 1047, 10, 2300, 45, 0, -1, 16, 95, 4, 8, 7, 3},
            { 2000, 11, 30, 1, 0, -1, 2, 2}, { 2001, 12, 60, 3, 0, -1, 2, 4, 6, 20},
            { 2002, 13, 100, 5, 0, -1, 2, 7, 3, 1}, { 2003, 14, 160, 8, 0, -1, 2, 10, 6, 40},
            { 2008, 15, 300, 12, 0, -1, 2, 15, 3, 2}, { 2016, 16, 700, 20, 0, -1, 2, 24, 13, 100},
            { 2024, 17, 1200, 28, 0, -1, 2, 34, 3, 5}, { 2032, 18, 2000, 36, 0, -1, 17, 45, 6, 200, 3, 6},
            { 3000, 19, 20, 1, 0, -1, 2, 1}, { 3001, 20, 40, 3, 0, -1, 2, 2, 6, 10},
            { 3002, 21, 80, 5, 0, -1, 2, 4}, { 3008, 22, 220, 12, 0, -1, 2, 8, 5, 1},
            { 3016, 23, 500, 20, 0, -1, 2, 13, 6, 60}, { 3024, 24, 900, 28, 0, -1, 2, 18, 5, 3},
            { 3032, 25, 1500, 36, 0, -1, 2, 24, 6, 120},
            { 4000, 26, 300, 5, 0, -1, 7, 3, 8, 10}};
    /**
     * One name per table row, in the same order.
     */
    private static String[] names = new String[] { "\u91d1\u5e01\u888b", "\u5c5e\u6027\u5377\u8f74",
            "\u5c0f\u751f\u547d\u836f\u6c34", "\u4e2d\u751f\u547d\u836f\u6c34", "\u5927\u751f\u547d\u836f\u6c34", "\u5c0f\u7cbe\u529b\u836f\u6c34", "\u4e2d\u7cbe\u529b\u836f\u6c34", "\u5927\u7cbe\u529b\u836f\u6c34",
            "\u6025\u6551\u5305", "\u5ba0\u7269\u53e3\u7cae", "\u706b\u72d0\u86cb", "\u5ca9\u9f9f\u86cb", "\u98ce\u9e70\u86cb",
            "\u6728\u5251", "\u77ed\u5251", "\u957f\u5251", "\u5f2f\u5200", "\u6218\u65a7", "\u957f\u67aa", "\u5de8\u5251", "\u53cc\u5203", "\u96f7\u9524", "\u9f99\u7259\u5200", "\u5723\u5251",
            "\u5e03\u8863", "\u76ae\u7532", "\u9501\u5b50\u7532", "\u9cde\u7532", "\u677f\u7532", "\u79d8\u94f6\u7532", "\u9f99\u9cde\u7532", "\u5723\u94e0",
            "\u5e03\u5e3d", "\u76ae\u5e3d", "\u94c1\u76d4", "\u94a2\u76d4", "\u79d8\u94f6\u76d4", "\u9f99\u9aa8\u76d4", "\u5723\u76d4",
            "\u5e78\u8fd0\u62a4\u7b26"};
    /**
     * Indexed by effect id 0..9, as in the table's sixth column.
     */
    private static String[] effectTexts = new String[] { "\u6062\u590d50\u70b9\u751f\u547d", "\u6062\u590d150\u70b9\u751f\u547d", "\u6062\u590d400\u70b9\u751f\u547d",
            "\u6062\u590d30\u70b9\u7cbe\u529b", "\u6062\u590d60\u70b9\u7cbe\u529b", "\u6062\u590d120\u70b9\u7cbe\u529b", "\u6062\u590d100\u70b9\u751f\u547d\u548c50\u70b9\u7cbe\u529b", "\u83b7\u5f97200\u91d1\u5e01",
            "\u83b7\u5f971\u70b9\u5c5e\u6027\u70b9", "\n\u5ba0\u7269\u6062\u590d100\u70b9\u751f\u547d"};
    /**
     * The shared item cooldown, counted down by the frame loop.
     */
    public static boolean cooldownReady = true;
    /**
     * Milliseconds; useItem sets both values to 3000.
     */
    public static long cooldownLeft = 0L;
    /**
     * Kept beside cooldownLeft so the remaining fraction can be worked out.
     */
    public static long cooldownTotal = 3000L;
    /**
     * The bag slot's hotkey (0..7) or -1 for none.
     */
    public byte hotkeySlot = -1;
    /**
     * 0 for goods, 1..4 for equipment.
     */
    private int type;
    private int id;
    /**
     * The stack size. For an egg it is the level of the pet it hatches. A new item starts at 1.
     */
    private int count;

    private ItemInfo(int type, int id)
    {
        this.type = type;
        this.id = id;
        count = 1;
    }

    public static ItemInfo create(int type, int id)
    {
        return new ItemInfo(type, id);
    }

    public String getName()
    {
        return nameOf(type, id);
    }

    public int getType()
    {
        return type;
    }

    public int getId()
    {
        return id;
    }

    /**
     * The level needed to equip (or, for a pet item, the pet level it needs).
     */
    public int getLevel()
    {
        // For example, type 2 id 16 gives code 2016, which needs level 20.
        return requiredLevelOf(type * 1000 + id);
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getIconId()
    {
        return iconOf(type, id);
    }

    public int getAttributeCount()
    {
        return attributeCountOf(type, id);
    }

    public int getAttributeType(int index)
    {
        return attributeTypeOf(type, id, index);
    }

    public int getAttributeValue(int index)
    {
        return attributeValueOf(type, id, index);
    }

    /**
     * Only goods have effects; equipment gives -1.
     */
    public int getEffectId()
    {
        // The type check comes first because effectOf looks the id up as a goods code. An
        // equipment id would otherwise hit a goods row, for example id 1 would hit row 1.
        return type == 0 ? effectOf(id) : -1;
    }

    /**
     * Index of the code's row in table and names, -1 when it is not in the table.
     */
    private static int indexOf(int code)
    {
        // A linear search over the whole table on every lookup.
        for (int i = 0; i < table.length; i++)
        {
            if (table[i][0] == code)
            {
                return i;
            }
        }

        return -1;
    }

    private static int[] rowOf(int code)
    {
        // The code must be in the table. indexOf's -1 would make this index throw
        // ArrayIndexOutOfBoundsException.
        return table[indexOf(code)];
    }

    public static String nameOf(int type, int id)
    {
        // names runs parallel to table, so the row index finds the name.
        return names[indexOf(type * 1000 + id)];
    }

    public static int iconOf(int type, int id)
    {
        return rowOf(type * 1000 + id)[1];
    }

    public static short attributeCountOf(int type, int id)
    {
        // The subtraction binds before the shift. For example, the 12-entry row for 1031 gives (12
        // - 6) >> 1 = 3 attribute pairs.
        return (short) (rowOf(type * 1000 + id).length - 6 >> 1);
    }

    public static int attributeTypeOf(int type, int id, int index)
    {
        // Pair index sits at 6 + 2 * index, and its value at 7 + 2 * index.
        return rowOf(type * 1000 + id)[6 + (index << 1)];
    }

    public static int attributeValueOf(int type, int id, int index)
    {
        return rowOf(type * 1000 + id)[7 + (index << 1)];
    }

    public static int priceOf(int code)
    {
        return rowOf(code)[2];
    }

    public static int requiredLevelOf(int code)
    {
        return rowOf(code)[3];
    }

    public static boolean isEquipmentType(int type)
    {
        // Types 1..4 are weapon, armour, helmet and accessory, matching PlayerData's equipment
        // slots 0..3.
        return type >= 1 && type <= 4;
    }

    /**
     * Pet items and eggs.
     */
    public static boolean requiresPet(int type, int id)
    {
        // rowOf(id) works only because a goods code equals its id (type 0 * 1000 + id). The type
        // test short-circuits, so equipment ids never reach that lookup.
        return type == 0 && rowOf(id)[4] == 3;
    }

    /**
     * Quick items are used only through a hotkey.
     */
    public static boolean isQuickUsable(int type, int id)
    {
        // Same rule as requiresPet: only goods ids are looked up.
        return type == 0 && rowOf(id)[4] == 1;
    }

    public static boolean isUsable(int type, int id)
    {
        return type == 0 && rowOf(id)[4] == 2;
    }

    /**
     * Effect of the goods with this id, -1 for none.
     */
    public static int effectOf(int id)
    {
        // Only valid for goods ids; equipment codes differ from their ids.
        return rowOf(id)[5];
    }

    public static String getEffectText(int effectId)
    {
        // effectId must be 0..9. The -1 that means "no effect" would throw here.
        return effectTexts[effectId];
    }
}
