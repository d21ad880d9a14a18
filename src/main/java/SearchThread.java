/**
 * Plays one computer seat. A worker thread, started for every seat but 1, sleeps until wake(),
 * pauses 100 ms, runs decideAction and posts a kong, win or discard message to the
 * RoundController. Discards are chosen by scoring suits 1 to 3 with evaluate. Those scores are
 * cached in scores, bestScores and bestTiles, and each hand-changing method marks the tile's suit
 * dirty so only that suit is rescored. tryPlay and tryChow judge another seat's discard on the
 * caller's thread and leave the tiles they would use in discards for getChosenGroup.
 */
public class SearchThread extends MahjongHand implements Runnable {

	private Thread worker;
	private Tile pendingTile;
	private Tile[] bestTiles = new Tile[3];
	private int[] scores;
	private int[] bestScores = new int[3];
	private boolean[] dirty = new boolean[3];
	private TileList bestGroup;
	private TileList tempGroup;
	private int threshold;
	private RoundController table;

	public boolean winOnDiscard;
	public boolean selfDrawn;
	public boolean tripleGold;
	public boolean goldWait;
	public boolean doubleGold;
	private boolean woken;

	public SearchThread(RoundController table, int seat, TileList hand,
			TileList pending, int threshold) {
		this.table = table;
		turnCount = seat;
		handTiles = hand;
		pairTiles = pending;
		this.threshold = threshold;
		if (this.threshold < 1) {
			this.threshold = 1;
		}
		if (seat != 1) {
			worker = new Thread(this);
			worker.start();
		}
	}

	/**
	 * Each wake() runs one decision, also one that came before the loop first waits. A stop() also
	 * wakes the loop, and the null check below makes it exit.
	 */
	public synchronized void run() {
		// The loop ends once stop() sets worker to null. Because run is synchronized and wait
		// releases the lock only while waiting, wake() and stop() block while a decision is
		// running.
		Thread me = Thread.currentThread();
		while (me == worker) {
			try {
				if (!woken)
					wait();
			} catch (InterruptedException ex) {}
			woken = false;
			if (worker == null)
				break;
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ex) {}
			// 5 posts an added kong, 6 posts a win, and anything else discards pendingTile
			// from the hand.
			int action = decideAction();
			switch (action) {
			case 5:
				table.postMessage(820, new Object[] {
					new Integer(turnCount), new Integer(3), discards
				});
				break;
			case 6:

				table.postMessage(816, new Object[] { new Integer(turnCount), null });
				break;
			default:
				table.postMessage(828, new Object[] { new Integer(turnCount),
						pendingTile });
				handTiles.removeElement(pendingTile);
				if (pendingTile.suit <= 3) {
					dirty[pendingTile.suit - 1] = true;
				}
				ready = true;
				break;
			}
		}
	}

	/**
	 * Works on a copy. With no tile given, golds are counted first so checkWinAt can take
	 * them into account.
	 */
	private boolean canWinWith(Tile picked) {
		specialFlag = false;
		TileList test = handTiles.copy();
		if (picked != null) {
			RoundState.insertSorted(test, picked);
			if (RoundController.finished) {
				return false;
			}
			return isWinningHand(test, picked);
		}
		RoundState.sortHand(test);
		int n = 0;
		for (int i = 0; i < test.size(); i++) {
			if (((Tile) test.elementAt(i)).gold) {
				n++;
			}
		}
		if (n > 0) {
			return checkWinAt(test, n);
		}
		return isWinningHand(test, picked);
	}

	// recursively finds the split that leaves the fewest ungrouped tiles
	private void searchGroups(TileList list) {
		// tempGroup holds the tiles set aside as ungrouped on the current path. Fewer than three
		// tiles cannot form a group, so they join it, and the path's total is compared with
		// bestGroup.
		if (list.size() < 3) {
			for (int i = 0; i < list.size(); i++) {
				tempGroup.addElement(list.elementAt(i));
			}
			if (bestGroup == null) {
				bestGroup = tempGroup.copy();
			} else if (tempGroup.size() < bestGroup.size()) {
				bestGroup = tempGroup.copy();
			}
			for (int i = 0; i < list.size(); i++) {
				tempGroup.removeElement(tempGroup.lastElement());
			}
			return;
		}
		// There are three branches: set the first tile aside, take off a leading set, or take off
		// a leading run. A removal counts only if the list shrank by exactly three, so for 1,2,3,5
		// the run branch leaves just 5.
		TileList next = list.copy();
		tempGroup.addElement(next.firstElement());
		next.removeElementAt(0);
		searchGroups(next);
		tempGroup.removeElementAt(tempGroup.size() - 1);
		TileList afterSet = removeLeadingSet(list);
		if (afterSet.size() == list.size() - 3) {
			searchGroups(afterSet);
		}
		TileList afterRun = removeLeadingSequence(list);
		if (afterRun.size() == list.size() - 3) {
			searchGroups(afterRun);
		}
	}

	private Tile pickDiscard() {
		TileList[] suits = groupBySuit(handTiles);
		// A lone tile in any of groups 3 to 8 is returned at once, before any scoring.
		for (int i = 3; i < 9; i++) {
			if (suits[i].size() == 1) {
				return (Tile) suits[i].firstElement();
			}
		}
		if (scores == null) {
			scores = new int[3];
			for (int i = 0; i < 3; i++) {
				scores[i] = evaluate(suits[i], true);
				dirty[i] = true;
			}
		}
		// Clean suits keep their cached pick. A tile's score is how much evaluate drops when that
		// tile is removed. For 1,5,6 the suit scores 180. Removing 1 leaves 80, a drop of 100,
		// while removing 5 or 6 leaves 200, a drop of -20, so 1 is picked.
		for (int i = 0; i < 3; i++) {
			if (!dirty[i])
				continue;
			dirty[i] = false;
			scores[i] = evaluate(suits[i], true);
			bestScores[i] = -10000;
			for (int j = 0; j < suits[i].size(); j++) {
				TileList candidate = suits[i].copy();
				candidate.removeElementAt(j);
				int sc = scores[i] - evaluate(candidate, true);
				if (sc > bestScores[i]) {
					bestScores[i] = sc;
					bestTiles[i] = (Tile) suits[i].elementAt(j);
				}
			}
		}
		// With a strict comparison against the floor, an empty suit, which stays at -10000, is
		// never picked.
		int bestVal = -10000;
		int bestIdx = -1;
		for (int i = 0; i < 3; i++) {
			if (bestScores[i] > bestVal) {
				bestVal = bestScores[i];
				bestIdx = i;
			}
		}
		Tile chosen = null;
		if (bestIdx != -1) {
			chosen = bestTiles[bestIdx];
			bestTiles[bestIdx] = null;
			dirty[bestIdx] = true;
		}
		if (chosen == null) {
			chosen = (Tile) handTiles.lastElement();
		}
		return chosen;
	}

	public void releaseTile(Tile tile) {
		if (tile.suit <= 3) {
			dirty[tile.suit - 1] = true;
		}
		addToHand(tile);
		RoundState.sortHand(handTiles);
	}

	/**
	 * Returns 0 (discard pendingTile), 5 (added kong) or 6 (win).
	 */
	private int decideAction() {
		int act = 0;
		if (doubleGold && turnCount != 1) {
			return 6;
		}
		// goldWait comes from checkSwap. The hand is now declared won, unless there are at least
		// two golds and the hand still passes canWinSimple with one gold removed; in that case
		// that gold is discarded and doubleGold is set.
		if (goldWait && turnCount != 1) {
			Tile s = checkSpecialSet();
			if (s == null) {
				return 6;
			}
			pendingTile = s;
		} else if (canWinWith(null) && turnCount != 1) {
			Tile s = checkSwap();
			if (s != null) {
				pendingTile = s;
			} else if (!claimed) {
				selfDrawn = true;
				return 6;
			} else {
				pendingTile = pickDiscard();
			}
		} else {
			pendingTile = pickDiscard();
			if (matchesClaimed(pendingTile)) {
				discards.removeAllElements();
				discards.addElement(pendingTile);
				act = 5;
			}
		}
		if (act != 6) {
			hasMeld = false;
			claimed = false;
		}
		lastTile = null;
		return act;
	}

	private Tile checkSpecialSet() {
		TileList[] suits = groupBySuit(handTiles);
		if (suits[9].size() < 2) {
			return null;
		}
		// Like checkSwap, tests the hand as it will be once the returned gold has left it.
		Tile gold = (Tile) suits[9].firstElement();
		suits[9].removeElement(gold);
		if (canWinSimple(suits)) {
			doubleGold = true;
			// While this stays set, tryPung, tryChow and canWinWith on a given tile all return
			// false.
			RoundController.finished = true;
			goldWait = false;
			return gold;
		}
		return null;
	}

	private Tile checkSwap() {
		TileList[] suits = groupBySuit(handTiles);
		if (suits[9].size() == 0) {
			return null;
		}
		if ((suits[9].size() > 0) && (turnCount != 1))
			for (int i = 0; i < handTiles.size(); i++) {
				TileList test = handTiles.copy();
				Tile t = (Tile) handTiles.elementAt(i);
				// Golds are never offered.
				if (!t.gold) {
					test.removeElement(t);
					if (canWinFull(groupBySuit(test))) {
						goldWait = true;
						return t;
					}
				}
			}
		return null;
	}

	public synchronized void stop() {
		worker = null;
		notifyAll();
		table = null;
	}

	public synchronized void wake() {
		woken = true;
		notifyAll();
	}

	/**
	 * Lower is better. The result is the count of ungrouped tiles, or with full set, that count
	 * times 100 minus countAdjacency over those tiles. Suits above 3 skip the search and count as
	 * ungrouped only when they have fewer than three tiles.
	 */
	private int evaluate(TileList tiles, boolean full) {
		if (tiles.size() == 0)
			return 0;

		TileList copy = tiles.copy();
		int count = 0;
		Tile first = (Tile) copy.firstElement();
		if (first.suit <= 3) {
			bestGroup = null;
			tempGroup = new TileList();
			searchGroups(copy);
			if (bestGroup != null) {
				count = bestGroup.size();
				copy = bestGroup.copy();
			}
		} else if (copy.size() < 3) {
			count = copy.size();
		}
		if (!full)
			return count;

		// For leftovers 4,5 the count is 2 and countAdjacency gives 120, so the result is 80.
		int result = count * 100;
		if (first.suit <= 3)
			result -= countAdjacency(copy);
		return result;
	}

	private boolean tryPung(Tile tile) {
		if (RoundController.finished) {
			return false;
		}
		TileList matches = RoundState.collectMatching(handTiles, tile, 0);
		if (matches.size() < 2) {
			return false;
		}
		// A pung takes two of them; a third stays in the hand.
		matches.setSize(2);
		TileList base = tilesMatching(handTiles, tile);
		TileList kept = base.copy().removeAll(matches);
		// The pung is taken only if removing the pair improves the hand by isBetter. The pair
		// stays in discards for getChosenGroup.
		if (isBetter(base, kept)) {
			discards = matches;
			return true;
		}
		return false;
	}

	public void claimTile(Tile tile, TileList tiles) {
		super.claimTile(tile, tiles);
		// This and the other meld overrides mark the suit dirty so pickDiscard rescores it.
		if (tile.suit <= 3) {
			dirty[tile.suit - 1] = true;
		}
	}

	public void recordExposedKong(Tile tile, TileList tiles) {
		super.recordExposedKong(tile, tiles);
		if (tile.suit <= 3) {
			dirty[tile.suit - 1] = true;
		}
	}

	public void recordConcealedKong(TileList tiles) {
		super.recordConcealedKong(tiles);
		int suit = ((Tile) tiles.firstElement()).suit;
		if (suit <= 3) {
			dirty[suit - 1] = true;
		}
	}

	public int tryPlay(Tile tile) {
		if (canWinWith(tile)) {
			winOnDiscard = true;
			return 6;
		}
		return tryPung(tile) ? 2 : 0;
	}

	private boolean isBetter(TileList a, TileList b) {
		// Returns true when b leaves fewer ungrouped tiles than a; otherwise the full scores
		// decide.
		int aFull = evaluate(a, false);
		if (evaluate(b, false) < aFull) {
			return true;
		}
		int aScore = evaluate(a, true);
		return evaluate(b, true) < aScore;
	}

	public TileList getChosenGroup() {
		return discards;
	}

	public boolean tryChow(Tile tile) {
		if (RoundController.finished) {
			return false;
		}
		Tile[][] results = findSequences(tile);
		if ((results[0] == null) && (results[1] == null)
				&& (results[2] == null)) {
			return false;
		}
		TileList base = tilesMatching(handTiles, tile);
		TileList best = base;
		// Each option is compared with the best so far, and the winner's two hand tiles go into
		// discards. The call succeeds only if some option beat the hand as it is.
		for (int i = 0; i < 3; i++) {
			if (results[i] == null)
				continue;
			TileList candidate = base.copy();
			candidate.removeElement(results[i][1]);
			candidate.removeElement(results[i][2]);
			if (isBetter(best, candidate)) {
				best = candidate;
				discards = new TileList();
				discards.addElement(results[i][1]);
				discards.addElement(results[i][2]);
			}
		}
		return best != base;
	}

	private int countAdjacency(TileList list) {
		int score = 0;
		// Each adjacent pair is scored from both of its tiles, so 4,5 counts 60 twice.
		for (int i = 0; i < list.size(); i++) {
			if (i != 0) {
				score += adjacencyScore((Tile) list.elementAt(i - 1),
						(Tile) list.elementAt(i));
			}
			if (i != list.size() - 1) {
				score += adjacencyScore((Tile) list.elementAt(i),
						(Tile) list.elementAt(i + 1));
			}
		}
		return score;
	}

	public void addChiMeld(Tile tile, TileList tiles) {
		super.addChiMeld(tile, tiles);
		if (tile.suit <= 3) {
			dirty[tile.suit - 1] = true;
		}
	}

	public TileList buildGroup(int seat, int kind) {
		MainGame.currentSeat = turnCount;
		boolean isDrawn = seat == turnCount;
		MainGame.seatTallies = table.getPlayerStats();
		return buildResult(isDrawn, kind);
	}

	private int adjacencyScore(Tile a, Tile b) {
		// Pairs are compared in list order. A gap of two scores 10, a run pair scores 60, or 20 at
		// the ends (a at 1 or b at 9), and an equal pair scores 60. Anything else, including a
		// lower second rank, scores 0.
		if (b.rank == a.rank + 2)
			return 10;
		if (b.rank == a.rank + 1) {
			if (a.rank == 1 || b.rank == 9)
				return 20;
			else
				return 60;
		}
		if (b.rank == a.rank)
			return 60;
		return 0;
	}
}
