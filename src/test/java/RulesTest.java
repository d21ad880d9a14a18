/*
 * Checks the game's rules apart from any host: how tile ids map to kinds, which hands are complete
 * with or without gold tiles, seat 1's claims and how its piles are built, the computer seat's
 * answers and discards, and how the wall is drawn. tiles builds hands from a compact text spec and
 * is shared with GameJobsTest. The computer-seat tests give SearchThread a RoundController whose
 * postMessage only queues what it is sent, then wake the seat and read the queue. finished is
 * static on RoundController, so every test resets it afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on: tiles, hand checks, seat 1's claims and piles, the computer's answers, the wall. */
public class RulesTest {

    /** Tiles from a spec such as "123m 99p ESWN RG": digits then m, p or s for a suit; E S W N R G for honors. */
    static TileList tiles(String spec) {
        // Digits gather until a suit letter; each digit then becomes a tile of that suit, and any
        // other character, such as a space, is skipped.
        TileList list = new TileList();
        // Per-call copy counters indexed by a kind's base id, so "99p" gives ids 69 and 70 rather
        // than 69 twice.
        int[] used = new int[145];
        String digits = "";
        for (char c : spec.toCharArray()) {
            if (Character.isDigit(c)) {
                digits += c;
            } else if ("mps".indexOf(c) >= 0) {
                for (char d : digits.toCharArray()) {
                    // Suits are 36 ids apart and ranks 4 apart: "2p" gives base 36 + 4 = 40, whose
                    // first copy is id 41.
                    list.addElement(make(used, "mps".indexOf(c) * 36 + (d - '1') * 4));
                }
                digits = "";
            } else if ("ESWNRG".indexOf(c) >= 0) {
                // Honor kinds start at 108, four ids each: E is 109, S 113 and G 129.
                list.addElement(make(used, 108 + "ESWNRG".indexOf(c) * 4));
            }
        }
        return list;
    }

    private static Tile make(int[] used, int base) {
        // Ids run from base + 1 to base + 4; the counter cycles through the four copies of a kind.
        return new Tile(base + 1 + used[base]++ % 4);
    }

    /** A gold tile as RoundController marks it. */
    static Tile gold() {
        // Built from id 133, then marked gold with its index set to 0.
        Tile tile = new Tile(133);
        tile.gold = true;
        tile.index = 0;
        return tile;
    }

    static TileList with(TileList list, Tile... more) {
        for (Tile tile : more) {
            list.addElement(tile);
        }
        return list;
    }

    private final MahjongHand rules = new MahjongHand();

    @After
    public void clearFinished() {
        // Several tests set the static flag, and it would leak into later tests if it were left
        // set.
        RoundController.finished = false;
    }

    private static Tile assertMapping(int id, int suit, int rank, int group, int sortKey) {
        Tile tile = new Tile(id);
        // All four fields are compared as one array, so a failure shows every value at once.
        assertArrayEquals(new int[] {suit, rank, group, sortKey}, new int[] {tile.suit, tile.rank, tile.group, tile.sortKey});
        return tile;
    }

    @Test
    public void tileIdsMapToSuitRankGroupAndSortKey() {
        // Id 41 ("2p") maps to suit 2, rank 2; the winds are not honors by isHonor, but id 144 is;
        // the four copies 1 to 4 are one kind, and 4 and 5 are not.
        assertMapping(41, 2, 2, 2, 10);
        Tile east = assertMapping(109, 4, 1, 4, 27);
        assertMapping(136, 4, 7, 10, 33);
        Tile flower = assertMapping(144, 5, 4, 5, 41);
        assertTrue(flower.isHonor());
        assertFalse(east.isHonor());
        assertTrue(new Tile(1).isSameKind(new Tile(4)));
        assertFalse(new Tile(4).isSameKind(new Tile(5)));
        assertFalse(new Tile(109).isSameKind(new Tile(113)));
    }

    @Test
    public void completeHandsSplitIntoSetsAndRunsWithOnePair() {
        // Hands split into sets and runs ("123" and "555"); isCompleteWithPair needs exactly one
        // pair as well, so "11234m" passes while "11245m" does not.
        assertTrue(rules.isCompleteHand(tiles("123555m")));
        assertFalse(rules.isCompleteHand(tiles("124m")));
        assertTrue(rules.isCompleteWithPair(tiles("11234m")));
        assertFalse(rules.isCompleteWithPair(tiles("11245m")));
        assertTrue(rules.isWinningHand(tiles("123456789m 123456p 99s"), null));
        assertFalse(rules.isWinningHand(tiles("123456789m 123456p 9s 8p"), null));
        // A hand that wins as plain tiles is refused once a gold tile is added.
        assertFalse(rules.isWinningHand(with(tiles("123456789m 123456p 99s"), gold()), null));
        // "46777m" can take a tile to form a run (4-5-6 with 777), while "14777m" has no run to
        // fill.
        assertTrue(rules.canFormWithSequence(tiles("46777m")));
        assertFalse(rules.canFormWithSequence(tiles("14777m")));
    }

    @Test
    public void goldWaitsAcceptOneTwoOrThreeGolds() {
        // 15 tiles plus one gold is a gold wait; two golds with an open 45p still pass the simple
        // check. With three golds only canWinFull accepts, and not when the other tiles are
        // broken.
        TileList[] oneGold = MahjongHand.groupBySuit(with(tiles("123456789m 123456p"), gold()));
        assertTrue(rules.canWinSimple(oneGold));
        assertTrue(rules.canWinFull(oneGold));
        TileList[] twoGolds = MahjongHand.groupBySuit(with(tiles("123456789m 123p 45p"), gold(), gold()));
        assertTrue(rules.canWinSimple(twoGolds));
        TileList[] threeGolds = MahjongHand.groupBySuit(with(tiles("123456789m 123p 4p"), gold(), gold(), gold()));
        assertFalse(rules.canWinSimple(threeGolds));
        assertTrue(rules.canWinFull(threeGolds));
        TileList[] broken = MahjongHand.groupBySuit(with(tiles("123456789m 124p 5s"), gold(), gold(), gold()));
        assertFalse(rules.canWinFull(broken));
        assertFalse(rules.canWinSimple(MahjongHand.groupBySuit(with(tiles("123456789m 124457p"), gold()))));
    }

    @Test
    public void checkWinAtTakesTheCountOfGolds() {
        // The second argument is the number of golds: a single 1m with three golds wins; two golds
        // can fill 124p but not the gaps in "12p 58s".
        assertTrue(rules.checkWinAt(tiles("1m"), 3));
        assertTrue(rules.checkWinAt(tiles("123456789m 123p 4p"), 1));
        assertFalse(rules.checkWinAt(tiles("123456789m 124p 7s"), 1));
        assertTrue(rules.checkWinAt(tiles("123456789m 124p"), 2));
        assertFalse(rules.checkWinAt(tiles("123456789m 12p 58s"), 2));
    }

    @Test
    public void findSequencesOffersEachRunThroughTheTile() {
        rules.handTiles = tiles("2356m");
        // For 4m against "2356m", rows 0 to 2 hold the runs 2-3-4, 3-4-5 and 4-5-6 in that order,
        // with the other two tiles at positions 1 and 2.
        Tile[][] runs = rules.findSequences((Tile) tiles("4m").firstElement());
        assertEquals(2, runs[0][1].rank);
        assertEquals(3, runs[0][2].rank);
        assertEquals(3, runs[1][1].rank);
        assertEquals(5, runs[1][2].rank);
        assertEquals(5, runs[2][1].rank);
        assertEquals(6, runs[2][2].rank);
        // Where no run exists, for 9m here, the row is null; an honor gets no run either.
        Tile[][] none = rules.findSequences((Tile) tiles("9m").firstElement());
        assertNull(none[0]);
        assertNull(none[1]);
        assertNull(none[2]);
        Tile[][] honor = rules.findSequences((Tile) tiles("E").firstElement());
        assertNull(honor[1]);
    }

    private RoundState seatOne(String hand) {
        RoundState state = new RoundState();
        state.handTiles = tiles(hand);
        // Sorted as RoundState sorts it, so the index-based calls below see the tiles in that
        // order.
        RoundState.sortHand(state.handTiles);
        return state;
    }

    @Test
    public void seatOneClaimsNeedMatchingTilesAndNoGold() {
        // A pair of E allows a claim on an E; a single S does not; a gold is never claimable; and
        // no claim is allowed once finished is set.
        RoundState state = seatOne("123m EE S");
        Tile east = (Tile) tiles("EEE").lastElement();
        assertTrue(state.canClaimCard(east));
        assertFalse(state.canClaimCard((Tile) tiles("SS").lastElement()));
        assertFalse(state.canClaimCard(gold()));
        RoundController.finished = true;
        assertFalse(state.canClaimCard(east));
        RoundController.finished = false;
        // canTripleClaim needs three matching tiles in hand; with EEE, the claim list's first
        // entry is the claimed tile itself, of type 1, with three matching cards.
        assertFalse(state.canTripleClaim(east));
        RoundState three = seatOne("123m EEE");
        assertTrue(three.canTripleClaim(east));
        assertSame(east, three.collectCards().firstElement());
        assertEquals(1, three.getCardType(0));
        assertEquals(3, three.getMatchingCards(0).size());
        assertEquals(2, three.collectPairs().size());
    }

    @Test
    public void collectClaimsFindsConcealedAndAddedKongs() {
        // Four 1m in hand give a type-2 entry with four tiles; a pung of 5p in claimedTiles plus
        // the 5p in hand puts a type-3 entry first.
        RoundState state = seatOne("1111m 5p E");
        assertTrue(state.collectClaims());
        assertEquals(2, state.getCardType(0));
        assertEquals(4, state.getMatchingCards(0).size());
        state.claimedTiles.addElement(tiles("555p").lastElement());
        assertTrue(state.collectClaims());
        assertEquals(3, state.getCardType(0));
        assertEquals(2, state.getCardType(1));
        assertFalse(seatOne("123m 5p E").collectClaims());
    }

    @Test
    public void eachRecordCallBuildsItsPileAndUpdatesTheHand() {
        // The hand starts with 11 tiles: 11m, 2222m, 44m, 67p and E.
        RoundState state = seatOne("11m 2222m 44m 67p E");
        TileList hand = state.handTiles;
        TileList pair = new TileList();
        pair.addElement(hand.elementAt(0));
        pair.addElement(hand.elementAt(1));
        Tile claimed = (Tile) tiles("111m").lastElement();
        // A pung built from the two 1m and a claimed 1m, with the claimed tile in the middle: 11 -
        // 2 = 9 left.
        state.storeCardInPile(1, claimed, pair);
        Vector pung = (Vector) state.discardPiles[0].elementAt(0);
        assertSame(claimed, pung.elementAt(1));
        assertEquals(3, pung.size());
        assertTrue(state.claimedTiles.contains(claimed));
        assertEquals(9, hand.size());

        TileList kong = new TileList();
        for (int i = 0; i < 4; i++) {
            kong.addElement(hand.elementAt(i));
        }
        // A concealed kong of the four 2m marks its tiles concealed: 9 - 4 = 5 left.
        state.storeGroupInPile(1, kong);
        assertTrue(((Tile) kong.elementAt(0)).concealed);
        assertEquals(1, state.concealedKongCount);
        assertEquals(5, hand.size());

        TileList added = new TileList();
        added.addElement(tiles("1111m").lastElement());
        // Adding a 1m to the existing pung makes it four tiles and counts an exposed kong; the
        // hand stays at 5.
        state.extendPileGroup(1, added);
        assertEquals(4, pung.size());
        assertEquals(1, state.exposedKongCount);

        TileList run = new TileList();
        run.addElement(hand.elementAt(2));
        run.addElement(hand.elementAt(3));
        Tile five = (Tile) tiles("5p").firstElement();
        // Positions 2 and 3 of the sorted hand are now 6p and 7p; with 5p they make a run on the
        // third group, and 5 - 2 = 3 tiles are left.
        state.placeCardInPile(1, five, run);
        assertEquals(3, ((Vector) state.discardPiles[0].elementAt(2)).size());
        assertEquals(1, state.chiMelds.size());

        TileList triple = new TileList();
        triple.addElement(hand.elementAt(0));
        triple.addElement(hand.elementAt(1));
        triple.addElement(tiles("444m").lastElement());
        // Two 4m from the hand, an outside 4m and a claimed fourth make an exposed kong: 3 - 2 = 1
        // tile left, the E.
        state.attachToPile(1, (Tile) tiles("4444m").lastElement(), triple);
        assertEquals(4, ((Vector) state.discardPiles[0].elementAt(3)).size());
        assertEquals(2, state.exposedKongCount);
        assertEquals(1, hand.size());

        // Storing a pung for seat 3 goes to pile index 2 and leaves seat 1's hand untouched.
        state.storeCardInPile(3, claimed, pair);
        assertEquals(1, state.discardPiles[2].size());
        assertEquals(1, hand.size());
    }

    @Test
    public void computerAnswersWinPungOrPassAndPicksItsRun() {
        // A hand that needs only 9s answers a 9s with 6; one holding 99s answers another 9s with 2
        // and picks the two 9s; an honor it cannot use gets 0.
        SearchThread waiting = new SearchThread(null, 1, tiles("123456789m 123456p 9s"), new TileList(), 1);
        assertEquals(6, waiting.tryPlay((Tile) tiles("99s").lastElement()));
        SearchThread pair = new SearchThread(null, 1, tiles("123456789m 123p 5p 99s"), new TileList(), 1);
        assertEquals(2, pair.tryPlay((Tile) tiles("999s").lastElement()));
        assertEquals(2, pair.getChosenGroup().size());
        assertEquals(0, pair.tryPlay((Tile) tiles("E").firstElement()));
        // 15 tiles holding three 1m: a pung on the fourth uses two of them, so 15 - 2 = 13 remain
        // after claimTile.
        TileList hand = tiles("111235m 123p 456p 789s");
        SearchThread three = new SearchThread(null, 1, hand, new TileList(), 1);
        Tile fourth = (Tile) tiles("1111m").lastElement();
        assertEquals(2, three.tryPlay(fourth));
        three.claimTile(fourth, three.getChosenGroup());
        assertEquals(13, hand.size());

        SearchThread run = new SearchThread(null, 1, tiles("23789m 123p 456p 99s E"), new TileList(), 1);
        // With 23m and 789m in hand, a chow on 4m picks 2m and 3m in that order; an honor cannot
        // be chowed.
        assertTrue(run.tryChow((Tile) tiles("4m").firstElement()));
        assertEquals(2, ((Tile) run.getChosenGroup().elementAt(0)).rank);
        assertEquals(3, ((Tile) run.getChosenGroup().elementAt(1)).rank);
        assertFalse(run.tryChow((Tile) tiles("E").firstElement()));
        // Once the round is finished, no chow or pung is offered, even for a tile answered with 2
        // before.
        RoundController.finished = true;
        assertFalse(run.tryChow((Tile) tiles("4m").firstElement()));
        assertEquals(0, pair.tryPlay((Tile) tiles("999s").lastElement()));
    }

    /**
     * Holds up to four posted messages; offer drops any beyond that.
     */
    private final BlockingQueue<Object[]> posted = new ArrayBlockingQueue<Object[]>(4);

    /** A round that only notes what a computer seat posts to it. */
    private RoundController notingTable() {
        return new RoundController(null) {
            // Records each code with its data instead of acting on it, so a seat's decision can be
            // read here.
            public synchronized void postMessage(int code, Object[] data) {
                posted.offer(new Object[] {code, data});
            }
        };
    }

    /** Wakes the seat until it posts its decision, and waits until it is done with it. */
    private Object[] decide(SearchThread seat) throws InterruptedException {
        Object[] message = null;
        // Wakes again on each empty poll, up to 20 tries of half a second, so a wake that comes
        // before the seat's worker waits is not lost.
        for (int i = 0; i < 20 && message == null; i++) {
            seat.wake();
            message = posted.poll(500, TimeUnit.MILLISECONDS);
        }
        assertNotNull(message);
        // A seat takes its discard out of its hand only after posting it; taking its lock waits
        // until that is done.
        synchronized (seat) {
            return message;
        }
    }

    @Test
    public void computerWhoseClaimCompletesItsHandStillDiscardsAHandTile() throws Exception {
        RoundController table = notingTable();
        TileList hand = tiles("123456789m 123p 99p 55s");
        SearchThread seat = new SearchThread(table, 3, hand, new TileList(), 1);
        TileList pair = new TileList();
        // Positions 14 and 15 hold the 55s pair; claiming a third 5s completes the hand, yet the
        // seat must still post code 828 with a tile it held before deciding.
        pair.addElement(hand.elementAt(14));
        pair.addElement(hand.elementAt(15));
        seat.claimTile((Tile) tiles("555s").lastElement(), pair);
        TileList before = hand.copy();
        Object[] message = decide(seat);
        seat.stop();
        table.shutdown();
        assertEquals(828, message[0]);
        Tile discarded = (Tile) ((Object[]) message[1])[1];
        assertNotNull(discarded);
        assertTrue(before.contains(discarded));
    }

    @Test
    public void computerWokenBeforeItsWorkerFirstWaitsStillDecides() throws Exception {
        RoundController table = notingTable();
        SearchThread seat = new SearchThread(table, 3, tiles("123456789m 123p 99p 5s E"), new TileList(), 1);
        // Wakes at once, before the worker may have reached its wait; a message must still arrive
        // within two seconds.
        seat.wake();
        Object[] message = posted.poll(2, TimeUnit.SECONDS);
        seat.stop();
        table.shutdown();
        assertNotNull(message);
    }

    @Test
    public void computerInGoldWaitDiscardsASecondGoldThenWinsAsDoubleGold() throws Exception {
        RoundController table = notingTable();
        TileList hand = with(tiles("123456789m 123456p"), gold());
        SearchThread seat = new SearchThread(table, 3, hand, new TileList(), 1);
        // Starts in a gold wait with 16 tiles; handing it a second gold must give a posted gold
        // discard (code 828), 16 tiles again and doubleGold set; the 5s that follows must give
        // code 816.
        seat.goldWait = true;
        seat.releaseTile(gold());
        Object[] discard = decide(seat);
        assertEquals(828, discard[0]);
        assertTrue(((Tile) ((Object[]) discard[1])[1]).gold);
        assertEquals(16, hand.size());
        assertTrue(seat.doubleGold);
        seat.releaseTile((Tile) tiles("5s").firstElement());
        Object[] win = decide(seat);
        seat.stop();
        table.shutdown();
        assertEquals(816, win[0]);
    }

    @Test
    public void seatOneMarksTripleGoldOnlyForTheGoldDiscardedAfterDoubleGold() {
        RoundState state = seatOne("123456789m 123456p 7s");
        state.handTiles.addElement(gold());
        // Position 15 of the sorted hand is the 7s, since the added gold sits at 16; discarding it
        // puts seat 1 into a gold wait.
        state.onPlayerAction(1, (Tile) state.handTiles.elementAt(15));
        assertTrue(state.goldWait);
        Tile second = gold();
        state.handTiles.addElement(second);
        // A gold discarded from the gold wait sets only doubleGold; a third gold discarded after
        // that sets tripleGold.
        state.onPlayerAction(1, second);
        assertTrue(state.doubleGold);
        assertFalse(state.tripleGold);
        Tile third = gold();
        state.handTiles.addElement(third);
        state.onPlayerAction(1, third);
        assertTrue(state.tripleGold);
    }

    @Test
    public void wallHoldsBackItsReserveAndSetsUpTheGold() {
        RoundController round = new RoundController(null);
        TileList drawn = new TileList();
        // drawTile returns null once only the reserve is left, so 143 - 8 tiles are drawn.
        for (Tile tile = round.drawTile(); tile != null; tile = round.drawTile()) {
            drawn.addElement(tile);
        }
        round.shutdown();
        assertEquals(143 - 8, drawn.size());
        int golds = 0;
        for (int i = 0; i < drawn.size(); i++) {
            Tile tile = (Tile) drawn.elementAt(i);
            assertFalse(tile.suit == 4 && tile.rank == 7);
            if (tile.gold) {
                golds++;
                assertEquals(10, tile.group);
                // Each gold tile in the wall is expected to be in group 10, with its sort key
                // equal to the round's wind, and there are at most three of them.
                assertEquals(RoundController.roundWind, tile.sortKey);
            }
        }
        assertTrue(golds <= 3);
    }
}
