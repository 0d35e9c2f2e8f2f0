/*
 * Drives the in-game menu, the trade screens and the world-map picker on a fixed 176×208 layout.
 * paintTrade and paintWorldMap paint and read keys in the same call, while the main menu splits
 * the work between paintMenu and updateMenu. All screens share one set of static cursor fields
 * (tabIndex, active, selectedIndex, subState, subSelection, optionCount), so values one screen
 * leaves behind are seen by the next. Item, skill and quest details all go through the single text
 * widget in dialogWidgets: a screen sets dirty, a later paint builds the text and calls
 * showTextBox, and navigation calls closeDialog so the text is built again. Most drawing crops
 * sprite frames or fixed-grid bitmap sheets with setClip, and numbers are drawn one digit at a
 * time by drawNumber.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu
{
    /**
     * Labels for the current dialog: a single null entry for a plain text box, the title for a
     * titled dialog, and the choice list for type 4, whose length bounds the selection in
     * updateDialog.
     */
    private static String[] dialogLabels = null;
    /**
     * At most one widget is used. Index 0 holds the text of every dialog type, and the line and
     * page getters below fall back to defaults while this is null.
     */
    private static Widget[] dialogWidgets = null;
    /**
     * Layout values whose meaning depends on dialogType. Types 1 and 3 store widget x and y. Type
     * 2 stores widget x, widget y, box x, box y, box width, box height, icon id and label height.
     * Type 4 stores the selected choice, widget x and y, choice width, choice x and first choice
     * y. Type 0 stores x, y and a hold counter.
     */
    private static short[] dialogParams = null;
    /**
     * -1 means no dialog. paintDialog and updateDialog switch on this value, so it is always set
     * together with dialogWidgets and dialogParams by the show methods and closeDialog.
     */
    private static byte dialogType = -1;
    /**
     * Scroll bars that setupScroll reconfigures when a tab is entered or a text box is rebuilt.
     * mainScroll follows the bag rows, the skill text or the quest list; detailScroll follows the
     * lower detail pane.
     */
    private static ScrollBar mainScroll = new ScrollBar();
    private static ScrollBar detailScroll = new ScrollBar();
    /**
     * Index of the quest shown in the top row of the four-row quest list. updateMenu keeps
     * selectedIndex inside firstVisibleQuest..firstVisibleQuest+3 while browsing.
     */
    private static int firstVisibleQuest = 0;
    /**
     * Set when the selection changes so that the next paint rebuilds the detail text once. The
     * paint code clears it before calling showTextBox, so the text is not rebuilt on every frame.
     */
    private static boolean dirty = false;
    /**
     * True while subState 7 is choosing one of the eight hotkey cells. The inventory and skill
     * paints then overlay the hotkey bar with a blinking frame.
     */
    private static boolean showHotkeyPicker = false;
    /**
     * Recomputed by paintMenu on each frame, from pendingCounts on the stats tab and from
     * trainCounts on the skills tab. updateMenu reads it, so the confirm row of the stats tab can
     * only be reached after a paint has set it.
     */
    private static boolean hasPending = false;
    /**
     * Choice on the yes/no row. True puts the pointer on the first box. It is reset to true after
     * every confirm press on the stats tab.
     */
    private static boolean confirmYes = false;
    /**
     * Points assigned but not yet applied to stamina, strength and agility, in that order. Each
     * point was taken from statPoints, so refundStatPoints has to run before these counts are
     * dropped.
     */
    private static int[] pendingCounts = new int[3];
    /**
     * Training steps for the nine skills of the 3×3 grid. The training option adds them to
     * skillLevels and zeroes them in the same step.
     */
    private static int[] trainCounts = new int[9];
    public static int counter = 0;
    public static boolean menuOpen = false;
    /**
     * Current tab. It runs 0–6 in the main menu (one per menuTabs entry) and 0–1 in the shop and
     * pet storage. drawTabBar draws the tab at this index wide.
     */
    private static int tabIndex = 0;
    /**
     * Row, cell or list index inside the active tab. -1 means nothing in the body is selected,
     * which in the bag and shop means the equipment row or the category header has the cursor.
     */
    private static int selectedIndex = -1;
    /**
     * Secondary cursor: the highlighted row of the option pop-up, the hotkey cell 0–7, the save
     * slot 0–1 or the reward slot 0–2, depending on subState.
     */
    private static int subSelection = -1;
    /**
     * Cycled through 0–3 while selectedIndex is -1. In the bag it is the highlighted equipment
     * slot; in the shop it is the catalog shown.
     */
    private static int categoryIndex = -1;
    /**
     * Index passed to getSlotItem for the detail pane. It is categoryIndex for the equipment row,
     * selectedIndex + 4 for a bag cell and -1 when nothing is under the cursor.
     */
    private static int cursorSlot;
    /**
     * False while keys move between tabs. True once focus has entered the body of the current tab.
     */
    private static boolean active = false;
    /**
     * Mode inside the active tab. Values used here: 0 browse, 1 carrying an item, 2 reading
     * details, 3 remove, 5 equip, 6 quest rewards, 7 hotkey picker, 8 music prompt, 9 sell
     * quantity, 10 buy quantity, 11 use, 12 save slot list, 13 save confirm, 14 quit confirm, 15
     * option pop-up or teleport confirm, 16 train, 17 set active pet, 18 hatch.
     */
    private static int subState = 0;
    /**
     * True while a bag item is lifted for moving (subState 1). It makes moving up from the first
     * bag row wrap to the last row instead of leaving the grid.
     */
    private static boolean pickMode = false;
    /**
     * Bag slot of the lifted item in subState 1, or the shop index being bought in subState 10; -1
     * when there is none. drawInventory hides the normal cursor while it sits on this slot.
     */
    private static int pendingSlot = -1;
    /**
     * Bag slot or pet-storage cell that the chosen option acts on. It is set when the pop-up opens
     * and read by the equip, hatch, remove, use and sell handlers.
     */
    private static int sourceSlot = -1;
    /**
     * Label glyph ids for the main menu tab bar, one per tab index. Only the selected tab draws
     * its label; the other tabs show just an icon.
     */
    private static short[] menuTabs = new short[] { 2, 3, 19, 4, 21, 20, 5};
    /**
     * Label ids for the two shop tabs, the two pet-storage tabs and the single map tab, passed to
     * drawTabBar in the same way as menuTabs.
     */
    private static short[] shopTabs = new short[] { 40, 41};
    private static short[] petTabs = new short[] { 20, 30};
    private static short[] mapTabs = new short[] { 21};
    /**
     * Top-left of the bag grid, used to place the held-item marker. drawInventory sets it before
     * reading it.
     */
    private static int cursorBaseX;
    private static int cursorBaseY;
    /**
     * Position at which the bag cursor is currently drawn. It slides toward the target cell by 5
     * pixels per axis per frame unless cursorSnap is set.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * True makes the bag cursor jump straight to its cell. Wrap-around moves set it and so does a
     * slide that has arrived; single steps clear it so they animate. drawCursor also uses it to
     * choose between the animated and the still sprite.
     */
    private static boolean cursorSnap = true;
    private static int optionCount = 0;
    /**
     * Pop-up rows filled by setupOptions. [i][0] is the label glyph id drawn by drawLabel and
     * [i][1] is the subState entered when that row is confirmed. Only the first optionCount rows
     * are in use.
     */
    private static byte[][] options = new byte[10][2];
    /**
     * Frame counter for the blinking frame of the hotkey picker; see drawHotkeyPicker for the
     * cycle.
     */
    private static byte blinkCounter = 0;
    /**
     * Digit drawn on each of the four cells of a hotkey page, by cell position.
     */
    private static byte[] hotkeyDigits = new byte[] { 1, 3, 7, 9};
    /**
     * Fixed strings drawn with the system font by the quest screens. completionLabels[0] is shown
     * next to the condition of a finished quest, and notLearnedLabel above a skill whose level is
     * 0.
     */
    private static String rewardLabel = "\u5956\u52b1";
    private static String conditionLabel = "\u5b8c\u6210\u6761\u4ef6:";
    private static String[] completionLabels = new String[] { "(\u5b8c\u6210)", "(\u672a\u5b8c\u6210)"};
    private static String notLearnedLabel = "(\u672a\u4e60\u5f97)";
    /**
     * The three rows of the system tab. updateMenu maps row 0 to the save flow, row 1 to the music
     * prompt and row 2 to the quit prompt.
     */
    private static String[] systemOptions = new String[] { "\u4fdd  \u5b58", "\u97f3  \u4e50", "\u9000  \u51fa"};
    /**
     * While true, the map screen accepts a destination. enableTeleport sets it; leaving the screen
     * or teleporting clears it.
     */
    public static boolean mapTeleportEnabled = false;
    /**
     * One row per map point: [0] is the map id passed to enterMap and used to index mapNames, [1]
     * and [2] are the marker offset on the world image (added to its 15,31 origin), and [3] is 1
     * when the point can be teleported to. Row 0 puts its marker at 58,50.
     */
    private static short[][] mapPoints = new short[][] { { 0, 43, 19, 1}, { 11, 63, 34, 0}, { 14, 34, 38, 0}, { 10, 51, 47, 1}, { 19, 23, 63, 1}, { 22, 6, 92, 0}, { 29, 11, 111, 1}, { 27, 35, 100, 1}, { 23, 43, 79, 0}, { 2, 137, 47, 1}, { 7, 108, 36, 0}, { 1, 139, 23, 1}, { 4, 111, 5, 0}, { 3, 92, 8, 1}, { 17, 8, 6, 0}, { 45, 121, 81, 1}, { 46, 132, 96, 0}};
    /**
     * Indexed like mapPoints (17 entries). markCurrentMapVisited sets the entry for currentMap.
     */
    public static boolean[] visitedMaps = new boolean[17];
    /**
     * Indices into mapPoints that the map screen cycles through; only the first mapCount entries
     * are valid. enableTeleport rebuilds it with visited teleport points only, refreshMapList with
     * every visited point.
     */
    private static byte[] mapList = new byte[17];
    private static byte mapCount = 0;
    /**
     * Position in mapList under the map pointer, wrapped by updateWorldMap.
     */
    private static byte mapIndex = 0;
    /**
     * Index into mapPoints of the player's current location; drawWorldMap places the player marker
     * there.
     */
    public static byte currentMap = 0;
    /**
     * Column 0–6 of the selection inside the seven-cell shop window. While browsing, selectedIndex
     * equals shopScroll + shopCursor.
     */
    private static short shopCursor = 0;
    /**
     * The catalog row chosen by selectShopCategory and its length.
     */
    private static short shopItemCount = 10;
    private static short[] shopItems;
    /**
     * Catalog index shown in the leftmost of the seven visible shop cells.
     */
    private static int shopScroll = 0;
    /**
     * Buy quantity, clamped to 1–99 and held at 1 for equipment types.
     */
    private static int buyQuantity = 1;
    /**
     * Sell quantity, wrapping between 1 and the stack count.
     */
    private static int sellQuantity = 1;
    /**
     * Price per unit shown in the quantity dialog and multiplied by the current quantity there. It
     * is set when a buy or sell prompt opens.
     */
    private static int unitPrice;
    /**
     * tradeOpen is true while either trade screen is up. shopOpen and petStorageOpen choose which
     * one paintTrade shows, and the shop is checked first.
     */
    public static boolean tradeOpen = false;
    private static boolean shopOpen = false;
    private static boolean petStorageOpen = false;
    /**
     * Four catalogs of item codes, one per category. Each code packs type × 1000 + id, so 2016 is
     * type 2 id 16 and 11 is type 0 id 11.
     */
    private static short[][] shopCatalog = new short[][] { { 1001, 1007, 1011, 1017, 1021, 1027, 1031, 1037, 1041, 1047}, { 2000, 2001, 2002, 2003, 2008, 2016, 2024, 2032}, { 3000, 3001, 3002, 3008, 3016, 3024, 3032}, { 11, 12, 13, 14, 18, 4000, 15, 16, 17} };
    /**
     * Category titles indexed by categoryIndex, shown while the shop header has the cursor.
     */
    private static String[] shopCategoryNames = new String[] { "\u6b66\u5668", "\u9632\u5177", "\u5934\u76d4", "\u6742\u8d27"};
    /**
     * Reused by drawNumber only to count the characters of a value; it is emptied again on every
     * call.
     */
    private static StringBuffer numberBuffer;
    /**
     * Rows of a display name and a numeric string, indexed by mapPoints[i][0]; drawWorldMap shows
     * column 0.
     */
    public static final String[][] mapNames;

    static
    {
        // Every map id in column 0 of mapPoints must have a row here, because drawWorldMap reads
        // mapNames[id][0] without a bounds check.
        numberBuffer = new StringBuffer();
        mapNames = new String[][] { { "\u514b\u9c81\u514b\u9547", "0"}, { "\u6d77\u4e4b\u6751", "11"},
                { "\u6d77\u4e4b\u5c9b\u6e2f\u53e3", "9"}, { "\u5973\u795e\u5723\u6bbf", "13"},
                { "\u6930\u6811\u6797\u4e00\u533a", "12"}, { "\u6930\u6811\u6797\u4e8c\u533a", "12"},
                { "\u6930\u6811\u6797\u4e09\u533a", "12"}, { "\u6d41\u54c8\u62c9\u5927\u6c99\u6ee9\u4e00\u533a", "10"},
                { "\u6d41\u54c8\u62c9\u5927\u6c99\u6ee9\u4e8c\u533a", "10"},
                { "\u6d41\u54c8\u62c9\u5927\u6c99\u6ee9\u4e09\u533a", "10"}, { "\u5e15\u62c9\u52a0\u6e2f\u53e3", "3"},
                { "\u8611\u83c7\u6797\u4e00\u533a", "1"}, { "\u8611\u83c7\u6797\u4e8c\u533a", "1"},
                { "\u8611\u83c7\u6797\u4e09\u533a", "1"}, { "\u7ea2\u67ab\u6797\u4e00\u533a", "2"},
                { "\u7ea2\u67ab\u6797\u4e8c\u533a", "2"}, { "\u7ea2\u67ab\u6797\u4e09\u533a", "2"},
                { "\u9a91\u58eb\u68ee\u6797\u4e00\u533a", "14"}, { "\u9a91\u58eb\u68ee\u6797\u4e8c\u533a", "14"},
                { "\u6cd5\u5c14\u6e2f\u53e3", "4"}, { "\u7981\u9522\u4e4b\u5730\u4e00\u533a", "5"},
                { "\u7981\u9522\u4e4b\u5730\u4e8c\u533a", "5"}, { "\u7981\u9522\u4e4b\u5730\u4e09\u533a", "5"},
                { "\u94f6\u96ea\u5cad\u4e00\u533a", "8"}, { "\u94f6\u96ea\u5cad\u4e8c\u533a", "8"},
                { "\u94f6\u96ea\u5cad\u4e09\u533a", "8"}, { "\u7d22\u5c14\u57ce\u5821\u897f\u57ce", "7"},
                { "\u6cd5\u5e08\u5854", "7"}, { "\u7d22\u5c14\u57ce\u5821\u4e1c\u57ce", "7"},
                { "\u7834\u788e\u9aa8\u5854", "6"}, { "\u7834\u788e\u9aa8\u5854\u4e00\u5c42", "6"},
                { "\u7834\u788e\u9aa8\u5854\u4e8c\u5c42", "6"}, { "\u7834\u788e\u9aa8\u5854\u4e09\u5c42", "6"},
                { "\u7834\u788e\u9aa8\u5854\u56db\u5c42", "6"}, { "\u6cd5\u5e08\u5854\u4e00\u5c42", "7"},
                { "\u6cd5\u5e08\u5854\u4e8c\u5c42", "7"}, { "\u6cd5\u5e08\u5854\u4e09\u5c42", "7"},
                { "\u6cd5\u5e08\u5854\u56db\u5c42", "7"}, { "\u76d1\u72f1", "7"}, { "\u8611\u83c7\u6797\u5317\u533a", "1"},
                { "\u8611\u53e4\u529b\u738b\u5b50\u5de2\u7a74", "1"}, { "\u7834\u788e\u9aa8\u5854\u4e94\u5c42", "6"},
                { "\u98df\u4eba\u82b1\u5de2\u7a74", "10"}, { "\u9a91\u58eb\u68ee\u6797\u4e09\u533a", "14"},
                { "\u6cd5\u5e08\u5854\u4e94\u5c42", "7"}, { "\u7f6a\u6076\u4e4b\u95e8", "15"},
                { "\u590d\u4ec7\u6df1\u6e0a\u4e00\u9636", "16"}, { "\u590d\u4ec7\u6df1\u6e0a\u4e8c\u9636", "16"},
                { "\u7edd\u671b\u6df1\u6e0a\u4e00\u9636", "16"}, { "\u7edd\u671b\u6df1\u6e0a\u4e8c\u9636", "16"},
                { "\u590d\u4ec7\u4e4b\u8def", "16"}, { "\u7edd\u671b\u4e4b\u8def", "16"},
                { "\u590d\u4ec7\u738b\u5ea7", "16"}, { "\u7edd\u671b\u795e\u6bbf", "16"}};
    }

    /**
     * Opens a type 3 dialog: a 166×208 text widget at 5,20 whose text is the title and the content
     * joined by a newline, wrapped in the widget's markup codes. Auto-scroll is turned off so the
     * text only moves when the widget is scrolled.
     */
    public static void showFullDialog(String title, String content, int x, int y, int width, int height, int color, boolean modal)
    {
        dialogType = 3;
        dialogWidgets = new Widget[1];
        dialogWidgets[0] = new Widget(0, 166, 208, -1, -16777216, 0, 2);
        dialogWidgets[0].setText("`sH" + title + "`d\n" + content);
        dialogWidgets[0].setAutoScroll(false);
        dialogParams = new short[] { 5, 20};
    }

    /**
     * Replaces the shared dialog with a type 1 text box of the given size at x,y. OR-ing the
     * colour with 0xff000000 makes it fully opaque. Every detail pane in this class calls this
     * after building its text, so whatever text was shown before is dropped.
     */
    private static void showTextBox(String title, String content, int x, int y, int width, int height, int color, boolean modal)
    {
        dialogType = 1;
        dialogLabels = new String[] { null};
        dialogWidgets = new Widget[1];
        dialogWidgets[0] = new Widget(0, width, height, color | 0xff000000, -16777216, -95, 2);
        dialogWidgets[0].setText(content);
        dialogWidgets[0].setAutoScroll(false);
        dialogParams = new short[] { (short)x, (short)y};
    }

    /**
     * Opens a type 2 message box docked to the bottom of the 208-pixel screen, with a title tab
     * above it and an optional icon; its height follows the font. With fontHeight 12 the label is
     * 16 high, the text 28, the box 44, the box top is at 164 and the widget at 172. updateDialog
     * closes it once the widget reports it is done.
     */
    public static void showTitledDialog(String title, String content, int iconId)
    {
        dialogType = 2;
        dialogLabels = new String[] { title};
        dialogWidgets = new Widget[1];
        int labelHeight = TextUtil.fontHeight + 4;
        int textHeight = (TextUtil.fontHeight << 1) + 4;
        int boxHeight = textHeight + 16;
        int boxY = 208 - boxHeight;
        dialogWidgets[0] = new Widget(1, 162, textHeight, 7287808, -16777216, -95, 2, 4);
        dialogWidgets[0].setText(content);
        dialogWidgets[0].setStyle(1);
        dialogParams = new short[] { 7, (short)(boxY + 8), 0, (short)boxY, 176, (short)boxHeight, (short)iconId, (short)labelHeight};
    }

    /**
     * Clears all dialog state. Several screens also call it to get the detail text rebuilt,
     * because their paint code only rebuilds while dialogWidgets is null or dirty is set.
     */
    public static void closeDialog()
    {
        dialogType = -1;
        dialogLabels = null;
        dialogWidgets = null;
        dialogParams = null;
    }

    /**
     * Returns 1 instead of 0 when there is no widget, so callers that divide line counts by it
     * never divide by zero.
     */
    private static int getVisibleLines()
    {
        if (dialogWidgets == null)
        {
            return 1;
        }

        return dialogWidgets[0].getVisibleLines();
    }

    /**
     * 0 without a widget. Together with getVisibleLines it feeds page counts of the form lines /
     * visible + 1: 9 lines with 4 visible gives 3.
     */
    private static int getLineCount()
    {
        if (dialogWidgets == null)
        {
            return 0;
        }

        return dialogWidgets[0].getLineCount();
    }

    /**
     * Top visible line of the text widget, 0 without one. Callers divide it by getVisibleLines to
     * get the current page.
     */
    private static int getTopLine()
    {
        if (dialogWidgets == null)
        {
            return 0;
        }

        return dialogWidgets[0].getTopLine();
    }

    /**
     * Runs one update step before painting, so a dialog that the update closes is not painted in
     * that frame.
     */
    public static void updateAndPaintDialog(Graphics g)
    {
        updateDialog();
        paintDialog(g);
    }

    /**
     * Advances the current dialog one frame. It returns the type 4 choice that was highlighted at
     * the start of the call, or -1 for every other type.
     */
    public static short updateDialog()
    {
        short selected = -1;

        switch (dialogType)
        {
            // A plain text box only lets its widget scroll; closing it is left to the screen that
            // opened it.
            case 1:
                dialogWidgets[0].update();
                break;

            case 2:

                // When update() returns true the message has ended: GameState is notified first,
                // then the dialog is cleared. Pending screen requests are honoured only for the
                // two dialogResult values checked below.
                if (dialogWidgets[0].update())
                {
                    GameState.onDialogClosed();
                    closeDialog();

                    // For any other result only the visible flag is dropped. The lock and the
                    // shop, storage and community requests stay set for a later message.
                    if (GameState.dialogResult != -300 && GameState.dialogResult != -101)
                    {
                        GameState.dialogVisible = false;
                        break;
                    }

                    GameState.dialogVisible = false;
                    GameState.dialogLocked = false;

                    // Opening the shop makes paintTrade show it with focus on the tab bar and
                    // catalog 0 loaded.
                    if (GameState.openShopPending)
                    {
                        GameState.openShopPending = false;
                        tradeOpen = true;
                        shopOpen = true;
                        active = false;
                        selectShopCategory(0);
                    }

                    if (GameState.openPetStoragePending)
                    {
                        GameState.openPetStoragePending = false;
                        tradeOpen = true;
                        petStorageOpen = true;
                        active = false;
                    }

                    // Sets communityRequested and asks for confirmation with a fixed prompt
                    // string.
                    if (GameState.openCommunityPending)
                    {
                        GameState.openCommunityPending = false;
                        GameState.communityRequested = true;
                        GameState.showConfirm("\u4ee5\u6e38\u620f\u4f1a\u53cb\uff0c|\u5171\u540c\u4f53\u4f1a\u5fc3\u5f97\uff01|\u8fdb\u5165\u73a9\u5bb6\u793e\u533a\uff1f|(\u672c\u670d\u52a1\u5b8c\u5168\u514d\u8d39)", 1);
                    }
                }

                break;

            case 4:
                // The value returned is the choice as it was before this frame's movement.
                selected = dialogParams[0];

                // Key 16388 moves the choice back and wraps from 0 to the last label; key 33024
                // moves it forward and wraps to 0. Only one key is handled per frame.
                if (GameState.keyPressed(16388))
                {
                    dialogParams[0]--;

                    if (dialogParams[0] < 0)
                    {
                        dialogParams[0] = (short)(dialogLabels.length - 1);
                    }

                    break;
                }

                if (GameState.keyPressed(33024))
                {
                    dialogParams[0]++;

                    if (dialogParams[0] >= dialogLabels.length)
                    {
                        dialogParams[0] = 0;
                    }

                    break;
                }

                // Key 65568 clears the dialog. The value returned this frame is still the choice
                // that was highlighted.
                if (GameState.keyPressed(65568))
                {
                    closeDialog();
                }

                break;

            default:
                break;
        }

        return selected;
    }

    /**
     * Draws the current dialog. Type 0 also changes its position here, so painting it twice in one
     * frame advances it twice.
     */
    public static void paintDialog(Graphics g)
    {
        switch (dialogType)
        {
            // Type 0 slides in, waits, then slides out. y counts up to 0, then params[2] counts
            // down to 0, then y counts down until the widget is fully above the top edge, and then
            // the dialog closes. A widget 30 pixels high starting at y -30 with a hold of 50 takes
            // 30 + 50 + 30 frames.
            case 0:
                dialogWidgets[0].paint(g, dialogParams[0], dialogParams[1]);

                if (dialogParams[2] > 0)
                {
                    if (dialogParams[1] < 0)
                    {
                        dialogParams[1]++;
                        return;
                    }

                    dialogParams[2]--;
                    return;
                }

                if (dialogParams[1] > -dialogWidgets[0].height)
                {
                    dialogParams[1]--;
                    return;
                }

                closeDialog();
                return;

            // Plain and full dialogs only draw their widget at the stored position.
            case 1:
            case 3:
                dialogWidgets[0].paint(g, dialogParams[0], dialogParams[1]);
                return;

            case 2:
            {
                // The frame is built from nested rectangles in four colours over a shaded fill;
                // its geometry comes from dialogParams[2..5].
                short boxX = dialogParams[2];
                short boxY = dialogParams[3];
                short boxW = dialogParams[4];
                short boxH = dialogParams[5];

                GfxUtil.resetClip(g);
                g.setColor(7287808);
                g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
                TextUtil.fillShaded(g, boxX + 1, boxY + 1, boxW - 2, boxH - 2, -95);
                g.setColor(-95);
                g.fillRect(boxX + 3, boxY + boxH - 4, boxW - 6, 1);
                g.setColor(16768392);
                g.drawRect(boxX + 2, boxY + 2, boxW - 5, boxH - 5);
                g.fillRect(boxX + 3, boxY + 3, 1, boxH - 7);
                g.setColor(15312736);
                g.drawRect(boxX + 4, boxY + 3, boxW - 8, boxH - 8);
                g.fillRect(boxX + 1, boxY + boxH - 2, boxW - 2, 1);
                g.fillRect(boxX + boxW - 2, boxY + 2, 1, boxH - 3);

                // The title tab sits above the box top (params[3]) and is params[7] + 4 high, with
                // 5 pixels of padding on each side of the text. The 24-pixel icon frame rests on
                // the box top, the same distance from the right edge of the 176-pixel width as the
                // tab is from the left edge.
                if (dialogLabels[0] != null)
                {
                    int labelWidth = TextUtil.stringWidth(dialogLabels[0]);
                    short labelX = dialogParams[2];

                    g.setColor(7287808);
                    g.drawRect(labelX, dialogParams[3] - dialogParams[7] - 4, labelWidth + 10 - 1, dialogParams[7] + 4);
                    g.setColor(15312736);
                    g.drawRect(labelX + 1, dialogParams[3] + 1 - dialogParams[7] - 4, labelWidth + 10 - 3, dialogParams[7] + 2);
                    g.setColor(16777121);
                    g.fillRect(labelX + 2, dialogParams[3] + 2 - dialogParams[7] - 4, labelWidth + 10 - 4, dialogParams[7] + 1);
                    g.setColor(7287808);
                    g.setFont(GameState.font);
                    // Anchor 36 is BOTTOM|LEFT. Subtracting half the spare tab height centres the
                    // font line vertically in the tab.
                    g.drawString(dialogLabels[0], labelX + 5, dialogParams[3] - (dialogParams[7] + 4 - TextUtil.fontHeight) / 2, 36);

                    short iconId = dialogParams[6];
                    short iconBottom = dialogParams[3];
                    int iconRight = 176 - labelX - 4;

                    if (iconId > -1)
                    {
                        g.setColor(7287808);
                        g.drawRect(iconRight - 25, iconBottom - 25, 24, 24);
                        g.setColor(15312736);
                        g.drawRect(iconRight - 25 + 1, iconBottom - 25 + 1, 22, 22);
                        GameState.drawIcon(g, iconId, iconRight - 25 + 2, iconBottom - 25 + 2, 0);
                    }
                }

                dialogWidgets[0].paint(g, dialogParams[0], dialogParams[1]);
                return;
            }

            // Type 4 lays its choices out one font line apart starting at dialogParams[4],[5], and
            // shades the row whose index equals dialogParams[0].
            case 4:
                dialogWidgets[0].paint(g, dialogParams[1], dialogParams[2]);

                for (int i = 0; i < dialogLabels.length; i++)
                {
                    short optionX = dialogParams[4];
                    int optionY = dialogParams[5] + TextUtil.fontHeight * i;

                    if (i == dialogParams[0])
                    {
                        TextUtil.fillShaded(g, optionX, optionY, dialogParams[3], TextUtil.fontHeight, -1);
                    }

                    TextUtil.drawText(g, dialogLabels[i], -16711681, -65536, optionX, optionY, dialogParams[3], TextUtil.fontHeight, 495, 3);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Maps an item attribute code to its display name. Codes 1 and 16, 2 and 17, and 6 and 13
     * share a name. Any other code gives null. The pet bonus switch in paintMenu repeats the same
     * grouping as glyph ids.
     */
    private static String attributeLabel(int attributeType)
    {
        String attributeName;

        switch (attributeType)
        {
            case 1:
            case 16:
                attributeName = "\u653b\u51fb";
                break;

            case 2:
            case 17:
                attributeName = "\u9632\u5fa1";
                break;

            case 3:
                attributeName = "\u4f53\u529b";
                break;

            case 4:
                attributeName = "\u529b\u91cf";
                break;

            case 5:
                attributeName = "\u654f\u6377";
                break;

            case 6:
            case 13:
                attributeName = "\u751f\u547d";
                break;

            case 7:
                attributeName = "\u66b4\u51fb\u7387";
                break;

            case 8:
                attributeName = "\u66b4\u51fb\u529b";
                break;

            case 9:
                attributeName = "\u5438\u8840";
                break;

            case 10:
                attributeName = "\u95ea\u907f";
                break;

            case 11:
                attributeName = "\u547d\u4e2d";
                break;

            case 12:
                attributeName = "\u91d1\u5e01";
                break;

            case 14:
                attributeName = "\u7cbe\u529b\u56de\u590d";
                break;

            case 15:
                attributeName = "\u7ecf\u9a8c";
                break;

            case 20:
                attributeName = "\u5e78\u8fd0";
                break;

            case 41:
                attributeName = "\u8bf1\u6355";
                break;

            default:
                attributeName = null;
                break;
        }

        return attributeName;
    }

    /**
     * Fills the screen body below the two-pixel top strip and draws its outline one pixel outside
     * the visible width, always at the same fixed coordinates.
     */
    private static void paintBackground(Graphics g, int x, int y, int width, int height)
    {
        GfxUtil.resetClip(g);
        g.setColor(15312736);
        g.fillRect(0, 2, 176, 204);
        g.setColor(0);
        g.drawRect(-1, 1, 177, 205);
    }

    /**
     * Raised panel: a base fill, a one-pixel light edge on the top and left, then a dark outer
     * edge and a mid-tone inner edge on the bottom and right. Width and height must be at least 2
     * for the edges to fit.
     */
    public static void fillPanel(Graphics g, int x, int y, int width, int height)
    {
        GfxUtil.resetClip(g);
        g.setColor(16768392);
        g.fillRect(x, y, width, height);
        g.setColor(16777121);
        g.fillRect(x, y, width, 1);
        g.fillRect(x, y, 1, height);
        g.setColor(7287808);
        g.fillRect(x, y + height - 1, width, 1);
        g.fillRect(x + width - 1, y + 1, 1, height - 1);
        g.setColor(15312736);
        g.fillRect(x, y + height - 2, width - 1, 1);
        g.fillRect(x + width - 2, y + 1, 1, height - 2);
    }

    /**
     * Pop-up frame used by option menus, quantity dialogs and confirm prompts. It draws an
     * outline, an inner fill, an inset line on all four sides and shadow lines, then fills the
     * content in the given colour and adds corner sprites at the bottom-left and top-right.
     */
    public static void drawFramedBox(Graphics g, int x, int y, int width, int height, int color)
    {
        GfxUtil.resetClip(g);
        g.setColor(9392387);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(16705840);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(6307872);
        g.fillRect(x + 3, y + 2, width - 6, 1);
        g.fillRect(x + 3, y + height - 3, width - 6, 1);
        g.fillRect(x + 2, y + 3, 1, height - 6);
        g.fillRect(x + width - 3, y + 3, 1, height - 6);
        g.setColor(15838530);
        g.fillRect(x, y + height - 2, width - 1, 1);
        g.fillRect(x + width - 2, y + 16, 1, height - 17);
        g.setColor(0);
        g.fillRect(x, y + height - 1, width, 1);
        g.setColor(color);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);
        drawCorner(g, x + 1, y + height, true);
        drawCorner(g, x + width - 1, y, false);
    }

    /**
     * Draws the bar with the tab at tabIndex 50 pixels wide and the others 21 wide. Tabs after the
     * selected one move right by 29 (50 − 21): with tabIndex 2, tabs 0–2 start at 0, 21 and 42,
     * and tab 3 starts at 92. Only the selected tab draws its label, while every tab draws an icon
     * frame.
     */
    private static void drawTabBar(Graphics g, boolean petMode, short[] tabs)
    {
        GfxUtil.setClip(g, 0, 2, 176, 20);
        g.setColor(7287808);
        g.fillRect(0, 2, 176, 20);
        g.setColor(16768392);
        g.fillRect(0, 21, 176, 1);

        for (int i = 0; i < tabs.length; i++)
        {
            GfxUtil.resetClip(g);

            int tabX;

            if (i > tabIndex)
            {
                tabX = 0 + i * 21 + 50 - 21;
            }
            else
            {
                tabX = 0 + i * 21;
            }

            if (i == tabIndex)
            {
                g.setColor(16768392);
                g.fillRect(tabX, 1, 47, 20);
                g.setColor(15707201);
                g.fillRect(tabX + 50 - 3, 2, 1, 19);
                g.fillRect(tabX + 50 - 2, 3, 1, 18);
                g.fillRect(tabX + 50 - 1, 4, 1, 17);
                g.setColor(10447671);
                g.fillRect(tabX, 1, 2, 20);
                g.setColor(16777121);
                g.fillRect(tabX + 1, 2, 46, 1);
                g.setColor(7287808);
                g.fillRect(tabX + 1, 1, 46, 1);
                drawLabel(g, tabs[i], tabX + 33, 5, 1, 17);
            }
            else
            {
                g.setColor(16759653);
                g.fillRect(tabX, 5, 18, 16);
                g.fillRect(tabX + 21 - 3, 6, 1, 15);
                g.fillRect(tabX + 21 - 2, 7, 1, 14);
                g.fillRect(tabX + 21 - 1, 8, 1, 13);
                g.setColor(10447671);
                g.fillRect(tabX, 5, 2, 16);
            }

            // In pet mode tab 0 uses icon frame 5; in every other case the icon frame equals the
            // tab index.
            if (petMode)
            {
                if (i == 0)
                {
                    drawTabIcon(g, tabX + 2, 19, 5);
                }
                else
                {
                    drawTabIcon(g, tabX + 2, 19, i);
                }
            }
            else
            {
                drawTabIcon(g, tabX + 2, 19, i);
            }
        }

        g.setColor(10447671);
        g.fillRect(0, 21, 176, 1);
    }

    /**
     * Draws a small rounded tag with the slot's sprite frame and, to its right, a 16-pixel cell
     * with the icon of the item equipped in that slot. y is the bottom edge, so the tag spans
     * y−13..y and the cell y−16..y.
     */
    private static void drawEquipmentSlot(Graphics g, int x, int y, int frame, int slot)
    {
        GfxUtil.resetClip(g);
        drawRoundRect(g, x, y - 13, 13, 13, 10447671, 16759653);
        drawRoundRect(g, x + 13, y - 16, 16, 16, 0, 0);
        GameState.uiSprite.setAction(5, false);
        GameState.uiSprite.drawFrame(g, x, y - 13, false, false, GameState.uiSprite.getFrame(frame), 0);

        if (GameState.player.getEquipped(slot) != null)
        {
            GameState.drawItemIcon(g, GameState.player.getEquipped(slot).getIconId(), x + 13, y - 16);
        }
    }

    /**
     * Two overlapping rectangles in the border colour leave the four corner pixels out, then the
     * fill covers the interior one pixel in. The clip is left on the rectangle, so callers that
     * draw outside it reset the clip first.
     */
    public static void drawRoundRect(Graphics g, int x, int y, int width, int height, int borderColor, int fillColor)
    {
        GfxUtil.setClip(g, x, y, width, height);
        g.setColor(borderColor);
        g.fillRect(x, y + 1, width, height - 2);
        g.fillRect(x + 1, y, width - 2, height);
        g.setColor(fillColor);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
    }

    /**
     * Solid 31×9 box on which level digits are drawn.
     */
    private static void drawLevelBox(Graphics g, int x, int y)
    {
        GfxUtil.resetClip(g);
        drawRoundRect(g, x, y, 31, 9, 7287808, 7287808);
    }

    /**
     * On rows 0–2 it moves one point between statPoints and that row's pending count, never taking
     * either below zero. On the confirm row (3) it only flips the yes/no choice. With 2 free
     * points, two increases give pending 2 and points 0, and a third increase changes nothing.
     */
    private static void adjustStat(boolean increase)
    {
        if (selectedIndex < 3)
        {
            if (increase)
            {
                if (GameState.player.statPoints > 0)
                {
                    GameState.player.statPoints--;
                    pendingCounts[selectedIndex]++;
                    return;
                }
            }
            else if (pendingCounts[selectedIndex] > 0)
            {
                pendingCounts[selectedIndex]--;
                GameState.player.statPoints++;
                return;
            }
        }
        else
        {
            confirmYes = !confirmYes;
        }
    }

    /**
     * Returns every pending point to statPoints and zeroes the counts, so statPoints plus the
     * pending counts stays the same.
     */
    private static void refundStatPoints()
    {
        for (int i = 0; i < pendingCounts.length; i++)
        {
            GameState.player.statPoints += pendingCounts[i];
            pendingCounts[i] = 0;
        }
    }

    /**
     * True when stamina, strength and agility each meet the skill's requirement at its current
     * level and that level is below the cap of 10. The requirements are checked in that order and
     * grow with the level.
     */
    private static boolean canLearnSkill(int skill)
    {
        int staminaReq = skillRequirement(skill, 0);

        if (GameState.player.stamina >= staminaReq)
        {
            int strengthReq = skillRequirement(skill, 1);

            if (GameState.player.strength >= strengthReq)
            {
                int agilityReq = skillRequirement(skill, 2);

                if (GameState.player.agility >= agilityReq && GameState.player.skillLevels[skill] < 10)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Requirement for stat 0–2 (stamina, strength, agility) of a skill, stored three per skill at
     * index skill × 3 + stat, computed as base + step × current level. Skill 4, stat 2 reads index
     * 14; with base 5, step 2 and level 3 the requirement is 11.
     */
    private static int skillRequirement(int skill, int stat)
    {
        return ItemData.skillReqBase[skill * 3 + stat] + ItemData.skillReqStep[skill * 3 + stat] * GameState.player.skillLevels[skill];
    }

    // Each option pairs a label glyph id with the sub-state it leads to.
    private static void setupOptions(int menu)
    {
        // Menus listed by their target sub-states, each ending with a 0 (close) row: 1 → 11,7,2,3;
        // 2 → 5,2,3; 3 → 16,7,2; 4 → 16,2; 5 → 7,2; 6 → 2; 7 → 9,2; 8 → 10; 9 → 17,3; 10 → 17; 11
        // → 18,2; 12 → 2,3; 13 → 11,2,3. Any other id leaves the table and optionCount as they
        // were.
        switch (menu)
        {
            case 1:
                options[0][0] = 25;
                options[0][1] = 11;
                options[1][0] = 24;
                options[1][1] = 7;
                options[2][0] = 17;
                options[2][1] = 2;
                options[3][0] = 26;
                options[3][1] = 3;
                options[4][0] = 29;
                options[4][1] = 0;
                optionCount = 5;
                return;

            case 2:
                options[0][0] = 22;
                options[0][1] = 5;
                options[1][0] = 17;
                options[1][1] = 2;
                options[2][0] = 26;
                options[2][1] = 3;
                options[3][0] = 29;
                options[3][1] = 0;
                optionCount = 4;
                return;

            case 3:
                options[0][0] = 27;
                options[0][1] = 16;
                options[1][0] = 24;
                options[1][1] = 7;
                options[2][0] = 17;
                options[2][1] = 2;
                options[3][0] = 29;
                options[3][1] = 0;
                optionCount = 4;
                return;

            case 4:
                options[0][0] = 27;
                options[0][1] = 16;
                options[1][0] = 17;
                options[1][1] = 2;
                options[2][0] = 29;
                options[2][1] = 0;
                optionCount = 3;
                return;

            case 5:
                options[0][0] = 24;
                options[0][1] = 7;
                options[1][0] = 17;
                options[1][1] = 2;
                options[2][0] = 29;
                options[2][1] = 0;
                optionCount = 3;
                return;

            case 6:
                options[0][0] = 17;
                options[0][1] = 2;
                options[1][0] = 29;
                options[1][1] = 0;
                optionCount = 2;
                return;

            case 7:
                options[0][0] = 41;
                options[0][1] = 9;
                options[1][0] = 17;
                options[1][1] = 2;
                options[2][0] = 29;
                options[2][1] = 0;
                optionCount = 3;
                return;

            case 8:
                options[0][0] = 40;
                options[0][1] = 10;
                options[1][0] = 29;
                options[1][1] = 0;
                optionCount = 2;
                return;

            case 9:
                options[0][0] = 31;
                options[0][1] = 17;
                options[1][0] = 32;
                options[1][1] = 3;
                options[2][0] = 29;
                options[2][1] = 0;
                optionCount = 3;
                return;

            case 10:
                options[0][0] = 31;
                options[0][1] = 17;
                options[1][0] = 29;
                options[1][1] = 0;
                optionCount = 2;
                return;

            case 11:
                options[0][0] = 30;
                options[0][1] = 18;
                options[1][0] = 17;
                options[1][1] = 2;
                options[2][0] = 29;
                options[2][1] = 0;
                optionCount = 3;
                return;

            case 12:
                options[0][0] = 17;
                options[0][1] = 2;
                options[1][0] = 26;
                options[1][1] = 3;
                options[2][0] = 29;
                options[2][1] = 0;
                optionCount = 3;
                return;

            case 13:
                options[0][0] = 25;
                options[0][1] = 11;
                options[1][0] = 17;
                options[1][1] = 2;
                options[2][0] = 26;
                options[2][1] = 3;
                options[3][0] = 29;
                options[3][1] = 0;
                optionCount = 4;
                break;

            default:
                break;
        }
    }

    /**
     * Draws the pop-up only when it has options and a highlighted row. It is centred on the
     * 208-pixel height, with 16 pixels per row plus 16 for the frame. For 3 options the height is
     * 64, the top is 72 and the rows are at 79, 95 and 111.
     */
    private static void drawOptionMenu(Graphics g)
    {
        if (optionCount >= 1 && subSelection >= 0)
        {
            int height = 16 * optionCount + 16;
            // Shift binds more loosely than subtraction, so this is (208 − height) / 2.
            int top = 208 - height >> 1;

            drawFramedBox(g, 65, top, 45, height, 16777121);

            for (int i = 0; i < optionCount; i++)
            {
                if (i == subSelection)
                {
                    GfxUtil.resetClip(g);
                    g.setColor(16759653);
                    g.fillRect(69, top + 7 + (i << 4), 37, 13);
                }

                drawLabel(g, options[i][0], 87, top + 8 + (i << 4), 0, 17);
            }

            drawPointer(g, 101, top + 12 + (subSelection << 4), false);
            return;
        }
    }

    /**
     * Light box with an inner outline one pixel in. It leaves the clip on the box.
     */
    public static void drawFrameBox(Graphics g, int x, int y, int width, int height)
    {
        GfxUtil.setClip(g, x, y, width, height);
        g.setColor(16777121);
        g.fillRect(x, y, width, height);
        g.setColor(15312736);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * Fills the fixed pet panel area in the given colour. paintMenu and paintTrade pass a greyed
     * colour while the active pet is dead.
     */
    private static void drawPetPanel(Graphics g, int x, int y, int width, int height, int color)
    {
        GfxUtil.setClip(g, 7, 30, 159, 75);
        g.setColor(color);
        g.fillRect(7, 30, 159, 75);
        g.setColor(15312736);
        g.drawRect(8, 31, 156, 72);
    }

    /**
     * Paints the bag tab: the equipment row, a 4×8 window onto the bag, the row counter, the
     * cursor and the detail pane for the item under the cursor. While subState is 2 it also runs
     * the detail dialog's update, so scrolling the text happens inside this paint call.
     */
    private static void drawInventory(Graphics g)
    {
        fillPanel(g, 1, 24, 174, 100);
        drawEquipmentSlot(g, 11, 41, 0, 0);
        drawEquipmentSlot(g, 46, 41, 1, 1);
        drawEquipmentSlot(g, 81, 41, 2, 2);
        drawEquipmentSlot(g, 116, 41, 3, 3);
        cursorBaseX = 8;
        cursorBaseY = 41;
        GfxUtil.setClip(g, 9, 42, 146, 74);
        g.setColor(7287808);
        g.drawRect(9, 42, 145, 73);
        g.setColor(16777121);
        g.fillRect(10, 43, 144, 72);

        for (int row = 0; row < 4; row++)
        {
            for (int col = 0; col < 8; col++)
            {
                int cellLeft = 11 + col * 18;
                int cellTop = 44 + row * 18;

                g.setColor(15312736);
                g.fillRect(cellLeft, cellTop, 17, 17);
                g.setColor(0);
                g.fillRect(cellLeft, cellTop, 16, 16);
            }
        }

        int firstRow;
        int slot;

        // The window shows bag rows 0–3 until the selection passes row 3, then keeps the selected
        // row at the bottom. selectedIndex 41 is in row 5, so rows 2–5 are shown, starting at slot
        // 16.
        if ((firstRow = selectedIndex / 8) > 3)
        {
            firstRow -= 3;
            slot = firstRow << 3;
        }
        else
        {
            slot = 0;
        }

        for (int i = 0; i < 32; i++)
        {
            if (GameState.player.getBagItem(slot) != null)
            {
                int iconId = GameState.player.getBagItem(slot).getIconId();
                int itemX = 11 + i % 8 * 18;
                int itemY = 44 + i / 8 * 18;

                GameState.drawItemIcon(g, iconId, itemX, itemY);

                // Eggs show the fixed pair 0,1 instead of a count. Other stacks below 10 get a
                // leading 0, so 5 shows as 05. Both numbers are right-aligned at neighbouring x
                // positions.
                if (ItemData.isEgg(GameState.player.getBagItem(slot)))
                {
                    drawNumber(g, 0, itemX + 18 - 5 + 1, itemY + 11, 0, 1);
                    drawNumber(g, 1, itemX + 18, itemY + 11, 0, 1);
                }
                else
                {
                    if (GameState.player.getBagItem(slot).getCount() < 10)
                    {
                        drawNumber(g, 0, itemX + 18 - 5 + 1, itemY + 11, 0, 1);
                    }

                    drawNumber(g, GameState.player.getBagItem(slot).getCount(), itemX + 18, itemY + 11, 0, 1);
                }
            }

            slot++;
        }

        // Mode 1 right-aligns the current row at x 159 and mode 2 starts the slash and total at
        // the same x, giving row/total. The current row is selectedIndex / 8 + 1, and bagSize >> 3
        // is the number of rows.
        drawNumber(g, selectedIndex < 0 ? 0 : (selectedIndex >> 3) + 1, 159, 32, 0, 1);
        drawNumber(g, ItemData.bagSize >> 3, 159, 32, 0, 2);
        mainScroll.paint(g, 163, 42, selectedIndex / 8);

        if (selectedIndex > -1)
        {
            // Numbering used with getSlotItem: the equipment row gives 0–3 and a bag cell gives
            // its index + 4.
            cursorSlot = selectedIndex + 4;

            int visibleIndex;

            // Once the window has scrolled, the selected cell is always on the bottom visible row,
            // so its visible index is 24 plus its column.
            if ((visibleIndex = selectedIndex) >= 32)
            {
                visibleIndex = 24 + visibleIndex % 8;
            }

            int targetX = 9 + visibleIndex % 8 * 18;
            int targetY = 42 + visibleIndex / 8 * 18;

            // The cursor slides at most 5 pixels per axis per frame; once both axes are within 5
            // it snaps and cursorSnap turns true, which also switches drawCursor back to its
            // animated sprite. Going from x 9 to 63 takes 10 steps and a final snap.
            if (cursorSnap)
            {
                cursorX = targetX;
                cursorY = targetY;
            }
            else
            {
                if (cursorX < targetX - 5)
                {
                    cursorX += 5;
                }
                else if (cursorX > targetX + 5)
                {
                    cursorX -= 5;
                }
                else
                {
                    cursorX = targetX;
                }

                if (cursorY < targetY - 5)
                {
                    cursorY += 5;
                }
                else if (cursorY > targetY + 5)
                {
                    cursorY -= 5;
                }
                else
                {
                    cursorY = targetY;
                }

                if (cursorX == targetX && cursorY == targetY)
                {
                    cursorSnap = true;
                }
            }

            // The moving cursor is hidden while it sits on the lifted item's slot. In the pop-up
            // and detail sub-states the cursor is drawn fixed at its target instead.
            if (pendingSlot != selectedIndex && subState <= 1)
            {
                drawCursor(g, cursorX, cursorY);
            }

            if (subState == 1)
            {
                int pendingVisible;
                int pendingRow;

                // Visible position of the lifted item: its slot minus the first visible slot, and
                // the window starts at (row − 3) × 8 once the selection is at row 4 or below. With
                // selectedIndex 41 and pendingSlot 20 this gives 20 − 16 = 4, which is row 0,
                // column 4. The held marker is drawn only when that row is 0–3.
                if ((pendingRow = (pendingVisible = pendingSlot - ((selectedIndex >= 32 ? selectedIndex >> 3 : 3) - 3 << 3)) >> 3) > -1 && pendingRow < 4)
                {
                    drawHeldCursor(g, cursorBaseX + pendingVisible % 8 * 18, cursorBaseY + pendingVisible / 8 * 18);
                }
            }
            else if (subState > 1)
            {
                drawCursor(g, targetX, targetY);
            }
        }
        else
        {
            // With no bag cell selected, an active tab highlights one of the four equipment slots,
            // spaced 35 pixels apart.
            cursorSlot = -1;

            if (active)
            {
                cursorSlot = categoryIndex;
                drawCursor(g, 22 + categoryIndex % 4 * 35, 23);
            }
        }

        fillPanel(g, 1, 126, 174, 77);
        drawFrameBox(g, 8, 131, 149, 50);

        // The detail text is rebuilt only when dirty is set. Navigation sets dirty and closes the
        // dialog, so there is one showTextBox call per change of selection.
        if (cursorSlot != -1 && GameState.player.getSlotItem(cursorSlot) != null)
        {
            GfxUtil.clipRect(g, 10, 133, 145, 45);

            if (dirty)
            {
                dirty = false;

                ItemInfo item = GameState.player.getSlotItem(cursorSlot);
                String text = "`sH" + item.getName() + "`d";

                // Type 0 items show a pet requirement or an effect line instead of attributes. The
                // price line appears only while the shop is open.
                if (item.getType() != 0)
                {
                    if (ItemData.isEquipment(item))
                    {
                        text = text + "\n\u7b49\u7ea7:" + item.getLevel() + "`d";
                    }

                    if (shopOpen)
                    {
                        text = text + "\n\u5355\u4ef7:" + ItemData.getSellPrice(item) + "`d";
                    }

                    int attributeCount = item.getAttributeCount();

                    for (int i = 0; i < attributeCount; i++)
                    {
                        text = text + "\n" + attributeLabel(item.getAttributeType(i)) + "`sR+" + item.getAttributeValue(i) + "`d";
                    }
                }
                else if (ItemInfo.requiresPet(item.getType(), item.getId()))
                {
                    text = text + "\n\u7b49\u7ea7:" + item.getCount() + "\n`cff0000" + PetManager.requirementText(item.getId()) + "`d";

                    if (item.getEffectId() > -1)
                    {
                        text = text + ItemInfo.getEffectText(item.getEffectId());
                    }
                }
                else if (item.getEffectId() > -1)
                {
                    text = text + "\n" + ItemInfo.getEffectText(item.getEffectId());
                }

                showTextBox(null, text, 12, 135, 141, 41, 7287808, false);
                // The detail scroll bar gets one page per screenful of lines plus one: 5 lines
                // with 3 visible gives 2.
                setupScroll(detailScroll, 2, 46, 1, getLineCount() / getVisibleLines() + 1);
            }
        }

        paintDialog(g);

        // In detail mode the text widget is updated here, after it has already been painted for
        // this frame.
        if (subState == 2)
        {
            updateDialog();
            detailScroll.paint(g, 163, 133, getTopLine() / getVisibleLines());
            drawPointer(g, detailScroll.getArrowX(), detailScroll.getArrowY(), false);
        }
        else if (selectedIndex > -1)
        {
            detailScroll.paint(g, 163, 133, 0);
        }

        // Page counter for the detail text, drawn whenever a text box exists.
        if (dialogWidgets != null)
        {
            drawNumber(g, getTopLine() / getVisibleLines() + 1, 159, 186, 0, 1);
            drawNumber(g, getLineCount() / getVisibleLines() + 1, 159, 186, 0, 2);
        }

        if (showHotkeyPicker)
        {
            drawHotkeyPicker(g, 35, 139);
        }

        if (shopOpen)
        {
            drawRoundRect(g, 22, 187, 52, 9, 7287808, 7287808);
            drawNumber(g, GameState.player.gold, 71, 188, 0, 1);
            drawCoinIcon(g, 9, 183);
        }

        drawOptionMenu(g);

        // The sell prompt shows sellQuantity against unitPrice, which updateInventory sets when
        // the sell option is chosen.
        if (subState == 9)
        {
            drawQuantityDialog(g, 9, sellQuantity);
        }
    }

    /**
     * Draws the hotkey page that holds subSelection, a blinking frame and the cell cursor; cells
     * are 19 pixels apart. The frame shows while blinkCounter is at most 5 and stays hidden from 6
     * until the counter passes 10 and is reset, so each cycle lasts about 11 frames.
     */
    private static void drawHotkeyPicker(Graphics g, int x, int y)
    {
        if (blinkCounter > 5)
        {
            if (blinkCounter > 10)
            {
                blinkCounter = 0;
            }
        }
        else
        {
            GfxUtil.resetClip(g);
            g.setColor(16711680);
            g.drawRect(x - 1, y - 21, 88, 21);
        }

        blinkCounter++;
        drawHotkeyBar(g, x, y, subSelection / 4);
        drawCursor(g, x + 10 + subSelection % 4 * 19, y - 20);
    }

    /**
     * Writes {kind, selectedIndex} into hotkey slot subSelection after clearing that slot through
     * the player. For a bag item (kind 2) it also calls clearItemHotkey on the item and then
     * records the new slot number on it. Kind 1 stores a skill index.
     */
    private static void assignHotkey(int kind)
    {
        int slot = subSelection;
        int source = selectedIndex;

        GameState.player.clearHotkey(slot);
        ItemData.hotkeys[slot][0] = kind;
        ItemData.hotkeys[slot][1] = source;

        if (kind == 2 && GameState.player.getBagItem(source) != null)
        {
            ItemData.clearItemHotkey(GameState.player.getBagItem(source));
            GameState.player.getBagItem(source).hotkeySlot = (byte) slot;
        }

        GameState.showMessage("\u8bbe\u7f6e\u6210\u529f");
    }

    /**
     * Draws the four cells of page 0 or 1, which are slots page × 4 to page × 4 + 3. Kind 0 shows
     * the cell digit, kind 1 a skill icon with its cooldown bar or digit, and kind 2 a bag item
     * icon with the cooldown or the digit and count. A kind 2 entry whose bag slot is empty is
     * reset to kind 0 here, so painting also edits ItemData.hotkeys.
     */
    public static void drawHotkeyBar(Graphics g, int x, int y, int page)
    {
        GameState.uiSprite.setAction(0, false);
        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(3), 0);
        GameState.uiSprite.setAction(1, false);
        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(page), 0);
        GfxUtil.resetClip(g);

        for (int i = 0; i < 4; i++)
        {
            int[] hotkey;
            // The slot index is i + page × 4, so cell 2 of page 1 is slot 6.
            int kind = (hotkey = ItemData.hotkeys[i + (page << 2)])[0];
            int index = hotkey[1];

            if (kind == 0)
            {
                drawNumber(g, hotkeyDigits[i], x + 17 + i * 19, y - 14, 1, 0);
            }

            if (kind == 2)
            {
                if (GameState.player.getBagItem(index) != null)
                {
                    GameState.drawItemIcon(g, GameState.player.getBagItem(index).getIconId(), x + 12 + i * 19, y - 18);

                    // Bag-item hotkeys all read the single set of ItemInfo cooldown fields.
                    if (!ItemInfo.cooldownReady)
                    {
                        drawCooldown(g, x + 12 + i * 19, y - 6, ItemInfo.cooldownLeft, ItemInfo.cooldownTotal);
                    }
                    else
                    {
                        drawNumber(g, hotkeyDigits[i], x + 12 + i * 19, y - 18, 0, 0);
                        drawNumber(g, GameState.player.getBagItem(index).getCount(), x + 17 + i * 19 + 18 - 5 + 1, y - 7, 0, 1);
                    }
                }
                else
                {
                    hotkey[0] = 0;
                }
            }
            else if (kind == 1)
            {
                GameState.drawItemIcon(g, GameState.player.skills[index].iconId, x + 12 + i * 19, y - 18);

                if (!GameState.player.skills[index].ready)
                {
                    drawCooldown(g, x + 12 + i * 19, y - 6, GameState.player.skills[index].cooldownLeft, GameState.player.skills[index].cooldownTotal);
                }
                else
                {
                    drawNumber(g, hotkeyDigits[i], x + 12 + i * 19, y - 18, 0, 0);
                }
            }
        }
    }

    /**
     * Draws the still-cooling part of a 16×4 bar. filled = remaining × 16 / total pixels are left
     * out on the left: with remaining 3 of 12, filled is 4 and a 12-pixel bar is drawn from x+4. A
     * negative total draws nothing. The clip is left on the bar.
     */
    private static void drawCooldown(Graphics g, int x, int y, long remaining, long total)
    {
        if (total < 0L)
        {
            return;
        }

        g.setClip(x, y, 16, 4);
        g.setColor(65280);

        int filled = (int) ((remaining << 4) / total);

        g.fillRect(x + filled, y, 16 - filled, 4);
    }

    /**
     * Two 18×9 boxes 25 pixels apart carrying choice glyphs 1 and 2. selected 0 or 1 puts the
     * pointer on that box; any other value draws no pointer.
     */
    private static void drawYesNo(Graphics g, int x, int y, int selected)
    {
        drawRoundRect(g, x, y, 18, 9, 7287808, 16777121);
        drawRoundRect(g, x + 25, y, 18, 9, 7287808, 16777121);
        drawChoiceGlyph(g, x + 9, y + 5, 0);
        drawChoiceGlyph(g, x + 25 + 9, y + 5, 1);

        if (selected == 0)
        {
            drawPointer(g, x + 13, y + 5, false);
            return;
        }

        if (selected == 1)
        {
            drawPointer(g, x + 25 + 13, y + 5, false);
        }
    }

    /**
     * Quest row shape: a body 22 pixels tall with a narrower lip two pixels above it, filled in
     * the given colour.
     */
    private static void drawListTab(Graphics g, int x, int y, int width, int height, int color)
    {
        int innerX = x + 3;
        int bodyY = y + 2;

        g.setColor(4473899);
        g.drawRect(innerX, y, width - 6 - 1, 2);
        g.drawRect(x, bodyY, width - 1, 22);
        g.setColor(color);
        g.fillRect(x + 1, bodyY + 1, width - 2, 21);
        g.fillRect(innerX, bodyY, width - 6, 1);
        g.fillRect(innerX + 1, bodyY - 1, width - 8, 1);
    }

    /**
     * Shows the reward panel for the selected quest: gold with a coin, and up to three item slots
     * 26 pixels apart. The text for the reward under subSelection is built only while
     * dialogWidgets is null, so the showTextBox call both shows it and stops further rebuilds
     * until updateMenu moves the reward cursor and closes the dialog.
     */
    private static void drawQuestRewards(Graphics g, int x, int y, int width, int height)
    {
        drawRoundRect(g, 16, 136, 35, 20, 7287808, 7287808);
        GfxUtil.resetClip(g);
        g.setColor(16777121);
        g.setFont(GameState.font);
        g.drawString(rewardLabel, 33, 136 + (20 - TextUtil.fontHeight >> 1), 17);
        drawSlotFrame(g, 73, 160);
        drawSlotFrame(g, 99, 160);
        drawSlotFrame(g, 125, 160);

        MonsterInfo quest;

        if (GameState.player.quests != null && selectedIndex > -1 && (quest = GameState.player.quests[selectedIndex]) != null)
        {
            if (quest.rewardGold > 0)
            {
                drawCoinIcon(g, 21, 162);
                drawNumber(g, quest.rewardGold, 36, 167, 0, 0);
            }

            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < quest.rewardCount; i++)
            {
                int type = quest.rewardItems[i][0];
                int id = quest.rewardItems[i][1];
                int count = quest.rewardItems[i][2];
                ItemInfo item;

                (item = ItemInfo.create(type, id)).setCount(count);
                GameState.drawItemIcon(g, item.getIconId(), 74 + i * 26, 162);

                if (dialogWidgets == null && subSelection == i)
                {
                    buffer.append("`sH" + item.getName() + "`d");

                    if (type != 0)
                    {
                        int attributeCount = item.getAttributeCount();

                        for (int j = 0; j < attributeCount; j++)
                        {
                            buffer.append("\n" + attributeLabel(item.getAttributeType(j)));
                            buffer.append("`sR+" + item.getAttributeValue(j) + "`d");
                        }
                    }
                    else
                    {
                        buffer.append("\n");

                        if (ItemInfo.requiresPet(type, id))
                        {
                            buffer.append("`cff0000" + PetManager.requirementText(id) + "`d");
                        }

                        if (ItemInfo.effectOf(id) > -1)
                        {
                            buffer.append(ItemInfo.getEffectText(ItemInfo.effectOf(id)));
                        }
                    }

                    showTextBox(null, buffer.toString(), 12, 31, 141, 76, 7287808, false);
                    setupScroll(mainScroll, 2, 80, 1, getLineCount() / getVisibleLines() + 1);
                }
            }

            buffer.setLength(0);
        }

        // The cursor column is subSelection % 3, matching the three reward slots.
        if (subSelection > -1)
        {
            drawCursor(g, 73 + subSelection % 3 * 26, 160);
        }
    }

    /**
     * Lists the three system rows with the selected one drawn inverted, then overlays the prompt
     * for subState 8 (music), 12 (save slot list), or 13 and 14 (save or quit confirmation). Each
     * overlay is a framed box centred horizontally: with charWidth 12 it is 116 wide and starts at
     * 30.
     */
    private static void drawSystemMenu(Graphics g)
    {
        GfxUtil.resetClip(g);
        fillPanel(g, 1, 24, 174, 179);
        drawFrameBox(g, 8, 29, 159, 148);

        for (int i = 0; i < systemOptions.length; i++)
        {
            if (selectedIndex == i)
            {
                g.setColor(10447671);
                g.fillRect(10, 55 + i * 24 + 3, 155, TextUtil.fontHeight + 2);
                g.setColor(16777121);
            }
            else
            {
                g.setColor(10447671);
            }

            g.setFont(GameState.font);
            g.drawString(systemOptions[i], 88, 55 + i * 24 + 4, 17);
        }

        if (subState == 8)
        {
            int width = (GameState.charWidth << 3) + 20;
            int left = 176 - width >> 1;

            drawFramedBox(g, left, 79, width, 50, 16777121);
            GfxUtil.resetClip(g);
            g.setColor(7287808);
            g.setFont(GameState.font);
            g.drawString(GameState.texts[6], 88, 102, 33);
            g.drawString(GameState.texts[4], left + 5, 104, 20);
            g.drawString(GameState.texts[5], left + width - 5, 104, 24);
            return;
        }

        if (subState == 12)
        {
            int width = GameState.charWidth * 6 + 20;
            int left = 176 - width >> 1;

            drawFramedBox(g, left, 79, width, 50, 16777121);
            g.setClip(left, 79, width, 50);
            g.setFont(GameState.font);

            int firstColor = 0;
            int secondColor = 0;

            if (subSelection == 0)
            {
                firstColor = 13565952;
            }
            else
            {
                secondColor = 13565952;
            }

            g.setColor(firstColor);
            g.drawString("<1>", left + 10, 104, 36);

            // A level of -1 marks an empty save slot.
            if (GameState.saveSlotLevels[0] == -1)
            {
                g.drawString("\u7a7a", left + 10 + GameState.charWidth * 3, 104, 36);
            }
            else
            {
                g.drawString("\u7b49\u7ea7 " + GameState.saveSlotLevels[0], left + 10 + (GameState.charWidth << 1), 104, 36);
            }

            g.setColor(secondColor);
            g.drawString("<2>", left + 10, 124, 36);

            if (GameState.saveSlotLevels[1] == -1)
            {
                g.drawString("\u7a7a", left + 10 + GameState.charWidth * 3, 124, 36);
                return;
            }

            g.drawString("\u7b49\u7ea7 " + GameState.saveSlotLevels[1], left + 10 + (GameState.charWidth << 1), 124, 36);
            return;
        }

        if (subState == 13 || subState == 14)
        {
            int width = (GameState.charWidth << 3) + 20;
            int left = 176 - width >> 1;

            drawFramedBox(g, left, 79, width, 50, 16777121);
            GfxUtil.resetClip(g);
            g.setColor(7287808);
            g.setFont(GameState.font);
            g.drawString(GameState.texts[17], 88, 102, 33);
            g.drawString(GameState.texts[4], left + 5, 104, 20);
            g.drawString(GameState.texts[5], left + width - 5, 104, 24);
        }
    }

    /**
     * Turns teleporting on and rebuilds mapList with only the visited points whose teleport flag
     * is 1, putting the pointer on the first entry. When the map screen is closed with key 262144,
     * refreshMapList restores the full visited list.
     */
    public static void enableTeleport()
    {
        mapIndex = 0;
        mapTeleportEnabled = true;

        if (true != false)
        {
            mapCount = 0;

            for (int i = 0; i < 17; i++)
            {
                if (visitedMaps[i] && mapPoints[i][3] == 1)
                {
                    mapList[mapCount++] = (byte) i;
                }
            }

            return;
        }
    }

    /**
     * Standalone map screen. It forces focus on, paints the map and then handles keys in the same
     * call, so a key's effect appears on the next frame.
     */
    public static void paintWorldMap(Graphics g)
    {
        active = true;
        paintBackground(g, 0, 2, 176, 204);
        drawTabBar(g, false, mapTabs);
        drawWorldMap(g);
        updateWorldMap();
    }

    public static void markCurrentMapVisited()
    {
        visitedMaps[currentMap] = true;
    }

    /**
     * Lists every visited point in mapPoints order. mapIndex is left as it is.
     */
    public static void refreshMapList()
    {
        mapCount = 0;

        for (int i = 0; i < 17; i++)
        {
            if (visitedMaps[i])
            {
                mapList[mapCount++] = (byte) i;
            }
        }
    }

    /**
     * subState 0 browses mapList and subState 15 is the teleport confirmation. Key 262144 in
     * browse mode also turns teleporting off and restores the full visited list. The confirm keys
     * 131072 and 65568 act only while teleporting is on.
     */
    private static void updateWorldMap()
    {
        if (subState == 0)
        {
            if (GameState.keyPressed(16388))
            {
                active = false;
                return;
            }

            if (GameState.keyPressed(4112))
            {
                // Stepping back from 0 goes to the last entry and forward past the last goes to 0.
                // With an empty list, stepping back sets mapIndex to -1, which drawWorldMap treats
                // as no selection.
                if (--mapIndex < 0)
                {
                    mapIndex = (byte) (mapCount - 1);
                    return;
                }
            }
            else if (GameState.keyPressed(8256))
            {
                if (++mapIndex > mapCount - 1)
                {
                    mapIndex = 0;
                    return;
                }
            }
            else
            {
                if (GameState.keyPressed(262144))
                {
                    mapIndex = 0;
                    active = false;
                    mapTeleportEnabled = false;
                    refreshMapList();
                    return;
                }

                if (mapTeleportEnabled && (GameState.keyPressed(131072) || GameState.keyPressed(65568)))
                {
                    byte map;

                    // Choosing the current location, or a point whose flag is 0, shows a message
                    // and stays in browse mode.
                    if ((map = mapList[mapIndex]) == currentMap)
                    {
                        GameState.showMessage("\u6211\u5c31\u5728\u8fd9\u91cc\uff01");
                        return;
                    }

                    if (mapPoints[map][3] == 1)
                    {
                        subState = 15;
                        return;
                    }

                    GameState.showMessage("\u65e0\u6cd5\u4f20\u9001\uff01");
                    return;
                }
            }
        }
        else
        {
            if (GameState.keyPressed(262144))
            {
                subState = 0;
                return;
            }

            // Teleports to the map id in column 0 of the chosen point, then resets the map screen
            // state.
            if (GameState.keyPressed(131072) || GameState.keyPressed(65568))
            {
                byte map = mapList[mapIndex];

                GameState.enterMap(mapPoints[map][0], -1, -1, -1, false, false);
                active = false;
                mapTeleportEnabled = false;
                subState = 0;
            }
        }
    }

    /**
     * Paints the map image clipped to its frame, the player marker at the current point, the
     * pointer on the chosen point, the index/count line and the chosen point's name. The image is
     * loaded on first use and cached in GameState.worldMapImage.
     */
    private static void drawWorldMap(Graphics g)
    {
        fillPanel(g, 1, 24, 174, 131);
        drawFrameBox(g, 13, 29, 149, 120);

        // The caller's clip is saved and restored around the image, so later drawing is not cut to
        // the map frame.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.setClip(15, 31, 145, 116);

        if (GameState.worldMapImage == null)
        {
            GameState.worldMapImage = GameState.loadImage("/worldmap.png");
        }

        GfxUtil.drawImage(g, GameState.worldMapImage, 0, 15, 31, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        short mapX = mapPoints[currentMap][1];
        short mapY = mapPoints[currentMap][2];
        int frame = GameState.player.getSprite().getActionFrame(0, 42);

        // The marker is offset by the 15,31 map origin minus 8,12 so the sprite frame is centred
        // on the point.
        GameState.player.getSprite().drawFrame(g, mapX + 15 - 8, mapY + 31 - 12, false, false, frame, 0);

        if (active && mapIndex > -1 && mapCount > 0)
        {
            byte map = mapList[mapIndex];

            drawPointer(g, mapPoints[map][1] + 15, mapPoints[map][2] + 31, false);
        }

        fillPanel(g, 1, 157, 174, 47);
        drawFrameBox(g, 8, 162, 160, 37);
        drawSelectArrow(g, 88, 166, false);
        drawNumber(g, mapIndex + 1, 85, 165, 0, 1);
        drawNumber(g, mapCount, 85, 165, 0, 2);
        GfxUtil.setClip(g, 10, 174, 156, 24);

        if (mapIndex > -1 && mapCount > 0)
        {
            TextUtil.drawText(g, mapNames[mapPoints[mapList[mapIndex]][0]][0], 7287808, 16777121, 10, 174, 156, 24, 0, 3);
        }

        // The teleport confirmation uses the same centred box as the system prompts.
        if (subState == 15)
        {
            String prompt = GameState.texts[17];
            int width = (GameState.charWidth << 3) + 20;
            int left = 176 - width >> 1;

            drawFramedBox(g, left, 79, width, 50, 16777121);
            GfxUtil.resetClip(g);
            TextUtil.drawText(g, prompt, 7287808, 16777121, left + 5, 84, width - 10, 40, 0, 17);
            TextUtil.drawText(g, GameState.texts[4], 7287808, 16777121, left + 5, 84, width - 10, 40, 0, 36);
            TextUtil.drawText(g, GameState.texts[5], 7287808, 16777121, left + 5, 84, width - 10, 40, 0, 40);
        }
    }

    /**
     * Fixed layout of the active pet's portrait, name, level, rank out of 7 and four stats. The
     * labels are drawn even without a pet, and the name is replaced by a fixed string while
     * activePetDead is set.
     */
    private static void drawActivePetInfo(Graphics g, int x, int y)
    {
        PetManager pet = PetManager.getActivePet();
        int left = 11;
        int top = 43;
        int size = 26;

        GfxUtil.setClip(g, left, top, size, size);
        g.setColor(0);
        g.fillRect(left + 2, top + 2, 22, 22);
        g.setColor(10447671);
        g.drawRect(left, top, 25, 25);
        g.setColor(16777121);
        g.drawRect(left + 1, top + 1, 23, 23);
        g.setColor(16768392);
        g.fillRect(left + 1, top + size - 2, 24, 1);
        g.fillRect(left + size - 2, top + 1, 1, 24);
        drawLevelBox(g, 129, 43);
        drawLabel(g, 33, 40, 57, 0, 20);
        drawLabel(g, 6, 101, 41, 0, 20);
        drawLabel(g, 10, 101, 57, 0, 20);
        drawLabel(g, 12, 13, 73, 0, 20);
        drawLabel(g, 13, 91, 73, 0, 20);
        drawLabel(g, 34, 13, 89, 11, 20);
        drawLabel(g, 35, 91, 89, 11, 20);

        if (pet != null)
        {
            int iconIndex;

            if ((iconIndex = pet.iconIndex) > -1 && GameState.petIcons[iconIndex] != null)
            {
                GfxUtil.drawImage(g, GameState.petIcons[iconIndex], 0, 16, 48, 20);
            }

            g.setClip(40, 34, 60, 20);

            if (PetManager.activePetDead)
            {
                TextUtil.drawText(g, "\u6b7b\u4ea1", 7287808, 16777121, 40, 34, 60, 20, 0, 3);
            }
            else
            {
                TextUtil.drawText(g, pet.name, 7287808, 16777121, 40, 34, 60, 20, 0, 3);
            }

            drawNumber(g, pet.level, 145, 44, 0, 7);
            drawNumber(g, pet.rank, 84, 60, 0, 1);
            drawNumber(g, 7, 84, 60, 0, 2);
            drawNumber(g, pet.hp, 160, 60, 0, 1);
            drawNumber(g, pet.attack, 75, 76, 0, 1);
            drawNumber(g, pet.defense, 160, 76, 0, 1);
            drawNumber(g, pet.hit, 75, 92, 0, 1);
            drawNumber(g, pet.dodge, 160, 92, 0, 1);
        }
    }

    /**
     * Legend square: a black 7×7 square with a 5×5 fill in the given colour.
     */
    private static void drawLegendSquare(Graphics g, int x, int y, int size, int color)
    {
        g.setColor(0);
        g.fillRect(x, y, 7, 7);
        g.setColor(color);
        g.fillRect(x + 1, y + 1, 5, 5);
    }

    /**
     * Paints and updates the shop or the pet-storage screen in one call, the shop first if both
     * flags are set. Each has tab 0 for its own list and tab 1 for the bag, which uses
     * drawInventory and updateInventory; those behave differently while shopOpen or petStorageOpen
     * is set.
     */
    public static void paintTrade(Graphics g)
    {
        if (shopOpen)
        {
            paintBackground(g, 0, 2, 176, 204);
            drawTabBar(g, false, shopTabs);

            if (tabIndex == 0)
            {
                fillPanel(g, 1, 24, 174, 50);
                drawEquipmentSlot(g, 11, 41, 0, 0);
                drawEquipmentSlot(g, 46, 41, 1, 1);
                drawEquipmentSlot(g, 81, 41, 2, 2);
                drawEquipmentSlot(g, 116, 41, 3, 3);
                g.setClip(13, 47, 128, 20);
                g.setColor(7287808);
                g.drawRect(13, 47, 127, 19);
                g.setColor(16777121);
                g.fillRect(14, 48, 126, 18);

                // Seven catalog cells starting at shopScroll. Cells past the end of a short
                // catalog stay empty.
                for (int i = 0; i < 7; i++)
                {
                    int slotTop = 49;
                    int slotLeft = 15 + i * 18;

                    g.setColor(0);
                    g.fillRect(slotLeft, slotTop, 16, 16);
                    g.setColor(15312736);
                    g.fillRect(slotLeft + 16, slotTop, 1, 17);
                    g.fillRect(slotLeft, slotTop + 16, 16, 1);

                    if (shopScroll + i < shopItemCount)
                    {
                        short code = shopItems[shopScroll + i];

                        // The item code splits into type = code / 1000 and id = code % 1000.
                        GameState.drawShopItemIcon(g, ItemInfo.iconOf(code / 1000, code % 1000), slotLeft, slotTop);
                    }
                }

                drawNumber(g, selectedIndex < 0 ? 0 : selectedIndex + 1, 159, 59, 0, 1);
                drawNumber(g, shopItemCount, 159, 59, 0, 2);

                if (selectedIndex > -1)
                {
                    drawCursor(g, 13 + shopCursor * 18, 47);
                }
                else if (active)
                {
                    drawCursor(g, 22 + categoryIndex % 4 * 35, 23);
                }

                fillPanel(g, 1, 76, 174, 127);
                drawFrameBox(g, 8, 81, 149, 100);

                // The shop detail text comes from the catalog code, so it shows base values rather
                // than those of an owned item. A required level above the player's is prefixed
                // with a different colour code.
                if (selectedIndex != -1 && selectedIndex < shopItemCount)
                {
                    GfxUtil.clipRect(g, 10, 83, 145, 95);

                    if (dirty)
                    {
                        dirty = false;

                        int type = shopItems[selectedIndex] / 1000;
                        int id = shopItems[selectedIndex] % 1000;
                        String text = "`sH" + ItemInfo.nameOf(type, id) + "`d";

                        if (type != 0)
                        {
                            String levelColor;

                            if (ItemInfo.requiredLevelOf(shopItems[selectedIndex]) > GameState.player.level)
                            {
                                levelColor = "`cff0000";
                            }
                            else
                            {
                                levelColor = "`d";
                            }

                            if (shopOpen)
                            {
                                text = text + "\n\u5355\u4ef7:" + ItemInfo.priceOf(shopItems[selectedIndex]) + "`d";
                            }

                            if (ItemInfo.isEquipmentType(type))
                            {
                                text = text + "\n" + levelColor + "\u7b49\u7ea7:" + ItemInfo.requiredLevelOf(shopItems[selectedIndex]) + "`d";
                            }

                            short attributeCount = ItemInfo.attributeCountOf(type, id);

                            for (int i = 0; i < attributeCount; i++)
                            {
                                text = text + "\n" + attributeLabel(ItemInfo.attributeTypeOf(type, id, i)) + "`sR+" + ItemInfo.attributeValueOf(type, id, i) + "`d";
                            }
                        }
                        else
                        {
                            text = text + "\n";

                            if (ItemInfo.requiresPet(type, id))
                            {
                                text = text + "`cff0000" + PetManager.requirementText(id) + "`d";
                            }

                            if (ItemInfo.effectOf(id) > -1)
                            {
                                text = text + ItemInfo.getEffectText(ItemInfo.effectOf(id));
                            }
                        }

                        showTextBox(null, text, 12, 85, 141, 91, 7287808, false);
                        setupScroll(detailScroll, 2, 100, 1, getLineCount() / getVisibleLines() + 1);
                    }
                }

                // The shop detail pane is painted before it is updated, the reverse of the order
                // in updateAndPaintDialog.
                if (selectedIndex > -1)
                {
                    paintDialog(g);
                    updateDialog();
                    detailScroll.paint(g, 163, 83, getTopLine() / getVisibleLines());
                }

                if (active && selectedIndex == -1 && categoryIndex > -1)
                {
                    TextUtil.drawText(g, shopCategoryNames[categoryIndex], 7287808, 14869218, 8, 81, 149, 100, 0, 3);
                }

                if (dialogWidgets != null)
                {
                    drawNumber(g, getTopLine() / getVisibleLines() + 1, 159, 186, 0, 1);
                    drawNumber(g, getLineCount() / getVisibleLines() + 1, 159, 186, 0, 2);
                }

                drawRoundRect(g, 22, 187, 52, 9, 7287808, 7287808);
                drawNumber(g, GameState.player.gold, 71, 188, 0, 1);
                drawCoinIcon(g, 9, 183);
                drawOptionMenu(g);

                if (subState == 10)
                {
                    drawQuantityDialog(g, 10, buyQuantity);
                }
            }
            else
            {
                drawInventory(g);
            }

            // Focus enters either the shop header (category choice) or the bag grid at slot 0, and
            // entering the bag also resets both scroll bars.
            if (!active)
            {
                if (GameState.keyPressed(33024))
                {
                    active = true;

                    if (tabIndex == 0)
                    {
                        selectedIndex = -1;
                        categoryIndex = 0;
                        selectShopCategory(0);
                        return;
                    }

                    if (tabIndex == 1)
                    {
                        selectedIndex = 0;
                        dirty = true;
                        setupScroll(mainScroll, 2, 72, 1, ItemData.bagSize / 8);
                        setupScroll(detailScroll, 2, 46, 1, 1);
                        return;
                    }
                }
                else
                {
                    // Keys 4112 and 8256 both flip between the two tabs.
                    if (GameState.keyPressed(4112))
                    {
                        tabIndex = 1 - tabIndex;
                        return;
                    }

                    if (GameState.keyPressed(8256))
                    {
                        tabIndex = 1 - tabIndex;
                        return;
                    }

                    // Closing resets the tab and the pop-up choice and clears both flags, which
                    // ends the trade screen.
                    if (GameState.keyPressed(262144))
                    {
                        tabIndex = 0;
                        subSelection = 0;
                        shopOpen = false;
                        tradeOpen = false;
                        return;
                    }
                }
            }
            else if (tabIndex == 0)
            {
                // Buy prompt: key 4112 lowers the quantity but not below 1, key 8256 raises it up
                // to 99 (held at 1 for equipment), the confirm keys buy, and key 262144 cancels.
                if (subState == 10)
                {
                    if (GameState.keyPressed(4112))
                    {
                        if (--buyQuantity >= 1)
                        {
                            return;
                        }

                        buyQuantity = 1;
                    }
                    else if (GameState.keyPressed(8256))
                    {
                        if (ItemInfo.isEquipmentType(shopItems[pendingSlot] / 1000))
                        {
                            buyQuantity = 1;
                        }
                        else
                        {
                            if (++buyQuantity <= 99)
                            {
                                return;
                            }

                            buyQuantity = 99;
                        }
                    }
                    else if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                    {
                        if (!GameState.keyPressed(262144))
                        {
                            return;
                        }

                        subState = 0;
                        pendingSlot = -1;
                        buyQuantity = 1;
                    }
                    else
                    {
                        int cost;

                        // The cost is unit price × quantity, for example 120 × 3 = 360. If gold is
                        // short, a message is shown and the prompt stays open. Otherwise the
                        // purchase is tried, and gold is spent only when buyItem succeeds and the
                        // cost is positive.
                        if ((cost = ItemInfo.priceOf(shopItems[pendingSlot]) * buyQuantity) > GameState.player.gold)
                        {
                            GameState.showMessage(GameState.texts[12]);
                        }
                        else
                        {
                            if (GameState.player.buyItem(shopItems[pendingSlot] / 1000, shopItems[pendingSlot] % 1000, buyQuantity))
                            {
                                if (cost > 0)
                                {
                                    GameState.player.spendGold(cost);
                                }

                                GameState.showMessage("\u4ea4\u6613\u6210\u529f");
                            }
                            else
                            {
                                GameState.showMessage(GameState.texts[11]);
                            }

                            buyQuantity = 1;
                            pendingSlot = -1;
                            subState = 0;
                        }
                    }
                }
                else if (GameState.keyPressed(16388))
                {
                    // The first press leaves the item row for the category header; a second press
                    // drops focus to the tab bar.
                    if (selectedIndex > -1)
                    {
                        selectedIndex = -1;
                        shopCursor = 0;
                        shopScroll = 0;
                        closeDialog();
                    }
                    else
                    {
                        active = false;
                    }
                }
                else if (GameState.keyPressed(33024))
                {
                    if (selectedIndex != -1)
                    {
                        return;
                    }

                    selectedIndex = 0;
                    shopCursor = 0;
                    shopScroll = 0;
                    closeDialog();
                    dirty = true;
                }
                else if (GameState.keyPressed(4112))
                {
                    if (selectedIndex == -1)
                    {
                        if (--categoryIndex < 0)
                        {
                            categoryIndex = 3;
                        }

                        selectShopCategory(categoryIndex);
                    }
                    else
                    {
                        // The cursor moves inside the seven-cell window and the window scrolls
                        // only at its edges, which keeps selectedIndex = shopScroll + shopCursor.
                        // The detail text is rebuilt only if the index actually changed.
                        int previous = selectedIndex;

                        if (--shopCursor < 0)
                        {
                            shopCursor = 0;

                            if (shopScroll > 0)
                            {
                                shopScroll--;
                            }
                        }

                        if (--selectedIndex < 0)
                        {
                            selectedIndex = 0;
                        }

                        if (previous == selectedIndex)
                        {
                            return;
                        }

                        closeDialog();
                        dirty = true;
                    }
                }
                else if (GameState.keyPressed(8256))
                {
                    if (selectedIndex == -1)
                    {
                        if (++categoryIndex > 3)
                        {
                            categoryIndex = 0;
                        }

                        selectShopCategory(categoryIndex);
                    }
                    else
                    {
                        int previous = selectedIndex;

                        // With 10 items, pressing right at column 6 scrolls until shopScroll is 3
                        // (10 − 7), by which point selectedIndex has reached 9 and stays clamped
                        // there.
                        if (++shopCursor > 6)
                        {
                            shopCursor = 6;

                            if (shopScroll < shopItemCount - 7)
                            {
                                shopScroll++;
                            }
                        }

                        if (++selectedIndex > shopItemCount - 1)
                        {
                            selectedIndex = shopItemCount - 1;
                        }

                        if (previous == selectedIndex)
                        {
                            return;
                        }

                        closeDialog();
                        dirty = true;
                    }
                }
                else
                {
                    if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                    {
                        if (GameState.keyPressed(262144))
                        {
                            active = false;
                            selectedIndex = -1;
                            shopCursor = 0;
                            shopScroll = 0;
                            closeDialog();
                        }

                        return;
                    }

                    // Confirm opens the buy prompt for the highlighted item and fixes its unit
                    // price.
                    if (selectedIndex >= shopItemCount || selectedIndex <= -1)
                    {
                        return;
                    }

                    subState = 10;
                    pendingSlot = selectedIndex;
                    buyQuantity = 1;
                    unitPrice = ItemInfo.priceOf(shopItems[pendingSlot]);
                }
            }
            else
            {
                updateInventory();
            }

            return;
        }

        if (petStorageOpen)
        {
            paintBackground(g, 0, 2, 176, 204);
            drawTabBar(g, true, petTabs);

            if (tabIndex == 0)
            {
                fillPanel(g, 1, 24, 174, 87);

                if (PetManager.activePetDead)
                {
                    drawPetPanel(g, 7, 30, 159, 75, 11053994);
                }
                else
                {
                    drawPetPanel(g, 7, 30, 159, 75, 16777121);
                }

                drawActivePetInfo(g, 1, 24);
                fillPanel(g, 1, 113, 174, 92);
                drawFrameBox(g, 8, 116, 159, 84);

                PetManager pet;

                // Storage cell n shows PetManager slot n + 1. An empty cell shows a fixed string
                // while focus is in the list.
                if (selectedIndex > -1 && (pet = PetManager.getPet(selectedIndex + 1)) != null)
                {
                    g.setClip(15, 120, 90, 20);
                    TextUtil.drawText(g, pet.name, 7287808, 16777121, 15, 120, 90, 20, 0, 3);
                    drawLabel(g, 33, 111, 120, 0, 20);
                    drawLabel(g, 6, 13, 145, 11, 20);
                    drawLabel(g, 10, 89, 145, 11, 20);
                    drawLabel(g, 12, 13, 159, 0, 20);
                    drawLabel(g, 13, 89, 159, 0, 20);
                    drawNumber(g, pet.rank, 161, 123, 0, 1);
                    drawNumber(g, pet.level, 75, 148, 0, 1);
                    drawNumber(g, pet.hp, 161, 148, 0, 1);
                    drawNumber(g, pet.attack, 75, 162, 0, 1);
                    drawNumber(g, pet.defense, 161, 162, 0, 1);
                }
                else if (active)
                {
                    TextUtil.drawText(g, "\u7a7a", 7287808, 14869218, 8, 116, 145, 49, 0, 3);
                }

                if (selectedIndex < 0)
                {
                    TextUtil.drawText(g, "\u5ba0\u7269\u4ed3\u5e93", 7287808, 14869218, 8, 116, 145, 49, 0, 3);
                }

                drawPetSlots(g, 16, 176);
                drawNumber(g, selectedIndex < 0 ? 0 : selectedIndex + 1, 153, 188, 0, 1);
                // Only slotCount − 1 cells are counted, matching the cells that drawPetSlots draws
                // dark.
                drawNumber(g, PetManager.slotCount - 1, 153, 188, 0, 2);

                if (selectedIndex > -1)
                {
                    drawCursor(g, 16 + selectedIndex * 18, 176);
                }

                drawOptionMenu(g);
            }
            else
            {
                drawInventory(g);
            }

            if (!active)
            {
                if (GameState.keyPressed(33024))
                {
                    active = true;

                    if (tabIndex == 0)
                    {
                        selectedIndex = 0;
                        return;
                    }

                    if (tabIndex == 1)
                    {
                        selectedIndex = 0;
                        dirty = true;
                        setupScroll(mainScroll, 2, 72, 1, ItemData.bagSize / 8);
                        setupScroll(detailScroll, 2, 46, 1, 1);
                        return;
                    }
                }
                else
                {
                    if (GameState.keyPressed(4112))
                    {
                        tabIndex = 1 - tabIndex;
                        return;
                    }

                    if (GameState.keyPressed(8256))
                    {
                        tabIndex = 1 - tabIndex;
                        return;
                    }

                    if (GameState.keyPressed(262144))
                    {
                        tabIndex = 0;
                        subSelection = 0;
                        petStorageOpen = false;
                        tradeOpen = false;
                        return;
                    }
                }
            }
            else
            {
                if (tabIndex == 0)
                {
                    // Pop-up for a pet cell. Target 17 makes PetManager slot sourceSlot + 1 the
                    // active pet and recalculates the player's stats, target 3 removes that pet,
                    // and 0 closes the pop-up.
                    if (subState == 15)
                    {
                        if (GameState.keyPressed(33024))
                        {
                            if (++subSelection > optionCount - 1)
                            {
                                subSelection = 0;
                            }
                        }
                        else if (GameState.keyPressed(16388) && --subSelection < 0)
                        {
                            subSelection = optionCount - 1;
                        }

                        if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                        {
                            if (GameState.keyPressed(262144))
                            {
                                subState = 0;
                                optionCount = 0;
                                sourceSlot = -1;
                            }
                        }
                        else
                        {
                            subState = options[subSelection][1];
                            optionCount = 0;
                        }

                        if (subState == 17)
                        {
                            PetManager.setActivePet(sourceSlot + 1);
                            optionCount = 0;
                            sourceSlot = -1;
                            subState = 0;
                            GameState.player.recalcStats();
                            return;
                        }

                        if (subState == 3)
                        {
                            PetManager.removePet(sourceSlot + 1);
                            optionCount = 0;
                            sourceSlot = -1;
                            subState = 0;
                            return;
                        }

                        if (subState == 0)
                        {
                            optionCount = 0;
                            sourceSlot = -1;
                            return;
                        }
                    }
                    else
                    {
                        if (GameState.keyPressed(16388))
                        {
                            selectedIndex = -1;
                            active = false;
                            return;
                        }

                        if (GameState.keyPressed(33024))
                        {
                            selectedIndex = 0;
                            return;
                        }

                        if (GameState.keyPressed(4112))
                        {
                            if (--selectedIndex < 0)
                            {
                                selectedIndex = 0;
                                return;
                            }
                        }
                        else if (GameState.keyPressed(8256))
                        {
                            // The selection is clamped, not wrapped, to cells 0 to slotCount − 2.
                            if (++selectedIndex > PetManager.slotCount - 2)
                            {
                                selectedIndex = PetManager.slotCount - 2;
                                return;
                            }
                        }
                        else if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                        {
                            if (GameState.keyPressed(262144))
                            {
                                active = false;
                                selectedIndex = -1;
                            }
                        }
                        else if (selectedIndex < PetManager.slotCount - 1 && selectedIndex > -1)
                        {
                            subState = 15;
                            sourceSlot = selectedIndex;
                            subSelection = 0;

                            if (PetManager.getPet(selectedIndex + 1) == null)
                            {
                                setupOptions(10);
                                return;
                            }

                            setupOptions(9);
                            return;
                        }
                    }

                    return;
                }

                updateInventory();
            }
        }
    }

    /**
     * Switches the shop list to catalog row category (0–3), sets its length and forces tab 0.
     */
    private static void selectShopCategory(int category)
    {
        shopItems = shopCatalog[category];
        shopItemCount = (short) shopItems.length;
        tabIndex = 0;
    }

    /**
     * Shared buy and sell prompt: mode 9 shows texts[8] and mode 10 shows texts[7]. It shows
     * unitPrice × quantity next to a coin, and the quantity centred under an animated arrow. With
     * unitPrice 25 and quantity 4 it shows 100.
     */
    private static void drawQuantityDialog(Graphics g, int mode, int quantity)
    {
        int width = (GameState.charWidth << 3) + 20;
        int left = 176 - width >> 1;

        drawFramedBox(g, left, 69, width, 70, 16777121);
        GfxUtil.resetClip(g);

        if (mode == 9)
        {
            TextUtil.drawText(g, GameState.texts[8], 7287808, 16777121, left + 5, 74, width - 10, 60, 0, 17);
        }
        else if (mode == 10)
        {
            TextUtil.drawText(g, GameState.texts[7], 7287808, 16777121, left + 5, 74, width - 10, 60, 0, 17);
        }

        TextUtil.drawText(g, GameState.texts[4], 7287808, 16777121, left + 5, 74, width - 10, 60, 0, 36);
        TextUtil.drawText(g, GameState.texts[5], 7287808, 16777121, left + 5, 74, width - 10, 60, 0, 40);
        drawCoinIcon(g, left + 10, 97);
        drawNumber(g, unitPrice * quantity, left + 10 + 15, 102, 0, 0);
        drawSelectArrow(g, left + (width >> 1), 124, true);
        drawNumber(g, quantity, left + (width >> 1), 123, 0, 7);
    }

    /**
     * Seven storage cells 18 pixels apart. Cells at or beyond slotCount − 1 are drawn in the panel
     * colour, and a pet icon is drawn when the slot holds a pet whose icon is loaded.
     */
    private static void drawPetSlots(Graphics g, int x, int y)
    {
        g.setClip(16, 176, 128, 20);
        g.setColor(7287808);
        g.drawRect(16, 176, 127, 19);
        g.setColor(16777121);
        g.fillRect(17, 177, 126, 18);

        for (int i = 0; i < 7; i++)
        {
            if (i < PetManager.slotCount - 1)
            {
                g.setColor(0);
            }
            else
            {
                g.setColor(16768392);
            }

            g.fillRect(18 + i * 18, 178, 16, 16);
            g.setColor(15312736);
            g.fillRect(18 + i * 18 + 16, 178, 1, 17);
            g.fillRect(18 + i * 18, 194, 16, 1);

            int iconIndex;

            if (PetManager.getPet(i + 1) != null && (iconIndex = PetManager.getPet(i + 1).iconIndex) > -1 && GameState.petIcons[iconIndex] != null)
            {
                GfxUtil.drawImage(g, GameState.petIcons[iconIndex], 0, 18 + i * 18, 178, 20);
            }
        }
    }

    /**
     * Paints the main menu tab at tabIndex; updateMenu handles the keys separately. Tabs 0 and 2
     * also recompute hasPending, and tabs 2 and 3 rebuild their text boxes when dirty is set.
     */
    public static void paintMenu(Graphics g)
    {
        paintBackground(g, 0, 2, 176, 204);
        drawTabBar(g, false, menuTabs);

        switch (tabIndex)
        {
            case 0:
            {
                // hasPending becomes true if any pending count is positive.
                int i = 0;

                while (true)
                {
                    if (i >= pendingCounts.length)
                    {
                        hasPending = false;
                        break;
                    }

                    if (pendingCounts[i] > 0)
                    {
                        hasPending = true;
                        break;
                    }

                    i++;
                }

                fillPanel(g, 1, 24, 174, 63);
                GfxUtil.setClip(g, 6, 42, 27, 42);
                g.setColor(0);
                g.fillRect(8, 44, 23, 38);
                g.setColor(10447671);
                g.drawRect(6, 42, 26, 41);
                g.setColor(16777121);
                g.drawRect(7, 43, 24, 39);
                g.setColor(16768392);
                g.fillRect(7, 82, 25, 1);
                g.fillRect(31, 43, 1, 40);

                // The portrait frame comes from the player sprite's animation data and is drawn
                // with its reference point at 19,82, the bottom of the portrait box.
                int frame = GameState.player.getSprite().animation.getFrameIndex(5, 0);

                GameState.player.getSprite().drawFrame(g, 19, 82, false, false, frame, 0);
                drawLevelBox(g, 129, 30);
                drawEquipmentSlot(g, 113, 62, 0, 0);
                drawEquipmentSlot(g, 142, 62, 2, 2);
                drawEquipmentSlot(g, 113, 80, 1, 1);
                drawEquipmentSlot(g, 142, 80, 3, 3);
                drawLabel(g, 6, 101, 28, 0, 20);
                drawLabel(g, 10, 36, 48, 0, 20);
                drawLabel(g, 11, 36, 67, 0, 20);
                drawNumber(g, GameState.player.level, 145, 31, 0, 7);
                drawNumber(g, GameState.player.hp, 84, 52, 0, 1);
                drawNumber(g, GameState.player.getMaxHp(), 84, 52, 0, 2);
                drawNumber(g, GameState.player.energy, 84, 71, 0, 1);
                drawNumber(g, GameState.player.getMaxEnergy(), 84, 71, 0, 2);
                fillPanel(g, 1, 88, 174, 29);
                drawLabel(g, 12, 13, 90, 0, 20);
                drawLabel(g, 13, 13, 103, 0, 20);
                drawLabel(g, 15, 91, 90, 0, 20);
                drawLabel(g, 14, 91, 103, 0, 20);
                drawNumber(g, GameState.player.getAttack(), 70, 93, 0, 7);
                drawNumber(g, GameState.player.getDefense(), 70, 106, 0, 7);
                drawNumber(g, GameState.player.getCritRate(), 157, 93, 0, 1);
                drawSymbol(g, 157, 93, 0);
                drawNumber(g, GameState.player.getCritDamage(), 157, 106, 0, 1);
                drawSymbol(g, 157, 106, 0);
                fillPanel(g, 1, 118, 174, 58);
                GfxUtil.resetClip(g);
                g.setColor(10447671);
                g.fillRect(1, 132, 174, 1);
                g.fillRect(1, 146, 174, 1);
                g.fillRect(1, 160, 174, 1);
                drawRoundRect(g, 51, 122, 35, 9, 7287808, 7287808);
                drawRoundRect(g, 51, 136, 35, 9, 7287808, 7287808);
                drawRoundRect(g, 51, 150, 35, 9, 7287808, 7287808);
                drawRoundRect(g, 153, 122, 19, 9, 7287808, 7287808);
                drawRoundRect(g, 153, 136, 19, 9, 7287808, 7287808);
                drawRoundRect(g, 153, 150, 19, 9, 7287808, 7287808);
                drawRoundRect(g, 137, 164, 35, 9, 7287808, 7287808);
                drawLabel(g, 7, 13, 120, 0, 20);
                drawLabel(g, 8, 13, 134, 0, 20);
                drawLabel(g, 9, 13, 148, 0, 20);
                drawLabel(g, 16, 77, 162, 0, 20);
                drawNumber(g, GameState.player.stamina, 69, 123, 0, 7);
                drawNumber(g, GameState.player.strength, 69, 137, 0, 7);
                drawNumber(g, GameState.player.agility, 69, 151, 0, 7);
                // Mode 6 with value 12 draws the single symbol cell 11 of the number sheet between
                // each base value and its bonus.
                drawNumber(g, 12, 111, 123, 0, 6);
                drawNumber(g, 12, 111, 137, 0, 6);
                drawNumber(g, 12, 111, 151, 0, 6);
                drawNumber(g, GameState.player.staminaBonus, 119, 123, 0, 0);
                drawNumber(g, GameState.player.strengthBonus, 119, 137, 0, 0);
                drawNumber(g, GameState.player.agilityBonus, 119, 151, 0, 0);

                if (pendingCounts[0] > 0)
                {
                    drawBadge(g, 141, 121, 0);
                }

                if (pendingCounts[1] > 0)
                {
                    drawBadge(g, 141, 135, 0);
                }

                if (pendingCounts[2] > 0)
                {
                    drawBadge(g, 141, 149, 0);
                }

                drawNumber(g, pendingCounts[0], 163, 123, 0, 7);
                drawNumber(g, pendingCounts[1], 163, 137, 0, 7);
                drawNumber(g, pendingCounts[2], 163, 151, 0, 7);
                drawNumber(g, GameState.player.statPoints, 155, 165, 0, 0);

                for (int row = 0; row < 3; row++)
                {
                    if (row == selectedIndex)
                    {
                        drawSelectArrow(g, 68, 124 + row * 14, true);
                    }
                    else
                    {
                        drawSelectArrow(g, 68, 124 + row * 14, false);
                    }
                }

                fillPanel(g, 1, 178, 174, 25);
                drawRoundRect(g, 116, 187, 52, 9, 7287808, 7287808);
                drawNumber(g, GameState.player.gold, 165, 188, 0, 1);
                drawCoinIcon(g, 103, 183);

                // The yes/no row appears only while points are pending, and its pointer shows only
                // when selectedIndex is 3.
                if (hasPending)
                {
                    if (selectedIndex == 3)
                    {
                        drawYesNo(g, 13, 164, confirmYes ? 0 : 1);
                        break;
                    }

                    drawYesNo(g, 13, 164, -1);
                }

                return;
            }

            case 1:
                drawInventory(g);
                return;

            case 2:
            {
                int i = 0;

                while (true)
                {
                    if (i >= trainCounts.length)
                    {
                        hasPending = false;
                        break;
                    }

                    if (trainCounts[i] > 0)
                    {
                        hasPending = true;
                        break;
                    }

                    i++;
                }

                // The skill text box is rebuilt once per dirty flag; the scroll bar is sized for
                // it only in detail mode.
                if (dirty && selectedIndex > -1)
                {
                    dirty = false;
                    showTextBox(null, ItemData.skillDescriptions[selectedIndex], 12, 144, 141, 39, 7287808, false);

                    if (subState == 2)
                    {
                        setupScroll(mainScroll, 2, 42, 1, getLineCount() / getVisibleLines() + 1);
                    }
                }

                fillPanel(g, 1, 24, 174, 110);
                g.setColor(7287808);
                g.drawRect(7, 28, 152, 66);
                g.setColor(16777121);
                g.drawRect(8, 29, 150, 64);

                for (int row = 0; row < 3; row++)
                {
                    for (int col = 0; col < 3; col++)
                    {
                        drawSlotFrame(g, 9 + col * 50, 31 + row * 21);
                        drawRoundRect(g, 30 + col * 50, 41 + row * 21, 27, 9, 7287808, 7287808);

                        // The cell index is row × 3 + col, from 0 to 8. Each cell shows level/10,
                        // any queued training count, and a badge when canLearnSkill holds.
                        int skill = row * 3 + col;
                        int levelX = 30 + col * 50 + 11;
                        int levelY = 41 + row * 21 + 1;

                        drawNumber(g, GameState.player.skillLevels[skill], levelX, levelY, 0, 1);
                        drawNumber(g, 10, levelX, levelY, 0, 2);

                        if (trainCounts[skill] > 0)
                        {
                            drawNumber(g, trainCounts[skill], levelX + 9, levelY - 9, 0, 4);
                        }

                        if (GameState.player.skills[row * 3 + col] != null)
                        {
                            GameState.drawItemIcon(g, GameState.player.skills[row * 3 + col].iconId, 11 + col * 50, 33 + row * 21);

                            if (canLearnSkill(row * 3 + col))
                            {
                                drawBadge(g, 27 + col * 50, 49 + row * 21, 2);
                            }
                        }
                    }
                }

                drawLabel(g, 16, 98, 116, 0, 20);
                drawRoundRect(g, 144, 118, 27, 9, 7287808, 7287808);
                drawNumber(g, GameState.player.skillPoints, 158, 119, 0, 7);

                // The requirement line lists only nonzero requirements, each taking 43 pixels, so
                // the boxes stay packed to the left.
                if (selectedIndex > -1 && selectedIndex < 9 && GameState.player.skillLevels[selectedIndex] < 10)
                {
                    drawLabel(g, 39, 6, 98, 0, 20);
                    drawSymbol(g, 29, 98, 3);

                    int labelX = 37;
                    int staminaReq;

                    if ((staminaReq = skillRequirement(selectedIndex, 0)) > 0)
                    {
                        drawLabel(g, 7, 37, 98, 0, 20);
                        drawRoundRect(g, 61, 100, 18, 9, 7287808, 7287808);
                        drawNumber(g, staminaReq, 70, 101, 0, 7);
                        labelX += 43;
                    }

                    int strengthReq;

                    if ((strengthReq = skillRequirement(selectedIndex, 1)) > 0)
                    {
                        drawLabel(g, 8, labelX, 98, 0, 20);
                        drawRoundRect(g, labelX + 24, 100, 18, 9, 7287808, 7287808);
                        drawNumber(g, strengthReq, labelX + 24 + 9, 101, 0, 7);
                        labelX += 43;
                    }

                    int agilityReq;

                    if ((agilityReq = skillRequirement(selectedIndex, 2)) > 0)
                    {
                        drawLabel(g, 9, labelX, 98, 0, 20);
                        drawRoundRect(g, labelX + 24, 100, 18, 9, 7287808, 7287808);
                        drawNumber(g, agilityReq, labelX + 24 + 9, 101, 0, 7);
                    }
                }

                if (selectedIndex > -1 && selectedIndex < 9)
                {
                    drawCursor(g, 9 + selectedIndex % 3 * 50, 32 + selectedIndex / 3 * 21);
                }

                fillPanel(g, 1, 136, 174, 67);
                drawFrameBox(g, 8, 141, 149, 44);
                updateAndPaintDialog(g);

                if (subState == 2)
                {
                    mainScroll.paint(g, 163, 143, getTopLine() / getVisibleLines());
                    drawNumber(g, getTopLine() / getVisibleLines() + 1, 159, 188, 0, 1);
                    drawNumber(g, getLineCount() / getVisibleLines() + 1, 159, 188, 0, 2);
                    drawPointer(g, mainScroll.getArrowX(), mainScroll.getArrowY(), false);
                }
                else if (selectedIndex > -1)
                {
                    GfxUtil.clipRect(g, 11, 144, 143, 38);
                    g.setColor(7287808);
                    g.setFont(GameState.font);

                    // Learned skills show cost and cooldown. Unlearned ones show the not-learned
                    // label with the name at the bottom of the pane.
                    if (GameState.player.skillLevels[selectedIndex] > 0)
                    {
                        g.drawString(ItemData.skillNames[selectedIndex], 82, 144, 17);
                        TextUtil.drawText(g, "\u6d88\u8017\uff1a" + GameState.player.getSkillCost(selectedIndex), 7287808, 16777121, 11, 144, 143, 38, 0, 36);
                        TextUtil.drawText(g, "\u51b7\u5374\uff1a" + GameState.player.getSkillCooldown(selectedIndex) + "\u79d2", 7287808, 16777121, 11, 144, 143, 38, 0, 40);
                    }
                    else
                    {
                        g.drawString(notLearnedLabel, 82, 144, 17);
                        g.drawString(ItemData.skillNames[selectedIndex], 82, 182, 33);
                    }
                }

                if (showHotkeyPicker)
                {
                    drawHotkeyPicker(g, 6, 132);
                }
                else if (hasPending)
                {
                    // selectedIndex 9 to 11 (selectedIndex / 3 == 3) counts as the confirm row for
                    // the pointer.
                    if (selectedIndex / 3 == 3)
                    {
                        drawYesNo(g, 21, 117, confirmYes ? 0 : 1);
                    }
                    else
                    {
                        drawYesNo(g, 21, 117, -1);
                    }
                }

                drawOptionMenu(g);
                return;
            }

            case 3:
            {
                fillPanel(g, 1, 24, 174, 100);
                drawFrameBox(g, 8, 27, 149, 84);
                updateAndPaintDialog(g);

                // The quest description is built on demand only in subState 2, after the dialog
                // has already been painted this frame, so it first appears on the next frame.
                if (dirty && selectedIndex > -1)
                {
                    dirty = false;

                    if (subState == 2)
                    {
                        showTextBox(null, GameState.player.quests[selectedIndex].description, 12, 31, 141, 76, 7287808, false);
                        setupScroll(mainScroll, 2, 80, 1, getLineCount() / getVisibleLines() + 1);
                    }
                }

                // In list mode the counter shows selection/quest count and the scroll bar follows
                // the selected index. In detail or reward mode both follow the text page.
                if (subState != 2 && subState != 6)
                {
                    drawNumber(g, selectedIndex < 0 ? 0 : selectedIndex + 1, 146, 114, 0, 1);
                    drawNumber(g, GameState.player.questCount, 146, 114, 0, 2);
                    mainScroll.paint(g, 163, 29, selectedIndex);
                    GfxUtil.resetClip(g);
                    g.setFont(GameState.font);

                    // Draws 4 rows starting at firstVisibleQuest. The selected row's tab is raised by 3
                    // pixels.
                    for (int row = firstVisibleQuest; row < firstVisibleQuest + 4; row++)
                    {
                        GfxUtil.setClip(g, 10, 26, 145, 83);

                        int rowY;

                        if (row == selectedIndex)
                        {
                            rowY = 29 + (selectedIndex - firstVisibleQuest) * 20 - 3;
                            drawListTab(g, 10, rowY, 145, 25, 16777121);
                            g.setColor(12587669);
                        }
                        else
                        {
                            rowY = 29 + (row - firstVisibleQuest) * 20;
                            drawListTab(g, 10, rowY, 145, 25, 16777121);
                            g.setColor(7287808);
                        }

                        if (GameState.player.quests != null && row < GameState.player.quests.length && GameState.player.quests[row] != null)
                        {
                            g.drawString(GameState.player.quests[row].title, 82, rowY + 3, 17);
                        }
                    }

                    if (selectedIndex > -1)
                    {
                        drawPointer(g, 15, 29 + (selectedIndex - firstVisibleQuest) * 20, true);
                    }
                }
                else
                {
                    if (dialogWidgets != null)
                    {
                        drawNumber(g, getTopLine() / getVisibleLines() + 1, 146, 114, 0, 1);
                        drawNumber(g, getLineCount() / getVisibleLines() + 1, 146, 114, 0, 2);
                    }

                    mainScroll.paint(g, 163, 29, getTopLine() / getVisibleLines());
                    drawPointer(g, mainScroll.getArrowX(), mainScroll.getArrowY(), false);
                }

                fillPanel(g, 1, 126, 174, 77);
                drawFrameBox(g, 8, 131, 149, 53);

                // subState 0 shows the completion condition; any other sub-state shows the
                // rewards.
                if (subState == 0)
                {
                    GfxUtil.resetClip(g);
                    g.setColor(7287808);
                    g.setFont(GameState.font);
                    g.drawString(conditionLabel, 16, 136, 20);

                    int statusX = 16 + TextUtil.stringWidth(conditionLabel) + 2;
                    MonsterInfo quest;

                    // Target progress lines are drawn one under another.
                    if (GameState.player.quests != null && selectedIndex > -1 && (quest = GameState.player.quests[selectedIndex]) != null)
                    {
                        // The completed label appears only for quests that have at least one
                        // target.
                        if (quest.completed && quest.targetCount > 0)
                        {
                            g.drawString(completionLabels[0], statusX, 136, 20);
                        }

                        for (int i = 0; i < quest.targetCount; i++)
                        {
                            g.drawString(ItemData.questTargetNames[quest.targetIds[i]] + ":" + quest.progress[i] + "/" + quest.required[i], 16, 156 + i * TextUtil.fontHeight, 20);
                        }
                    }

                    detailScroll.paint(g, 163, 135, 0);
                    break;
                }

                drawQuestRewards(g, 16, 136, 141, 76);
                return;
            }

            case 4:
                drawWorldMap(g);
                return;

            case 5:
            {
                fillPanel(g, 1, 24, 174, 87);

                if (PetManager.activePetDead)
                {
                    drawPetPanel(g, 7, 30, 159, 75, 11053994);
                }
                else
                {
                    drawPetPanel(g, 7, 30, 159, 75, 16777121);
                }

                drawActivePetInfo(g, 1, 24);
                fillPanel(g, 1, 113, 174, 92);
                drawFrameBox(g, 8, 116, 159, 84);

                // The active pet's rank decides which bonus rows are unlocked. Row i needs rank 2i
                // + 3, so rank 5 unlocks rows 0 and 1.
                int rank = 0;

                if (PetManager.getActivePet() != null)
                {
                    rank = PetManager.getActivePet().rank;
                }

                int lastUnlocked = -1;
                int lastLocked = -1;
                int unlockedColor = 2815974;
                int lockedColor = 10522490;
                int dotColor = 16538493;

                // Row 3 only gets its rule line; no band, label or rank box is drawn for it.
                for (int i = 0; i < 4; i++)
                {
                    g.setClip(10, 118, 155, 80);

                    int rowY = 134 + i * 16;
                    int requiredRank = (i << 1) + 3;

                    g.setColor(16768392);
                    g.fillRect(10, rowY, 155, 1);

                    if (PetManager.slotCount > 0 && rank >= requiredRank)
                    {
                        if (i < 3)
                        {
                            lastUnlocked = i;
                        }

                        g.setColor(unlockedColor);
                    }
                    else
                    {
                        if (i < 3)
                        {
                            lastLocked = i;
                        }

                        g.setColor(lockedColor);
                    }

                    if (i < 3)
                    {
                        g.fillRect(10, rowY + 1, 155, 15);
                        drawLabel(g, 33, 12, rowY + 3, 0, 20);
                        drawRoundRect(g, 48, rowY + 4, 14, 9, 7287808, 7287808);
                        drawNumber(g, requiredRank, 55, rowY + 4 + 1, 0, 7);
                    }
                }

                drawLabel(g, 0, 12, 121, 0, 20);
                drawLabel(g, 1, 122, 121, 0, 20);
                g.setClip(10, 118, 155, 80);
                drawLegendSquare(g, 36, 124, 7, unlockedColor);
                drawLegendSquare(g, 114, 124, 7, lockedColor);
                g.setColor(2042623);

                // Connector lines run from each legend square down to the last row of its kind.
                // The vertical length 14 + 16i ends at row i's dot, which is at y 141 + 16i.
                if (lastUnlocked > -1)
                {
                    g.fillRect(43, 127, 27, 1);
                    g.fillRect(69, 127, 1, 14 + lastUnlocked * 16);
                }

                if (lastLocked > -1)
                {
                    g.fillRect(81, 127, 33, 1);
                    g.fillRect(81, 127, 1, 14 + lastLocked * 16);
                }

                for (int i = 0; i < 4; i++)
                {
                    g.setClip(10, 118, 155, 80);

                    int requiredRank = (i << 1) + 3;
                    int rowY = 141 + i * 16;
                    int unlocked;

                    if (PetManager.slotCount > 0 && rank >= requiredRank)
                    {
                        unlocked = 1;
                    }
                    else
                    {
                        unlocked = 0;
                    }

                    if (i < 3)
                    {
                        g.setColor(dotColor);
                        // The dot sits at x 68 for an unlocked row and at x 80 for a locked row,
                        // on that kind's connector line.
                        g.fillRect(10 + (unlocked != 0 ? 58 : 70), rowY, 3, 3);
                    }

                    // Bonus text is shown for rows 0–2, and for row 3 only at rank 7.
                    if (PetManager.getActivePet() != null && (i < 3 || rank == 7 && i == 3))
                    {
                        int[] bonus = PetManager.getActivePet().getBonus(i);
                        int label;

                        // Maps the bonus attribute code to a label glyph id in the same groups as
                        // attributeLabel(). Unknown codes give -1, which drawLabel skips.
                        switch (bonus[0])
                        {
                            case 1:
                            case 16:
                                label = 12;
                                break;

                            case 2:
                            case 17:
                                label = 13;
                                break;

                            case 3:
                                label = 7;
                                break;

                            case 4:
                                label = 8;
                                break;

                            case 5:
                                label = 9;
                                break;

                            case 6:
                            case 13:
                                label = 10;
                                break;

                            case 7:
                                label = 15;
                                break;

                            case 8:
                                label = 14;
                                break;

                            case 10:
                                label = 35;
                                break;

                            case 11:
                                label = 34;
                                break;

                            case 12:
                                label = 37;
                                break;

                            case 14:
                                label = 11;
                                break;

                            case 15:
                                label = 36;
                                break;

                            case 20:
                                label = 38;
                                break;

                            default:
                                label = -1;
                                break;
                        }

                        // bonus[0] is the attribute code and bonus[1] the value, right-aligned to
                        // end at x 154 with symbol frame 0 drawn at that point.
                        drawLabel(g, label, 87, rowY - 4, 0, 20);
                        drawNumber(g, bonus[1], 154, rowY - 2, 0, 4);
                        drawSymbol(g, 154, rowY - 2, 0);
                    }
                }

                return;
            }

            case 6:
                drawSystemMenu(g);
                break;

            default:
                break;
        }
    }

    /**
     * Small sprite helpers. Each one selects an action of the shared uiSprite and draws one frame
     * at x,y, so any caller that then draws uiSprite directly must set its own action first.
     */
    private static void drawSymbol(Graphics g, int x, int y, int frame)
    {
        GameState.uiSprite.setAction(6, false);
        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(frame), 0);
    }

    private static void drawCoinIcon(Graphics g, int x, int y)
    {
        GameState.uiSprite.setAction(13, false);
        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(0), 0);
    }

    private static void drawBadge(Graphics g, int x, int y, int frame)
    {
        GameState.uiSprite.setAction(8, false);
        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(frame), 0);
    }

    private static void drawTabIcon(Graphics g, int x, int y, int frame)
    {
        GameState.uiSprite.setAction(4, false);
        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(frame), 0);
    }

    public static void drawOrnament(Graphics g, int x, int y)
    {
        GameState.uiSprite.setAction(7, false);
        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(0), 0);
    }

    /**
     * The animated form uses cursorSprite and advances its frame on every call. The still form
     * draws frame 0 of uiSprite action 12.
     */
    private static void drawSelectArrow(Graphics g, int x, int y, boolean animated)
    {
        if (animated)
        {
            GameState.cursorSprite.setAction(12, false);
            GameState.cursorSprite.drawFrame(g, x, y, false, false, GameState.cursorSprite.currentFrame, 0);
            GameState.cursorSprite.nextFrame();
            return;
        }

        GameState.uiSprite.setAction(12, false);
        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(0), 0);
    }

    /**
     * Draws uiSprite's current frame under action 11 without advancing it.
     */
    private static void drawHeldCursor(Graphics g, int x, int y)
    {
        GameState.uiSprite.setAction(11, false);
        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.currentFrame, 0);
    }

    /**
     * When cursorSnap is set it draws the animated cursor one pixel up and left of the cell;
     * otherwise it draws the held-cursor frame, so a sliding bag cursor shows the still image
     * until it arrives.
     */
    private static void drawCursor(Graphics g, int x, int y)
    {
        if (cursorSnap)
        {
            GameState.cursorSprite.setAction(10, false);
            GameState.cursorSprite.drawFrame(g, x - 1, y - 1, false, false, GameState.cursorSprite.currentFrame, 0);
            GameState.cursorSprite.nextFrame();
            return;
        }

        drawHeldCursor(g, x - 1, y - 1);
    }

    /**
     * Advances pointerSprite's frame on every call, so drawing two pointers in one frame makes the
     * animation run twice as fast.
     */
    private static void drawPointer(Graphics g, int x, int y, boolean flip)
    {
        GameState.pointerSprite.setAction(9, false);
        GameState.pointerSprite.drawFrame(g, x, y, flip, false, GameState.pointerSprite.currentFrame, 0);
        GameState.pointerSprite.nextFrame();
    }

    private static void drawSlotFrame(Graphics g, int x, int y)
    {
        GameState.uiSprite.setAction(0, false);
        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(1), 0);
    }

    /**
     * Frame 4 is used for the bottom-left corner and frame 5 for the top-right.
     */
    private static void drawCorner(Graphics g, int x, int y, boolean bottom)
    {
        GameState.uiSprite.setAction(0, false);

        if (bottom)
        {
            GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(4), 0);
            return;
        }

        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(5), 0);
    }

    /**
     * Choices 0 and 1 map to frames 1 and 2 of action 6.
     */
    private static void drawChoiceGlyph(Graphics g, int x, int y, int choice)
    {
        GameState.uiSprite.setAction(6, false);
        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(choice + 1), 0);
    }

    /**
     * Always draws frame 1 of action 2 at x,y.
     */
    public static void drawMarker(Graphics g, int x, int y, int frame)
    {
        GameState.uiSprite.setAction(2, false);
        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(1), 0);
    }

    public static void drawHeaderIcon(Graphics g, int x, int y)
    {
        GameState.uiSprite.setAction(3, false);
        GameState.uiSprite.drawFrame(g, x, y, false, false, GameState.uiSprite.getFrame(0), 0);
    }

    /**
     * Configures the scroll bar with mode 2 and the given height, step and page count. Callers
     * usually compute the page count as lines / visible + 1.
     */
    private static void setupScroll(ScrollBar scroll, int mode, int height, int step, int pages)
    {
        scroll.configure(2, height, step, pages);
    }

    /**
     * Handles one frame of keys for the main menu. With focus on the tab bar, keys 4112 and 8256
     * switch tabs 0–6 with wrap, 33024 enters the tab (never tab 5, and tab 3 only when there are
     * quests), and 262144 or 1 closes the menu. With focus inside, the tab's own handler runs.
     * Scroll bars for tabs 1–3 are set again on every frame while the bar has focus.
     */
    public static void updateMenu()
    {
        if (!active)
        {
            if (GameState.keyPressed(4112))
            {
                selectedIndex = -1;

                if (--tabIndex < 0)
                {
                    tabIndex = 6;
                }
            }
            else if (GameState.keyPressed(8256))
            {
                selectedIndex = -1;

                if (++tabIndex > 6)
                {
                    tabIndex = 0;
                }
            }
            else if (GameState.keyPressed(33024))
            {
                // Entering a tab starts at index 0 and also resets the map pointer.
                if (tabIndex != 5 && (tabIndex != 3 || GameState.player.questCount > 0))
                {
                    active = true;
                    selectedIndex = 0;
                    mapIndex = 0;
                }
            }
            else if (GameState.keyPressed(262144) || GameState.keyPressed(1))
            {
                GameState.menuVisible = false;
                tabIndex = 0;
                // Requests a garbage collection when the menu closes.
                System.gc();
            }

            if (tabIndex == 1)
            {
                dirty = true;
                setupScroll(mainScroll, 2, 72, 1, ItemData.bagSize / 8);
                setupScroll(detailScroll, 2, 46, 1, 1);
                return;
            }

            if (tabIndex == 2)
            {
                dirty = false;
                setupScroll(mainScroll, 2, 42, 1, 1);
                return;
            }

            if (tabIndex == 3)
            {
                dirty = false;
                setupScroll(mainScroll, 2, 80, 4, 10);
                setupScroll(detailScroll, 2, 46, 1, 1);
                return;
            }
        }
        else
        {
            switch (tabIndex)
            {
                case 0:

                    // Confirm keys either apply or refund on the confirm row, or jump to that row
                    // when points are pending. Keys 1 and 262144 refund and leave. Keys 4112 and
                    // 8256 adjust the current row. Key 33024 moves down to row 2, or to row 3 when
                    // points are pending.
                    if (subState == 0)
                    {
                        if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                        {
                            if (!GameState.keyPressed(1) && !GameState.keyPressed(262144))
                            {
                                if (GameState.keyPressed(4112))
                                {
                                    adjustStat(false);
                                    return;
                                }

                                if (GameState.keyPressed(8256))
                                {
                                    adjustStat(true);
                                    return;
                                }

                                if (GameState.keyPressed(16388))
                                {
                                    // Moving up past the first stat row leaves the tab and, like
                                    // backing out, refunds pending points.
                                    if (--selectedIndex < 0)
                                    {
                                        refundStatPoints();
                                        selectedIndex = -1;
                                        active = false;
                                        return;
                                    }

                                    break;
                                }

                                if (GameState.keyPressed(33024))
                                {
                                    selectedIndex++;

                                    if (hasPending)
                                    {
                                        if (selectedIndex > 3)
                                        {
                                            selectedIndex = 3;
                                            return;
                                        }

                                        break;
                                    }

                                    if (selectedIndex > 2)
                                    {
                                        selectedIndex = 2;
                                        return;
                                    }
                                }

                                break;
                            }

                            refundStatPoints();
                            selectedIndex = -1;
                            active = false;
                            return;
                        }

                        if (selectedIndex == 3)
                        {
                            // Applying adds each pending count to its stat, recalculates and
                            // zeroes the counts; answering no refunds them instead. Either way
                            // focus leaves the tab.
                            if (confirmYes)
                            {
                                GameState.player.stamina += pendingCounts[0];
                                GameState.player.strength += pendingCounts[1];
                                GameState.player.agility += pendingCounts[2];
                                GameState.player.recalcStats();

                                for (int i = 0; i < pendingCounts.length; i++)
                                {
                                    pendingCounts[i] = 0;
                                }
                            }
                            else
                            {
                                refundStatPoints();
                            }

                            selectedIndex = -1;
                            active = false;
                        }
                        else if (hasPending)
                        {
                            selectedIndex = 3;
                        }

                        // The yes/no choice is reset to yes after every confirm press, including a
                        // press that only jumps to the confirm row.
                        confirmYes = true;
                        return;
                    }

                    // Any confirm or back key returns from another sub-state to browsing.
                    if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                    {
                        if (!GameState.keyPressed(262144) && !GameState.keyPressed(1))
                        {
                            break;
                        }

                        subState = 0;
                        return;
                    }

                    subState = 0;
                    return;

                case 1:
                    updateInventory();
                    return;

                case 2:

                    if (subState == 0)
                    {
                        if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                        {
                            if (GameState.keyPressed(262144))
                            {
                                selectedIndex = -1;
                                active = false;
                                return;
                            }

                            if (GameState.keyPressed(33024))
                            {
                                // Moving down adds 3 and wraps within the 3×3 grid: 7 becomes 10,
                                // and 10 / 3 = 3 > 2, so it becomes 1.
                                if ((selectedIndex += 3) / 3 > 2)
                                {
                                    selectedIndex -= 9;
                                    return;
                                }

                                break;
                            }

                            if (GameState.keyPressed(16388))
                            {
                                // Moving up from the top row leaves the tab instead of wrapping.
                                if ((selectedIndex -= 3) < 0)
                                {
                                    selectedIndex = -1;
                                    active = false;
                                    return;
                                }

                                break;
                            }

                            if (GameState.keyPressed(4112))
                            {
                                // At selectedIndex 9, left and right flip the yes/no choice.
                                // Elsewhere, columns wrap within their row: column 0 going left
                                // becomes column 2.
                                if (selectedIndex == 9)
                                {
                                    confirmYes = !confirmYes;
                                    return;
                                }

                                if (selectedIndex % 3 == 0)
                                {
                                    selectedIndex += 2;
                                    return;
                                }

                                selectedIndex--;
                                return;
                            }

                            if (GameState.keyPressed(8256))
                            {
                                if (selectedIndex == 9)
                                {
                                    confirmYes = !confirmYes;
                                    return;
                                }

                                if (selectedIndex % 3 == 2)
                                {
                                    selectedIndex -= 2;
                                    return;
                                }

                                selectedIndex++;
                                return;
                            }

                            break;
                        }

                        // Picks the pop-up from the skill's level and learnability. Learned,
                        // trainable and with points gives menu 3; unlearned, learnable and with
                        // points gives menu 4; learned but either not trainable or without points
                        // gives menu 5; anything else gives menu 6.
                        if (selectedIndex > -1)
                        {
                            boolean learnable = canLearnSkill(selectedIndex);

                            if (GameState.player.skillLevels[selectedIndex] > 0 && learnable && GameState.player.skillPoints > 0)
                            {
                                setupOptions(3);
                                subState = 15;
                            }
                            else if (GameState.player.skillLevels[selectedIndex] < 1 && learnable && GameState.player.skillPoints > 0)
                            {
                                setupOptions(4);
                                subState = 15;
                            }
                            else if (GameState.player.skillLevels[selectedIndex] > 0 && (!learnable || GameState.player.skillPoints < 1))
                            {
                                setupOptions(5);
                                subState = 15;
                            }
                            else
                            {
                                setupOptions(6);
                                subState = 15;
                            }

                            subSelection = 0;
                            return;
                        }

                        break;
                    }

                    if (subState == 15)
                    {
                        if (GameState.keyPressed(33024))
                        {
                            if (++subSelection > optionCount - 1)
                            {
                                subSelection = 0;
                            }
                        }
                        else if (GameState.keyPressed(16388) && --subSelection < 0)
                        {
                            subSelection = optionCount - 1;
                        }

                        if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                        {
                            if (GameState.keyPressed(262144))
                            {
                                subState = 0;
                                optionCount = 0;
                            }
                        }
                        else
                        {
                            // Confirm enters the chosen row's target sub-state and resets the
                            // pop-up. The code below then acts on that target in the same frame.
                            subState = options[subSelection][1];
                            subSelection = 0;
                            optionCount = 0;
                        }

                        // Training spends one skill point and raises the level by one at once: the
                        // count is added to skillLevels and cleared within this block.
                        if (subState == 16)
                        {
                            GameState.player.skillPoints--;
                            trainCounts[selectedIndex]++;
                            confirmYes = true;

                            if (true != false)
                            {
                                for (int i = 0; i < trainCounts.length; i++)
                                {
                                    GameState.player.skillLevels[i] += trainCounts[i];
                                }

                                for (int i = 0; i < trainCounts.length; i++)
                                {
                                    trainCounts[i] = 0;
                                }
                            }
                            else
                            {
                                for (int i = 0; i < trainCounts.length; i++)
                                {
                                    GameState.player.skillPoints += trainCounts[i];
                                    trainCounts[i] = 0;
                                }
                            }

                            subState = 0;
                            return;
                        }

                        if (subState == 7)
                        {
                            showHotkeyPicker = true;
                            subSelection = 0;
                            return;
                        }

                        if (subState == 2)
                        {
                            dirty = true;
                            return;
                        }

                        if (subState == 0)
                        {
                            optionCount = 0;
                            return;
                        }

                        break;
                    }

                    if (subState == 2)
                    {
                        if (GameState.keyPressed(262144))
                        {
                            closeDialog();
                            subState = 0;
                            return;
                        }

                        break;
                    }

                    // Hotkey picker: keys 33024 and 16388 switch between the two pages of four,
                    // keys 4112 and 8256 move within a page with wrap, and confirm binds the
                    // selected skill as kind 1.
                    if (subState == 7)
                    {
                        if (GameState.keyPressed(33024))
                        {
                            if (subSelection / 4 == 1)
                            {
                                subSelection -= 4;
                            }
                            else
                            {
                                subSelection += 4;
                            }
                        }
                        else if (GameState.keyPressed(16388))
                        {
                            if (subSelection / 4 == 0)
                            {
                                subSelection += 4;
                            }
                            else
                            {
                                subSelection -= 4;
                            }
                        }
                        else if (GameState.keyPressed(4112))
                        {
                            if (subSelection % 4 == 0)
                            {
                                subSelection += 3;
                            }
                            else
                            {
                                subSelection--;
                            }
                        }
                        else if (GameState.keyPressed(8256))
                        {
                            if (subSelection % 4 == 3)
                            {
                                subSelection -= 3;
                            }
                            else
                            {
                                subSelection++;
                            }
                        }

                        if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                        {
                            if (!GameState.keyPressed(262144) && !GameState.keyPressed(1))
                            {
                                break;
                            }

                            subState = 0;
                            showHotkeyPicker = false;
                            return;
                        }

                        assignHotkey(1);
                        subState = 0;
                        showHotkeyPicker = false;
                        return;
                    }

                    break;

                case 3:

                    if (subState == 0)
                    {
                        if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                        {
                            if (GameState.keyPressed(262144))
                            {
                                firstVisibleQuest = 0;
                                selectedIndex = -1;
                                active = false;
                                closeDialog();
                                return;
                            }

                            if (GameState.keyPressed(33024))
                            {
                                // Moving down stops at the last quest and scrolls the four-row
                                // window so the selection stays in the bottom row; moving to 5
                                // sets firstVisibleQuest to 2.
                                if (++selectedIndex > GameState.player.questCount - 1)
                                {
                                    selectedIndex = GameState.player.questCount - 1;
                                }

                                if (selectedIndex - firstVisibleQuest > 3)
                                {
                                    firstVisibleQuest = selectedIndex - 3;
                                }

                                return;
                            }

                            if (GameState.keyPressed(16388))
                            {
                                if (--selectedIndex < 0)
                                {
                                    active = false;
                                }

                                // Scrolls up only for a valid selection above the window. Leaving
                                // the list through -1 keeps firstVisibleQuest.
                                if (selectedIndex >= 0 && selectedIndex < firstVisibleQuest)
                                {
                                    firstVisibleQuest = selectedIndex;

                                    if (selectedIndex < 0)
                                    {
                                        firstVisibleQuest = 0;
                                    }
                                }

                                return;
                            }

                            break;
                        }

                        // Confirm opens the description (subState 2) and marks it for building.
                        if (selectedIndex > -1)
                        {
                            subState = 2;
                            subSelection = -1;
                            dirty = true;
                            return;
                        }

                        break;
                    }

                    if (subState == 2)
                    {
                        if (GameState.keyPressed(262144))
                        {
                            closeDialog();
                            subState = 0;
                            setupScroll(mainScroll, 2, 80, 4, 10);
                            setupScroll(detailScroll, 2, 46, 1, 1);
                            return;
                        }

                        if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                        {
                            break;
                        }

                        // A second confirm switches to the reward view and closes the description,
                        // so drawQuestRewards builds the text for the first reward.
                        subState = 6;
                        subSelection = 0;
                        closeDialog();
                        return;
                    }

                    // Reward view: key 262144 returns to the description, and keys 4112 and 8256
                    // cycle the three reward slots and close the text so it is rebuilt.
                    if (subState == 6)
                    {
                        if (GameState.keyPressed(262144))
                        {
                            dirty = true;
                            subState = 2;
                            subSelection = -1;
                            return;
                        }

                        if (GameState.keyPressed(4112))
                        {
                            if (subSelection % 3 == 0)
                            {
                                subSelection += 2;
                            }
                            else
                            {
                                subSelection--;
                            }

                            closeDialog();
                            return;
                        }

                        if (GameState.keyPressed(8256))
                        {
                            if (subSelection % 3 == 2)
                            {
                                subSelection -= 2;
                            }
                            else
                            {
                                subSelection++;
                            }

                            closeDialog();
                            return;
                        }
                    }

                    break;

                case 4:
                    updateWorldMap();
                    return;

                case 6:

                    if (subState == 0)
                    {
                        if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                        {
                            if (!GameState.keyPressed(1) && !GameState.keyPressed(262144))
                            {
                                if (GameState.keyPressed(33024))
                                {
                                    // Moving down wraps from the last row to 0; moving up from row
                                    // 0 leaves the tab.
                                    if (++selectedIndex > 2)
                                    {
                                        selectedIndex = 0;
                                        return;
                                    }

                                    break;
                                }

                                if (GameState.keyPressed(16388) && --selectedIndex < 0)
                                {
                                    active = false;
                                    return;
                                }

                                break;
                            }

                            selectedIndex = -1;
                            active = false;
                            return;
                        }

                        // Saving is blocked in tutorial mode. Otherwise the levels of the save
                        // slots are loaded before the slot list is shown.
                        if (selectedIndex == 0)
                        {
                            if (GameState.tutorialMode)
                            {
                                GameState.showMessage("\u63d0\u793a\uff1a\u6559\u7a0b\u6a21\u5f0f|\u65e0\u6cd5\u4fdd\u5b58");
                                return;
                            }

                            GameState.loadSaveSlots("Loader_hytx");
                            subSelection = 0;
                            subState = 12;
                            return;
                        }

                        if (selectedIndex == 1)
                        {
                            subState = 8;
                            return;
                        }

                        if (selectedIndex == 2)
                        {
                            subState = 14;
                            return;
                        }

                        break;
                    }

                    // Music prompt: key 131072 turns music on and restarts the current track, and
                    // key 262144 turns it off. Both close the prompt.
                    if (subState == 8)
                    {
                        if (GameState.keyPressed(131072))
                        {
                            subState = 0;
                            GameState.musicOn = true;
                            GameState.playMusic(GameState.currentMusic);
                            return;
                        }

                        if (GameState.keyPressed(262144))
                        {
                            subState = 0;
                            GameState.musicOn = false;
                            GameState.stopMusic();
                            return;
                        }

                        break;
                    }

                    if (subState == 12)
                    {
                        if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                        {
                            if (GameState.keyPressed(262144))
                            {
                                subState = 0;
                                subSelection = 0;
                                return;
                            }

                            if (GameState.keyPressed(33024))
                            {
                                // With only two slots, both keys flip between 0 and 1.
                                subSelection = 1 - subSelection;
                                return;
                            }

                            if (GameState.keyPressed(16388))
                            {
                                subSelection = 1 - subSelection;
                                return;
                            }

                            break;
                        }

                        subState = 13;
                        return;
                    }

                    if (subState == 13)
                    {
                        if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                        {
                            if (GameState.keyPressed(262144))
                            {
                                subState = 0;
                                subSelection = 0;
                                return;
                            }

                            break;
                        }

                        // subSelection 0 saves to the first record name and 1 to the second; a
                        // confirmation message follows.
                        if (subSelection == 0)
                        {
                            GameState.saveGame("SaintStoneII_1_hytx");
                        }
                        else
                        {
                            GameState.saveGame("SaintStoneII_2_hytx");
                        }

                        subState = 0;
                        subSelection = 0;
                        GameState.showConfirm(GameState.texts[16], 1);
                        return;
                    }

                    if (subState == 14)
                    {
                        if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                        {
                            if (GameState.keyPressed(262144))
                            {
                                subState = 0;
                            }

                            break;
                        }

                        // Quitting resets the menu state, hides the menu and hands control to
                        // quitToTitle.
                        selectedIndex = -1;
                        GameState.menuVisible = false;
                        tabIndex = 0;
                        active = false;
                        GameState.returnToTitle = true;
                        subState = 0;
                        GameState.quitToTitle(false);
                        return;
                    }

                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Bag tab input, shared by the main menu, the shop and pet storage. subState 0 browses the
     * grid, 1 carries an item to swap, and 15 shows the option pop-up, after which the chosen
     * target runs: 5 equip, 18 hatch, 3 remove, 11 use, 7 hotkey picker, 9 sell, 2 details.
     * shopOpen and petStorageOpen change which options an item gets, and the shop turns off
     * carrying.
     */
    private static void updateInventory()
    {
        if (subState != 0 && subState != 1)
        {
            if (subState == 7)
            {
                if (GameState.keyPressed(33024))
                {
                    if (subSelection / 4 == 1)
                    {
                        subSelection -= 4;
                    }
                    else
                    {
                        subSelection += 4;
                    }
                }
                else if (GameState.keyPressed(16388))
                {
                    if (subSelection / 4 == 0)
                    {
                        subSelection += 4;
                    }
                    else
                    {
                        subSelection -= 4;
                    }
                }
                else if (GameState.keyPressed(4112))
                {
                    if (subSelection % 4 == 0)
                    {
                        subSelection += 3;
                    }
                    else
                    {
                        subSelection--;
                    }
                }
                else if (GameState.keyPressed(8256))
                {
                    if (subSelection % 4 == 3)
                    {
                        subSelection -= 3;
                    }
                    else
                    {
                        subSelection++;
                    }
                }

                if (GameState.keyPressed(131072) || GameState.keyPressed(65568))
                {
                    assignHotkey(2);
                    subState = 0;
                    showHotkeyPicker = false;
                    pickMode = false;
                    pendingSlot = -1;
                    return;
                }

                if (GameState.keyPressed(262144))
                {
                    subState = 0;
                    showHotkeyPicker = false;
                    pickMode = false;
                    pendingSlot = -1;
                    return;
                }
            }
            else if (subState == 15)
            {
                if (GameState.keyPressed(33024))
                {
                    if (++subSelection > optionCount - 1)
                    {
                        subSelection = 0;
                    }
                }
                else if (GameState.keyPressed(16388) && --subSelection < 0)
                {
                    subSelection = optionCount - 1;
                }

                if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
                {
                    if (GameState.keyPressed(262144))
                    {
                        subState = 0;
                        optionCount = 0;
                        pickMode = false;
                        pendingSlot = -1;
                    }
                }
                else
                {
                    // Selling (target 9) is refused for eggs, and the pop-up stays open.
                    if (options[subSelection][1] == 9 && ItemData.isEgg(GameState.player.getBagItem(selectedIndex)))
                    {
                        GameState.showMessage("\u6b64\u7269\u54c1\u65e0\u6cd5\u4ea4\u6613");
                        return;
                    }

                    subState = options[subSelection][1];
                    optionCount = 0;
                }

                if (subState == 5)
                {
                    // Equipping needs the player's level to be at least the item's level. Item
                    // types 1–4 go to equipment slots 0–3, and whatever was equipped there goes
                    // back into the same bag slot, which makes equipping a swap.
                    if (GameState.player.level >= GameState.player.getBagItem(sourceSlot).getLevel())
                    {
                        if (GameState.player.getBagItem(sourceSlot).getType() == 1)
                        {
                            ItemInfo previous = GameState.player.getEquipped(0);
                            GameState.player.equipFromBag(sourceSlot, 0);
                            GameState.player.putInBag(previous, sourceSlot);
                        }
                        else if (GameState.player.getBagItem(sourceSlot).getType() == 2)
                        {
                            ItemInfo previous = GameState.player.getEquipped(1);
                            GameState.player.equipFromBag(sourceSlot, 1);
                            GameState.player.putInBag(previous, sourceSlot);
                        }
                        else if (GameState.player.getBagItem(sourceSlot).getType() == 3)
                        {
                            ItemInfo previous = GameState.player.getEquipped(2);
                            GameState.player.equipFromBag(sourceSlot, 2);
                            GameState.player.putInBag(previous, sourceSlot);
                        }
                        else if (GameState.player.getBagItem(sourceSlot).getType() == 4)
                        {
                            ItemInfo previous = GameState.player.getEquipped(3);
                            GameState.player.equipFromBag(sourceSlot, 3);
                            GameState.player.putInBag(previous, sourceSlot);
                        }

                        GameState.effectTimer = 0;
                        GameState.playEffect(24);
                    }
                    else
                    {
                        GameState.showMessage(GameState.texts[1]);
                    }

                    pickMode = false;
                    pendingSlot = -1;
                    subState = 0;
                    return;
                }

                if (subState == 18)
                {
                    int freeSlot;

                    // Hatching needs a free pet slot. The egg's count and id are passed to
                    // PetManager.hatch and the egg is removed from the bag.
                    if ((freeSlot = PetManager.findFreeSlot()) > -1)
                    {
                        PetManager.hatch(freeSlot, GameState.player.getBagItem(sourceSlot).getCount(), GameState.player.getBagItem(sourceSlot).getId());
                        GameState.player.removeBagItem(sourceSlot);
                        GameState.showMessage("\u5b75\u5316\u6210\u529f");
                    }
                    else
                    {
                        GameState.showMessage(GameState.texts[0]);
                    }

                    pickMode = false;
                    pendingSlot = -1;
                    subState = 0;
                    return;
                }

                if (subState == 3)
                {
                    GameState.player.removeBagItem(sourceSlot);
                    pickMode = false;
                    pendingSlot = -1;
                    subState = 0;
                    GameState.showMessage("\u64cd\u4f5c\u6210\u529f");
                    return;
                }

                if (subState == 11)
                {
                    GameState.player.useItem(sourceSlot);
                    pickMode = false;
                    pendingSlot = -1;
                    subState = 0;
                    return;
                }

                if (subState == 7)
                {
                    showHotkeyPicker = true;
                    subSelection = 0;
                    return;
                }

                if (subState != 2)
                {
                    // Choosing sell only fixes the unit price; the quantity prompt runs in the
                    // subState 9 branch on later frames.
                    if (subState == 9)
                    {
                        unitPrice = ItemData.getSellPrice(GameState.player.getBagItem(sourceSlot));
                        return;
                    }

                    if (subState == 0)
                    {
                        optionCount = 0;
                        pickMode = false;
                        pendingSlot = -1;
                        return;
                    }
                }
            }
            else if (subState == 9)
            {
                // The sell quantity wraps: going below 1 selects the whole stack and going above
                // the stack goes back to 1.
                if (GameState.keyPressed(4112))
                {
                    if (--sellQuantity < 1)
                    {
                        sellQuantity = GameState.player.getBagItem(sourceSlot).getCount();
                        return;
                    }
                }
                else if (GameState.keyPressed(8256))
                {
                    if (++sellQuantity > GameState.player.getBagItem(sourceSlot).getCount())
                    {
                        sellQuantity = 1;
                        return;
                    }
                }
                else
                {
                    if (GameState.keyPressed(131072) || GameState.keyPressed(65568))
                    {
                        // A price of zero or less counts as 1 per unit, so selling 3 such items
                        // gives 3 gold; at price 40 the same sale gives 120. The stack is then
                        // reduced and removed once it is empty.
                        int price = ItemData.getSellPrice(GameState.player.getBagItem(sourceSlot));
                        int remaining = GameState.player.getBagItem(sourceSlot).getCount() - sellQuantity;
                        int total = (price <= 0 ? 1 : price) * sellQuantity;

                        GameState.player.addGold(total);
                        GameState.player.getBagItem(sourceSlot).setCount(remaining);

                        if (remaining < 1)
                        {
                            GameState.player.removeBagItem(sourceSlot);
                        }

                        GameState.showMessage("\u4ea4\u6613\u6210\u529f");
                        pickMode = false;
                        pendingSlot = -1;
                        subState = 0;
                        return;
                    }

                    if (GameState.keyPressed(262144))
                    {
                        pickMode = false;
                        pendingSlot = -1;
                        subState = 0;
                        return;
                    }
                }
            }
            else if (subState == 2 && GameState.keyPressed(262144))
            {
                subState = 0;
                pickMode = false;
                pendingSlot = -1;
                closeDialog();
                dirty = true;
            }
        }
        else if (!GameState.keyPressed(131072) && !GameState.keyPressed(65568))
        {
            // Outside the shop, key 1 lifts the selected item into subState 1; when an item is
            // already carried it puts it back without moving it.
            if (!shopOpen && GameState.keyPressed(1))
            {
                if (subState == 1)
                {
                    pickMode = false;
                    selectedIndex = pendingSlot;
                    pendingSlot = -1;
                    subState = 0;
                    return;
                }

                if (selectedIndex > -1 && GameState.player.getBagItem(selectedIndex) != null)
                {
                    pickMode = true;
                    pendingSlot = selectedIndex;
                    sourceSlot = selectedIndex;
                    subState = 1;
                    return;
                }
            }
            else
            {
                // Key 262144 cancels a carry and returns the cursor to the lifted slot; otherwise
                // it leaves the bag body.
                if (GameState.keyPressed(262144))
                {
                    if (subState == 1)
                    {
                        pickMode = false;
                        selectedIndex = pendingSlot;
                        pendingSlot = -1;
                        subState = 0;
                        return;
                    }

                    selectedIndex = -1;
                    active = false;
                    optionCount = 0;
                    closeDialog();
                    return;
                }

                if (GameState.keyPressed(4112))
                {
                    // Left and right wrap within a row of 8. Going left from column 0 jumps to
                    // column 7 with cursorSnap set, so the cursor jumps instead of sliding. On the
                    // equipment row these keys cycle categoryIndex through 0–3.
                    if (selectedIndex == -1)
                    {
                        if (--categoryIndex < 0)
                        {
                            categoryIndex = 3;
                        }
                    }
                    else if (selectedIndex % 8 == 0)
                    {
                        selectedIndex += 7;
                        cursorSnap = true;
                    }
                    else
                    {
                        selectedIndex--;
                        cursorSnap = false;
                    }

                    closeDialog();
                    dirty = true;
                    return;
                }

                if (GameState.keyPressed(8256))
                {
                    if (selectedIndex == -1)
                    {
                        if (++categoryIndex > 3)
                        {
                            categoryIndex = 0;
                        }
                    }
                    else if (selectedIndex % 8 == 7)
                    {
                        selectedIndex -= 7;
                        cursorSnap = true;
                    }
                    else
                    {
                        selectedIndex++;
                        cursorSnap = false;
                    }

                    closeDialog();
                    dirty = true;
                    return;
                }

                if (GameState.keyPressed(33024))
                {
                    if (selectedIndex == -1)
                    {
                        selectedIndex = 0;
                    }
                    else if (selectedIndex / 8 == (ItemData.bagSize >> 3) - 1)
                    {
                        selectedIndex -= ItemData.bagSize - 8;
                        cursorSnap = true;
                    }
                    else
                    {
                        selectedIndex += 8;
                        cursorSnap = false;
                    }

                    closeDialog();
                    dirty = true;
                    return;
                }

                if (GameState.keyPressed(16388))
                {
                    if (selectedIndex == -1)
                    {
                        active = false;
                    }
                    else if (selectedIndex / 8 == 0)
                    {
                        if (pickMode)
                        {
                            selectedIndex += ItemData.bagSize - 8;
                        }
                        else
                        {
                            selectedIndex = -1;
                            categoryIndex = 0;

                            if (shopOpen || petStorageOpen)
                            {
                                active = false;
                            }
                        }

                        cursorSnap = true;
                    }
                    else
                    {
                        selectedIndex -= 8;
                        cursorSnap = false;
                    }

                    closeDialog();
                    dirty = true;
                    return;
                }
            }
        }
        else
        {
            // Confirm while carrying swaps the two slots, unless the item is dropped on the slot
            // it came from.
            if (subState == 1)
            {
                if (pendingSlot != selectedIndex)
                {
                    GameState.player.swapItems(pendingSlot, selectedIndex);
                }

                pickMode = false;
                pendingSlot = -1;
                subState = 0;
                return;
            }

            if (subState != 1)
            {
                // Confirm on an occupied cell opens the pop-up for that item. In the shop it gets
                // the sell menu. In pet storage eggs get the hatch menu and other items are
                // refused. Equipment gets menu 2. Type 0 items get menu 12, 5 or 13 depending on a
                // pet requirement, quick use or use, and menu 1 otherwise.
                if (selectedIndex > -1 && GameState.player.getBagItem(selectedIndex) != null)
                {
                    pendingSlot = selectedIndex;
                    sourceSlot = selectedIndex;
                    subSelection = 0;
                    optionCount = 0;

                    if (shopOpen)
                    {
                        sellQuantity = 1;
                        setupOptions(7);
                    }
                    else if (petStorageOpen)
                    {
                        if (!ItemData.isEgg(GameState.player.getBagItem(selectedIndex)))
                        {
                            GameState.showMessage(GameState.texts[2]);
                            pendingSlot = -1;
                            sourceSlot = -1;
                            return;
                        }

                        setupOptions(11);
                    }
                    else if (ItemData.isEquipment(GameState.player.getBagItem(selectedIndex)))
                    {
                        setupOptions(2);
                    }
                    else if (GameState.player.getBagItem(selectedIndex).getType() == 0)
                    {
                        ItemInfo item;
                        int type = (item = GameState.player.getBagItem(selectedIndex)).getType();
                        int id = item.getId();

                        if (ItemInfo.requiresPet(type, id))
                        {
                            setupOptions(12);
                        }
                        else if (ItemInfo.isQuickUsable(type, id))
                        {
                            setupOptions(5);
                        }
                        else if (ItemInfo.isUsable(type, id))
                        {
                            setupOptions(13);
                        }
                        else
                        {
                            setupOptions(1);
                        }
                    }

                    subState = 15;
                    return;
                }

                // On the equipment row an equipped item gets menu 6 (details and close).
                // pendingSlot and sourceSlot are -1 there.
                if (selectedIndex == -1 && GameState.player.getEquipped(categoryIndex) != null)
                {
                    pendingSlot = selectedIndex;
                    sourceSlot = selectedIndex;
                    subSelection = 0;
                    optionCount = 0;
                    setupOptions(6);
                    subState = 15;
                    return;
                }
            }
        }
    }

    /**
     * Draws a label from the glyph sheet in GameState.labelImage, which holds 11-pixel glyphs ten
     * to a row, so glyph 23 comes from 33,22. Anchor 20 (LEFT|TOP) starts at x, 17 (HCENTER|TOP)
     * centres the run on x and 24 (RIGHT|TOP) ends it at x; spacing adds pixels between glyphs. A
     * negative id draws nothing.
     */
    public static void drawLabel(Graphics g, int labelId, int x, int y, int spacing, int anchor)
    {
        if (labelId < 0)
        {
            return;
        }

        short[] glyphs = GameState.getLabelGlyphs(labelId);
        int length = glyphs.length;
        int left = x;

        if (anchor == 20)
        {
            left = x;
        }
        else if (anchor == 17)
        {
            // The run width is 11 per glyph plus spacing between glyphs: 3 glyphs with spacing 0
            // are 33 wide, so a centred run starts at x − 16.
            left = x - (length * 11 + spacing * (length - 1) >> 1);
        }
        else if (anchor == 24)
        {
            left = x - (length * 11 + spacing * (length - 1));
        }

        for (int i = 0; i < length; i++)
        {
            short glyph = glyphs[i];
            int glyphX = left + (spacing + 11) * i;
            int sourceX = glyph % 10 * 11;
            int sourceY = glyph / 10 * 11;

            // Each glyph is drawn by clipping to its cell and offsetting the whole sheet; the clip
            // is reset afterwards.
            g.setClip(glyphX, y, 11, 11);
            g.drawImage(GameState.labelImage, glyphX - sourceX, y - sourceY, 20);
            GfxUtil.resetClip(g);
        }
    }

    // mode: 0/2/5/7 draw left to right (2 adds a leading slash, 5 a trailing plus, 7 centres),
    // 6 draws a single symbol, anything else draws right-aligned (3 adds a slash, 4 a leading plus).
    public static void drawNumber(Graphics g, int value, int x, int y, int style, int mode)
    {
        // style chooses the sheet: 0 is small 5×7; 1 and the recoloured 2 and 3 are 6×8; 4 is
        // large 12×15 with digits 10 apart. Styles 2 and 3 are built from one image file on first
        // use and cached in numberImages. Styles 0, 1 and 4 must already be loaded, and a missing
        // sheet draws nothing. Cell n of a sheet starts at n × digitWidth, with digits 0–9 first.
        Image image = null;
        int digitWidth = 0;
        int digitHeight = 0;
        int step = 0;

        switch (style)
        {
            case 0:
                image = GameState.numberImages[style];
                digitWidth = 5;
                digitHeight = 7;
                step = 5;
                break;

            case 1:
                image = GameState.numberImages[style];
                digitWidth = 6;
                digitHeight = 8;
                step = 6;
                break;

            case 2:

                if (GameState.numberImages[style] == null)
                {
                    image = GameState.numberImages[style] = loadNumberImage("/num_large.png", 0);
                }
                else
                {
                    image = GameState.numberImages[style];
                }

                digitWidth = 6;
                digitHeight = 8;
                step = 6;
                break;

            case 3:

                if (GameState.numberImages[style] == null)
                {
                    image = GameState.numberImages[style] = loadNumberImage("/num_large.png", 1);
                }
                else
                {
                    image = GameState.numberImages[style];
                }

                digitWidth = 6;
                digitHeight = 8;
                step = 6;
                break;

            case 4:
                image = GameState.numberImages[style];
                digitWidth = 12;
                digitHeight = 15;
                step = 10;
                break;

            default:
                break;
        }

        if (image != null)
        {
            // Counts the characters of the value's decimal text to get lastDigit, the position of
            // the most significant digit: 472 gives 2.
            numberBuffer.append(value);

            int lastDigit = numberBuffer.length() - 1;

            numberBuffer.setLength(0);

            if (mode == 0 || mode == 2 || mode == 5 || mode == 7)
            {
                if (mode == 2)
                {
                    g.setClip(x, y, digitWidth, digitHeight);
                    g.drawImage(image, x - digitWidth * 10, y, 20);
                    x += step;
                }
                else if (mode == 5)
                {
                    // Mode 5 draws cell 11 just past the last digit, at x − 1 + step × digit
                    // count.
                    g.setClip(x - 1 + step * (lastDigit + 1), y, digitWidth, digitHeight);
                    g.drawImage(image, x - 1 + step * (lastDigit + 1) - digitWidth * 11, y, 20);
                }
                else if (mode == 7)
                {
                    // Centring moves the run left by half its width: three digits of width 6 start
                    // 9 pixels left of x.
                    x -= (lastDigit + 1) * digitWidth / 2;
                }

                // Draws left to right from the most significant digit. Each digit is value %
                // 10^(d+1) / 10^d, so for 472 and d = 1: 472 % 100 = 72, and 72 / 10 = 7.
                for (int digit = lastDigit; digit > -1; digit--)
                {
                    g.setClip(x + step * (lastDigit - digit), y, digitWidth, digitHeight);
                    g.drawImage(image, x + step * (lastDigit - digit) - value % pow(10, digit + 1) / pow(10, digit) * digitWidth, y, 20);
                }

                return;
            }

            if (mode != 6)
            {
                if (mode == 3)
                {
                    x -= step;
                    g.setClip(x, y, digitWidth, digitHeight);
                    g.drawImage(image, x - digitWidth * 10, y, 20);
                }

                // Right alignment ends the run at x: 472 with step 6 at x 159 starts at 141, with
                // the 2 at 153. Mode 3 first moves x one step left to draw cell 10, so the digits
                // end where that cell begins.
                int left = x - (lastDigit + 1) * step;

                for (int digit = 0; digit < lastDigit + 1; digit++)
                {
                    g.setClip(left + step * (lastDigit - digit), y, digitWidth, digitHeight);
                    g.drawImage(image, left + step * (lastDigit - digit) - value % pow(10, digit + 1) / pow(10, digit) * digitWidth, y, 20);
                }

                if (mode == 4)
                {
                    int plusX = left - digitWidth;

                    g.setClip(plusX, y, digitWidth, digitHeight);
                    g.drawImage(image, plusX - digitWidth * 11, y, 20);
                }

                return;
            }

            // Mode 6 draws a single cell chosen by value: 12 gives cell 11, 11 gives cell 12 and
            // 10 gives cell 13. Any other value draws nothing.
            g.setClip(x, y, digitWidth, digitHeight);

            if (value == 11)
            {
                g.drawImage(image, x - digitWidth * 12, y, 20);
                return;
            }

            if (value == 10)
            {
                g.drawImage(image, x - digitWidth * 13, y, 20);
                return;
            }

            if (value == 12)
            {
                g.drawImage(image, x - digitWidth * 11, y, 20);
                return;
            }
        }
    }

    /**
     * Reads the whole resource into memory and builds an image with the two source colours
     * replaced by the variant's pair, variant 0 or any other value. Any exception leaves the
     * result null, so drawNumber draws nothing for that style and tries to load it again on its
     * next call.
     */
    private static Image loadNumberImage(String path, int variant)
    {
        int[] sourceColors = { 4671303, 15070447};
        int[] targetColors;

        if (variant == 0)
        {
            targetColors = new int[] { 2368548, 16773632};
        }
        else
        {
            targetColors = new int[] { 2368548, 16711680};
        }

        Image image = null;

        try
        {
            // path.getClass() is String.class. The leading slash makes the path absolute from the
            // resource root.
            InputStream stream = path.getClass().getResourceAsStream(path);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int b;

            // Read to the end: available() and one read may each give fewer bytes than the file.
            while ((b = stream.read()) != -1)
            {
                buffer.write(b);
            }

            stream.close();
            byte[] data = buffer.toByteArray();
            image = GameState.createRecoloredImage(data, data.length, sourceColors, targetColors);
        }
        catch (Exception e) {}

        return image;
    }

    /**
     * Integer power for exponents of 0 and above, by repeated multiplication: pow(10, 3) goes 10,
     * 100, 1000. Results outside the int range wrap around.
     */
    public static int pow(int base, int exponent)
    {
        int result = base;

        if (exponent == 0)
        {
            return 1;
        }

        if (exponent == 1)
        {
            return base;
        }

        for (int i = 2; i <= exponent; i++)
        {
            result *= base;
        }

        return result;
    }
}
