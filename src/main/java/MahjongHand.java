/*
 * Models one player's mahjong hand: meld-recording methods take tiles out of handTiles and update
 * counters and lists of representative tiles, while findSequences and matchesClaimed query that
 * state. The win checks sort tiles into ten buckets with groupBySuit. They then count each of the
 * first nine buckets by size modulo 3, and the resulting pattern picks which decomposition helpers
 * must succeed. Every helper bottoms out in isCompleteHand, which recursively strips a leading set
 * or run from a rank-ordered list. buildResult turns the specialFlag and hasMeld flags or a given
 * index into one name/score record drawn from two parallel static tables.
 */
import java.util.Hashtable;

public class MahjongHand {
   public int[] tileCounts;
   public int turnCount;
   /**
    * The constructor does not create this list, so it must be assigned before any method that
    * reads it. It holds non-honor tiles, and refreshHand removes meld tiles from it.
    */
   public TileList handTiles;
   /**
    * addToHand sends honor tiles here instead of into handTiles.
    */
   public TileList pairTiles;
   /**
    * Replaced with a fresh list on every buildResult call, so lists returned earlier are never
    * changed afterwards.
    */
   private TileList resultTiles;
   public Tile inputTile;
   public int pendingCount;
   public Tile lastTile;
   public boolean ready;
   public boolean specialFlag;
   /**
    * Gets the named tile from both claimTile and recordExposedKong.
    */
   public TileList ponTiles;
   /**
    * Only claimTile adds here, and matchesClaimed reads it.
    */
   public TileList claimedTiles;
   public int concealedKongCount;
   public int exposedKongCount;
   /**
    * One entry per chi: the lowest-index tile of the three, chosen by pickLowest.
    */
   public TileList chiMelds;
   /**
    * One entry per concealed kong: the first tile of its meld.
    */
   public TileList kongTiles;
   public boolean hasMeld;
   public TileList discards;
   public boolean claimed;
   /**
    * Holds the mode passed to the most recent checkWinAt call.
    */
   public int searchMode;
   /**
    * Parallel to fanNames: the score at each index belongs to the name at the same index.
    */
   private static final int[] fanScores;
   public static final String[] fanNames;

   /**
    * Creates the meld lists; handTiles, discards and resultTiles stay null here.
    */
   public MahjongHand() {
      this.tileCounts = new int[5];
      this.pairTiles = new TileList();
      this.ponTiles = new TileList();
      this.claimedTiles = new TileList();
      this.chiMelds = new TileList();
      this.kongTiles = new TileList();
   }

   /**
    * Returns three slots: slot 0 is a run with the two ranks below the tile, slot 1 the ranks on
    * either side, slot 2 the two above. A slot stays null when a needed tile is absent, and all
    * stay null for a null tile or suit above 3. Example: tile rank 5 with 3, 4 and 6 in hand gives
    * [5,3,4], [5,4,6] and null. inputTile is set even on the early returns.
    */
   public Tile[][] findSequences(Tile tile) {
      Tile[][] sequences = new Tile[3][];
      this.inputTile = tile;
      if (tile == null) {
         return sequences;
      } else if (tile.suit > 3) {
         return sequences;
      } else {
         int suit = tile.suit;
         int rank = tile.rank;
         // Only tiles of the same group as the input are searched, so a run never mixes groups.
         TileList sameGroup = this.tilesMatching(this.handTiles, tile);
         // findTileIn returns null for ranks outside 1 to 9, so rank minus 2 at rank 1 needs no
         // separate guard.
         Tile twoBelow = findTileIn(sameGroup, suit, rank - 2);
         Tile oneBelow = findTileIn(sameGroup, suit, rank - 1);
         Tile oneAbove = findTileIn(sameGroup, suit, rank + 1);
         Tile twoAbove = findTileIn(sameGroup, suit, rank + 2);
         if (twoBelow != null && oneBelow != null) {
            sequences[0] = new Tile[]{tile, twoBelow, oneBelow};
         }

         if (oneBelow != null && oneAbove != null) {
            sequences[1] = new Tile[]{tile, oneBelow, oneAbove};
         }

         if (oneAbove != null && twoAbove != null) {
            sequences[2] = new Tile[]{tile, oneAbove, twoAbove};
         }

         return sequences;
      }
   }

   /**
    * lastTile is updated whichever list receives the tile.
    */
   public void addToHand(Tile tile) {
      if (tile.isHonor()) {
         this.pairTiles.addElement(tile);
      } else {
         this.handTiles.addElement(tile);
      }

      this.lastTile = tile;
   }

   /**
    * Compares by index; on a tie the earlier argument wins, because only a strictly smaller index
    * replaces the current pick.
    */
   public Tile pickLowest(Tile first, Tile second, Tile third) {
      Tile lowest = first;
      if (second.index < first.index) {
         lowest = second;
      }

      if (third.index < lowest.index) {
         lowest = third;
      }

      return lowest;
   }

   /**
    * Counts as an exposed kong but only takes the one tile out of handTiles, and adds nothing to
    * ponTiles or claimedTiles.
    */
   public void recordAddedKong(Tile tile) {
      this.hasMeld = true;
      ++this.exposedKongCount;
      this.handTiles.removeElement(tile);
   }

   /**
    * Listing the tile in claimedTiles is what lets matchesClaimed recognise its kind later.
    */
   public void claimTile(Tile tile, TileList meld) {
      this.claimed = true;
      this.ponTiles.addElement(tile);
      this.claimedTiles.addElement(tile);
      this.refreshHand(meld);
   }

   public void removeFromHand(Tile tile) {
      this.handTiles.removeElement(tile);
   }

   /**
    * Returns a new list, so the caller's list is not modified.
    */
   public TileList tilesMatching(TileList tiles, Tile reference) {
      TileList result = new TileList();

      for(int i = 0; i < tiles.size(); ++i) {
         Tile tile = (Tile)tiles.elementAt(i);
         if (tile.isSameGroup(reference)) {
            result.addElement(tile);
         }
      }

      return result;
   }

   /**
    * The meld must hold at least two tiles; the claimed tile and its first two elements decide
    * which tile is recorded.
    */
   public void addChiMeld(Tile tile, TileList meld) {
      this.claimed = true;
      Tile firstTile = (Tile)meld.firstElement();
      Tile secondTile = (Tile)meld.elementAt(1);
      this.chiMelds.addElement(this.pickLowest(tile, firstTile, secondTile));
      this.refreshHand(meld);
   }

   // Splits the tiles into ten buckets indexed by group - 1.
   public static TileList[] groupBySuit(TileList tiles) {
      TileList[] groups = new TileList[10];

      int i = 0;
      do {
         groups[i] = new TileList();
      } while(++i < 10);

      for(i = 0; i < tiles.size(); ++i) {
         Tile tile = (Tile)tiles.elementAt(i);
         // A group outside 1 to 10 raises ArrayIndexOutOfBoundsException.
         groups[tile.group - 1].addElement(tile);
      }

      return groups;
   }

   /**
    * Buckets 0 to 8 must split into sets and runs. The tiles in bucket 9 are never examined; only
    * their count, 1 or 2, picks which shape the other buckets may have.
    */
   public boolean canWinSimple(TileList[] groups) {
      int remOneCount = 0;
      int remTwoCount = 0;
      int[] remOneSuits = new int[9];
      int[] remTwoSuits = new int[9];

      int size;
      int i;
      // Tallies the buckets left with one or two spare tiles. Example: sizes 3, 4 and 5 give
      // remainders 0, 1 and 2, so each count becomes 1.
      for(i = 0; i < 9; ++i) {
         size = groups[i].size();
         if (size % 3 == 1) {
            remOneSuits[remOneCount] = i;
            ++remOneCount;
         }

         if (size % 3 == 2) {
            remTwoSuits[remTwoCount] = i;
            ++remTwoCount;
         }
      }

      // With one tile in bucket 9, every other bucket must be a multiple of three and split fully.
      if (groups[9].size() == 1 && remOneCount == 0 && remTwoCount == 0) {
         for(i = 0; i < 9; ++i) {
            if (!this.isCompleteHand(groups[i])) {
               return false;
            }
         }

         return true;
      } else if (groups[9].size() == 2 && remOneCount == 0 && remTwoCount == 1) {
         for(i = 0; i < 9; ++i) {
            if (i != remTwoSuits[0] && !this.isCompleteHand(groups[i])) {
               return false;
            }
         }

         if (this.isCompleteWithPair(groups[remTwoSuits[0]])) {
            return true;
         } else {
            return this.canFormWithSequence(groups[remTwoSuits[0]]);
         }
      } else {
         return false;
      }
   }

   /**
    * Extends canWinSimple with two further shapes that apply when bucket 9 holds three tiles.
    */
   public boolean canWinFull(TileList[] groups) {
      int remOneCount = 0;
      int remTwoCount = 0;
      int[] remOneSuits = new int[9];
      int[] remTwoSuits = new int[9];

      int size;
      int i;
      for(i = 0; i < 9; ++i) {
         size = groups[i].size();
         if (size % 3 == 1) {
            remOneSuits[remOneCount] = i;
            ++remOneCount;
         }

         if (size % 3 == 2) {
            remTwoSuits[remTwoCount] = i;
            ++remTwoCount;
         }
      }

      if (groups[9].size() == 1 && remOneCount == 0 && remTwoCount == 0) {
         for(i = 0; i < 9; ++i) {
            if (!this.isCompleteHand(groups[i])) {
               return false;
            }
         }

         return true;
      } else if (groups[9].size() == 2 && remOneCount == 0 && remTwoCount == 1) {
         for(i = 0; i < 9; ++i) {
            if (i != remTwoSuits[0] && !this.isCompleteHand(groups[i])) {
               return false;
            }
         }

         if (this.isCompleteWithPair(groups[remTwoSuits[0]])) {
            return true;
         } else {
            return this.canFormWithSequence(groups[remTwoSuits[0]]);
         }
      } else {
         // Three tiles in bucket 9 accept either one bucket with one spare tile or two buckets
         // with two spare tiles each.
         if (groups[9].size() == 3) {
            if (remOneCount == 1 && remTwoCount == 0) {
               for(i = 0; i < 9; ++i) {
                  if (i != remOneSuits[0] && !this.isCompleteHand(groups[i])) {
                     return false;
                  }
               }

               return this.canWaitOnOne(groups[remOneSuits[0]]) || this.canWinWithPair(groups[remOneSuits[0]]) || this.canWinWithChow(groups[remOneSuits[0]]);
            }

            if (remOneCount == 0 && remTwoCount == 2) {
               for(i = 0; i < 9; ++i) {
                  if (i != remTwoSuits[0] && i != remTwoSuits[1] && !this.isCompleteHand(groups[i])) {
                     return false;
                  }
               }

               boolean firstOk = this.isCompleteWithPair(groups[remTwoSuits[0]]) || this.canFormWithSequence(groups[remTwoSuits[0]]);
               boolean secondOk = this.isCompleteWithPair(groups[remTwoSuits[1]]) || this.canFormWithSequence(groups[remTwoSuits[1]]);
               return firstOk && secondOk;
            }
         }

         return false;
      }
   }

   /**
    * Mode 3 succeeds at once without looking at the tiles, mode 1 and mode 2 each accept their own
    * remainder patterns, and any other mode yields false. Bucket 9 is grouped but its size is
    * never checked here.
    */
   public boolean checkWinAt(TileList tiles, int mode) {
      this.searchMode = mode;
      if (this.searchMode == 3) {
         return true;
      } else {
         TileList[] groups = groupBySuit(tiles);
         int remOneCount = 0;
         int remTwoCount = 0;
         int[] remOneSuits = new int[9];
         int[] remTwoSuits = new int[9];

         int count;
         int i;
         for(i = 0; i < 9; ++i) {
            count = groups[i].size();
            if (count % 3 == 1) {
               remOneSuits[remOneCount] = i;
               ++remOneCount;
            }

            if (count % 3 == 2) {
               remTwoSuits[remTwoCount] = i;
               ++remTwoCount;
            }
         }

         boolean firstComplete;
         // In the two-remainder case, if neither bucket completes with a pair, none of the
         // branches below return, and control falls through to the final false.
         if (this.searchMode == 1) {
            if (remOneCount == 1 && remTwoCount == 0) {
               for(i = 0; i < 9; ++i) {
                  if (i != remOneSuits[0] && !this.isCompleteHand(groups[i])) {
                     return false;
                  }
               }

               return this.canWaitOnOne(groups[remOneSuits[0]]) || this.canWinWithPair(groups[remOneSuits[0]]);
            }

            if (remOneCount == 0 && remTwoCount == 2) {
               for(i = 0; i < 9; ++i) {
                  if (i != remTwoSuits[0] && i != remTwoSuits[1] && !this.isCompleteHand(groups[i])) {
                     return false;
                  }
               }

               firstComplete = this.isCompleteWithPair(groups[remTwoSuits[0]]);
               boolean secondComplete = this.isCompleteWithPair(groups[remTwoSuits[1]]);
               if (firstComplete && secondComplete) {
                  return true;
               }

               if (!firstComplete && secondComplete) {
                  return this.canFormWithSequence(groups[remTwoSuits[0]]);
               }

               if (firstComplete && !secondComplete) {
                  return this.canFormWithSequence(groups[remTwoSuits[1]]);
               }
            }
         }

         if (this.searchMode == 2) {
            // All buckets are multiples of three. At most one may fail to split, and that one must
            // pass canWinWithMeld or canWinAfterOneRemoved.
            if (remOneCount == 0 && remTwoCount == 0) {
               count = 0;
               int failedSuit = 0;

               for(i = 0; i < 9; ++i) {
                  if (!this.isCompleteHand(groups[i])) {
                     ++count;
                     failedSuit = i;
                  }
               }

               if (count > 1) {
                  return false;
               }

               if (count == 0) {
                  return true;
               }

               if (this.canWinWithMeld(groups[failedSuit])) {
                  return true;
               }

               return this.canWinAfterOneRemoved(groups[failedSuit]);
            }

            // The two-spare bucket must first be finishable; whether it finishes by a run-pair or
            // by a pair decides how much freedom the one-spare bucket gets.
            if (remOneCount == 1 && remTwoCount == 1) {
               for(i = 0; i < 9; ++i) {
                  if (i != remOneSuits[0] && i != remTwoSuits[0] && !this.isCompleteHand(groups[i])) {
                     return false;
                  }
               }

               if (!this.canFormWithSequence(groups[remTwoSuits[0]]) && !this.isCompleteWithPair(groups[remTwoSuits[0]])) {
                  return false;
               }

               // The run-pair test comes first, so a bucket passing both tests gets the narrower
               // check without canWinWithChow.
               if (this.canFormWithSequence(groups[remTwoSuits[0]])) {
                  return this.canWaitOnOne(groups[remOneSuits[0]]) || this.canWinWithPair(groups[remOneSuits[0]]);
               }

               if (this.isCompleteWithPair(groups[remTwoSuits[0]])) {
                  return this.canWaitOnOne(groups[remOneSuits[0]]) || this.canWinWithPair(groups[remOneSuits[0]]) || this.canWinWithChow(groups[remOneSuits[0]]);
               }
            } else if (remOneCount == 0 && remTwoCount == 3) {
               for(i = 0; i < 9; ++i) {
                  if (i != remTwoSuits[0] && i != remTwoSuits[1] && i != remTwoSuits[2] && !this.isCompleteHand(groups[i])) {
                     return false;
                  }
               }

               return this.threeGroupsWin(groups[remTwoSuits[0]], groups[remTwoSuits[1]], groups[remTwoSuits[2]]);
            }
         }

         return false;
      }
   }

   /**
    * Tries each pair at positions i before j whose ranks differ by 1 or 2 in that order, removes
    * it, and checks that the rest splits fully. Only pairs whose later element has the higher rank
    * are tried.
    */
   public boolean canFormWithSequence(TileList tiles) {
      for(int i = 0; i < tiles.size() - 1; ++i) {
         Tile first = (Tile)tiles.elementAt(i);

         for(int j = i + 1; j < tiles.size(); ++j) {
            Tile second = (Tile)tiles.elementAt(j);
            if (second.rank - first.rank == 1 || second.rank - first.rank == 2) {
               TileList rest = tiles.copy();
               // Removing j first keeps position i valid, since j is always greater than i.
               rest.removeElementAt(j);
               rest.removeElementAt(i);
               if (rest.size() == 0) {
                  return true;
               }

               if (this.isCompleteHand(rest)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * A single tile passes outright; otherwise removing some one tile must leave a complete split.
    * Example: [2,3,4,7] passes by removing 7.
    */
   private boolean canWaitOnOne(TileList tiles) {
      if (tiles.size() == 1) {
         return true;
      } else {
         for(int i = 0; i < tiles.size(); ++i) {
            TileList rest = tiles.copy();
            rest.removeElementAt(i);
            if (this.isCompleteHand(rest)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * For each rank 1 to 9, up to two tiles of it are removed, and a remainder of 2 is then
    * checked. Example: [3,3,5,6] loses both 3s, leaving [5,6], which canFormWithSequence accepts.
    */
   private boolean canWinWithPair(TileList tiles) {
      int rank = 1;

      TileList rest;
      do {
         rest = removeTilesOfValue(tiles, rank);
         if (rest.size() % 3 == 2) {
            boolean withSequence = this.canFormWithSequence(rest);
            boolean withPair = this.isCompleteWithPair(rest);
            if (withSequence || withPair) {
               return true;
            }
         }
      } while(++rank < 10);

      return false;
   }

   /**
    * Needs two separate near-run pairs: one removed here, and a second one found by
    * canFormWithSequence in what remains.
    */
   private boolean canWinWithChow(TileList tiles) {
      for(int i = 0; i < tiles.size() - 1; ++i) {
         Tile first = (Tile)tiles.elementAt(i);

         for(int j = i + 1; j < tiles.size(); ++j) {
            Tile second = (Tile)tiles.elementAt(j);
            if (second.rank - first.rank == 1 || second.rank - first.rank == 2) {
               TileList rest = tiles.copy();
               rest.removeElementAt(j);
               rest.removeElementAt(i);
               if (this.canFormWithSequence(rest)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Example: [4,4,5,6,7,9] loses both 4s, leaving [5,6,7,9] with remainder 1; canWinWithChow then
    * removes 5 and 6, and canFormWithSequence accepts [7,9].
    */
   private boolean canWinWithMeld(TileList tiles) {
      int rank = 1;

      TileList rest;
      do {
         rest = removeTilesOfValue(tiles, rank);
         if (rest.size() % 3 == 1) {
            boolean withPair = this.canWinWithPair(rest);
            boolean withChow = this.canWinWithChow(rest);
            if (withPair || withChow) {
               return true;
            }
         }
      } while(++rank < 10);

      return false;
   }

   /**
    * Removing one tile leaves a size with remainder 2, which must finish with a pair or a near-run
    * pair.
    */
   private boolean canWinAfterOneRemoved(TileList tiles) {
      if (tiles.size() == 1) {
         return true;
      } else {
         for(int i = 0; i < tiles.size(); ++i) {
            TileList rest = tiles.copy();
            rest.removeElementAt(i);
            if (this.isCompleteWithPair(rest) || this.canFormWithSequence(rest)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Works on copies so the callers' buckets stay unchanged.
    */
   private boolean threeGroupsWin(TileList first, TileList second, TileList third) {
      TileList[] copies = new TileList[]{first.copy(), second.copy(), third.copy()};
      boolean[] pairComplete = new boolean[3];

      int i;
      for(i = 0; i < 3; ++i) {
         if (!this.isCompleteWithPair(copies[i]) && !this.canFormWithSequence(copies[i])) {
            return false;
         }

         pairComplete[i] = this.isCompleteWithPair(copies[i]);
      }

      // Succeeds only if at least one of the three buckets completes with a pair; three run-pair
      // finishes alone are rejected.
      for(i = 0; i < 3; ++i) {
         if (pairComplete[i]) {
            return true;
         }
      }

      return false;
   }

   /**
    * Rejects any tile in bucket 9 and any bucket among the first nine with one spare tile, and
    * allows exactly one bucket with two spare tiles.
    */
   public boolean isWinningHand(TileList tiles, Tile tile) {
      TileList[] groups = groupBySuit(tiles);
      if (groups[9].size() > 0) {
         return false;
      } else {
         int pairCount = 0;
         int suit = 0;

         int remainder;
         do {
            remainder = groups[suit].size() % 3;
            if (remainder == 2) {
               ++pairCount;
               if (pairCount > 1) {
                  return false;
               }
            } else if (remainder != 0) {
               return false;
            }
         } while(++suit < 9);

         if (pairCount == 0) {
            return false;
         } else {
            // The completeness check then runs over buckets 0 to 2.
            suit = 0;

            do {
               if (!this.isCompleteWithPair(groups[suit])) {
                  return false;
               }
            } while(++suit < 3);

            return true;
         }
      }
   }

   /**
    * For a size with remainder 2, removing two tiles of one rank leaves a multiple of three;
    * removing zero or one never passes the size test, so only ranks with at least two tiles are
    * real candidates. Example: [2,2,3,4,5] drops the 2s and [3,4,5] splits.
    */
   public boolean isCompleteWithPair(TileList tiles) {
      if (tiles.size() % 3 == 2) {
         int rank = 1;

         do {
            TileList rest = removeTilesOfValue(tiles, rank);
            if (rest.size() % 3 == 0 && this.isCompleteHand(rest)) {
               return true;
            }
         } while(++rank < 10);

         return false;
      } else {
         return this.isCompleteHand(tiles);
      }
   }

   // Removes at most two tiles of the given rank.
   private static TileList removeTilesOfValue(TileList tiles, int rank) {
      TileList result = new TileList();
      int removed = 0;

      for(int i = 0; i < tiles.size(); ++i) {
         Tile tile = (Tile)tiles.elementAt(i);
         // Example: rank 4 on [4,4,4,5] removes the first two 4s and returns [4,5].
         if (removed < 2 && tile.rank == rank) {
            ++removed;
         } else {
            result.addElement(tile);
         }
      }

      return result;
   }

   // Recursively checks whether the tiles split entirely into sets and sequences.
   public boolean isCompleteHand(TileList tiles) {
      // Empty lists count as complete, which ends the recursion.
      if (tiles.size() == 0) {
         return true;
      } else {
         boolean complete = false;
         TileList withoutSet = removeLeadingSet(tiles);
         // Recursion happens only when the stripped remainder is a multiple of three; a partial
         // set or run fails that test. Example: [1,1,1,2,3,4] drops the three 1s, then [2,3,4]
         // drops as a run.
         if (withoutSet.size() % 3 == 0) {
            complete = this.isCompleteHand(withoutSet);
         }

         if (!complete) {
            TileList withoutSequence = removeLeadingSequence(tiles);
            if (withoutSequence.size() % 3 == 0) {
               complete = this.isCompleteHand(withoutSequence);
            }
         }

         return complete;
      }
   }

   /**
    * Drops the first tile and up to two directly following tiles of the same kind, so it can
    * remove one, two or three tiles.
    */
   public static TileList removeLeadingSet(TileList tiles) {
      TileList rest = tiles.copy();
      Tile first = (Tile)rest.firstElement();
      rest.removeElementAt(0);
      if (rest.size() > 0 && ((Tile)rest.firstElement()).isSameKind(first)) {
         rest.removeElementAt(0);
         if (rest.size() > 0 && ((Tile)rest.firstElement()).isSameKind(first)) {
            rest.removeElementAt(0);
         }
      }

      return rest;
   }

   /**
    * Looks for the next two ranks after the first tile's rank and removes one tile of each.
    * Example: [2,3,3,4] returns [3].
    */
   public static TileList removeLeadingSequence(TileList tiles) {
      TileList rest = tiles.copy();
      int nextRank = ((Tile)tiles.firstElement()).rank + 1;
      rest.removeElementAt(0);
      int removed = 0;

      // The loop stops at the first rank above the one sought, so tiles are expected in ascending
      // rank order; a missing rank leaves fewer tiles removed.
      for(int i = 0; i < tiles.size() && removed < 2; ++i) {
         Tile tile = (Tile)tiles.elementAt(i);
         if (tile.rank == nextRank) {
            ++nextRank;
            ++removed;
            rest.removeElement(tile);
         } else if (tile.rank > nextRank) {
            break;
         }
      }

      return rest;
   }

   /**
    * Compares kinds against every tile recorded by claimTile.
    */
   public boolean matchesClaimed(Tile tile) {
      // Golds never count as matching a claimed tile.
      if (tile.gold) {
         return false;
      } else {
         for(int i = 0; i < this.claimedTiles.size(); ++i) {
            Tile claimedTile = (Tile)this.claimedTiles.elementAt(i);
            if (tile.isSameKind(claimedTile)) {
               return true;
            }
         }

         return false;
      }
   }

   public Tile findTile(int suit, int rank) {
      return findTileIn(this.handTiles, suit, rank);
   }

   /**
    * Returns the first tile with that suit and rank, or null.
    */
   public static Tile findTileIn(TileList tiles, int suit, int rank) {
      if (rank >= 1 && rank <= 9) {
         for(int i = 0; i < tiles.size(); ++i) {
            Tile tile = (Tile)tiles.elementAt(i);
            if (tile.suit == suit && tile.rank == rank) {
               return tile;
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Every tile of the meld is taken out of handTiles.
    */
   public void refreshHand(TileList meld) {
      this.handTiles.removeAll(meld);
   }

   /**
    * Like claimTile but counted as a kong, and the tile is not added to claimedTiles.
    */
   public void recordExposedKong(Tile tile, TileList meld) {
      this.hasMeld = true;
      this.ponTiles.addElement(tile);
      ++this.exposedKongCount;
      this.refreshHand(meld);
   }

   /**
    * The first tile of the meld stands for the whole kong in kongTiles.
    */
   public void recordConcealedKong(TileList meld) {
      this.hasMeld = true;
      ++this.concealedKongCount;
      this.kongTiles.addElement(meld.firstElement());
      this.refreshHand(meld);
   }

   /**
    * specialFlag outranks hasMeld, which outranks the caller's index; exactly one record is
    * returned. Example: with both flags false and fan 2, the record pairs fanNames[2] with score
    * 4.
    */
   public TileList buildResult(boolean flag, int fan) {
      this.resultTiles = new TileList();
      if (this.specialFlag) {
         this.addFan(6);
         return this.resultTiles;
      } else if (this.hasMeld) {
         this.addFan(5);
         return this.resultTiles;
      } else {
         this.addFan(fan);
         return this.resultTiles;
      }
   }

   /**
    * fan must be 0 to 7 to index both tables.
    */
   private void addFan(int fan) {
      this.resultTiles.addElement(makeScoreRecord(fanNames[fan], fanScores[fan]));
   }

   /**
    * The score is boxed as an Integer so that it can be stored in the Hashtable.
    */
   public static Hashtable makeScoreRecord(String name, int score) {
      Hashtable record = new Hashtable();
      record.put("name", name);
      record.put("score", new Integer(score));
      return record;
   }

   static {
      // Both tables have eight entries and must stay the same length and order.
      fanScores = new int[]{1, 2, 4, 8, 16, 4, 2, 4};
      fanNames = new String[]{"平胡", "自摸", "由金", "双由", "三由", "杠开", "抢杠", "天听"};
   }
}
