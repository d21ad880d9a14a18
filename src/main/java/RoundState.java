/*
 * Holds one hand's round state on top of MahjongHand: four meld piles indexed by seat minus one, a
 * side pile, claim candidates and the gold win flags. Seats are numbered 1 to 4. Methods that take
 * a seat change this hand's own tiles only when the seat equals turnCount, but they always record
 * the pile. Claim checks set inputTile and fill candidateResults with Hashtables keyed "type" and
 * "card". getCardType, collectCards and getMatchingCards then read those entries back by position,
 * so the order between the check and the reads matters. onPlayerAction and startRound maintain
 * extraTurns, which canWinWith consults before testing a win.
 */
import java.util.Hashtable;
import java.util.Vector;

public class RoundState extends MahjongHand {
   public boolean winOnDiscard = false;
   public boolean selfDrawn = false;
   public boolean goldWait = false;
   public boolean tripleGold;
   public boolean doubleGold = false;
   /**
    * Set to 1 or 2 by startRound and lowered by onPlayerAction. canWinWith answers false while it
    * is above zero.
    */
   private int extraTurns;
   /**
    * Each entry is a Hashtable with an Integer "type" (1, 2 or 3 in the shown code) and a Tile
    * "card".
    */
   private Vector candidateResults;
   private int dealerSeat;
   /**
    * Element seat-1 lists the groups recorded for that seat, each a Vector of tiles.
    */
   public TileList[] discardPiles = new TileList[4];
   public TileList sideDiscards;
   private boolean actionTaken;

   public RoundState() {
      this.candidateResults = new Vector();
      this.sideDiscards = new TileList();
      // Seat numbers start at 1, so the seat comparisons against turnCount use the same 1..4
      // range.
      this.turnCount = 1;
      int seat = 0;

      do {
         this.discardPiles[seat] = new TileList();
      } while(++seat < 4);

   }

   public void placeCardInPile(int seat, Tile tile, TileList group) {
      // Copies the group and puts the claimed tile second, so [A, C] with tile B becomes [A, B,
      // C]. The hand itself is updated through addChiMeld only for the seat matching turnCount.
      Vector pile = group.copy();
      if (seat == this.turnCount) {
         this.addChiMeld(tile, group);
      }

      pile.insertElementAt(tile, 1);
      this.discardPiles[seat - 1].addElement(pile);
   }

   /**
    * Rebuilds candidateResults. It adds type 3 for each tile in claimedTiles that findTile locates,
    * and type 2 for four of a kind in the hand.
    */
   public boolean collectClaims() {
      // With a sorted hand, a four of a kind X X X X at positions 0..3 is reported once: from
      // index 0 three matches follow, but from index 1 only two do. The bound size - 3 stops at
      // the last index that can still have three tiles after it. Hands under four tiles add
      // nothing.
      this.candidateResults.removeAllElements();

      for(int index = 0; index < this.claimedTiles.size(); ++index) {
         Tile tile = (Tile)this.claimedTiles.elementAt(index);
         Tile found = this.findTile(tile.suit, tile.rank);
         if (found != null) {
            this.candidateResults.addElement(this.makeClaimEntry(3, tile));
         }
      }

      TileList sorted = this.handTiles.copy();
      sortHand(sorted);

      for(int index = 0; index < sorted.size() - 3; ++index) {
         Tile tile = (Tile)sorted.elementAt(index);
         TileList matching = collectMatching(sorted, tile, index + 1);
         if (matching.size() >= 3) {
            this.candidateResults.addElement(this.makeClaimEntry(2, tile));
         }
      }

      return this.candidateResults.size() > 0;
   }

   public void storeCardInPile(int seat, Tile tile, TileList group) {
      // Same layout as placeCardInPile, but this hand is updated through claimTile.
      Vector pile = group.copy();
      if (seat == this.turnCount) {
         this.claimTile(tile, group);
      }

      pile.insertElementAt(tile, 1);
      this.discardPiles[seat - 1].addElement(pile);
   }

   public void storeGroupInPile(int seat, TileList group) {
      // Concealed group: no extra tile is inserted, and every tile in the copy is flagged
      // concealed.
      Vector pile = group.copy();
      if (seat == this.turnCount) {
         this.recordConcealedKong(group);
      }

      // The flag is set on the tiles held by the copied pile, after recordConcealedKong has
      // already been given the group.
      for(int index = 0; index < pile.size(); ++index) {
         ((Tile)pile.elementAt(index)).concealed = true;
      }

      this.discardPiles[seat - 1].addElement(pile);
   }

   public TileList collectCards() {
      // Cards come back in candidateResults order, so position i here matches getCardType(i).
      TileList cards = new TileList();

      for(int index = 0; index < this.candidateResults.size(); ++index) {
         cards.addElement(((Hashtable)this.candidateResults.elementAt(index)).get("card"));
      }

      return cards;
   }

   public static void insertSorted(TileList list, Tile tile) {
      // Inserts before the first tile with a larger index, so equal indices keep arrival order.
      // For [2, 5, 5, 9], another 5 goes in after both 5s.
      for(int index = 0; index < list.size(); ++index) {
         Tile current = (Tile)list.elementAt(index);
         if (tile.index < current.index) {
            list.insertElementAt(tile, index);
            return;
         }
      }

      list.addElement(tile);
   }

   public void extendPileGroup(int seat, TileList group) {
      // Adds the group's first tile to each of the seat's piles whose first tile is the same kind.
      if (seat == this.turnCount) {
         this.recordAddedKong((Tile)group.firstElement());
      }

      for(int index = 0; index < this.discardPiles[seat - 1].size(); ++index) {
         Vector pile = (TileList)this.discardPiles[seat - 1].elementAt(index);
         if (((Tile)pile.firstElement()).isSameKind(group.firstElement())) {
            pile.addElement(group.firstElement());
         }
      }

   }

   public void onDiscard(int seat, Tile tile) {
      // Any tile still held in inputTile is moved to sideDiscards and cleared before the drawn
      // tile is considered.
      if (this.inputTile != null) {
         this.sideDiscards.addElement(this.inputTile);
         this.inputTile = null;
      }

      if (seat == this.turnCount) {
         this.addToHand(tile);
      }

   }

   private static int nextSeat(int seat) {
      // Wraps seat 4 round to 1.
      return seat == 4 ? 1 : seat + 1;
   }

   public static TileList collectMatching(TileList list, Tile tile, int start) {
      // Stops at the first mismatch after a match, so it returns the first run of like tiles at or
      // after start. On [A, B, B, C, B] with B it gives two tiles, not three.
      TileList matching = new TileList();

      for(int index = start; index < list.size(); ++index) {
         if (tile.isSameKind(list.elementAt(index))) {
            matching.addElement(list.elementAt(index));
         } else if (matching.size() > 0) {
            return matching;
         }
      }

      return matching;
   }

   public int getCardType(int index) {
      // Reads the "type" of the candidate at that position, filled in by collectClaims or
      // canTripleClaim.
      return (Integer)((Hashtable)this.candidateResults.elementAt(index)).get("type");
   }

   private Hashtable makeClaimEntry(int type, Tile tile) {
      Hashtable entry = new Hashtable();
      entry.put("type", new Integer(type));
      entry.put("card", tile);
      return entry;
   }

   public static int previousSeat(int seat) {
      // Wraps seat 1 round to 4.
      return seat == 1 ? 4 : seat - 1;
   }

   /**
    * Refuses when the round is finished or the tile is gold. Otherwise it records the tile in
    * inputTile and needs two like tiles in the hand, taken from their first run.
    */
   public boolean canClaimCard(Tile tile) {
      if (RoundController.finished) {
         return false;
      } else if (tile.gold) {
         return false;
      } else {
         this.inputTile = tile;
         return collectMatching(this.handTiles, tile, 0).size() >= 2;
      }
   }

   /**
    * Clears candidateResults even when it returns false. On success it leaves one type 1 entry for
    * the recorded tile, after finding three like tiles in the hand.
    */
   public boolean canTripleClaim(Tile tile) {
      if (tile.gold) {
         return false;
      } else {
         this.inputTile = tile;
         this.candidateResults.removeAllElements();
         if (collectMatching(this.handTiles, tile, 0).size() >= 3) {
            this.candidateResults.addElement(this.makeClaimEntry(1, this.inputTile));
            return true;
         } else {
            return false;
         }
      }
   }

   public void onPlayerAction(int seat, Tile tile) {
      // The acting seat and tile are always recorded. startRound later reads pendingCount as the
      // dealer seat.
      this.actionTaken = true;
      this.pendingCount = seat;
      this.inputTile = tile;
      if (this.extraTurns > 0 && this.isSeatInTurnRange(seat)) {
         --this.extraTurns;
      }

      if (seat == this.turnCount) {
         this.ready = true;
         this.hasMeld = false;
         this.handTiles.removeElement(tile);
         sortHand(this.handTiles);
         TileList[] groups = MahjongHand.groupBySuit(this.handTiles);
         // The gold checks run only when group 9 from groupBySuit is non-empty. goldWait follows
         // canWinFull on the hand left after the tile is removed.
         if (groups[9].size() > 0) {
            if (this.canWinFull(groups)) {
               this.goldWait = true;
               // doubleGold replaces goldWait when the discarded tile was a gold; a gold
               // discard after doubleGold also sets tripleGold.
               if (tile.gold && this.canWinSimple(groups)) {
                  // The first qualifying gold discard sets doubleGold and leaves tripleGold false.
                  // A second one copies the earlier true into tripleGold.
                  this.tripleGold = this.doubleGold;
                  this.doubleGold = true;
                  this.goldWait = false;
               }
            } else {
               this.goldWait = false;
            }
         }
      }

   }

   private boolean isSeatInTurnRange(int seat) {
      // Walks forward from dealerSeat up to but not including turnCount. With dealer 3 and
      // turnCount 1 it visits 3 and 4. When the two are equal, only that seat counts.
      if (this.dealerSeat == this.turnCount && seat == this.dealerSeat) {
         return true;
      } else {
         for(int current = this.dealerSeat; current != this.turnCount; current = nextSeat(current)) {
            if (current == seat) {
               return true;
            }
         }

         return false;
      }
   }

   public TileList getGroupForSeat(int seat, int value) {
      // Passes buildResult whether the seat is the one matching turnCount.
      return this.buildResult(seat == this.turnCount, value);
   }

   public TileList collectPairs() {
      // Takes at most the first two hand tiles of inputTile's kind, in hand order. It returns
      // fewer when the hand holds fewer.
      TileList pairs = new TileList();
      int count = 0;

      for(int index = 0; index < this.handTiles.size(); ++index) {
         Tile tile = (Tile)this.handTiles.elementAt(index);
         if (tile.isSameKind(this.inputTile)) {
            pairs.addElement(tile);
            ++count;
            if (count >= 2) {
               return pairs;
            }
         }
      }

      return pairs;
   }

   public TileList getMatchingCards(int index) {
      // Unlike collectPairs, it gathers every hand tile of the candidate's kind, not only two.
      Tile card = (Tile)((Hashtable)this.candidateResults.elementAt(index)).get("card");
      TileList matching = new TileList();

      for(int position = 0; position < this.handTiles.size(); ++position) {
         Tile tile = (Tile)this.handTiles.elementAt(position);
         if (tile.isSameKind(card)) {
            matching.addElement(tile);
         }
      }

      return matching;
   }

   public static void sortHand(TileList list) {
      // Rebuilds the list by repeated insertSorted, giving a stable sort by tile index.
      Vector original = list.copy();
      list.removeAllElements();

      for(int index = 0; index < original.size(); ++index) {
         insertSorted(list, (Tile)original.elementAt(index));
      }

   }

   public void attachToPile(int seat, Tile tile, TileList group) {
      Vector pile = group.copy();
      // Same layout as placeCardInPile with the hand updated through recordExposedKong, and then
      // inputTile is cleared so onDiscard will not move it to sideDiscards.
      if (seat == this.turnCount) {
         this.recordExposedKong((Tile)group.firstElement(), group);
      }

      pile.insertElementAt(tile, 1);
      this.discardPiles[seat - 1].addElement(pile);
      this.inputTile = null;
   }

   public void startRound() {
      // The dealer comes from the last onPlayerAction. When that seat matches turnCount,
      // canWinWith stays blocked for one more counted action.
      this.extraTurns = 1;
      this.dealerSeat = this.pendingCount;
      if (this.pendingCount == this.turnCount) {
         ++this.extraTurns;
      }

   }

   public boolean canWinWith(Tile tile) {
      this.inputTile = tile;
      this.specialFlag = false;
      // specialFlag is reset before the early refusal, so it is cleared even when no check runs.
      if (this.extraTurns > 0) {
         return false;
      } else {
         TileList hand = this.handTiles.copy();
         // A given tile is inserted in order and tested. Without one, the count of golds
         // decides which check runs.
         if (tile != null) {
            insertSorted(hand, tile);
            return this.isWinningHand(hand, tile);
         } else {
            sortHand(hand);
            int goldCount = 0;

            for(int index = 0; index < hand.size(); ++index) {
               if (((Tile)hand.elementAt(index)).gold) {
                  ++goldCount;
               }
            }

            if (goldCount > 0) {
               return this.checkWinAt(hand, goldCount);
            } else {
               return this.isWinningHand(hand, tile);
            }
         }
      }
   }
}
