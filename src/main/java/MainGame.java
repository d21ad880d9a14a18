/*
 * Runs a four-seat tile game as a MIDlet: it holds the shared images, music players and display,
 * and sits between the two canvases and the round logic. prepareGame copies seat names and picks a
 * random dealer, then resetRound builds a fresh RoundController and RoundState and deals. During a
 * round, pungs, kongs, chows, discards and other seats' plays are recorded in tableState and
 * mirrored on gameScreen, while requests for the controller go through dispatch with a numeric
 * code and a payload whose first entry is seat 1. finishRound derives a fan bonus and per-seat
 * round scores, and settleScores adds them to the running totals, saves seat 1's total and decides
 * whether the dealer moves. startApp must run first, since most methods switch screens through
 * display.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

// 主游戏类 管理 游戏类
public class MainGame extends MIDlet {

    public Image menuFrameImage; // 菜单框背景图片
    public Image backImage;       // 游戏背景图片
    public Image tableImage;       // 桌面图片
    public Image cardBackImage; // 卡片背景图片
    public Image[] arrowImages;// 箭头图片素材,用于菜单选择和设置箭头
    public Image[] iconImages;   // 设置图标图片,用于菜单选项
    public Image[] optionIcons;   // 选项图标图片,用于显示其他选项
    public Image[] manImages; // 人物图片素材,用于玩家角色显示
    public MenuCanvas menuScreen; // 菜单界面,处理菜单操作和显示
    public String[] playerNames; // 玩家名称数组,存储参与游戏的玩家名字
    /**
     * Replaced by a new instance in every resetRound, so all record methods and applyPlay act on
     * the current round only.
     */
    private RoundState tableState;   // 牌桌状态,管理一局游戏的状态
    /**
     * showHelp, showSettings and showAbout each push menuScreen here before switching to
     * gameScreen.
     */
    private Vector screenStack;       // 屏幕堆栈,记录游戏界面状态
    public Display display;     // 显示器对象,负责整个游戏的显示
    public GameCanvas gameScreen;   // 游戏界面对象,负责游戏的显示和交互
    public int mode;             // 游戏模式,标识当前是哪种游戏模式
    public boolean paused;     // 应用程序暂停状态,标识应用程序是否暂停
    public int phase;         // 游戏阶段,标识当前游戏的阶段
    public boolean soundOn;        // 音效开关,标识是否开启音效
    public Player menuMidi;          // 菜单音乐对象,负责播放菜单音乐
    public Player winMidi;          // 音效对象:赢了音乐,负责播放赢了音效
    public Player loseMidi;          // 音效对象:输了音乐,负责播放输了音效
    public Player gameMidi;          // 游戏音乐对象,负责播放游戏音乐
    public Player resultMidi;          // 结果音乐对象,负责播放结果音乐
    /**
     * 0 selects menu music, 1 game music and 2 result music when startApp resumes a paused game.
     */
    public int musicState; // 音乐播放状态

    /**
     * Created in resetRound after the previous one is shut down. getHands, getTable,
     * remainingTiles and every dispatch read it, so they need resetRound to have run first.
     */
    private RoundController gameSession;
    /**
     * Indexed by seat minus one; each seat starts at 100 and settleScores adds roundScores into
     * it.
     */
    public int[] totalScores;
    /**
     * Filled by computeScores in finishRound; resetRound zeroes it only when an earlier session
     * exists.
     */
    public int[] roundScores;
    public int deals; // 游戏回合数
    /**
     * Counts rounds in a row where the dealer keeps the seat; settleScores resets it to 0 when the
     * dealer moves.
     */
    public int passCount;
    /**
     * Seat number from 1 to 4, chosen at random in prepareGame and moved by settleScores.
     */
    public int dealer;
    /**
     * Seat number from 1 to 4 that computeScores scores as the winner; finishRound sets it to 1.
     */
    public static int currentSeat;
    /**
     * Four rows, one per seat; computeScores reads only column 4 of each row. finishRound replaces
     * the array with the controller's stats.
     */
    public static int[][] seatTallies = new int[4][5];

    /**
     * Created on the first showInfo call and reused afterwards.
     */
    public Alert infoAlert;
    /**
     * Set by endTurn and cleared by requestScoring; while set, refreshGame does not post message
     * 508.
     */
    private boolean resultPending;
    /**
     * Holds the last canWinWith result from applyPlay or recordAction; refreshGame starts a new
     * round in tableState while it is true.
     */
    private boolean canSettle;

    // 构造函数,初始化游戏变量
    public MainGame() {
        totalScores = new int[]{100, 100, 100, 100};
        roundScores = new int[4];
        screenStack = new Vector();
        paused = false;
        // loadImage returns null for a missing resource, so any image field may be null.
        menuFrameImage = loadImage("/menuframe.png");
        arrowImages = new Image[2];
        arrowImages[0] = loadImage("/arrow21.png");
        arrowImages[1] = loadImage("/arrow22.png");

        iconImages = new Image[2];
        iconImages[0] = loadImage("/gameset_icon11.png");
        iconImages[1] = loadImage("/gameset_icon12.png");
        optionIcons = new Image[3];
        optionIcons[0] = loadImage("/gameset_icon41.png");
        optionIcons[1] = loadImage("/gameset_icon42.png");
        optionIcons[2] = loadImage("/gameset_icon43.png");
        manImages = new Image[5];
        manImages[0] = loadImage("/man1.png");
        manImages[1] = loadImage("/man0.png");
        manImages[2] = loadImage("/man3.png");
        manImages[3] = loadImage("/man4.png");
        manImages[4] = loadImage("/man5.png");
        // prepareGame picks four of these five names through menuScreen.seatPlayers.
        playerNames = new String[5];
        playerNames[0] = "玩家1";
        playerNames[1] = "玩家2";
        playerNames[2] = "玩家3";
        playerNames[3] = "玩家4";
        playerNames[4] = "玩家5";
        // A loop count of -1 repeats a track without end, and 1 plays it once. If any creation
        // throws, the players already built are kept and the rest stay null.
        try {
            menuMidi = Manager.createPlayer(this.getClass().getResourceAsStream("/1.mid"), "audio/midi");
            menuMidi.setLoopCount(-1);
            gameMidi = Manager.createPlayer(this.getClass().getResourceAsStream("/2.mid"), "audio/midi");
            gameMidi.setLoopCount(-1);
            resultMidi = Manager.createPlayer(this.getClass().getResourceAsStream("/3.mid"), "audio/midi");
            resultMidi.setLoopCount(-1);
            winMidi = Manager.createPlayer(this.getClass().getResourceAsStream("/6.mid"), "audio/midi");
            winMidi.setLoopCount(1);
            loseMidi = Manager.createPlayer(this.getClass().getResourceAsStream("/7.mid"), "audio/midi");
            loseMidi.setLoopCount(1);
        } catch (Exception e) {
        }
        // Theme 0 supplies the starting background, table and card back images.
        setTheme(0);
        gameRunning = false;
        // Sound starts off, so the play methods stay silent until soundOn is set.
        soundOn = false;
        musicState = 0;
        phase = 0;
        mode = 0;
    }

    /**
     * Read only when startApp resumes from a pause, to decide whether music is restarted.
     */
    public boolean gameRunning; // 游戏运行状态,标识游戏是否已开始

    // 设置游戏的主题,根据参数加载不同主题的图片素材
    public void setTheme(int i) {
        // A value other than 0, 1 or 2 leaves all three theme images unchanged.
        if (i == 0) {
            backImage = loadImage("/back1.png");
            tableImage = loadImage("/mtable1.png");
            cardBackImage = loadImage("/cardsBack1.png");
        }

        if (i == 1) {
            backImage = loadImage("/back2.png");
            tableImage = loadImage("/mtable2.png");
            cardBackImage = loadImage("/cardsBack2.png");
        }

        if (i == 2) {
            backImage = loadImage("/back3.png");
            tableImage = loadImage("/mtable3.png");
            cardBackImage = loadImage("/cardsBack3.png");
        }
    }

    // 启动应用程序,初始化显示器,创建游戏和菜单界面,设置当前显示的界面
    public void startApp() throws MIDletStateChangeException {
        // paused is false on the first start and after any start that was not preceded by
        // pauseApp; in that case both screens are built anew and the menu is shown.
        if (!paused) {
            if (display == null) {
                display = Display.getDisplay(this);
            }
            gameScreen = new GameCanvas(this);
            menuScreen = new MenuCanvas(this, true);
            display.setCurrent(menuScreen);
        } else {
            // On resume, music is touched only once a game is running; musicState picks the track,
            // and with sound off every player is stopped instead.
            if (gameRunning) {
                if (soundOn) {

                    if (musicState == 0) {
                        playMenuMusic();
                    }
                    if (musicState == 1) {
                        playGameMusic();
                    }
                    if (musicState == 2) {
                        playResultMusic();
                    }
                } else {
                    stopAllMusic();
                }
            }
        }
        // Cleared after either branch, so the next startApp without a pause rebuilds the screens.
        paused = false;
    }

    // 暂停应用程序
    public void pauseApp() {
        // Only the flag changes here; startApp reads it to tell a resume from a first start.
        paused = true;
    }

    // 销毁应用程序,清理资源并通知系统应用程序已销毁
    public void destroyApp(boolean flag) throws MIDletStateChangeException {
        System.gc();
        notifyDestroyed();
    }

    public void prepareGame() {
        for (int i = 0; i < 4; i++) {
            // Each entry of menuScreen.seatPlayers must be an index from 0 to 4 into playerNames.
            gameScreen.playerNames[i] = playerNames[menuScreen.seatPlayers[i]];
        }
        // Gives a seat from 1 to 4: nextInt of -7 gives 7 % 4 + 1 = 4. Even
        // Math.abs(Integer.MIN_VALUE), which stays negative, has remainder 0 and so gives seat 1.
        dealer = Math.abs(new Random().nextInt()) % 4 + 1;
        // resetRound calls display.setCurrent, so display must already exist from startApp.
        resetRound();
    }

    // 绘制边框,用于界面元素的边框绘制
    public void drawFrame(Graphics g, int i, int j, int k, int l) {
        // The black fill covers k by l pixels, while the edge lines run to i + k and j + l, so the
        // outline is one pixel larger on the right and bottom. Top and left edges are dark and
        // bottom and right edges lighter.
        g.setColor(0, 0, 0);
        g.fillRect(i, j, k, l);
        g.setColor(19, 21, 29);
        g.drawLine(i, j, i + k, j);
        g.drawLine(i, j, i, j + l);
        g.setColor(84, 102, 154);
        g.drawLine(i, j + l, i + k, j + l);
        g.drawLine(i + k, j, i + k, j + l);
    }

    public void resetRound() {
        // On the first round there is no session yet and roundScores keeps the zeros from the
        // constructor.
        if (gameSession != null) {
            gameSession.shutdown();
            for (int i = 0; i < 4; i++) {
                roundScores[i] = 0;
            }
        }
        // Each round gets a new controller and table state; dealing happens before gameScreen is
        // shown.
        gameSession = new RoundController(this);
        tableState = new RoundState();
        gameSession.deal();
        display.setCurrent(gameScreen);
    }

    public void onMenuDismissed(Displayable displayable) {
        // The continue option is added before the menu is shown again.
        menuScreen.addContinueOption();
        display.setCurrent(menuScreen);
    }

    public TileList[] getHands() {
        // Returns the controller's own array of hands.
        return gameSession.hands;
    }

    // 发送选中的牌和其组合
    public void sendSelection(Tile tile, Tile[] tiles) {
        // Only tiles[1] and tiles[2] go into the message, so the array needs at least three
        // entries.
        Vector vector = new TileList();
        vector.addElement(tiles[1]);
        vector.addElement(tiles[2]);
        dispatch(822, new Object[]{new Integer(1), vector});
    }

    public TileList[] getTable() {
        return gameSession.bonusTiles;
    }

    // 保存记录到存储中,用于游戏数据的保存
    public static void saveRecord(String name, String value, boolean asUtf) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            byte data[] = null;
            if (!asUtf) {
                data = value.getBytes();
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(value);
                data = bytes.toByteArray();
            }
            // Record ids in a record store start at 1, so the first addRecord creates record 1 and
            // later saves overwrite it.
            if (store.getNumRecords() != 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A store left open by a failed write is still closed.
            try {
                // If opening failed, store is null and the exception from this call is swallowed
                // by the inner catch, so nothing is saved.
                store.closeRecordStore();
            } catch (Exception closing) {
            }
        }
    }

    public void recordPung(int seat, Tile tile, TileList group)// 记录碰牌,更新游戏状态
    {
        tableState.storeCardInPile(seat, tile, group);
        // Emblem codes in this class are 1 for every kind of kong, 2 for a pung and 3 for a chow.
        gameScreen.setEmblem(seat, 2);
    }

    public void finishRound() {
        // Stats are copied before scoring because computeScores reads seatTallies.
        seatTallies = gameSession.getPlayerStats();
        // Scores are computed with seat 1 as the winning seat.
        currentSeat = 1;
        boolean[] flags = {
                tableState.winOnDiscard, tableState.selfDrawn, tableState.goldWait, tableState.doubleGold, tableState.tripleGold
        };
        // The last true flag wins, so a later entry in flags overrides any earlier one. If no flag
        // is set, i stays -1.
        int i = -1;
        for (int j = 0; j < 5; j++) {
            if (flags[j]) {
                i = j;
            }
        }

        // Flags 1 to 4 give a fan bonus of 4 to 7: selfDrawn alone gives 4, tripleGold gives 7.
        // winOnDiscard alone, or no flag, leaves fanBonus as it was.
        if (i >= 1 && i <= 4) {
            RoundController.fanBonus = i + 3;
        }
        // specialFlag raises the bonus to 8, but only for selfDrawn or goldWait.
        if ((i == 1 || i == 2) && tableState.specialFlag) {
            RoundController.fanBonus = 8;
        }
        // The first element of the returned vector is a Hashtable whose "score" entry, an Integer,
        // is the base score passed to computeScores.
        Vector vector = tableState.getGroupForSeat(dealer, i);
        roundScores = computeScores(((Integer) ((Hashtable) vector.elementAt(0)).get("score")).intValue());
        dispatch(816, new Object[]{
                new Integer(1), vector
        });
    }

    public void recordExposedKong(int seat, Tile tile, TileList group) {
        tableState.attachToPile(seat, tile, group);
        gameScreen.setEmblem(seat, 1);
    }

    public void recordConcealedKong(int seat, TileList group) {

        tableState.storeGroupInPile(seat, group);
        gameScreen.setEmblem(seat, 1);
    }

    public void recordChow(int seat, Tile tile, TileList group) {

        tableState.placeCardInPile(seat, tile, group);
        gameScreen.setEmblem(seat, 3);
    }

    public void exchangeCards(TileList first, TileList second) {
        // first becomes the hand and second the pair tiles; the hand is then redrawn from
        // tableState.
        tableState.pairTiles = second.copy();
        tableState.handTiles = first.copy();
        gameScreen.setHand(tableState);
    }

    private void sendMessage(int i) {
        // Posts a bare message code with no payload.
        dispatch(i, null);
    }

    private void dispatch(int i, Object[] aobj) {
        // Every message goes to the current gameSession; in every call in this class the payload
        // starts with Integer 1, the human seat.
        gameSession.postMessage(i, aobj);
    }

    public void showMenu() {
        display.setCurrent(menuScreen);
    }

    // 处理其他人的出牌
    public boolean applyPlay(int i, Tile tile, boolean claimed) {
        // i is the seat that played. Seat 1's own plays skip every check and are only recorded and
        // shown.
        boolean offered = false;
        if (i != 1) {
            // canSettle is overwritten on every play by another seat.
            canSettle = tableState.canWinWith(tile);
            if (canSettle) {
                tableState.winOnDiscard = true;

                gameScreen.enableMenuItem(0);
                offered = true;
            }
            if (tableState.canClaimCard(tile)) {
                gameScreen.enableMenuItem(2);
                offered = true;
            }
            if (tableState.canTripleClaim(tile)) {
                gameScreen.setSelectedCards(tableState.collectCards());
                offered = true;
            }
            // claimed tells whether a computer seat already took the tile.
            if (!claimed) {
                // Sets are only looked for when the tile comes from the seat just before seat 1,
                // and only when no computer seat claimed it.
                if (RoundState.previousSeat(i) == 1) {
                    Tile[][] sequences = tableState.findSequences(tile);
                    if (sequences[0] != null || sequences[1] != null || sequences[2] != null) {
                        gameScreen.setSets(sequences);
                        offered = true;
                    }
                }
            }
        }
        // The offers above are computed before the play is recorded in tableState and shown.
        tableState.onPlayerAction(i, tile);
        gameScreen.setPicked(i, tile);
        return offered;
    }

    public void showScore(int i) {
        // fanBonus is forced to 8 here. i is 1-based, while the tableState lookups take i - 1.
        RoundController.fanBonus = 8;
        dispatch(820, new Object[]{
                new Integer(1), new Integer(tableState.getCardType(i - 1)), tableState.getMatchingCards(i - 1)
        });
    }

    public void exitGame() {
        System.gc();
        notifyDestroyed();
    }

    public void recordAddedKong(int i, TileList tilelist) {

        tableState.extendPileGroup(i, tilelist);
        gameScreen.setEmblem(i, 1);
    }

    public int remainingTiles() {
        // Asks the current controller, so resetRound must have run.
        return gameSession.remainingTiles();
    }

    public void requestScoring(Tile tile) {
        // Clearing the flag lets the next refreshGame post message 508 again.
        resultPending = false;
        dispatch(828, new Object[]{
                new Integer(1), tile
        });
    }

    public void showGame() {
        display.setCurrent(gameScreen);
    }

    // 出牌时调用
    public void recordAction(int seat, Tile card) {

        tableState.onDiscard(seat, card);
        // Honor tiles are not cleared from the picked display.
        if (!card.isHonor()) {
            gameScreen.clearPicked(seat, card);
        }
        // Only the human seat checks for a self-drawn win, and only on a non-honor tile.
        if (seat == 1 && !card.isHonor()) {
            // After goldWait or doubleGold, the settle option is enabled without a new check.
            // canSettle then keeps its earlier value.
            if (!tableState.goldWait && !tableState.doubleGold) {
                // A null tile asks whether the current hand already wins without an extra tile.
                canSettle = tableState.canWinWith(null);
            } else {
                gameScreen.enableMenuItem(0);
            }
            // A true value kept from an earlier check also marks selfDrawn here.
            if (canSettle) {
                tableState.selfDrawn = true;
                gameScreen.enableMenuItem(0);
            }
        }

    }

    public void refreshGame()// 刷新牌桌
    {
        if (!resultPending) {
            sendMessage(508);
        }
        if (canSettle) {
            // Runs after the message is posted, and only while canSettle is still true.
            tableState.startRound();
        }
    }

    public void endTurn() {
        // Claimed cards are shown only when collectClaims reports any.
        if (tableState.collectClaims()) {
            gameScreen.setSelectedCards(tableState.collectCards());
        }
        gameScreen.selectLastCard();
        // Holds back message 508 in refreshGame until requestScoring clears it.
        resultPending = true;
    }

    public void sendState(Tile tile) {
        // The payload carries the pairs collected from tableState.
        dispatch(818, new Object[]{
                new Integer(1), tableState.collectPairs()
        });
    }

    // 显示游戏帮助
    public void showHelp() {
        // GameCanvas.screen is static and picks the page gameScreen draws: 6 for help, 10 for
        // settings and 30 for about.
        GameCanvas.screen = 6;
        screenStack.addElement(menuScreen);
        display.setCurrent(gameScreen);
    }

    // 显示游戏设置
    public void showSettings() {
        GameCanvas.screen = 10;
        // menuScreen is pushed before the switch, as in showHelp and showAbout.
        screenStack.addElement(menuScreen);
        display.setCurrent(gameScreen);
    }

    public void showAbout() {
        GameCanvas.screen = 30;
        screenStack.addElement(menuScreen);
        display.setCurrent(gameScreen);
    }

    // 显示信息
    public void showInfo(String s) {
        if (infoAlert == null) {
            infoAlert = new Alert("信息：", s, null, AlertType.INFO);
            // The alert stays until the user dismisses it. One alert is reused and only its text
            // changes.
            infoAlert.setTimeout(Alert.FOREVER);
        }
        // The text is replaced on every call, including the first one.
        infoAlert.setString(s);
        display.setCurrent(infoAlert);
    }

    /**
     * x and y are the top-left of the white text.
     */
    public void drawTextLarge(Graphics g, String s, int x, int y) {
        // The black copies at three one-pixel offsets must come before the white text so the
        // shadow stays behind it.
        g.setColor(0);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(255, 255, 255);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawTextSmall(Graphics g, String s, int i, int j) {
        // x is the centre of the text.
        g.setColor(0);
        g.drawString(s, i, j + 1, Graphics.TOP | Graphics.HCENTER);
        g.drawString(s, i + 1, j, Graphics.TOP | Graphics.HCENTER);
        g.drawString(s, i + 1, j + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(255, 255, 255);
        g.drawString(s, i, j, Graphics.TOP | Graphics.HCENTER);
    }

    public Image loadImage(String s) {
        // Prints the path and returns null when the image cannot be created.
        Image image = null;
        try {
            image = Image.createImage(s);
        } catch (Exception e) {
            System.out.println("No pic" + s);
        }
        return image;
    }

    // 播放菜单音乐
    public final void playMenuMusic() {
        // Each play method stops every player first, so at most one track started here plays at a
        // time; with sound off it just stops them all.
        stopAllMusic();
        try {
            if (soundOn) {
                menuMidi.start();
            }
        } catch (Exception exception) {
            System.out.println("error");
        }
    }

    // 播放游戏音乐
    public final void playGameMusic() {
        stopAllMusic();
        try {
            if (soundOn) {
                gameMidi.start();
            }
        } catch (Exception exception) {
            System.out.println("error");
        }
    }

    // 播放结果音乐
    public final void playResultMusic() {
        stopAllMusic();
        try {
            if (soundOn) {
                resultMidi.start();
            }
        } catch (Exception exception) {
            System.out.println("error");
        }
    }

    /**
     * winMidi has a loop count of 1, so it plays once.
     */
    public final void playWinMusic() {
        stopAllMusic();
        try {
            if (soundOn) {
                winMidi.start();
            }
        } catch (Exception exception) {
            System.out.println("error");
        }
    }

    // 停止所有音乐
    public final void stopAllMusic() {
        try {
            // Only playing players get stopped. A null player from a failed load ends the loop at
            // the NullPointerException.
            if (menuMidi.getState() == Player.STARTED) {
                // A MediaException from any stop also skips the players after it.
                menuMidi.stop();
            }
            if (gameMidi.getState() == Player.STARTED) {
                gameMidi.stop();
            }
            if (resultMidi.getState() == Player.STARTED) {
                resultMidi.stop();
            }
            if (winMidi.getState() == Player.STARTED) {
                winMidi.stop();
            }
            if (loseMidi.getState() == Player.STARTED) {
                loseMidi.stop();
            }
        } catch (MediaException ex) {
        } catch (NullPointerException e) {
            System.out.println("Sounds.close() error");
        }
    }

    public int[] computeScores(int i) {
        // j, k and l are the other three seats going back from currentSeat: with currentSeat 1
        // they are 4, 3 and 2. Both currentSeat and dealer must be from 1 to 4.
        int j = previousSeat(currentSeat);
        int k = previousSeat(j);
        int l = previousSeat(k);
        int[] ai = new int[4];
        if (currentSeat == dealer) {
            // A winning dealer takes 6i plus three times its own tally, and each other seat pays
            // 2i plus that tally, adjusted by its own tally against the other two. The adjustments
            // cancel, so the four scores sum to zero.
            ai[currentSeat - 1] = i * 6 + seatTallies[currentSeat - 1][4] * 3;
            ai[j - 1] = 2 * seatTallies[j - 1][4] - seatTallies[k - 1][4] - seatTallies[l - 1][4] - (i * 2 + seatTallies[currentSeat - 1][4]);
            ai[k - 1] = 2 * seatTallies[k - 1][4] - seatTallies[j - 1][4] - seatTallies[l - 1][4] - (i * 2 + seatTallies[currentSeat - 1][4]);
            ai[l - 1] = 2 * seatTallies[l - 1][4] - seatTallies[j - 1][4] - seatTallies[k - 1][4] - (i * 2 + seatTallies[currentSeat - 1][4]);
        } else {
            ai[currentSeat - 1] = i * 4 + seatTallies[currentSeat - 1][4] * 3;
            // The dealer pays twice the base and the other two once, so the multipliers add up to
            // the winner's 4. With i = 5, all tallies 0, winner 1 and dealer 3: seat 1 gets 20,
            // seat 3 pays 10, seats 4 and 2 pay 5 each.
            int i1 = j != dealer ? 1 : 2;
            int j1 = k != dealer ? 1 : 2;
            int k1 = l != dealer ? 1 : 2;
            ai[j - 1] = 2 * seatTallies[j - 1][4] - seatTallies[k - 1][4] - seatTallies[l - 1][4] - (i * i1 + seatTallies[currentSeat - 1][4]);
            ai[k - 1] = 2 * seatTallies[k - 1][4] - seatTallies[j - 1][4] - seatTallies[l - 1][4] - (i * j1 + seatTallies[currentSeat - 1][4]);
            ai[l - 1] = 2 * seatTallies[l - 1][4] - seatTallies[j - 1][4] - seatTallies[k - 1][4] - (i * k1 + seatTallies[currentSeat - 1][4]);
        }
        return ai;
    }

    public int previousSeat(int i) {
        // Wraps 1 to 4; any other value just drops by one, so 3 gives 2.
        if (i == 1) {
            return 4;
        }
        return i - 1;
    }

    public void settleScores(int i, boolean flag, TileList tilelist) {
        int j = 0;
        do {
            // Adds exactly four entries, one per seat.
            totalScores[j] += roundScores[j];
        } while (++j < 4);
        // Only seat 1's total is saved, as decimal text in the store named "score".
        saveRecord("score", totalScores[0] + "", false);
        gameScreen.showResult(i, flag, gameSession.hands, tilelist, roundScores);
        // With i of 0 or the dealer's own seat, the dealer keeps the seat and passCount grows.
        if (i == 0 || i == dealer) {
            passCount++;
            return;
        }
        // Otherwise the round count grows and the dealer moves to the seat that
        // RoundState.previousSeat gives.
        deals++;
        passCount = 0;
        dealer = RoundState.previousSeat(dealer);
    }
}
