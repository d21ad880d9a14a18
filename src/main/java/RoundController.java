/*
 * Runs one round of a four-seat tile game: the constructor shuffles a 144-tile wall, picks an
 * indicator tile that turns one tile kind into gold tiles, and starts a worker thread. Seats are
 * numbered 1 to 4 and every per-seat array is indexed by seat minus one. Callers send events
 * through postMessage; the worker drains them in order through handleMessage, which records each
 * seat's claim in actions and melds. skipTurn then resolves those claims by priority, or passes
 * the turn and draws for the next seat. deal must run before any message, because it creates the
 * SearchThread players that handleMessage and the turn methods call.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/*
 * RoundController.java
 *
 * manages one round, dealing etc.
 */

public class RoundController implements Runnable {
	private MainGame game;
	private Thread thread;


	/**
	 * One player object per seat; entries stay null until deal fills them, and shutdown skips null
	 * entries.
	 */
	public SearchThread[] players = new SearchThread[4];
	private int currentSeat = 1;
	/**
	 * Seat named by data[0] of the message being handled; after an unclaimed discard the turn
	 * passes to nextSeat of this seat.
	 */
	private int actingSeat = 1;
	private boolean awaitingClaims;
	private TileList wall = new TileList();
	/**
	 * Number of tiles at the end of the wall that drawTile never hands out; each 820 message adds
	 * two.
	 */
	private int reserveCount = 8;
	public TileList[] hands = new TileList[4];
	public TileList[] bonusTiles = new TileList[4];
	private Tile lastTile;

	/**
	 * Claim code per seat for the current discard: 6 win, 2 pung, 1 kong, 3 chow, 0 none; skipTurn
	 * resets all four to 0.
	 */
	private int[] actions = new int[4];
	private TileList[] melds = new TileList[4];
	private int targetSeat;
	/**
	 * FIFO of Hashtables with an Integer under "code" and an optional Object[] under "data";
	 * postMessage adds to it and run removes from it.
	 */
	private Vector messages = new Vector();

	public int drawIndex;
	public static int roundWind;
	public static boolean finished;
	public static int fanBonus;


	public RoundController(MainGame game) {

		Tile tile;
		int i, k, n, m;
		int limit;
		int seed[];

		finished = false;
		this.game = game;

		for (i = 0; i < 144; i++) {
			tile = new Tile(i+1);
			this.wall.addElement(tile);
		}

		Random random = new Random();
		seed = new int[144];
		for(i=0; i<144; ++i) {
			seed[i] = i;
		}
		// Fisher-Yates shuffle of positions: step i swaps the last unshuffled slot, 143-i, with a
		// random slot in 0..143-i.
		for(i=0; i<143; ++i) {
			n = Math.abs(random.nextInt())%(144-i);
			k = seed[144-i-1];
			seed[144-i-1] = seed[n];
			seed[n] = k;
		}

//convert the above array to a TileList
		TileList tiles = new TileList();
		for(i=0; i<144; ++i) {
			tiles.addElement(this.wall.elementAt(seed[i]));
		}
		this.wall = tiles;

		// Indicator candidate is 2 to 11 tiles from the end; m stays equal to 144-n through the
		// loop, so the later removeElementAt(144-n) removes exactly the chosen tile.
		n = Math.abs(random.nextInt())%10+2; //how may tiles to remove
		m = 144 - n; //the last position to be removed
		tile = (Tile)this.wall.elementAt(m);
		limit = 8;
		// A suit-5 candidate is replaced by one a further 2 to 11 places toward the front, at most
		// 8 times; if all 8 are suit 5, the last one is used anyway and drawIndex is not set.
		while(limit-->0) {
			if(tile.suit != 5) {
				this.drawIndex = 144-1;
				break; //break loop
			}
			else {
				k = Math.abs(random.nextInt())%10+2;
				tile = (Tile)this.wall.elementAt(m-k);
				n += k;
				m -= k;
			}
		}
		roundWind = tile.sortKey;
		// An indicator already in group 10 only resets every group-10 tile to rank 0 and gold.
		if(tile.group == 10) { //已发现
			for(m=0; m<144; ++m) {
				tile = (Tile)this.wall.elementAt(m);
				if(tile.group == 10) {
					tile.rank = 0;
					tile.gold = true;
					tile.index = 0;
				}
			}
			this.wall.removeElementAt(144-n);
		}
		else {
			int suit = tile.suit;
			int rank = tile.rank;
			int group = tile.group;
			seed = new int[4];
			// Up to four tiles of the indicator's suit and rank become gold group-10 tiles; their
			// old index values are kept in seed, in wall order.
			TileList golds = new TileList(); //已发现
			for(m=0; m<144; ++m) {
				tile = (Tile)this.wall.elementAt(m);
				if(tile.suit == suit && tile.rank == rank) {
					seed[golds.size()] = tile.index;
					tile.gold = true;
					tile.index = 0;
					tile.group = 10;
					golds.addElement(tile);
				}
			}
			k = 0;
			// Each suit-4 rank-7 tile takes over the indicator's suit, rank and group, with the
			// saved indexes given out in order.
			for(m=0; m<144; ++m) {
				tile = (Tile)this.wall.elementAt(m);
				if(tile.suit == 4 && tile.rank == 7) {
					tile.suit = suit;
					tile.rank = rank;
					tile.group = group;
					tile.index = seed[k];
					++k;
				}
			}
			this.wall.removeElementAt(144-n);
		}

		this.thread = new Thread(this);
		this.thread.start();

	}

	/**
	 * Holds the monitor while handling, so postMessage from other threads blocks until wait()
	 * releases it; the loop ends once shutdown sets thread to null and notifies.
	 */
	public synchronized void run() { //处理消息队列，无消息时等待

		Object data[];
		Hashtable message;
		Thread current = Thread.currentThread();

		while(current == this.thread) {
			while(this.messages.size() > 0) {
				message = (Hashtable)this.messages.firstElement();
				this.handleMessage(((Integer)message.get("code")).intValue(), (Object[])message.get("data"));
				this.messages.removeElementAt(0);
			}
			try {
				this.wait();
			}
			catch (InterruptedException e) {
			}
		}
	}

	private void handleMessage(int code, Object[] data) {

		int action;
		TileList tiles;

		if(data != null) {
			this.actingSeat = ((Integer)data[0]).intValue(); //设置为本次行动位置
		}
		switch(code) {
		// Discard by actingSeat: seats 2 to 4, except the discarder, are asked via tryPlay.
		case 828: //操作开始,计算本牌是否是所有位置的有效"有效"; 无人响应则通知下一家摸牌
            this.awaitingClaims = true;
			this.lastTile = (Tile)data[1]; //最新打出的牌
			boolean claimed = false;
			for(int k = 1; k<4; ++k) {
				if(k+1 != this.actingSeat) {
					this.actions[k] = this.players[k].tryPlay(this.lastTile);
						//判断本牌是否可赢，本牌是否可形成杠?碰?吃?
					this.melds[k] = this.players[k].getChosenGroup();
					if(this.actions[k] != 0) {
						claimed = true;
					}
				}
			}
			if(!claimed) { //每家循环,本牌都无效，则看看在当前操作方是否可吃;若任一家有效，则不对吃进行判断
				int s = nextSeat(this.actingSeat); //其他家吃，必须行动方才能吃
				// Seat 1 is not asked for a chow here.
				if(s != 1) {
					this.actions[s-1] = this.players[s-1].tryChow(this.lastTile) ? 3 : 0;
					this.melds[s-1] = this.players[s-1].getChosenGroup();
				}
			}
			if(this.actingSeat == 1 ) {
				this.players[0].removeFromHand(this.lastTile);
			}

			// When applyPlay returns true the turn stops here, and claims wait for a later
			// message; otherwise claims resolve after a 300 ms pause.
			if (this.game.applyPlay(this.actingSeat, this.lastTile, claimed)) {
				return;
			}
			try {
				Thread.sleep(300);
			}
			catch(InterruptedException e) {
			}
			this.skipTurn();
			return;

		case 816: //记录人肯胡的牌
			this.actions[this.actingSeat-1] = 6;
			this.melds[this.actingSeat-1] = (TileList)data[1];
			// A win by the seat whose turn it is settles at once, because the claim scans in
			// resolveClaims never check currentSeat.
			if(this.currentSeat==this.actingSeat) { //补张胡
				this.targetSeat = this.actingSeat;
				this.settleWin();
				return;
			}
			this.skipTurn();
			return;

		case 818: //pung的位置
			this.actions[this.actingSeat-1] = 2;
			this.melds[this.actingSeat-1] = (TileList)data[1];
			this.skipTurn();
			return;

		case 820: //按下了pung|kong|pass
			action = ((Integer)data[1]).intValue();
			tiles = (TileList)data[2];
			this.reserveCount += 2;
			if(action == 1) { //杠
				this.actions[this.actingSeat-1] = 1;
				this.melds[this.actingSeat-1] = tiles;
				this.skipTurn();
				return;
			}
			// Action 2 is a concealed kong, anything else an added kong; both draw a replacement
			// tile through continueTurn.
			if(action == 2) {
				this.game.recordConcealedKong(this.actingSeat, tiles);
				this.players[(this.actingSeat-1)].recordConcealedKong(tiles);
			}
			else {
				this.game.recordAddedKong(this.actingSeat, tiles); //paint down tiles
				this.players[(this.actingSeat-1)].recordAddedKong((Tile)tiles.elementAt(0)); //补张
			}
			this.continueTurn();
			return;

		case 822: //按下了"mahjong"
			this.actions[this.actingSeat-1] = 3;
			this.melds[this.actingSeat-1] = (TileList)data[1];
			this.skipTurn();
			return;

		case 508: //按下刷花按钮
            this.skipTurn();
			return;

		}
	}

	public void deal() { //洗牌后，发牌、设置电脑、人工玩家的位置；并展示前端图形

		int i, k;

		for(i = 0; i<4; ++i) {
			this.hands[i] = new TileList();
			this.bonusTiles[i] = new TileList();
			// Dealer gets 17 tiles, others 16; tiles that pass isHonor go to bonusTiles and do not
			// count, so a seat can draw more than 17.
			int n = 16;
			if(i+1 == this.game.dealer) {
				n = 17;
			}
			int m = 0;
			while(m < n) {
				Tile tile = this.drawTile();
				if(tile.isHonor()) { //手里是花牌
					this.bonusTiles[i].addElement(tile);
				}
				else {
					this.hands[i].addElement(tile);
					++m;
				}
			}
			RoundState.sortHand(this.hands[i]);
		}

		this.currentSeat = this.game.dealer;
		for(k = 0; k < 4; ++k) { //给电脑留的位置
			this.players[k]  = new SearchThread(this, k+1, this.hands[k], this.bonusTiles[k], this.game.totalScores[0]/1000);
		}

		this.game.exchangeCards(this.hands[0], this.bonusTiles[0]);
		if(this.currentSeat != 1) {
			try { Thread.sleep(500);}
			catch(InterruptedException e) { }
		}
		this.advanceTurn();
	}

	public int[][] getPlayerStats() {

		int i, j;
		for (i = 0; i < 4; ++i) {
			TileList[] groupsOfPlayer = MahjongHand.groupBySuit(this.players[i].handTiles);
			this.players[i].tileCounts[0] = groupsOfPlayer[9].size();
			this.players[i].tileCounts[1] = this.players[i].exposedKongCount;
			this.players[i].tileCounts[2] = this.players[i].concealedKongCount*2;
			// Only pairs beyond three count: 5 pairs give 2, 3 or fewer give 0.
			this.players[i].tileCounts[3] = this.players[i].pairTiles.size() <= 3 ? 0 : this.players[i].pairTiles.size()-3;
			// Total of the four counts, e.g. 2 group-9 tiles, 1 exposed kong, 1 concealed kong and
			// 4 pairs give 2+1+2+1 = 6.
			this.players[i].tileCounts[4] = this.players[i].tileCounts[0]+this.players[i].tileCounts[1]+this.players[i].tileCounts[2]+this.players[i].tileCounts[3]; //gang,anGang,extra tiles
		}
		int rt[][] = new int[4][5];
		for(i = 0; i < 4; ++i) {
			for(j = 0; j < 5; ++j) {
				rt[i][j] = this.players[i].tileCounts[j];
			}
		}
		return rt;
	}

	public Tile drawTile() {

		// Returns null once only the reserve is left, e.g. with 8 tiles left and reserveCount 8.
		if(this.wall.size() <= this.reserveCount) {
			return null;
		}
		Tile tile = (Tile)this.wall.elementAt(0);
		this.wall.removeElementAt(0);
		return tile;
	}

	private void advanceTurn() { //人处理或发消息给电脑去处理

		if(this.currentSeat != 1) {
			this.players[this.currentSeat-1].wake();

		}
		else {
			this.game.endTurn();
		}
	}

	/**
	 * Checks the three seats after currentSeat in nextSeat order, never currentSeat itself; the
	 * win, pung and kong scans work the same way.
	 */
	private int findChowSeat() { //执行当前家的下一家递归吃碰

		int k = this.nextSeat(this.currentSeat); //只能吃碰下家的牌
		int i = 0;
		do {
			if(this.actions[k-1] == 3) {
				return k;
			}
			k = this.nextSeat(k);
			++i;
		} while(i < 3);
		return 0;
	}

	private void applyChow() { //处理吃

		this.players[this.targetSeat-1].addChiMeld(this.lastTile, this.melds[this.targetSeat-1]);
		this.game.recordChow(this.targetSeat, this.lastTile, this.melds[this.targetSeat-1]);

		this.currentSeat = this.targetSeat;
		this.advanceTurn();
	}

	private void settleWin() {

		int k;
        int scr;
		boolean[] winFlags = new boolean[5];
		TileList tiles;
		Hashtable ht = null;

		// For seats 2 to 4 the score comes from the player's buildGroup; for seat 1 the meld
		// stored from its 816 message is passed on.
		if (this.targetSeat != 1) { //人未胡牌
			winFlags[0] = this.players[this.targetSeat-1].winOnDiscard;
			winFlags[1] = this.players[this.targetSeat-1].selfDrawn;
			winFlags[2] = this.players[this.targetSeat-1].goldWait;
			winFlags[3] = this.players[this.targetSeat-1].doubleGold;
			winFlags[4] = this.players[this.targetSeat-1].tripleGold;
			int best = -1;
			// best becomes the highest set flag, e.g. selfDrawn and tripleGold both set give 4.
			for(k = 0; k < 5; ++k) {
				if(winFlags[k]) {
					best = k;
				}
			}
			// fanBonus is best plus 3, e.g. 4 for selfDrawn alone, and 8 for flags 1 or 2 with
			// specialFlag; for best 0 or -1 the static value is left as it was.
			if(best>=1 && best<=4) {
				fanBonus = best + 3;
			}
			if((best == 1 || best == 2) && this.players[this.targetSeat-1].specialFlag) {
				fanBonus = 8;
			}
			tiles = this.players[this.targetSeat-1].buildGroup(this.actingSeat, best);
			ht = (Hashtable)tiles.elementAt(0);
			scr = ((Integer)ht.get("score")).intValue();
			this.game.roundScores = this.game.computeScores(scr);
		}
		else {
			tiles = this.melds[this.targetSeat-1]; //本人赢
		}
		// Second argument is true when the winner is the seat whose turn it is.
		this.game.settleScores(this.targetSeat, this.targetSeat==this.currentSeat, tiles);
	}

	public int remainingTiles() {

		// Tiles still drawable: e.g. 50 in the wall with a reserve of 10 gives 40.
		return this.wall.size()-this.reserveCount;
	}

	public void skipTurn() { //吃碰杠胡跳过行动方的下家行动；或进行下一行动方循环

		int k;

		// Applies at most one claim, in priority win, pung, kong, chow; the claim handlers move
		// the turn themselves.
		int s = this.resolveClaims(); //收到刷花，吃，碰，杠，胡牌消息，保留此值看此家在本次行动方时，是否吃碰杠胡
		for(k = 0; k < 4; ++k) {
			this.actions[k] = 0; //恢复未吃碰杠胡状态
		}
		if(s != 0) {
			return ; //吃碰杠胡本分分牌继续行动
		}
		// With no claim, the turn goes to the seat after the discarder, which then draws.
		this.currentSeat = this.actingSeat;
		this.currentSeat = this.nextSeat(this.currentSeat);
		this.continueTurn();
	}

	public synchronized void shutdown() {

		int i;

		for (i = 0; i < 4; ++i) {
			if(this.players[i] != null) {
				this.players[i].stop();
			}
		}
		// Clearing thread makes the run loop exit after notifyAll wakes it.
		this.thread = null;
		this.notifyAll();

		this.wall.removeAllElements();
		this.wall = null;
		this.game = null;
	}

	public synchronized void postMessage(int code, Object[] data) {

		Hashtable message = new Hashtable();
		message.put("code", new Integer(code));
		if(data != null) {
			message.put("data", data);
		}
		this.messages.addElement(message);
		this.notifyAll();
	}

	/**
	 * Seat order runs 1, 4, 3, 2, then back to 1.
	 */
	private int nextSeat(int pos) { //已出过牌的位置

		if(pos == 1) {
			return 4;
		}
		else {
			return pos-1;
		}
	}

	private int findWinSeat() {

		int k = this.nextSeat(this.currentSeat); //只能胡本家的牌
		int i = 0;
		do {
			if(this.actions[k-1] == 6) {
				return k;
			}
			k = this.nextSeat(k);
			++i;
		} while(i < 3);
		return 0;
	}

	private void continueTurn() {

		if (!this.drawPlayableTile()) {
			// Seat 0 and an empty list mark an exhaustive draw.
			this.game.settleScores(0, false, new TileList()); // exhaustive draw
			return ;
		}
		this.advanceTurn();
	}

	private boolean drawPlayableTile() {

		boolean drawSuccess = false; //摸的牌是有效牌?
		while(!drawSuccess) {
			Tile tile = this.drawTile();
			if (tile == null) {
				return false; //算有效的流局
			}
			this.game.recordAction(this.currentSeat, tile);
			this.players[(this.currentSeat-1)].releaseTile(tile);
			// Each drawn tile is recorded and given to the player; tiles that pass isHonor trigger
			// another draw.
			if (!tile.isHonor()) { //非花牌
				drawSuccess = true;
			}
		}
		return true;
	}

	private int findPungSeat() { //执行当前家的下一家递归吃碰

		int k = this.nextSeat(this.currentSeat); //只能碰杠下家的牌
		int i = 0;
		do {
			if(this.actions[k-1] == 2) {
				return k;
			}
			k = this.nextSeat(k);
			++i;
		} while(i < 3);
		return 0;
	}

	private int findKongSeat() {

		int k = this.nextSeat(this.currentSeat);
		int i = 0;
		do {
			if(this.actions[k-1] == 1) {
				return k;
			}
			k = this.nextSeat(k);
			++i;
		} while(i < 3);
		return 0;
	}

	private void applyPung() {

		this.players[this.targetSeat-1].claimTile(this.lastTile, this.melds[this.targetSeat-1]);
		this.game.recordPung(this.targetSeat, this.lastTile, this.melds[this.targetSeat-1]);

		this.currentSeat = this.targetSeat;
		// After a pung or chow the claimer discards without drawing; after a kong, continueTurn
		// gives a replacement draw.
		this.advanceTurn();
	}

	private void applyKong() {

		this.players[this.targetSeat-1].recordExposedKong(this.lastTile, this.melds[this.targetSeat-1]);
		this.game.recordExposedKong(this.targetSeat, this.lastTile, this.melds[this.targetSeat-1]);

		this.currentSeat = this.targetSeat;
		this.continueTurn();
	}

	public int resolveClaims() {

		this.targetSeat = this.findWinSeat(); //其他家胡了牌
		if(this.targetSeat != 0) {
			this.settleWin();
			return 6;
		}
		this.targetSeat = this.findPungSeat();
		if(this.targetSeat != 0) {
			this.applyPung();
			return 2;
		}
		this.targetSeat = this.findKongSeat();
		if(this.targetSeat != 0) {
			this.applyKong();
			return 1;
		}
		this.targetSeat = this.findChowSeat();
		if(this.targetSeat != 0) {
			this.applyChow();
			return 3;
		}
		return 0;
	}
}
