/*
 * Runs the game's frame loop and holds its shared static state. A thread started by start() asks
 * the canvas to repaint about every 70 ms; each paint calls frame(), which takes the keys that
 * Screen.keyPressed gathered into a bitmask since the last frame, counts the item cooldown down,
 * and paints and updates exactly one screen: trade, world map, menu, field or title, with a
 * message box on top when one is up. The field and title screens move to other screens only by
 * setting the static flags and fields that frame() checks. Helpers save the player to record
 * stores, recolour palette PNGs, draw icon cells and play MIDI through MMAPI players.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game state and the frame loop. All state is static, as GameMenu expects. GameState cannot
 * be the Canvas itself, because its static keyPressed(int mask) would clash with
 * Canvas.keyPressed(int keyCode), so the canvas is the nested Screen.
 */
public final class GameState implements Runnable
{
    /**
     * One frame lasts 70 ms, about 14 frames a second. Cooldowns count down by this much a frame.
     */
    private static final int FRAME_MS = 70;
    /**
     * Shared texts looked up by index; texts[4] and texts[5] label the two sides of a confirm box.
     */
    public static final String[] texts = new String[] { "\u5ba0\u7269\u680f\u5df2\u6ee1", "\u7b49\u7ea7\u4e0d\u8db3\uff0c\u65e0\u6cd5\u88c5\u5907", "\u53ea\u80fd\u653e\u5165\u5ba0\u7269\u86cb", null, "\u786e\u5b9a", "\u8fd4\u56de", "\u5f00\u542f\u97f3\u4e50\uff1f", "\u8d2d\u4e70\u6570\u91cf", "\u51fa\u552e\u6570\u91cf", null, null, "\u80cc\u5305\u5df2\u6ee1", "\u91d1\u5e01\u4e0d\u8db3", null, null, null, "\u4fdd\u5b58\u6210\u529f", "\u786e\u5b9a\u5417\uff1f"};
    public static PlayerData player;
    public static boolean menuVisible = false;
    public static boolean dialogVisible = false;
    public static boolean dialogLocked = false;
    public static boolean openShopPending = false;
    public static boolean openPetStoragePending = false;
    public static boolean openCommunityPending = false;
    public static boolean communityRequested = false;
    public static boolean musicOn = false;
    public static boolean tutorialMode = false;
    public static boolean returnToTitle = false;
    public static int dialogResult = 0;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of the sample character in the small system font, used as a unit for laying out text.
     */
    public static int charWidth = font.charWidth('\u4e2d');
    public static Image labelImage = loadImage("/labels.png");
    public static Image[] numberImages = new Image[] { loadImage("/num_small.png"), loadImage("/num_mid.png"), null, null, loadImage("/num_big.png")};
    public static Image worldMapImage;
    public static Image[] petIcons = new Image[] { loadImage("/pet0.png"), loadImage("/pet1.png"), loadImage("/pet2.png")};
    public static AnimatedSprite uiSprite = new AnimatedSprite("/ui.spr");
    /**
     * The cursor and pointer share the animation loaded for uiSprite, so the sheet is read once
     * while each sprite keeps its own step.
     */
    public static AnimatedSprite cursorSprite = new AnimatedSprite(uiSprite.animation);
    public static AnimatedSprite pointerSprite = new AnimatedSprite(uiSprite.animation);
    /**
     * Level stored in each of the two save slots, or -1 for an empty slot; loadSaveSlots fills it
     * and saveGame updates it.
     */
    public static int[] saveSlotLevels = new int[] { -1, -1};
    public static int currentMusic = 0;
    /**
     * Frames since the last sound effect; the frame loop counts it up.
     */
    public static int effectTimer = 0;
    private static int mapId = 0;
    private static MIDlet midlet;
    private static Player music;
    private static Player effect;
    private static Image iconImage = loadImage("/icons.png");
    private static Image portraitImage = loadImage("/portraits.png");
    /**
     * One pair of glyph cells for each of the 42 labels, filled by the static block below.
     */
    private static short[][] labelGlyphs = new short[42][];
    /**
     * Bits of keys pressed since the last frame, written from the event thread under the
     * GameState.class lock; frame() moves them into keys.
     */
    private static int pendingKeys = 0;
    /**
     * The key bits this frame works with; keyPressed(mask) tests against it, so every test in one
     * frame sees the same keys.
     */
    private static int keys = 0;
    /**
     * The text of the open message box, or null when none is up; '|' splits it into lines.
     */
    private static String message;
    private static boolean messageConfirm = false;
    /**
     * Frames left before a plain message closes itself: 21 frames of 70 ms is about 1.5 seconds.
     */
    private static int messageTimer = 0;
    private static String loaderName = "";
    private static boolean helpOpen = false;
    private static int titleIndex = 0;
    private static int serviceIndex = 0;
    private static int hudPage = 0;
    private static String[] titleOptions = new String[] { "\u65b0\u6e38\u620f", "\u5e2e  \u52a9"};
    private static String[] serviceNames = new String[] { "\u5546\u4eba", "\u5ba0\u7269\u7ba1\u7406\u5458", "\u4f20\u9001\u5e08", "\u793e\u533a\u5411\u5bfc"};
    private static String[] greetings = new String[] { "\u6b22\u8fce\u5149\u4e34\uff01\u6b66\u5668\u3001\u9632\u5177\u3001\u5934\u76d4\u548c\u5404\u79cd\u6742\u8d27\u5e94\u6709\u5c3d\u6709\uff0c\u4ef7\u683c\u516c\u9053\uff0c\u7ae5\u53df\u65e0\u6b3a\u3002\u770b\u4e2d\u4e86\u4ec0\u4e48\u5c3d\u7ba1\u5f00\u53e3\uff0c\u80cc\u5305\u91cc\u7528\u4e0d\u7740\u7684\u4e1c\u897f\u6211\u4e5f\u6536\u3002", "\u6211\u66ff\u5192\u9669\u8005\u7167\u770b\u5ba0\u7269\u3002\u628a\u5ba0\u7269\u86cb\u4ea4\u7ed9\u6211\uff0c\u5c31\u80fd\u5b75\u5316\u51fa\u65b0\u7684\u4f19\u4f34\u3002", "\u53bb\u8fc7\u7684\u4f20\u9001\u70b9\uff0c\u6211\u90fd\u80fd\u628a\u4f60\u9001\u8fc7\u53bb\u3002", "\u60f3\u548c\u5176\u4ed6\u5192\u9669\u8005\u4ea4\u6d41\u5fc3\u5f97\u5417\uff1f"};
    private static String helpText = "\u65b9\u5411\u952e/2468\uff1a\u9009\u62e9\u3001\u884c\u8d70\n5/\u786e\u8ba4\u952e\uff1a\u5bf9\u8bdd\u3001\u786e\u8ba4\n\u5de6\u8f6f\u952e\uff1a\u6253\u5f00\u83dc\u5355\u3001\u786e\u5b9a\n\u53f3\u8f6f\u952e/0\uff1a\u8fd4\u56de\u3001\u5173\u95ed\u83dc\u5355\n1/3/7/9\uff1a\u4f7f\u7528\u5feb\u6377\u680f\u7269\u54c1\n*\uff1a\u5207\u6362\u5feb\u6377\u680f\n0\uff1a\u5728\u80cc\u5305\u4e2d\u79fb\u52a8\u7269\u54c1";
    /**
     * Digit keys that use the hotkey bar; digit d is key bit d, so 7 tests mask 1 << 7.
     */
    private static byte[] hotkeyDigits = new byte[] { 1, 3, 7, 9};
    /**
     * The service being talked to, so onDialogClosed knows which one finished; -1 when no talk is
     * open.
     */
    private static int talkTarget = -1;
    public final Screen screen;
    /**
     * Volatile so the loop thread sees stop() clear the flag set by the MIDlet's thread.
     */
    private volatile boolean running = false;

    static
    {
        // Each label is two glyph cells of the atlas, label i using cells 2i and 2i + 1.
        for (int i = 0; i < labelGlyphs.length; i++)
        {
            // For example, label 3 uses cells 6 and 7.
            labelGlyphs[i] = new short[] { (short) (i << 1), (short) ((i << 1) + 1)};
        }
    }

    public GameState(MIDlet owner)
    {
        // Kept statically so the confirm box can ask the MIDlet for a platform request.
        midlet = owner;
        screen = new Screen();
        screen.setFullScreenMode(true);
    }

    public void start()
    {
        running = true;
        // Each call starts a new loop thread, which runs until stop() clears running.
        new Thread(this).start();
    }

    public void stop()
    {
        running = false;
        stopMusic();
    }

    public void run()
    {
        while (running)
        {
            long start = System.currentTimeMillis();

            // serviceRepaints waits until the paint, and so frame(), has finished, so the time
            // measured below includes the whole frame.
            screen.repaint();
            screen.serviceRepaints();

            // Sleeps only for what is left of the 70 ms: a 20 ms frame sleeps 50 ms, and a frame
            // of 70 ms or more starts the next one at once.
            long wait = FRAME_MS - (System.currentTimeMillis() - start);

            if (wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch (InterruptedException e) {}
            }
        }
    }

    /**
     * The canvas: it latches keys and paints a frame on each repaint.
     */
    public static final class Screen extends Canvas
    {
        protected void paint(Graphics g)
        {
            // The game draws 176x208; a taller screen gets a black strip below it.
            g.setColor(0);
            // On a screen 208 pixels high or shorter the height is zero or less and nothing is
            // filled.
            g.fillRect(0, 208, getWidth(), getHeight() - 208);
            frame(g);
        }

        protected void keyPressed(int keyCode)
        {
            int bit;

            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            {
                // KEY_NUM0 to KEY_NUM9 are consecutive codes, so digit d becomes bit d, from bit 0
                // to bit 9.
                bit = keyCode - KEY_NUM0;
            }
            else if (keyCode == KEY_STAR)
            {
                bit = 10;
            }
            else if (keyCode == KEY_POUND)
            {
                bit = 11;
            }
            else if (keyCode == -6)
            {
                // Raw codes -6 and -7 become bits 17 and 18; the screens test them as masks 131072
                // and 262144.
                bit = 17;
            }
            else if (keyCode == -7)
            {
                bit = 18;
            }
            else
            {
                // Other keys go by game action: left, right, up, down and fire become bits 12 to
                // 16; a key with none of these actions is ignored.
                switch (getGameAction(keyCode))
                {
                    case LEFT:
                        bit = 12;
                        break;

                    case RIGHT:
                        bit = 13;
                        break;

                    case UP:
                        bit = 14;
                        break;

                    case DOWN:
                        bit = 15;
                        break;

                    case FIRE:
                        bit = 16;
                        break;

                    default:
                        return;
                }
            }

            synchronized (GameState.class)
            {
                // Presses are ORed in, so several presses of one key between two frames count
                // once.
                pendingKeys |= 1 << bit;
            }
        }
    }

    /**
     * True when a key in the mask was pressed before this frame began. The same answer holds for
     * the whole frame.
     */
    public static boolean keyPressed(int mask)
    {
        return (keys & mask) != 0;
    }

    /**
     * One frame: latches the keys, counts cooldowns down and paints the one screen that is up.
     * While a message box is up, the screen below it is painted without keys.
     */
    public static void frame(Graphics g)
    {
        int latched;

        synchronized (GameState.class)
        {
            // The pending bits are taken and cleared under the same lock the event thread uses, so
            // no press is lost between the read and the clear.
            latched = pendingKeys;
            pendingKeys = 0;
        }

        boolean boxUp = message != null;

        keys = boxUp ? 0 : latched;
        effectTimer++;

        // The subtraction runs only while the cooldown is not ready: 200 ms left becomes 130, 60,
        // then -10, which is clamped to 0 and marks it ready on the third frame.
        if (!ItemInfo.cooldownReady && (ItemInfo.cooldownLeft -= FRAME_MS) <= 0)
        {
            ItemInfo.cooldownLeft = 0;
            ItemInfo.cooldownReady = true;
        }

        GfxUtil.resetClip(g);

        // The first set flag wins, so trade covers the world map, the world map covers the menu,
        // and the field shows only while none of them is up.
        if (GameMenu.tradeOpen)
        {
            GameMenu.paintTrade(g);
        }
        else if (GameMenu.mapTeleportEnabled)
        {
            GameMenu.paintWorldMap(g);
        }
        else if (menuVisible)
        {
            GameMenu.paintMenu(g);
            GameMenu.updateMenu();
        }
        else if (player != null)
        {
            paintField(g);
        }
        else
        {
            paintTitle(g);
        }

        // A box opened during this frame gets its keys from the next frame on.
        if (message != null)
        {
            // A box that was up when the frame began now gets the latched keys the screen below
            // did not get; a box opened during this frame gets none.
            keys = boxUp ? latched : 0;
            paintMessage(g);
        }
    }

    private static void paintTitle(Graphics g)
    {
        GfxUtil.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        if (helpOpen)
        {
            // While help is up, any key at all closes it and the title options are not drawn.
            GameMenu.paintDialog(g);

            if (keys != 0)
            {
                GameMenu.closeDialog();
                helpOpen = false;
            }

            return;
        }

        g.setFont(font);

        for (int i = 0; i < titleOptions.length; i++)
        {
            int y = 120 + i * 24;

            if (i == titleIndex)
            {
                GameMenu.drawFramedBox(g, 48, y - 4, 80, TextUtil.fontHeight + 8, 16777121);
                GfxUtil.resetClip(g);
                g.setColor(7287808);
            }
            else
            {
                g.setColor(16777121);
            }

            g.drawString(titleOptions[i], 88, y, Graphics.TOP | Graphics.HCENTER);
        }

        // 16388 is bits 14 and 2 (up or 2) and 33024 is bits 15 and 8 (down or 8); with two
        // options either one flips the selection between 0 and 1.
        if (keyPressed(16388) || keyPressed(33024))
        {
            titleIndex = 1 - titleIndex;
        }
        else if (keyPressed(65568) || keyPressed(131072))
        {
            if (titleIndex == 0)
            {
                newGame();
            }
            else
            {
                GameMenu.showFullDialog("\u5e2e\u52a9", helpText, 0, 0, 176, 208, 0, true);
                helpOpen = true;
            }
        }
    }

    private static void newGame()
    {
        // Fresh player, pets, eight empty hotkey entries and no visited maps, before entering map
        // 0 so that map is the first one marked visited.
        player = new PlayerData();
        PetManager.reset();
        ItemData.hotkeys = new int[8][2];
        GameMenu.visitedMaps = new boolean[17];
        serviceIndex = 0;
        hudPage = 0;
        enterMap(0, -1, -1, -1, false, false);
        playMusic(0);
    }

    /**
     * The field: a stand-in for the missing world, with the map's name, the town's four services
     * and the hotkey bar.
     */
    private static void paintField(Graphics g)
    {
        GfxUtil.resetClip(g);
        g.setColor(2105392);
        g.fillRect(0, 0, 176, 208);
        GameMenu.fillPanel(g, 0, 0, 176, 22);
        GameMenu.drawHeaderIcon(g, 4, 4);
        g.setFont(font);
        g.setColor(7287808);
        g.drawString(GameMenu.mapNames[mapId][0], 88, 11 - TextUtil.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < serviceNames.length; i++)
        {
            int y = 40 + i * 24;

            // The marker drawing changes the clip, so the clip is reset before the name is drawn.
            if (i == serviceIndex)
            {
                GameMenu.drawMarker(g, 30, y + TextUtil.fontHeight / 2, 0);
                GfxUtil.resetClip(g);
            }

            g.setColor(i == serviceIndex ? 16768392 : 16777215);
            g.drawString(serviceNames[i], 44, y, Graphics.TOP | Graphics.LEFT);
        }

        GameMenu.drawOrnament(g, 0, 206);
        GameMenu.drawHotkeyBar(g, 44, 206, hudPage);

        // While a dialog is open it takes the keys and the service list does not move.
        if (dialogVisible)
        {
            GameMenu.updateAndPaintDialog(g);
            return;
        }

        // With dialogLocked still set and no dialog shown, the field ignores keys until the flag
        // is cleared.
        if (dialogLocked)
        {
            return;
        }

        if (keyPressed(16388))
        {
            // Adding the count before taking the remainder keeps the index from going negative:
            // from 0 it goes to 3.
            serviceIndex = (serviceIndex + serviceNames.length - 1) % serviceNames.length;
        }
        else if (keyPressed(33024))
        {
            serviceIndex = (serviceIndex + 1) % serviceNames.length;
        }
        else if (keyPressed(4112))
        {
            // 4112 is bits 12 and 4 (left or 4) and 8256 is bits 13 and 6 (right or 6); each steps
            // through the maps with wrap-around.
            enterMap((mapId + GameMenu.mapNames.length - 1) % GameMenu.mapNames.length, -1, -1, -1, false, false);
        }
        else if (keyPressed(8256))
        {
            enterMap((mapId + 1) % GameMenu.mapNames.length, -1, -1, -1, false, false);
        }
        else if (keyPressed(65568))
        {
            talkTarget = serviceIndex;
            GameMenu.showTitledDialog(serviceNames[serviceIndex], greetings[serviceIndex], serviceIndex);
            dialogVisible = true;
            dialogLocked = true;
            // At most one pending flag is set, for the merchant (0), the pet keeper (1) or the
            // community guide (3); the teleporter (2) is handled when the talk closes.
            openShopPending = serviceIndex == 0;
            openPetStoragePending = serviceIndex == 1;
            openCommunityPending = serviceIndex == 3;
        }
        else if (keyPressed(131072))
        {
            menuVisible = true;
        }
        else if (keyPressed(1024))
        {
            // 1024 is bit 10, the star key, switching between the two pages of the hotkey bar.
            hudPage = 1 - hudPage;
        }
        else
        {
            for (int i = 0; i < hotkeyDigits.length; i++)
            {
                // Each page has four entries: on page 1 the third digit, key 7, uses hotkeys[6].
                int[] hotkey = ItemData.hotkeys[i + (hudPage << 2)];

                // Only entries of kind 2 whose bag slot holds an item are used, and only while the
                // cooldown is ready; since the ready flag is read again for each digit, a later
                // digit may be skipped if the earlier use started a cooldown.
                if (keyPressed(1 << hotkeyDigits[i]) && hotkey[0] == 2 && player.getBagItem(hotkey[1]) != null && ItemInfo.cooldownReady)
                {
                    player.useItem(hotkey[1]);
                }
            }
        }
    }

    /**
     * Called by GameMenu.updateDialog when a talk has been read to the end. Every talk ends with
     * -300, so GameMenu opens whatever the talk left pending; the teleporter opens the world map.
     */
    public static void onDialogClosed()
    {
        // Set before the teleporter check so that each talk, whatever its target, reports -300.
        dialogResult = -300;

        if (talkTarget == 2)
        {
            GameMenu.enableTeleport();
        }

        talkTarget = -1;
    }

    /**
     * Makes id the current map. Its world-map region is mapNames[id][1]. The other arguments would
     * place the player on the map; with no map engine, nothing reads them.
     */
    public static void enterMap(int id, int x, int y, int direction, boolean flagA, boolean flagB)
    {
        mapId = id;
        // mapNames[id][1] must hold a number that fits a byte, or parseByte throws.
        GameMenu.currentMap = Byte.parseByte(GameMenu.mapNames[id][1]);
        GameMenu.markCurrentMapVisited();
        GameMenu.refreshMapList();
    }

    /**
     * Ends the game and shows the title screen. GameMenu has already reset the menu and passes
     * false.
     */
    public static void quitToTitle(boolean flag)
    {
        // Clearing player makes the next frame paint the title; the dialog flags are cleared so
        // the next game does not start with input locked.
        player = null;
        returnToTitle = false;
        menuVisible = false;
        dialogVisible = false;
        dialogLocked = false;
        titleIndex = 0;
        stopMusic();
    }

    public static void showMessage(String text)
    {
        message = text;
        messageConfirm = false;
        // A plain message closes on any key or after 21 frames, whichever comes first.
        messageTimer = 21;
    }

    /**
     * A yes/no box with the texts[4] and texts[5] soft-key labels. Yes, after the community
     * question, asks the phone to open the Community-URL page of the app descriptor.
     */
    public static void showConfirm(String text, int kind)
    {
        message = text;
        // No timer is set; a confirm box stays until one of its keys is pressed.
        messageConfirm = true;
    }

    private static void paintMessage(Graphics g)
    {
        Vector lines = new Vector();
        int start = 0;
        int end;

        while ((end = message.indexOf('|', start)) >= 0)
        {
            lines.addElement(message.substring(start, end));
            start = end + 1;
        }

        lines.addElement(message.substring(start));

        // A confirm box adds a line for its two labels plus 20 pixels, a plain box 16: with a
        // 12-pixel font, two lines and a plain box give 24 + 16 = 40.
        int height = lines.size() * TextUtil.fontHeight + (messageConfirm ? TextUtil.fontHeight + 20 : 16);
        // The subtraction binds before the shift, so this is (208 - height) / 2: a 40-pixel box
        // starts at 84.
        int top = 208 - height >> 1;

        GameMenu.drawFramedBox(g, 13, top, 150, height, 16777121);
        GfxUtil.resetClip(g);
        g.setFont(font);
        g.setColor(7287808);

        for (int i = 0; i < lines.size(); i++)
        {
            g.drawString((String) lines.elementAt(i), 88, top + 8 + i * TextUtil.fontHeight, Graphics.TOP | Graphics.HCENTER);
        }

        if (!messageConfirm)
        {
            // The timer is counted down only on frames without keys; any key closes the box.
            if (keys != 0 || --messageTimer <= 0)
            {
                message = null;
            }

            return;
        }

        g.drawString(texts[4], 19, top + height - 6, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(texts[5], 157, top + height - 6, Graphics.BOTTOM | Graphics.RIGHT);

        // Bit 17 or fire/5 answers yes; the Community-URL page is requested only when the
        // community question was asked, and a failed request is ignored.
        if (keyPressed(131072) || keyPressed(65568))
        {
            message = null;

            if (communityRequested)
            {
                try
                {
                    midlet.platformRequest(midlet.getAppProperty("Community-URL"));
                }
                catch (Exception e) {}
            }

            communityRequested = false;
        }
        else if (keyPressed(262144))
        {
            message = null;
            communityRequested = false;
        }
    }

    /**
     * Returns the image, or null when it cannot be loaded.
     */
    public static Image loadImage(String path)
    {
        try
        {
            // A missing resource gives a null stream, which createImage rejects with an exception,
            // so it also ends in null.
            return Image.createImage(GameState.class.getResourceAsStream(path));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static short[] getLabelGlyphs(int labelId)
    {
        return labelGlyphs[labelId];
    }

    /**
     * Replaces each from[i] colour in the PNG's palette with to[i], fixes the palette chunk's CRC
     * and decodes the result.
     */
    public static Image createRecoloredImage(byte[] png, int length, int[] from, int[] to)
    {
        // The work is done on a copy of the first length bytes, so the caller's array is left
        // unchanged.
        byte[] data = new byte[length];

        System.arraycopy(png, 0, data, 0, length);

        // Chunks follow the 8-byte signature: length, type, data, CRC of type and data.
        for (int pos = 8; pos + 12 <= length; pos += readInt(data, pos) + 12)
        {
            int size = readInt(data, pos);

            if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E')
            {
                // Palette entries are three bytes, red, green, blue; each is packed into 0xRRGGBB
                // to compare with the from colours.
                for (int i = pos + 8; i + 2 < pos + 8 + size; i += 3)
                {
                    int rgb = (data[i] & 255) << 16 | (data[i + 1] & 255) << 8 | data[i + 2] & 255;

                    for (int j = 0; j < from.length; j++)
                    {
                        // The first matching from colour wins, so a colour listed twice uses its
                        // first to value.
                        if (rgb == from[j])
                        {
                            data[i] = (byte) (to[j] >> 16);
                            data[i + 1] = (byte) (to[j] >> 8);
                            data[i + 2] = (byte) to[j];
                            break;
                        }
                    }
                }

                // CRC-32 as PNG defines it: start at all ones, run over the type and data bytes,
                // then invert. -(crc & 1) is all ones when the low bit is set, so the polynomial
                // is XORed in only then.
                int crc = -1;

                for (int i = pos + 4; i < pos + 8 + size; i++)
                {
                    crc ^= data[i] & 255;

                    for (int bit = 0; bit < 8; bit++)
                    {
                        crc = crc >>> 1 ^ 0xedb88320 & -(crc & 1);
                    }
                }

                crc = ~crc;
                data[pos + 8 + size] = (byte) (crc >> 24);
                data[pos + 9 + size] = (byte) (crc >> 16);
                data[pos + 10 + size] = (byte) (crc >> 8);
                data[pos + 11 + size] = (byte) crc;
                // Only the first palette chunk is changed; a PNG without one is decoded unchanged.
                break;
            }
        }

        return Image.createImage(data, 0, length);
    }

    private static int readInt(byte[] data, int pos)
    {
        // Big-endian, as PNG stores its lengths; each byte is masked with 255 so its sign does not
        // spread into the higher bits.
        return (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
    }

    /**
     * Draws a 16x16 cell of the item and skill icon sheet, 10 cells a row.
     */
    public static void drawItemIcon(Graphics g, int iconId, int x, int y)
    {
        g.setClip(x, y, 16, 16);
        // The sheet is moved so the cell lands on the clip: icon 23 is column 3, row 2, so the
        // sheet is drawn at x - 48, y - 32. Anchor 20 is TOP | LEFT.
        g.drawImage(iconImage, x - iconId % 10 * 16, y - iconId / 10 * 16, 20);
        GfxUtil.resetClip(g);
    }

    public static void drawShopItemIcon(Graphics g, int iconId, int x, int y)
    {
        drawItemIcon(g, iconId, x, y);
    }

    /**
     * Draws a 20x20 portrait of the portrait sheet.
     */
    public static void drawIcon(Graphics g, int iconId, int x, int y, int anchor)
    {
        g.setClip(x, y, 20, 20);
        // Portraits lie in one row, so portrait 2 draws the sheet at x - 40. The anchor argument
        // is not used.
        g.drawImage(portraitImage, x - iconId * 20, y, 20);
        GfxUtil.resetClip(g);
    }

    /**
     * Fills saveSlotLevels from the loader record store, -1 for an empty slot.
     */
    public static void loadSaveSlots(String name)
    {
        // Remembered so saveGame can write the slot levels back to the same store.
        loaderName = name;
        saveSlotLevels[0] = -1;
        saveSlotLevels[1] = -1;

        try
        {
            // The store is created when missing; a new store has no records, so both slots stay
            // -1, as they also do if reading fails.
            RecordStore store = RecordStore.openRecordStore(name, true);

            if (store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));

                saveSlotLevels[0] = in.readInt();
                saveSlotLevels[1] = in.readInt();
            }

            store.closeRecordStore();
        }
        catch (Exception e) {}
    }

    /**
     * Writes the player to the record store `name` and the player's level for its slot (a name
     * with _1_ is slot 0, else slot 1) to the loader store.
     */
    public static void saveGame(String name)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The record is written in a fixed order: these ten ints, the four equipped items, the
            // bag, nine skill bytes, eight hotkeys, the pet slots, then the visited-map flags;
            // anything that reads it back has to follow the same order.
            int[] values = new int[] { player.level, player.hp, player.energy, player.gold, player.stamina, player.strength, player.agility, player.statPoints, player.skillPoints, mapId};

            for (int i = 0; i < values.length; i++)
            {
                out.writeInt(values[i]);
            }

            for (int i = 0; i < 4; i++)
            {
                writeItem(out, player.getEquipped(i));
            }

            for (int i = 0; i < ItemData.bagSize; i++)
            {
                writeItem(out, player.getBagItem(i));
            }

            for (int i = 0; i < 9; i++)
            {
                out.writeByte(player.skillLevels[i]);
            }

            for (int i = 0; i < 8; i++)
            {
                out.writeByte(ItemData.hotkeys[i][0]);
                out.writeShort(ItemData.hotkeys[i][1]);
            }

            for (int i = 0; i < PetManager.slotCount; i++)
            {
                PetManager pet = PetManager.getPet(i);

                // A flag comes first so an empty pet slot takes one byte and a filled one adds its
                // icon, level and rank.
                out.writeBoolean(pet != null);

                if (pet != null)
                {
                    out.writeByte(pet.iconIndex);
                    out.writeShort(pet.level);
                    out.writeByte(pet.rank);
                }
            }

            for (int i = 0; i < GameMenu.visitedMaps.length; i++)
            {
                out.writeBoolean(GameMenu.visitedMaps[i]);
            }

            writeRecord(name, bytes.toByteArray());
            // The slot's level is updated only after the player record is written, so an exception
            // there leaves the loader store as it was.
            saveSlotLevels[name.indexOf("_1_") >= 0 ? 0 : 1] = player.level;
            // reset empties the buffer and out keeps writing into it, so the loader record holds
            // only the two slot levels.
            bytes.reset();
            out.writeInt(saveSlotLevels[0]);
            out.writeInt(saveSlotLevels[1]);
            writeRecord(loaderName, bytes.toByteArray());
        }
        catch (Exception e) {}
    }

    private static void writeItem(DataOutputStream out, ItemInfo item) throws IOException
    {
        // An empty item is a single -1 short; a filled one is its type, id and count, three
        // shorts.
        out.writeShort(item == null ? -1 : item.getType());

        if (item != null)
        {
            out.writeShort(item.getId());
            out.writeShort(item.getCount());
        }
    }

    private static void writeRecord(String name, byte[] data) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);

        // Record ids in a record store start at 1, so the first add creates record 1 and later
        // saves overwrite it.
        if (store.getNumRecords() == 0)
        {
            store.addRecord(data, 0, data.length);
        }
        else
        {
            store.setRecord(1, data, 0, data.length);
        }

        store.closeRecordStore();
    }

    /**
     * Starts the looping tune, only while music is on.
     */
    public static void playMusic(int tune)
    {
        // The tune is remembered even while music is off, and the old tune is stopped first so two
        // never play at once.
        currentMusic = tune;
        stopMusic();

        if (musicOn)
        {
            // A loop count of -1 makes the player repeat until it is closed.
            music = startPlayer("/music" + tune + ".mid", -1);
        }
    }

    public static void stopMusic()
    {
        if (music != null)
        {
            music.close();
            music = null;
        }
    }

    /**
     * Plays a sound effect once, only while music is on.
     */
    public static void playEffect(int id)
    {
        if (musicOn)
        {
            if (effect != null)
            {
                // The previous effect is closed first, so only one effect player is open at a
                // time.
                effect.close();
            }

            effect = startPlayer("/effect" + id + ".mid", 1);
        }
    }

    /**
     * A phone with no sound device just gets no player.
     */
    private static Player startPlayer(String path, int loops)
    {
        try
        {
            // Any failure, including a missing resource, returns null; stopMusic and playEffect
            // check for null before closing.
            Player sound = Manager.createPlayer(GameState.class.getResourceAsStream(path), "audio/midi");

            sound.setLoopCount(loops);
            sound.start();
            return sound;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
