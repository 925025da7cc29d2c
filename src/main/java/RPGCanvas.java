/*
 * Runs a tile-map role-playing game on a MIDP Canvas. One long-lived thread, started by the
 * constructor, shows the logo and then polls the last key through doKey. doKey routes the key by
 * screenState to the title menu, to the map handlers, or to the turn-based battle handlers. On the
 * map, KeyMainGame also drives scripted events through CheckEvent and RunAction; in battle,
 * KeyPressedBattle works with MakeAction and Action. Much of the game state is static and shared:
 * Property holds both heroes' stats, the current enemy's stats and the experience totals, while
 * inventory, equipment, learned spells and story flags sit in parallel arrays that SaveGame and
 * LoadGame write to the record store. Game logic calls RepaintFrame, which paints synchronously
 * and then sleeps, so each animation blocks further input until it ends; InitScene loads scenes
 * from bundled or downloaded packed files while a further thread animates the loading bar.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RPGCanvas extends Canvas implements Runnable, Const
{
    /**
     * Set when a new game starts and cleared by setMenuState. While it is set, each pass of the
     * run loop adds 1 to timeIndex.
     */
    private boolean timeStart = false;
    /**
     * Horizontal scroll offset of the banner text on screen 127. run adds 5 per loop pass and
     * wraps it back to 0 at 300.
     */
    int rollIndex = 0;
    /**
     * Counts run-loop passes since a new game started. The test is == 200, so the switch to screen
     * 127 happens once until a new game resets the count to 0.
     */
    int timeIndex = 0;
    /**
     * Help page, 0 or 1. The menu soft key flips it with 1 - helpPage.
     */
    int helpPage;
    /**
     * Has the same value as the screen state 127 that paint, doKey and run test as a literal.
     */
    public static final byte ISSEND = 127;
    boolean isSend = false;
    /**
     * While true, KeyPressedBattle ignores every key.
     */
    boolean kLOCK = false;
    /**
     * Set by EndBattle on a loss. paint then shows a tip for up to 30 frames and returns to the
     * title menu.
     */
    private boolean gameOver = false;
    /**
     * Paint frames the loss tip has been shown; 30 ends it.
     */
    private byte counter = 0;
    /**
     * Set when a chosen spell costs more magic points than the caster has. drawBattle shows a tip,
     * and the next key only clears this flag.
     */
    private boolean noBlue = false;
    private static final boolean TestGame = false;
    Tool tolpay;
    public static final String payurl = "http://wap.monternet.com/reversesubscribe?SPID=SPID_PLACEHOLDER&ServiceID=SERVICE_ID_PLACEHOLDER&SPURL=http://wap.sp-portal.example/mobile/hq/xlxt/confirm/sytx.jsp";
    /**
     * CJK characters per text line, taken from the font. A dialogue page holds twice this many
     * characters.
     */
    public static byte wordsPerLine;
    private static String[] helpTitle = { "遊戲簡介", "按鍵說明", "關於" };
    /**
     * Title frame counter; the side arrows are drawn on every 7th frame.
     */
    private int titleCount;
    /**
     * Frame counter for the fades. drawFadeIn and drawFadeOut add 1 per paint, and the effect
     * stops once the count passes 88, half of the 176-pixel width.
     */
    private int fadingTime;
    private String[] curCont;
    /**
     * Download error text, wrapped once in the constructor so drawDownloadError only draws the
     * stored lines.
     */
    private String[] strError;
    private Image imgMain;
    private Image imgSP;
    private Image imgArrow;
    private Image imgFont;
    private Image imgChinese;
    private Image imgRole;
    private int roleX;
    /**
     * Top edge of the title caption. It starts at -78 and drawTitle moves it down 1 pixel per
     * frame until it reaches 10, which takes 88 frames.
     */
    private int chineseY;
    /**
     * Maps of the current scene, built by InitScene; curMap indexes the one shown and played.
     */
    private static RPGMap[] map;
    private static byte curMap;
    /**
     * Character image bank loaded from /man.png. Drawing code picks frames by index: 9 and 12 are
     * the heroes in battle, 26 is the target marker, 27 to 30 are the battle commands, 21 is the
     * coin icon.
     */
    static CNG_25D CNG_char;
    /**
     * Enemy image bank of the current scene, loaded from the scene's 60b file.
     */
    private static CNG_25D CNG_battle;
    /**
     * Player tile on the current map. They are bytes, so coordinates above 127 cannot be held.
     */
    byte x;
    byte y;
    /**
     * Copies of x and y taken after each step's animation frame. CheckCondition rejects every
     * event while they differ from x and y, so no event fires halfway through a step.
     */
    static byte ox;
    static byte oy;
    /**
     * Facing and walk frame: 0 left, 2 up, 4 right, 6 down. The odd value after each is the
     * mid-step frame, shown for one RepaintFrame.
     */
    static byte face;
    private static byte MapCount;
    /**
     * Tile in front of the player when FIRE was pressed, tested by condition tag 3. -1 means none,
     * and it is reset to -1 whenever an event starts.
     */
    private static byte Clickx;
    private static byte Clicky;
    /**
     * Enemy id of the last battle won, tested by condition tag 5. -1 means none, and it is reset
     * whenever an event starts.
     */
    private static byte WinBattle;
    /**
     * Current quest text shown by the TASK panel; event tag 19 replaces it and SaveGame stores it
     * as record 2.
     */
    private static String Task;
    static byte LastGroundX;
    static byte LastGroundY;
    static byte LastGroundMap;
    /**
     * True right after a scene load or map change, until the first CheckEvent. Condition tag 1
     * passes only while it is true, and doKey lets the no-key value through only then, so entry
     * events start without a key press.
     */
    private static boolean JustEnter;
    /**
     * Sub-states of the map screen held in gameState. BASE is walking; the others are menu and
     * shop panels, and KeyMainGame and drawMainGame each switch on them.
     */
    private static final int BASE = 0;
    private static final int LEFT_MENU = 1;
    private static final int RIGHT_MENU = 2;
    private static final int PROPERTY = 3;
    private static final int EQUIP_LIST = 4;
    private static final int EQUIP_PROPERTY = 5;
    private static final int MAGIC_LIST = 6;
    private static final int MAGIC_USE = 7;
    private static final int TASK = 8;
    private static final int EQUIP_LIST2 = 9;
    private static final int EQUIP_PROPERTY2 = 10;
    private static final int EQUIP_ON_BODY = 11;
    private static byte gameState;
    /**
     * Index of the event running on the current map, or -1 when walking is allowed.
     */
    byte State_Event;
    /**
     * Position inside the running event's action list.
     */
    static byte Running_Action;
    /**
     * Party size, 1 or 2. Cursors move to the second hero only when it is 2, and LastOur is
     * derived from it in battle.
     */
    private static byte CharInMap;
    /**
     * Page of the dialogue being shown. It is also reused as the chosen hero on the item detail
     * screen.
     */
    static byte State_Sub_Action;
    /**
     * Stats in blocks of ten: 0..9 the first hero, 10..19 the second, 20..29 the current enemy.
     * Each block is level, max HP, HP, max magic points, magic points, attack, defence, magic
     * attack, magic defence and agility; 30 and 31 hold the two heroes' experience.
     */
    private static short[] Property;
    /**
     * Step counter for random encounters, raised by 1 for each step actually taken.
     */
    private static byte EnemyMine;
    /**
     * A battle or a map change sets EnemyMine to minus this value, so 6 more steps pass before the
     * first chance of an encounter.
     */
    private static final byte EnemyMineForbidden = 5;
    private static final byte EnemyMinePossibility = 6;
    /**
     * Starting values for Property 0..19.
     */
    private static byte[] MyStartProperty;
    /**
     * Cursor of the open map menu. It is reused as the chosen hero on the stats, equipment and
     * spell screens, and as the shop kind in EQUIP_LIST2 (an index into equipStart and shopName).
     * -1 and -2 show the saving and saved tips.
     */
    private static byte State_Menu;
    /**
     * Cursor row in the current list.
     */
    private static byte state_Item;
    /**
     * Current chapter. Files for indexes above 5 are downloaded, and the save code is built from
     * it.
     */
    private static byte sceneIndex;
    static byte State_ViewLine;
    /**
     * Item or spell id under the cursor on the map menus.
     */
    private static byte State_CurrentItem;
    /**
     * Target hero of a heal cast from the map, 0 or 1.
     */
    private static byte State_Person;
    /**
     * 1 while the automatic-save tip is shown.
     */
    private static byte State_AutoSave;
    /**
     * Where EQUIP_PROPERTY2 returns to: 1 means the shop, 0 means the battle item list.
     */
    private static byte State_LastState;
    /**
     * Item id shown by EQUIP_PROPERTY2.
     */
    private static byte State_EquipmentIndex;
    /**
     * Title menu entry, 0..5, which also selects the visible strip of the title font image.
     */
    private static byte menuItem;
    /**
     * Blinds step, 0..4; paint draws the blinds over any screen while it is above 0.
     */
    private static byte State_Persiennes;
    /**
     * Story flags. 0..9 survive scene changes, and InitScene clears 10..63.
     */
    private static boolean[] MainGame_variable;
    /**
     * Count held per item id. The buy, drop and gift paths keep it at most 99. Index 0 is the
     * empty item that fills unused equipment slots.
     */
    private static byte[] equipmentHas;
    /**
     * Equipped item ids. The slot is category + 3 * hero (category 0 weapon, 1 body, 2 accessory),
     * and 0 means empty.
     */
    private static byte[] EquipOnBody;
    static boolean Music;
    /**
     * Coins, kept at most 9999 by shop sales and battle rewards, so SaveGame can store it as two
     * bytes of / 100 and % 100.
     */
    private static short Money;
    /**
     * Item ids shown by the list being displayed.
     */
    private static byte[] EquipmentList;
    /**
     * Holds 1 for each spell id learned. Ids 1..6 belong to the first hero and 7..13 to the
     * second, which is how setMagicList and drawBattle read them.
     */
    private static byte[] LearnedMagic;
    /**
     * UpLevel scales growth by Fibonacci[L - 1] / Fibonacci[L] for the new level L.
     */
    private static final short[] Fibonacci;
    private byte[] equipStart;
    private byte[] equipEnd;
    /**
     * Shop titles, indexed by shop kind 0..4.
     */
    private String[] shopName;
    /**
     * Item names indexed by item id; id 0 is the empty item.
     */
    private static String[] EquipName;
    /**
     * Buying price per item id. Selling pays half.
     */
    private static short[] EquipmentPrice;
    // packed bonus values, unpacked by GetEquipmentEffect
    private static int[] EquipmentEffect;
    /**
     * Description per item id, wrapped by parseTxt each time it is drawn.
     */
    private static String[] EquipmentIntro;
    /**
     * Loading progress, 0 to 360. drawLoading draws timeCount / 3 pixels of its bar.
     */
    private int timeCount;
    /**
     * Flipped on each paint of the title, the battle icon and the loading screen, to make things
     * blink.
     */
    private boolean nextFrame;
    /**
     * When false, the battle paint redraws only the top board; doKey sets it back to true for
     * every key.
     */
    private boolean fullPaint;
    // battle menu icon positions: x in the high 16 bits, y in the low 16 bits
    private int[] battlePos;
    /**
     * Labels of the four battle commands, indexed like State_Battle_Menu: attack, magic, item,
     * flee.
     */
    private String[] menus;
    public static final Font smallFont;
    /**
     * Height of the small font, used as the line height by most list and text layouts.
     */
    public static int fontHeight;
    public static int boxWidth;
    public static int boxHeight;
    /**
     * Music on or off, persisted as one byte in the "sound" record store.
     */
    public static boolean musicOpen;
    /**
     * The single MIDI player. Every path that makes a new one closes the old one first.
     */
    public static Player player;
    public static Image BufferGround;
    public static Image mapBuffer;
    /**
     * False only for the first thread that enters run. That thread sets it, so every later thread
     * knows it only animates the loading screen.
     */
    private boolean animateThread;
    /**
     * Ends the run loop, after which the MIDlet is destroyed.
     */
    private boolean exit;
    public static RPGCanvas instance;
    /**
     * Battle background of the current map, rebuilt by bufferMap.
     */
    public Image imgBattleGround;
    /**
     * Spell ids listed by setMagicList for the chosen hero.
     */
    private byte[] magicItem;
    
    /**
     * Sets up the canvas, the font-based text width and the first screen, reads the stored music
     * flag, and starts the game thread.
     */
    public RPGCanvas() {
        this.timeStart = false;
        this.rollIndex = 0;
        this.timeIndex = 0;
        this.kLOCK = false;
        this.gameOver = false;
        this.counter = 0;
        this.noBlue = false;
        // Item id ranges per category, inclusive: weapons 1..8, body 9..14, accessories 15..19,
        // consumables 20..29. The last pair (1..29) is the sell list.
        this.equipStart = new byte[] { 1, 9, 15, 20, 1 };
        this.equipEnd = new byte[] { 8, 14, 19, 29, 29 };
        this.shopName = new String[] { "購買武器", "購買衣服", "購買飾品", "購買藥草", "出售物品" };
        this.fullPaint = true;
        this.battlePos = new int[] { 3276960, 3276986, 1704106, 4849834 };
        this.menus = new String[] { "攻擊", "法術", "物品", "逃跑" };
        this.setFullScreenMode(true);
        RPGCanvas.musicOpen = true;
        RPGCanvas.instance = this;
        this.roleX = 176;
        this.chineseY = -78;
        RPGCanvas.BufferGround = Image.createImage(WIDTH, HEIGHT);
        RPGCanvas.mapBuffer = Image.createImage(WIDTH, HEIGHT);
        // Divides 146 pixels by the width of one CJK character: at 12 pixels this gives 146 / 12 =
        // 12 characters per line. A zero width would divide by zero, so 12 is used instead.
        if (RPGCanvas.smallFont.charWidth('\u4e2d') != 0) {
            RPGCanvas.wordsPerLine = (byte)(146 / RPGCanvas.smallFont.charWidth('\u4e2d'));
        }
        else {
            RPGCanvas.wordsPerLine = 12;
        }
        // The game opens on the logo screen; run advances it and then switches to the title menu.
        RPGCanvas.screenState = STATE_LOGO;
        this.strError = this.parseTxt("本遊戲需要通過GPRS網路下載資源。如果資源下載失敗，則可能是由於您的網路忙造成的。您可以重新嘗試或在網路通暢時再試", 152, RPGCanvas.smallFont, '\n');
        this.imgMain = this.createImage("/net.png");
        // A missing "sound" store makes openRecordStore throw a RecordStoreException, which leaves
        // music on. saveMusicChoice writes the single byte read here.
        try {
            final RecordStore soundRecord = RecordStore.openRecordStore("sound", false);
            final byte[] data = soundRecord.getRecord(1);
            RPGCanvas.musicOpen = (data[0] == 1);
            soundRecord.closeRecordStore();
        }
        catch (RecordStoreException e) {
            RPGCanvas.musicOpen = true;
        }
        // This first thread becomes the game loop in run, because animateThread is still false.
        new Thread(this).start();
    }
    
    /**
     * Resets the party, money, inventory, equipment, spells, global flags and stats for a new
     * game. StartNewGame calls it before loading scene 0.
     */
    private void InitNewGame() {
        // A new game starts with only the first hero.
        RPGCanvas.CharInMap = 1;
        for (int i = RPGCanvas.LearnedMagic.length - 1; i >= 0; --i) {
            RPGCanvas.LearnedMagic[i] = 0;
        }
        // Each hero starts with one spell: id 4 from the first hero's range 1..6 and id 7 from the
        // second hero's range 7..13.
        RPGCanvas.LearnedMagic[4] = 1;
        RPGCanvas.LearnedMagic[7] = 1;
        // Only flags 0..9 are cleared here; InitScene clears 10..63 on every scene load.
        for (int n = 9; n >= 0; --n) {
            RPGCanvas.MainGame_variable[n] = false;
        }
        for (int i = RPGCanvas.equipmentHas.length - 1; i >= 0; --i) {
            RPGCanvas.equipmentHas[i] = 0;
        }
        for (int i = RPGCanvas.EquipOnBody.length - 1; i >= 0; --i) {
            RPGCanvas.EquipOnBody[i] = 0;
        }
        RPGCanvas.Money = 100;
        // Copies the 20 starting stats, with the first hero at level 1 and the second at level 3.
        for (int n = 19; n >= 0; --n) {
            RPGCanvas.Property[n] = RPGCanvas.MyStartProperty[n];
        }
        // The first hero starts with 0 experience. The second starts with 62, which equals
        // UpLevelExp[3], the threshold of its starting level, so CheckExp looks for UpLevelExp[4]
        // before its next level.
        RPGCanvas.Property[30] = 0;
        RPGCanvas.Property[31] = 62;
    }
    
    /**
     * Loads the character image bank from /man.png; an IOException is swallowed.
     */
    private void InitMainGame() {
        try {
            RPGCanvas.CNG_char = new CNG_25D(1, this.getClass().getResourceAsStream("/man.png"), WIDTH, HEIGHT);
        }
        catch (IOException ex) {}
    }
    
    /**
     * Loads chapter index. It reads the map file, the tile image bank and the enemy image bank,
     * buffers map 0, and resets every map and event sub-state to walking. An IOException goes to
     * the caller, which switches to STATE_ERROR.
     */
    private void InitScene(final byte index) throws IOException {
        RPGCanvas.sceneIndex = index;
        // Drops the old tile bank; a new one is built from the p file further down.
        RPGMap.mapcng = null;
        RPGCanvas.screenState = STATE_LOADING;
        // repaint with serviceRepaints paints the loading screen at once. The thread started next
        // finds animateThread already true, so it only repaints the bar every 100 ms until this
        // method leaves STATE_LOADING.
        this.timeCount = 0;
        this.repaint();
        this.serviceRepaints();
        new Thread(this).start();
        RPGCanvas.State_AutoSave = 0;
        InputStream is;
        // Chapters above 5 are fetched over HTTP through GetData; chapters 0..5 are bundled
        // resources.
        if (index > 5) {
            is = GetData("m" + index + ".png");
        }
        else {
            is = this.getClass().getResourceAsStream("/m" + index + ".png");
        }
        // timeCount is raised in steps as each part loads; drawLoading shows timeCount / 3 pixels,
        // so 360 fills the 120-pixel bar.
        this.timeCount = 40;
        // The map file holds 2 skipped bytes, one byte with the map count, each map's data read in
        // turn by InitRPGMap, and then the start tile as two bytes. The reads must stay in this
        // order.
        is.skip(2L);
        RPGCanvas.MapCount = (byte)is.read();
        this.timeCount = 50;
        RPGCanvas.Clickx = -1;
        RPGCanvas.Clicky = -1;
        RPGCanvas.WinBattle = -1;
        RPGCanvas.Task = "回師傅秦寒幽處";
        RPGCanvas.map = new RPGMap[RPGCanvas.MapCount];
        for (byte i = 0; i < RPGCanvas.MapCount; ++i) {
            RPGCanvas.map[i] = new RPGMap();
            RPGCanvas.map[i].InitRPGMap(is, i);
        }
        this.timeCount = 110;
        RPGCanvas.ox = (this.x = (byte)is.read());
        RPGCanvas.oy = (this.y = (byte)is.read());
        // Chapter 0 puts the view of map 0 at tile (4, 13) instead of on the start tile.
        if (index == 0) {
            RPGCanvas.map[0].nx = 4;
            RPGCanvas.map[0].ny = 13;
        }
        else {
            RPGCanvas.map[0].nx = this.x;
            RPGCanvas.map[0].ny = this.y;
        }
        RPGCanvas.face = 0;
        is.close();
        is = null;
        this.timeCount = 120;
        if (index > 5) {
            is = GetData("p" + index + ".png");
        }
        else {
            is = this.getClass().getResourceAsStream("/p" + index + ".png");
        }
        this.timeCount = 160;
        RPGCanvas.curMap = 0;
        RPGMap.mapcng = new CNG_25D(0, is, WIDTH, HEIGHT);
        // Flags 10..63 belong to one chapter and are cleared on every load; 0..9 carry over.
        for (int length = RPGCanvas.MainGame_variable.length, n = 10; n < length; ++n) {
            RPGCanvas.MainGame_variable[n] = false;
        }
        is.close();
        is = null;
        this.timeCount = 260;
        if (index > 5) {
            is = GetData("60b" + index + ".png");
        }
        else {
            // Chapters 3, 4 and 5 share one enemy image file.
            switch (index) {
                case 0:
                case 1:
                case 2:
                    is = this.getClass().getResourceAsStream("/60b" + index + ".png");
                    break;
                case 3:
                case 4:
                case 5:
                    is = this.getClass().getResourceAsStream("/60b3.png");
                    break;
            }
        }
        this.timeCount = 300;
        RPGCanvas.CNG_battle = new CNG_25D(1, is, WIDTH, HEIGHT);
        is.close();
        is = null;
        this.timeCount = 360;
        // bufferMap needs the tile bank and the maps read above. It fills the bank for map 0 and
        // builds its battle background before the screen switches to the map.
        this.bufferMap(0);
        RPGCanvas.screenState = STATE_MAP;
        RPGCanvas.State_Menu = 0;
        RPGCanvas.state_Item = 0;
        RPGCanvas.gameState = BASE;
        this.State_Event = -1;
        RPGCanvas.Running_Action = -1;
        RPGCanvas.State_Sub_Action = -1;
        RPGCanvas.LastGroundX = -1;
        RPGCanvas.LastGroundY = -1;
        RPGCanvas.LastGroundMap = -1;
        RPGCanvas.EnemyMine = -1;
        RPGCanvas.JustEnter = true;
    }
    
    /**
     * Reloads the tile bank with only the images map mapNumber uses, then builds its battle
     * background. It runs on every map change, so the bank holds one map's images at a time.
     */
    private void bufferMap(final int mapNumber) {
        final RPGMap rpgMap = RPGCanvas.map[mapNumber];
        final int imgCount = RPGMap.mapcng.getPngCount();
        final byte[] count = new byte[imgCount];
        final byte[] index = new byte[imgCount];
        // Unloads every image in the bank first.
        for (byte i = 0; i < count.length; ++i) {
            index[i] = i;
            RPGMap.mapcng.removeImage(i);
        }
        // Marks which of the 8 ground kinds, the low 3 bits of each tile, appear. Only kinds 0..6
        // are loaded below.
        final boolean[] ground = new boolean[8];
        for (byte px = 0; px < rpgMap.mWidth; ++px) {
            for (byte py = 0; py < rpgMap.mHeight; ++py) {
                ground[rpgMap.mapTile[px][py] & 0x7] = true;
            }
        }
        for (byte n = 0; n < 7; ++n) {
            if (ground[n]) {
                RPGMap.mapcng.addImage(n);
            }
        }
        // Counts objects per image id and skips ids at or beyond the bank size, so every image an
        // object uses is loaded once.
        for (byte j = 0; j < rpgMap.ObjectCount; ++j) {
            if (rpgMap.ObjectImage[j] < count.length) {
                ++count[rpgMap.ObjectImage[j]];
            }
        }
        for (byte i = 0; i < count.length; ++i) {
            if (count[i] > 0) {
                RPGMap.mapcng.addImage(index[i]);
            }
        }
        this.imgBattleGround = CNG_25D.cng.createPNG(RPGCanvas.map[mapNumber].battleGround);
    }
    
    /**
     * Handles one key on the map screen according to gameState. Keys arrive as MIDP game actions,
     * or as the soft key codes KEY_MENU and KEY_CANCEL.
     */
    private void KeyMainGame(final int keycode) {
        switch (RPGCanvas.gameState) {
            case BASE: {
                // While no event runs, keys walk and open menus; during an event they only advance
                // dialogue or waiting actions.
                if (this.State_Event < 0) {
                    boolean MeetEnemy = false;
                    switch (keycode) {
                        case KEY_CANCEL: {
                            RPGCanvas.gameState = RIGHT_MENU;
                            RPGCanvas.State_Menu = 0;
                            break;
                        }
                        case KEY_MENU: {
                            RPGCanvas.gameState = LEFT_MENU;
                            RPGCanvas.State_Menu = 0;
                            break;
                        }
                        // If the target tile is reachable the step is taken and EnemyMine grows.
                        // The odd mid-step face is shown for one 200 ms frame, then the even
                        // standing face, and oy is updated only after that frame. A blocked step
                        // still turns the player.
                        case UP: {
                            if (RPGCanvas.map[RPGCanvas.curMap].reachable(this.x, this.y - 1)) {
                                --this.y;
                                ++RPGCanvas.EnemyMine;
                                MeetEnemy = true;
                            }
                            RPGCanvas.face = 3;
                            RPGCanvas.map[RPGCanvas.curMap].nx = this.x;
                            RPGCanvas.map[RPGCanvas.curMap].ny = this.y;
                            this.RepaintFrame(SLEEP_TIME_MAP);
                            RPGCanvas.face = 2;
                            RPGCanvas.oy = this.y;
                            break;
                        }
                        case LEFT: {
                            if (RPGCanvas.map[RPGCanvas.curMap].reachable(this.x - 1, this.y)) {
                                --this.x;
                                ++RPGCanvas.EnemyMine;
                                MeetEnemy = true;
                            }
                            RPGCanvas.face = 1;
                            RPGCanvas.map[RPGCanvas.curMap].nx = this.x;
                            RPGCanvas.map[RPGCanvas.curMap].ny = this.y;
                            this.RepaintFrame(SLEEP_TIME_MAP);
                            RPGCanvas.face = 0;
                            RPGCanvas.ox = this.x;
                            break;
                        }
                        case RIGHT: {
                            if (RPGCanvas.map[RPGCanvas.curMap].reachable(this.x + 1, this.y)) {
                                ++this.x;
                                ++RPGCanvas.EnemyMine;
                                MeetEnemy = true;
                            }
                            RPGCanvas.face = 5;
                            RPGCanvas.map[RPGCanvas.curMap].nx = this.x;
                            RPGCanvas.map[RPGCanvas.curMap].ny = this.y;
                            this.RepaintFrame(SLEEP_TIME_MAP);
                            RPGCanvas.face = 4;
                            RPGCanvas.ox = this.x;
                            break;
                        }
                        case DOWN: {
                            if (RPGCanvas.map[RPGCanvas.curMap].reachable(this.x, this.y + 1)) {
                                ++this.y;
                                ++RPGCanvas.EnemyMine;
                                MeetEnemy = true;
                            }
                            RPGCanvas.face = 7;
                            RPGCanvas.map[RPGCanvas.curMap].nx = this.x;
                            RPGCanvas.map[RPGCanvas.curMap].ny = this.y;
                            this.RepaintFrame(SLEEP_TIME_MAP);
                            RPGCanvas.face = 6;
                            RPGCanvas.oy = this.y;
                            break;
                        }
                        // Marks the tile in front of the player: face 0 gives x - 1, 4 gives x +
                        // 1, 2 gives y - 1, 6 gives y + 1. An odd face adds no offset, so the
                        // player's own tile is marked.
                        case FIRE: {
                            RPGCanvas.Clickx = (byte)(this.x + ((RPGCanvas.face == 0) ? -1 : 0) + ((RPGCanvas.face == 4) ? 1 : 0));
                            RPGCanvas.Clicky = (byte)(this.y + ((RPGCanvas.face == 2) ? -1 : 0) + ((RPGCanvas.face == 6) ? 1 : 0));
                            break;
                        }
                    }
                    // MeetEnemy is true only when a step was taken. randomInt(6) gives 0..5, so
                    // with EnemyMine at 1 the chance is 1 in 6, at 3 it is 3 in 6, and from 6 on a
                    // battle is certain. The counter is reset even on maps with no enemies.
                    if (randomInt(RPGCanvas.EnemyMinePossibility) < RPGCanvas.EnemyMine && MeetEnemy) {
                        RPGCanvas.EnemyMine = -RPGCanvas.EnemyMineForbidden;
                        if (RPGCanvas.map[RPGCanvas.curMap].enemyCount > 0) {
                            final int t = randomInt(RPGCanvas.map[RPGCanvas.curMap].enemyCount);
                            // Returning skips CheckEvent for this step. After a win,
                            // KeyPressedBattle calls CheckEvent itself.
                            this.StartBattle(RPGCanvas.map[RPGCanvas.curMap].enemyKind[t], RPGCanvas.map[RPGCanvas.curMap].enemyImgKind[t]);
                            return;
                        }
                    }
                    // CheckEvent runs after every key in BASE, so tiles, clicks and flags are
                    // tested after each move. JustEnter stays true through the first call so that
                    // tag-1 conditions can match.
                    if (RPGCanvas.JustEnter) {
                        this.CheckEvent();
                        RPGCanvas.JustEnter = false;
                        break;
                    }
                    this.CheckEvent();
                }
                else {
                    // During an event the tag of the current action decides: 6 is a dialogue line,
                    // and 7 and 8 wait for a confirm key. Any other tag ignores keys.
                    switch (RPGCanvas.map[RPGCanvas.curMap].ActionTag[RPGCanvas.map[RPGCanvas.curMap].EventAction[this.State_Event][RPGCanvas.Running_Action]]) {
                        case 6: {
                            if (keycode != FIRE && keycode != KEY_MENU) {
                                break;
                            }
                            final byte b = RPGCanvas.map[RPGCanvas.curMap].ActionInfo2[RPGCanvas.map[RPGCanvas.curMap].EventAction[this.State_Event][RPGCanvas.Running_Action]];
                            // SentenceStart and SentenceEnd are inclusive, hence the + 1. Speaker
                            // 1 or 2 adds a name prefix, which counts toward the page length.
                            String s = RPGCanvas.map[RPGCanvas.curMap].Sentence.substring(RPGCanvas.map[RPGCanvas.curMap].SentenceStart[b], RPGCanvas.map[RPGCanvas.curMap].SentenceEnd[b] + 1);
                            if (RPGCanvas.map[RPGCanvas.curMap].ActionInfo1[RPGCanvas.map[RPGCanvas.curMap].EventAction[this.State_Event][RPGCanvas.Running_Action]] == 1) {
                                s = "江隨雲: " + s;
                            }
                            if (RPGCanvas.map[RPGCanvas.curMap].ActionInfo1[RPGCanvas.map[RPGCanvas.curMap].EventAction[this.State_Event][RPGCanvas.Running_Action]] == 2) {
                                s = "吉魯: " + s;
                            }
                            // A page holds wordsPerLine * 2 characters. With wordsPerLine at 12, a
                            // 50-character line gives l = 49 / 24 = 2, so pages 0, 1 and 2 show
                            // and the fourth press moves on.
                            final byte l = (byte)((s.length() - 1) / (RPGCanvas.wordsPerLine << 1));
                            if (RPGCanvas.State_Sub_Action < l) {
                                ++RPGCanvas.State_Sub_Action;
                                break;
                            }
                            // RunAction(true) steps past this action and runs on until the next
                            // waiting action or the end of the event.
                            this.RunAction(RPGCanvas.curMap, true);
                            break;
                        }
                        case 7: {
                            if (keycode == FIRE || keycode == KEY_MENU) {
                                this.RunAction(RPGCanvas.curMap, true);
                                break;
                            }
                            break;
                        }
                        case 8: {
                            if (keycode == FIRE || keycode == KEY_MENU) {
                                this.RunAction(RPGCanvas.curMap, true);
                                break;
                            }
                            break;
                        }
                    }
                }
                break;
            }
            case LEFT_MENU: {
                switch (keycode) {
                    case KEY_CANCEL: {
                        // Cancel leaves only while a regular entry is selected, not while the
                        // saving tips (-1 and -2) are set.
                        if (RPGCanvas.State_Menu >= 0) {
                            RPGCanvas.gameState = BASE;
                            break;
                        }
                        break;
                    }
                    case KEY_MENU:
                    case FIRE: {
                        if (RPGCanvas.State_Menu == 0) {
                            RPGCanvas.gameState = BASE;
                            break;
                        }
                        // The save runs between two tips: "saving" for 100 ms, then, if it
                        // succeeded, "saved" for 200 ms.
                        if (RPGCanvas.State_Menu == 1) {
                            RPGCanvas.State_Menu = -1;
                            this.RepaintFrame(100);
                            // A scene index below 100 marks a manual save, which also writes the
                            // map record. If the save fails, the menu closes without the saved
                            // tip.
                            if (this.SaveGame(RPGCanvas.sceneIndex)) {
                                RPGCanvas.State_Menu = -2;
                                this.RepaintFrame(SLEEP_TIME_MAP);
                            }
                            RPGCanvas.gameState = BASE;
                            break;
                        }
                        // Toggles music, stores the choice, and then either starts a new looping
                        // MIDI player, closing any old one first, or closes the current one. Each
                        // break leaves the key switch.
                        if (RPGCanvas.State_Menu == 2) {
                            RPGCanvas.musicOpen = !RPGCanvas.musicOpen;
                            RPGCanvas.saveMusicChoice();
                            try {
                                if (RPGCanvas.musicOpen) {
                                    final InputStream is = this.getClass().getResourceAsStream("1.mid");
                                    try {
                                        if (RPGCanvas.player != null) {
                                            RPGCanvas.player.close();
                                            RPGCanvas.player = null;
                                        }
                                        RPGCanvas.player = Manager.createPlayer(is, "audio/midi");
                                        RPGCanvas.player.setLoopCount(-1);
                                        RPGCanvas.player.start();
                                        break;
                                    }
                                    catch (Exception e2) {
                                        break;
                                    }
                                }
                                if (RPGCanvas.player != null) {
                                    RPGCanvas.player.close();
                                    RPGCanvas.player = null;
                                    System.gc();
                                    break;
                                }
                                break;
                            }
                            catch (Exception e) {
                                break;
                            }
                        }
                        // Returns to the title menu. The game state stays in memory until a new
                        // game or a load replaces it.
                        if (RPGCanvas.State_Menu == 3) {
                            this.setMenuState();
                            break;
                        }
                        break;
                    }
                    // UP and DOWN wrap the cursor over entries 0..3.
                    case UP: {
                        --RPGCanvas.State_Menu;
                        if (RPGCanvas.State_Menu == -1) {
                            RPGCanvas.State_Menu = 3;
                            break;
                        }
                        break;
                    }
                    case DOWN: {
                        ++RPGCanvas.State_Menu;
                        if (RPGCanvas.State_Menu == 4) {
                            RPGCanvas.State_Menu = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case RIGHT_MENU: {
                switch (keycode) {
                    case KEY_CANCEL: {
                        RPGCanvas.gameState = BASE;
                        break;
                    }
                    case KEY_MENU:
                    case FIRE: {
                        // Entries: 0 stats, 1 inventory, 2 equipped items, 3 spells, 4 task. Each
                        // target screen comes back here with the cursor on the entry that opened
                        // it.
                        if (RPGCanvas.State_Menu == 0) {
                            RPGCanvas.gameState = PROPERTY;
                            RPGCanvas.State_Menu = 0;
                            break;
                        }
                        if (RPGCanvas.State_Menu == 3) {
                            RPGCanvas.gameState = MAGIC_LIST;
                            RPGCanvas.State_Menu = 0;
                            this.setMagicList();
                            break;
                        }
                        if (RPGCanvas.State_Menu == 1) {
                            this.setEquipList(0);
                            break;
                        }
                        if (RPGCanvas.State_Menu == 2) {
                            RPGCanvas.gameState = EQUIP_ON_BODY;
                            RPGCanvas.State_Menu = 0;
                            break;
                        }
                        if (RPGCanvas.State_Menu == 4) {
                            RPGCanvas.gameState = TASK;
                            break;
                        }
                        break;
                    }
                    // UP and DOWN wrap the cursor over entries 0..4.
                    case UP: {
                        --RPGCanvas.State_Menu;
                        if (RPGCanvas.State_Menu == -1) {
                            RPGCanvas.State_Menu = 4;
                            break;
                        }
                        break;
                    }
                    case DOWN: {
                        ++RPGCanvas.State_Menu;
                        if (RPGCanvas.State_Menu == 5) {
                            RPGCanvas.State_Menu = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Both panels use State_Menu as the chosen hero; DOWN picks the second hero only when
            // it is in the party.
            case PROPERTY:
            case EQUIP_ON_BODY: {
                switch (keycode) {
                    case KEY_CANCEL: {
                        RPGCanvas.State_Menu = ((RPGCanvas.gameState == PROPERTY) ? (byte)0 : (byte)2);
                        RPGCanvas.gameState = RIGHT_MENU;
                        break;
                    }
                    case UP: {
                        RPGCanvas.State_Menu = 0;
                        break;
                    }
                    case DOWN: {
                        if (RPGCanvas.CharInMap == 2) {
                            RPGCanvas.State_Menu = 1;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case EQUIP_LIST: {
                switch (keycode) {
                    case KEY_CANCEL: {
                        RPGCanvas.gameState = RIGHT_MENU;
                        RPGCanvas.State_Menu = 1;
                        break;
                    }
                    case KEY_MENU:
                    case FIRE: {
                        // Opens the detail screen of the item under the cursor with the first hero
                        // as target; an empty list ignores the key.
                        if (RPGCanvas.EquipmentList.length > 0) {
                            RPGCanvas.gameState = EQUIP_PROPERTY;
                            RPGCanvas.State_Sub_Action = 0;
                            RPGCanvas.State_CurrentItem = RPGCanvas.EquipmentList[RPGCanvas.state_Item];
                            break;
                        }
                        break;
                    }
                    case UP: {
                        if (RPGCanvas.state_Item > 0) {
                            --RPGCanvas.state_Item;
                            break;
                        }
                        break;
                    }
                    case DOWN: {
                        if (RPGCanvas.state_Item < RPGCanvas.EquipmentList.length - 1) {
                            ++RPGCanvas.state_Item;
                            break;
                        }
                        break;
                    }
                    // Other keys go to BookMenu's category tabs. When keyBookMenu returns true,
                    // the list is rebuilt for BookMenu.select with the same id ranges setEquipList
                    // uses.
                    default: {
                        if (BookMenu.keyBookMenu(keycode)) {
                            RPGCanvas.EquipmentList = this.MakeEquipmentList(this.equipStart[BookMenu.select], this.equipEnd[BookMenu.select], false);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case EQUIP_PROPERTY: {
                switch (keycode) {
                    case KEY_CANCEL: {
                        RPGCanvas.gameState = EQUIP_LIST;
                        break;
                    }
                    case KEY_MENU:
                    case FIRE: {
                        // Tab 3 holds consumables: the item's HP bonus (kind 1) and magic point
                        // bonus (kind 3) go to the chosen hero, capped at the maxima. A bonus
                        // stored as 63 reads as 300, which the cap turns into a full refill.
                        if (BookMenu.select == 3) {
                            RPGCanvas.Property[2 + 10 * RPGCanvas.State_Sub_Action] += this.GetEquipmentEffect(RPGCanvas.State_CurrentItem, 1);
                            RPGCanvas.Property[4 + 10 * RPGCanvas.State_Sub_Action] += this.GetEquipmentEffect(RPGCanvas.State_CurrentItem, 3);
                            if (RPGCanvas.Property[2 + 10 * RPGCanvas.State_Sub_Action] > RPGCanvas.Property[1 + 10 * RPGCanvas.State_Sub_Action]) {
                                RPGCanvas.Property[2 + 10 * RPGCanvas.State_Sub_Action] = RPGCanvas.Property[1 + 10 * RPGCanvas.State_Sub_Action];
                            }
                            if (RPGCanvas.Property[4 + 10 * RPGCanvas.State_Sub_Action] > RPGCanvas.Property[3 + 10 * RPGCanvas.State_Sub_Action]) {
                                RPGCanvas.Property[4 + 10 * RPGCanvas.State_Sub_Action] = RPGCanvas.Property[3 + 10 * RPGCanvas.State_Sub_Action];
                            }
                        }
                        else {
                            // Equipping uses slot = tab + 3 * hero, so an accessory (tab 2) for
                            // the second hero (1) goes to slot 5. The old item goes back to the
                            // inventory; an empty slot holds 0, so it raises the never-shown count
                            // of item 0.
                            final byte slot = (byte)(BookMenu.select + 3 * RPGCanvas.State_Sub_Action);
                            ++RPGCanvas.equipmentHas[RPGCanvas.EquipOnBody[slot]];
                            RPGCanvas.EquipOnBody[slot] = RPGCanvas.State_CurrentItem;
                        }
                        // One unit leaves the inventory either way. When the count reaches 0,
                        // setEquipList rebuilds the list on the same tab, which also returns to
                        // EQUIP_LIST with the cursor at 0.
                        --RPGCanvas.equipmentHas[RPGCanvas.State_CurrentItem];
                        if (RPGCanvas.equipmentHas[RPGCanvas.State_CurrentItem] != 0) {
                            break;
                        }
                        this.setEquipList(BookMenu.select);
                        break;
                    }
                    case UP: {
                        RPGCanvas.State_Sub_Action = 0;
                        break;
                    }
                    case DOWN: {
                        if (RPGCanvas.CharInMap == 2) {
                            RPGCanvas.State_Sub_Action = 1;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case MAGIC_LIST: {
                switch (keycode) {
                    case KEY_CANCEL: {
                        RPGCanvas.gameState = RIGHT_MENU;
                        RPGCanvas.State_Menu = 3;
                        break;
                    }
                    case UP: {
                        if (RPGCanvas.state_Item > 0) {
                            --RPGCanvas.state_Item;
                            RPGCanvas.State_CurrentItem = this.magicItem[RPGCanvas.state_Item];
                            break;
                        }
                        break;
                    }
                    // LEFT and RIGHT switch between the two heroes' spell lists; RIGHT needs the
                    // second hero in the party.
                    case LEFT: {
                        if (RPGCanvas.State_Menu > 0) {
                            RPGCanvas.State_Menu = 0;
                            this.setMagicList();
                            break;
                        }
                        break;
                    }
                    case RIGHT: {
                        if (RPGCanvas.CharInMap == 2 && RPGCanvas.State_Menu == 0) {
                            RPGCanvas.State_Menu = 1;
                            this.setMagicList();
                            break;
                        }
                        break;
                    }
                    case DOWN: {
                        if (RPGCanvas.state_Item < this.magicItem.length - 1) {
                            ++RPGCanvas.state_Item;
                            RPGCanvas.State_CurrentItem = this.magicItem[RPGCanvas.state_Item];
                            break;
                        }
                        break;
                    }
                    // Only the heals 10..13 can be cast from the map, and only with enough magic
                    // points. They all lie in the second hero's range 7..13.
                    case FIRE: {
                        if (RPGCanvas.State_CurrentItem >= 10 && RPGCanvas.State_CurrentItem <= 13) {
                            if (RPGCanvas.MagicMP[RPGCanvas.State_CurrentItem] <= RPGCanvas.Property[4 + RPGCanvas.State_Menu * 10]) {
                                RPGCanvas.gameState = MAGIC_USE;
                                RPGCanvas.State_Person = 0;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case MAGIC_USE: {
                switch (keycode) {
                    case KEY_CANCEL: {
                        RPGCanvas.gameState = MAGIC_LIST;
                        break;
                    }
                    case UP: {
                        RPGCanvas.State_Person = 0;
                        break;
                    }
                    case DOWN: {
                        RPGCanvas.State_Person = 1;
                        break;
                    }
                    // Heals by t / 20 of max HP. Spell 10 gives 4/20 (20%) and 11 gives 16/20
                    // (80%) to one hero; 12 gives 7/20 (35%) and 13 gives 12/20 (60%) to both. For
                    // example, max HP 120 with spell 10 adds 120 * 4 / 20 = 24. drawMagicUse
                    // previews the same numbers.
                    case FIRE: {
                        short r1 = RPGCanvas.Property[2];
                        short r2 = RPGCanvas.Property[12];
                        byte t = 0;
                        if (RPGCanvas.State_CurrentItem == 10) {
                            t = 4;
                        }
                        if (RPGCanvas.State_CurrentItem == 11) {
                            t = 16;
                        }
                        if (RPGCanvas.State_CurrentItem == 12) {
                            t = 7;
                        }
                        if (RPGCanvas.State_CurrentItem == 13) {
                            t = 12;
                        }
                        r1 = (short)(RPGCanvas.Property[2] + RPGCanvas.Property[1] * t / 20);
                        r2 = (short)(RPGCanvas.Property[12] + RPGCanvas.Property[11] * t / 20);
                        if (r1 > RPGCanvas.Property[1]) {
                            r1 = RPGCanvas.Property[1];
                        }
                        if (r2 > RPGCanvas.Property[11]) {
                            r2 = RPGCanvas.Property[11];
                        }
                        if (RPGCanvas.State_CurrentItem <= 11) {
                            if (RPGCanvas.State_Person == 0) {
                                RPGCanvas.Property[2] = r1;
                            }
                            else {
                                RPGCanvas.Property[12] = r2;
                            }
                        }
                        else {
                            RPGCanvas.Property[2] = r1;
                            RPGCanvas.Property[12] = r2;
                        }
                        // These spells appear only in the second hero's list, so their cost comes
                        // from that hero's magic points at Property[14].
                        RPGCanvas.Property[14] -= RPGCanvas.MagicMP[RPGCanvas.State_CurrentItem];
                        RPGCanvas.gameState = MAGIC_LIST;
                        break;
                    }
                }
                break;
            }
            case TASK: {
                switch (keycode) {
                    case KEY_CANCEL:
                    case FIRE: {
                        RPGCanvas.gameState = RIGHT_MENU;
                        RPGCanvas.State_Menu = 4;
                        break;
                    }
                }
                break;
            }
            case EQUIP_LIST2: {
                switch (keycode) {
                    // Leaving the shop resumes the event whose tag-14 action opened it.
                    case KEY_CANCEL: {
                        RPGCanvas.gameState = BASE;
                        this.RunAction(RPGCanvas.curMap, true);
                        break;
                    }
                    case KEY_MENU:
                    case FIRE: {
                        if (RPGCanvas.EquipmentList.length == 0) {
                            break;
                        }
                        RPGCanvas.State_CurrentItem = RPGCanvas.EquipmentList[RPGCanvas.state_Item];
                        // Shop kind 4 sells: it pays half the price, rounded down (a price of 150
                        // gives 75), and caps money at 9999.
                        if (RPGCanvas.State_Menu == 4) {
                            RPGCanvas.Money += (short)(RPGCanvas.EquipmentPrice[RPGCanvas.State_CurrentItem] / 2);
                            if (RPGCanvas.Money > 9999) {
                                RPGCanvas.Money = 9999;
                            }
                            --RPGCanvas.equipmentHas[RPGCanvas.State_CurrentItem];
                            // A sold-out item leaves the list, so a cursor on the last entry moves up.
                            if (RPGCanvas.equipmentHas[RPGCanvas.State_CurrentItem] == 0 && RPGCanvas.state_Item > 0 && RPGCanvas.state_Item == RPGCanvas.EquipmentList.length - 1) {
                                --RPGCanvas.state_Item;
                            }
                            break;
                        }
                        // Buying needs enough money and a count below 99, so the count never
                        // passes 99.
                        if (RPGCanvas.EquipmentPrice[RPGCanvas.State_CurrentItem] <= RPGCanvas.Money && RPGCanvas.equipmentHas[RPGCanvas.State_CurrentItem] < 99) {
                            RPGCanvas.Money -= RPGCanvas.EquipmentPrice[RPGCanvas.State_CurrentItem];
                            ++RPGCanvas.equipmentHas[RPGCanvas.State_CurrentItem];
                            break;
                        }
                        break;
                    }
                    case UP: {
                        if (RPGCanvas.state_Item > 0) {
                            --RPGCanvas.state_Item;
                            break;
                        }
                        break;
                    }
                    // RIGHT shows the item's details; State_LastState 1 brings the next key back
                    // to this shop.
                    case RIGHT: {
                        if (RPGCanvas.EquipmentList.length > 0) {
                            RPGCanvas.gameState = EQUIP_PROPERTY2;
                            RPGCanvas.State_LastState = 1;
                            RPGCanvas.State_EquipmentIndex = RPGCanvas.EquipmentList[RPGCanvas.state_Item];
                            break;
                        }
                        break;
                    }
                    case DOWN: {
                        if (RPGCanvas.state_Item < RPGCanvas.EquipmentList.length - 1) {
                            ++RPGCanvas.state_Item;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case EQUIP_PROPERTY2: {
                switch (keycode) {
                    case KEY_CANCEL:
                    case KEY_MENU:
                    case FIRE: {
                        // Any confirm or cancel key closes the details: back to the shop, or back
                        // to the battle screen when they were opened from the battle item list.
                        if (RPGCanvas.State_LastState == 1) {
                            RPGCanvas.gameState = EQUIP_LIST2;
                        }
                        else {
                            RPGCanvas.screenState = STATE_BATTLE;
                            RPGCanvas.gameState = BASE;
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Builds magicItem from learned spells: ids 1..6 when State_Menu is 0 (first hero), 7..13
     * otherwise. It counts first to size the array, then fills it in id order, and puts the cursor
     * on the first entry, which needs at least one learned spell in the range.
     */
    private void setMagicList() {
        byte magicCount = 0;
        if (RPGCanvas.State_Menu == 0) {
            for (byte i = 1; i <= 6; ++i) {
                if (RPGCanvas.LearnedMagic[i] == 1) {
                    ++magicCount;
                }
            }
            this.magicItem = new byte[magicCount];
            magicCount = 0;
            for (byte i = 1; i <= 6; ++i) {
                if (RPGCanvas.LearnedMagic[i] == 1) {
                    this.magicItem[magicCount++] = i;
                }
            }
        }
        else {
            for (byte i = 7; i <= 13; ++i) {
                if (RPGCanvas.LearnedMagic[i] == 1) {
                    ++magicCount;
                }
            }
            this.magicItem = new byte[magicCount];
            magicCount = 0;
            for (byte i = 7; i <= 13; ++i) {
                if (RPGCanvas.LearnedMagic[i] == 1) {
                    this.magicItem[magicCount++] = i;
                }
            }
        }
        RPGCanvas.state_Item = 0;
        RPGCanvas.State_CurrentItem = this.magicItem[RPGCanvas.state_Item];
    }
    
    /**
     * Opens the inventory with BookMenu tabs for the four categories and selects tab select. The
     * list holds only ids with a count above 0 in that tab's range.
     */
    private void setEquipList(final int select) {
        RPGCanvas.gameState = EQUIP_LIST;
        RPGCanvas.state_Item = 0;
        BookMenu.initBookMenu(0, new String[] { "武器", "身體", "飾品", "藥品" }, new int[] { 22, 23, 24, 25 }, RPGCanvas.boxWidth / 5);
        BookMenu.select = select;
        RPGCanvas.EquipmentList = this.MakeEquipmentList(this.equipStart[BookMenu.select], this.equipEnd[BookMenu.select], false);
    }
    
    /**
     * Raises hero p (0 or 1) one level, up to 20, and refills HP and magic points. From the first
     * hero's start stats, level 2 adds 1*30*13/(2*2*10) = 9 max HP (to 54) and 1*30*3/(2*2*2) = 11
     * max magic points (to 31). Attack and defence then gain 54*4/12 = 18, magic attack and
     * defence 31/2 = 15, agility 2.
     */
    private void UpLevel(final byte p) {
        if (RPGCanvas.Property[p * 10] >= 20) {
            return;
        }
        ++RPGCanvas.Property[p * 10];
        // Max HP and max magic points grow from the larger of the two related stats. The first
        // hero uses the factors 13/10 and 3/2; the second uses 3/2 and 6/5.
        if (p == 0) {
            RPGCanvas.Property[p * 10 + 1] += RPGCanvas.Fibonacci[RPGCanvas.Property[p * 10] - 1] * Math.max(RPGCanvas.Property[p * 10 + 5], RPGCanvas.Property[p * 10 + 6]) * 13 / (RPGCanvas.Fibonacci[RPGCanvas.Property[p * 10]] * RPGCanvas.Property[p * 10] * 10);
            RPGCanvas.Property[p * 10 + 3] += RPGCanvas.Fibonacci[RPGCanvas.Property[p * 10] - 1] * Math.max(RPGCanvas.Property[p * 10 + 7], RPGCanvas.Property[p * 10 + 8]) * 3 / (RPGCanvas.Fibonacci[RPGCanvas.Property[p * 10]] * RPGCanvas.Property[p * 10] * 2);
        }
        else {
            RPGCanvas.Property[p * 10 + 1] += RPGCanvas.Fibonacci[RPGCanvas.Property[p * 10] - 1] * Math.max(RPGCanvas.Property[p * 10 + 5], RPGCanvas.Property[p * 10 + 6]) * 3 / (RPGCanvas.Fibonacci[RPGCanvas.Property[p * 10]] * RPGCanvas.Property[p * 10] * 2);
            RPGCanvas.Property[p * 10 + 3] += RPGCanvas.Fibonacci[RPGCanvas.Property[p * 10] - 1] * Math.max(RPGCanvas.Property[p * 10 + 7], RPGCanvas.Property[p * 10 + 8]) * 6 / (RPGCanvas.Fibonacci[RPGCanvas.Property[p * 10]] * RPGCanvas.Property[p * 10] * 5);
        }
        RPGCanvas.Property[p * 10 + 2] = RPGCanvas.Property[p * 10 + 1];
        RPGCanvas.Property[p * 10 + 4] = RPGCanvas.Property[p * 10 + 3];
        RPGCanvas.Property[p * 10 + 5] += RPGCanvas.Property[p * 10 + 1] * RPGCanvas.Fibonacci[RPGCanvas.Property[p * 10] - 1] * 4 / (RPGCanvas.Fibonacci[RPGCanvas.Property[p * 10]] * RPGCanvas.Property[p * 10] * 3);
        RPGCanvas.Property[p * 10 + 6] += RPGCanvas.Property[p * 10 + 1] * RPGCanvas.Fibonacci[RPGCanvas.Property[p * 10] - 1] * 4 / (RPGCanvas.Fibonacci[RPGCanvas.Property[p * 10]] * RPGCanvas.Property[p * 10] * 3);
        RPGCanvas.Property[p * 10 + 7] += RPGCanvas.Property[p * 10 + 3] / RPGCanvas.Property[p * 10];
        RPGCanvas.Property[p * 10 + 8] += RPGCanvas.Property[p * 10 + 3] / RPGCanvas.Property[p * 10];
        RPGCanvas.Property[p * 10 + 9] += RPGCanvas.Property[p * 10];
    }
    
    /**
     * Returns item ids start..end inclusive: all of them when all is true (shop stock), otherwise
     * only the held ones, in id order. It counts first, then fills, so the array is exactly sized.
     * For example, 20..29 with only items 21 and 25 held gives {21, 25}.
     */
    private byte[] MakeEquipmentList(final int start, final int end, final boolean all) {
        byte[] list;
        if (all) {
            list = new byte[end - start + 1];
            for (int i = list.length - 1; i >= 0; --i) {
                list[i] = (byte)(i + start);
            }
        }
        else {
            byte num = 0;
            for (int i = start; i <= end; ++i) {
                if (RPGCanvas.equipmentHas[i] > 0) {
                    ++num;
                }
            }
            list = new byte[num];
            num = 0;
            for (int i = start; i <= end; ++i) {
                if (RPGCanvas.equipmentHas[i] > 0) {
                    list[num++] = (byte)i;
                }
            }
        }
        return list;
    }
    
    /**
     * Unpacks one bonus of item index from EquipmentEffect. Kind matches the Property offset: 1
     * and 2 read bits 6..11 (HP), 3 and 4 bits 0..5 (magic points), 5 bits 26..31 (attack), 6 bits
     * 21..25 (defence), 7 bit 20 times 6 (magic attack), 8 bits 16..19 (magic defence), 9 bits
     * 12..15 (agility). Any other kind gives 0.
     */
    private short GetEquipmentEffect(final byte index, final int kind) {
        short effect = 0;
        switch (kind) {
            case 1:
            case 2: {
                effect = (short)((byte)(RPGCanvas.EquipmentEffect[index] >> 6 & 0x3F));
                // 63, the largest 6-bit value, reads as 300. Every caller caps the result at the
                // maximum, so it acts as a full refill.
                if ((byte)effect == 63) {
                    effect = 300;
                    break;
                }
                break;
            }
            case 3:
            case 4: {
                effect = (short)((byte)(RPGCanvas.EquipmentEffect[index] & 0x3F));
                if ((byte)effect == 63) {
                    effect = 300;
                    break;
                }
                break;
            }
            case 5: {
                effect = (short)((byte)(RPGCanvas.EquipmentEffect[index] >> 26 & 0x3F));
                break;
            }
            case 6: {
                effect = (short)((byte)(RPGCanvas.EquipmentEffect[index] >> 21 & 0x1F));
                break;
            }
            case 7: {
                // Item 19 adds a fixed 4 on top of the bit.
                effect = (short)((byte)(RPGCanvas.EquipmentEffect[index] >> 20 & 0x1) * 6 + ((index == 19) ? 4 : 0));
                break;
            }
            case 8: {
                effect = (short)((byte)(RPGCanvas.EquipmentEffect[index] >> 16 & 0xF));
                break;
            }
            case 9: {
                effect = (short)((byte)(RPGCanvas.EquipmentEffect[index] >> 12 & 0xF));
                // A stored 1 means -3, the only negative bonus; other values 0..15 are used as
                // they are.
                if ((byte)effect == 1) {
                    effect = -3;
                    break;
                }
                break;
            }
        }
        return effect;
    }
    
    /**
     * Returns effective stat k. For hero stats (k up to 19) it adds the kind k % 10 bonuses of the
     * three equipped items, using slots 0..2 below 10 and 3..5 from 10 up. Enemy stats and
     * experience come back raw. For example, k = 15 is the second hero's attack plus the attack
     * bonuses of EquipOnBody[3..5]; an empty slot is item 0, whose packed value is 0.
     */
    private short GetProperty(final int k) {
        if (k > 19) {
            return RPGCanvas.Property[k];
        }
        return (short)(RPGCanvas.Property[k] + this.GetEquipmentEffect(RPGCanvas.EquipOnBody[0 + ((k >= 10) ? 3 : 0)], k % 10) + this.GetEquipmentEffect(RPGCanvas.EquipOnBody[1 + ((k >= 10) ? 3 : 0)], k % 10) + this.GetEquipmentEffect(RPGCanvas.EquipOnBody[2 + ((k >= 10) ? 3 : 0)], k % 10));
    }
    
    /**
     * Draws the current map at the player's tile and facing, then the panel for gameState on top
     * of it.
     */
    private void drawMainGame(final Graphics g) {
        RPGCanvas.map[RPGCanvas.curMap].drawGame(g, RPGCanvas.face, this.x, this.y);
        switch (RPGCanvas.gameState) {
            case BASE: {
                if (RPGCanvas.State_AutoSave == 1) {
                    drawTip(g, "自動存檔中...");
                    break;
                }
                break;
            }
            case LEFT_MENU: {
                if (RPGCanvas.State_Menu == -1) {
                    drawTip(g, "存檔中請稍候");
                    break;
                }
                if (RPGCanvas.State_Menu == -2) {
                    drawTip(g, "存檔完畢");
                    break;
                }
                drawMenu(g, new String[] { "繼續遊戲", "保存進度", RPGCanvas.musicOpen ? "關閉音樂" : "開啟音樂", "返回主菜單" }, RPGCanvas.State_Menu, 88, 110, true);
                break;
            }
            case RIGHT_MENU: {
                drawMenu(g, new String[] { "屬性", "物品", "裝備", "法術", "任務" }, RPGCanvas.State_Menu, 88, 110, true);
                final String money = Integer.toString(RPGCanvas.Money);
                // Right-aligns the money at the 176-pixel edge, using the width of '0' for each
                // digit. Drawing it in grey at four 1-pixel offsets and then in white gives an
                // outline.
                final int x = 176 - money.length() * RPGCanvas.smallFont.charWidth('0');
                RPGCanvas.CNG_char.drawImage(g, 21, x - 18, 23);
                g.setColor(192, 192, 192);
                g.drawString(money, x - 1 - 5, 2, 20);
                g.drawString(money, x + 1 - 5, 2, 20);
                g.drawString(money, x - 5, 1, 20);
                g.drawString(money, x - 5, 3, 20);
                g.setColor(16777215);
                g.drawString(money, x - 5, 2, 20);
                break;
            }
            case PROPERTY: {
                drawProperty(g, RPGCanvas.State_Menu);
                break;
            }
            case EQUIP_LIST: {
                this.drawEquipmentList(g, -1);
                break;
            }
            case EQUIP_PROPERTY: {
                drawEquipmentProperty(g, true, RPGCanvas.State_CurrentItem, BookMenu.select);
                break;
            }
            case MAGIC_LIST: {
                this.drawMagicList(g);
                break;
            }
            case MAGIC_USE: {
                this.drawMagicUse(g);
                break;
            }
            case TASK: {
                drawTip(g, RPGCanvas.Task);
                break;
            }
            case EQUIP_LIST2: {
                RPGCanvas.map[RPGCanvas.curMap].drawGame(g, RPGCanvas.face, this.x, this.y);
                this.drawEquipmentList(g, RPGCanvas.State_Menu);
                break;
            }
            case EQUIP_PROPERTY2: {
                drawEquipmentProperty(g, false, RPGCanvas.State_EquipmentIndex, (RPGCanvas.State_LastState == 1) ? -1 : 3);
                break;
            }
            case EQUIP_ON_BODY: {
                drawEquip(g, RPGCanvas.State_Menu);
                break;
            }
        }
        g.translate(0, 0);
    }
    
    /**
     * Tests each hero once against UpLevelExp[level + 1], raising each by at most one level per
     * call. It returns 1 if the first hero rose, 2 for the second and 3 for both. For example, a
     * level-1 hero with 21 experience meets UpLevelExp[2] = 21 and reaches level 2. Some levels
     * grant spells.
     */
    private byte CheckExp() {
        byte result = 0;
        if (RPGCanvas.Property[30] >= RPGCanvas.UpLevelExp[RPGCanvas.Property[0] + 1]) {
            this.UpLevel((byte)0);
            ++result;
            if (RPGCanvas.Property[0] >= 4) {
                RPGCanvas.LearnedMagic[1] = 1;
            }
            if (RPGCanvas.Property[0] >= 11) {
                RPGCanvas.LearnedMagic[2] = 1;
            }
        }
        if (RPGCanvas.Property[31] >= RPGCanvas.UpLevelExp[RPGCanvas.Property[10] + 1]) {
            this.UpLevel((byte)1);
            result += 2;
            // The second hero's spells 8, 9 and 13 are granted when Property[0], the first hero's
            // level, reaches 8, 15 and 16.
            if (RPGCanvas.Property[0] >= 8) {
                RPGCanvas.LearnedMagic[8] = 1;
            }
            if (RPGCanvas.Property[0] >= 15) {
                RPGCanvas.LearnedMagic[9] = 1;
            }
            if (RPGCanvas.Property[0] >= 16) {
                RPGCanvas.LearnedMagic[13] = 1;
            }
        }
        return result;
    }
    
    /**
     * Spell tables indexed by action id: 1..3 are the first hero's skills, 4..9 attack spells,
     * 10..13 heals, and higher ids enemy spells. MagicLevel multiplies magic attack in Action, and
     * MagicMP is the cost in magic points.
     */
    private static String[] MagicName = { "", "旋風刺", "武仙劍", "伏魔劍", "天地無用", "地呼嘯", "乾坤一擊", "致命地裂", "輪回神氣", "飛玉漫天", "圓光附體", "強化", "金光護體", "玄天真氣", "無根水", "寒冰訣", "葉舞術", "日月無光", "水淹七軍", "三昧真火", "殘金碎玉", "鐵樹開花", "天地無用", "鐵樹開花", "金光刃", "三昧真火", "土靈爪", "狂浪襲", "魔焰氣" };
    private static final byte[] MagicLevel = { 0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3 };
    private static final byte[] MagicMP = { 0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80, 90, 70, 40, 50, 40, 45, 100 };
    /**
     * Spell id each enemy id casts on about half of its turns; 0 means a plain attack.
     */
    private static final byte[] EnemyMagic = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    // enemy stats packed one byte each: level, HP, MP, attack
    private static final int[] EnemyProperty1 = { 0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269, 125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495, 245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052, 179587920, 248008851, 264786067, 351782844 };
    // enemy stats packed one byte each: defence, magic attack, magic defence, agility
    private static final int[] EnemyProperty2 = { 0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760 };
    /**
     * Experience and money per enemy id. EndBattle pays money / 320 coins and takes the dropped
     * item from money % 32.
     */
    private static final short[] EnemyExp = { 0, 4, 3, 4, 5, 6, 6, 8, 6, 10, 10, 12, 14, 14, 15, 15, 22, 28, 47, 30, 35, 73, 39, 121, 50, 222, 18, 28, 33, 40, 385 };
    private static final short[] EnemyMoney = { 0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606, 32013 };
    /**
     * UpLevelExp[n] is the experience needed to reach level n. Index 21 is the highest CheckExp
     * reads, because levels stop at 20.
     */
    private static final short[] UpLevelExp = { 0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000 };
    private static byte EnemyID;
    /**
     * Index of the last party member, CharInMap - 1: 0 alone, 1 with two heroes.
     */
    private static byte LastOur;
    private static byte EnemyPic;
    static boolean TwoInBattle;
    /**
     * Battle sub-state: 0 command menu, 1 spell list, 2 item list, 3 target choice, 4 result
     * panel, -1 while an action plays.
     */
    private static byte State_Battle;
    /**
     * Battle command under the cursor: 0 attack, 1 magic, 2 item, 3 flee.
     */
    private static byte State_Battle_Menu;
    /**
     * Spell id whose name shows at the top during an action; 0 hides it.
     */
    private static byte State_Battle_TitleShow;
    /**
     * Where the floating number shows: target * 3, plus 0 for damage, 1 for HP gained, 2 for magic
     * points gained. Place / 3 picks the spot and place % 3 the colour; -1 hides it.
     */
    private static byte State_Battle_NumberShowPlace;
    /**
     * Target marker: 0 first hero, 1 second hero, anything else the enemy.
     */
    private static byte State_Battle_Cursor;
    /**
     * Spell id, or negated item id, under the list cursor. drawBattle sets it while painting the
     * list, and the FIRE handlers read it.
     */
    private static byte State_Battle_CurrentObject;
    /**
     * Whose turn it is: 0 and 1 are the heroes, 2 the enemy.
     */
    private static byte State_Battle_CurrentPerson;
    /**
     * How the battle ended: 0 win, 1 loss, 2 flee.
     */
    private static byte State_Battle_End;
    /**
     * When 1, the enemy image is drawn 12 right and 98 up, by the second hero.
     */
    private static byte State_Battle_EnemyShowPlace;
    /**
     * List cursor; the key handlers move it freely and drawBattle clamps it.
     */
    private static byte State_Battle_CurrentItem;
    private static byte State_Battle_TargetPerson;
    /**
     * Effect image drawn on the enemy spot during a spell; 0 draws none.
     */
    private static byte State_Battle_MagicPicture;
    /**
     * Pose offset per fighter (first hero, second hero, enemy) while acting: 1 attack frame, 2
     * cast frame.
     */
    private static byte[] State_Battle_PicShow = { 0, 0, 0 };
    private static short State_Battle_NumberShow;
    /**
     * Result lines of a won battle; room for 10.
     */
    private static String[] WinBattleString;
    private static byte WinBattleStringCount;
    private static final int[] Color_Battle_Number = { 13369344, 52224, 204 };
    /**
     * Whose HP and magic points the battle board shows, 0 or 1.
     */
    private byte point;
    /**
     * Set when the second hero drops to 0 HP. It leaves the party for the rest of the battle and
     * comes back afterwards with at least 1 HP.
     */
    private boolean dogIsDie;
    /**
     * Screen anchors: x0/y0 for the first hero, x1/y1 for the second, x2/y2 for the enemy.
     */
    private static final short x0 = 132;
    private static final short y0 = 185;
    private static final short x1 = 144;
    private static final short y1 = 87;
    private static final short x2 = 19;
    private static final short y2 = 177;
    
    /**
     * Closes the blinds over 4 frames of 100 ms. It then copies enemy Enemy's packed stats into
     * Property[20..29] with HP and magic points full, and opens the battle at the command menu
     * with the first hero to act.
     */
    private void StartBattle(final byte Enemy, final byte Enemypic) {
        for (RPGCanvas.State_Persiennes = 1; RPGCanvas.State_Persiennes <= 4; ++RPGCanvas.State_Persiennes) {
            this.RepaintFrame(100);
        }
        RPGCanvas.State_Persiennes = 0;
        RPGCanvas.LastOur = (byte)(RPGCanvas.CharInMap - 1);
        RPGCanvas.EnemyID = Enemy;
        RPGCanvas.EnemyPic = Enemypic;
        // Each of the two ints holds four byte-sized stats, highest byte first. & 0xFF reads each
        // as 0..255, so a negative int still gives positive stats.
        RPGCanvas.Property[20] = (short)(RPGCanvas.EnemyProperty1[Enemy] >> 24 & 0xFF);
        RPGCanvas.Property[21] = (short)(RPGCanvas.EnemyProperty1[Enemy] >> 16 & 0xFF);
        RPGCanvas.Property[22] = RPGCanvas.Property[21];
        RPGCanvas.Property[23] = (short)(RPGCanvas.EnemyProperty1[Enemy] >> 8 & 0xFF);
        RPGCanvas.Property[24] = RPGCanvas.Property[23];
        RPGCanvas.Property[25] = (short)(RPGCanvas.EnemyProperty1[Enemy] & 0xFF);
        RPGCanvas.Property[26] = (short)(RPGCanvas.EnemyProperty2[Enemy] >> 24 & 0xFF);
        RPGCanvas.Property[27] = (short)(RPGCanvas.EnemyProperty2[Enemy] >> 16 & 0xFF);
        RPGCanvas.Property[28] = (short)(RPGCanvas.EnemyProperty2[Enemy] >> 8 & 0xFF);
        RPGCanvas.Property[29] = (short)(RPGCanvas.EnemyProperty2[Enemy] & 0xFF);
        RPGCanvas.LastGroundMap = -1;
        RPGCanvas.screenState = STATE_BATTLE;
        RPGCanvas.State_Battle = 0;
        RPGCanvas.State_Battle_Menu = 0;
        RPGCanvas.State_Battle_MagicPicture = 0;
        RPGCanvas.State_Battle_CurrentPerson = 0;
        RPGCanvas.State_Battle_Cursor = 0;
        System.gc();
    }
    
    /**
     * Paints the battle from the state fields alone. While the spell or item list is open it also
     * clamps State_Battle_CurrentItem and stores State_Battle_CurrentObject, and the key handlers
     * rely on the last paint for both.
     */
    private void drawBattle(final Graphics g) {
        RPGCanvas.LastOur = (byte)(RPGCanvas.CharInMap - 1);
        int enemyX = RPGCanvas.x2;
        int enemyY = RPGCanvas.y2;
        if (RPGCanvas.State_Battle_EnemyShowPlace == 1) {
            enemyX += 12;
            enemyY -= 98;
        }
        int enemyImage = RPGCanvas.EnemyPic;
        // While an action plays, the pose offsets select attack or cast frames for each fighter.
        if (RPGCanvas.State_Battle < 0) {
            enemyImage += RPGCanvas.State_Battle_PicShow[2];
        }
        g.drawImage(this.imgBattleGround, 0, 0, 20);
        // A resting enemy is drawn before the heroes and an acting one after them, so whoever acts
        // is on top.
        if (RPGCanvas.Property[22] > 0 && RPGCanvas.State_Battle_PicShow[2] == 0) {
            RPGCanvas.CNG_battle.drawImage(g, enemyImage, enemyX, enemyY);
        }
        if (RPGCanvas.State_Battle_MagicPicture > 0) {
            RPGCanvas.CNG_char.drawImage(g, RPGCanvas.State_Battle_MagicPicture, RPGCanvas.x2, RPGCanvas.y2);
        }
        if (RPGCanvas.LastOur == 1) {
            RPGCanvas.CNG_char.drawImage(g, ((RPGCanvas.State_Battle >= 0) ? 0 : RPGCanvas.State_Battle_PicShow[1]) + 12, RPGCanvas.x1, RPGCanvas.y1);
        }
        RPGCanvas.CNG_char.drawImage(g, ((RPGCanvas.State_Battle >= 0) ? 0 : RPGCanvas.State_Battle_PicShow[0]) + 9, RPGCanvas.x0, RPGCanvas.y0);
        if (RPGCanvas.Property[22] > 0 && RPGCanvas.State_Battle_PicShow[2] > 0) {
            RPGCanvas.CNG_battle.drawImage(g, enemyImage, enemyX, enemyY);
        }
        // The result panel replaces everything else. A win also lists the reward lines in a box
        // sized to their count.
        if (RPGCanvas.State_Battle == 4) {
            g.setColor(Color_Box_Back);
            g.fillRect(0, 220 - RPGCanvas.smallFont.getHeight() - 6, 176, RPGCanvas.smallFont.getHeight() + 6);
            g.setColor(Color_Box_Border);
            g.drawLine(0, 220 - RPGCanvas.smallFont.getHeight() - 6, 175, 220 - RPGCanvas.smallFont.getHeight() - 6);
            g.drawLine(175, 219, 175, 220 - RPGCanvas.smallFont.getHeight() - 6);
            g.drawLine(0, 220 - RPGCanvas.smallFont.getHeight() - 6, 0, 219);
            g.drawLine(0, 219, 175, 219);
            g.setColor(Color_MenuSelect_Text);
            g.drawString((RPGCanvas.State_Battle_End == 0) ? "戰鬥勝利" : ((RPGCanvas.State_Battle_End == 1) ? "戰鬥失敗" : "離開戰鬥"), 88, 220 - RPGCanvas.smallFont.getHeight() - 3, 17);
            if (RPGCanvas.State_Battle_End == 0) {
                int maxLength = 0;
                for (byte i = 0; i < RPGCanvas.WinBattleStringCount; ++i) {
                    if (RPGCanvas.WinBattleString[i].length() > maxLength) {
                        maxLength = RPGCanvas.WinBattleString[i].length();
                    }
                }
                maxLength *= 12;
                drawBox(g, 24, 110 - (RPGCanvas.smallFont.getHeight() + 2) * RPGCanvas.WinBattleStringCount / 2 - 10, 152, 110 + (RPGCanvas.smallFont.getHeight() + 2) * RPGCanvas.WinBattleStringCount / 2 + 10, true);
                g.setColor(0);
                for (byte i = 0; i < RPGCanvas.WinBattleStringCount; ++i) {
                    g.drawString(RPGCanvas.WinBattleString[i], 88, 110 - (RPGCanvas.smallFont.getHeight() + 2) * RPGCanvas.WinBattleStringCount / 2 - 10 + i * (RPGCanvas.smallFont.getHeight() + 2) + 13, 17);
                }
            }
            return;
        }
        // During an action the board shows the target, or the actor when the enemy is the target,
        // along with the spell name and the floating number.
        if (RPGCanvas.State_Battle < 0) {
            if (RPGCanvas.State_Battle_TargetPerson < 2) {
                this.drawBattleboard(g, RPGCanvas.State_Battle_TargetPerson, -1);
            }
            else {
                this.drawBattleboard(g, RPGCanvas.State_Battle_CurrentPerson, -1);
            }
            if (RPGCanvas.State_Battle_TitleShow > 0) {
                drawBox(g, 82 - RPGCanvas.MagicName[RPGCanvas.State_Battle_TitleShow].length() * (RPGCanvas.smallFont.charWidth('\u4e2d') >> 1), 4, 94 + RPGCanvas.MagicName[RPGCanvas.State_Battle_TitleShow].length() * (RPGCanvas.smallFont.charWidth('\u4e2d') >> 1), 4 + RPGCanvas.smallFont.getHeight() + 6, true);
                g.setColor(0);
                g.drawString(RPGCanvas.MagicName[RPGCanvas.State_Battle_TitleShow], 88, 7, 17);
            }
            if (RPGCanvas.State_Battle_NumberShowPlace >= 0) {
                int tx;
                int ty;
                if (RPGCanvas.State_Battle_NumberShowPlace < 3) {
                    tx = 146;
                    ty = 180;
                }
                else if (RPGCanvas.State_Battle_NumberShowPlace < 6) {
                    tx = 158;
                    ty = 82;
                }
                else {
                    tx = 33;
                    ty = 172;
                }
                g.setColor(255, 255, 255);
                String s;
                // A 0 in a damage place means the hit missed, so a dodge label is shown in place
                // of the number.
                if (RPGCanvas.State_Battle_NumberShow == 0 && RPGCanvas.State_Battle_NumberShowPlace % 3 == 0) {
                    s = "躲閃";
                }
                else {
                    s = String.valueOf(RPGCanvas.State_Battle_NumberShow);
                }
                // White copies at four 1-pixel offsets under the coloured number give it an
                // outline.
                g.drawString(s, tx - 1, ty, 17);
                g.drawString(s, tx, ty - 1, 17);
                g.drawString(s, tx + 1, ty, 17);
                g.drawString(s, tx, ty + 1, 17);
                g.setColor(RPGCanvas.Color_Battle_Number[RPGCanvas.State_Battle_NumberShowPlace % 3]);
                g.drawString(s, tx, ty, 17);
            }
        }
        else {
            // Marks the current target: the first hero, the second hero, or the enemy.
            if (RPGCanvas.State_Battle_Cursor == 0) {
                RPGCanvas.CNG_char.drawImage(g, 26, 154, 167);
            }
            else if (RPGCanvas.State_Battle_Cursor == 1) {
                RPGCanvas.CNG_char.drawImage(g, 26, 166, 79);
            }
            else {
                RPGCanvas.CNG_char.drawImage(g, 26, 41, 169);
            }
            this.drawBattleboard(g, RPGCanvas.State_Battle_CurrentPerson, RPGCanvas.State_Battle_Menu);
            // The spell list is rebuilt on each paint from the acting hero's learned range, with
            // costs; the item list shows consumables 20..29 with counts.
            if (RPGCanvas.State_Battle == 1 || RPGCanvas.State_Battle == 2) {
                byte ItemCount = 0;
                byte[] Item;
                String[] name;
                byte[] count;
                if (RPGCanvas.State_Battle == 1) {
                    if (RPGCanvas.State_Battle_CurrentPerson == 0) {
                        for (byte i = 1; i <= 6; ++i) {
                            if (RPGCanvas.LearnedMagic[i] == 1) {
                                ++ItemCount;
                            }
                        }
                        Item = new byte[ItemCount];
                        ItemCount = 0;
                        for (byte i = 1; i <= 6; ++i) {
                            if (RPGCanvas.LearnedMagic[i] == 1) {
                                Item[ItemCount] = i;
                                ++ItemCount;
                            }
                        }
                    }
                    else {
                        for (byte i = 7; i <= 13; ++i) {
                            if (RPGCanvas.LearnedMagic[i] == 1) {
                                ++ItemCount;
                            }
                        }
                        Item = new byte[ItemCount];
                        ItemCount = 0;
                        for (byte i = 7; i <= 13; ++i) {
                            if (RPGCanvas.LearnedMagic[i] == 1) {
                                Item[ItemCount] = i;
                                ++ItemCount;
                            }
                        }
                    }
                    name = new String[ItemCount];
                    count = new byte[ItemCount];
                    for (byte i = 0; i < ItemCount; ++i) {
                        name[i] = RPGCanvas.MagicName[Item[i]];
                        count[i] = RPGCanvas.MagicMP[Item[i]];
                    }
                }
                else {
                    Item = this.MakeEquipmentList(20, 29, false);
                    ItemCount = (byte)Item.length;
                    name = new String[ItemCount];
                    count = new byte[ItemCount];
                    for (byte i = 0; i < ItemCount; ++i) {
                        name[i] = RPGCanvas.EquipName[Item[i]];
                        count[i] = RPGCanvas.equipmentHas[Item[i]];
                    }
                }
                drawBox(g, 176 - RPGCanvas.boxWidth >> 1, 220 - RPGCanvas.boxHeight >> 1, (176 - RPGCanvas.boxWidth >> 1) + RPGCanvas.boxWidth, (220 - RPGCanvas.boxHeight >> 1) + RPGCanvas.boxHeight, true);
                if (ItemCount == 0) {
                    g.setColor(0);
                    g.drawString("空", (176 - RPGCanvas.boxWidth >> 1) + (RPGCanvas.boxWidth >> 1), (220 - RPGCanvas.boxHeight >> 1) + (RPGCanvas.boxHeight >> 1), 17);
                }
                else {
                    // Up and down change the cursor without bounds in KeyPressedBattle; the clamp
                    // here keeps it within 0..ItemCount-1.
                    if (RPGCanvas.State_Battle_CurrentItem < 0) {
                        RPGCanvas.State_Battle_CurrentItem = 0;
                    }
                    if (RPGCanvas.State_Battle_CurrentItem >= ItemCount) {
                        RPGCanvas.State_Battle_CurrentItem = (byte)(ItemCount - 1);
                    }
                    RPGCanvas.State_Battle_CurrentObject = Item[RPGCanvas.State_Battle_CurrentItem];
                    // items are passed to Action as negative ids
                    if (RPGCanvas.State_Battle == 2) {
                        // Items are negated so that Action and the cancel key can tell them from
                        // spells.
                        RPGCanvas.State_Battle_CurrentObject = (byte)(-RPGCanvas.State_Battle_CurrentObject);
                    }
                    // Rows that fit are (150 - 8) / (font height + 2), for example 8 rows with a
                    // 14-pixel font. The view starts one row above the cursor, clamped so it never
                    // runs past the end.
                    final int showCount = (RPGCanvas.boxHeight - 8) / (RPGCanvas.smallFont.getHeight() + 2);
                    byte StartDraw = (byte)(RPGCanvas.State_Battle_CurrentItem - 1);
                    if (StartDraw > ItemCount - showCount) {
                        StartDraw = (byte)(ItemCount - showCount);
                    }
                    if (StartDraw < 0) {
                        StartDraw = 0;
                    }
                    drawSelectBox(g, (176 - RPGCanvas.boxWidth >> 1) + 5, (RPGCanvas.State_Battle_CurrentItem - StartDraw) * (RPGCanvas.smallFont.getHeight() + 2) + (220 - RPGCanvas.boxHeight >> 1) + 6, (176 - RPGCanvas.boxWidth >> 1) + RPGCanvas.boxWidth - 10, (RPGCanvas.State_Battle_CurrentItem - StartDraw) * (RPGCanvas.smallFont.getHeight() + 2) + (220 - RPGCanvas.boxHeight >> 1) + 4 + RPGCanvas.smallFont.getHeight());
                    for (byte i = 0; i < showCount && StartDraw + i < ItemCount; ++i) {
                        g.setColor((StartDraw + i == RPGCanvas.State_Battle_CurrentItem) ? Color_MenuSelect_Text : 0);
                        // Spells the hero cannot pay for are greyed.
                        if (RPGCanvas.State_Battle == 1 && RPGCanvas.MagicMP[Item[StartDraw + i]] > RPGCanvas.Property[4 + RPGCanvas.State_Battle_CurrentPerson * 10]) {
                            g.setColor(Color_Box_DisabledText);
                        }
                        g.drawString(name[StartDraw + i], (176 - RPGCanvas.boxWidth >> 1) + 9, i * (RPGCanvas.smallFont.getHeight() + 2) + (220 - RPGCanvas.boxHeight >> 1) + 7, 20);
                        g.drawString(String.valueOf(count[StartDraw + i]), (176 - RPGCanvas.boxWidth >> 1) + RPGCanvas.boxWidth - 20, i * (RPGCanvas.smallFont.getHeight() + 2) + (220 - RPGCanvas.boxHeight >> 1) + 7, 24);
                        // Draws a small right-pointing triangle next to the selected item; RIGHT
                        // opens that item's details.
                        if (RPGCanvas.State_Battle == 2 && StartDraw + i == RPGCanvas.State_Battle_CurrentItem) {
                            g.drawLine((176 - RPGCanvas.boxWidth >> 1) + RPGCanvas.boxWidth - 50, i * (RPGCanvas.smallFont.getHeight() + 2) + (220 - RPGCanvas.boxHeight >> 1) + (RPGCanvas.smallFont.getHeight() >> 1) - 1 + 4, (176 - RPGCanvas.boxWidth >> 1) + RPGCanvas.boxWidth - 50, i * (RPGCanvas.smallFont.getHeight() + 2) + (220 - RPGCanvas.boxHeight >> 1) + (RPGCanvas.smallFont.getHeight() >> 1) - 1 + 8);
                            g.drawLine((176 - RPGCanvas.boxWidth >> 1) + RPGCanvas.boxWidth - 49, i * (RPGCanvas.smallFont.getHeight() + 2) + (220 - RPGCanvas.boxHeight >> 1) + (RPGCanvas.smallFont.getHeight() >> 1) - 1 + 5, (176 - RPGCanvas.boxWidth >> 1) + RPGCanvas.boxWidth - 49, i * (RPGCanvas.smallFont.getHeight() + 2) + (220 - RPGCanvas.boxHeight >> 1) + (RPGCanvas.smallFont.getHeight() >> 1) - 1 + 7);
                            g.drawLine((176 - RPGCanvas.boxWidth >> 1) + RPGCanvas.boxWidth - 48, i * (RPGCanvas.smallFont.getHeight() + 2) + (220 - RPGCanvas.boxHeight >> 1) + (RPGCanvas.smallFont.getHeight() >> 1) - 1 + 6, (176 - RPGCanvas.boxWidth >> 1) + RPGCanvas.boxWidth - 48, i * (RPGCanvas.smallFont.getHeight() + 2) + (220 - RPGCanvas.boxHeight >> 1) + (RPGCanvas.smallFont.getHeight() >> 1) - 1 + 6);
                        }
                    }
                    if (ItemCount > showCount) {
                        drawBar(g, (176 - RPGCanvas.boxWidth >> 1) + RPGCanvas.boxWidth - 10, 34, 3, (RPGCanvas.smallFont.getHeight() + 2) * showCount, StartDraw, ItemCount - StartDraw - showCount, showCount);
                    }
                }
            }
        }
        if (this.noBlue) {
            drawTip(g, "士氣不足");
        }
        System.gc();
    }
    
    /**
     * Handles one battle key according to State_Battle.
     */
    private void KeyPressedBattle(final int keycode) {
        if (this.kLOCK) {
            return;
        }
        // During the loss tip any key jumps the counter to 30, and paint then returns to the
        // title.
        if (this.gameOver) {
            this.counter = 30;
            this.repaint();
            return;
        }
        // The not-enough-magic tip swallows one key.
        if (this.noBlue) {
            this.noBlue = false;
            return;
        }
        switch (RPGCanvas.State_Battle) {
            case 0: {
                switch (keycode) {
                    case KEY_MENU:
                    case FIRE: {
                        // Attack hits the enemy (target 2) with action 0, the spell and item
                        // entries open their lists, and flee ends the battle at once.
                        switch (RPGCanvas.State_Battle_Menu) {
                            case 0: {
                                this.MakeAction(RPGCanvas.State_Battle_CurrentPerson, (byte)2, (byte)0);
                                break;
                            }
                            case 1: {
                                RPGCanvas.State_Battle = 1;
                                RPGCanvas.State_Battle_CurrentItem = 0;
                                break;
                            }
                            case 2: {
                                RPGCanvas.State_Battle = 2;
                                RPGCanvas.State_Battle_CurrentItem = 0;
                                break;
                            }
                            case 3: {
                                this.EndBattle(2);
                                break;
                            }
                        }
                        break;
                    }
                    // Direction keys pick a command directly: UP attack, DOWN magic, LEFT item,
                    // RIGHT flee. fullPaint false repaints only the board.
                    case UP: {
                        RPGCanvas.State_Battle_Menu = 0;
                        this.fullPaint = false;
                        break;
                    }
                    case LEFT: {
                        RPGCanvas.State_Battle_Menu = 2;
                        this.fullPaint = false;
                        break;
                    }
                    case RIGHT: {
                        RPGCanvas.State_Battle_Menu = 3;
                        this.fullPaint = false;
                        break;
                    }
                    case DOWN: {
                        RPGCanvas.State_Battle_Menu = 1;
                        this.fullPaint = false;
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (keycode) {
                    case KEY_CANCEL: {
                        RPGCanvas.State_Battle = 0;
                        break;
                    }
                    case KEY_MENU:
                    case FIRE: {
                        // A spell costing too much shows the tip. The heals 10..13 need a target
                        // first; every other spell hits the enemy.
                        if (RPGCanvas.MagicMP[RPGCanvas.State_Battle_CurrentObject] > RPGCanvas.Property[4 + RPGCanvas.State_Battle_CurrentPerson * 10]) {
                            this.noBlue = true;
                            break;
                        }
                        if (RPGCanvas.State_Battle_CurrentObject >= 10 && RPGCanvas.State_Battle_CurrentObject <= 13) {
                            RPGCanvas.State_Battle = 3;
                            RPGCanvas.State_Battle_Cursor = 0;
                            break;
                        }
                        this.MakeAction(RPGCanvas.State_Battle_CurrentPerson, (byte)2, RPGCanvas.State_Battle_CurrentObject);
                        break;
                    }
                    case UP: {
                        --RPGCanvas.State_Battle_CurrentItem;
                        break;
                    }
                    case DOWN: {
                        ++RPGCanvas.State_Battle_CurrentItem;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (keycode) {
                    case KEY_CANCEL: {
                        RPGCanvas.State_Battle = 0;
                        break;
                    }
                    case KEY_MENU:
                    case FIRE: {
                        // With no consumables FIRE does nothing. With one hero the item is used on
                        // the first hero at once; with two a target is chosen first.
                        final byte[] item = this.MakeEquipmentList(20, 29, false);
                        if (item.length == 0) {
                            break;
                        }
                        if (RPGCanvas.LastOur == 1) {
                            RPGCanvas.State_Battle = 3;
                            RPGCanvas.State_Battle_Cursor = 0;
                            break;
                        }
                        this.MakeAction(RPGCanvas.State_Battle_CurrentPerson, (byte)0, RPGCanvas.State_Battle_CurrentObject);
                        break;
                    }
                    case UP: {
                        --RPGCanvas.State_Battle_CurrentItem;
                        break;
                    }
                    // RIGHT shows the item's details on the map screen; State_LastState 0 makes
                    // the next key return to the battle.
                    case RIGHT: {
                        if (this.MakeEquipmentList(20, 29, false).length > 0) {
                            RPGCanvas.screenState = STATE_MAP;
                            RPGCanvas.gameState = EQUIP_PROPERTY2;
                            RPGCanvas.State_LastState = 0;
                            RPGCanvas.State_EquipmentIndex = (byte)(-RPGCanvas.State_Battle_CurrentObject);
                        }
                        break;
                    }
                    case DOWN: {
                        ++RPGCanvas.State_Battle_CurrentItem;
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (keycode) {
                    case KEY_CANCEL: {
                        if (RPGCanvas.State_Battle_CurrentObject > 0) {
                            RPGCanvas.State_Battle = 1;
                            break;
                        }
                        RPGCanvas.State_Battle = 2;
                        break;
                    }
                    case KEY_MENU:
                    case FIRE: {
                        // Uses the marked hero as the target of the chosen spell or item.
                        this.MakeAction(RPGCanvas.State_Battle_CurrentPerson, RPGCanvas.State_Battle_Cursor, RPGCanvas.State_Battle_CurrentObject);
                        break;
                    }
                    case UP:
                    case RIGHT: {
                        if (RPGCanvas.LastOur == 1) {
                            RPGCanvas.State_Battle_Cursor = 1;
                            this.point = 1;
                        }
                        break;
                    }
                    case LEFT:
                    case DOWN: {
                        RPGCanvas.State_Battle_Cursor = 0;
                        this.point = 0;
                        break;
                    }
                }
                break;
            }
            // On the result panel FIRE brings back a fallen second hero, returns to the map,
            // records the enemy for condition tag 5, and checks events at once.
            case 4: {
                if (keycode != FIRE && keycode != KEY_MENU) {
                    break;
                }
                if (this.dogIsDie) {
                    this.dogIsDie = false;
                    RPGCanvas.CharInMap = 2;
                    if (RPGCanvas.Property[12] == 0) {
                        RPGCanvas.Property[12] = 1;
                    }
                }
                RPGCanvas.screenState = STATE_MAP;
                RPGCanvas.WinBattle = RPGCanvas.EnemyID;
                this.CheckEvent();
                this.RepaintFrame(SLEEP_TIME_MAP);
                break;
            }
        }
    }
    
    /**
     * Runs one hero action and then ends the battle on a win or passes the turn. After the last
     * hero (LastOur) acts, the enemy strikes a random party member and the turn goes back to the
     * first hero. State_Battle is -1 during the animations, so the board shows the action view.
     */
    private void MakeAction(final byte ActionPerson, final byte TargetPerson, final byte ActionID) {
        RPGCanvas.State_Battle = -1;
        this.Action(ActionPerson, TargetPerson, ActionID);
        RPGCanvas.State_Battle_Menu = 0;
        if (RPGCanvas.Property[22] <= 0) {
            this.EndBattle(0);
        }
        else {
            ++RPGCanvas.State_Battle_CurrentPerson;
            if (RPGCanvas.State_Battle_CurrentPerson > RPGCanvas.LastOur) {
                RPGCanvas.State_Battle_CurrentPerson = 2;
            }
            else {
                RPGCanvas.State_Battle_Cursor = RPGCanvas.State_Battle_CurrentPerson;
                this.point = RPGCanvas.State_Battle_CurrentPerson;
            }
            // the enemy acts once every party member has moved
            if (RPGCanvas.State_Battle_CurrentPerson == 2) {
                // randomInt(LastOur + 1) picks 0, or with two heroes 0 or 1. The enemy casts its
                // spell on half the turns, and EnemyMagic 0 means a plain attack.
                this.Action(2, randomInt(RPGCanvas.LastOur + 1), (randomInt(2) == 0) ? RPGCanvas.EnemyMagic[RPGCanvas.EnemyID] : 0);
                // Only the first hero falling loses the battle; the second just leaves the party.
                if (RPGCanvas.Property[2] <= 0) {
                    this.EndBattle(1);
                    return;
                }
                if (RPGCanvas.Property[12] <= 0) {
                    RPGCanvas.CharInMap = 1;
                    this.dogIsDie = true;
                }
                RPGCanvas.State_Battle_CurrentPerson = 0;
                RPGCanvas.State_Battle_Cursor = 0;
                this.point = 0;
            }
            RPGCanvas.State_Battle = 0;
        }
    }
    
    /**
     * Plays and applies one action from ActionPerson to TargetPerson (0 and 1 are heroes, 2 the
     * enemy, each a block of ten in Property). A negative id uses item -ActionID, 0..3 is a
     * physical hit, 10..13 a heal, and anything else a spell. Each phase holds a frame for at
     * least 500 ms, so the call blocks for the whole animation.
     */
    private void Action(final int ActionPerson, final int TargetPerson, final int ActionID) {
        RPGCanvas.State_Battle_TargetPerson = (byte)TargetPerson;
        RPGCanvas.State_Battle_TitleShow = (byte)ActionID;
        RPGCanvas.State_Battle_EnemyShowPlace = 0;
        RPGCanvas.State_Battle_NumberShowPlace = -1;
        // Every non-item action pays its cost; MagicMP[0] is 0, so a plain attack is free.
        if (ActionID >= 0) {
            RPGCanvas.Property[4 + ActionPerson * 10] -= RPGCanvas.MagicMP[ActionID];
        }
        // Items restore HP (kind 1) and magic points (kind 3), capped at the maxima; only the
        // amounts actually gained are shown.
        if (ActionID < 0) {
            RPGCanvas.State_Battle_PicShow[ActionPerson] = 0;
            --RPGCanvas.equipmentHas[-ActionID];
            short ohp = RPGCanvas.Property[2 + TargetPerson * 10];
            short omp = RPGCanvas.Property[4 + TargetPerson * 10];
            RPGCanvas.Property[2 + 10 * TargetPerson] += this.GetEquipmentEffect((byte)(-ActionID), 1);
            RPGCanvas.Property[4 + 10 * TargetPerson] += this.GetEquipmentEffect((byte)(-ActionID), 3);
            if (RPGCanvas.Property[2 + 10 * TargetPerson] > RPGCanvas.Property[1 + 10 * TargetPerson]) {
                RPGCanvas.Property[2 + 10 * TargetPerson] = RPGCanvas.Property[1 + 10 * TargetPerson];
            }
            if (RPGCanvas.Property[4 + 10 * TargetPerson] > RPGCanvas.Property[3 + 10 * TargetPerson]) {
                RPGCanvas.Property[4 + 10 * TargetPerson] = RPGCanvas.Property[3 + 10 * TargetPerson];
            }
            ohp = (short)(RPGCanvas.Property[2 + 10 * TargetPerson] - ohp);
            omp = (short)(RPGCanvas.Property[4 + 10 * TargetPerson] - omp);
            if (ohp > 0) {
                RPGCanvas.State_Battle_NumberShow = ohp;
                RPGCanvas.State_Battle_NumberShowPlace = (byte)(1 + TargetPerson * 3);
                this.RepaintFrame(SLEEP_TIME_BATTLE_ANIMATION);
            }
            if (omp > 0) {
                RPGCanvas.State_Battle_NumberShow = omp;
                RPGCanvas.State_Battle_NumberShowPlace = (byte)(2 + TargetPerson * 3);
                this.RepaintFrame(SLEEP_TIME_BATTLE_ANIMATION);
            }
        }
        else if (ActionID <= 3) {
            if (TargetPerson == 0) {
                RPGCanvas.State_Battle_EnemyShowPlace = -1;
            }
            if (TargetPerson == 1) {
                RPGCanvas.State_Battle_EnemyShowPlace = 1;
            }
            RPGCanvas.State_Battle_PicShow[ActionPerson] = 1;
            this.RepaintFrame(SLEEP_TIME_BATTLE_ANIMATION);
            int Dam = 0;
            RPGCanvas.State_Battle_NumberShowPlace = (byte)(TargetPerson * 3);
            // Dodge test: randomInt(attacker agility * (attacker level + 1) / target level) is
            // compared with target agility / (attacker level + 1). With agility 30 at level 1
            // against agility 20 at level 2, randomInt(30) falls below 10 one time in three.
            if (randomInt(this.GetProperty(9 + ActionPerson * 10) * (RPGCanvas.Property[ActionPerson * 10] + 1) / RPGCanvas.Property[TargetPerson * 10]) < this.GetProperty(9 + TargetPerson * 10) / (RPGCanvas.Property[ActionPerson * 10] + 1)) {
                Dam = 0;
            }
            else {
                // When attack beats defence by less than 10, damage is attack squared / (defence *
                // 3); otherwise it scales the difference by the levels. Attack 25 against defence
                // 20 gives 625 / 60 = 10. Attack 43 against 20 at levels 2 and 1 gives 4 * 23 / 3
                // = 30. Both add randomInt(level * 2).
                if (this.GetProperty(5 + ActionPerson * 10) - this.GetProperty(6 + TargetPerson * 10) < 10) {
                    Dam = this.GetProperty(5 + ActionPerson * 10) * this.GetProperty(5 + ActionPerson * 10) / (this.GetProperty(6 + TargetPerson * 10) * 3) + randomInt(RPGCanvas.Property[ActionPerson * 10] * 2);
                }
                else {
                    Dam = (RPGCanvas.Property[ActionPerson * 10] + 2) * (this.GetProperty(5 + ActionPerson * 10) - this.GetProperty(6 + TargetPerson * 10)) / (RPGCanvas.Property[TargetPerson * 10] + 2) + randomInt(RPGCanvas.Property[ActionPerson * 10] * 2);
                }
                // Skills 1, 2 and 3 multiply by 4/3, 8/5 and 23/10, so 30 becomes 40, 48 and 69.
                if (ActionID == 1) {
                    Dam = Dam * 4 / 3;
                }
                if (ActionID == 2) {
                    Dam = Dam * 8 / 5;
                }
                if (ActionID == 3) {
                    Dam = Dam * 23 / 10;
                }
                // A plain attack doubles when randomInt(999) falls below the attacker's agility:
                // with agility 30 that is 30 in 999.
                if (ActionID == 0 && randomInt(999) < this.GetProperty(9 + ActionPerson * 10)) {
                    Dam *= 2;
                }
                // A hit deals at least 1, and exactly 1 when the target's defence is above 250. In
                // battles with enemy ids above 26 the result is then divided by 3 in integers, so
                // 1 becomes 0.
                if (Dam < 1) {
                    Dam = 1;
                }
                if (this.GetProperty(6 + TargetPerson * 10) > 250) {
                    Dam = 1;
                }
                if (RPGCanvas.EnemyID > 26) {
                    Dam /= 3;
                }
            }
            RPGCanvas.State_Battle_NumberShow = (short)Dam;
            this.RepaintFrame(SLEEP_TIME_BATTLE_ANIMATION);
            RPGCanvas.Property[2 + 10 * TargetPerson] -= RPGCanvas.State_Battle_NumberShow;
            if (RPGCanvas.Property[2 + 10 * TargetPerson] < 0) {
                RPGCanvas.Property[2 + 10 * TargetPerson] = 0;
            }
        }
        else if (ActionID > 9 && ActionID <= 13) {
            RPGCanvas.State_Battle_PicShow[ActionPerson] = 2;
            this.RepaintFrame(SLEEP_TIME_BATTLE_ANIMATION);
            short ohp1 = RPGCanvas.Property[2];
            short ohp2 = RPGCanvas.Property[12];
            // Spell 10 heals the target by max HP * 1/5 and 11 by max HP * 5/5. 12 and 13 heal
            // both heroes by 7/20 and 12/20 of their max HP.
            if (ActionID <= 11) {
                RPGCanvas.Property[2 + 10 * TargetPerson] += RPGCanvas.Property[1 + 10 * TargetPerson] * (1 + (ActionID - 10) * 4) / 5;
            }
            else {
                RPGCanvas.Property[2] += RPGCanvas.Property[1] * (7 + (ActionID - 12) * 5) / 20;
                RPGCanvas.Property[12] += RPGCanvas.Property[11] * (7 + (ActionID - 12) * 5) / 20;
            }
            if (RPGCanvas.Property[2] > RPGCanvas.Property[1]) {
                RPGCanvas.Property[2] = RPGCanvas.Property[1];
            }
            if (RPGCanvas.Property[12] > RPGCanvas.Property[11]) {
                RPGCanvas.Property[12] = RPGCanvas.Property[11];
            }
            ohp1 = (short)(RPGCanvas.Property[2] - ohp1);
            ohp2 = (short)(RPGCanvas.Property[12] - ohp2);
            if (ohp1 > 0) {
                RPGCanvas.State_Battle_NumberShow = ohp1;
                RPGCanvas.State_Battle_NumberShowPlace = 1;
                this.RepaintFrame(SLEEP_TIME_BATTLE_ANIMATION);
            }
            if (ohp2 > 0) {
                RPGCanvas.State_Battle_NumberShow = ohp2;
                RPGCanvas.State_Battle_NumberShowPlace = 4;
                this.RepaintFrame(SLEEP_TIME_BATTLE_ANIMATION);
            }
        }
        else {
            if (ActionID > 13) {
                RPGCanvas.State_Battle_EnemyShowPlace = 0;
            }
            // Attack spells 4..9 show effect images 15..19 on the enemy spot; 6 and 7 share 17.
            if (ActionID <= 13) {
                switch (ActionID) {
                    case 4: {
                        RPGCanvas.State_Battle_MagicPicture = 15;
                        break;
                    }
                    case 5: {
                        RPGCanvas.State_Battle_MagicPicture = 16;
                        break;
                    }
                    case 6:
                    case 7: {
                        RPGCanvas.State_Battle_MagicPicture = 17;
                        break;
                    }
                    case 8: {
                        RPGCanvas.State_Battle_MagicPicture = 18;
                        break;
                    }
                    case 9: {
                        RPGCanvas.State_Battle_MagicPicture = 19;
                        break;
                    }
                }
            }
            RPGCanvas.State_Battle_PicShow[ActionPerson] = 2;
            this.RepaintFrame(SLEEP_TIME_BATTLE_ANIMATION);
            RPGCanvas.State_Battle_MagicPicture = 0;
            int Dam;
            // Magic damage uses magic attack times MagicLevel against magic defence, in the same
            // two-branch shape as physical damage. Magic attack 45 at spell level 1 against magic
            // defence 20 gives 45 * 25 * 2 / (20 * 5) = 22, plus randomInt(level * 2).
            if (this.GetProperty(7 + ActionPerson * 10) * RPGCanvas.MagicLevel[ActionID] - this.GetProperty(8 + TargetPerson * 10) < 10) {
                Dam = this.GetProperty(7 + ActionPerson * 10) * RPGCanvas.MagicLevel[ActionID] * this.GetProperty(7 + ActionPerson * 10) / (this.GetProperty(8 + TargetPerson * 10) * 3) + randomInt(RPGCanvas.Property[ActionPerson * 10] * 2);
            }
            else {
                Dam = this.GetProperty(7 + ActionPerson * 10) * (this.GetProperty(7 + ActionPerson * 10) * RPGCanvas.MagicLevel[ActionID] - this.GetProperty(8 + TargetPerson * 10)) * 2 / (this.GetProperty(8 + TargetPerson * 10) * 5) + randomInt(RPGCanvas.Property[ActionPerson * 10] * 2);
            }
            if (RPGCanvas.EnemyID == 30) {
                Dam /= 3;
            }
            RPGCanvas.State_Battle_NumberShow = (short)Dam;
            RPGCanvas.State_Battle_NumberShowPlace = (byte)(TargetPerson * 3);
            this.RepaintFrame(SLEEP_TIME_BATTLE_ANIMATION);
            RPGCanvas.Property[2 + 10 * TargetPerson] -= RPGCanvas.State_Battle_NumberShow;
            if (RPGCanvas.Property[2 + 10 * TargetPerson] < 0) {
                RPGCanvas.Property[2 + 10 * TargetPerson] = 0;
            }
            // spells above 22 also hit the other party member
            if (ActionID > 22) {
                RPGCanvas.State_Battle_NumberShowPlace = (byte)((1 - TargetPerson) * 3);
                if (this.GetProperty(7 + ActionPerson * 10) * RPGCanvas.MagicLevel[ActionID] - this.GetProperty(8 + (1 - TargetPerson) * 10) < 10) {
                    Dam = this.GetProperty(7 + ActionPerson * 10) * RPGCanvas.MagicLevel[ActionID] * this.GetProperty(7 + ActionPerson * 10) / (this.GetProperty(8 + (1 - TargetPerson) * 10) * 3) + randomInt(RPGCanvas.Property[ActionPerson * 10] * 2);
                }
                else {
                    Dam = this.GetProperty(7 + ActionPerson * 10) * (this.GetProperty(7 + ActionPerson * 10) * RPGCanvas.MagicLevel[ActionID] - this.GetProperty(8 + (1 - TargetPerson) * 10)) * 2 / (this.GetProperty(8 + (1 - TargetPerson) * 10) * 5) + randomInt(RPGCanvas.Property[ActionPerson * 10] * 2);
                }
                if (RPGCanvas.EnemyID == 30) {
                    Dam /= 3;
                }
                RPGCanvas.State_Battle_NumberShow = (short)Dam;
                this.RepaintFrame(SLEEP_TIME_BATTLE_ANIMATION);
                RPGCanvas.Property[2 + 10 * (1 - TargetPerson)] -= RPGCanvas.State_Battle_NumberShow;
                if (RPGCanvas.Property[2 + 10 * (1 - TargetPerson)] < 0) {
                    RPGCanvas.Property[2 + 10 * (1 - TargetPerson)] = 0;
                }
            }
        }
        // Clears poses, the enemy shift, the number and the title, then shows one clean frame.
        RPGCanvas.State_Battle_PicShow[ActionPerson] = 0;
        RPGCanvas.State_Battle_EnemyShowPlace = 0;
        RPGCanvas.State_Battle_NumberShowPlace = -1;
        RPGCanvas.State_Battle_TitleShow = 0;
        this.RepaintFrame(SLEEP_TIME_BATTLE_ANIMATION);
    }
    
    /**
     * Shows the result of a battle: 0 win, 1 loss, 2 flee.
     */
    private void EndBattle(final int result) {
        if (result == -1) {
            RPGCanvas.CharInMap = 2;
        }
        RPGCanvas.State_Battle_End = (byte)result;
        RPGCanvas.State_Battle = 4;
        // Fleeing shows its panel for 500 ms and returns to the map. A fallen second hero rejoins,
        // and any hero at 0 HP gets 1.
        if (result == 2) {
            this.RepaintFrame(SLEEP_TIME_BATTLE_ANIMATION);
            RPGCanvas.screenState = STATE_MAP;
            if (this.dogIsDie) {
                this.dogIsDie = false;
                RPGCanvas.CharInMap = 2;
            }
            if (RPGCanvas.Property[2] == 0) {
                RPGCanvas.Property[2] = 1;
            }
            if (RPGCanvas.Property[12] == 0) {
                RPGCanvas.Property[12] = 1;
            }
            this.RepaintFrame(SLEEP_TIME_MAP);
        }
        else if (result == 1) {
            // A loss hands over to paint's game-over tip, which returns to the title menu.
            this.gameOver = true;
            this.repaint();
        }
        else {
            RPGCanvas.State_Battle_CurrentPerson = 0;
            RPGCanvas.State_Battle_Cursor = 0;
            this.point = 0;
            // WinBattleStringCount holds the index of the last line while the lines are filled;
            // the final increment turns it into the line count.
            RPGCanvas.WinBattleString = new String[10];
            RPGCanvas.WinBattleStringCount = 0;
            RPGCanvas.WinBattleString[0] = new StringBuffer().append("獲得").append(RPGCanvas.EnemyExp[RPGCanvas.EnemyID]).append("點經驗值").toString();
            // Experience is capped at 28000, which fits a short and the two save bytes. The second
            // hero gains only while still in the party.
            RPGCanvas.Property[30] += RPGCanvas.EnemyExp[RPGCanvas.EnemyID];
            if (RPGCanvas.Property[30] > 28000) {
                RPGCanvas.Property[30] = 28000;
            }
            if (RPGCanvas.LastOur == 1) {
                RPGCanvas.Property[31] += RPGCanvas.EnemyExp[RPGCanvas.EnemyID];
            }
            if (RPGCanvas.Property[31] > 28000) {
                RPGCanvas.Property[31] = 28000;
            }
            final byte t = this.CheckExp();
            if (t % 2 == 1) {
                ++RPGCanvas.WinBattleStringCount;
                RPGCanvas.WinBattleString[RPGCanvas.WinBattleStringCount] = "江隨雲升級";
            }
            if (t >= 2) {
                ++RPGCanvas.WinBattleStringCount;
                RPGCanvas.WinBattleString[RPGCanvas.WinBattleStringCount] = "吉魯升級";
            }
            // Coins are enemy money / 320: a value of 1000 gives 3.
            RPGCanvas.Money += RPGCanvas.EnemyMoney[RPGCanvas.EnemyID] / 320;
            if (RPGCanvas.Money > 9999) {
                RPGCanvas.Money = 9999;
            }
            ++RPGCanvas.WinBattleStringCount;
            RPGCanvas.WinBattleString[RPGCanvas.WinBattleStringCount] = new StringBuffer().append("獲得").append(RPGCanvas.EnemyMoney[RPGCanvas.EnemyID] / 320).append("金幣").toString();
            // the dropped item index is encoded in the enemy money value
            final int equip = RPGCanvas.EnemyMoney[RPGCanvas.EnemyID] % RPGCanvas.equipmentHas.length;
            // The item is money % 32, so 1000 gives item 8, and 0 means no drop. Enemies above id
            // 18 always drop it; others do with a chance of 4 in 10.
            if (equip > 0 && (RPGCanvas.EnemyID > 18 || randomInt(10) < 4)) {
                ++RPGCanvas.equipmentHas[equip];
                if (RPGCanvas.equipmentHas[equip] > 99) {
                    RPGCanvas.equipmentHas[equip] = 99;
                }
                ++RPGCanvas.WinBattleStringCount;
                RPGCanvas.WinBattleString[RPGCanvas.WinBattleStringCount] = new StringBuffer().append("獲得").append(RPGCanvas.EquipName[equip]).toString();
            }
            ++RPGCanvas.WinBattleStringCount;
        }
    }
    
    /**
     * Draws a scroll bar. The thumb is height * current / (up + down + current) tall and sits
     * (height - thumb) * up / (up + down) from the top. For example, height 100 with up 2, down 3
     * and current 5 gives a 50-pixel thumb at offset 50 * 2 / 5 = 20.
     */
    private static void drawBar(final Graphics g, final int x, final int y, final int width, final int height, final int up, final int down, final int current) {
        final int selectsize = height * current / (up + down + current);
        g.setColor(Color_MenuSelect_Border);
        g.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);
        final int bh = (height - selectsize) * up / (up + down);
        g.setColor(Color_Box_Border);
        g.fillRect(x, y + bh, width, selectsize);
    }
    
    /**
     * Draws the framed panel: an optional black shadow one pixel wider, the border fill, the
     * background inset by 3, two outlines, and 6-pixel corner squares with 4-pixel insets.
     */
    static void drawBox(final Graphics g, final int sx, final int sy, final int ex, final int ey, final boolean shadow) {
        if (shadow) {
            g.setColor(0);
            g.fillRect(sx, sy, ex - sx + 1, ey - sy);
        }
        g.setColor(Color_Box_Border);
        g.fillRect(sx, sy, ex - sx, ey - sy);
        g.setColor(Color_Box_Back);
        g.fillRect(sx + 3, sy + 3, ex - sx - 6, ey - sy - 6);
        g.setColor(7406351);
        g.drawRect(sx, sy, ex - sx, ey - sy);
        g.drawRect(sx + 3, sy + 3, ex - sx - 6, ey - sy - 6);
        g.fillRect(sx - 1, sy - 1, 6, 6);
        g.fillRect(ex - 4, sy - 1, 6, 6);
        g.fillRect(sx - 1, ey - 4, 6, 6);
        g.fillRect(ex - 4, ey - 4, 6, 6);
        g.setColor(Color_Box_Border);
        g.fillRect(sx, sy, 4, 4);
        g.fillRect(ex - 3, sy, 4, 4);
        g.fillRect(sx, ey - 3, 4, 4);
        g.fillRect(ex - 3, ey - 3, 4, 4);
    }
    
    /**
     * Fills the highlight behind a selected row.
     */
    private static void drawSelectBox(final Graphics g, final int sx, final int sy, final int ex, final int ey) {
        g.setColor(Color_MenuSelect_Back);
        g.fillRect(sx, sy, ex - sx, ey - sy);
    }
    
    /**
     * Draws a vertical menu centred on (centerX, centerY). The width comes from the longest label
     * times one CJK character's width, rows are font height + 4 apart, and the chosen row gets the
     * highlight and is shifted 1 pixel up and left.
     */
    public static void drawMenu(final Graphics g, final String[] menus, final int choice, final int centerX, final int centerY, final boolean border) {
        final int dy = RPGCanvas.fontHeight + 4;
        int maxLength = 0;
        for (byte i = 0; i < menus.length; ++i) {
            if (menus[i].length() > maxLength) {
                maxLength = menus[i].length();
            }
        }
        maxLength *= RPGCanvas.smallFont.charWidth('\u52c7');
        if (border) {
            drawBox(g, centerX - (maxLength >> 1) - 11, centerY - (dy * menus.length >> 1) - 10, centerX + (maxLength >> 1) + 10, centerY + (dy * menus.length >> 1) + 10, false);
        }
        final int sy = centerY - (dy * menus.length >> 1) - 10 + choice * dy + 10;
        drawSelectBox(g, centerX - (maxLength >> 1) - 6, sy, centerX + (maxLength >> 1) + 5, sy + dy + 1);
        for (byte i = 0; i < menus.length; ++i) {
            final int y = centerY - (dy * menus.length >> 1) - 10 + i * dy + 13;
            if (i == choice) {
                g.setColor(Color_MenuSelect_Text);
                g.drawString(menus[i], centerX - 1, y - 1, 17);
            }
            else {
                g.setColor(0);
                g.drawString(menus[i], centerX, y, 17);
            }
        }
    }
    
    /**
     * Draws the spell list of the hero in State_Menu, with costs and that hero's magic points.
     * Rows are listHeight / font height, less one when it divides exactly: listHeight 90 with a
     * 15-pixel font gives 6 - 1 = 5 rows, 18 pixels apart.
     */
    private void drawMagicList(final Graphics g) {
        g.translate(176 - RPGCanvas.boxWidth >> 1, 220 - RPGCanvas.boxHeight >> 1);
        drawBox(g, -10, 0, RPGCanvas.boxWidth - 1 + 10, RPGCanvas.boxHeight - 1, true);
        RPGCanvas.CNG_char.drawImage(g, 20, -12, 57);
        if (RPGCanvas.CharInMap == 2) {
            RPGCanvas.CNG_char.drawImage(g, 8, 39, 4);
        }
        g.setColor(0);
        g.drawString(new StringBuffer("士氣:").append(RPGCanvas.Property[RPGCanvas.State_Menu * 10 + 4]).append('/').append(RPGCanvas.Property[RPGCanvas.State_Menu * 10 + 3]).toString(), 82, 26, 20);
        g.setColor(Color_MenuSelect_Text);
        g.drawString((RPGCanvas.State_Menu == 0) ? "江隨雲" : "吉魯", 82, 6, 20);
        final int magicCount = this.magicItem.length;
        int StartDraw = RPGCanvas.state_Item - 1;
        final int listHeight = RPGCanvas.boxHeight - 60;
        int max = listHeight / RPGCanvas.fontHeight;
        if (listHeight % RPGCanvas.fontHeight == 0) {
            --max;
        }
        final int dy = listHeight / max;
        if (StartDraw > magicCount - max) {
            StartDraw = magicCount - max;
        }
        if (StartDraw < 0) {
            StartDraw = 0;
        }
        final int sy = (RPGCanvas.state_Item - StartDraw) * dy + 53;
        drawSelectBox(g, 10, sy, RPGCanvas.boxWidth - 14, sy + dy + 1);
        for (byte i = 0; i < max && StartDraw + i < magicCount; ++i) {
            // Spells the hero cannot pay for are greyed even when selected.
            if (RPGCanvas.MagicMP[this.magicItem[StartDraw + i]] > RPGCanvas.Property[4 + RPGCanvas.State_Menu * 10]) {
                g.setColor(Color_Box_DisabledText);
            }
            else if (StartDraw + i == RPGCanvas.state_Item) {
                g.setColor(Color_MenuSelect_Text);
            }
            else {
                g.setColor(0);
            }
            g.drawString(RPGCanvas.MagicName[this.magicItem[StartDraw + i]], 14, i * dy + 56, 20);
            g.drawString(Integer.toString(RPGCanvas.MagicMP[this.magicItem[StartDraw + i]]), RPGCanvas.boxWidth - 20, i * dy + 56, 24);
        }
        if (magicCount > max) {
            drawBar(g, RPGCanvas.boxWidth - 10, 54, 3, listHeight, RPGCanvas.state_Item, magicCount - StartDraw - max, max);
        }
    }
    
    /**
     * Draws the top battle panel: HP and magic points of the hero in point, and the four command
     * icons. The selected command (item) is drawn by drawBattleIcon and labelled; item -1 draws
     * all four still.
     */
    private void drawBattleboard(final Graphics g, final int person, final int item) {
        final short p = 0;
        final short dy = 90;
        drawBox(g, 0, p, 174, 56, true);
        final String strName = (this.point == 0) ? "江隨雲" : "吉魯";
        g.setColor(0);
        g.setColor(Color_MenuSelect_Text);
        g.drawString("命:", 98, p + 2 + (220 - p - 2 - (RPGCanvas.smallFont.getHeight() << 1) - 2 >> 1) - dy + 14, 20);
        g.drawString("氣:", 98, p + 2 + (220 - p - 2 - (RPGCanvas.smallFont.getHeight() << 1) - 2 >> 1) - dy + 14 + RPGCanvas.smallFont.getHeight() + 2, 20);
        g.setColor(Color_Box_DisabledText);
        g.drawString(new StringBuffer().append(Integer.toString(RPGCanvas.Property[this.point * 10 + 2])).append('/').append(Integer.toString(RPGCanvas.Property[this.point * 10 + 1])).toString(), 118, p + 2 + (220 - p - 2 - (RPGCanvas.smallFont.getHeight() << 1) - 2 >> 1) - dy + 10, 20);
        g.drawString(new StringBuffer().append(Integer.toString(RPGCanvas.Property[this.point * 10 + 4])).append('/').append(Integer.toString(RPGCanvas.Property[this.point * 10 + 3])).toString(), 118, p + 2 + (220 - p - 2 - (RPGCanvas.smallFont.getHeight() << 1) - 2 >> 1) + RPGCanvas.smallFont.getHeight() + 2 - dy + 10, 20);
        for (int i = 3; i >= 0; --i) {
            if (i != item) {
                // Icon i is image 27 + i at the position packed in battlePos, moved up 130 pixels
                // into the top panel.
                RPGCanvas.CNG_char.drawImage(g, i + 27, this.battlePos[i] >> 16, (this.battlePos[i] & 0xFFFF) - 130, 3, false);
            }
        }
        if (item >= 0) {
            this.drawBattleIcon(g, item);
            g.drawString(this.menus[item], 3, 3, 20);
        }
    }
    
    /**
     * Each call flips nextFrame, so the selection frame appears on every other paint.
     */
    private void drawBattleIcon(final Graphics g, final int item) {
        final int index = 27 + item;
        final int dy = 130;
        RPGCanvas.CNG_char.drawImage(g, index, this.battlePos[item] >> 16, (this.battlePos[item] & 0xFFFF) - dy, 3, false);
        if (this.nextFrame) {
            g.setColor(Color_Box_Border);
            g.drawRect((this.battlePos[item] >> 16) - 12, (this.battlePos[item] & 0xFFFF) - 12 - dy, 23, 23);
            g.drawRect((this.battlePos[item] >> 16) - 11, (this.battlePos[item] & 0xFFFF) - 11 - dy, 21, 21);
        }
        this.nextFrame = !this.nextFrame;
    }
    
    /**
     * Previews the heal of State_CurrentItem as old HP -> new HP per hero, with the same fractions
     * and caps as the MAGIC_USE key case. Spells up to 11 highlight the chosen hero; 12 and 13
     * highlight both.
     */
    private void drawMagicUse(final Graphics g) {
        g.translate(176 - RPGCanvas.boxWidth >> 1, 220 - RPGCanvas.boxHeight >> 1);
        drawBox(g, -7, 30, RPGCanvas.boxWidth + 7, RPGCanvas.boxHeight - 30, true);
        g.setColor(0);
        g.drawString("法術", 15, 40, 20);
        g.setColor(Color_MenuSelect_Text);
        g.drawString(RPGCanvas.MagicName[RPGCanvas.State_CurrentItem], 60, 40, 20);
        short r1 = RPGCanvas.Property[2];
        short r2 = RPGCanvas.Property[12];
        byte t = 0;
        if (RPGCanvas.State_CurrentItem == 10) {
            t = 4;
        }
        if (RPGCanvas.State_CurrentItem == 11) {
            t = 16;
        }
        if (RPGCanvas.State_CurrentItem == 12) {
            t = 7;
        }
        if (RPGCanvas.State_CurrentItem == 13) {
            t = 12;
        }
        r1 = (short)(RPGCanvas.Property[2] + RPGCanvas.Property[1] * t / 20);
        r2 = (short)(RPGCanvas.Property[12] + RPGCanvas.Property[11] * t / 20);
        if (r1 > RPGCanvas.Property[1]) {
            r1 = RPGCanvas.Property[1];
        }
        if (r2 > RPGCanvas.Property[11]) {
            r2 = RPGCanvas.Property[11];
        }
        final int dy = RPGCanvas.fontHeight + 4;
        if (RPGCanvas.State_CurrentItem <= 11) {
            final int sy = 57 + RPGCanvas.State_Person * dy;
            drawSelectBox(g, -2, sy, RPGCanvas.boxWidth + 2, sy + RPGCanvas.fontHeight + 5);
            g.setColor((RPGCanvas.State_Person == 0) ? Color_MenuSelect_Text : 0);
            g.drawString(new StringBuffer().append("江隨雲 命: ").append(RPGCanvas.Property[2]).append("->").append(r1).toString(), 2, 60, 20);
            g.setColor((RPGCanvas.State_Person == 1) ? Color_MenuSelect_Text : 0);
            g.drawString(new StringBuffer().append("吉魯 命: ").append(RPGCanvas.Property[12]).append("->").append(r2).toString(), 2, 60 + dy, 20);
        }
        else {
            drawSelectBox(g, -2, 57, RPGCanvas.boxWidth + 2, 72 + dy);
            g.setColor(Color_MenuSelect_Text);
            g.drawString(new StringBuffer().append("江隨雲 命:").append(RPGCanvas.Property[2]).append("->").append(r1).toString(), 2, 60, 20);
            g.drawString(new StringBuffer().append("哮天犬 命:").append(RPGCanvas.Property[12]).append("->").append(r2).toString(), 2, 60 + dy, 20);
        }
    }
    
    /**
     * Full-screen panel with the wrapped download error text and a back label; KEY_CANCEL leaves
     * it for the title.
     */
    private void drawDownloadError(final Graphics g) {
        drawBox(g, 0, 0, 174, 218, true);
        g.setColor(0);
        g.drawString("出錯了", 88, 9, 17);
        for (int i = 0; i < this.strError.length; ++i) {
            g.drawString(this.strError[i], 9, 26 + i * RPGCanvas.fontHeight, 20);
        }
        g.setColor(Color_MenuSelect_Text);
        g.drawString("返回", 173, 217, 40);
    }
    
    /**
     * Blinds: 28 bands 8 pixels tall cover 224 pixels, and each band has its first 2 *
     * State_Persiennes lines drawn black. Step 4 blacks all 8 lines, so the whole screen.
     */
    private void drawPersiennes(final Graphics g) {
        g.setColor(0);
        for (byte i = 0; i < 28; ++i) {
            for (byte j = 0; j <= (RPGCanvas.State_Persiennes << 1) - 1; ++j) {
                final int y = (i << 3) + j;
                g.drawLine(0, y, 176, y);
            }
        }
    }
    
    /**
     * Shows the chapter number and a progress bar filled by timeCount.
     */
    private void drawLoading(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(16777215);
        g.drawString(new StringBuffer().append("第").append(RPGCanvas.sceneIndex + 1).append("章節").toString(), 88, 55, 17);
        g.drawString("請稍等...", 88, 110, 17);
        g.setColor(16777215);
        g.fillRect(28, 180, 120, 7);
        g.setColor(Color_Box_Border);
        g.fillRect(28, 180, this.timeCount / 3, 7);
    }
    
    /**
     * Draws a one-line message centred in a box 12 pixels wider than the text.
     */
    static void drawTip(final Graphics g, final String s) {
        drawBox(g, 176 - RPGCanvas.smallFont.stringWidth(s) - 12 >> 1, 220 - RPGCanvas.fontHeight - 10 >> 1, 176 + RPGCanvas.smallFont.stringWidth(s) + 12 >> 1, 220 + RPGCanvas.fontHeight + 10 >> 1, false);
        g.setColor(0);
        g.drawString(s, 88, 220 - RPGCanvas.fontHeight >> 1, 17);
    }
    
    /**
     * Shows the three equipped item names of hero roleIndex, reading slots roleIndex * 3 to
     * roleIndex * 3 + 2; an empty slot shows item 0's name.
     */
    private void drawEquip(final Graphics g, final int roleIndex) {
        this.drawRoleBase(g, roleIndex);
        g.translate(176 - RPGCanvas.boxWidth >> 1, 220 - RPGCanvas.boxHeight >> 1);
        final byte sx = 15;
        final byte sy = 20;
        RPGCanvas.CNG_char.drawImage(g, 27, sx, sy + 55);
        RPGCanvas.CNG_char.drawImage(g, 23, sx - 5, sy + 48 + 38 + 10);
        RPGCanvas.CNG_char.drawImage(g, 24, sx - 5, sy + 48 + 59 + 17);
        g.setColor(0);
        g.drawString("武器：", sx + 20, sy + 9, 20);
        g.drawString("身體：", sx + 20, sy + 35, 20);
        g.drawString("飾品：", sx + 20, sy + 60, 20);
        g.setColor(Color_MenuSelect_Text);
        final int fx = RPGCanvas.smallFont.stringWidth("武器：") + 3;
        g.drawString(RPGCanvas.EquipName[RPGCanvas.EquipOnBody[0 + roleIndex * 3]], sx + 9 + fx, sy + 9, 20);
        g.drawString(RPGCanvas.EquipName[RPGCanvas.EquipOnBody[1 + roleIndex * 3]], sx + 9 + fx, sy + 35, 20);
        g.drawString(RPGCanvas.EquipName[RPGCanvas.EquipOnBody[2 + roleIndex * 3]], sx + 9 + fx, sy + 60, 20);
        g.translate(0, 0);
    }
    
    /**
     * Draws the panel with the portrait and levels of the party, highlighting hero roleIndex; the
     * second hero is listed only when it is in the party.
     */
    private void drawRoleBase(final Graphics g, final int roleIndex) {
        g.translate(176 - RPGCanvas.boxWidth >> 1, 220 - RPGCanvas.boxHeight >> 1);
        drawBox(g, 0, 0, RPGCanvas.boxWidth, RPGCanvas.boxHeight, true);
        RPGCanvas.CNG_char.drawImage(g, (roleIndex == 0) ? 20 : 8, 5, 8, 20, false);
        g.setColor((roleIndex == 0) ? Color_MenuSelect_Text : 0);
        g.drawString("江隨雲", 50, 5, 20);
        g.drawString(new StringBuffer().append(RPGCanvas.Property[0]).append("級").toString(), RPGCanvas.boxWidth - 12, 5, 24);
        if (RPGCanvas.CharInMap == 2) {
            g.setColor((roleIndex == 1) ? Color_MenuSelect_Text : 0);
            g.drawString("吉魯", 50, 5 + RPGCanvas.fontHeight + 1, 20);
            g.drawString(new StringBuffer().append(RPGCanvas.Property[10]).append("級").toString(), RPGCanvas.boxWidth - 12, 5 + RPGCanvas.fontHeight + 1, 24);
        }
        g.translate(0, 0);
    }
    
    /**
     * HP and magic points are shown raw; attack through agility go through GetProperty, so they
     * include equipment.
     */
    private void drawProperty(final Graphics g, final int roleIndex) {
        this.drawRoleBase(g, roleIndex);
        final int sx1 = 7;
        final int sx2 = 82;
        final int sy = 42;
        final int sh = 19;
        g.setColor(0);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.setLength(0);
        g.drawString(stringBuffer.append("生命: ").append(RPGCanvas.Property[roleIndex * 10 + 2]).append('/').append(RPGCanvas.Property[roleIndex * 10 + 1]).toString(), sx1, sy + sh, 20);
        stringBuffer.setLength(0);
        g.drawString(stringBuffer.append("士氣: ").append(RPGCanvas.Property[roleIndex * 10 + 4]).append('/').append(RPGCanvas.Property[roleIndex * 10 + 3]).toString(), sx1, sy + sh * 2, 20);
        stringBuffer.setLength(0);
        g.drawString(stringBuffer.append("攻擊: ").append(this.GetProperty(roleIndex * 10 + 5)).toString(), sx1, sy + sh * 3, 20);
        stringBuffer.setLength(0);
        g.drawString(stringBuffer.append("防禦: ").append(this.GetProperty(roleIndex * 10 + 6)).toString(), sx1, sy + sh * 4, 20);
        stringBuffer.setLength(0);
        g.drawString(stringBuffer.append("魔攻: ").append(this.GetProperty(roleIndex * 10 + 7)).toString(), sx2, sy + sh, 20);
        stringBuffer.setLength(0);
        g.drawString(stringBuffer.append("魔防: ").append(this.GetProperty(roleIndex * 10 + 8)).toString(), sx2, sy + sh * 2, 20);
        stringBuffer.setLength(0);
        g.drawString(stringBuffer.append("敏捷: ").append(this.GetProperty(roleIndex * 10 + 9)).toString(), sx2, sy + sh * 3, 20);
    }
    
    /**
     * Shows an item's name, count, price and wrapped description. When Use is set it also shows
     * the use or equip box with the first hero chosen.
     */
    private void drawEquipmentProperty(final Graphics g, final boolean Use, final byte EquipmentIndex, int EquipmentKind) {
        g.translate(176 - RPGCanvas.boxWidth >> 1, 220 - RPGCanvas.boxHeight >> 1);
        // Kind -1 derives the tab from the id ranges: below 9 weapons, below 15 body, below 20
        // accessories, the rest consumables.
        if (EquipmentKind == -1) {
            if (EquipmentIndex < 9) {
                EquipmentKind = 0;
            }
            else if (EquipmentIndex < 15) {
                EquipmentKind = 1;
            }
            else if (EquipmentIndex < 20) {
                EquipmentKind = 2;
            }
            else {
                EquipmentKind = 3;
            }
        }
        drawBox(g, 0, 0, RPGCanvas.boxWidth, RPGCanvas.boxHeight, false);
        final int dy = RPGCanvas.fontHeight + 1;
        final int charWidth = RPGCanvas.smallFont.charWidth('\u52c7');
        int x = 74;
        int y = 6;
        int w = charWidth * 3 + 10;
        if (Use) {
            g.setColor(Color_Box_Border);
            g.drawRect(x, y, w, (RPGCanvas.fontHeight << 1) + 7);
            g.drawRect(x, y, w, RPGCanvas.fontHeight + 3);
            g.drawString((EquipmentKind == 3) ? "使 用" : "裝 備", x + (w >> 1), 8, 17);
            final int sy = y + RPGCanvas.fontHeight + 3;
            drawSelectBox(g, x + 2, sy, x + w - 3, sy + RPGCanvas.fontHeight + 1);
            g.setColor(Color_MenuSelect_Text);
            g.drawString("江隨雲", x + (w >> 1), y + RPGCanvas.fontHeight + 5, 17);
        }
        x = 5;
        y = 5;
        g.setColor(Color_MenuSelect_Text);
        if (charWidth < 14) {
            g.drawString(RPGCanvas.EquipName[EquipmentIndex], x + 25, y, 20);
        }
        else {
            g.drawString(RPGCanvas.EquipName[EquipmentIndex], x + 10, y, 20);
        }
        g.setColor(0);
        g.drawString((Use ? "數量:" : "擁有數量:") + String.valueOf(RPGCanvas.equipmentHas[EquipmentIndex]), x, y + dy + 10, 20);
        g.drawString((Use ? "價格:" : "購買價格:") + String.valueOf(RPGCanvas.EquipmentPrice[EquipmentIndex]), x, y + (dy << 1) + 10, 20);
        final String[] desc = this.parseTxt(RPGCanvas.EquipmentIntro[EquipmentIndex], RPGCanvas.boxWidth - 8, RPGCanvas.smallFont, '\n');
        for (int i = 0; i < desc.length; ++i) {
            g.drawString(desc[i], x - 1, i * RPGCanvas.fontHeight + 70, 20);
        }
    }
    
    /**
     * Draws one of the static help pages. The fade-out reveal runs on fadingTime, and the trailing
     * repaint asks for the next frame.
     */
    private void drawHelp(final Graphics g) {
        final int sy = 5;
        final int dy = RPGCanvas.fontHeight + 3;
        g.setColor(16777215);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color_Box_Border);
        g.fillRect(4, 4, 168, 212);
        g.setColor(16777215);
        g.drawString(RPGCanvas.helpTitle[this.helpPage], 88, sy, 17);
        if (this.helpPage == 0) {
            g.drawString("隋末唐初,少林13棍僧介", 88, sy + dy, 17);
            g.drawString("入天下爭霸,勇救唐王,", 88, sy + dy * 2, 17);
            g.drawString("少林成為武林魁首,與", 88, sy + dy * 3, 17);
            g.drawString("少林抗衡勢力惟天山", 88, sy + dy * 4, 17);
            g.drawString("\u6d3e,\u5927\u5f1f\u5b50\u590f\u4faf\u92d2\u6b66\u85dd", 88, sy + dy * 5, 17);
            g.drawString("遠超同門，但江隨雲", 88, sy + dy * 6, 17);
            g.drawString("天資聰慧,隱隱有與", 88, sy + dy * 7, 17);
            g.drawString("\u590f\u4faf\u92d2\u4e26\u99d5\u9f4a\u9a45\u4e4b\u52e2", 88, sy + dy * 8, 17);
        }
        else if (this.helpPage == 1) {
            g.drawString("不同視角控制移動方向", 88, sy + dy, 17);
            g.drawString("1,4鍵作用相同", 88, sy + dy * 2, 17);
            g.drawString("2,3鍵作用相同", 88, sy + dy * 3, 17);
            g.drawString("6,9鍵作用相同", 88, sy + dy * 4, 17);
            g.drawString("7,8鍵作用相同", 88, sy + dy * 5, 17);
            g.drawString("確認鍵：觸發劇情", 88, sy + dy * 6, 17);
            g.drawString("左軟鍵：調出菜單", 88, sy + dy * 7, 17);
            g.drawString("右軟鍵：調出劇情", 88, sy + dy * 8, 17);
        }
        g.drawString("翻頁", 5, 220 - dy - 3, 0);
        g.drawString("返回", 141, 220 - dy - 3, 0);
        if (this.fadingTime <= 88) {
            this.drawFadeOut(g);
        }
        this.repaint();
    }
    
    /**
     * Draws an item list. type < 0 is the inventory inside BookMenu, and 0..4 is a shop. Shops
     * 0..3 list every id of their range, the sell list only held items. The list is rebuilt on
     * every paint, so an item sold out drops from view at once.
     */
    private void drawEquipmentList(final Graphics g, final int type) {
        g.translate(176 - RPGCanvas.boxWidth >> 1, 220 - RPGCanvas.boxHeight >> 1);
        if (type < 0) {
            BookMenu.paintBookMenu(g, false);
        }
        else {
            RPGCanvas.EquipmentList = this.MakeEquipmentList(this.equipStart[type], this.equipEnd[type], type < 4);
            drawBox(g, 0, 0, RPGCanvas.boxWidth - 1, RPGCanvas.boxWidth - 1, false);
            g.setColor(Color_Box_Border);
            g.drawLine(1, RPGCanvas.fontHeight + 8, RPGCanvas.boxWidth - 1, RPGCanvas.fontHeight + 8);
            g.setColor(0);
            g.drawString(this.shopName[type], 3, 6, 20);
            final String money = Integer.toString(RPGCanvas.Money);
            final int w = RPGCanvas.smallFont.stringWidth(money);
            RPGCanvas.CNG_char.drawImage(g, 21, RPGCanvas.boxWidth - w - 20, 6, 20, false);
            g.drawString(money, RPGCanvas.boxWidth - w - 5, 6, 20);
        }
        int top = RPGCanvas.state_Item - 1;
        final int listHeight = RPGCanvas.boxHeight - 38;
        // Rows are listHeight / font height, less one when it divides exactly, spread evenly over
        // the list height.
        int max = listHeight / RPGCanvas.fontHeight;
        if (listHeight % RPGCanvas.fontHeight == 0) {
            --max;
        }
        final int dy = listHeight / max;
        if (RPGCanvas.EquipmentList.length != 0) {
            if (top + max > RPGCanvas.EquipmentList.length) {
                top = RPGCanvas.EquipmentList.length - max;
            }
            if (top < 0) {
                top = 0;
            }
            for (int i = 0; i < max; ++i) {
                final int itemY = 32 + i * dy;
                if (top + i >= RPGCanvas.EquipmentList.length) {
                    break;
                }
                if (top + i == RPGCanvas.state_Item) {
                    drawSelectBox(g, 7, 29 + i * dy, RPGCanvas.boxWidth - 5, 29 + i * dy + RPGCanvas.fontHeight + 5);
                }
                g.setColor((top + i == RPGCanvas.state_Item) ? Color_MenuSelect_Text : 0);
                if (top + i == RPGCanvas.state_Item && type >= 0) {
                    g.drawLine(RPGCanvas.boxWidth - 19, itemY + 4, RPGCanvas.boxWidth - 19, itemY + 8);
                    g.drawLine(RPGCanvas.boxWidth - 18, itemY + 5, RPGCanvas.boxWidth - 18, itemY + 7);
                    g.drawLine(RPGCanvas.boxWidth - 17, itemY + 6, RPGCanvas.boxWidth - 17, itemY + 6);
                }
                // In buy shops, items dearer than the money held are greyed.
                if (type >= 0 && type < 4 && RPGCanvas.EquipmentPrice[RPGCanvas.EquipmentList[top + i]] > RPGCanvas.Money) {
                    g.setColor(Color_Box_DisabledText);
                }
                if (type < 0) {
                    g.drawString(RPGCanvas.EquipName[RPGCanvas.EquipmentList[top + i]], 8, itemY, 20);
                    g.drawString(Integer.toString(RPGCanvas.equipmentHas[RPGCanvas.EquipmentList[top + i]]), RPGCanvas.boxWidth - 22, itemY, 20);
                }
                else {
                    g.drawString(new StringBuffer().append(RPGCanvas.EquipName[RPGCanvas.EquipmentList[top + i]]).append(" (").append(RPGCanvas.equipmentHas[RPGCanvas.EquipmentList[top + i]]).append(")").toString(), 8, itemY, 20);
                    // The sell list shows half the price, matching what a sale pays.
                    final int price = (type == 4) ? (RPGCanvas.EquipmentPrice[RPGCanvas.EquipmentList[top + i]] >> 1) : RPGCanvas.EquipmentPrice[RPGCanvas.EquipmentList[top + i]];
                    g.drawString(Integer.toString(price), RPGCanvas.boxWidth - 22, itemY, 24);
                }
            }
        }
        else {
            g.setColor(0);
            g.drawString("空", RPGCanvas.boxWidth >> 1, 50, 17);
        }
        if (RPGCanvas.EquipmentList.length > max) {
            drawBar(g, RPGCanvas.boxWidth - 7, 32, 3, listHeight, top, RPGCanvas.EquipmentList.length - top - 5, 5);
        }
    }
    
    /**
     * Title animation: the role image blinks on alternate frames, the caption slides down, and the
     * side arrows show every 7th frame. It calls repaint at the end to keep animating.
     */
    private void drawTitle(final Graphics g) {
        g.drawImage(this.imgMain, 0, 0, 0);
        if (this.nextFrame) {
            g.drawImage(this.imgRole, 0, 0, 0);
        }
        this.nextFrame = !this.nextFrame;
        g.drawImage(this.imgChinese, 88, this.chineseY, 17);
        if (this.chineseY < 10) {
            ++this.chineseY;
        }
        if (this.roleX > 27) {
            --this.roleX;
        }
        ++this.titleCount;
        if (this.titleCount % 7 == 0) {
            g.drawImage(this.imgArrow, (176 - this.imgFont.getWidth()) / 2 - this.imgFont.getHeight() / 6, 186, 20);
            this.drawMirrorImage(g, this.imgArrow, (176 - this.imgFont.getWidth()) / 2 + this.imgFont.getWidth() + 3, 186, 20);
        }
        // The font image stacks six labels, each a sixth of its height. The clip shows one, and
        // the image is drawn raised by menuItem sixths so the chosen label falls inside the clip.
        g.setClip((176 - this.imgFont.getWidth()) / 2, 186, this.imgFont.getWidth(), this.imgFont.getHeight() / 6);
        g.drawImage(this.imgFont, (176 - this.imgFont.getWidth()) / 2, 186 - RPGCanvas.menuItem * this.imgFont.getHeight() / 6, 20);
        g.setClip(0, 0, WIDTH, HEIGHT);
        this.repaint();
    }
    
    /**
     * Draws a fixed text page, with the same fade and repaint pattern as drawHelp.
     */
    private void drawAbout(final Graphics g) {
        final int sx = 10;
        g.setColor(16777215);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color_Box_Border);
        g.fillRect(4, 4, 168, 212);
        g.setColor(16777215);
        g.drawString("關於", 88, sx, 17);
        g.drawString("代理商:甲乙遊戲", 88, sx + RPGCanvas.fontHeight, 17);
        g.drawString("娛樂集團", 88, sx + RPGCanvas.fontHeight * 2, 17);
        g.drawString("客服電話:", 88, sx + RPGCanvas.fontHeight * 3, 17);
        g.drawString("(01)55501234", 88, sx + RPGCanvas.fontHeight * 4, 17);
        g.drawString("客服油箱:", 88, sx + RPGCanvas.fontHeight * 5, 17);
        g.drawString("service@game-agent.example", 88, sx + RPGCanvas.fontHeight * 6, 17);
        g.drawString("公司網址:", 88, sx + RPGCanvas.fontHeight * 7, 17);
        g.drawString("www.game-agent.example", 88, sx + RPGCanvas.fontHeight * 8, 17);
        g.drawString("返回", 141, 220 - RPGCanvas.fontHeight - 4, 0);
        if (this.fadingTime <= 88) {
            this.drawFadeOut(g);
        }
        this.repaint();
    }
    
    /**
     * Draws image flipped left to right.
     */
    private void drawMirrorImage(final Graphics g, final Image image, final int x, final int y, final int anchor) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }
    
    /**
     * Grows white bars in from both edges by 1 pixel per paint; paint switches to the title once
     * fadingTime passes 88.
     */
    public void drawFadeIn(final Graphics g) {
        ++this.fadingTime;
        g.setColor(16777215);
        g.fillRect(0, 0, this.fadingTime, 176);
        g.fillRect(176 - this.fadingTime, 0, WIDTH, HEIGHT);
    }
    
    /**
     * Shrinks white bars from the centre. The left bar is 88 - fadingTime wide and the right one
     * starts at 88 + fadingTime, so after 88 paints the screen is clear.
     */
    public void drawFadeOut(final Graphics g) {
        ++this.fadingTime;
        g.setColor(16777215);
        g.fillRect(0, 0, 88 - this.fadingTime, 220);
        g.fillRect(88 + this.fadingTime, 0, WIDTH, HEIGHT);
    }
    
    /**
     * Scans the current map's events in order and starts each one that is still enabled
     * (EventRepeat >= 0) and whose conditions hold. RunAction returns false when the event waits
     * for a key, which ends the scan, and KeyMainGame carries the event on. A finished event lets
     * the scan go on to later events.
     */
    private void CheckEvent() {
        if (this.State_Event >= 0) {
            return;
        }
        final int map_id = RPGCanvas.curMap;
        for (byte t = RPGCanvas.map[map_id].EventCount, i = 0; i < t; ++i) {
            if (RPGCanvas.map[map_id].EventRepeat[i] >= 0 && this.CheckCondition(map_id, i)) {
                this.State_Event = i;
                RPGCanvas.Running_Action = 0;
                // Clearing the click and the win here means later events in this scan do not see
                // them.
                RPGCanvas.Clickx = -1;
                RPGCanvas.Clicky = -1;
                RPGCanvas.WinBattle = -1;
                if (!this.RunAction(map_id, false)) {
                    return;
                }
            }
        }
    }
    
    /**
     * Tests every condition of event on map map_id; all must hold. Tag 1 needs a fresh entry, 2
     * the player inside the rectangle Info1..Info3 by Info2..Info4, 3 a click on tile (Info1,
     * Info2), 4 flag Info1 equal to Info2 > 0, and 5 a win against enemy Info1. Other tags are
     * skipped, so an empty list passes.
     */
    private boolean CheckCondition(final int map_id, final byte event) {
        if (RPGCanvas.ox != this.x || RPGCanvas.oy != this.y) {
            return false;
        }
        for (byte i = 0; i < RPGCanvas.map[map_id].EventCondition[event].length; ++i) {
            final byte ca = RPGCanvas.map[map_id].EventCondition[event][i];
            switch (RPGCanvas.map[map_id].ConditionTag[ca]) {
                case 1: {
                    if (!RPGCanvas.JustEnter) {
                        return false;
                    }
                    continue;
                }
                case 2: {
                    if (this.x > RPGCanvas.map[map_id].ConditionInfo3[ca] || this.x < RPGCanvas.map[map_id].ConditionInfo1[ca] || this.y > RPGCanvas.map[map_id].ConditionInfo4[ca] || this.y < RPGCanvas.map[map_id].ConditionInfo2[ca]) {
                        return false;
                    }
                    continue;
                }
                case 3: {
                    if (RPGCanvas.Clickx != RPGCanvas.map[map_id].ConditionInfo1[ca]) {
                        return false;
                    }
                    if (RPGCanvas.Clicky != RPGCanvas.map[map_id].ConditionInfo2[ca]) {
                        return false;
                    }
                    continue;
                }
                case 4: {
                    if (RPGCanvas.MainGame_variable[RPGCanvas.map[map_id].ConditionInfo1[ca]] != RPGCanvas.map[map_id].ConditionInfo2[ca] > 0) {
                        return false;
                    }
                    continue;
                }
                case 5: {
                    if (RPGCanvas.WinBattle != RPGCanvas.map[map_id].ConditionInfo1[ca]) {
                        return false;
                    }
                    continue;
                }
            }
        }
        return true;
    }
    
    /**
     * Runs actions of the current event from Running_Action, advancing first when next is set. It
     * returns false when an action waits for input or leaves the map flow, and true when the event
     * finished or moved the player to another map.
     */
    private boolean RunAction(final int map_id, final boolean next) {
        if (next) {
            ++RPGCanvas.Running_Action;
        }
        while (RPGCanvas.Running_Action < RPGCanvas.map[map_id].EventAction[this.State_Event].length) {
            final byte ca = RPGCanvas.map[map_id].EventAction[this.State_Event][RPGCanvas.Running_Action];
            RPGCanvas.State_Sub_Action = 0;
            switch (RPGCanvas.map[map_id].ActionTag[ca]) {
                // Tag 1 moves to the next chapter. In chapter 2 it returns to the title menu
                // instead.
                case 1: {
                    if (RPGCanvas.sceneIndex == 2) {
                        this.setMenuState();
                        return false;
                    }
                    // Before loading, encounters are held off, an automatic save is written with
                    // code chapter + 101, and the blinds close and reopen. LoadGame turns the code
                    // into the next chapter: chapter 2 would save 103, and 103 % 100 = 3.
                    RPGCanvas.EnemyMine = -RPGCanvas.EnemyMineForbidden;
                    RPGCanvas.State_AutoSave = 1;
                    this.RepaintFrame(300);
                    this.SaveGame((byte)(RPGCanvas.sceneIndex + 101));
                    RPGCanvas.State_AutoSave = 0;
                    for (RPGCanvas.State_Persiennes = 1; RPGCanvas.State_Persiennes <= 4; ++RPGCanvas.State_Persiennes) {
                        this.RepaintFrame(100);
                    }
                    RPGCanvas.State_Persiennes = 0;
                    RPGCanvas.screenState = STATE_LOADING;
                    RPGMap.mapcng = null;
                    for (RPGCanvas.State_Persiennes = 4; RPGCanvas.State_Persiennes >= 0; --RPGCanvas.State_Persiennes) {
                        this.RepaintFrame(100);
                    }
                    try {
                        this.InitScene((byte)(RPGCanvas.sceneIndex + 1));
                    }
                    catch (IOException ex) {
                        RPGCanvas.screenState = STATE_ERROR;
                    }
                    this.repaint();
                    return false;
                }
                // Tag 2 sets flag Info1 to Info2 != 0.
                case 2: {
                    RPGCanvas.MainGame_variable[RPGCanvas.map[map_id].ActionInfo1[ca]] = (RPGCanvas.map[map_id].ActionInfo2[ca] != 0);
                    break;
                }
                // Tag 3 moves the player to map Info1, tile (Info2, Info3), facing Info4. These
                // values are read from OldMap's tables before curMap changes.
                case 3: {
                    RPGCanvas.EnemyMine = -RPGCanvas.EnemyMineForbidden;
                    final byte OldMap = RPGCanvas.curMap;
                    RPGCanvas.curMap = RPGCanvas.map[OldMap].ActionInfo1[ca];
                    this.x = RPGCanvas.map[OldMap].ActionInfo2[ca];
                    this.y = RPGCanvas.map[OldMap].ActionInfo3[ca];
                    RPGCanvas.ox = this.x;
                    RPGCanvas.oy = this.y;
                    RPGCanvas.face = RPGCanvas.map[OldMap].ActionInfo4[ca];
                    RPGCanvas.JustEnter = true;
                    this.bufferMap(RPGCanvas.curMap);
                    // A negative x leaves the player's tile as given and puts the view on fixed
                    // tiles for maps 1 and 2.
                    if (this.x >= 0) {
                        RPGCanvas.map[RPGCanvas.curMap].nx = this.x;
                        RPGCanvas.map[RPGCanvas.curMap].ny = this.y;
                    }
                    else if (RPGCanvas.curMap == 1) {
                        RPGCanvas.map[1].nx = 3;
                        RPGCanvas.map[1].ny = 4;
                    }
                    else if (RPGCanvas.curMap == 2) {
                        RPGCanvas.map[2].nx = 5;
                        RPGCanvas.map[2].ny = 5;
                    }
                    this.State_Event = -1;
                    // Only a real map change re-runs CheckEvent for entry events; returning true
                    // lets the outer scan continue.
                    if (OldMap != RPGCanvas.curMap) {
                        this.CheckEvent();
                    }
                    this.RepaintFrame(SLEEP_TIME_MAP);
                    RPGCanvas.JustEnter = false;
                    return true;
                }
                // Tag 4 walks the player to (Info1, Info2), all of x first and then y, one tile
                // per two 200 ms frames, without testing reachability.
                case 4: {
                    final byte xx = RPGCanvas.map[map_id].ActionInfo1[ca];
                    final byte yy = RPGCanvas.map[map_id].ActionInfo2[ca];
                    this.RepaintFrame(SLEEP_TIME_MAP);
                    while (this.x != xx) {
                        RPGCanvas.face = (byte)((this.x > xx) ? 1 : 5);
                        // (xx - x) / |xx - x| is +1 or -1, one tile toward the target.
                        this.x += (xx - this.x) / Math.abs(xx - this.x);
                        RPGCanvas.map[map_id].nx = this.x;
                        RPGCanvas.map[map_id].ny = this.y;
                        this.RepaintFrame(SLEEP_TIME_MAP);
                        RPGCanvas.face = (byte)((RPGCanvas.face == 1) ? 0 : 4);
                        RPGCanvas.ox = this.x;
                        this.RepaintFrame(SLEEP_TIME_MAP);
                    }
                    while (this.y != yy) {
                        RPGCanvas.face = (byte)((this.y > yy) ? 3 : 7);
                        this.y += (yy - this.y) / Math.abs(yy - this.y);
                        RPGCanvas.map[map_id].nx = this.x;
                        RPGCanvas.map[map_id].ny = this.y;
                        this.RepaintFrame(SLEEP_TIME_MAP);
                        RPGCanvas.face = (byte)((RPGCanvas.face == 3) ? 2 : 6);
                        RPGCanvas.oy = this.y;
                        this.RepaintFrame(SLEEP_TIME_MAP);
                    }
                    break;
                }
                // Tag 5 pans the view one tile per 200 ms: to tile (Info1, Info2), to object Info2
                // when Info1 is -1, or to the player when both are -1. x is panned first, then y.
                case 5: {
                    byte sx = RPGCanvas.map[map_id].ActionInfo1[ca];
                    byte sy = RPGCanvas.map[map_id].ActionInfo2[ca];
                    if (sx == -1) {
                        if (sy != -1) {
                            sx = RPGCanvas.map[map_id].ObjectX[sy];
                            sy = RPGCanvas.map[map_id].ObjectY[sy];
                        }
                        else {
                            sx = this.x;
                            sy = this.y;
                        }
                    }
                    while (RPGCanvas.map[map_id].nx > sx) {
                        --RPGCanvas.map[map_id].nx;
                        this.RepaintFrame(SLEEP_TIME_MAP);
                    }
                    while (RPGCanvas.map[map_id].nx < sx) {
                        ++RPGCanvas.map[map_id].nx;
                        this.RepaintFrame(SLEEP_TIME_MAP);
                    }
                    while (RPGCanvas.map[map_id].ny > sy) {
                        --RPGCanvas.map[map_id].ny;
                        this.RepaintFrame(SLEEP_TIME_MAP);
                    }
                    while (RPGCanvas.map[map_id].ny < sy) {
                        ++RPGCanvas.map[map_id].ny;
                        this.RepaintFrame(SLEEP_TIME_MAP);
                    }
                    break;
                }
                // Tags 6, 7 and 8 stop here and wait for a confirm key in KeyMainGame, which
                // resumes with RunAction(true).
                case 6: {
                    RPGCanvas.State_Sub_Action = 0;
                    this.RepaintFrame(SLEEP_TIME_MAP);
                    return false;
                }
                case 7: {
                    RPGCanvas.State_Sub_Action = 0;
                    this.RepaintFrame(SLEEP_TIME_MAP);
                    return false;
                }
                case 8: {
                    RPGCanvas.State_Sub_Action = 0;
                    this.RepaintFrame(SLEEP_TIME_MAP);
                    return false;
                }
                // Tag 9 sets tile (Info1, Info2) to Info3.
                case 9: {
                    RPGCanvas.map[map_id].mapTile[RPGCanvas.map[map_id].ActionInfo1[ca]][RPGCanvas.map[map_id].ActionInfo2[ca]] = RPGCanvas.map[map_id].ActionInfo3[ca];
                    this.RepaintFrame(SLEEP_TIME_MAP);
                    break;
                }
                // Tag 10 changes the image of object Info1 to Info2.
                case 10: {
                    RPGCanvas.map[map_id].ObjectImage[RPGCanvas.map[map_id].ActionInfo1[ca]] = RPGCanvas.map[map_id].ActionInfo2[ca];
                    RPGCanvas.LastGroundMap = -1;
                    this.RepaintFrame(SLEEP_TIME_MAP);
                    break;
                }
                // Tag 11 sets the visibility of object Info1 to Info2.
                case 11: {
                    RPGCanvas.map[map_id].ObjectVisible[RPGCanvas.map[map_id].ActionInfo1[ca]] = RPGCanvas.map[map_id].ActionInfo2[ca];
                    RPGCanvas.LastGroundMap = -1;
                    this.RepaintFrame(SLEEP_TIME_MAP);
                    break;
                }
                case 12: {
                    // values from 40 up give money instead of an item
                    if (RPGCanvas.map[map_id].ActionInfo1[ca] >= 40) {
                        // Money is (value - 40) * 10, so 45 gives 50 coins; lower values add one
                        // unit of that item while below 99.
                        RPGCanvas.Money += (short)((RPGCanvas.map[map_id].ActionInfo1[ca] - 40) * 10);
                        break;
                    }
                    if (RPGCanvas.equipmentHas[RPGCanvas.map[map_id].ActionInfo1[ca]] < 99) {
                        ++RPGCanvas.equipmentHas[RPGCanvas.map[map_id].ActionInfo1[ca]];
                        break;
                    }
                    break;
                }
                // StartBattle only sets up the battle state and returns, so the loop goes on with
                // the next action at once.
                case 13: {
                    this.StartBattle(RPGCanvas.map[map_id].ActionInfo1[ca], RPGCanvas.map[map_id].ActionInfo2[ca]);
                    break;
                }
                // Tag 14 opens shop kind Info1 (0..3 buy, 4 sell) and waits; cancelling the shop
                // resumes the event after this action.
                case 14: {
                    RPGCanvas.gameState = EQUIP_LIST2;
                    RPGCanvas.State_Menu = RPGCanvas.map[map_id].ActionInfo1[ca];
                    RPGCanvas.state_Item = 0;
                    return false;
                }
                // Tag 15 returns without advancing, leaving the event on this action.
                case 15: {
                    return false;
                }
                // Tag 17 adds Info2 to Property[Info1]. The value 99 instead raises the second
                // hero level by level to the first hero's level and sets its experience to that
                // level's threshold.
                case 17: {
                    if (RPGCanvas.map[map_id].ActionInfo1[ca] == 99) {
                        while (RPGCanvas.Property[10] < RPGCanvas.Property[0]) {
                            this.UpLevel((byte)1);
                        }
                        RPGCanvas.Property[31] = RPGCanvas.UpLevelExp[RPGCanvas.Property[10]];
                        break;
                    }
                    RPGCanvas.Property[RPGCanvas.map[map_id].ActionInfo1[ca]] += RPGCanvas.map[map_id].ActionInfo2[ca];
                    break;
                }
                // Tag 18 sets the facing.
                case 18: {
                    RPGCanvas.face = RPGCanvas.map[map_id].ActionInfo1[ca];
                    break;
                }
                // Tag 19 sets the quest text from sentence Info1.
                case 19: {
                    RPGCanvas.Task = RPGCanvas.map[map_id].Sentence.substring(RPGCanvas.map[map_id].SentenceStart[RPGCanvas.map[map_id].ActionInfo1[ca]], RPGCanvas.map[map_id].SentenceEnd[RPGCanvas.map[map_id].ActionInfo1[ca]] + 1);
                    break;
                }
                // Tag 20 teaches spell Info1.
                case 20: {
                    RPGCanvas.LearnedMagic[RPGCanvas.map[map_id].ActionInfo1[ca]] = 1;
                    break;
                }
                // Tag 21 sets the party size.
                case 21: {
                    RPGCanvas.CharInMap = RPGCanvas.map[map_id].ActionInfo1[ca];
                    break;
                }
            }
            ++RPGCanvas.Running_Action;
        }
        // EventRepeat 0 marks a one-shot event. Setting it to -1 makes CheckEvent skip it from now
        // on, and the manual save keeps that state.
        if (RPGCanvas.map[map_id].EventRepeat[this.State_Event] == 0) {
            RPGCanvas.map[map_id].EventRepeat[this.State_Event] = -1;
        }
        this.State_Event = -1;
        return true;
    }
    
    // record 1: fixed 176-byte state, record 2: task text, record 3: map state (manual saves only)
    private boolean SaveGame(final byte SaveKind) {
        // The store is deleted and re-created, so the records always get ids 1, 2 and 3 in the
        // order added. LoadGame reads them by exactly those ids. Record 1 stores each number as a
        // quotient and remainder by 100 in two bytes, and experience, up to 28000, as its high and
        // low byte.
        try {
            RecordStore.deleteRecordStore("YangJianRMS");
        }
        catch (RecordStoreException ex) {}
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("YangJianRMS", true);
            byte[] data = new byte[176];
            // A SaveKind below 100 is a manual save in that chapter; an automatic save uses
            // chapter + 101.
            data[0] = SaveKind;
            data[1] = RPGCanvas.curMap;
            data[2] = this.x;
            data[3] = this.y;
            data[4] = RPGCanvas.CharInMap;
            data[5] = (byte)RPGCanvas.Task.getBytes().length;
            data[6] = (byte)(RPGCanvas.Money / 100);
            data[7] = (byte)(RPGCanvas.Money % 100);
            for (int i = 0; i < 20; ++i) {
                // For example, a max HP of 1234 is stored as 12 and 34; a byte allows values up to
                // 127 * 100 + 99.
                data[8 + i * 2] = (byte)(RPGCanvas.Property[i] / 100);
                data[8 + i * 2 + 1] = (byte)(RPGCanvas.Property[i] % 100);
            }
            data[48] = (byte)(RPGCanvas.Property[30] >> 8);
            data[49] = (byte)RPGCanvas.Property[30];
            data[50] = (byte)(RPGCanvas.Property[31] >> 8);
            data[51] = (byte)RPGCanvas.Property[31];
            // Entry 0, the never-shown count of the empty item, is not stored: data[51] holds the
            // low byte of the second hero's experience.
            for (int i = 1; i < 32; ++i) {
                data[51 + i] = RPGCanvas.equipmentHas[i];
            }
            for (int i = 0; i < 6; ++i) {
                data[83 + i] = RPGCanvas.EquipOnBody[i];
            }
            for (int i = 0; i < 14; ++i) {
                data[89 + i] = RPGCanvas.LearnedMagic[i];
            }
            for (int i = 0; i < 64; ++i) {
                data[103 + i] = (byte)(RPGCanvas.MainGame_variable[i] ? 1 : 0);
            }
            data[167] = (byte)(RPGCanvas.Property[2] / 100);
            data[168] = (byte)(RPGCanvas.Property[2] % 100);
            data[169] = (byte)(RPGCanvas.Property[4] / 100);
            data[170] = (byte)(RPGCanvas.Property[4] % 100);
            data[171] = (byte)(RPGCanvas.Property[12] / 100);
            data[172] = (byte)(RPGCanvas.Property[12] % 100);
            data[173] = (byte)(RPGCanvas.Property[14] / 100);
            data[174] = (byte)(RPGCanvas.Property[14] % 100);
            data[175] = RPGCanvas.face;
            recordStore.addRecord(data, 0, data.length);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(RPGCanvas.Task);
            data = baos.toByteArray();
            recordStore.addRecord(data, 0, data.length);
            // Only manual saves write the map record: for each map its tiles column by column,
            // then ObjectImage, ObjectVisible and EventRepeat. LoadGame reads the same order.
            if (SaveKind < 100) {
                baos.reset();
                for (int i = 0; i < RPGCanvas.MapCount; ++i) {
                    for (byte xx = 0; xx < RPGCanvas.map[i].mWidth; ++xx) {
                        for (byte yy = 0; yy < RPGCanvas.map[i].mHeight; ++yy) {
                            dos.writeByte(RPGCanvas.map[i].mapTile[xx][yy]);
                        }
                    }
                    dos.write(RPGCanvas.map[i].ObjectImage);
                    dos.write(RPGCanvas.map[i].ObjectVisible);
                    dos.write(RPGCanvas.map[i].EventRepeat);
                }
                data = baos.toByteArray();
                recordStore.addRecord(data, 0, data.length);
            }
            // The finally block still closes the store before the result is returned.
            return true;
        }
        catch (RecordStoreException ex2) {}
        catch (IOException ex3) {}
        finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            }
            catch (RecordStoreException ex4) {}
        }
        return false;
    }
    
    /**
     * Restores the saved game. InitScene runs first because it rebuilds the maps the map record is
     * read into, and then the saved state is laid over it. A manual save (code below 100) restores
     * the map, position, all 64 flags and the map record; an automatic save keeps the new
     * chapter's start position. At the end the music flag is read again and the player started or
     * stopped.
     */
    private void LoadGame() {
        if (HasRecordStore("YangJianRMS")) {
            RecordStore recordStore = null;
            try {
                recordStore = RecordStore.openRecordStore("YangJianRMS", false);
                final byte[] maininfo = recordStore.getRecord(1);
                this.InitScene((byte)(maininfo[0] % 100));
                if (maininfo[0] < 100) {
                    RPGCanvas.curMap = maininfo[1];
                    this.x = maininfo[2];
                    this.y = maininfo[3];
                    for (int i = 0; i < 64; ++i) {
                        RPGCanvas.MainGame_variable[i] = (maininfo[103 + i] == 1);
                    }
                }
                else {
                    // An automatic save keeps only flags 0..9, because the new scene starts with
                    // its own flags cleared.
                    for (int i = 0; i < 10; ++i) {
                        RPGCanvas.MainGame_variable[i] = (maininfo[103 + i] == 1);
                    }
                }
                RPGCanvas.CharInMap = maininfo[4];
                RPGCanvas.Money = (short)(maininfo[6] * 100 + maininfo[7]);
                for (int i = 0; i < 20; ++i) {
                    RPGCanvas.Property[i] = (short)(maininfo[8 + i * 2] * 100 + maininfo[8 + i * 2 + 1]);
                }
                // & 0xff undoes the byte sign: experience 200 has a low byte of -56 as a Java
                // byte, and masking turns it back into 200.
                RPGCanvas.Property[30] = (short)((maininfo[48] & 0xff) << 8 | maininfo[49] & 0xff);
                RPGCanvas.Property[31] = (short)((maininfo[50] & 0xff) << 8 | maininfo[51] & 0xff);
                RPGCanvas.Property[2] = (short)(maininfo[167] * 100 + maininfo[168]);
                RPGCanvas.Property[4] = (short)(maininfo[169] * 100 + maininfo[170]);
                RPGCanvas.Property[12] = (short)(maininfo[171] * 100 + maininfo[172]);
                RPGCanvas.Property[14] = (short)(maininfo[173] * 100 + maininfo[174]);
                RPGCanvas.face = maininfo[175];
                for (int i = 1; i < 32; ++i) {
                    RPGCanvas.equipmentHas[i] = maininfo[51 + i];
                }
                for (int i = 0; i < 6; ++i) {
                    RPGCanvas.EquipOnBody[i] = maininfo[83 + i];
                }
                for (int i = 0; i < 14; ++i) {
                    RPGCanvas.LearnedMagic[i] = maininfo[89 + i];
                }
                final byte[] taskinfo = recordStore.getRecord(2);
                RPGCanvas.Task = new DataInputStream(new ByteArrayInputStream(taskinfo)).readUTF();
                if (maininfo[0] < 100) {
                    final byte[] mapinfo = recordStore.getRecord(3);
                    final ByteArrayInputStream bis = new ByteArrayInputStream(mapinfo);
                    final DataInputStream dis = new DataInputStream(bis);
                    for (int i = 0; i < RPGCanvas.MapCount; ++i) {
                        for (byte xx = 0; xx < RPGCanvas.map[i].mWidth; ++xx) {
                            for (byte yy = 0; yy < RPGCanvas.map[i].mHeight; ++yy) {
                                RPGCanvas.map[i].mapTile[xx][yy] = dis.readByte();
                            }
                        }
                        dis.read(RPGCanvas.map[i].ObjectImage);
                        dis.read(RPGCanvas.map[i].ObjectVisible);
                        dis.read(RPGCanvas.map[i].EventRepeat);
                    }
                }
                // The trailing position and the view both start on the player.
                RPGCanvas.ox = this.x;
                RPGCanvas.oy = this.y;
                RPGCanvas.map[RPGCanvas.curMap].nx = this.x;
                RPGCanvas.map[RPGCanvas.curMap].ny = this.y;
                this.bufferMap(RPGCanvas.curMap);
            }
            catch (IOException e) {
                RPGCanvas.screenState = STATE_ERROR;
                this.repaint();
                // If the key is already released, the pending key is cleared so it does not act on
                // the error screen.
                if (RPGCanvas.NeedRelease) {
                    RPGCanvas.LastKey = -1000;
                }
            }
            catch (RecordStoreException ex) {
                RPGCanvas.screenState = STATE_ERROR;
                this.repaint();
            }
            finally {
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                }
                catch (RecordStoreException ex2) {}
            }
        }
        // Reads the music flag again and restarts the player from the start, or stops it; a
        // missing player only raises an exception that is caught.
        try {
            final RecordStore soundRecord = RecordStore.openRecordStore("sound", false);
            final byte[] data = soundRecord.getRecord(1);
            RPGCanvas.musicOpen = (data[0] == 1);
            soundRecord.closeRecordStore();
        }
        catch (RecordStoreException e) {
            RPGCanvas.musicOpen = true;
        }
        try {
            if (RPGCanvas.musicOpen) {
                RPGCanvas.player.setMediaTime(0L);
                RPGCanvas.player.start();
            }
            else {
                RPGCanvas.player.stop();
            }
        }
        catch (Exception ex3) {}
    }
    
    /**
     * Opens the named file over HTTP and returns its stream. The connection is closed at once;
     * under the Generic Connection Framework an open stream keeps it alive until the stream is
     * closed. Any failure, including a SecurityException when network access is refused, becomes a
     * plain IOException.
     */
    private static InputStream GetData(final String fileName) throws IOException {
        HttpConnection h = null;
        InputStream is = null;
        try {
            h = (HttpConnection)Connector.open("http://wap.rpg-data.example/rpg/" + fileName);
            is = h.openInputStream();
        }
        catch (IOException e) {}
        catch (SecurityException ex2) {}
        if (h != null) {
            try {
                h.close();
                h = null;
            }
            catch (IOException ex3) {}
        }
        if (is == null) {
            throw new IOException();
        }
        return is;
    }
    
    /**
     * Last key code from the key callbacks; -1000 means no key. The game loop reads it on every
     * pass.
     */
    private static int LastKey;
    /**
     * True once the key is released, or once doKey decides the key acts only once. doKey then
     * resets LastKey to -1000.
     */
    private static boolean NeedRelease;
    /**
     * Top-level screen, one of the STATE_ values or the literal 127.
     */
    private static byte screenState;
    /**
     * Logo frame counter, one step per 100 ms in run.
     */
    private static byte stateLogo;
    private static Random random;
    private static final byte STATE_LOGO = 12;
    private static final byte STATE_MENU = 11;
    private static final byte STATE_HELP = 13;
    private static final byte STATE_ABOUT = 17;
    private static final byte STATE_LOADING = 14;
    private static final byte STATE_ERROR = 15;
    private static final byte STATE_OPTION = 16;
    private static final byte STATE_MAP = 1;
    private static final byte STATE_BATTLE = 2;
    private static final byte STATE_FADE_IN = 18;
    private static final byte STATE_FADE_OUT = 19;
    /**
     * Minimum frame times for RepaintFrame, in milliseconds.
     */
    private static final int SLEEP_TIME_MAP = 200;
    private static final int SLEEP_TIME_BATTLE_ANIMATION = 500;
    
    /**
     * Draws the screen for screenState. The blinds come last, so they cover any screen.
     */
    protected void paint(final Graphics g) {
        g.setFont(RPGCanvas.smallFont);
        switch (RPGCanvas.screenState) {
            case STATE_MAP: {
                this.drawMainGame(g);
                break;
            }
            case STATE_BATTLE: {
                // With fullPaint false only the board is redrawn, enough for the blinking command
                // icon.
                if (this.fullPaint) {
                    this.drawBattle(g);
                }
                else {
                    this.drawBattleboard(g, RPGCanvas.State_Battle_CurrentPerson, RPGCanvas.State_Battle_Menu);
                }
                // The loss tip counts 30 paints, each asking for the next, and then returns to the
                // title.
                if (this.gameOver) {
                    if (this.counter < 30) {
                        ++this.counter;
                        drawTip(g, "你掛了");
                    }
                    if (this.counter == 30) {
                        this.gameOver = false;
                        this.counter = 0;
                        this.setMenuState();
                    }
                    this.repaint();
                    break;
                }
                break;
            }
            case STATE_MENU: {
                this.drawTitle(g);
                break;
            }
            case STATE_LOGO: {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                // Logo frames 0..9 show one image and frames up to 28 another; after that the
                // second image is released.
                if (RPGCanvas.stateLogo < 10) {
                    g.drawImage(this.imgMain, 88, 110, 3);
                    g.setColor(16777215);
                    g.drawString("开始游戏需要2元人民币", 10 - this.rollIndex, 188, 0);
                    break;
                }
                if (RPGCanvas.stateLogo < 29) {
                    if (this.imgSP != null) {
                        g.drawImage(this.imgSP, 88, 110, 3);
                    }
                    g.setColor(16777215);
                    g.drawString("开始游戏需要2元人民币", 10 - this.rollIndex, 188, 0);
                    break;
                }
                this.imgSP = null;
                System.gc();
                break;
            }
            case STATE_HELP: {
                this.drawHelp(g);
                break;
            }
            case STATE_LOADING: {
                this.drawLoading(g);
                break;
            }
            case STATE_ERROR: {
                this.drawDownloadError(g);
                break;
            }
            case STATE_OPTION: {
                this.drawOption(g);
                break;
            }
            case STATE_ABOUT: {
                this.drawAbout(g);
                break;
            }
            case STATE_FADE_IN: {
                // The fade-in runs until fadingTime passes 88, then the title menu takes over with
                // the counter reset.
                if (this.fadingTime <= 88) {
                    this.drawFadeIn(g);
                    break;
                }
                this.fadingTime = 0;
                RPGCanvas.screenState = STATE_MENU;
                break;
            }
            case STATE_FADE_OUT: {
                if (this.fadingTime <= 88) {
                    this.drawFadeOut(g);
                    break;
                }
                this.fadingTime = 0;
                break;
            }
            // Screen 127 draws the map with a black strip at the bottom and one clipped line of
            // text, scrolled by rollIndex.
            case 127: {
                this.drawMainGame(g);
                g.setClip(0, 0, 176, 220);
                g.setColor(0);
                g.fillRect(0, 195, 176, 25);
                g.setColor(16777215);
                g.setClip(30, 195, 106, 25);
                g.drawString("读取存档需要4元人民币", 120 - this.rollIndex, 198, 0);
                break;
            }
        }
        if (RPGCanvas.State_Persiennes > 0) {
            drawPersiennes(g);
        }
        g.setColor(255, 255, 255);
    }
    
    /**
     * Shows the music setting; FIRE or the menu key in doKey toggles it.
     */
    private void drawOption(final Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color_Box_Border);
        g.fillRect(4, 4, 168, 212);
        g.setColor(16777215);
        g.drawString(new StringBuffer().append("音樂:    ").append(RPGCanvas.musicOpen ? "開" : "關").toString(), 88, 100, 17);
        g.drawString("設置", 5, 220 - RPGCanvas.fontHeight - 4, 0);
        g.drawString("返回", 140, 220 - RPGCanvas.fontHeight - 4, 0);
        if (this.fadingTime <= 88) {
            this.drawFadeOut(g);
        }
        this.repaint();
    }
    
    /**
     * Only records the key. The game thread handles it in doKey, so held keys are repeated by the
     * loop and not by these callbacks.
     */
    protected void keyRepeated(final int keyCode) {
        RPGCanvas.LastKey = keyCode;
        RPGCanvas.NeedRelease = false;
    }
    
    protected void keyPressed(final int keyCode) {
        RPGCanvas.LastKey = keyCode;
        RPGCanvas.NeedRelease = false;
    }
    
    /**
     * Lets doKey clear LastKey after its next pass, which stops a held walk.
     */
    protected void keyReleased(final int keyCode) {
        RPGCanvas.NeedRelease = true;
    }
    
    /**
     * Handles keyCode on the game thread. Soft keys pass as they are; other keys become game
     * actions, with keys 1, 3, 7 and 9 added as directions. It returns false only for the no-key
     * value outside a fresh map entry, which lets run idle, and every handled key ends with a 200
     * ms frame.
     */
    private boolean doKey(final int keyCode) {
        // The no-key value is let through right after entering a map, so KeyMainGame runs
        // CheckEvent and entry events start without a press.
        if (keyCode == -1000 && !RPGCanvas.JustEnter) {
            return false;
        }
        this.fullPaint = true;
        int gameAction = 0;
        if (keyCode == -1000 || keyCode == KEY_MENU || keyCode == KEY_CANCEL) {
            gameAction = keyCode;
        }
        else {
            try {
                gameAction = this.getGameAction(keyCode);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            // keys 3, 1, 9 and 7 map onto the four directions
            if (keyCode == 51) {
                gameAction = UP;
            }
            else if (keyCode == 49) {
                gameAction = LEFT;
            }
            else if (keyCode == 57) {
                gameAction = RIGHT;
            }
            else if (keyCode == 55) {
                gameAction = DOWN;
            }
        }
        // Only walking on the map in BASE keeps NeedRelease false. Holding a direction then walks
        // again on each pass, about one tile per 400 ms (the 200 ms step frame plus the frame
        // below); every other key acts once per press.
        if (RPGCanvas.screenState != STATE_MAP || RPGCanvas.gameState != BASE || (gameAction != LEFT && gameAction != RIGHT && gameAction != UP && gameAction != DOWN)) {
            RPGCanvas.NeedRelease = true;
        }
        switch (RPGCanvas.screenState) {
            case STATE_MAP: {
                this.KeyMainGame(gameAction);
                break;
            }
            case STATE_BATTLE: {
                this.KeyPressedBattle(gameAction);
                break;
            }
            case STATE_MENU: {
                switch (gameAction) {
                    case KEY_MENU:
                    case FIRE: {
                        // Title entries 0..5: new game, load, options, help, about, exit.
                        switch (RPGCanvas.menuItem) {
                            case 0: {
                                final Tool tolpay = this.tolpay;
                                // New game calls Tool.chargeGame with the payment address. When
                                // this call and a second one both return true, imgMain is
                                // released, the game starts and timeIndex begins counting. When
                                // the first returns false, a further call that also returns false
                                // ends the application.
                                if (Tool.chargeGame("http://wap.monternet.com/reversesubscribe?SPID=SPID_PLACEHOLDER&ServiceID=SERVICE_ID_PLACEHOLDER&SPURL=http://wap.sp-portal.example/mobile/hq/xlxt/confirm/sytx.jsp", 1)) {
                                    final Tool tolpayAgain = this.tolpay;
                                    if (Tool.chargeGame("http://wap.monternet.com/reversesubscribe?SPID=SPID_PLACEHOLDER&ServiceID=SERVICE_ID_PLACEHOLDER&SPURL=http://wap.sp-portal.example/mobile/hq/xlxt/confirm/sytx.jsp", 1)) {
                                        this.imgMain = null;
                                        System.gc();
                                        this.StartNewGame();
                                        this.timeIndex = 0;
                                        this.timeStart = true;
                                    }
                                    break;
                                }
                                final Tool tolpayAgain2 = this.tolpay;
                                if (!Tool.chargeGame("http://wap.monternet.com/reversesubscribe?SPID=SPID_PLACEHOLDER&ServiceID=SERVICE_ID_PLACEHOLDER&SPURL=http://wap.sp-portal.example/mobile/hq/xlxt/confirm/sytx.jsp", 1)) {
                                    this.exit = true;
                                }
                                break;
                            }
                            case 1: {
                                final Tool tolpay = this.tolpay;
                                // Load follows the same chargeGame sequence as new game, then
                                // calls LoadGame.
                                if (Tool.chargeGame("http://wap.monternet.com/reversesubscribe?SPID=SPID_PLACEHOLDER&ServiceID=SERVICE_ID_PLACEHOLDER&SPURL=http://wap.sp-portal.example/mobile/hq/xlxt/confirm/sytx.jsp", 1)) {
                                    final Tool tolpayAgain = this.tolpay;
                                    if (Tool.chargeGame("http://wap.monternet.com/reversesubscribe?SPID=SPID_PLACEHOLDER&ServiceID=SERVICE_ID_PLACEHOLDER&SPURL=http://wap.sp-portal.example/mobile/hq/xlxt/confirm/sytx.jsp", 1)) {
                                        this.imgMain = null;
                                        System.gc();
                                        this.LoadGame();
                                    }
                                    break;
                                }
                                final Tool tolpayAgain2 = this.tolpay;
                                if (!Tool.chargeGame("http://wap.monternet.com/reversesubscribe?SPID=SPID_PLACEHOLDER&ServiceID=SERVICE_ID_PLACEHOLDER&SPURL=http://wap.sp-portal.example/mobile/hq/xlxt/confirm/sytx.jsp", 1)) {
                                    this.exit = true;
                                }
                                break;
                            }
                            case 2: {
                                RPGCanvas.screenState = STATE_OPTION;
                                break;
                            }
                            case 3: {
                                RPGCanvas.screenState = STATE_HELP;
                                this.helpPage = 0;
                                break;
                            }
                            case 4: {
                                RPGCanvas.screenState = STATE_ABOUT;
                                break;
                            }
                            case 5: {
                                this.exit = true;
                                break;
                            }
                        }
                        break;
                    }
                    case LEFT: {
                        --RPGCanvas.menuItem;
                        // LEFT and RIGHT skip the load entry when no save store exists, and wrap
                        // over 0..5.
                        if (RPGCanvas.menuItem == 1 && !HasRecordStore("YangJianRMS")) {
                            --RPGCanvas.menuItem;
                        }
                        if (RPGCanvas.menuItem == -1) {
                            RPGCanvas.menuItem = 5;
                            break;
                        }
                        break;
                    }
                    case RIGHT: {
                        ++RPGCanvas.menuItem;
                        if (RPGCanvas.menuItem == 1 && !HasRecordStore("YangJianRMS")) {
                            ++RPGCanvas.menuItem;
                        }
                        if (RPGCanvas.menuItem == 6) {
                            RPGCanvas.menuItem = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case STATE_LOGO: {
                // Any key, or the injected one, leaves the logo for the title menu.
                this.setMenuState();
                break;
            }
            case STATE_HELP: {
                switch (gameAction) {
                    case KEY_CANCEL: {
                        RPGCanvas.screenState = STATE_MENU;
                        this.fadingTime = 0;
                        break;
                    }
                    case KEY_MENU: {
                        // The menu soft key flips between the two help pages; cancel returns to
                        // the title with the fade restarting.
                        this.helpPage = 1 - this.helpPage;
                        break;
                    }
                }
                break;
            }
            case STATE_ERROR: {
                if (gameAction == KEY_CANCEL) {
                    this.setMenuState();
                    break;
                }
                break;
            }
            case STATE_OPTION: {
                switch (gameAction) {
                    case KEY_CANCEL: {
                        RPGCanvas.screenState = STATE_MENU;
                        this.fadingTime = 0;
                        break;
                    }
                    case KEY_MENU:
                    case FIRE: {
                        RPGCanvas.musicOpen = !RPGCanvas.musicOpen;
                        RPGCanvas.saveMusicChoice();
                        try {
                            if (RPGCanvas.musicOpen) {
                                final InputStream is = this.getClass().getResourceAsStream("1.mid");
                                try {
                                    if (RPGCanvas.player != null) {
                                        RPGCanvas.player.close();
                                        RPGCanvas.player = null;
                                    }
                                    RPGCanvas.player = Manager.createPlayer(is, "audio/midi");
                                    RPGCanvas.player.setLoopCount(-1);
                                    RPGCanvas.player.start();
                                    break;
                                }
                                catch (Exception e2) {
                                    break;
                                }
                            }
                            if (RPGCanvas.player != null) {
                                RPGCanvas.player.close();
                                RPGCanvas.player = null;
                                System.gc();
                                break;
                            }
                            break;
                        }
                        catch (Exception e3) {
                            break;
                        }
                    }
                }
                break;
            }
            case STATE_ABOUT: {
                if (gameAction == KEY_CANCEL) {
                    this.fadingTime = 0;
                    RPGCanvas.screenState = STATE_MENU;
                    break;
                }
                break;
            }
            case 127: {
                switch (gameAction) {
                    // On screen 127, these game actions go back to the title or back to the map
                    // screen (state 1).
                    case -7: {
                        this.setMenuState();
                        this.fadingTime = 0;
                        this.repaint();
                        break;
                    }
                    case -6:
                    case 8: {
                        RPGCanvas.screenState = 1;
                        this.repaint();
                        break;
                    }
                }
                break;
            }
        }
        // Holds each handled key for one 200 ms frame, then clears it unless it is a held walk.
        this.RepaintFrame(SLEEP_TIME_MAP);
        if (RPGCanvas.NeedRelease) {
            RPGCanvas.LastKey = -1000;
        }
        return true;
    }
    
    /**
     * Loads the title images (each null if missing), clears timeStart and shows the title menu on
     * entry 0.
     */
    private void setMenuState() {
        this.timeStart = false;
        this.imgChinese = this.createImage("/chinese.png");
        this.imgRole = this.createImage("/role.png");
        this.imgMain = this.createImage("/title.png");
        this.imgArrow = this.createImage("/arrow.png");
        this.imgFont = this.createImage("/font.png");
        RPGCanvas.screenState = STATE_MENU;
        RPGCanvas.menuItem = 0;
    }
    
    /**
     * Resets the party and loads chapter 0; a loading failure shows the download error screen.
     */
    private void StartNewGame() {
        this.InitNewGame();
        try {
            this.InitScene((byte)0);
        }
        catch (IOException ex) {
            RPGCanvas.screenState = STATE_ERROR;
            this.repaint();
        }
    }
    
    /**
     * The first call becomes the game loop: it shows the logo, starts the music, then calls doKey
     * on every pass until exit is set. Later calls from InitScene only animate the loading screen.
     */
    public void run() {
        try {
            // later threads only animate the loading screen
            if (this.animateThread) {
                while (RPGCanvas.screenState == STATE_LOADING) {
                    this.repaint();
                    this.nextFrame = !this.nextFrame;
                    Thread.sleep(100L);
                }
            }
            else {
                this.animateThread = true;
                this.InitMainGame();
                // The logo runs up to 22 frames of 100 ms. A key press ends it early; at frame 20
                // LastKey is set to 53, which ends the loop and sends doKey to the logo case,
                // which opens the title.
                while (RPGCanvas.LastKey == -1000 && RPGCanvas.stateLogo < 22) {
                    ++RPGCanvas.stateLogo;
                    if (RPGCanvas.stateLogo > 10) {
                        this.imgMain = this.createImage("/net.png");
                    }
                    if (RPGCanvas.stateLogo == 11 && this.imgSP == null) {
                        this.imgSP = this.createImage("/sp.png");
                    }
                    this.repaint();
                    Thread.sleep(100L);
                    if (RPGCanvas.stateLogo == 20) {
                        RPGCanvas.LastKey = 53;
                    }
                }
                // Only one player exists: any old one is closed before the looping MIDI player is
                // made.
                if (RPGCanvas.musicOpen) {
                    final InputStream is = this.getClass().getResourceAsStream("1.mid");
                    try {
                        if (RPGCanvas.player != null) {
                            RPGCanvas.player.close();
                            RPGCanvas.player = null;
                        }
                        RPGCanvas.player = Manager.createPlayer(is, "audio/midi");
                        RPGCanvas.player.setLoopCount(-1);
                        RPGCanvas.player.start();
                    }
                    catch (Exception ex) {}
                }
                // Each pass scrolls the banner on screen 127, handles the pending key, and counts
                // timeIndex while timeStart is set.
                while (!this.exit) {
                    if (RPGCanvas.screenState == 127) {
                        if (this.rollIndex < 300) {
                            this.rollIndex += 5;
                        }
                        if (this.rollIndex >= 300) {
                            this.rollIndex = 0;
                        }
                        this.repaint();
                    }
                    if (!this.doKey(RPGCanvas.LastKey)) {
                        // With no key pending, the battle menu repaints every 300 ms, fully once
                        // and then only the board, so the command icon blinks; other screens sleep
                        // 100 ms.
                        if (RPGCanvas.screenState == STATE_BATTLE && RPGCanvas.State_Battle == 0) {
                            this.RepaintFrame(300);
                            this.fullPaint = false;
                        }
                        else {
                            Thread.sleep(100L);
                        }
                    }
                    if (this.timeStart) {
                        ++this.timeIndex;
                    }
                    // The == test fires once, 200 passes after a new game starts, and switches to
                    // the banner screen.
                    if (this.timeIndex == 200) {
                        this.rollIndex = 0;
                        RPGCanvas.screenState = 127;
                        this.isSend = false;
                        this.repaint();
                    }
                }
                if (RPGCanvas.musicOpen) {
                    try {
                        RPGCanvas.player.stop();
                    }
                    catch (Exception ex2) {}
                    RPGCanvas.player = null;
                    System.gc();
                }
                RPGMIDlet.instance.destroyApp(true);
            }
        }
        catch (InterruptedException ex3) {}
    }
    
    /**
     * Paints at once with repaint and serviceRepaints, then sleeps the rest of time. For example,
     * a 30 ms paint with time 200 sleeps 170 ms, and a paint longer than time does not sleep.
     */
    private void RepaintFrame(final int time) {
        long paintTime = System.currentTimeMillis();
        this.repaint();
        this.serviceRepaints();
        paintTime = System.currentTimeMillis() - paintTime;
        if (paintTime < time) {
            try {
                Thread.sleep(time - paintTime);
            }
            catch (InterruptedException ex) {}
        }
    }
    
    /**
     * >>> 1 clears the sign bit, so the result is 0..p-1; p must be above 0. For example,
     * randomInt(6) gives 0 to 5.
     */
    private static int randomInt(final int p) {
        return (RPGCanvas.random.nextInt() >>> 1) % p;
    }
    
    /**
     * Stores musicOpen. The store is re-created so the flag always sits in record 1, where the
     * constructor and LoadGame read it.
     */
    private static void saveMusicChoice() {
        // A missing store only raises an exception that is caught here.
        try {
            RecordStore.deleteRecordStore("sound");
        }
        catch (RecordStoreException ex) {}
        RecordStore soundRecord = null;
        try {
            soundRecord = RecordStore.openRecordStore("sound", true);
            final byte[] data = { (byte)(RPGCanvas.musicOpen ? 1 : 0) };
            soundRecord.addRecord(data, 0, data.length);
        }
        catch (RecordStoreException ex2) {}
        finally {
            try {
                if (soundRecord != null) {
                    soundRecord.closeRecordStore();
                }
            }
            catch (RecordStoreException ex3) {}
        }
    }
    
    /**
     * Returns whether a record store called name exists; listRecordStores gives null when there
     * are none.
     */
    private static boolean HasRecordStore(final String name) {
        final String[] recordStoreList = RecordStore.listRecordStores();
        if (recordStoreList != null) {
            for (byte i = 0; i < recordStoreList.length; ++i) {
                if (recordStoreList[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Loads a resource image, or returns null if it cannot be read.
     */
    public Image createImage(final String filename) {
        try {
            return Image.createImage(filename);
        }
        catch (IOException e) {
            return null;
        }
    }
    
    /**
     * Wraps text into lines no wider than width, also breaking at newLine. A line ends before the
     * character that would overflow: with 12-pixel characters and width 152, 12 characters (144
     * pixels) fit and the 13th would make 156, so lines hold 12. A newLine at the start of a line
     * yields an empty line, and the rest after the last break becomes the final line.
     */
    private static String[] parseTxt(final String text, final int width, final Font font, final char newLine) {
        final Vector vector = new Vector();
        int offset = 0;
        final int maxLength = text.length();
        while (offset < maxLength) {
            if (text.charAt(offset) == newLine) {
                vector.addElement("");
                ++offset;
                continue;
            }
            boolean endFlag = false;
            for (int i = 1; offset + i < maxLength; ++i) {
                if (text.charAt(offset + i) == newLine) {
                    vector.addElement(text.substring(offset, offset + i));
                    offset += i + 1;
                    endFlag = true;
                    break;
                }
                if (font.charsWidth(text.toCharArray(), offset, i + 1) > width) {
                    vector.addElement(text.substring(offset, offset + i));
                    offset += i;
                    endFlag = true;
                    break;
                }
            }
            if (!endFlag) {
                vector.addElement(text.substring(offset));
                break;
            }
        }
        final int size = vector.size();
        final String[] txt = new String[size];
        for (int j = 0; j < size; ++j) {
            txt[j] = (String)vector.elementAt(j);
        }
        return txt;
    }
    
    /**
     * When the canvas is hidden the music player is closed, and NeedRelease stops a held key from
     * repeating.
     */
    protected void hideNotify() {
        if (RPGCanvas.player != null && RPGCanvas.musicOpen) {
            RPGCanvas.player.close();
            RPGCanvas.player = null;
            System.gc();
        }
        RPGCanvas.NeedRelease = true;
    }
    
    /**
     * When the canvas shows again after the logo, music restarts with a fresh looping player, and
     * the next paint redraws in full.
     */
    protected void showNotify() {
        if (RPGCanvas.screenState != STATE_LOGO) {
            if (RPGCanvas.player != null && RPGCanvas.musicOpen) {
                try {
                    RPGCanvas.player.setMediaTime(0L);
                    RPGCanvas.player.start();
                }
                catch (Exception ex) {}
            }
            if (RPGCanvas.musicOpen) {
                final InputStream is = this.getClass().getResourceAsStream("1.mid");
                try {
                    if (RPGCanvas.player != null) {
                        RPGCanvas.player.close();
                        RPGCanvas.player = null;
                    }
                    RPGCanvas.player = Manager.createPlayer(is, "audio/midi");
                    RPGCanvas.player.setLoopCount(-1);
                    RPGCanvas.player.start();
                }
                catch (Exception ex2) {}
            }
        }
        this.fullPaint = true;
        this.repaint();
    }
    
    static {
        // 32 entries: three blocks of ten stats plus the two experience totals.
        RPGCanvas.Property = new short[32];
        RPGCanvas.EnemyMine = 0;
        // The first 10 values are the first hero at level 1, the next 10 the second hero at level
        // 3.
        RPGCanvas.MyStartProperty = new byte[] { 1, 45, 45, 20, 20, 25, 30, 30, 20, 30, 3, 42, 42, 42, 42, 42, 93, 45, 98, 25 };
        RPGCanvas.State_ViewLine = 0;
        RPGCanvas.State_Persiennes = 0;
        RPGCanvas.MainGame_variable = new boolean[64];
        RPGCanvas.equipmentHas = new byte[32];
        RPGCanvas.EquipOnBody = new byte[6];
        RPGCanvas.Music = true;
        RPGCanvas.LearnedMagic = new byte[14];
        // UpLevel reads entries up to index 20, since levels stop at 20.
        Fibonacci = new short[] { 1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711 };
        EquipName = new String[] { "空", "生鐵劍", "青銅劍", "玄龍劍", "龍泉劍", "駿劍", "真武劍", "朱雀刃", "驚天斧", "布衣", "藍浮甲", "鎖子甲", "百煉衣", "金縷衣", "神披風", "草環結", "清神環", "火雲靴", "神風符", "神龍佩", "檀香露", "紅花草", "靈芝粉", "雪參", "百仙草", "狼牙末", "豹肝", "藍聖水", "聖芝", "神水" };
        EquipmentPrice = new short[] { 0, 35, 60, 150, 200, 600, 800, 1000, 3000, 50, 150, 240, 360, 800, 1200, 45, 90, 150, 400, 900, 20, 70, 200, 600, 30, 120, 250, 500, 300, 1600 };
        EquipmentEffect = new int[] { 0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016, 1342197760, -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960, 19267584, 1097728, 1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095 };
        EquipmentIntro = new String[] { "",
                "\u751f\u9435\u6240\u9444\u4e4b\u528d\uff0c\u4e00\u822c\u70ba\u6253\u9435\u5b78\u5f92\u7df4\u7fd2\u6240\u9444\u3002\u653b\u64ca\u529b+2",
                "\u9752\u9285\u6253\u9020\uff0c\u5df2\u53ef\u7a31\u4e4b\u70ba\u528d\uff0c\u4f46\u786c\u5ea6\u4e00\u822c\u3002\u653b\u64ca\u529b+5",
                "\u528d\u8eab\u8f15\u76c8\u537b\u5177\u6709\u5f88\u5927\u6bba\u50b7\u529b\u3002\u653b\u64ca\u529b+10",
                "\u821e\u6b64\u528d\u6642\u6709\u9ad8\u5c71\u6d41\u6c34\u4e4b\u8072\uff0c\u5c0d\u6b66\u6797\u4eba\u58eb\u4f86\u8aaa\u5df2\u662f\u4e0a\u54c1\u3002\u653b\u64ca\u529b+15",
                "\u5c07\u9818\u6230\u5834\u4e0a\u6240\u7528\u4e4b\u528d\uff0c\u786c\u5ea6\u548c\u653b\u64ca\u529b\u4e0d\u540c\u4e00\u822c\u3002\u653b\u64ca\u529b+25",
                "\u51fa\u8272\u7375\u4eba\u624d\u914d\u64c1\u6709\u4e4b\u528d\u3002\u653b\u64ca\u529b+30\uff0c\u654f\u6377-3",
                "\u4ed9\u5883\u6731\u96c0\u795e\u6240\u8cdc\u3002\u653b\u64ca\u529b+20\uff0c\u654f\u6377+5",
                "\u7531\u795e\u5947\u7684\u9315\u9435\u51b6\u7149\u800c\u6210\u3002\u653b\u64ca\u529b+47",
                "\u4e00\u822c\u9ebb\u5e03\u6240\u5236\uff0c\u5be6\u7528\u548c\u7f8e\u89c0\u6027\u90fd\u4e00\u822c\u3002\u9632\u79a6\u529b+3",
                "\u76f8\u6bd4\u5176\u9632\u79a6\u6548\u679c\uff0c\u9632\u5bd2\u6548\u679c\u66f4\u4f73\u3002\u9632\u79a6\u529b+7",
                "\u5c07\u58eb\u51fa\u5f81\u6642\u6240\u7a7f\u4e4b\u8b77\u7532\uff0c\u9632\u79a6\u6548\u679c\u751a\u4f73\u3002\u9632\u79a6\u529b+13",
                "\u7f55\u898b\u91d1\u5c6c\u5343\u9318\u767e\u7149\u800c\u6210\uff0c\u5c6c\u9632\u79a6\u4e2d\u6975\u54c1\u3002\u9632\u79a6\u529b+22",
                "\u7687\u5ba4\u6240\u50b3\u4e4b\u9632\u8eab\u5bf6\u7532\uff0c\u4e00\u822c\u4eba\u898b\u90fd\u96e3\u5f97\u4e00\u898b\u3002\u9632\u79a6\u529b+30\uff0c\u9b54\u9632+5",
                "\u7528\u767d\u72d0\u76ae\u6240\u505a\u4e4b\u62ab\u98a8\u4eba\u9593\u96e3\u5f97\u4e00\u898b\u3002\u9632\u79a6\u529b+25\uff0c\u9b54\u9632+15\uff0c \u654f\u6377+10",
                "\u5927\u773e\u5316\u7684\u98fe\u54c1\uff0c\u50f9\u683c\u4fbf\u5b9c\u3002\u654f\u6377+3\uff0c\u9632\u79a6\u529b+2",
                "\u7531\u5f97\u9053\u9ad8\u50e7\u6240\u5236\u7684\u8033\u74b0\uff0c\u5e36\u4e0a\u4e4b\u5f8c\u795e\u6e05\u6c23\u723d\u3002\u654f\u6377+10",
                "\u7f55\u898b\u91d1\u5c6c\u935b\u9020\uff0c\u5c6c\u9632\u79a6\u4e2d\u6975\u54c1\u3002\u9632\u79a6\u529b+9\uff0c\u9b54\u9632+6",
                "\u50b3\u8aaa\u5e36\u4e0a\u6b64\u7b26\u53ef\u5065\u6b65\u5982\u98db\u3002\u654f\u6377+12\uff0c\u9b54\u653b+6",
                "\u5bae\u5ef7\u540d\u5320\u6240\u5236\uff0c\u7687\u5ba4\u5bf6\u7269\u4e4b\u4e00\u3002\u5177\u6709\u795e\u529b\u3002\u654f\u6377+15\uff0c\u9b54\u653b+10\uff0c\u9b54\u9632+10",
                "\u5c71\u4e2d\u751f\u9577\u7684\u91ce\u8349\uff0c\u7642\u50b7\u6548\u679c\u4e00\u822c\u3002\u55ae\u4eba\u751f\u547d\u503c+10",
                "\u4e0a\u7b49\u91ab\u7642\u8349\u85e5\uff0c\u6548\u679c\u4e0d\u932f\u3002\u55ae\u4eba\u751f\u547d+20",
                "\u7f55\u898b\u73cd\u7a00\u88dc\u85e5\u3002\u55ae\u4eba\u751f\u547d+50",
                "\u7531\u5317\u6975\u751f\u9577\u53c3\u63d0\u7149\u3002\u55ae\u4eba\u751f\u547d\u5168\u6eff",
                "\u4e00\u822c\u7531\u6751\u6c11\u91ce\u5916\u63a1\u96c6\u3002\u55ae\u4eba\u6cd5\u529b\u503c+10",
                "\u5c71\u4e2d\u72fc\u7cbe\u63d0\u7149\u800c\u6210\u3002\u55ae\u4eba\u6cd5\u529b\u503c+20",
                "\u7531\u91ce\u5c71\u8c79\u809d\u7cbe\u7149\u800c\u6210\u3002\u55ae\u4eba\u6cd5\u529b\u503c+40",
                "\u7531\u91ce\u5730\u7b2c\u4e00\u6ef4\u8056\u6c34\u98a8\u4e7e\u3002\u55ae\u4eba\u6cd5\u529b\u503c\u5168\u6eff",
                "\u7531\u8056\u6c34\u548c\u9748\u829d\u63d0\u7149\u800c\u6210\u3002\u55ae\u4eba\u751f\u547d\u503c+30\uff0c\u6cd5\u529b\u503c+30",
                "\u7981\u85e5\uff0c\u8acb\u5c11\u7528\u3002\u55ae\u4eba\u751f\u547d\u503c\u5168\u6eff\uff0c\u6cd5\u529b\u503c\u5168\u6eff" };
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        RPGCanvas.fontHeight = RPGCanvas.smallFont.getHeight();
        // Size of most panels; they are centred on the 176 by 220 screen with (176 - 150) / 2 and
        // (220 - 150) / 2 offsets.
        RPGCanvas.boxWidth = 150;
        RPGCanvas.boxHeight = 150;
        // The constructor replaces this with the stored music flag.
        RPGCanvas.musicOpen = false;
        // -1000 is the no-key value, so the logo loop starts out waiting.
        RPGCanvas.LastKey = -1000;
        RPGCanvas.NeedRelease = false;
        RPGCanvas.random = new Random();
    }
}
