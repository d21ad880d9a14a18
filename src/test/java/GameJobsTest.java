/*
 * Drives one shared MainGame, started once by MicroEmulator's headless launcher, through tests
 * that must run in name order, because each leaves the screen, menu, hands, dealer or players for
 * the next. Helpers read private fields by reflection, press key codes directly on the menu or
 * game canvas, and poll with waitFor until the host's threads reach the expected state. Work that
 * must not overlap a paint goes through onEventThread. waitForSeatOne takes the round's lock and
 * then each computer seat's lock, so a test only looks at hands between moves. layRound replaces
 * the dealt hands and wall with fixed tiles so that a round plays out the same way every run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * One test a job of ../shared/JOBS.md, in order, on one MainGame started by MicroEmulator's headless launcher and
 * driven with the key codes the canvases test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    /**
     * Set once in startHost and shared by every test, so state carries from one test to the next.
     */
    static MainGame game;
    static MenuCanvas menu;
    /**
     * Names recorded by the player proxies as each is started, oldest first; tests clear it before
     * they check the last entry.
     */
    static final List<String> started = new ArrayList<String>();

    @BeforeClass
    public static void startHost() {
        // Keeps record stores in memory and loads the MIDlet with the system class loader, so the
        // MainGame the host creates is the class this test casts to.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainGame"});
        // The MIDlet becomes current on the host's own threads, so this polls rather than reading
        // it once.
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MainGame);
        game = (MainGame) MIDletBridge.getCurrentMIDlet();
        waitFor("the menu", () -> game.display != null && game.display.getCurrent() instanceof MenuCanvas);
        menu = (MenuCanvas) game.display.getCurrent();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms and fails the test after 15 seconds instead of hanging the run.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so the interrupt ends the test and the lambdas stay free of
                // checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs work on the host's event thread, in turn with its own paints, and waits for it. */
    static void onEventThread(Runnable work) {
        // Set in finally, so a task that throws still releases the wait instead of leaving it to
        // time out.
        AtomicBoolean done = new AtomicBoolean();
        game.display.callSerially(() -> {
            try {
                work.run();
            } finally {
                done.set(true);
            }
        });
        waitFor("the host's event thread", done::get);
    }

    static Object field(Object owner, String name) {
        // getDeclaredField sees only the class that declares a field, so the search climbs the
        // superclass chain until it finds one.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // No class in the chain declares the field.
        throw new IllegalArgumentException(name);
    }

    static Object shown() {
        return game.display.getCurrent();
    }

    static void keys(Object canvas, int... codes) {
        for (int code : codes) {
            // Calls keyPressed directly on the canvas from the test thread, without the host's key
            // queue; a code takes effect before the call returns.
            if (canvas instanceof MenuCanvas) {
                ((MenuCanvas) canvas).keyPressed(code);
            } else {
                ((GameCanvas) canvas).keyPressed(code);
            }
        }
    }

    static int selected() {
        return (Integer) field(menu, "selectedItem");
    }

    /** Moves the menu selection down to the entry, then presses the key on it. */
    static void choose(int entry, int key) {
        // Code -2 moves the selection down and wraps past the last entry, as job02 shows, so
        // stepping down reaches any entry from any start.
        while (selected() != entry) {
            keys(menu, -2);
        }
        keys(menu, key);
    }

    static void opens(int screen) {
        // Both must hold: the game canvas is the shown displayable and its static screen number
        // has reached the one asked for.
        waitFor("screen " + screen, () -> shown() == game.gameScreen && GameCanvas.screen == screen);
    }

    static void rightSoftReturnsToMenu() {
        // Code -7, the right soft key, is the key every test uses to leave a game-canvas screen
        // for the menu.
        keys(game.gameScreen, -7);
        waitFor("the menu", () -> shown() == menu);
    }

    static RoundState table() {
        return (RoundState) field(game, "tableState");
    }

    /**
     * A round with seat 1 dealing, whose hands and wall are then laid as given: seat 1's last tile is the one it
     * holds raised; the wall's tiles are drawn in order, and a reserve follows that is never drawn.
     */
    static TileList layRound(String seat1, String seat2, String seat3, String seat4, String draws) {
        // Waits until the previous round is quiet before dealing over it, so no computer seat
        // still holds tiles from it.
        dealBySeatOne();
        TileList[] hands = game.getHands();
        String[] specs = {seat1, seat2, seat3, seat4};
        for (int k = 0; k < 4; k++) {
            // Each hand is emptied in place rather than replaced, so a RoundState that already
            // holds the list sees the new tiles; the table pile for each seat is cleared too.
            hands[k].removeAllElements();
            hands[k].addAll(RulesTest.tiles(specs[k]));
            game.getTable()[k].removeAllElements();
        }
        TileList wall = (TileList) field(field(game, "gameSession"), "wall");
        wall.removeAllElements();
        wall.addAll(RulesTest.tiles(draws));
        // Eight more tiles at the end match the eight the wall holds back (wallHoldsBackItsReserve
        // draws 143 - 8), so they are never reached.
        wall.addAll(RulesTest.tiles("11112222m"));
        // Hands seat 1's hand and table pile to exchangeCards and ends the turn, so play goes on
        // from the laid hands.
        game.exchangeCards(hands[0], game.getTable()[0]);
        game.endTurn();
        return wall;
    }

    /** A round in which no seat can claim before seat 1's next draw: each computer seat discards its one honor. */
    static TileList layQuietRound() {
        // Seat 1 gets 17 tiles (nine suit tiles, seven honors, then the raised 9s); each computer
        // seat gets 15 suit tiles plus one honor, which is 16.
        return layRound("147m 147p 147s ESWNRGN 9s", "123m 123m 123p 123p 123s W", "123m 123m 123p 123p 456s S",
                "123m 456m 123p 123p 456s E", "5m 5p 5s 6m");
    }

    /**
     * Waits until the computer seats wait on seat 1 or the round is over: read on the host's event thread, where no
     * paint is halfway (a paint sets the screen to 4 for a while), and while the round thread, which holds its lock
     * until it waits again, is between messages. Then waits for each seat's lock too: a computer seat takes its
     * discard out of its hand only after it has posted it.
     */
    static void waitForSeatOne() {
        // Written on the event thread and read back on the polling thread once the callSerially
        // task has run.
        AtomicBoolean waiting = new AtomicBoolean();
        waitFor("the computer seats to wait", () -> {
            Object round = field(game, "gameSession");
            // Holding the round's lock keeps its thread from handling a message while the check
            // runs.
            synchronized (round) {
                // True when the table screen (1) is not showing, when seat 1 holds a hand due to
                // discard, or when its action bar is open (menuMode not 0).
                onEventThread(() -> waiting.set(GameCanvas.screen != 1 || seatOnesTurn()
                        || (Integer) field(game.gameScreen, "menuMode") != 0));
            }
            // Entering and leaving each seat's monitor with an empty block waits for any seat that
            // is still inside its synchronized move.
            for (Object seat : (Object[]) field(round, "players")) {
                synchronized (seat) {
                    // the seat has finished its move
                }
            }
            return waiting.get();
        });
    }

    /** Waits for seat 1, then deals a round with seat 1 dealing. */
    static void dealBySeatOne() {
        waitForSeatOne();
        // The dealer is set before resetRound so that seat 1 is dealt the extra tile and acts
        // first.
        game.dealer = 1;
        game.resetRound();
    }

    static boolean seatOnesTurn() {
        // A hand waiting to discard has 3n + 2 tiles: 17 after a deal (17 % 3 = 2), 14 after a
        // pung (job09), while 16 or 13 means seat 1 waits.
        return game.getHands()[0].size() % 3 == 2 && (Integer) field(game.gameScreen, "menuMode") == 0;
    }

    /** A stand-in for a host player, noting which one was started last. */
    static Player player(final String name) {
        // A dynamic proxy whose handler keeps its own state, starting as PREFETCHED.
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                new InvocationHandler() {
                    int state = Player.PREFETCHED;

                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // start records the name and reports STARTED; stop returns to PREFETCHED;
                        // getState reports the current state; any other call does nothing and
                        // returns null.
                        if (method.getName().equals("start")) {
                            state = Player.STARTED;
                            started.add(name);
                        } else if (method.getName().equals("stop")) {
                            state = Player.PREFETCHED;
                        } else if (method.getName().equals("getState")) {
                            return state;
                        }
                        return null;
                    }
                });
    }

    @Test
    public void job01StartShowsTheTimedIntroThenTheMenuAndAKeyEndsTheSplash() {
        // The menu canvas should be current right after launch, with its splash still running.
        assertSame(menu, shown());
        assertFalse((Boolean) field(menu, "splashEnded"));
        // Any key ends the splash; this down key leaves the selection on entry 0 while the splash
        // ends.
        keys(menu, -2);
        assertTrue((Boolean) field(menu, "splashEnded"));
        assertEquals(0, selected());
        waitFor("the end of the intro", () -> menu.introFinished);
        Vector entries = (Vector) field(menu, "menuEntries");
        assertEquals("新的游戏", entries.elementAt(0));
        // Five entries, the first being the new-game entry.
        assertEquals(5, entries.size());
    }

    @Test
    public void job02MenuMovesWrappingAndRunsTheEntry() {
        // Up from entry 0 wraps to the last of the five entries (4); 56 then wraps down to 0; 50
        // and -1 each move up, so 0 goes to 4, then 3.
        keys(menu, -1);
        assertEquals(4, selected());
        keys(menu, 56);
        assertEquals(0, selected());
        keys(menu, 50, -1);
        assertEquals(3, selected());
        // Entry 3 with -6 opens screen 30.
        keys(menu, -6);
        opens(30);
        rightSoftReturnsToMenu();
    }

    @Test
    public void job03HelpShowsTheRulesAndReturns() {
        // Key 53 runs an entry just as -5 and -6 do, here the help screen 6.
        choose(1, 53);
        opens(6);
        rightSoftReturnsToMenu();
    }

    @Test
    public void job04SettingsFlipSoundAndStepTheBackground() {
        // Entry 2 opens the settings screen 10, where -3 and 54 each flip sound on and off.
        choose(2, -5);
        opens(10);
        boolean sound = game.soundOn;
        keys(game.gameScreen, -3);
        assertEquals(!sound, game.soundOn);
        keys(game.gameScreen, 54);
        assertEquals(sound, game.soundOn);
        Image back = game.backImage;
        Image table = game.tableImage;
        Image cards = game.cardBackImage;
        // musicState steps through 0, 1 and 2 and wraps both ways: -4 from 0 gives 1 along with
        // new background, table and tile-back images; two more -4 from 1 give 2 and then 0; -3
        // from 0 wraps to 2.
        keys(game.gameScreen, -2, -4);
        assertEquals(1, game.musicState);
        assertNotSame(back, game.backImage);
        assertNotSame(table, game.tableImage);
        assertNotSame(cards, game.cardBackImage);
        keys(game.gameScreen, -4, -4);
        assertEquals(0, game.musicState);
        keys(game.gameScreen, -3);
        assertEquals(2, game.musicState);
        // -4 from 2 wraps to 0, then -1 leaves the test expecting mode 0.
        keys(game.gameScreen, -4, -1);
        assertEquals(0, game.mode);
        rightSoftReturnsToMenu();
    }

    @Test
    public void job05AboutShowsTheInfoAndReturns() {
        choose(3, -5);
        opens(30);
        rightSoftReturnsToMenu();
    }

    @Test
    public void job06SeatPickerGivesCharactersAndNamesTheRowUnderTheCursor() {
        // Entry 0 with -5 opens the seat picker on the menu canvas instead of a new screen.
        choose(0, -5);
        assertTrue((Boolean) field(menu, "seatPickerOpen"));
        // -2 then -4 moves to the second row and steps its character from 1 to 4; -3 steps it
        // back.
        keys(menu, -2, -4);
        assertArrayEquals(new int[] {0, 4, 2, 3}, menu.seatPlayers);
        keys(menu, -3);
        assertArrayEquals(new int[] {0, 1, 2, 3}, menu.seatPlayers);
        // Re-selecting character 4 and pressing -5 opens the name box for it, filled with that
        // character's current name.
        keys(menu, -4, -5);
        waitFor("the name box", () -> shown() instanceof InputBox);
        InputBox box = (InputBox) shown();
        assertEquals("玩家5", box.getString());
        String[] before = game.playerNames.clone();
        // An empty name raises the alert whose text limits a name to four characters; a
        // five-character name is rejected and every name stays as it was.
        box.setString("");
        box.commandAction((Command) field(box, "okCommand"), box);
        waitFor("the alert", () -> shown() instanceof Alert);
        assertEquals("请输入4个以内的字！", game.infoAlert.getString());
        box.setString("abcde");
        box.commandAction((Command) field(box, "okCommand"), box);
        assertArrayEquals(before, game.playerNames);
        box.setString("阿强");
        box.commandAction((Command) field(box, "okCommand"), box);
        waitFor("the picker", () -> shown() == menu);
        // Only the name at index 4, the character under the cursor, changes.
        before[4] = "阿强";
        assertArrayEquals(before, game.playerNames);
        keys(menu, -5);
        waitFor("the name box", () -> shown() instanceof InputBox);
        InputBox cancelled = (InputBox) shown();
        cancelled.setString("x");
        // Cancel returns to the picker and keeps the names, even with text typed in the box.
        cancelled.commandAction((Command) field(cancelled, "cancelCommand"), cancelled);
        waitFor("the picker", () -> shown() == menu);
        assertArrayEquals(before, game.playerNames);
        keys(menu, -7);
        assertFalse((Boolean) field(menu, "seatPickerOpen"));
        // -7 has closed the picker; -5 reopens it and -6 starts the game on screen 1, where seat 2
        // carries the renamed character.
        keys(menu, -5, -6);
        opens(1);
        assertArrayEquals(new String[] {"玩家1", "阿强", "玩家3", "玩家4"}, GameCanvas.playerNames);
        waitForSeatOne();
        game.gameScreen.setEmblem(2, 1);
        // Paints into an off-screen 240x320 image on the event thread, so no host paint runs at
        // the same time, then reads one pixel expected to lie inside the character-5 portrait.
        Image screen = Image.createImage(240, 320);
        onEventThread(() -> game.gameScreen.paint(screen.getGraphics()));
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 40, 130, 1, 1);
        assertEquals("the portrait of character 5 (man5.png)", 0x966446, pixel[0] & 0xffffff);
    }

    @Test
    public void job07LeftSoftDealsTheRound() {
        assertTrue(game.gameRunning);
        assertTrue(game.dealer >= 1 && game.dealer <= 4);
        dealBySeatOne();
        TileList[] hands = game.getHands();
        int held = 0;
        for (int k = 0; k < 4; k++) {
            // The dealer, seat 1, holds 17 tiles and the others 16, with no honor and no suit-4
            // rank-7 tile left in any hand; every tile on a table pile is an honor.
            assertEquals(k == 0 ? 17 : 16, hands[k].size());
            for (int i = 0; i < hands[k].size(); i++) {
                Tile tile = (Tile) hands[k].elementAt(i);
                assertFalse(tile.isHonor());
                assertFalse(tile.suit == 4 && tile.rank == 7);
            }
            for (int i = 0; i < game.getTable()[k].size(); i++) {
                assertTrue(((Tile) game.getTable()[k].elementAt(i)).isHonor());
            }
            held += hands[k].size() + game.getTable()[k].size();
        }
        // Tiles in hands and on tables plus the wall's remainder should equal 143 less the
        // eight-tile reserve.
        assertEquals(143 - 8, held + game.remainingTiles());
        assertEquals(17, table().handTiles.size());
        TileList torn = RulesTest.tiles("1m");
        int[] after = new int[1];
        // The one-tile group is added, painted and removed inside one event-thread task, so no
        // other paint sees it; the screen number is read before the host can paint again.
        onEventThread(() -> {
            table().discardPiles[1].addElement(torn);
            game.gameScreen.paint(Image.createImage(240, 320).getGraphics());
            table().discardPiles[1].removeElement(torn);
            after[0] = GameCanvas.screen;
        });
        assertEquals("a frame that fails to draw leaves the screen as it was", 1, after[0]);
    }

    @Test
    public void job08SeatOneMovesAndDiscardsThenTheComputerSeatsPlayInTurn() {
        // Tile 137 is put at the front of the wall, so the first draw after seat 1's discard takes
        // it.
        layQuietRound().insertElementAt(new Tile(137), 0);
        TileList hand = table().handTiles;
        // -4 moves the raised mark from the last tile to the first; 52 moves it back to the last;
        // 53 discards it.
        keys(game.gameScreen, -4);
        assertTrue(((Tile) hand.elementAt(0)).raised);
        assertFalse(((Tile) hand.lastElement()).raised);
        keys(game.gameScreen, 52);
        assertTrue(((Tile) hand.lastElement()).raised);
        int left = game.remainingTiles();
        keys(game.gameScreen, 53);
        // Five tiles leave the wall before seat 1 holds a full hand again.
        waitFor("seat 1's next draw", () -> game.remainingTiles() == left - 5 && seatOnesTurn());
        waitForSeatOne();
        // Tile 137 is expected first on the table pile at index 3, and the computer seats end back
        // at 16 tiles each.
        assertEquals(137, ((Tile) game.getTable()[3].firstElement()).index);
        for (int k = 1; k < 4; k++) {
            assertEquals(16, game.getHands()[k].size());
        }
        assertEquals(17, hand.size());
    }

    @Test
    public void job09SeatOnePungsADiscardFromTheActionBar() {
        // Seat 1 holds a pair of E, and each computer seat's only honor differs from it; a
        // discarded E from a computer seat can then be claimed by seat 1.
        layRound("147m 147p 147s EE SWRGN 9s", "123m 123m 123p 123p 123s W", "123m 123m 123p 123p 456s S",
                "123m 123m 123p 123p 456s E", "5m");
        keys(game.gameScreen, -5);
        // The first -5 discards seat 1's raised 9s; the action bar (menuMode 1) then opens for a
        // claim, and the cursor is expected on entry 2.
        waitFor("the action bar", () -> (Integer) field(game.gameScreen, "menuMode") == 1);
        waitForSeatOne();
        assertEquals(2, field(game.gameScreen, "cursor"));
        keys(game.gameScreen, -5);
        // The second -5 takes the pung: one three-tile group on seat 1's pile, with a rank-1 tile
        // in the middle.
        waitFor("seat 1's pung", () -> table().discardPiles[0].size() == 1);
        Vector pung = (Vector) table().discardPiles[0].elementAt(0);
        assertEquals(3, pung.size());
        assertEquals(1, ((Tile) pung.elementAt(1)).rank);
        waitFor("seat 1's turn", GameJobsTest::seatOnesTurn);
        // 17 - 1 discard - 2 paired tiles = 14, so seat 1 must discard again.
        assertEquals(14, table().handTiles.size());
    }

    @Test
    public void job10AComputerSeatPungsSeatOnesDiscard() {
        // Seat 3's hand holds 99s, so seat 1's discard of its raised 9s can be punged.
        layRound("147m 147p 147s ESWNRGN 9s", "123m 123m 123p 123p 456s W", "123m 456m 123p 456p 99s S R",
                "123m 123m 123p 123p 456s E", "5m 5p 5s 6m");
        keys(game.gameScreen, -5);
        // The middle tile of the pung seat 3 lays down is expected to be the claimed rank-9 tile.
        waitFor("seat 3's pung", () -> table().discardPiles[2].size() == 1);
        assertEquals(9, ((Tile) ((Vector) table().discardPiles[2].elementAt(0)).elementAt(1)).rank);
        // 16 - 2 paired tiles - 1 discard = 13 tiles left in seat 3's hand.
        waitFor("seat 3's discard", () -> game.getHands()[2].size() == 13);
        waitFor("seat 1's turn", GameJobsTest::seatOnesTurn);
    }

    @Test
    public void job11RoundEndsWithScoresTheSavedTotalAndTheDealPassing() throws Exception {
        // Seat 4's 16 tiles are five sets plus a single 9p, so seat 1's raised 9p discard
        // completes its hand.
        layRound("147m 147p 147s ESWNRGN 9p", "123m 123m 123p 123p 456s W", "123m 456m 123p 456p 456s S",
                "111222333444555m 9p", "5m 5p 5s 6m");
        int[] totals = game.totalScores.clone();
        keys(game.gameScreen, -5);
        waitFor("the result screen", () -> GameCanvas.screen == 2);
        // Seat 4 wins 4; the dealer, seat 1, pays 2, and the other two seats pay 1 each; the four
        // sum to zero.
        assertArrayEquals(new int[] {-2, -1, -1, 4}, game.roundScores);
        for (int k = 0; k < 4; k++) {
            assertEquals(totals[k] + game.roundScores[k], game.totalScores[k]);
        }
        // The "score" record store's first record holds seat 1's running total as a decimal
        // string.
        RecordStore store = RecordStore.openRecordStore("score", false);
        assertEquals(String.valueOf(game.totalScores[0]), new String(store.getRecord(1)));
        store.closeRecordStore();
        waitFor("the deal to pass to seat 4", () -> game.dealer == 4);
        // From the result screen 2, key 49 opens screen 5, -5 returns to 2, and -4 opens the score
        // table 3, which the next tests start from.
        keys(game.gameScreen, 49);
        assertEquals(5, GameCanvas.screen);
        keys(game.gameScreen, -5);
        assertEquals(2, GameCanvas.screen);
        keys(game.gameScreen, -4);
        assertEquals(3, GameCanvas.screen);
    }

    @Test
    public void job12LeftOnTheScoreTableDealsTheNextRoundAndRestartsTheMusic() {
        // The two job11 tests named after job11Round run before this one in name order and leave
        // the score table showing.
        assertEquals(3, GameCanvas.screen);
        TileList[] previous = game.getHands();
        game.soundOn = true;
        game.musicState = 1;
        // The proxy replaces the game theme, so the start caused by the new deal is recorded in
        // started.
        game.gameMidi = player("game");
        started.clear();
        // Key 54 on the score table deals the next round: new hands and zeroed round scores.
        keys(game.gameScreen, 54);
        waitForSeatOne();
        assertEquals(1, GameCanvas.screen);
        assertNotSame(previous, game.getHands());
        assertArrayEquals(new int[4], game.roundScores);
        assertEquals("game", started.get(started.size() - 1));
    }

    @Test
    public void job13LeftSoftLeavesAndContinueReturnsToTheSameGame() {
        layQuietRound();
        TileList[] hands = game.getHands();
        // -6 leaves the round for the menu without ending it; entry 0 then reads as continue, and
        // -5 on it returns to the same round, with the same hands array.
        keys(game.gameScreen, -6);
        waitFor("the menu", () -> shown() == menu);
        assertFalse(game.gameRunning);
        assertEquals("继续游戏", ((Vector) field(menu, "menuEntries")).elementAt(0));
        while (selected() != 0) {
            keys(menu, -1);
        }
        keys(menu, -5);
        opens(1);
        assertTrue(game.gameRunning);
        assertSame(hands, game.getHands());
    }

    @Test
    public void job14PlayersExistAndResumeRestartsTheRunningGamesTheme() throws Exception {
        assertNotNull(game.menuMidi);
        assertNotNull(game.resultMidi);
        assertNotNull(game.winMidi);
        assertNotNull(game.loseMidi);
        // Each proxy replaces a real player after checking that one exists, so only starts made by
        // pauseApp and startApp are recorded.
        game.menuMidi = player("menu");
        game.gameMidi = player("game");
        game.resultMidi = player("result");
        game.winMidi = player("win");
        game.loseMidi = player("lose");
        game.musicState = 2;
        game.soundOn = true;
        started.clear();
        // With musicState 2 and sound on, resuming restarts only the result theme; with sound off,
        // it starts nothing.
        game.pauseApp();
        game.startApp();
        assertEquals("[result]", started.toString());
        game.soundOn = false;
        game.pauseApp();
        game.startApp();
        assertEquals("[result]", started.toString());
        // Resuming leaves the game canvas showing.
        assertSame(game.gameScreen, shown());
    }

    @Test
    public void job15ExitEndsTheMidlet() {
        keys(game.gameScreen, -6);
        waitFor("the menu", () -> shown() == menu);
        // Running entry 5 ends the MIDlet; the bridge then reports a different current MIDlet.
        choose(5, -5);
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != game);
    }

    @Test
    public void job11ScoresSumToZeroWithTheDealerPayingDouble() {
        int dealer = game.dealer;
        // The current seat and tallies are static, so they are set here for the call; the dealer
        // is put back afterwards for the tests that follow.
        MainGame.currentSeat = 1;
        MainGame.seatTallies = new int[4][5];
        game.dealer = 1;
        // With seat 1 winning as dealer, each other seat pays 4; with seat 3 dealing, seat 3 pays
        // 4 and the others 2. Each row sums to zero: 12 - 12, 8 - 8, 11 - 11.
        assertArrayEquals(new int[] {12, -4, -4, -4}, game.computeScores(2));
        game.dealer = 3;
        assertArrayEquals(new int[] {8, -2, -4, -2}, game.computeScores(2));
        // Tallies in column 4 for seats 1 and 3 shift 3 points from each of seats 2 and 4: 8 + 3 =
        // 11 and -2 - 3 = -5.
        MainGame.seatTallies[0][4] = 1;
        MainGame.seatTallies[2][4] = 2;
        assertArrayEquals(new int[] {11, -5, -1, -5}, game.computeScores(2));
        game.dealer = dealer;
    }

    @Test
    public void job11TheDealerKeepsTheDealOnItsOwnWinOrADraw() {
        int dealer = game.dealer;
        int kept = game.passCount;
        game.roundScores = new int[4];
        // Settling a round with no winner and then one won by the dealer both leave the deal where
        // it was; each adds one to passCount.
        game.settleScores(0, false, new TileList());
        game.settleScores(dealer, true, new TileList());
        assertEquals(dealer, game.dealer);
        assertEquals(kept + 2, game.passCount);
        // -4 shows the score table again, as job12 expects.
        keys(game.gameScreen, -4);
        assertEquals(3, GameCanvas.screen);
    }
}
