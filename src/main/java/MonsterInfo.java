/**
 * One quest: what to hunt and what it pays.
 */
public final class MonsterInfo
{
    /**
     * Titles, descriptions, golds, rewards and targets are parallel tables indexed by quest id, so
     * all of them must keep the same length and order or the constructor mixes rows from different
     * quests.
     */
    private static String[] titles = new String[] { "\u6e05\u9664\u53f2\u83b1\u59c6", "\u91ce\u72fc\u4e4b\u60a3", "\u6d77\u5cb8\u7684\u5371\u673a", "\u8c03\u76ae\u7684\u7334\u5b50", "\u5730\u4e0b\u5893\u7a74", "\u5de8\u87d2\u4f20\u8bf4"};
    private static String[] descriptions = new String[] {
            "\u9547\u5916\u7684\u53f2\u83b1\u59c6\u8d8a\u6765\u8d8a\u591a\uff0c\u53bb\u6d88\u706d10\u53ea\u53f2\u83b1\u59c6\u3002",
            "\u91ce\u72fc\u5e38\u5728\u591c\u91cc\u88ad\u51fb\u6751\u6c11\u7684\u7f8a\u7fa4\uff0c\u53bb\u6d88\u706d8\u53ea\u91ce\u72fc\u3002",
            "\u6d77\u4e4b\u6751\u7684\u6e14\u6c11\u62a5\u544a\uff0c\u4e00\u4f19\u6d77\u76d7\u5728\u6c99\u6ee9\u4e0a\u767b\u9646\uff0c\u8fd8\u9a71\u4f7f\u5927\u6279\u6c99\u87f9\u56db\u5904\u7834\u574f\u6e14\u8239\u548c\u6e14\u7f51\u3002\u6751\u957f\u8bf7\u4f60\u524d\u5f80\u6d41\u54c8\u62c9\u5927\u6c99\u6ee9\uff0c\u51fb\u90005\u540d\u6d77\u76d7\u548c6\u53ea\u6c99\u87f9\uff0c\u8ba9\u6e14\u6c11\u53ef\u4ee5\u91cd\u65b0\u51fa\u6d77\u6253\u9c7c\u3002\u5b8c\u6210\u540e\u56de\u6751\u957f\u5904\u9886\u53d6\u5956\u52b1\u3002",
            "\u6930\u6811\u6797\u7684\u7334\u5b50\u5077\u8d70\u4e86\u5546\u4eba\u7684\u8d27\u7269\uff0c\u53bb\u6559\u8bad12\u53ea\u6930\u6797\u7334\u3002",
            "\u53e4\u8001\u7684\u5893\u7a74\u4e2d\u4f20\u51fa\u602a\u58f0\uff0c\u53bb\u6d88\u706d10\u540d\u9ab7\u9ac5\u5175\u548c8\u53ea\u8759\u8760\u3002",
            "\u4f20\u8bf4\u6d77\u4e4b\u5c9b\u4e0a\u4f4f\u7740\u4e00\u6761\u5de8\u87d2\uff0c\u627e\u5230\u5e76\u6253\u5012\u5b83\u3002"};
    /**
     * Gold paid for the quest, copied into rewardGold.
     */
    private static int[] golds = new int[] { 100, 150, 300, 120, 400, 600};
    /**
     * Per quest, up to three rewards { type, id, count } from the ItemInfo table.
     */
    private static int[][][] rewards = new int[][][] {
            { { 0, 11, 5}},
            { { 0, 14, 3}, { 2, 1, 1}},
            { { 1, 7, 1}, { 0, 12, 3}, { 0, 17, 2}},
            { { 3, 1, 1}},
            { { 4, 0, 1}, { 0, 15, 2}},
            { { 1, 11, 1}, { 0, 13, 5}, { 0, 2, 1}}};
    /**
     * Per quest, pairs of { ItemData.questTargetNames index, number required }.
     */
    private static int[][] targets = new int[][] { { 0, 10}, { 1, 8}, { 4, 5, 3, 6}, { 2, 12}, { 5, 10, 6, 8}, { 7, 1}};
    /**
     * Public fields filled once by the constructor; nothing in this class updates progress or
     * completed afterwards.
     */
    public String title;
    public String description;
    public int rewardGold;
    public int rewardCount;
    /**
     * Holds the static rewards row itself, not a copy, so writing into it changes the rewards of
     * every quest built from the same id.
     */
    public int[][] rewardItems;
    public boolean completed = false;
    public int targetCount;
    /**
     * targetIds, progress and required are parallel arrays of length targetCount; progress starts
     * at zero by Java array defaults.
     */
    public int[] targetIds;
    public int[] progress;
    public int[] required;

    /**
     * Quest number questId (0..5) of the opening quests, with no progress.
     */
    public MonsterInfo(int questId)
    {
        // A questId outside 0..5 throws ArrayIndexOutOfBoundsException here, before any field is
        // set.
        title = titles[questId];
        description = descriptions[questId];
        rewardGold = golds[questId];
        rewardItems = rewards[questId];
        rewardCount = rewardItems.length;
        // Each target takes two ints, so the count is half the row length; quest 2's row { 4, 5,
        // 3, 6 } gives 2 targets.
        targetCount = targets[questId].length >> 1;
        targetIds = new int[targetCount];
        progress = new int[targetCount];
        required = new int[targetCount];

        for (int i = 0; i < targetCount; i++)
        {
            // Splits each pair: for quest 4, i = 1 reads entries 2 and 3, giving target 6 with 8
            // required.
            targetIds[i] = targets[questId][i << 1];
            required[i] = targets[questId][(i << 1) + 1];
        }
    }
}
