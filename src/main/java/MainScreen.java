/*
 * Draws every screen of the game and runs the per-frame logic of its menus on a 176x208 display,
 * with gameplay shown in a 160x160 field placed at GameCanvas.viewX/viewY. paintScreen is the
 * entry point for each frame. It reads keys through GameCanvas.updateKeys, then dispatches on
 * GameCanvas.gameState and, in the menu state, on GameCanvas.menuScreen. Along the way it runs
 * game updates, scrolls the ring-shaped map buffer through updateMapBuffer, and sets state fields
 * that the next frame reads. All state is held in static fields shared with GameCanvas, and
 * several of them (backBuffer, menuIndex, sceneTick, animCounter, stateStartTime, blinkFrame)
 * serve more than one screen, so each screen resets what it needs on its first frame. High scores
 * and settings are kept in a 75-byte record through loadScores and saveScores, and a separate
 * one-byte store remembers whether the more-games screen has been opened.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 主屏幕类，处理游戏所有界面的显示和逻辑
public class MainScreen {
    // 对话框文本
    static final String[] dialogTexts = {
        "Enable sound?", "Yes", "No", "Quit game?", "Quit to main menu?"
    };
    
    // 更多游戏页面的介绍文本（反斜杠分行）
    static final String[] storyTexts = {
        "Extreme urban racing\\and ultimate cars!\\",
        "Reclaim the throne\\of the empire!\\",
        "Become a World\\Champion in 2006!\\",
        "VISIT YOUR\\GAME PORTAL TO\\DOWNLOAD MORE\\BRIGHTFIELD GAMES!\\",
        "PRESS 5\\TO GET IT!\\",
        "Press 5 to visit\\"
    };
    
    // 更多游戏图标
    static int blinkFrame = 0;
    /**
     * Becomes true once the more-games screen is opened. It is read from the "MoreGamesSave" store
     * at the splash screen and written back on the first visit. While it is false, the main menu
     * blinks the badge above item 7.
     */
    static boolean moreGamesShown = false;
    /**
     * Created on the first frame the main menu highlights item 7, then kept for the rest of the
     * run. Leaving the more-games screen does not release it.
     */
    static Image moreGamesImage;
    /**
     * Loaded lazily, like moreGamesImage, but only drawn while moreGamesShown is false.
     */
    static Image newBadgeImage;
    
    // 更多游戏界面相关变量
    static Image logoImage;           // Logo图标
    /**
     * These four arrow images are loaded when screen 12 opens and set to null when it closes. The
     * red version replaces the blue one during the two frames of a pending move toward that side.
     */
    static Image blue4Image, red4Image;   // 蓝色/红色4按钮
    static Image blue6Image, red6Image;   // 蓝色/红色6按钮
    /**
     * Holds the picture for titleIndex 0 to 2. It is reloaded as "/IGP<n>.png" on each change and
     * set to null for index 3, which shows logoImage instead.
     */
    static Image igpImage;            // 游戏介绍图
    /**
     * Cut into four equal horizontal strips. The exit menu shows two of the strips, chosen by
     * urlState.
     */
    static Image moreGamesMenuImage;  // 更多游戏菜单图
    /**
     * Both arrays have four entries that line up with titleIndex. An entry is disabled when its
     * application property is missing, blank, or equal to "no" in any letter case.
     */
    static boolean[] urlEnabled;      // URL是否启用
    static String[] urls;             // 游戏链接
    /**
     * Ranges over 0 to 3 and wraps in both directions. It also indexes storyTexts, so entries 4
     * and 5 of that array are only reached as the blinking prompts.
     */
    static int titleIndex;            // 当前游戏索引
    /**
     * -1 means browsing. 0 and 1 are the two choices of the exit menu opened by key bit 32.
     * Confirming choice 0 returns to browsing, and confirming choice 1 releases everything and
     * goes back to the main menu.
     */
    static int urlState;              // URL菜单状态
    /**
     * Set to 2 by a left or right key and decremented once per frame. The index changes on the
     * frame where the value is 1, so the red arrow shows for two frames and new keys are still
     * read meanwhile.
     */
    static int pendingMove;           // 待处理的切换帧数
    /**
     * Holds -1 or +1. It is added to titleIndex when pendingMove reaches 1, and it also chooses
     * which arrow turns red.
     */
    static int moveDirection;         // 切换方向
    
    // 对话框状态标志
    static boolean soundDialogDone = false;       // 声音对话框是否完成
    /**
     * True means no quit dialog is pending. Setting it to false makes the main menu (state 5,
     * screen 0) or the paused state 6 show "Quit game?" until key bit 16 (yes) or 32 (no) answers.
     */
    static boolean quitGameDone = true;           // 退出游戏对话框是否完成
    /**
     * Works like quitGameDone, but only state 6 shows this dialog. Answering yes resets the game
     * and returns to the main menu.
     */
    static boolean quitMenuDone = true;           // 退出主菜单对话框是否完成
    
    // 等级名称
    public static final String[] rankNames = {
        "Sergeant", "Captain", "Major", "Colonel", "General"
    };
    
    /**
     * Cleared on every main-menu frame, so the next visit to screen 1 starts a new game from level
     * 0. During a run it stays true, so screen 1 reached after a stage clear only loads the next
     * level and keeps the score and lives.
     */
    static boolean initialized = false;                      // 新游戏数据是否已初始化
    
    // 作弊码相关
    static final int[] keyMasks = {256, 65536, 32768, 2048}; // 作弊码键位掩码
    /**
     * Counts how many steps of the keyMasks sequence have been matched, from 0 to 4. It resets
     * when 1 s passes without the next expected key.
     */
    static int keyPressCount;                                // 按键计数
    /**
     * Set to 10 when the cheat toggles and decremented once per options frame. Odd values blank
     * the screen, which gives five black frames.
     */
    static int flashTimer;                                   // 闪烁计时器
    /**
     * Time of the last matched cheat key. It is zeroed on the first options frame, so an idle
     * screen keeps keyPressCount at 0.
     */
    static long lastKeyTime;                                 // 上次按键时间
    
    // 游戏状态变量
    public static boolean exitRequested = false;
    /**
     * Shared timestamp: the splash screen sets it so the load bar appears after 2 s, the About
     * screen uses it for its 5 s text phase, and the ending uses it for its 5 s auto-exit.
     */
    public static long stateStartTime;            // 状态开始时间
    /**
     * The main menu ignores keys until this is 0 or less and decrements it on each of its frames.
     * Screens that return to the menu set it to 1 or 3, so the key that closed them is not read
     * again as a menu choice.
     */
    public static int transitionTimer = 0;        // 过渡计时器
    /**
     * Kept below 160 before each add in updateMapBuffer, and set to the last strip height when the
     * ring wraps.
     */
    public static int scrollOffset = 0;           // 滚动偏移量
    /**
     * Frame counter shared by the scoreboard (screen 4) and name entry (screen 8). Its value 0
     * triggers a full redraw, and its parity or its remainder mod 8 drives blinking.
     */
    public static int animCounter = 0;            // 动画计数器
    /**
     * Set when the game-over transition in state 7 hands off to the scoreboard or to name entry.
     */
    public static boolean stageCleared = false;   // 是否通关
    /**
     * Increased once each time menu screen 6 (stage end) runs.
     */
    public static int stageEndCount = 0;          // 关卡结束计数
    public static int levelTimer = 0;
    public static int menuState = 0;
    public static int animFrame = 0;
    
    // 能量束两侧的缩进表
    static final int[] beamTaper = {6, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 6};
    
    /**
     * Shared by the options screen, where 0 and 1 are the buttons and 2 to 5 are the toggles, and
     * by the control screen, where 0 to 5 are rows. Each screen sets it on entry.
     */
    static int menuIndex = 0;                     // 菜单选择索引
    /**
     * Frames since the About screen opened. Its value 0 redraws the background into backBuffer,
     * and later values give the credits scroll in pixels, one per frame.
     */
    public static int creditsScroll = 0;          // 制作人员滚动
    /**
     * Shared off-screen page. It holds the last game frame as the frozen background of the pause
     * state, and it also caches the static pages of the options, control, About and scoreboard
     * screens, each of which repaints it on its first frame.
     */
    static Image backBuffer = Image.createImage(176, 208);  // 后备缓冲图像
    /**
     * Row of 18-px portraits in image 47 used in the briefing box.
     */
    public static int portraitFrame;                        // 头像帧
    /**
     * Scoreboard slot that blinks and receives the entered name, or -1 for none.
     */
    public static int highlightIndex = 0;                   // 高亮的排行榜名次
    /**
     * Index of the letter being edited, from 0 to 2. Reaching 3 ends name entry.
     */
    public static int nameCursor;                           // 名字输入光标
    public static char[] nameChars = new char[3];           // 名字字符数组
    /**
     * Ending scroll in pixels, one per frame. It is set to -1 once the last line has been drawn,
     * which freezes the screen.
     */
    public static int endingLine = 0;                       // 结局画面滚动像素
    /**
     * Always equals endingLine / 12 while scrolling, because it is increased each time endingLine
     * reaches a multiple of 12.
     */
    public static int endingFirstLine = 0;                  // 结局画面第一行
    /**
     * Frame count of the ending. Both planes move 2 px per frame, one downward and one upward.
     */
    public static int endingScroll;                         // 结局画面飞机动画
    public static long lastTickTime = 0L;
    /**
     * Frame counter shared by the options and control screens. The value 0 marks their first
     * frame, which resets state and repaints backBuffer.
     */
    public static int sceneTick = 0;                        // 场景帧计数器
    /**
     * Grows by 6 per options frame while auto-fire is on. Its value mod 16 sets the offset of the
     * stripes.
     */
    public static int waveOffset = 0;                       // 波浪效果偏移
    
    // 设置变量
    public static boolean optionSoundOff;
    public static boolean optionAutoFire;
    /**
     * Counts in-game frames. The HUD is forced to redraw whenever the counter mod 16 is 0 or 8, so
     * every 8 frames.
     */
    public static int frameCounter = 0;                     // 帧计数器
    
    // 背景瓦片数据（22列 x 26行）
    public static byte[] tileIndices = {
        0, 1, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 2, 3, 4, 4, 5, 6, 7, 15, 16, 14, 15, 16, 14, 15, 16, 14,
        15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10,
        8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 
        15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 
        9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 
        13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 
        15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 
        13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 
        15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 
        8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 
        15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 
        9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 
        13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 
        15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 
        13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 
        15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 
        8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 17, 18, 14, 
        15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 16, 14, 15, 19, 20, 8, 9, 10, 8, 9, 10, 8, 
        9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 10, 8, 9, 21, 22, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 13, 11, 12, 
        13, 11, 12, 13, 11, 23, 24, 25, 26, 27, 28, 26, 27, 28, 26, 27, 28, 26, 27, 28, 26, 27, 28, 26, 27, 28, 26, 
        29, 30
    };
    
    // 关卡简报文本
    static final String[][] briefingLines = {{}, {
        "I've detected a", "huge bomber in", "front of you", "Try to shoot the", "M-guns first!"
    }, {}, {
        "The russian navy", "has a", "secret U-boat!", "try to stay away", "from its turrets ..."
    }, {
        "We're now in an ice", "canyon ...", "avoid the icebergs", "and don't crash", "your plane !"
    }, {}, {}, {}, {}, {}, {}};
    
    // 游戏控制说明
    static final String[] controlsHelp = {
        "plane movements:", "pad or keys 2, 4, 6, 8", "", "megaray:", "keep pad or", "5 pressed to load", "", "", 
        "megabomb:", "left select key or key 0", "", "menu:", "right select key"
    };
    /**
     * Help text shown when controlProfile is 0. controlsHelpAlt below is shown for profile 4, and
     * controlsHelp for every other profile, the same split used to pick keyLayout.
     */
    static final String[] controlsHelpFire = {
        "plane movements:", "pad", "", "fire:", "any key from 0 to 9", "keep key pressed", "to charge beam", "", 
        "megabomb:", "keys * and #", "", "menu:", "right and left select keys"
    };
    static final String[] controlsHelpAlt = {
        "plane movements:", "pad or keys 2, 4, 6, 8", "", "megaray:", "keep pad or", "5 pressed to load", "", "", 
        "megabomb:", "left select key or key 7", "", "menu:", "right select key"
    };
    
    // 结局文本
    static final String[] endingText = {
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "Well done!", "", "", 
        "You just finished the first", "phase of the combat!", "You're now at the threshold", 
        "of the enemy arsenal.", "It's gonna be a bitch of", "a battle, but the fate", "of the world is in your", 
        "hands ...", "you can't give up now!", "", "", "Complete the combat in", "Siberian Strike - Ep II!", "", ""
    };
    
    // 字符宽度表（从空格开始）
    static final byte[] charWidths = {
        4, 5, 5, 7, 7, 8, 7, 4, 5, 5, 7, 7, 4, 5, 3, 6, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 3, 4, 7, 5, 7, 6, 8, 7, 7, 
        7, 7, 7, 7, 7, 7, 5, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 6, 4, 7, 8, 4, 7, 7, 7, 7, 
        7, 6, 7, 7, 3, 4, 7, 3, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 5, 8, 5, 6, 8
    };
    
    // 关于信息文本
    static final String[] aboutLines = {
        "Siberian Strike", 
        "version " + GloftSSE1.instance.getAppProperty("MIDlet-Version"), 
        "copyright Brightfield 2003", "", "info & support :", "www.brightfield.example", "support@brightfield.example"
    };
    
    // 开发人员信息
    static final String[] creditLines = {
        "Nokia S60 Version:", "", "Code", "Alan Brooks", "Li Wen Hao", "", "Game Design", 
        "Marc Delorme", "Chen Yu Tao", "", "Art Direction", "Paul Fenwick", "", "Sound Design", 
        "Denis Moreau", "", "Project Manager", "Henri Caron", "", "Test", "Mike Lander", "Steve Garnier", 
        "Luc Ferrand", "Yves Martel", "", "Test Coordinator", "Eric Dufresne", "", "", 
        "Original Palm Team:", "", "Code", "Noel Barbier", "", "Game Design", "Marc Delorme", "", 
        "Graphic Design", "Paul Fenwick", "", "Sound Design", "Denis Moreau", "", "Project Manager", 
        "Paul Fenwick", "", "", "", ""
    };
    
    /**
     * Marker printed by the in-game debug overlay: 100 after the splash screen, 200 on each
     * load-screen frame, 0 after a saved record is read.
     */
    static int debugValue = -1;        // 调试显示值
    static int lastSelection = -1;
    static int lastSlot = -1;
    
    // 绘制暂停菜单，处理游戏内菜单的显示和交互
    public static void drawPauseMenu(Graphics graphics) {
        // 刷新状态栏的得分显示
        GameCanvas.shownScore = GameCanvas.score;
        
        // 格式化分数为5位数字显示（前面补0）
        String scoreText = "";
        // Redraws the HUD frame, then lays the five-item pause menu over the play field and
        // applies at most one key press. It is called from gameplay frames while pauseMenu > 0 and
        // from the paused state over the frozen backBuffer. The score is turned into exactly five
        // digits by prepending the lowest digit five times: 1234 gives "01234", while 123456 gives
        // "23456".
        int scoreValue = GameCanvas.score;
        for (int i = 0; i < 5; i++) {
            scoreText = (scoreValue % 10) + scoreText;
            scoreValue /= 10;
        }
        
        // 状态栏边框
        GameCanvas.drawSprite(graphics, 35, 0, 0, 0, 0, 176, 24);
        // Image 35 holds the top and bottom bars stacked 24 px apart, and image 36 holds the two
        // 8-px side columns next to each other. Together they frame the 160x160 field whose
        // top-left corner is at (8,24).
        GameCanvas.drawSprite(graphics, 35, 0, 184, 0, 24, 176, 24);
        GameCanvas.drawSprite(graphics, 36, 0, 24, 0, 0, 8, 160);
        GameCanvas.drawSprite(graphics, 36, 168, 24, 8, 0, 8, 160);
        
        // ship*54/3 equals ship*18, which selects one 18-px row of image 47. For example, ship 1
        // reads from srcY 18.
        GameCanvas.drawSprite(graphics, 47, 7, 188, 0, GameCanvas.ship * 54 / 3, 66, 18);  // 玩家头像
        GameCanvas.drawText(graphics, scoreText, 28, 9, 0);          // 显示分数数字
        
        // Bomb icons run right to left from x 157 in 12-px steps and are capped at four, so six
        // bombs still show four icons.
        int bombCount = GameCanvas.bombs;
        if (GameCanvas.bombs > 4) {
            bombCount = 4;  // 最多显示4个图标
        }
        for (int k = 0; k < bombCount; k++) {
            GameCanvas.drawSprite(graphics, 45, 157 - k * 12, 8, 0, 0, 12, 9);
        }
        
        // Life icons follow the same rule along the bottom bar, starting at x 155 in 10-px steps.
        int lifeCount = GameCanvas.lives;
        if (GameCanvas.lives > 4) {
            lifeCount = 4;  // 最多显示4个图标
        }
        for (int k = 0; k < lifeCount; k++) {
            GameCanvas.drawSprite(graphics, 46, 155 - k * 10, 192, 0, 0, 10, 9);
        }
        
        GameCanvas.drawSprite(graphics, 0, 10, 9, 0, 0, 12, 8);
        
        // 状态栏已刷新
        GameCanvas.hudDirty = false;
        
        // 绘制暂停背景（8x8个20像素瓦片）
        for (int col = 0; col < 8; col++) {
            // 8 by 8 tiles of 20 px fill the 160x160 field. Each drawImage paints the whole of
            // image 32, so the clip limits it to the 20x20 cell it belongs to.
            for (int row = 0; row < 8; row++) {
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(GameCanvas.viewX + col * 20, row * 20 + GameCanvas.viewY, 20, 20);
                graphics.drawImage(GameCanvas.images[32], GameCanvas.viewX + col * 20, row * 20 + GameCanvas.viewY, 0);
            }
        }
        
        // 绘制菜单标题
        GameCanvas.drawSprite(graphics, 64, GameCanvas.viewX + 62, 15 + GameCanvas.viewY, 179, 0, 35, 13);
        
        // 绘制菜单选项
        int optionX = 0;  // 选项文字在图集中的X坐标
        // Each item selects a slice of the shared word atlas. Image 43 is the normal version and
        // image 44, with the same layout, is the highlighted one.
        int optionW = 0;  // 选项文字宽度
        
        // 遍历5个菜单选项
        for (int item = 0; item < 5; item++) {
            // Item order matches the actions handled below: 0 resume, 1 sound, 2 auto-fire, 3 main
            // menu, 4 quit.
            switch (item) {
                case 0:
                    optionX = 0;
                    optionW = 38;
                    break;
                case 1:
                    optionX = 507;
                    optionW = 32;
                    break;
                case 2:
                    optionX = 235;
                    optionW = 46;
                    break;
                case 3:
                    optionX = 80;
                    optionW = 71;
                    break;
                case 4:
                    optionX = 151;
                    optionW = 52;
                    break;
            }
            
            // 带开关的选项
            if (item == 2) {
                // When auto-fire is on, the toggle word is the 14-px slice at atlas x 203; when it
                // is off, it is the 18-px slice at 217. The label, an 8-px gap and the toggle are
                // centered as one group. For example, with label 46 and toggle 14, pad = (160 -
                // 68) / 2 = 46.
                int toggleX, toggleW;
                if (GameCanvas.autoFire) {
                    toggleX = 203;
                    toggleW = 14;
                } else {
                    toggleX = 217;
                    toggleW = 18;
                }
                
                // 计算居中位置
                int pad = (160 - (optionW + toggleW + 8)) / 2;
                
                // 选中状态高亮显示
                if (item == GameCanvas.pauseSelection) {
                    // Only the toggle word switches to the highlighted image. The label itself is
                    // always drawn from image 43.
                    GameCanvas.drawSprite(graphics, 44, GameCanvas.viewX + pad + optionW + 8, 48 + item * 12 + GameCanvas.viewY, toggleX, 0, toggleW, 11);
                } else {
                    GameCanvas.drawSprite(graphics, 43, GameCanvas.viewX + pad + optionW + 8, 48 + item * 12 + GameCanvas.viewY, toggleX, 0, toggleW, 11);
                }
                
                // 绘制选项文字
                GameCanvas.drawSprite(graphics, 43, GameCanvas.viewX + pad, 48 + item * 12 + GameCanvas.viewY, optionX, 0, optionW, 11);
            } 
            else if (item == 1) {
                // The sound row uses the same two atlas words, but they follow !soundOff. With
                // sound on, label 32 plus gap 8 plus toggle 14 gives pad 53, so the toggle starts
                // at viewX + 93.
                int toggleX, toggleW;
                if (!GameCanvas.soundOff) {
                    toggleX = 203;
                    toggleW = 14;
                } else {
                    toggleX = 217;
                    toggleW = 18;
                }
                
                // 计算居中位置
                int pad = (160 - (optionW + toggleW + 8)) / 2;
                
                // 选中状态高亮显示
                if (item == GameCanvas.pauseSelection) {
                    GameCanvas.drawSprite(graphics, 44, GameCanvas.viewX + pad + optionW + 8, 48 + item * 12 + GameCanvas.viewY, toggleX, 0, toggleW, 11);
                } else {
                    GameCanvas.drawSprite(graphics, 43, GameCanvas.viewX + pad + optionW + 8, 48 + item * 12 + GameCanvas.viewY, toggleX, 0, toggleW, 11);
                }
                
                // 绘制选项文字
                GameCanvas.drawSprite(graphics, 43, GameCanvas.viewX + pad, 48 + item * 12 + GameCanvas.viewY, optionX, 0, optionW, 11);
            } 
            else {
                // 普通选项，选中时高亮
                if (item == GameCanvas.pauseSelection) {
                    // Plain items are centered alone. Item 0, which is 38 px wide, starts at viewX
                    // + 61.
                    GameCanvas.drawSprite(graphics, 44, GameCanvas.viewX + (160 - optionW) / 2, 48 + item * 12 + GameCanvas.viewY, optionX, 0, optionW, 11);
                } else {
                    GameCanvas.drawSprite(graphics, 43, GameCanvas.viewX + (160 - optionW) / 2, 48 + item * 12 + GameCanvas.viewY, optionX, 0, optionW, 11);
                }
            }
        }
        
        // 处理输入控制
        if ((GameCanvas.keysPressed & GameCanvas.downKeys[GameCanvas.keyLayout]) != 0L) {  // 下移
            // Down and up only move the selection. Any other key activates the selected item, so a
            // single frame can never both move and act.
            GameCanvas.pauseSelection++;
        } else if ((GameCanvas.keysPressed & GameCanvas.upKeys[GameCanvas.keyLayout]) != 0L) {  // 上移
            GameCanvas.pauseSelection--;
        } else if (GameCanvas.keysPressed != 0L) {
            // 执行选中项的操作
            switch (GameCanvas.pauseSelection) {
                // saveScores here also stores any sound or auto-fire changes made in the menu.
                // Setting frameTime to 0 restarts the frame timing kept elsewhere, and gameState 1
                // with pauseMenu 0 resumes play on the next frame.
                case 0:  // 继续游戏
                    GameCanvas.gameState = 1;
                    saveScores();       // 保存设置
                    GameCanvas.frameTime = 0L;
                    GameCanvas.pauseMenu = 0;  // 关闭暂停
                    break;
                    
                case 1:
                    // Takes effect at once with no confirmation. It is stored on resume or quit
                    // through saveScores.
                    GameCanvas.soundOff = !GameCanvas.soundOff;
                    break;
                    
                case 2:
                    // The active flag follows the option, so the change applies as soon as play
                    // resumes.
                    GameCanvas.autoFire = !GameCanvas.autoFire;
                    GameCanvas.autoFireActive = GameCanvas.autoFire;
                    break;
                    
                case 3:  // 返回主菜单
                    // Only a flag is set here. State 6 then draws the "Quit to main menu?" dialog,
                    // and pauseMenu 0 stops state 1 from drawing this menu.
                    quitMenuDone = false;
                    // the confirmation shows in the pause state, also from the menu hiding opened
                    GameCanvas.gameState = 6;
                    GameCanvas.pauseMenu = 0;
                    break;
                    
                case 4:  // 退出游戏
                    // Opens the "Quit game?" dialog the same way. State 6 checks quitGameDone
                    // before quitMenuDone.
                    quitGameDone = false;
                    GameCanvas.gameState = 6;
                    GameCanvas.pauseMenu = 0;
                    break;
            }
        }
        
        // 确保选择索引在有效范围内
        if (GameCanvas.pauseSelection >= 5) {
            // The selection wraps: moving down from item 4 goes to 0, and moving up from 0 goes to
            // 4.
            GameCanvas.pauseSelection = 0;  // 如果超过最大索引，回到第一项
        }
        
        if (GameCanvas.pauseSelection < 0) {
            GameCanvas.pauseSelection = 4;  // 如果小于0，跳到最后一项
        }
    }
    
    // 更新地图缓冲区，绘制新滚入的瓦片行
    public static void updateMapBuffer() {
        // Draws into GameCanvas.mapBuffer, a 160-row ring, only the rows that scrolled into view
        // during the last update. Levels 3 and 4 get no incremental drawing here, and a zero
        // scroll step draws nothing.
        if (GameCanvas.level == 3 || GameCanvas.level == 4) {
            return;
        }
        
        // 移动偏移量为0，不需要更新
        if (GameCanvas.scrollDelta == 0) {
            return;
        }
        
        // Tiled path: the strip of scrollDelta rows just above the old top is painted tile by
        // tile, crossing screen segments and the ring seam as needed.
        if (GameCanvas.tiledBackground) {
            // 计算当前显示哪部分地图
            int layerRow = GameCanvas.screenIndex + 1;
            // scrollPos is in eighths of a pixel, and yOffset is the ring row where the new strip
            // begins. For example, scrollPos 800 gives 100 px, so yOffset is 60.
            int yOffset = (160 - GameCanvas.scrollPos / 8) % 160;
            
            // Wrapped before the add, so the value stays below 160 plus one step.
            if (scrollOffset >= 160) {
                scrollOffset -= 160;
            }
            scrollOffset += GameCanvas.scrollDelta;
            
            // The loop paints in strips that never cross a tile-row boundary or the bottom of the
            // ring. Each strip is clipped to its height, so partial tiles are drawn correctly.
            int drawn = 0;
            // Each call gets a fresh Graphics on the buffer, so no clip from earlier drawing
            // carries over.
            Graphics graphics = GameCanvas.mapBuffer.getGraphics();  // 获取缓冲图像
            
            // 当前瓦片图像
            Image tileImage = GameCanvas.images[GameCanvas.tilesetImage];
            
            // 循环绘制瓦片
            while (drawn < GameCanvas.scrollDelta) {
                // 确定当前要处理的段
                int rowIndex = GameCanvas.clamp(layerRow, 0, GameCanvas.screenCount - 1);
                // The clamp keeps layerRow inside the screen list, so stepping past either end
                // repeats the first or last screen. The grid fields are reloaded on every strip
                // because neighbouring screens can use different tilesets.
                int tileset = GameCanvas.SCREEN_TILESETS[GameCanvas.screens[rowIndex]];
                
                // 设置地图相关参数
                GameCanvas.gridWidth = GameCanvas.gridWidths[tileset];
                GameCanvas.gridHeight = GameCanvas.gridHeights[tileset];
                GameCanvas.grid = GameCanvas.grids[tileset];
                GameCanvas.tilesetImage = GameCanvas.TILESET_IMAGES[tileset];
                
                // 计算要显示的区域
                int mapRow = GameCanvas.gridHeight / (160 / GameCanvas.tileHeight) - 1 - GameCanvas.screens[rowIndex] + GameCanvas.TILESET_FIRST_SCREEN[tileset];
                // Grid rows are grouped into screens of 160/tileHeight rows, counted back from the
                // bottom of the grid, which gives mapRow. tileRow is the tile row under yOffset,
                // and span runs up to that tile's lower edge. With tileHeight 16 and yOffset 60,
                // tileRow is 3 and span is 64 - 60 = 4, and a scrollDelta of 3 then cuts span to
                // 3.
                int tileRow = yOffset / GameCanvas.tileHeight;
                int span = (tileRow + 1) * GameCanvas.tileHeight - yOffset;
                
                // 确保不超出边界
                if (span > GameCanvas.scrollDelta) {
                    // A strip never paints more rows than scrolled in this step.
                    span = GameCanvas.scrollDelta;
                }
                if (span + yOffset > 160) {
                    // Stops at the bottom of the ring, and the next pass continues from row 0.
                    span = 160 - yOffset;
                }
                
                // 计算瓦片索引位置
                int tileIndex = tileRow + mapRow * (160 / GameCanvas.tileHeight);
                
                // 绘制地图行
                for (int col = 0; col < GameCanvas.gridWidth; col++) {
                    // 获取瓦片ID
                    short tileId = GameCanvas.grid[tileIndex][col];
                    
                    // 计算瓦片在图像中的位置
                    int srcX = (tileId % GameCanvas.tilesPerRow) * GameCanvas.tileWidth;
                    // A tile id is split into atlas column and row. For example, id 23 with 10
                    // tiles per row is column 3, row 2. The whole atlas is then shifted by (srcX,
                    // srcY) so that only that tile falls inside the clipped cell.
                    int srcY = (tileId / GameCanvas.tilesPerRow) * GameCanvas.tileHeight;
                    
                    // 设置裁剪区域
                    if (GameCanvas.controlProfile == 2) {
                        // For profile 2, the clip is built by intersecting the full screen with
                        // the cell. Other profiles set the cell directly. Both give the same
                        // rectangle for cells on screen.
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(col * GameCanvas.tileWidth, yOffset, GameCanvas.tileWidth, span);
                    } else {
                        graphics.setClip(col * GameCanvas.tileWidth, yOffset, GameCanvas.tileWidth, span);
                    }
                    
                    // 绘制瓦片
                    graphics.drawImage(tileImage, col * GameCanvas.tileWidth - srcX, tileRow * GameCanvas.tileHeight - srcY, 0);
                }
                
                // 更新处理进度
                drawn += span;
                // Advances by the strip that was just painted. Once past row 159, the ring wraps
                // to row 0 and the previous screen segment (layerRow - 1) supplies the rows.
                yOffset += span;
                
                // 缓冲区回绕，移到上一段
                if (yOffset >= 160) {
                    yOffset -= 160;
                    layerRow--;
                    scrollOffset = span;
                }
            }
        }
        // 第10关第3段：左右镜像绘制背景
        else if (GameCanvas.screenIndex == 3 && GameCanvas.level == 10) {
            // Level 10, screen 3: clipY is the top row of the fresh strip. images[1] is drawn
            // twice, limited by the clip to the left and right 80-px halves of that strip.
            int clipY = 160 - GameCanvas.scrollPos / 8;
            int clipH = GameCanvas.scrollDelta;
            
            Graphics graphics = GameCanvas.mapBuffer.getGraphics();
            // The Nokia DirectGraphics wrapper is needed here only for its flip transform.
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            
            // 左半部分（水平翻转）
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, clipY, 80, clipH);
            // 8192 is DirectGraphics.FLIP_HORIZONTAL, so the left half shows the mirror image of
            // what the right half shows.
            directGraphics.drawImage(GameCanvas.images[1], 0, 0, 0, 8192);
            
            // 右半部分
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(80, clipY, 80, clipH);
            directGraphics.drawImage(GameCanvas.images[1], 0, 0, 0, 0);
        }
    }
    
    // 计算文本像素宽度
    static int measureText(String text) {
        // Adds up per-character widths from charWidths, indexed by character code minus 32.
        // Characters outside the table add nothing. For example, " !" measures 4 + 5 = 9 px. Every
        // centering and right-alignment on these screens depends on this value.
        int length = text.length();
        int width = 0;
        
        // 遍历字符串中的每个字符
        for (int i = 0; i < length; i++) {
            // 获取字符在宽度表中的索引
            int charIndex = text.charAt(i) - 32;
            
            // 确保索引有效
            if (charIndex >= 0 && charIndex < charWidths.length) {
                width += charWidths[charIndex];
            }
        }
        
        return width;
    }
    
    // 绘制选项菜单
    public static void drawOptionsMenu(Graphics graphics) {
        // 绘制背景
        drawBackground(graphics);
        
        // 绘制菜单标题
        GameCanvas.drawSprite(graphics, 64, 64, 11, 285, 0, 47, 13);
        
        // Paints the whole options page, usually into backBuffer. The auto-fire label sits at y 39
        // with its on and off words at y 68. The highlighted image 44 marks the pending value in
        // optionAutoFire, not the live setting.
        GameCanvas.drawSprite(graphics, 43, 21, 39, 235, 0, 46, 13);
        if (optionAutoFire) {
            GameCanvas.drawSprite(graphics, 44, 20, 68, 203, 0, 14, 13);
            GameCanvas.drawSprite(graphics, 43, 59, 68, 217, 0, 18, 13);
        } else {
            GameCanvas.drawSprite(graphics, 43, 20, 68, 203, 0, 14, 13);
            GameCanvas.drawSprite(graphics, 44, 59, 68, 217, 0, 18, 13);
        }
        
        // The sound row places its label and both toggle words on y 125, with "on" at x 88 and
        // "off" at x 127. Highlighting follows !optionSoundOff.
        GameCanvas.drawSprite(graphics, 43, 21, 125, 507, 0, 32, 13);
        if (!optionSoundOff) {
            GameCanvas.drawSprite(graphics, 44, 88, 125, 203, 0, 14, 13);
            GameCanvas.drawSprite(graphics, 43, 127, 125, 217, 0, 18, 13);
        } else {
            GameCanvas.drawSprite(graphics, 43, 88, 125, 203, 0, 14, 13);
            GameCanvas.drawSprite(graphics, 44, 127, 125, 217, 0, 18, 13);
        }
        
        // 绘制图标
        GameCanvas.drawSprite(graphics, 7, 85, 146, 0, 0, 20, 14);
        // The two image-7 icons are fixed decoration beside the sound toggles. They do not depend
        // on any state.
        GameCanvas.drawSprite(graphics, 7, 124, 143, 0, 14, 20, 18);
        
        // 底部两个按钮，选中时高亮
        if (menuIndex == 0) {
            // Save button, the 70-px atlas slice at 281, shown highlighted when menuIndex is 0.
            // The back button below uses the slice at 351 and is highlighted when menuIndex is 1.
            GameCanvas.drawSprite(graphics, 44, 21, 183, 281, 0, 70, 13);
        } else {
            GameCanvas.drawSprite(graphics, 43, 21, 183, 281, 0, 70, 13);
        }
        
        if (menuIndex == 1) {
            GameCanvas.drawSprite(graphics, 44, 117, 183, 351, 0, 36, 13);
        } else {
            GameCanvas.drawSprite(graphics, 43, 117, 183, 351, 0, 36, 13);
        }
        
        // 绘制选择指示
        int cursorX = 0, cursorY = 0;
        
        // Each cursor spot is 9 px left of its item. For example, index 4 gives (11,68), just
        // before the "on" word at x 20, and index 2 gives (79,125), before the sound "on" word at
        // x 88.
        switch (menuIndex) {
            case 0:
                cursorX = 12;
                cursorY = 183;
                break;
            case 1:
                cursorX = 108;
                cursorY = 183;
                break;
            case 2:
                cursorX = 79;
                cursorY = 125;
                break;
            case 3:
                cursorX = 118;
                cursorY = 125;
                break;
            case 4:
                cursorX = 11;
                cursorY = 68;
                break;
            case 5:
                cursorX = 50;
                cursorY = 68;
                break;
        }
        
        // 绘制选择指示箭头
        GameCanvas.drawSprite(graphics, 13, cursorX, cursorY, 7, 0, 7, 11);
    }
    
    // the control screen: the phone models and the high-score reset
    public static void drawControlMenu(Graphics graphics) {
        // Each entry is the image index for one row: 50 is normal and 49 is selected. Because
        // menuIndex indexes this six-entry array, it must stay within 0 to 5.
        byte[] optionStates = {50, 50, 50, 50, 50, 50};
        
        drawBackground(graphics);
        optionStates[menuIndex] = 49;
        
        // Title slice from the atlas at x 468, 82 px wide.
        GameCanvas.drawSprite(graphics, 64, 47, 11, 468, 0, 82, 13);
        
        // 绘制各选项，选中项使用高亮图像
        GameCanvas.drawSprite(graphics, optionStates[0], 73, 35, 0, 0, 29, 11);
        // Rows are 25 px apart and read adjacent slices of one atlas strip. Rows 0 to 3 start at x
        // 73, row 4 at 68, and row 5, which is 101 px wide, at 37.
        GameCanvas.drawSprite(graphics, optionStates[1], 73, 60, 29, 0, 30, 11);
        GameCanvas.drawSprite(graphics, optionStates[2], 73, 85, 59, 0, 30, 11);
        GameCanvas.drawSprite(graphics, optionStates[3], 73, 110, 89, 0, 29, 11);
        GameCanvas.drawSprite(graphics, optionStates[4], 68, 135, 118, 0, 40, 11);
        GameCanvas.drawSprite(graphics, optionStates[5], 37, 160, 158, 0, 101, 11);
        
        int cursorX = 0, cursorY = 0;
        
        // Cursor spots stay 9 px left of each row's start, matching the row offsets above.
        switch (menuIndex) {
            case 0:
                cursorX = 64;
                cursorY = 35;
                break;
            case 1:
                cursorX = 64;
                cursorY = 60;
                break;
            case 2:
                cursorX = 64;
                cursorY = 85;
                break;
            case 3:
                cursorX = 64;
                cursorY = 110;
                break;
            case 4:
                cursorX = 59;
                cursorY = 135;
                break;
            case 5:
                cursorX = 28;
                cursorY = 160;
                break;
        }
        
        GameCanvas.drawSprite(graphics, 13, cursorX, cursorY, 7, 0, 7, 11);
    }
    
    // 绘制背景墙纸
    public static void drawBackground(Graphics graphics) {
        // Resets the clip to the full screen so that a clip left by earlier drawing cannot cut the
        // wallpaper.
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        
        // 572 = 22 columns times 26 rows of 8-px tiles, which covers 176x208. Column is i % 22 and
        // row is i / 22, so i = 23 lands at (8,8). The byte from tileIndices chooses which 8-px
        // slice of image 29 to draw there.
        for (int i = 0; i < 572; i++) {
            GameCanvas.drawSprite(graphics, 29, i % 22 * 8, i / 22 * 8, 8 * tileIndices[i], 0, 8, 8);
        }
    }
    
    // 主绘制函数，处理所有游戏画面的绘制
    public static void paintScreen(Graphics graphics) {
        // 防止重入
        if (GameCanvas.painting) {
            // Guards against re-entry: a frame that arrives while another is drawing is dropped.
            // The flag is cleared at the end and on the early returns after a game update.
            return;
        }
        GameCanvas.painting = true;
        
        // 处理按键输入
        GameCanvas.updateKeys();
        
        // 请求暂停时先画到后备缓冲
        Graphics target = graphics;
		
        // While a pause is requested, the frame is drawn into backBuffer and not onto the screen.
        // The paused state later copies that buffer as its frozen background.
        if (GameCanvas.pauseRequest > 0) {
            target = backBuffer.getGraphics();
        }
        
        // 根据游戏状态绘制不同画面
        switch (GameCanvas.gameState) {
            case 0:  // 启动画面
                // The splash screen runs for a single frame. It loads the more-games flag and the
                // images needed next, draws the logo on white, then switches to the load screen
                // (state 8) with a fresh timestamp.
                loadMoreGamesFlag();
                GameCanvas.loadImage(30, 0);
                GameCanvas.loadImage(42, 0);
                GameCanvas.loadImage(37, 0);
                GameCanvas.loadImage(0, 2);
                
                // 白底上绘制标志
                target.setColor(255, 255, 255);
                target.setClip(0, 0, 176, 208);
                target.clipRect(0, 0, 176, 208);
                target.fillRect(0, 0, 176, 208);
                // The 176x31 logo is placed at y 88, near the vertical middle of the 208-px
                // screen.
                GameCanvas.drawSprite(target, 30, 0, 88, 0, 0, 176, 31);
                
                // 设置下一状态
                GameCanvas.gameState = 8;
                stateStartTime = System.currentTimeMillis();
                debugValue = 100;
                break;
                
            case 1:  // 游戏中
                // 更新状态栏
                if (GameCanvas.hudDirty || GameCanvas.shownScore != GameCanvas.score) {
                    // The HUD is only redrawn when it is flagged dirty or the score has changed,
                    // using the same layout and five-digit score format as drawPauseMenu.
                    GameCanvas.shownScore = GameCanvas.score;
                    
                    // 转换为5位数字字符串
                    String scoreText = "";
                    int scoreValue = GameCanvas.score;
                    
                    for (int i = 0; i < 5; i++) {
                        scoreText = (scoreValue % 10) + scoreText;
                        scoreValue /= 10;
                    }
                    
                    // 状态栏边框
                    GameCanvas.drawSprite(target, 35, 0, 0, 0, 0, 176, 24);
                    GameCanvas.drawSprite(target, 35, 0, 184, 0, 24, 176, 24);
                    GameCanvas.drawSprite(target, 36, 0, 24, 0, 0, 8, 160);
                    GameCanvas.drawSprite(target, 36, 168, 24, 8, 0, 8, 160);
                    
                    GameCanvas.drawSprite(target, 47, 7, 188, 0, GameCanvas.ship * 54 / 3, 66, 18);  // 玩家头像
                    GameCanvas.drawText(target, scoreText, 28, 9, 0);          // 显示分数数字
                    
                    int maxBombs = GameCanvas.bombs;
                    if (GameCanvas.bombs > 4) {
                        maxBombs = 4;  // 最多显示4个图标
                    }
                    
                    for (int k = 0; k < maxBombs; k++) {
                        GameCanvas.drawSprite(target, 45, 157 - k * 12, 8, 0, 0, 12, 9);
                    }
                    
                    int maxLives = GameCanvas.lives;
                    if (GameCanvas.lives > 4) {
                        maxLives = 4;  // 最多显示4个图标
                    }
                    
                    for (int k = 0; k < maxLives; k++) {
                        GameCanvas.drawSprite(target, 46, 155 - k * 10, 192, 0, 0, 10, 9);
                    }
                    
                    GameCanvas.drawSprite(target, 0, 10, 9, 0, 0, 12, 8);
                    
                    // 重置状态栏更新标志
                    GameCanvas.hudDirty = false;
                }
                
                // frameCounter % 16 equal to 0 or 8 means every eighth frame, for example frames
                // 8, 16 and 24, so the HUD is also refreshed at least that often.
                frameCounter++;
                if (frameCounter % 16 == 0 || frameCounter % 16 == 8) {
                    GameCanvas.hudDirty = true;  // 每8帧强制刷新一次
                }
                
                // 设置游戏区域裁剪
                if (GameCanvas.controlProfile == 2) {
                    // Restricts the drawing that follows to the 160x160 play field.
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(GameCanvas.viewX, GameCanvas.viewY, 160, 160);
                } else {
                    target.setClip(GameCanvas.viewX, GameCanvas.viewY, 160, 160);
                }
                
                // 更新游戏状态
                if (GameCanvas.gameState != 6 && GameCanvas.pauseMenu == 0) {
                    // While bombTimer is positive and even, the game updates twice per painted
                    // frame. A bombTimer of 6 gives two updates, while 5 gives one.
                    int updateCount = 1;
                    
                    // 震动等级为偶数时每帧更新两次
                    if (GameCanvas.bombTimer > 0) {
                        if (GameCanvas.bombTimer % 2 == 0) {
                            updateCount = 2;
                        }
                    }
                    
                    try {
                        // The loop ends early after any update that changes gameState or raises
                        // stateChanged. Drawing is then skipped for this frame, so a screen change
                        // is never drawn over a half-updated field.
                        int startState = GameCanvas.gameState;
                        
                        for (int i = 0; i < updateCount; i++) {
                            GameCanvas.updateGame();
                            
                            // The stage-end screen has been set. Returning here skips the map
                            // update and all drawing of this frame.
                            if (GameCanvas.menuScreen == 6 && GameCanvas.gameState == 5) {
                                GameCanvas.painting = false;
                                return;
                            }
                            
                            // Runs after every update step, so rows scrolled in by both updates of
                            // a doubled frame get painted.
                            updateMapBuffer();  // 更新地图滚动
                            
                            // 如果游戏状态改变，返回
                            if (startState != GameCanvas.gameState || GameCanvas.stateChanged) {
                                GameCanvas.painting = false;
                                return;
                            }
                        }
                    } catch (Exception ex) {
                        // An exception from an update is printed, and drawing still goes on with
                        // the current state.
                        ex.printStackTrace();
                    }
                }
                
                try {
                    // 绘制地图背景
                    if (GameCanvas.bombTimer > 0) {
                        // 震动效果
                        int shakeBase = 160 - GameCanvas.scrollPos / 8 % 160;
                        // The starting entry in the table moves with bombTimer, so the pattern
                        // changes from frame to frame.
                        int shakeIndex = GameCanvas.bombTimer / 2;
                        
                        // 每两行按不同偏移绘制
                        for (int line = 0; line < 160; line += 2) {
                            int lineY;
                            if (line < 160 - shakeBase) {
                                lineY = GameCanvas.viewY - shakeBase;
                            } else {
                                lineY = GameCanvas.viewY - shakeBase + 160;
                            }
                            
                            // 获取震动偏移
                            shakeIndex = (shakeIndex + 1) % GameCanvas.shakeTable.length;
                            // The shift scales with the timer and shrinks as it runs out. A table
                            // value of 3 gives 6 px at bombTimer 30 and 1 px at bombTimer 5.
                            int shakeShift = GameCanvas.shakeTable[shakeIndex] * GameCanvas.bombTimer / 15;
                            
                            if (GameCanvas.controlProfile == 2) {
                                target.setClip(0, 0, 176, 208);
                                target.clipRect(GameCanvas.viewX, line + GameCanvas.viewY, 160, 2);
                            } else {
                                target.setClip(GameCanvas.viewX, line + GameCanvas.viewY, 160, 2);
                            }
                            // Draws the shifted band. Its clip keeps the band to its own two rows.
                            target.drawImage(GameCanvas.mapBuffer, GameCanvas.viewX + shakeShift, lineY, 0);
                            
                            // 填补偏移后露出的部分
                            if (shakeShift > 0) {
                                // A shift to the right leaves a gap at the left edge, which is
                                // filled by drawing the buffer a further 160 px to the left so its
                                // right part wraps in. A shift to the left fills the right-edge
                                // gap the same way from 160 px to the right.
                                if (GameCanvas.controlProfile == 2) {
                                    target.setClip(0, 0, 176, 208);
                                    target.clipRect(GameCanvas.viewX, line + GameCanvas.viewY, shakeShift, 2);
                                } else {
                                    target.setClip(GameCanvas.viewX, line + GameCanvas.viewY, shakeShift, 2);
                                }
                                target.drawImage(GameCanvas.mapBuffer, GameCanvas.viewX + shakeShift - 160, lineY, 0);
                            } else {
                                if (GameCanvas.controlProfile == 2) {
                                    target.setClip(0, 0, 176, 208);
                                    target.clipRect(GameCanvas.viewX + shakeShift + 160, line + GameCanvas.viewY, -shakeShift, 2);
                                } else {
                                    target.setClip(GameCanvas.viewX + shakeShift + 160, line + GameCanvas.viewY, -shakeShift, 2);
                                }
                                target.drawImage(GameCanvas.mapBuffer, GameCanvas.viewX + shakeShift + 160, lineY, 0);
                            }
                        }
                    } else {
                        // 正常背景绘制
                        int bgOffset = 160 - GameCanvas.scrollPos / 8 % 160;
                        
                        // 缓冲区是环形的，分两部分绘制
                        target.drawImage(GameCanvas.mapBuffer, GameCanvas.viewX, GameCanvas.viewY - bgOffset, 0);
                        // The ring is shown as two stacked copies split at the seam. For example,
                        // scrollPos 800 gives bgOffset 60: buffer rows 60 to 159 appear at the top
                        // and rows 0 to 59 below them.
                        target.drawImage(GameCanvas.mapBuffer, GameCanvas.viewX, GameCanvas.viewY - bgOffset + 160, 0);
                    }
                    
                    // 绘制所有可见对象
                    for (int group = 0; group < 10; group++) {
                        int drawnInGroup = 0;
                        
                        // Groups are drawn in order 0 to 9, so later groups appear on top.
                        // layerCounts holds the live count per group, which lets the slot scan
                        // stop once that many non-null entries have been seen.
                        for (int slot = 0; slot < GameCanvas.layers[group].length && drawnInGroup < GameCanvas.layerCounts[group]; slot++) {
                            if (GameCanvas.layers[group][slot] != null) {
                                Enemy enemy = GameCanvas.layers[group][slot];
                                
                                // An imageIndex of -1 hides an object, but it still counts toward
                                // the group's live count.
                                if (enemy.imageIndex != -1) {
                                    // 绘制激光效果
                                    if (enemy.type == 50200 && enemy.kind == 2) {
                                        // 设置裁剪区域
                                        if (GameCanvas.controlProfile == 2) {
                                            target.setClip(0, 0, 176, 208);
                                            target.clipRect(GameCanvas.viewX, GameCanvas.viewY, 160, 160);
                                        } else {
                                            target.setClip(GameCanvas.viewX, GameCanvas.viewY, 160, 160);
                                        }
                                        
                                        // Aim phase of this enemy type: two red lines that run
                                        // from the enemy down to the bottom of the field. With
                                        // beamOffset 0 they sit at x ± 7, and they meet at x when
                                        // beamOffset reaches 7.
                                        if (enemy.beamOffset >= 0) {
                                            // 两条瞄准线
                                            target.setColor(255, 0, 0);
                                            int beamLeft = GameCanvas.viewX + enemy.x + (7 - enemy.beamOffset);
                                            target.drawLine(beamLeft, enemy.y + GameCanvas.viewY, beamLeft, GameCanvas.viewY + 160);
                                            int beamRight = GameCanvas.viewX + enemy.x + (enemy.beamOffset - 7);
                                            target.drawLine(beamRight, enemy.y + GameCanvas.viewY, beamRight, GameCanvas.viewY + 160);
                                        } else {
                                            // 渐变激光效果
                                            int beamHalf = enemy.beamOffset * 3 / 4;
                                            // Firing phase: 4-px red bars from beamHalf to
                                            // -beamHalf, darker toward the edges. For beamOffset
                                            // -8, beamHalf is -6, giving bars at -6, -2 and 2 with
                                            // red levels 180, 230 and 230.
                                            for (int bx = beamHalf; bx < -beamHalf; bx += 4) {
                                                target.setColor(255 - Math.abs(bx) * 200 / 16, 0, 0);
                                                target.fillRect(GameCanvas.viewX + bx + enemy.x, enemy.y + GameCanvas.viewY, 4, 
                                                    160 + GameCanvas.viewY - enemy.y);
                                            }
                                        }
                                    }
                                    
                                    // 获取对象图像
                                    Image enemyImage = GameCanvas.images[enemy.imageIndex];
                                    // The missing image index is written to debugText. The
                                    // drawImage below then throws on the null image, and the catch
                                    // switches to the error screen, which shows that text.
                                    if (enemyImage == null) {
                                        GameCanvas.debugText = "bitmap = " + enemy.imageIndex;
                                    }
                                    
                                    // 计算绘制位置
                                    int drawX = enemy.x - enemy.width / 2;
                                    // Converts the center position to a top-left corner and clips
                                    // to the part inside the 160x160 field. For example, drawY -6
                                    // with height 20 gives clipTop 0 and clipH 14.
                                    int drawY = enemy.y - enemy.height / 2;
                                    int clipTop, clipH;
                                    
                                    if (drawY < 0) {
                                        clipH = enemy.height + drawY;
                                        clipTop = 0;
                                    } else if (drawY + enemy.height > 160) {
                                        clipTop = drawY;
                                        clipH = 160 - drawY;
                                    } else {
                                        clipTop = drawY;
                                        clipH = enemy.height;
                                    }
                                    
                                    int clipLeft, clipW;
                                    if (drawX < 0) {
                                        clipW = enemy.width + drawX;
                                        clipLeft = 0;
                                    } else if (drawX + enemy.width > 160) {
                                        clipLeft = drawX;
                                        clipW = 160 - drawX;
                                    } else {
                                        clipLeft = drawX;
                                        clipW = enemy.width;
                                    }
                                    
                                    // 设置裁剪区域
                                    if (GameCanvas.controlProfile == 2) {
                                        target.setClip(0, 0, 176, 208);
                                        target.clipRect(clipLeft + GameCanvas.viewX, clipTop + GameCanvas.viewY, clipW, clipH);
                                    } else {
                                        // The sprite sheet is drawn shifted by the frame origin
                                        // (srcX, srcY), so the clip shows only this object's
                                        // frame.
                                        target.setClip(clipLeft + GameCanvas.viewX, clipTop + GameCanvas.viewY, clipW, clipH);
                                    }
                                    
                                    // 绘制对象图像
                                    target.drawImage(enemyImage, GameCanvas.viewX + drawX - enemy.srcX, 
                                        drawY - enemy.srcY + GameCanvas.viewY, 0);
                                }
                                
                                // Counted whether or not the object was drawn, so that it matches
                                // layerCounts.
                                drawnInGroup++;
                            }
                        }
                        
                        // 第8关后段：在第5组之后重绘地图顶部一块
                        if (GameCanvas.level == 8 && GameCanvas.eventIndex >= 55 && group == 5) {
                            // Level 8 from event 55 on: a 90x36 piece at the top of the map buffer
                            // is redrawn after group 5, so it covers groups 0 to 5 while groups 6
                            // to 9 are drawn over it.
                            GameCanvas.drawImagePart(target, GameCanvas.mapBuffer, GameCanvas.viewX + 35, GameCanvas.viewY, 35, 0, 90, 36);
                        }
                    }
                } catch (Exception ex) {
                    // 绘制出错时进入错误画面
                    GameCanvas.gameState = 3;
                }
                
                // 调试信息
                if (GameCanvas.debugToggle) {
                    // Debug overlay: prints each visible object's spawnId on both sides of it,
                    // clipped to the left 120x160 area.
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(0, 0, 120, 160);
                    
                    for (int group = 0; group < 10; group++) {
                        int drawnInGroup = 0;
                        
                        for (int slot = 0; slot < GameCanvas.layers[group].length && drawnInGroup < GameCanvas.layerCounts[group]; slot++) {
                            if (GameCanvas.layers[group][slot] != null) {
                                Enemy enemy = GameCanvas.layers[group][slot];
                                
                                if (enemy.imageIndex != -1 && enemy.spawnId != -1) {
                                    target.setColor(0, 0, 0);
                                    target.drawString("" + enemy.spawnId, 
                                        GameCanvas.viewX + enemy.x - enemy.width / 2 - 16, enemy.y + GameCanvas.viewY, 0);
                                    target.drawString("" + enemy.spawnId, 
                                        GameCanvas.viewX + enemy.x + enemy.width / 2, enemy.y + GameCanvas.viewY, 0);
                                }
                            }
                        }
                    }
                }
                
                // 绘制充能进度条
                if (GameCanvas.chargeLevel >= 6) {
                    // The charge bar appears from level 6 on. The level is shifted down by 6 and
                    // clamped to 0 to 13, then scaled to at most 18 px.
                    int chargeLevel = GameCanvas.clamp(GameCanvas.chargeLevel - 6, 0, 13);
                    
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(GameCanvas.viewX, GameCanvas.viewY, 160, 160);
                    target.setColor(0, 0, 0);
                    target.fillRect(GameCanvas.viewX + 3, GameCanvas.viewY + 160 - 10, 20, 5);
                    
                    target.setColor(0, 0, 0);
                    // For example, chargeLevel 19 gives 13 and then 13 * 18 / 13 = 18 px, which is
                    // nine 2-px segments, while chargeLevel 12 gives 6 and then 8 px.
                    int barW = chargeLevel * 18 / 13;
                    
                    for (int bx = 0; bx < barW; bx += 2) {
                        // Green falls from 255 to 0 over 18 px, so the segments turn from yellow
                        // to red. At bx 16, green is 255 - 226 = 29.
                        target.setColor(255, 255 - 255 * bx / 18, 0);
                        target.fillRect(GameCanvas.viewX + 4 + bx, GameCanvas.viewY + 160 - 9, 2, 3);
                    }
                }
                
                // 绘制能量束
                if (GameCanvas.beamTime > 0) {
                    // The fired beam is drawn for as long as beamTime stays positive, clipped to
                    // the field.
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(GameCanvas.viewX, GameCanvas.viewY, 160, 160);
                    
                    if (GameCanvas.player.y > 16) {
                        // 从中心向两侧渐变
                        int flashRadius = GameCanvas.beamWidth / 2;
                        // Draws one 1-px column per offset from -flashRadius to flashRadius.
                        // flashRadius has to lie in 1 to 9, because it divides the colour terms
                        // and fx + 9 indexes the 19-entry beamTaper. The center column is white
                        // (255,255,255), and the edge columns are (255,169,0).
                        for (int fx = -flashRadius; fx <= flashRadius; fx++) {
                            int abs = Math.abs(fx);
                            target.setColor(255, 255 - abs * 86 / flashRadius, 255 - abs * 255 / flashRadius);
                            // Each column reaches from the top of the field down to 16 px above
                            // the player, shortened by beamTaper, which is larger toward the
                            // edges. The beam's lower end is therefore rounded.
                            target.fillRect(GameCanvas.viewX + GameCanvas.player.x + fx, GameCanvas.viewY, 1, GameCanvas.player.y - 16 - beamTaper[fx + 9]);
                        }
                    }
                    
                    // 渐弱效果
                    GameCanvas.beamTime -= 4;
                    // Fades over several frames, 4 units per frame, and never goes below 0.
                    if (GameCanvas.beamTime < 0) {
                        GameCanvas.beamTime = 0;
                    }
                } else if (GameCanvas.chargeLevel > 0) {
                    // 充能时机头的闪光动画
                    int beamW = 16;
                    int beamH = 16;
                    // Charging flash above the ship: a 16x16 frame placed player.width above the
                    // ship's center.
                    int beamY = GameCanvas.player.y - GameCanvas.player.width;
                    
                    // Trims the frame at the top edge. With player.y 10 and width 16, beamY is -6,
                    // so beamH becomes 10 and beamY becomes 0.
                    if (beamY < 0) {
                        beamH += beamY;
                        beamY = 0;
                    }
                    
                    // Picks frame 3 - chargeLevel % 4, so the four frames cycle as the charge
                    // grows. chargeLevel 5 picks frame 2, at srcX 32.
                    GameCanvas.drawSprite(target, 25, GameCanvas.viewX + GameCanvas.player.x - beamW / 2, beamY + GameCanvas.viewY, (3 - GameCanvas.chargeLevel % 4) * beamW, 0, beamW, beamH);
                }
                
                // 绘制调试信息
                if (GameCanvas.debugToggle) {
                    // Shows frame time and debugValue in red at the left, over the whole screen.
                    target.setColor(255, 0, 0);
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(0, 0, 176, 208);
                    target.drawString("" + GameCanvas.frameTime, 20, 50, 0);
                    target.drawString("" + debugValue, 20, 65, 0);
                }
                
                // 关卡简报
                if (GameCanvas.inSection) {
                    // 计算每两行的显示时间
                    int lineCount = (briefingLines[GameCanvas.level].length + 1) / 2;
                    // Lines are shown two at a time, so lineCount is the number of pairs, and the
                    // section length is split evenly among them. Level 3 has 5 lines, so 3 pairs,
                    // and a sectionLength of 300 gives a step of 100. A level with an empty list
                    // gives lineCount 0, so a briefing section needs a non-empty list.
                    int dialogStep = GameCanvas.sectionLength / lineCount;
                    
                    // A new pair is rendered only while the timer is not negative and lines
                    // remain. Paying one step each time spaces the pairs along the scroll.
                    if (GameCanvas.briefingTimer >= 0 && GameCanvas.briefingLine < briefingLines[GameCanvas.level].length) {
                        GameCanvas.briefingTimer -= dialogStep;
                        
                        // 绘制简报内容到缓冲区
                        Graphics dialogGraphics = GameCanvas.briefingImage.getGraphics();
                        dialogGraphics.setColor(0, 0, 0);
                        dialogGraphics.setClip(0, 0, 176, 208);
                        dialogGraphics.clipRect(0, 0, GameCanvas.briefingImage.getWidth(), GameCanvas.briefingImage.getHeight());
                        // Clears the whole briefing image to black before drawing the new portrait
                        // and text.
                        dialogGraphics.fillRect(0, 0, GameCanvas.briefingImage.getWidth(), GameCanvas.briefingImage.getHeight());
                        
                        // 绘制说话人头像
                        GameCanvas.drawSprite(dialogGraphics, 47, 5, 2, 0, 18 * portraitFrame, 26, 18);
                        
                        // 每次显示两行
                        GameCanvas.drawText(dialogGraphics, briefingLines[GameCanvas.level][GameCanvas.briefingLine], 35, 0, 1);
                        if (GameCanvas.briefingLine + 1 < briefingLines[GameCanvas.level].length) {
                            GameCanvas.drawText(dialogGraphics, briefingLines[GameCanvas.level][GameCanvas.briefingLine + 1], 35, 12, 1);
                        }
                        
                        // Moves on by a pair. An odd last line is drawn alone because of the bound
                        // check above.
                        GameCanvas.briefingLine += 2;
                    }
                    
                    // 绘制简报框
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(GameCanvas.viewX, GameCanvas.viewY, 160, 160);
                    // The box is drawn again on every frame, 40 px below the top of the field,
                    // even on frames where its contents did not change.
                    GameCanvas.drawImagePart(target, GameCanvas.briefingImage, GameCanvas.viewX, GameCanvas.viewY + 40, 0, 0, 160, 160);
					
                    // The timer refills with scrolled pixels, so the next pair appears after
                    // dialogStep more pixels of scroll.
                    GameCanvas.briefingTimer += GameCanvas.scrollDelta;
                }
                
                // 关卡编号显示
                if (GameCanvas.inSubSection) {
                    // Stage panel: column 0 of stageInfo is the stage digit, and column 1 is 0, 1
                    // or 2 for no suffix, A or B. A suffix widens the panel by 14 px.
                    int levelFlag = GameCanvas.stageInfo[GameCanvas.level][1];
                    int panelW = 53;
                    
                    if (levelFlag != 0) {
                        panelW += 14;
                    }
                    
                    // For example, a flag of 1 gives panelW 67 and panelX 46: the word at 46, the
                    // digit at 90, the suffix at 99. With no suffix the panel starts at 53.
                    int panelX = (160 - panelW) / 2;
                    int panelY = GameCanvas.viewY + 80;
                    
                    GameCanvas.drawSprite(target, 64, GameCanvas.viewX + 44, panelY - 16, 214, 0, 71, 13);
                    GameCanvas.drawSprite(target, 64, GameCanvas.viewX + panelX, panelY, 83, 0, 35, 13);
                    panelX += 44;
                    // Digit glyphs are 9 px wide and start with 1 at atlas x 0, so digit 3 reads
                    // from x 18.
                    GameCanvas.drawSprite(target, 64, GameCanvas.viewX + panelX, panelY, 9 * (GameCanvas.stageInfo[GameCanvas.level][0] - 1), 0, 9, 13);
                    panelX += 9;
                    
                    // 关卡后缀 A / B
                    if (levelFlag != 0) {
                        // Flag 1 draws the 14-px A glyph, and any other non-zero flag draws the
                        // 15-px B glyph.
                        if (levelFlag == 1) {
                            GameCanvas.drawSprite(target, 64, GameCanvas.viewX + panelX, panelY, 54, 0, 14, 13);
                        } else {
                            GameCanvas.drawSprite(target, 64, GameCanvas.viewX + panelX, panelY, 68, 0, 15, 13);
                        }
                    }
                }
                
                // 处理暂停请求
                if (GameCanvas.pauseRequest == 1) {
                    // Two-step handshake: a request of 2 becomes 1, and on the next frame 1
                    // switches to the paused state. Both frames were drawn into backBuffer, which
                    // leaves it holding a complete game frame.
                    GameCanvas.gameState = 6;
                    GameCanvas.pauseRequest = 0;
                } else if (GameCanvas.pauseRequest == 2) {
                    GameCanvas.pauseRequest = 1;
                }
                
                // Corner icon, 10 px wide here. When the pause menu is open it is redrawn 9 px
                // wide over the menu.
                GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                
                // 绘制暂停菜单
                if (GameCanvas.pauseMenu > 0) {
                    drawPauseMenu(target);
                    GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 9, 6);
                }
                break;
                
            case 3:  // 错误画面
                // Error screen: a white page with debugText and errorMessage at the top of the
                // field, when they are set.
                target.setClip(0, 0, 176, 208);
                target.clipRect(0, 0, 176, 208);
                target.setColor(255, 255, 255);
                target.fillRect(0, 0, 176, 208);
                target.setColor(0, 0, 0);
                
                // 绘制调试文本
                if (GameCanvas.debugText != null) {
                    target.drawString(GameCanvas.debugText, 0, GameCanvas.viewY, 0);
                }
                if (GameCanvas.errorMessage != null) {
                    target.drawString(GameCanvas.errorMessage, 0, GameCanvas.viewY + 20, 0);
                }
                break;
                
            case 5:  // 菜单画面
                switch (GameCanvas.menuScreen) {
                    case 0:  // 主菜单
                        // Cleared on every main-menu frame, which is what makes the next start a
                        // new game.
                        initialized = false;
                        
                        // 声音对话框
                        if (!soundDialogDone) {
                            // Start-up sound question, shown on the wallpaper. "Yes" is
                            // left-aligned at x 3, and "No" is right-aligned 4 px from the right
                            // edge at 172 minus its width.
                            target.setColor(0, 0, 0);
                            target.setClip(0, 0, 176, 208);
                            target.fillRect(0, 0, 176, 208);
                            
                            // 绘制背景
                            drawBackground(target);
                            
                            // 绘制对话框
                            int soundX = (176 - measureText(dialogTexts[0])) / 2;
                            GameCanvas.drawText(target, dialogTexts[0], soundX, 94, 1);
                            GameCanvas.drawText(target, dialogTexts[1], 3, 194, 1);
                            int noX = 172 - measureText(dialogTexts[2]);
                            GameCanvas.drawText(target, dialogTexts[2], noX, 194, 1);
                            
                            // 处理按键，未按键时不绘制菜单
                            if ((GameCanvas.keysPressed & 32) != 0) {
                                // Key bit 32 answers No and turns sound off. Bit 16 answers Yes
                                // and plays a sound. Without either, the break skips the rest of
                                // the main menu, so the dialog stays up.
                                soundDialogDone = true;
                                GameCanvas.soundOff = true;
                            } else if ((GameCanvas.keysPressed & 16) != 0) {
                                soundDialogDone = true;
                                GameCanvas.soundOff = false;
                                GameCanvas.playSound(9);  // 播放声音
                            } else {
                                break;
                            }
                            // the key that answered does not open a menu entry
                            transitionTimer = 3;
                        }
                        
                        // 退出游戏对话框
                        if (!quitGameDone) {
                            // Same layout for "Quit game?". Bit 32 closes the dialog, and bit 16
                            // moves to gameState 2.
                            target.setColor(0, 0, 0);
                            target.setClip(0, 0, 176, 208);
                            target.fillRect(0, 0, 176, 208);
                            
                            // 绘制背景
                            drawBackground(target);
                            
                            // 绘制对话框
                            int quitX = (176 - measureText(dialogTexts[3])) / 2;
                            GameCanvas.drawText(target, dialogTexts[3], quitX, 94, 1);
                            GameCanvas.drawText(target, dialogTexts[1], 3, 194, 1);
                            int noX = 172 - measureText(dialogTexts[2]);
                            GameCanvas.drawText(target, dialogTexts[2], noX, 194, 1);
                            
                            // 处理按键，未按键时不绘制菜单
                            if ((GameCanvas.keysPressed & 32) != 0) {
                                quitGameDone = true;
                            } else if ((GameCanvas.keysPressed & 16) != 0) {
                                quitGameDone = true;
                                GameCanvas.gameState = 2;  // 退出游戏
                            } else {
                                // While this dialog is unanswered, the menu under it is neither
                                // drawn nor read.
                                break;
                            }
                        }
                        
                        int titleY = 170;  // 菜单项Y坐标
                        // The left arrow sits at x 43, and the right arrow mirrors it at 176 - 43
                        // - 7 = 126.
                        int arrowX = 43;   // 左箭头X坐标
                        
                        // 更多游戏项较宽，箭头外移
                        if (GameCanvas.menuSelection == 7) {
                            // Item 7 is wider, so both arrows move 20 px outward.
                            arrowX -= 20;
                        }
                        
                        // 标题图像和左右箭头
                        GameCanvas.drawSprite(target, 37, 0, 0, 0, 0, 176, 208);
                        GameCanvas.drawSprite(target, 13, arrowX - GameCanvas.arrowPhase / 2, titleY, 0, 0, 7, 11);
                        GameCanvas.drawSprite(target, 13, 176 - arrowX - 7 + GameCanvas.arrowPhase / 2, titleY, 7, 0, 7, 11);
                        
                        // arrowPhase cycles from 0 to 10, pushing each arrow outward by 0 to 5 px
                        // for a pulsing effect.
                        GameCanvas.arrowPhase++;
                        if (GameCanvas.arrowPhase > 10) {
                            GameCanvas.arrowPhase = 0;
                        }
                        
                        // 切换菜单项后的过渡图像
                        if (GameCanvas.menuBlink > 0) {
                            // For 4 frames after any move, a fixed 50-px image replaces the item
                            // word.
                            GameCanvas.drawSprite(target, 16, 63, titleY, 0, 0, 50, 12);
                            GameCanvas.menuBlink--;
                        } else {
                            int itemW = 0;
                            int itemX = 0;
                            
                            // 菜单项文字在图集中的位置
                            switch (GameCanvas.menuSelection) {
                                case 0:
                                    itemX = 387;
                                    itemW = 33;
                                    break;
                                case 1:
                                    itemX = 38;
                                    itemW = 42;
                                    break;
                                case 2:
                                    itemX = 632;
                                    itemW = 37;
                                    break;
                                case 3:
                                    itemX = 582;
                                    itemW = 50;
                                    break;
                                case 4:
                                    itemX = 420;
                                    itemW = 46;
                                    break;
                                case 5:
                                    itemX = 466;
                                    itemW = 41;
                                    break;
                                case 6:
                                    itemX = 151;
                                    itemW = 52;
                                    break;
                            }
                            
                            // 更多游戏项
                            if (GameCanvas.menuSelection == 7) {
                                // Item 7 uses images loaded from the jar on first use. A missing
                                // file prints a stack trace and leaves the slot blank for that
                                // frame.
                                try {
                                    if (moreGamesImage == null) {
                                        moreGamesImage = Image.createImage("/get_moregames.png");
                                    }
                                    
                                    // blinkFrame cycles from 0 to 119, and the badge shows when
                                    // blinkFrame % 12 < 8, which is 8 of every 12 frames.
                                    blinkFrame++;
                                    if (blinkFrame >= 120) {
                                        blinkFrame = 0;
                                    }
                                    
                                    // 未查看过时闪烁显示"新"标记
                                    if (!moreGamesShown && blinkFrame % 12 < 8) {
                                        // Loaded the first time it is needed and kept afterwards.
                                        if (newBadgeImage == null) {
                                            newBadgeImage = Image.createImage("/new.png");
                                        }
                                        
                                        // Only the top 11 px of the badge are drawn, centered and
                                        // 6 px above the item row.
                                        GameCanvas.drawImagePart(target, newBadgeImage, 
                                            (176 - newBadgeImage.getWidth()) / 2, 
                                            titleY - newBadgeImage.getHeight() - 6, 
                                            0, 0, newBadgeImage.getWidth(), 11);
                                    }
                                    
                                    // 绘制菜单项
                                    GameCanvas.drawImagePart(target, moreGamesImage, 
                                        (176 - moreGamesImage.getWidth()) / 2, 
                                        titleY, 
                                        0, 0, moreGamesImage.getWidth(), 11);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                // 居中显示其他菜单项
                                GameCanvas.drawSprite(target, 43, (176 - itemW) / 2, titleY, itemX, 0, itemW, 11);
                            }
                        }
                        
                        // 处理按键
                        if (transitionTimer <= 0) {
                            // Right moves forward. Item 7 sits between 3 and 4 (3 → 7 → 4), and
                            // the other indices wrap to 0 after menuItemCount - 2.
                            if ((GameCanvas.keysPressed & GameCanvas.rightKeys[GameCanvas.keyLayout]) != 0L) {  // 下一项
                                GameCanvas.menuBlink = 4;
                                
                                // 更多游戏项排在第3项和第4项之间
                                if (GameCanvas.menuSelection == 3) {
                                    GameCanvas.menuSelection = 7;
                                } else if (GameCanvas.menuSelection == 7) {
                                    GameCanvas.menuSelection = 4;
                                } else {
                                    GameCanvas.menuSelection++;
                                    // The regular indices are therefore 0 to menuItemCount - 2,
                                    // and index 7 is only entered through the jump from 3 or 4.
                                    if (GameCanvas.menuSelection == GameCanvas.menuItemCount - 1) {
                                        GameCanvas.menuSelection = 0;
                                    }
                                }
                            }
                            else if ((GameCanvas.keysPressed & GameCanvas.leftKeys[GameCanvas.keyLayout]) != 0L) {  // 上一项
                                GameCanvas.menuBlink = 4;
                                
                                // Left mirrors right: 4 → 7 → 3, and stepping below 0 wraps to
                                // menuItemCount - 2.
                                if (GameCanvas.menuSelection == 4) {
                                    GameCanvas.menuSelection = 7;
                                } else if (GameCanvas.menuSelection == 7) {
                                    GameCanvas.menuSelection = 3;
                                } else {
                                    GameCanvas.menuSelection--;
                                    if (GameCanvas.menuSelection < 0) {
                                        GameCanvas.menuSelection = GameCanvas.menuItemCount - 1 - 1;
                                    }
                                }
                            }
                            // 选择
                            else if (GameCanvas.keysPressed != 0L) {
                                // 进入选中项对应的画面
                                GameCanvas.menuScreen = GameCanvas.MENU_ITEMS[GameCanvas.menuSelection];
                                // MENU_ITEMS maps the selection to a screen number. The blink is
                                // cancelled, and menuSelection is reset to 0 for every target
                                // except screen 1, which gets 1.
                                GameCanvas.menuBlink = 0;
                                GameCanvas.menuSelection = 0;
                                
                                // Each branch below prepares the state that the target screen
                                // reads on its first frame.
                                if (GameCanvas.menuScreen == 1) {
                                    GameCanvas.menuSelection = 1;
                                } else if (GameCanvas.menuScreen == 4) {
                                    // 最高分
                                    animCounter = 0;
                                    // Entering the scoreboard from the menu highlights no slot,
                                    // and animCounter 0 makes it repaint backBuffer and slide in.
                                    highlightIndex = -1;  // 不高亮
                                } else if (GameCanvas.menuScreen == 11) {
                                    // The control screen starts with the cursor on the current
                                    // profile, and sceneTick 0 makes it repaint its cached page.
                                    menuIndex = GameCanvas.controlProfile;
                                    sceneTick = 0;
                                } else if (GameCanvas.menuScreen == 2) {
                                    // 选项设置
                                    sceneTick = 0;
                                    // The options screen edits copies of the live settings, so
                                    // leaving by the back button changes nothing.
                                    optionSoundOff = GameCanvas.soundOff;
                                    optionAutoFire = GameCanvas.autoFire;
                                    menuIndex = 0;
                                } else if (GameCanvas.menuScreen == -1) {
                                    // 退出游戏
                                    quitGameDone = false;
                                    // A target of -1 means quit: the menu stays on screen 0 and
                                    // shows the quit dialog, and the timer keeps this key from
                                    // answering it.
                                    GameCanvas.menuScreen = 0;
                                    transitionTimer = 3;
                                } else if (GameCanvas.menuScreen == 3) {
                                    // 关于/制作人员
                                    creditsScroll = 0;
                                } else if (GameCanvas.menuScreen == 12) {
                                    // 更多游戏
                                    GameCanvas.menuSelection = 7;
                                    
                                    // 首次查看后不再显示"新"标记
                                    if (!moreGamesShown) {
                                        // The flag is saved only on the first visit, so the badge
                                        // stays hidden in later runs.
                                        moreGamesShown = true;
                                        saveMoreGamesFlag();
                                    }
                                    
                                    // 加载图像
                                    try {
                                        // If any file is missing, the error is printed and the
                                        // screen still opens, with the remaining images left null.
                                        logoImage = Image.createImage("/logo.png");
                                        blue4Image = Image.createImage("/4blue.png");
                                        red4Image = Image.createImage("/4red.png");
                                        blue6Image = Image.createImage("/6blue.png");
                                        red6Image = Image.createImage("/6red.png");
                                        igpImage = Image.createImage("/IGP0.png");
                                        moreGamesMenuImage = Image.createImage("/mg_menu.png");
                                    } catch (Exception ex) {
                                        System.out.println("Load Error: image file not found");
                                    }
                                    
                                    // Fresh arrays on every entry, filled from application
                                    // properties.
                                    urlEnabled = new boolean[4];
                                    urls = new String[4];
                                    
                                    // 从应用程序属性加载URL
                                    urls[0] = GloftSSE1.instance.getAppProperty("URL-ASP2");
                                    urls[1] = GloftSSE1.instance.getAppProperty("URL-PPTT");
                                    urls[2] = GloftSSE1.instance.getAppProperty("URL-RF06");
                                    urls[3] = GloftSSE1.instance.getAppProperty("URL-OPERATOR");
                                    
                                    // 检查URL是否有效
                                    for (int u = 0; u < 4; u++) {
                                        // For example, a property of " No " is disabled because
                                        // trimming and lower-casing turn it into "no".
                                        if (urls[u] == null || urls[u].trim().length() <= 0 || 
                                            urls[u].trim().toLowerCase().compareTo("no") == 0) {
                                            urlEnabled[u] = false;
                                        } else {
                                            urlEnabled[u] = true;
                                        }
                                    }
                                    
                                    // 初始化状态变量
                                    titleIndex = 0;
                                    // Each visit starts browsing at title 0 with no pending move.
                                    urlState = -1;
                                    pendingMove = 0;
                                    moveDirection = 0;
                                }
                            }
                        }
                        
                        // Counts down on every main-menu frame, whether or not keys were read.
                        transitionTimer--;
                        
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 9, 6);
                        break;
                        
                    case 1:  // 开始/继续游戏
                        // Level 4 uses ship 0 and every other level uses ship 1. The value selects
                        // portrait rows elsewhere.
                        if (GameCanvas.level == 4) {
                            GameCanvas.ship = 0;
                        } else {
                            GameCanvas.ship = 1;
                        }
                        
                        if (!initialized) {
                            // 新游戏初始化
                            initialized = true;
                            // New game: 3 bombs, 1 life, and zero score, rank points, medals and
                            // level. menuScreen 5 then waits for the loader that loadRequested
                            // starts.
                            GameCanvas.menuScreen = 5;
                            GameCanvas.loadRequested = true;
                            GameCanvas.levelSelected = true;
                            GameCanvas.bombs = 3;
                            GameCanvas.lives = 1;
                            GameCanvas.rankPoints = 0;
                            GameCanvas.medals = 0;
                            GameCanvas.runCounter = 0;
                            GameCanvas.score = 0;
                            GameCanvas.loadProgress = 0;
                            GameCanvas.level = 0;
                        } else {
                            // Later stages keep score and lives and only request loading of the
                            // next level. System.gc is called before the load.
                            GameCanvas.menuScreen = 5;
                            GameCanvas.loadRequested = true;
                            GameCanvas.loadProgress = 0;
                            GameCanvas.levelSelected = true;
                            GameCanvas.loading = true;
                            System.gc();
                        }
                        
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                        break;
                        
                    case 2:  // 选项设置（含作弊码输入）
                        {
                            // Counts the cheat flash down before testing it, so a new value of 10
                            // first shows as 9.
                            if (flashTimer > 0) {
                                flashTimer--;
                            }
                            
                            // 作弊码切换后黑屏闪烁
                            if (flashTimer % 2 == 1) {
                                // Odd flash values draw a black screen and skip the rest of the
                                // options frame, including key reading and sceneTick. 10 therefore
                                // gives black frames at 9, 7, 5, 3 and 1.
                                target.setColor(0, 0, 0);
                                target.setClip(0, 0, 176, 208);
                                target.clipRect(0, 0, 176, 208);
                                target.fillRect(0, 0, 176, 208);
                                break;
                            }
                            
                            if (sceneTick == 0) {
                                // On the first options frame, any partial cheat sequence is
                                // cleared.
                                keyPressCount = 0;
                                lastKeyTime = 0L;
                                flashTimer = 0;
                            }
                            
                            // The four bits in keyMasks have to be pressed in order, each within 1
                            // s of the last match. Other keys do not reset the progress; only a 1
                            // s gap does.
                            if ((GameCanvas.keysPressed & keyMasks[keyPressCount]) != 0L) {
                                keyPressCount++;
                                lastKeyTime = System.currentTimeMillis();
                            } else if (System.currentTimeMillis() - lastKeyTime > 1000L) {
                                keyPressCount = 0;
                            }
                            
                            // A full sequence flips cheatsEnabled, so repeating it switches cheats
                            // back off, and starts the flash.
                            if (keyPressCount == 4) {
                                GameCanvas.cheatsEnabled = !GameCanvas.cheatsEnabled;
                                keyPressCount = 0;
                                flashTimer = 10;
                            }
                            
                            // The static page is drawn into backBuffer once on entry and again
                            // only when the cursor moves. Each frame then just copies it.
                            if (sceneTick == 0) {
                                // 绘制选项到缓冲区
                                drawOptionsMenu(backBuffer.getGraphics());
                            }
                            
                            // 绘制界面
                            GameCanvas.drawImagePart(target, backBuffer, 0, 0, 0, 0, 176, 208);
                            
                            // 开启时绘制波纹动画
                            if (optionAutoFire) {
                                // While auto-fire is pending on, two stripe pairs at x 130 and 132
                                // slide with waveOffset mod 16. They start at y 12 and 28, with 15
                                // - waveOffset % 16 added.
                                for (int stripe = 12; stripe < 44; stripe += 16) {
                                    GameCanvas.drawSprite(target, 22, 130, stripe + (15 - waveOffset % 16), 0, 0, 2, 6);
                                    GameCanvas.drawSprite(target, 22, 132, stripe + (15 - waveOffset % 16), 0, 0, 2, 6);
                                }
                                
                                waveOffset += 6;
                            }
                            
                            // Fixed 32x32 decoration taken from image 6 at atlas (96,32).
                            GameCanvas.drawSprite(target, 6, 116, 60, 96, 32, 32, 32);
							
                            // The cursor position before this frame, compared below to decide
                            // whether the cached page needs repainting.
                            int previousIndex = menuIndex;
                            
                            // 处理按键
                            if ((GameCanvas.keysPressed & (GameCanvas.leftKeys[GameCanvas.keyLayout] | GameCanvas.rightKeys[GameCanvas.keyLayout])) != 0L) {  // 左键或右键
                                // 在同一行的两项间切换
                                menuIndex ^= 1;
                            } else if ((GameCanvas.keysPressed & GameCanvas.upKeys[GameCanvas.keyLayout]) != 0L) {  // 上键
                                // Up from the buttons lands on the sound toggle that matches the
                                // pending value, and up from the sound row lands on the matching
                                // auto-fire toggle. From the auto-fire row, up does nothing. Left
                                // or right (XOR 1) flips between the two items of a row.
                                if (menuIndex < 4) {
                                    if (menuIndex < 2) {
                                        if (optionSoundOff) {
                                            menuIndex = 3;
                                        } else {
                                            menuIndex = 2;
                                        }
                                    } else if (optionAutoFire) {
                                        menuIndex = 4;
                                    } else {
                                        menuIndex = 5;
                                    }
                                }
                            } else if ((GameCanvas.keysPressed & GameCanvas.downKeys[GameCanvas.keyLayout]) != 0L) {  // 下键
                                // Down mirrors up. From auto-fire it goes to the matching sound
                                // toggle, from sound index 2 or 3 it goes to button 0 or 1, and
                                // from the buttons it does nothing.
                                if (menuIndex > 1) {
                                    if (menuIndex > 3) {
                                        if (optionSoundOff) {
                                            menuIndex = 3;
                                        } else {
                                            menuIndex = 2;
                                        }
                                    } else {
                                        menuIndex -= 2;
                                    }
                                }
                            } else if (GameCanvas.keysPressed != 0L) {
                                // Other keys act only on the buttons. On a toggle they do nothing,
                                // because moving onto a toggle already selects it.
                                switch (menuIndex) {
                                    case 0:
                                        // 保存选项
                                        GameCanvas.menuScreen = 0;
                                        // Save copies the pending values into GameCanvas, writes
                                        // them through saveScores, and returns to the main menu at
                                        // item 0.
                                        transitionTimer = 1;
                                        GameCanvas.menuSelection = 0;
                                        GameCanvas.autoFire = optionAutoFire;
                                        GameCanvas.soundOff = optionSoundOff;
                                        saveScores();
                                        break;
                                        
                                    case 1:
                                        // 返回
                                        GameCanvas.menuScreen = 0;
                                        // Back returns to the menu without copying, so the pending
                                        // values are dropped.
                                        GameCanvas.menuSelection = 0;
                                        transitionTimer = 1;
                                        break;
                                        
                                    default:
                                        break;
                                }
                            }
                            
                            // 光标所在位置即为当前设置
                            switch (menuIndex) {
                                // The cursor position is the setting: landing on index 2 or 3 sets
                                // sound, and 4 or 5 sets auto-fire. Pressing left or right on a
                                // toggle row therefore switches the value.
                                case 2:
                                    optionSoundOff = false;
                                    break;
                                case 3:
                                    optionSoundOff = true;
                                    break;
                                case 4:
                                    optionAutoFire = true;
                                    break;
                                case 5:
                                    optionAutoFire = false;
                                    break;
                                default:
                                    break;
                            }
                            
                            // 如果界面有变化，更新缓冲区
                            if (previousIndex != menuIndex) {
                                // Repainted only on a move, so the highlighted word tracks the new
                                // value.
                                drawOptionsMenu(backBuffer.getGraphics());
                            }
                            
                            // Counted after input, so the first-frame setup runs exactly once per
                            // visit.
                            sceneTick++;
                            break;
                        }
                        
                    case 3:  // 关于画面
                        // 首次进入
                        if (creditsScroll == 0) {
                            // creditsScroll 0 marks entry: the wallpaper is painted into
                            // backBuffer and the 5 s timer starts.
                            drawBackground(backBuffer.getGraphics());
                            stateStartTime = System.currentTimeMillis();
                        }
                        
                        // 前5秒显示关于信息
                        if (System.currentTimeMillis() - stateStartTime < 5000L) {
                            // The About lines are centered as a block. With 7 lines, the top is
                            // (208 - 84 - 24) / 2 = 50.
                            GameCanvas.drawImagePart(target, backBuffer, 0, 0, 0, 0, 176, 208);
                            int aboutY = (208 - aboutLines.length * 12 - 24) / 2;
                            
                            for (int line = 0; line < aboutLines.length; line++) {
                                GameCanvas.drawText(target, aboutLines[line], 
                                    (176 - measureText(aboutLines[line])) / 2, aboutY + line * 12, 1);
                            }
                        } else {
                            // 滚动显示制作人员
                            GameCanvas.drawImagePart(target, backBuffer, 0, 0, 0, 0, 176, 208);
                            // Credits rise 1 px per frame across 15 rows of 12 px. creditIndex is
                            // creditsScroll / 12 - 15, so at creditsScroll 12 only the last row
                            // shows entry 0, at y 191. The counter keeps running during the 5 s
                            // About phase, so the credits begin partway up. Indices wrap with %
                            // creditLines.length, which makes the list repeat.
                            int creditIndex = creditsScroll / 12 - 15;
                            
                            for (int line = 0; line < 15; line++) {
                                if (creditIndex >= 0) {
                                    creditIndex %= creditLines.length;
                                    GameCanvas.drawText(target, creditLines[creditIndex], 
                                        (176 - measureText(creditLines[creditIndex])) / 2, 
                                        12 + line * 12 + (11 - creditsScroll % 12), 1);
                                }
                                creditIndex++;
                            }
                        }
                        
                        // 退出检查
                        if (GameCanvas.keysPressed != 0L) {
                            // Any key returns to the menu at item 0.
                            GameCanvas.menuSelection = 0;
                            GameCanvas.menuScreen = 0;
                            transitionTimer = 3;
                        }
                        
                        // Advances every frame, during both phases.
                        creditsScroll++;
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                        break;
                        
                    case 4:  // 最高分数
                        // animCounter 0 is the first frame. It repaints the wallpaper into
                        // backBuffer, which later frames only copy.
                        if (animCounter == 0) {
                            drawBackground(backBuffer.getGraphics());
                        }
                        
                        GameCanvas.drawImagePart(target, backBuffer, 0, 0, 0, 0, 176, 208);
                        
                        // 列表从下方滑入
                        int listY = 16 + (160 - animCounter * 2);
                        // The list slides up 2 px per frame from y 176 and stops at 16 after 80
                        // frames. At animCounter 40 the title is at 96 and rows sit at 118, 138,
                        // 158 and 178, so 4 rows are visible.
                        if (listY < 16) {
                            listY = 16;
                        }
                        
                        // 绘制标题
                        GameCanvas.drawSprite(target, 64, 49, listY, 332, 0, 78, 13);
                        listY += 22;
                        
                        // 绘制分数列表
                        for (int row = 0; row < 8 && listY < 188; row++) {
                            // Rows are 20 px apart and stop before y 188, so all 8 show only once
                            // the slide ends. Each row draws the same portrait frame.
                            int textX = 14;
                            GameCanvas.drawSprite(target, 47, textX, listY - 4, 0, 18, 26, 18);
                            
                            // 格式化分数
                            String scoreText = "";
                            // Scores use the same five-digit format as the HUD.
                            int rowScore = GameCanvas.highScores[row];
                            
                            for (int digit = 0; digit < 5; digit++) {
                                scoreText = (rowScore % 10) + scoreText;
                                rowScore /= 10;
                            }
                            
                            textX += 33;
							
                            // 新纪录行闪烁
                            if (row == highlightIndex && animCounter % 2 == 0 || row != highlightIndex) {
                                // The highlighted row is hidden on odd frames, which makes it
                                // blink. The stage column shows "lv", the stage digit, and A or B
                                // from the stageInfo suffix flag.
                                String levelText = "lv" + GameCanvas.stageInfo[GameCanvas.highScoreStages[row]][0];
                                
                                if (GameCanvas.stageInfo[GameCanvas.highScoreStages[row]][1] == 1) {
                                    levelText = levelText + "A";
                                } else if (GameCanvas.stageInfo[GameCanvas.highScoreStages[row]][1] == 2) {
                                    levelText = levelText + "B";
                                }
                                
                                // 绘制名字、关卡和分数
                                GameCanvas.drawText(target, "" + GameCanvas.highScoreNames[row], textX, listY, 1);
                                // Name, stage and score columns start 40 px apart.
                                textX += 40;
                                GameCanvas.drawText(target, levelText, textX, listY, 1);
                                textX += 40;
                                GameCanvas.drawText(target, scoreText, textX, listY, 1);
                            }
                            
                            listY += 20;
                        }
                        
                        // Keeps counting after the slide, for the blinking.
                        animCounter++;
                        
                        // 退出处理
                        if (GameCanvas.keysPressed != 0L) {
                            GameCanvas.menuScreen = 0;
                            transitionTimer = 3;
                            GameCanvas.menuSelection = 0;
                            // Plays the sound only when leaving a scoreboard reached during a run,
                            // since the main menu clears initialized.
                            if (initialized) {
                                GameCanvas.playSound(9);
                            }
                        }
                        
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                        break;
                        
                    case 5:  // 等待关卡加载
                        // The loader clears loading when it finishes. Play then starts with a full
                        // HUD redraw.
                        if (!GameCanvas.loading) {
                            GameCanvas.gameState = 1;
                            GameCanvas.hudDirty = true;
                        }
                        break;
                        
                    case 6:  // 关卡结束
                        // Plays sound 1 and immediately moves to the results screen on the next
                        // frame.
                        GameCanvas.menuScreen = 7;
                        GameCanvas.playSound(1);
                        stageEndCount++;
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                        break;
                        
                    case 7:  // 关卡结算
                        {
                            // 绘制背景
                            drawBackground(target);
                            
                            // The results page is drawn straight to the screen on every frame.
                            // Labels sit at the 16-px margin, and values are right-aligned to 160
                            // using measureText.
                            int titleLineY = 16;
                            int lineGap = 14;
                            int medalGap = 12;
                            int medalSize = 16;
                            int margin = 16;
                            
                            GameCanvas.drawText(target, "Stage clear!", (176 - measureText("Stage clear!")) / 2, titleLineY, 1);
                            int congratsY = titleLineY + lineGap;
                            GameCanvas.drawText(target, "Congratulations!", (176 - measureText("Congratulations!")) / 2, congratsY, 1);
                            
                            int shotY = congratsY + lineGap * 2;
                            GameCanvas.drawText(target, "* Shot Down:", margin, shotY, 1);
                            String shotText = "" + GameCanvas.enemiesKilled;
                            GameCanvas.drawText(target, shotText, 176 - margin - measureText(shotText), shotY, 1);
                            
                            int rowY = shotY + lineGap;
                            // The kill-rate row appears only when at least one enemy spawned. For
                            // example, 45 killed out of 60 gives 45 * 100 / 60 = 75%.
                            if (GameCanvas.enemiesSpawned > 0) {
                                GameCanvas.drawText(target, "* Kill Rate:", margin, rowY, 1);
                                String rateText;
                                if (GameCanvas.enemiesSpawned == 0) {
                                    rateText = "0%";
                                } else {
                                    rateText = GameCanvas.enemiesKilled * 100 / GameCanvas.enemiesSpawned + "%";
                                }
                                GameCanvas.drawText(target, rateText, 176 - margin - measureText(rateText), rowY, 1);
                                rowY += lineGap;
                            }
                            
                            GameCanvas.drawText(target, "* Score:", margin, rowY, 1);
                            String scoreLine = "" + GameCanvas.score;
                            GameCanvas.drawText(target, scoreLine, 176 - margin - measureText(scoreLine), rowY, 1);
                            
                            int rankY = rowY + lineGap;
                            GameCanvas.drawText(target, "* Rank:", margin, rankY, 1);
							
                            // 计算军衔
                            int rankIndex;
                            // Steps of 25 rank points: below 25 is Sergeant and 100 or more is
                            // General, so 60 points gives Major.
                            if (GameCanvas.rankPoints < 25) {
                                rankIndex = 0;  // Sergeant
                            } else if (GameCanvas.rankPoints < 50) {
                                rankIndex = 1;  // Captain
                            } else if (GameCanvas.rankPoints < 75) {
                                rankIndex = 2;  // Major
                            } else if (GameCanvas.rankPoints < 100) {
                                rankIndex = 3;  // Colonel
                            } else {
                                rankIndex = 4;  // General
                            }
                            
                            String rankText = rankNames[rankIndex];
                            GameCanvas.drawText(target, rankText, 176 - margin - measureText(rankText), rankY, 1);
                            
                            int medalY = rankY + lineGap;
                            GameCanvas.drawText(target, "* Medals:", margin, medalY, 1);
                            String medalText = "" + GameCanvas.medals;
                            GameCanvas.drawText(target, medalText, 176 - margin - measureText(medalText), medalY, 1);
                            
                            // 绘制勋章，最多4行
                            int medalRowY = medalY + (lineGap + lineGap / 6);
                            // (176 - 32) / 12 = 12 medals per row and at most 4 rows, so the count
                            // shown is capped at 48. The block is centered: (176 - (11 * 12 + 16))
                            // / 2 = 14.
                            int medalCols = (176 - margin * 2) / medalGap;
                            int medalShown = GameCanvas.medals;
                            if (medalShown > medalCols * 4) {
                                medalShown = medalCols * 4;
                            }
                            
                            // 居中勋章
                            int medalStartX = (176 - ((medalCols - 1) * medalGap + medalSize)) / 2;
                            
                            // Medals are laid out left to right and wrap every 12, with rows 17 px
                            // apart. All of them use the same 16-px atlas frame at x 128.
                            for (int m = 0; m < medalShown; m++) {
                                GameCanvas.drawSprite(target, 17, medalStartX + m % medalCols * medalGap, 
                                    medalRowY + m / medalCols * 17, 8 * medalSize, 0, medalSize, medalSize);
                            }
                            
                            // 处理按键
                            if (GameCanvas.keysPressed != 0L) {
                                // From level 5 on, the ending follows. Levels 2 and 4 go through
                                // screen 1, which reselects the ship before loading, and the
                                // remaining levels load directly.
                                if (GameCanvas.level >= 5) {
                                    GameCanvas.menuScreen = 9;  // 结局画面
                                    endingLine = 0;
                                    endingFirstLine = 0;
                                    endingScroll = 0;
                                } else {
                                    if (GameCanvas.level == 2 || GameCanvas.level == 4 || GameCanvas.level == 5 
                                        || GameCanvas.level == 7 || GameCanvas.level == 9) {
                                        GameCanvas.menuScreen = 1;
                                    } else {
                                        GameCanvas.menuScreen = 5;  // 加载下一关
                                        GameCanvas.loadRequested = true;
                                        GameCanvas.loadProgress = 0;
                                        GameCanvas.levelSelected = true;
                                        GameCanvas.loading = true;
                                        System.gc();
                                    }
                                }
                            }
                            
                            GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                            break;
                        }
                        
                    case 8:  // 最高分名字输入
                        {
                            // Name entry for the slot in highlightIndex. Both paths below give
                            // entryY 156: the first frame's text stack ends at 141, plus 15 gives
                            // 156, and later frames use listBottom = 15 * 8 + 16 + 20 = 156.
                            int topY = 16;
                            int lineGap = 15;
                            int listBottom = lineGap * 8 + topY + 20;
                            int eraseX = 76;
                            int entryY;
                            
                            // Only the first frame draws the full page onto the screen. Later
                            // frames redraw only the name field.
                            if (animCounter == 0) {
                                // 首帧绘制完整画面
                                drawBackground(target);
                                GameCanvas.drawSprite(target, 64, 49, topY, 332, 0, 78, 13);
                                int congratsY = topY + 3 * lineGap;
                                GameCanvas.drawText(target, "Congratulations!", (176 - measureText("Congratulations!")) / 2, congratsY, 1);
                                int scoreLineY = congratsY + lineGap;
                                GameCanvas.drawText(target, "Your score is in the", (176 - measureText("Your score is in the")) / 2, scoreLineY, 1);
                                int rankLineY = scoreLineY + lineGap;
                                String rankNumber = "" + (highlightIndex + 1);
                                
                                // 格式化名次
                                switch (highlightIndex + 1) {
                                    // Places 1 to 3 get st, nd and rd, and the others get th.
                                    // Since highlightIndex is at most 7, the largest is "8th".
                                    case 1:
                                        rankNumber += "st";
                                        break;
                                    case 2:
                                        rankNumber += "nd";
                                        break;
                                    case 3:
                                        rankNumber += "rd";
                                        break;
                                    default:
                                        rankNumber += "th";
                                        break;
                                }
                                
                                GameCanvas.drawText(target, rankNumber, (176 - measureText(rankNumber)) / 2, rankLineY, 1);
                                int positionY = rankLineY + lineGap;
                                GameCanvas.drawText(target, "position!", (176 - measureText("position!")) / 2, positionY, 1);
                                int portraitY = positionY + lineGap;
                                
                                // 绘制飞行员头像
                                GameCanvas.drawSprite(target, 47, 77, portraitY, 0, GameCanvas.ship * 18, 26, 18);
                                portraitY += 20;
                                entryY = portraitY + lineGap;
                            } else {
                                entryY = listBottom;
                            }
                            
                            // 用背景瓦片擦除名字输入区域
                            for (int tileX = eraseX / 8; tileX < (eraseX + 56) / 8; tileX++) {
                                // Repaints wallpaper tiles over columns 9 to 15 and rows 19 to 20
                                // (x 72 to 127, y 152 to 167), using the same tileIndices layout
                                // as drawBackground. This covers the letters before they are
                                // redrawn.
                                for (int tileY = entryY / 8; tileY < entryY / 8 + 2; tileY++) {
                                    GameCanvas.drawSprite(target, 29, tileX * 8, tileY * 8, 8 * tileIndices[tileY * 22 + tileX], 0, 8, 8);
                                }
                            }
                            
                            GameCanvas.drawText(target, "Your name:", (176 - measureText("Your name:")) / 2, entryY - 12, 1);
							
                            // 绘制输入框
                            int cursorDrawX = 60;
                            // The field reads "* ", then the three letters at x 76, 84 and 92,
                            // then " *", with every character 8 px apart.
                            GameCanvas.drawText(target, "* ", cursorDrawX, entryY, 1);
                            GameCanvas.drawText(target, " ", cursorDrawX + 8, entryY, 1);
                            cursorDrawX += 16;
                            
                            // Rebuilt from nameChars on every frame, so it always matches the
                            // letters being edited.
                            String nameText = new String(nameChars, 0, nameChars.length);
                            
                            for (int ch = 0; ch < 3; ch++) {
                                // 光标所在字符闪烁
                                if (ch != nameCursor || animCounter % 8 < 4) {
                                    // The letter under the cursor is hidden for 4 of every 8
                                    // frames.
                                    GameCanvas.drawText(target, nameText.substring(ch, ch + 1), cursorDrawX, entryY, 1);
                                }
                                cursorDrawX += 8;
                            }
                            
                            GameCanvas.drawText(target, " ", cursorDrawX, entryY, 1);
                            GameCanvas.drawText(target, "*", cursorDrawX + 8, entryY, 1);
                            
                            // 处理按键
                            if ((GameCanvas.keysPressed & GameCanvas.leftKeys[GameCanvas.keyLayout]) != 0L) {  // Left
                                // Left stops at the first letter, and right stops at the third.
                                if (nameCursor > 0) {
                                    nameCursor--;
                                }
                            } else if ((GameCanvas.keysPressed & GameCanvas.rightKeys[GameCanvas.keyLayout]) != 0L && nameCursor < 2) {  // Right
                                nameCursor++;
                            } else if ((GameCanvas.keysPressed & GameCanvas.upKeys[GameCanvas.keyLayout]) != 0L) {  // Up
                                // 循环 A-Z
                                if (nameChars[nameCursor] == 'Z') {
                                    // Up steps the letter forward and wraps Z to A. Down steps it
                                    // back and wraps A to Z.
                                    nameChars[nameCursor] = 'A';
                                } else {
                                    nameChars[nameCursor]++;
                                }
                            } else if ((GameCanvas.keysPressed & GameCanvas.downKeys[GameCanvas.keyLayout]) != 0L) {  // Down
                                // 循环 A-Z
                                if (nameChars[nameCursor] == 'A') {
                                    nameChars[nameCursor] = 'Z';
                                } else {
                                    nameChars[nameCursor]--;
                                }
                            } else if (GameCanvas.keysPressed != 0L) {
                                // Any other key confirms the current letter. After the third, the
                                // scores are saved and the scoreboard opens.
                                nameCursor++;
                                
                                // 三个字符输入完毕，保存并显示排行榜
                                if (nameCursor == 3) {
                                    // Saving runs before the name is stored below, but a confirm
                                    // press leaves nameChars unchanged, so the previous frame's
                                    // store already holds the final name. animCounter -1 becomes 0
                                    // below, which makes the scoreboard repaint on its first
                                    // frame.
                                    saveScores();
                                    GameCanvas.menuScreen = 4;
                                    animCounter = -1;
                                }
                            }
                            
                            // The edited name is written into the table every frame, so the slot
                            // always shows the current letters.
                            GameCanvas.highScoreNames[highlightIndex] = new String(nameChars);
                            animCounter++;
                            break;
                        }
                        
                    case 9:  // 结局画面
                        // The ending scrolls 1 px per frame on black until the last text line has
                        // been drawn.
                        if (endingLine >= 0) {
                            target.setColor(0, 0, 0);
                            target.setClip(0, 0, 176, 208);
                            target.clipRect(0, 0, 176, 208);
                            target.fillRect(0, 0, 176, 208);
                            
                            // 两架飞机上下飞过
                            GameCanvas.drawSprite(target, 2, 20, endingScroll * 2 - 32, 128, 0, 32, 32);
                            // One plane falls from y -32 and the other rises from y 208, both at 2
                            // px per frame.
                            GameCanvas.drawSprite(target, 2, 124, 208 - endingScroll * 2, 0, 0, 32, 32);
                            endingScroll++;
                            
                            // 滚动结局文本
                            int textLine = endingFirstLine;
                            // Drawing starts at endingFirstLine, shifted up by the pixel
                            // remainder, and adds 12-px lines until y 208. The 16 empty leading
                            // lines let the text enter from the bottom.
                            int textY = -(endingLine % 12);
                            while (textY < 208 && textLine < endingText.length) {
                                GameCanvas.drawText(target, endingText[textLine], (176 - measureText(endingText[textLine])) / 2, textY, 1);
                                textLine++;
                                textY += 12;   // 行间距
                            }
                            
                            // 检查结局文本是否滚动完
                            if (textLine == endingText.length) {
                                endingLine = -1;
                                stateStartTime = System.currentTimeMillis();
                            } else {
                                endingLine++;
                                if (endingLine % 12 == 0) {
                                    endingFirstLine++;
                                }
                            }
                        }
                        
                        // 按键或滚动结束5秒后离开
                        if (GameCanvas.keysPressed != 0L && (endingLine > 10 || endingLine == -1)
                            || endingLine == -1 && System.currentTimeMillis() - stateStartTime > 5000L) {
                            // Leaving needs a key after 10 px of scroll or after the end, or 5 s
                            // after the end. An endTimer of 10000 makes state 7 go straight to the
                            // score check, and level 4 is set first.
                            GameCanvas.endTimer = 10000;
                            GameCanvas.gameState = 7;
                            GameCanvas.level = 4;
                        }
                        break;
                        
                    case 10:  // 游戏说明
                        drawBackground(target);
                        GameCanvas.drawSprite(target, 64, 59, 9, 410, 0, 58, 13);
                        
                        // 按按键方案显示说明文本
                        if (GameCanvas.controlProfile == 0) {
                            // Help page selected by control profile, using the same profile split
                            // that chooses keyLayout. Lines are centered 12 px apart from y 29.
                            for (int line = 0; line < controlsHelpFire.length; line++) {
                                GameCanvas.drawText(target, controlsHelpFire[line], (176 - measureText(controlsHelpFire[line])) / 2, 29 + line * 12, 1);
                            }
                        } else if (GameCanvas.controlProfile == 4) {
                            for (int line = 0; line < controlsHelpAlt.length; line++) {
                                GameCanvas.drawText(target, controlsHelpAlt[line], (176 - measureText(controlsHelpAlt[line])) / 2, 29 + line * 12, 1);
                            }
                        } else {
                            for (int line = 0; line < controlsHelp.length; line++) {
                                GameCanvas.drawText(target, controlsHelp[line], (176 - measureText(controlsHelp[line])) / 2, 29 + line * 12, 1);
                            }
                        }
                        
                        // 检查退出
                        if (GameCanvas.keysPressed != 0L) {
                            GameCanvas.menuScreen = 0;
                            transitionTimer = 3;
                        }
                        
                        GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                        break;
                        
                    case 11:  // control screen
                        {
                            // 首次显示
                            if (sceneTick == 0) {
                                // Each visit starts on the current profile and repaints the cached
                                // page.
                                menuIndex = GameCanvas.controlProfile;
                                drawControlMenu(backBuffer.getGraphics());
                            }
                            
                            GameCanvas.drawImagePart(target, backBuffer, 0, 0, 0, 0, 176, 208);
                            
                            int previousIndex = menuIndex;
							
                            if ((GameCanvas.keysPressed & GameCanvas.upKeys[GameCanvas.keyLayout]) != 0L) {  // 上键
                                // Up and down wrap through all six rows.
                                menuIndex--;
                                if (menuIndex < 0) {
                                    menuIndex = 5;
                                }
                            } else if ((GameCanvas.keysPressed & GameCanvas.downKeys[GameCanvas.keyLayout]) != 0L) {  // 下键
                                menuIndex++;
                                if (menuIndex > 5) {
                                    menuIndex = 0;
                                }
                            } else if ((GameCanvas.keysPressed & 1052720L) != 0L) {
                                // 确认并返回主菜单
                                GameCanvas.menuScreen = 0;
                                
                                // The confirm mask is the more-games open mask plus bits 16 and
                                // 32. Rows 0 to 4 choose a profile, and row 5 resets the high
                                // scores instead.
                                if (menuIndex != 5) {
                                    GameCanvas.controlProfile = menuIndex;
                                } else {
                                    GameCanvas.resetHighScores();
                                }
                                
                                // Saves at once, so a reset or a new profile survives a restart.
                                saveScores();
								
                                // 按方案选择按键布局
                                if (GameCanvas.controlProfile == 0) {
                                    // Profile 0 uses key layout 0, profile 4 uses layout 2, and
                                    // every other profile uses layout 1.
                                    GameCanvas.keyLayout = 0;
                                } else if (GameCanvas.controlProfile == 4) {
                                    GameCanvas.keyLayout = 2;
                                } else {
                                    GameCanvas.keyLayout = 1;
                                }
                                
                                // 首次运行时播放声音
                                if (GameCanvas.firstRun) {
                                    // On the first confirmed visit after a new store is created, a
                                    // sound plays and firstRun is cleared.
                                    GameCanvas.firstRun = false;
                                    GameCanvas.playSound(9);
                                }
                                
                                transitionTimer = 3;
                            }
                            
                            if (previousIndex != menuIndex) {
                                drawControlMenu(backBuffer.getGraphics());
                            }
                            
                            sceneTick++;
                            GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                            break;
                        }
                        
                    case 12:  // 更多游戏
                        {
                            // 闪烁计时器
                            if (urlState == -1) {
                                // The blink counter runs only while browsing, so it holds still
                                // while the exit menu is shown.
                                blinkFrame++;
                                if (blinkFrame >= 120) {
                                    blinkFrame = 0;
                                }
                            }
                            
                            // Flags for this frame's pending direction, used to draw the pressed
                            // arrow red.
                            int leftPressed = 0;
                            int rightPressed = 0;
                            
                            // 处理切换
                            if (pendingMove > 0) {
                                // A move runs over two frames. The first shows the red arrow, and
                                // the second, when pendingMove is 1, changes the title.
                                if (moveDirection < 0) {
                                    leftPressed = 1;
                                } else {
                                    rightPressed = 1;
                                }
                                
                                if (pendingMove == 1) {
                                    // Wraps from -1 to 3 and from 4 to 0.
                                    titleIndex += moveDirection;
                                    
                                    // 循环选择
                                    if (titleIndex < 0) {
                                        titleIndex = 3;
                                    } else if (titleIndex >= 4) {
                                        titleIndex = 0;
                                    }
                                    
                                    // 前三项加载介绍图，最后一项使用logo
                                    if (titleIndex < 3) {
                                        // Titles 0 to 2 load their own picture. On failure the
                                        // error is printed and the previous picture stays.
                                        try {
                                            igpImage = Image.createImage("/IGP" + titleIndex + ".png");
                                        } catch (Exception ex) {
                                            System.out.println("Load Error: image file not found");
                                        }
                                    } else {
                                        igpImage = null;
                                    }
                                    
                                    // Called after swapping pictures, so the image just replaced
                                    // can be reclaimed.
                                    System.gc();
                                }
                                
                                pendingMove--;
                            }
                            
                            // 绘制从中间向上下变暗的渐变背景
                            int stripeCount = 32;
                            // Only blue is non-zero in fromColor, so the gradient runs from full
                            // blue at the middle toward black at top and bottom.
                            int fromColor = 255;
                            int toColor = 0;
                            
                            // 拆分颜色分量
                            int fromR = (fromColor & 16711680) >> 16;
                            int fromG = (fromColor & 65280) >> 8;
                            int fromB = fromColor & 255;
                            int toR = (toColor & 16711680) >> 16;
                            int toG = (toColor & 65280) >> 8;
                            int toB = toColor & 255;
                            
                            // 每条的颜色步长
                            int stepR = (fromR - toR) / stripeCount;
                            // (255 - 0) / 32 = 7 per stripe, so stripe 31 is drawn with blue 255 -
                            // 217 = 38.
                            int stepG = (fromG - toG) / stripeCount;
                            int stepB = (fromB - toB) / stripeCount;
                            
                            int curR = fromR;
                            int curG = fromG;
                            int curB = fromB;
                            
                            // Each stripe paints one band below y 104 and one above it. Each band
                            // is 208 / 32 + 1 = 7 px tall, and the extra pixel covers rounding
                            // gaps. Stripe 0 lands at y 104 and y 101.
                            for (int stripe = 0; stripe < stripeCount; stripe++) {
                                target.setColor(curR << 16 | curG << 8 | curB);
                                target.fillRect(0, 104 + 104 * stripe / stripeCount, 176, 208 / stripeCount + 1);
                                target.fillRect(0, 104 - 104 * (stripe + 1) / stripeCount, 176, 208 / stripeCount + 1);
                                curR -= stepR;
                                curG -= stepG;
                                curB -= stepB;
                            }
                            
                            // 文本行数、行高和行距
                            int lineH = countLines(storyTexts[titleIndex]);
                            // Each text line takes 9 px of height plus 3 px of gap, which is the
                            // same 12-px pitch that drawMultiline uses.
                            int textH = 9;
                            int textGap = 3;
                            
                            target.setClip(0, 0, 176, 208);
                            
                            if (titleIndex == 3) {
                                // Anchor 17 is TOP | HCENTER, which centers the picture on x 88 at
                                // the top.
                                target.drawImage(logoImage, 88, 2, 17);
                            } else {
                                target.drawImage(igpImage, 88, 2, 17);
                            }
                            
                            // 左右按键图标的摆动偏移
                            int swing = Math.abs(4 - (blinkFrame & 7));
                            
                            // swing = |4 - (blinkFrame & 7)| steps through 4, 3, 2, 1, 0, 1, 2, 3,
                            // so both arrows bob toward and away from the edges.
                            if (urlState == -1) {
                                if (leftPressed != 0) {
                                    // Anchor 6 is LEFT | VCENTER, and anchor 10, used for the
                                    // right arrow, is RIGHT | VCENTER. Both arrows are vertically
                                    // centered on y 104.
                                    target.drawImage(red4Image, swing, 104, 6);
                                } else {
                                    target.drawImage(blue4Image, swing, 104, 6);
                                }
                                
                                if (rightPressed != 0) {
                                    target.drawImage(red6Image, 175 - swing, 104, 10);
                                } else {
                                    target.drawImage(blue6Image, 175 - swing, 104, 10);
                                }
                            }
                            
                            // 绘制介绍文本
                            if (titleIndex == 3) {
                                if (urlState == -1) {
                                    // The logo page centers its text block on y 104. Four lines
                                    // give a top of 104 - 4 * 12 / 2 = 80.
                                    drawMultiline(target, storyTexts[titleIndex], 88, 104 - lineH * (textH + textGap) / 2);
                                }
                            } else {
                                // The other titles place their text 2 px below the picture.
                                drawMultiline(target, storyTexts[titleIndex], 88, 2 + igpImage.getHeight() + 2);
                            }
                            
                            // 闪烁的"按5访问"提示
                            if (urlState == -1) {
                                if (titleIndex == 3) {
                                    // The prompt blinks 8 of every 12 frames, and only when the
                                    // title's URL is enabled. On the logo page it sits three lines
                                    // below the middle.
                                    if (urlEnabled[titleIndex] && blinkFrame % 12 < 8) {
                                        // setColor ignores the high byte of its int, so -65536
                                        // (0xFFFF0000) draws pure red.
                                        target.setColor(-65536);
                                        target.setClip(0, 0, 176, 208);
                                        target.fillRect(37, 104 + 3 * (textH + textGap) - 3, 102, textH + 7);
                                        drawMultiline(target, storyTexts[5], 88, 104 + 3 * (textH + textGap));
                                    }
                                } else if (urlEnabled[titleIndex] && blinkFrame % 12 < 8) {
                                    target.setColor(-65536);
                                    target.setClip(0, 0, 176, 208);
                                    // The red box for "PRESS 5 TO GET IT!" is 68 px wide and 27 px
                                    // tall, starting at y 92, and frames the two lines drawn from
                                    // y 95.
                                    target.fillRect(54, 104 - textH - 3, 68, 2 * textH + textGap + 6);
                                    drawMultiline(target, storyTexts[4], 88, 104 - textH);
                                }
                            } else {
                                // 退出确认菜单：图像分4段，按选中项取不同段
                                int imgW = moreGamesMenuImage.getWidth();
                                // The menu image holds four strips of equal height. One strip is
                                // placed above the middle, with a 5-px gap, and one is placed from
                                // y 109.
                                int imgPartH = moreGamesMenuImage.getHeight() / 4;
                                
                                if (urlState == 0) {
                                    // 9 by 11 tiles of 20 px cover the full 176x208 screen before
                                    // the menu strips are drawn.
                                    for (int tileX = 0; tileX < 9; tileX++) {
                                        for (int tileY = 0; tileY < 11; tileY++) {
                                            GameCanvas.drawSprite(target, 32, tileX * 20, tileY * 20, 0, 0, 20, 20);
                                        }
                                    }
                                    
                                    // Choice 0 shows strips 1 and 2, and choice 1 shows strips 0
                                    // and 3.
                                    GameCanvas.drawImagePart(target, moreGamesMenuImage, 
                                        (176 - imgW) / 2, 104 - imgPartH - 5, 
                                        0, 1 * imgPartH, 
                                        imgW, imgPartH);
                                    GameCanvas.drawImagePart(target, moreGamesMenuImage, 
                                        (176 - imgW) / 2, 109, 
                                        0, 2 * imgPartH, 
                                        imgW, imgPartH);
                                } else {
                                    for (int tileX = 0; tileX < 9; tileX++) {
                                        for (int tileY = 0; tileY < 11; tileY++) {
                                            GameCanvas.drawSprite(target, 32, tileX * 20, tileY * 20, 0, 0, 20, 20);
                                        }
                                    }
                                    
                                    GameCanvas.drawImagePart(target, moreGamesMenuImage, 
                                        (176 - imgW) / 2, 104 - imgPartH - 5, 
                                        0, 0 * imgPartH, 
                                        imgW, imgPartH);
                                    GameCanvas.drawImagePart(target, moreGamesMenuImage, 
                                        (176 - imgW) / 2, 109, 
                                        0, 3 * imgPartH, 
                                        imgW, imgPartH);
                                }
                            }
                            
                            // 处理按键
                            switch (urlState) {
                                case -1:  // 浏览游戏
                                    // Bit 32 opens the exit menu, masks 2052 and 8200 move left
                                    // and right, and mask 1052672 opens the title's URL when it is
                                    // enabled.
                                    if ((GameCanvas.keysPressed & 32L) != 0L) {
                                        // 打开退出确认菜单
                                        urlState = 0;
                                    } else if ((GameCanvas.keysPressed & 2052L) != 0L) {
                                        pendingMove = 2;
                                        moveDirection = -1;
                                    } else if ((GameCanvas.keysPressed & 8200L) != 0L) {
                                        pendingMove = 2;
                                        moveDirection = 1;
                                    } else if (urlEnabled[titleIndex] && (GameCanvas.keysPressed & 1052672L) != 0L) {
                                        // 打开链接并退出
                                        try {
                                            // Hands the URL to the platform and then requests exit
                                            // through gameState 2, returning at once. If the
                                            // request throws, the error is printed and browsing
                                            // continues.
                                            GloftSSE1.instance.platformRequest(urls[titleIndex].trim());
                                            GameCanvas.gameState = 2;
                                            return;
                                        } catch (Exception ex) {
                                            System.out.println("Error opening brwser");
                                        }
                                    }
                                    break;
                                    
                                case 0:  // 确认菜单，选中第一项
                                    // Mask 1052704 is the open mask plus bit 32. On choice 0 it
                                    // goes back to browsing, and mask 33283 switches to the other
                                    // choice.
                                    if ((GameCanvas.keysPressed & 1052704L) != 0L) {
                                        // 返回浏览
                                        urlState = -1;
                                    } else if ((GameCanvas.keysPressed & 33283L) != 0L) {
                                        // 在两项间切换
                                        if (urlState == 0) {
                                            urlState = 1;
                                        } else {
                                            urlState = 0;
                                        }
                                    }
                                    break;
                                    
                                case 1:  // 确认菜单，选中第二项
                                    if ((GameCanvas.keysPressed & 1052704L) != 0L) {
                                        // 释放图像和数据，返回主菜单
                                        logoImage = null;
                                        // Drops every image and URL reference so that System.gc
                                        // below can reclaim them. Opening the screen again reloads
                                        // all of them.
                                        blue4Image = null;
                                        red4Image = null;
                                        blue6Image = null;
                                        red6Image = null;
                                        igpImage = null;
                                        moreGamesMenuImage = null;
                                        urlEnabled = null;
                                        urls = null;
                                        System.gc();
                                        GameCanvas.menuScreen = 0;
                                    } else if ((GameCanvas.keysPressed & 33283L) != 0L) {
                                        // 在两项间切换
                                        if (urlState == 0) {
                                            urlState = 1;
                                        } else {
                                            urlState = 0;
                                        }
                                    }
                                    break;
                            }
                            
                            break;
                        }
                        
                    default:
                        break;
                }
                
                // 对话框都已关闭时绘制软键图标
                if (soundDialogDone && quitGameDone) {
                    // The corner icon appears only once neither the sound dialog nor the quit
                    // dialog is waiting.
                    GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 10, 6);
                }
                break;
                
            case 6:  // 游戏暂停
                // 退出游戏对话框
                if (!quitGameDone) {
                    // In the paused state, a pending quit dialog replaces everything else. Yes
                    // saves and exits through gameState 2, and No returns to the pause menu on the
                    // next frame.
                    target.setColor(0, 0, 0);
                    target.setClip(0, 0, 176, 208);
                    target.fillRect(0, 0, 176, 208);
                    
                    // 绘制背景
                    drawBackground(target);
                    
                    // 绘制对话框
                    int quitX = (176 - measureText(dialogTexts[3])) / 2;
                    GameCanvas.drawText(target, dialogTexts[3], quitX, 94, 1);
                    GameCanvas.drawText(target, dialogTexts[1], 3, 194, 1);
                    int noX = 172 - measureText(dialogTexts[2]);
                    GameCanvas.drawText(target, dialogTexts[2], noX, 194, 1);
                    
                    // 处理按键
                    if ((GameCanvas.keysPressed & 32) != 0) {
                        quitGameDone = true;
                    } else if ((GameCanvas.keysPressed & 16) != 0) {
                        quitGameDone = true;
                        GameCanvas.gameState = 2;  // 退出游戏
                        saveScores();
                    }
                    break;
                }
                
                // 返回主菜单对话框
                if (!quitMenuDone) {
                    // "Quit to main menu?" uses the same layout. Yes resets the game, saves, plays
                    // a sound and shows the main menu at item 0, with the timer holding off the
                    // key that answered.
                    target.setColor(0, 0, 0);
                    target.setClip(0, 0, 176, 208);
                    target.fillRect(0, 0, 176, 208);
					
                    // 绘制背景
                    drawBackground(target);
					
                    // 绘制对话框
                    int menuX = (176 - measureText(dialogTexts[4])) / 2;
                    GameCanvas.drawText(target, dialogTexts[4], menuX, 94, 1);
                    GameCanvas.drawText(target, dialogTexts[1], 3, 194, 1);
                    int noX = 172 - measureText(dialogTexts[2]);
                    GameCanvas.drawText(target, dialogTexts[2], noX, 194, 1);
                    
                    // 处理按键
                    if ((GameCanvas.keysPressed & 32) != 0) {
                        quitMenuDone = true;
                    } else if ((GameCanvas.keysPressed & 16) != 0) {
                        quitMenuDone = true;
                        GameCanvas.gameState = 5;  // 返回主菜单
                        GameCanvas.menuScreen = 0;
                        transitionTimer = 3;
                        GameCanvas.menuSelection = 0;
                        GameCanvas.resetGame();
                        saveScores();
                        GameCanvas.playSound(9);
                    }
                    break;
                }
                
                // 在暂停时的画面上绘制暂停菜单
                GameCanvas.drawImagePart(target, backBuffer, 0, 0, 0, 0, 176, 208);
                drawPauseMenu(target);
                GameCanvas.drawSprite(target, 66, 166, 201, 0, 0, 9, 6);
                break;
                
            case 7:  // 游戏结束过渡
                // For up to 60 frames, a white square grows from the field center, 2 px of
                // half-size per frame, and stops growing at 80. After 30 frames a key skips ahead,
                // and past 60 the score check below runs.
                if (GameCanvas.endTimer <= 60 && (GameCanvas.keysPressed == 0L || GameCanvas.endTimer <= 30)) {
                    // For example, endTimer 20 gives a 40-px half-size, so the square is 80x80
                    // around (80,80).
                    int fadeW = GameCanvas.endTimer * 2;
                    int fadeCenter = 80;
                    
                    // 从中心扩大的白色方块
                    if (fadeW <= fadeCenter) {
                        target.setColor(255, 255, 255);
                        target.setClip(0, 0, 176, 208);
                        target.clipRect(GameCanvas.viewX + fadeCenter - fadeW, fadeCenter - fadeW + GameCanvas.viewY, fadeW * 2, fadeW * 2);
                        target.fillRect(GameCanvas.viewX + fadeCenter - fadeW, fadeCenter - fadeW + GameCanvas.viewY, fadeW * 2, fadeW * 2);
                        GameCanvas.drawSprite(target, 64, 57, GameCanvas.viewY + 80 - 6, 118, 0, 61, 13);
                    }
                } else {
                    // Game over: play ends here and gameState 5 is set, so the next frame shows
                    // name entry or the scoreboard.
                    stageCleared = true;
                    
                    // 查找分数在排行榜中的位置
                    int finalScore = GameCanvas.score;
                    GameCanvas.gameState = 5;
                    int k;
                    // Finds the first slot whose score is lower than the final one, so a tie ranks
                    // below the existing entry. For example, with scores 900 and 800 at the top, a
                    // final score of 850 gets slot 1.
                    for (k = 0; k < 8 && finalScore <= GameCanvas.highScores[k]; k++) {
                    }
                    
                    // A slot below 8 means the score enters the table, so name entry follows.
                    if (k < 8) {
                        // 进入排行榜，输入名字
                        GameCanvas.menuScreen = 8;
                        highlightIndex = k;
                        
                        // 后面的记录依次下移
                        for (int slot = 6; slot >= k; slot--) {
                            // Slots k to 6 move down by one and the old slot 7 is dropped. For k =
                            // 7 the loop does nothing and slot 7 is simply overwritten.
                            GameCanvas.highScoreNames[slot + 1] = GameCanvas.highScoreNames[slot];
                            GameCanvas.highScoreStages[slot + 1] = GameCanvas.highScoreStages[slot];
                            GameCanvas.highScorePilots[slot + 1] = GameCanvas.highScorePilots[slot];
                            GameCanvas.highScores[slot + 1] = GameCanvas.highScores[slot];
                        }
                        
                        // The name in slot k is still the displaced entry's name at this point, so
                        // it becomes the starting letters for input.
                        GameCanvas.highScoreNames[k] = new String(GameCanvas.highScoreNames[k]);
                        GameCanvas.highScorePilots[k] = GameCanvas.ship;
                        GameCanvas.highScores[k] = finalScore;
                        GameCanvas.highScoreStages[k] = GameCanvas.level;
                        
                        // 以原名字作为初始输入
                        nameCursor = 0;
                        // Copies the first three characters, so stored names need at least 3
                        // characters.
                        nameChars[0] = GameCanvas.highScoreNames[k].charAt(0);
                        nameChars[1] = GameCanvas.highScoreNames[k].charAt(1);
                        nameChars[2] = GameCanvas.highScoreNames[k].charAt(2);
                    } else {
                        // 未进入排行榜，直接显示
                        highlightIndex = -1;
                        // A score that does not qualify goes straight to the scoreboard with no
                        // highlighted slot.
                        GameCanvas.menuScreen = 4;
                    }
                    
                    // animCounter 0 makes whichever screen comes next run its first-frame setup.
                    animCounter = 0;
                }
                
                // Counted on every frame of this state, including the frame that hands off.
                GameCanvas.endTimer++;
                break;
            
            case 8:  // 载入画面
                // 标志显示2秒后绘制载入进度
                if (System.currentTimeMillis() - stateStartTime > 2000L) {
                    // After the logo has shown for 2 s, the title image, the loading label and a
                    // progress bar are drawn.
                    GameCanvas.drawSprite(target, 37, 0, 0, 0, 0, 176, 208);
                    GameCanvas.drawSprite(target, 42, 71, 168, 0, 0, 34, 9);
                    
                    int barY = 177;
                    // The bar is 109 px at 100 percent. For example, loadProgress 50 gives 54 px,
                    // drawn as 4-px blocks from x 33.
                    int barW = 109 * GameCanvas.loadProgress / 100;
                    
                    target.setClip(0, 0, 176, 208);
                    target.clipRect(0, 0, 176, 208);
                    
                    for (int bx = 0; bx < barW; bx += 4) {
                        // Red fades from 255 at the left toward about 65 at the full width of the
                        // bar.
                        target.setColor(255 - (190 * bx) / barW, 0, 0);
                        target.fillRect(bx + 33, barY, 4, 5);
                    }
                }
                
                // Marks the load screen for the debug overlay.
                debugValue = 200;
                break;
            
            default:
                break;
        }
        
        // Cleared here, at the normal end of every frame.
        GameCanvas.painting = false;
    }
    
    // 读取最高分和设置，没有记录时写入默认值
    public static void loadScores() {
        // Reads high scores and settings from record 1 of "SibScores_". If the store is empty,
        // defaults are written as a new record. On any error the store is deleted and defaults are
        // used, so the next call rebuilds it.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SibScores_", true);
            // A non-empty store is read from record 1, which saveScores always writes.
            if (store.getNumRecords() > 0) {
                debugValue = 0;
                // Layout: 8 entries of 9 bytes each, made of a 4-byte little-endian score, 3 name
                // bytes, a stage byte and a pilot byte. Then come the auto-fire, sound and profile
                // bytes, for 75 bytes in total.
                byte[] record = store.getRecord(1);
                int pos = 0;
                for (int i = 0; i < 8; i++) {
                    // 分数（小端4字节）、名字3字节、关卡、飞行员
                    GameCanvas.highScores[i] = record[pos] & 0xff | (record[pos + 1] & 0xff) << 8 | (record[pos + 2] & 0xff) << 16
                            | (record[pos + 3] & 0xff) << 24;
                    // Bytes E8 03 00 00 decode to 0x3E8, which is 1000.
                    pos += 4;
                    // Names are stored as one byte per character. Name entry only produces A to Z,
                    // so a name survives the round trip.
                    GameCanvas.highScoreNames[i] = new String(record, pos, 3);
                    pos += 3;
                    GameCanvas.highScoreStages[i] = record[pos] & 0xff;
                    pos++;
                    GameCanvas.highScorePilots[i] = record[pos] & 0xff;
                    pos++;
                }
                // The sound byte is skipped, so sound is not restored from the store, and the
                // start-up dialog asks again each launch.
                GameCanvas.autoFire = record[pos] == 1;
                pos++;
                // 跳过声音设置字节
                pos++;
                // The profile is read as an unsigned byte. It is later used as the control
                // screen's starting row, which has to be within 0 to 5.
                GameCanvas.controlProfile = record[pos] & 0xff;
                pos++;
            } else {
                // No record yet: defaults from GameCanvas, auto-fire off, profile 3, and firstRun
                // set for the control screen.
                for (int i = 0; i < 8; i++) {
                    GameCanvas.highScores[i] = GameCanvas.defaultScores[i];
                    GameCanvas.highScoreStages[i] = GameCanvas.defaultStages[i];
                    GameCanvas.highScoreNames[i] = GameCanvas.defaultNames[i];
                    GameCanvas.highScorePilots[i] = GameCanvas.defaultPilots[i];
                }
                GameCanvas.autoFire = false;
                GameCanvas.controlProfile = 3;
                GameCanvas.firstRun = true;
                // Builds the same 75-byte layout that saveScores writes.
                byte[] data = new byte[75];
                int pos = 0;
                for (int i = 0; i < 8; i++) {
                    int value = GameCanvas.highScores[i];
                    data[pos] = (byte) (value & 0xff);
                    data[pos + 1] = (byte) (value >> 8 & 0xff);
                    data[pos + 2] = (byte) (value >> 16 & 0xff);
                    data[pos + 3] = (byte) (value >> 24 & 0xff);
                    pos += 4;
                    data[pos] = (byte) GameCanvas.highScoreNames[i].charAt(0);
                    data[pos + 1] = (byte) GameCanvas.highScoreNames[i].charAt(1);
                    data[pos + 2] = (byte) GameCanvas.highScoreNames[i].charAt(2);
                    pos += 3;
                    data[pos] = (byte) GameCanvas.highScoreStages[i];
                    pos++;
                    data[pos] = (byte) GameCanvas.highScorePilots[i];
                    pos++;
                }
                if (GameCanvas.autoFire) {
                    data[pos] = 1;
                } else {
                    data[pos] = 0;
                }
                pos++;
                if (GameCanvas.soundOff) {
                    data[pos] = 1;
                } else {
                    data[pos] = 0;
                }
                pos++;
                data[pos] = (byte) (GameCanvas.controlProfile & 0xff);
                pos++;
                // Added as the first record, so it gets id 1.
                store.addRecord(data, 0, data.length);
            }
            // Only reached on success. The catch below handles closing on failure.
            store.closeRecordStore();
        } catch (Exception ex) {
            // 记录损坏时删除并使用默认值
            if (store != null) {
                // Deletion needs the store closed first. Failures here are ignored because
                // defaults follow anyway.
                try {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("SibScores_");
                } catch (Exception ex2) {}
            }
            // Same defaults as for an empty store, but auto-fire keeps its current value.
            for (int i = 0; i < 8; i++) {
                GameCanvas.highScores[i] = GameCanvas.defaultScores[i];
                GameCanvas.highScoreStages[i] = GameCanvas.defaultStages[i];
                GameCanvas.highScoreNames[i] = GameCanvas.defaultNames[i];
                GameCanvas.highScorePilots[i] = GameCanvas.defaultPilots[i];
            }
            GameCanvas.controlProfile = 3;
            GameCanvas.firstRun = true;
        }
    }
    
    // 保存最高分和设置
    public static void saveScores() {
        // Writes all eight entries and the three setting bytes in the layout loadScores reads.
        // Record 1 is overwritten, or created if the store is empty. Any failure, such as a name
        // shorter than 3 characters, is ignored and nothing is saved.
        try {
            RecordStore store = RecordStore.openRecordStore("SibScores_", true);
            // Nine bytes times eight entries plus three setting bytes is 75.
            byte[] data = new byte[75];
            int pos = 0;
            for (int i = 0; i < 8; i++) {
                int value = GameCanvas.highScores[i];
                data[pos] = (byte) (value & 0xff);
                data[pos + 1] = (byte) (value >> 8 & 0xff);
                data[pos + 2] = (byte) (value >> 16 & 0xff);
                data[pos + 3] = (byte) (value >> 24 & 0xff);
                pos += 4;
                data[pos] = (byte) GameCanvas.highScoreNames[i].charAt(0);
                data[pos + 1] = (byte) GameCanvas.highScoreNames[i].charAt(1);
                data[pos + 2] = (byte) GameCanvas.highScoreNames[i].charAt(2);
                pos += 3;
                data[pos] = (byte) GameCanvas.highScoreStages[i];
                pos++;
                data[pos] = (byte) GameCanvas.highScorePilots[i];
                pos++;
            }
            if (GameCanvas.autoFire) {
                data[pos] = 1;
            } else {
                data[pos] = 0;
            }
            pos++;
            if (GameCanvas.soundOff) {
                data[pos] = 1;
            } else {
                data[pos] = 0;
            }
            pos++;
            data[pos] = (byte) (GameCanvas.controlProfile & 0xff);
            pos++;
            // Overwrites the existing record, so the store keeps a single record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            // Closed after each write, since the store is reopened on every save.
            store.closeRecordStore();
        } catch (Exception ex) {}
    }
    
    // 按反斜杠分行，以centerX为中心逐行绘制文本
    public static void drawMultiline(Graphics graphics, String text, int centerX, int topY) {
        // Draws one centered line for each backslash-terminated segment, 12 px apart from topY.
        // Text after the last backslash is not drawn, so every line in the strings above ends with
        // a backslash.
        int lineStart = 0;
        int line = 0;
        for (int i = 0; i < text.length(); i++) {
            // Splits on backslashes. For example, "PRESS 5\TO GET IT!\" gives two lines.
            if (text.charAt(i) == '\\') {
                String part = text.substring(lineStart, i);
                lineStart = i + 1;
                // Each line is centered on centerX by subtracting half its measured width.
                GameCanvas.drawText(graphics, part, centerX - measureText(part) / 2, topY + line * 12, 1);
                line++;
            }
        }
    }
    
    // 统计文本中的行数（反斜杠个数）
    public static int countLines(String text) {
        // Returns the number of backslashes, which equals the number of lines that drawMultiline
        // draws. "PRESS 5\TO GET IT!\" gives 2.
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\\') {
                count++;
            }
        }
        return count;
    }
    
    // 读取是否已查看过更多游戏
    public static void loadMoreGamesFlag() {
        // Opens, or creates, the one-byte store and reads record 1 if it exists. The store is
        // closed before the byte is tested.
        try {
            RecordStore store = RecordStore.openRecordStore("MoreGamesSave", true);
            byte[] record = null;
            if (store.getNumRecords() > 0) {
                record = store.getRecord(1);
            }
            store.closeRecordStore();
            // Only a first byte equal to 1 counts as visited.
            if (record != null && record[0] == 1) {
                moreGamesShown = true;
                return;
            }
        } catch (Exception ex) {}
        // An empty store or any failure leaves the flag false, so the badge shows again.
        moreGamesShown = false;
    }
    
    // 记录已查看过更多游戏
    public static void saveMoreGamesFlag() {
        // Writes a single byte with value 1 as record 1, overwriting it if it exists. Errors are
        // ignored, in which case the badge returns on the next launch.
        try {
            RecordStore store = RecordStore.openRecordStore("MoreGamesSave", true);
            byte[] data = new byte[1];
            data[0] = 1;
            // Keeps one record in the store, the one loadMoreGamesFlag reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {}
    }
}
