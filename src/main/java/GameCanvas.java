/*
 * Draws a four-seat tile game on a full-screen canvas (table, hands, melds, discards, action
 * buttons, result and score screens, plus settings, rules and info pages) and turns key codes into
 * player actions. The static field screen picks what paint draws and how keyPressed reacts.
 * subState records which play screen (table, result prompt or score table) key -7 returns to from
 * the side pages. MainGame feeds round data through setHand, then offers choices through
 * enableMenuItem, setSets, setSelectedCards, selectLastCard, setPicked and showResult, while key
 * handling calls back into MainGame (requestScoring, sendSelection, showScore, sendState,
 * finishRound). Images are loaded and cut into per-tile frames once, in the static initializer,
 * and most mutators end with repaint then serviceRepaints, so the new frame is drawn before they
 * return.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Raw key codes arrive in keyPressed as ints and are compared both with the Canvas KEY_NUM
 * constants and with negative codes that are handled the same way as those number keys.
 */
public class GameCanvas extends FullCanvas
{
    /**
     * Back-reference to the controller: it supplies shared images, scores and sound flags, and
     * receives every action the player confirms here.
     */
    private MainGame game;
    /**
     * 0 for the table, 1 for the result prompt, 2 for the score table. paint sets 1 and 2 while
     * drawing those screens, and key -7 on screens 6, 7, 10, 20 and 30 reads it to pick the screen
     * to return to.
     */
    public int subState;
    /**
     * Screen selector shared by paint and keyPressed. 1 is the table, 2 the result, 3 the score
     * table, 5 shows every seat's hand face up, 6 the rules, 7 the total score, 10 settings, 30
     * the info lines and 20 a bare framed page. paint briefly sets 4 while laying out the other
     * seats, then sets it back.
     */
    public static int screen;
    /**
     * Current round, set by setHand. paint reads handTiles, discardPiles and sideDiscards from it,
     * and it must be set before any table screen is painted or any selection key is used.
     */
    private RoundState hand;
    /**
     * 0 means no menu, 1 the five action buttons, 2 choosing one of sets, 3 choosing among
     * selectedCards. paint and keyPressed both switch on it, so each value needs a drawing case
     * and a key case.
     */
    private int menuMode;
    private int lastAction;
    /**
     * Index into whichever menu menuMode shows. It is -1 only for the moment between handleAction
     * case 3 and moveSetCursor, which skips lowering a set in that case.
     */
    private int cursor;
    /**
     * One flag per action button. clearMenuFlags and setHand reset only the first four, so the
     * last button stays enabled and the search loop in moveMenuCursor always ends.
     */
    private boolean[] enabledItems = {
            false, false, false, false, true
        };
    /**
     * Up to three tile groups from setSets. A null entry is shown as unavailable. Each non-null
     * entry must hold at least three tiles, because its tiles 1 and 2 are raised while it is under
     * the cursor.
     */
    private Tile[][] sets;
    /**
     * Count of non-null sets. When it is 1, action 3 sends sets[lastSetIndex] at once without
     * opening the chooser.
     */
    private int setCount;
    /**
     * Highest index of a non-null entry, as left by the counting loop in setSets.
     */
    private int lastSetIndex;
    /**
     * Set by selectLastCard. While the hand size is 2 mod 3, the keys move and confirm the raised
     * hand tile instead of acting on a menu.
     */
    private boolean selecting;
    /**
     * Hand tile currently raised for selection. cycleSelectedCard and selectLastCard move the
     * raised flag so that only one tile carries it.
     */
    private Tile selectedCard;
    /**
     * Tile shown with a star beside the seat that produced it, drawn at slotPos[pickedSlot]. It is
     * passed to MainGame by actions 2 and 3 and then cleared.
     */
    private Tile pickedCard;
    /**
     * Zero-based seat, from the 1-based seat given to setPicked.
     */
    private int pickedSlot;
    /**
     * One of starFrames, drawn with the seat's portrait at avatarPos[targetSlot]. A null value
     * hides it, and it is also hidden on screen 5.
     */
    private Image overlayImage;
    private int targetSlot;
    /**
     * Candidate tiles for action 1. Menu mode 3 draws them as a strip and the confirmed index goes
     * to showScore as cursor + 1. setSelectedCards stores the caller's vector reference here.
     */
    private Vector selectedCards;
    /**
     * While true, a prompt shows on the table, and key 3 clears it and opens the action menu on
     * button 1.
     */
    private boolean showRuleHint;
    /**
     * Tiles already offered through setSelectedCards this round, matched only by suit and rank.
     * setHand empties it.
     */
    private TileList pool;
    private final int maxCards = 8;
    private Vector pendingCards;
    /**
     * Round scores per seat, drawn in the second column of screen 3. showResult sets it, and it
     * must be set before screen 3 paints, because that branch lies outside the try.
     */
    private int scores[];
    /**
     * Chosen by showResult: true when there was a winner. Screen 2 then draws the framed prompt
     * instead of drawDealerImage.
     */
    private boolean showIntro;
    private Font font;
    /**
     * Origin of the side-discard grid on the table. 28 and 38 are added to it when a tile is
     * placed.
     */
    private static final int handOrigin[] = {
            8, 8
        };
    private static final int dealerOrigin[] = {
            8, 8, 112, 90
        };
    /**
     * Position of the winner or emblem star for each seat. The seat portrait goes 30 px to its
     * left.
     */
    private static final int avatarPos[][] = {

            {
                52, 158
            }, {
                24, 70
            }, {
                70, 30
            }, {
                126, 70
            }
        };
    /**
     * Start of each seat's hand rows outside screen 5. The y value, together with 18 added for the
     * second row, later tells which placement branch draws the backs: 5 and 23 for seat 1, 48 and
     * 66 for seat 2, 90 and 108 for seat 3.
     */
    private static final int seatPosA[][] = {

            {
                77, 92
            }, {
                107, 5
            }, {
                107, 48
            }, {
                107, 90
            }
        };
    /**
     * Start of each seat's meld row outside screen 5. A wrapped row moves 18 px up, so 110/92,
     * 23/5, 66/48 and 108/90 are the y values the face placement checks match for seats 0 to 3.
     */
    private static final int seatPosB[][] = {

            {
                0, 110
            }, {
                30, 23
            }, {
                30, 66
            }, {
                30, 108
            }
        };
    /**
     * Per-tile advance along a hand or meld row. Hands subtract the x step and melds add it; the y
     * step is zero.
     */
    private static final int rowStep[] = {
            13, 0
        };
    /**
     * Origin of the pile returned by game.getTable. Only seat 0's entry is read, because that loop
     * stops at seat 1.
     */
    private static final int pileOrigin[][] = {

            {
                2, 18
            }, {
                8, 2
            }, {
                148, 188
            }, {
                30, 150
            }
        };
    /**
     * Advance between tiles of the getTable pile.
     */
    private static final int colStep[] = {
            13, 0
        };
    /**
     * Hand row origins on screen 5, which replace seatPosA there. A second row goes 14 px lower.
     */
    private static final int rightSeatPos[][] = {

            {
                107, 2
            }, {
                107, 34
            }, {
                107, 66
            }, {
                107, 98
            }
        };
    /**
     * Meld row origins on screen 5, which replace seatPosB there.
     */
    private static final int leftSeatPos[][] = {

            {
                30, 15
            }, {
                30, 47
            }, {
                30, 79
            }, {
                30, 111
            }
        };
    /**
     * Where each seat's picked tile is drawn. The star icon goes 16 px left of it and 10 px above.
     */
    private static final int slotPos[][] = {

            {
                66, 178
            }, {
                4, 85
            }, {
                66, 23
            }, {
                148, 85
            }
        };
    /**
     * Dealer marker position, indexed by game.dealer - 1, so the dealer must be 1 to 4.
     */
    private static final int dealerPos[][] = {

            {
                20, 174
            }, {
                2, 24
            }, {
                160, 2
            }, {
                158, 164
            }
        };
    /**
     * Shift applied, per seat, to the copy of the middle tile drawn over a four-tile meld. Every
     * seat uses 2 px up.
     */
    private static final int offsetTable[][] = {

            {
                0, -2
            }, {
                0, -2
            }, {
                0, -2
            }, {
                0, -2
            }
        };

    private static Image drawDealerImage;
    private static Image goldIcon;
    private static Image cardSheet;
    private static Image cardLeftSheet;
    private static Image cardRightSheet;
    private static Image flowerSheet;
    private static Image cardBack;
    private static Image dealerImage;
    private static Image actionIcons;
    private static Image arrowIcon;
    private static Image goldBack;
    private static Image leftCardBack;
    private static Image starIcon;
    private static Image bgGame;
    /**
     * Nine star images loaded from star0.png to star8.png. They are indexed by fan bonus or by
     * setEmblem's second argument.
     */
    private static Image starFrames[];
    /**
     * 42 upright 11x13 tile faces, indexed by Tile.sortKey. The round wind indicator on the table
     * also indexes this array.
     */
    private static Image cardImagesDown[];
    /**
     * 42 rotated 13x11 faces used for side seats whose placement x is below 22.
     */
    private static Image cardImagesLeft[];
    private static Image cardImagesRight[];
    /**
     * Eight 11x12 flower faces, indexed by sortKey - 34, so flower sort keys must run from 34 to
     * 41.
     */
    private static Image flowerImages[];
    /**
     * Rows from the action strip: 0 holds enabled action buttons, 1 enabled set buttons, 2
     * disabled actions, 3 disabled sets. Rows 1 and 3 fill only their first three slots.
     */
    private static Image buttonImages[][];
    private static int cardStep = 11;
    private static int gapX = 18;
    private static int rowOffset = 11;
    private static int colOffset = 11;

    /**
     * Disables the first four actions and closes the menu. The last flag is kept, so the menu
     * always has something to land on.
     */
    private void clearMenuFlags()
    {
        for(int i = 0; i < enabledItems.length - 1; i++)
            enabledItems[i] = false;

        menuMode = 0;
    }

    /**
     * Steps the cursor by i with wrap-around over 0..4, skipping disabled buttons. For example,
     * cursor 4 with i = 1 and only buttons 0 and 4 enabled wraps to 0 and stops there. The enabled
     * last button guarantees the loop ends.
     */
    private void moveMenuCursor(int i)
    {
        do
        {
            cursor += i;
            if(cursor >= 5)
                cursor = 0;
            if(cursor < 0)
                cursor = 4;
        } while(!enabledItems[cursor]);
        repaint();
        serviceRepaints();
    }

    /**
     * Builds the text tables and empty containers. sets starts as three null entries, so set
     * buttons show as unavailable until setSets runs. subState 0 makes -7 from a side page go back
     * to the table.
     */
    public GameCanvas(MainGame gameLogic)
    {
        menuItems = (new String[] {
                "1.\u672C\u6DF7", "2.\u767D\u677F\u53EF\u4EE3\u91D1\u7684\u539F\u8EAB", "3.\u8FDE\u5E84\u4E0D\u7FFB\u500D", "4.\u4E09\u5BB6\u5012", "5.\u4E09\u91D1\u5012"
            });
        // Drawn line by line on screen 30, 20 px apart.
        infoLines = (new String[] {
                "\u6837\u4F8B\u6E38\u620F\u5DE5\u4F5C\u5BA4", "\u4E2D\u56FD\u5730\u533A\u72EC\u5BB6\u53D1\u884C", "www.game.example", "\u5BA2\u670D\u7535\u8BDD:000-00000000", "service@game.example", "\u5F00\u53D1\u5546:\u793A\u8303\u5DE5\u4F5C\u5BA4", ""
            });
        // Drawn line by line on screen 6, 20 px apart.
        ruleLines = (new String[] {
                "\u53F0\u6570:\u5E73\u80E11\u53F0\u81EA\u64782\u53F0", "\u6E38\u91D14\u53F0\u53CC\u6E388\u53F0\u4E09\u6E3816\u53F0", "\u6760\u4E0A\u5F00\u82B14\u53F0\u5929\u542C4\u53F0", "1\u5F20\u91D11\u53F01\u660E\u67601\u53F01\u6697\u6760", "2\u53F0n\u5F20\u82B1\u724C(n-3)\u53F0", "1.\u73A9\u5BB6\u521D\u59CB\u8D44\u91D1\u4E3A100\uFF1B", "2.\u8FDE\u5E84\u80E1\u724C\u7FFB\u500D;3.\u5982\u679C", "\u73A9\u5BB6\u6709\u91D1\u65F6,\u4E0D\u80FD\u5E73\u80E1;4.\u73A9", "\u5BB6\u80E1\u724C,\u4E09\u5BB6\u5747\u6263\u5206,\u5E84\u53CC\u500D;", "2468\u548C\u65B9\u5411\u952E\u63A7\u5236\u65B9", "\u54115\u548C\u4E2D\u95F4\u952E\u51FA\u724C"
            });
        subState = 0;
        sets = new Tile[3][];
        selectedCards = new Vector();
        pool = new TileList();
        game = gameLogic;
    }

    /**
     * Paints the screen chosen by screen. Screens 10, 20, 30, 6 and 3 draw and return early.
     * Screen 7 draws its total and falls through to the shared code. The table-related screens run
     * inside a try, so a missing round object or a short pile ends only that frame.
     */
    public void paint(Graphics g)
    {
        g.drawImage(game.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        // Centres the table image, assuming it is 103 by 109 px.
        g.drawImage(game.tableImage, (getWidth() - 103) / 2, (getHeight() - 109) / 2, Graphics.TOP | Graphics.LEFT);
        // The clip is set before the translate, so it covers 176x208 px at absolute (32,56). After
        // translate, (0,0) is that window's corner. Any later paintCorner or drawBackPiece call
        // replaces this clip with a full canvas-sized one at the translated origin.
        g.setClip(32, 56, 176, 208);
        g.translate(32, 56);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        // Total score page. It has no return, so the shared code below still runs and may draw
        // overlayImage.
        if(screen == 7)
        {
            g.setColor(0xcc0000);
            g.drawString("\u603B\u5206\u6578", 10, 39, Graphics.TOP | Graphics.LEFT);
            g.setColor(153);
            g.drawString(String.valueOf(game.totalScores[0]), 55, 59, Graphics.TOP | Graphics.LEFT);
        }
        if(screen == 10)
        {
            g.drawImage(game.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Negative offsets cancel the translation: (-32,-56) is the real top-left corner, and
            // width - 19 - 32 puts the 19 px corner flush with the right edge.
            paintCorner(g, 0, 0, -32, -56);
            paintCorner(g, 1, 0, getWidth() - 19 - 32, -56);
            paintCorner(g, 0, 1, -32, getHeight() - 19 - 56);
            paintCorner(g, 1, 1, getWidth() - 19 - 32, getHeight() - 19 - 56);
            game.drawTextLarge(g, "\u58F0\u97F3: ", 20, 30);
            // Icon 0 marks sound on and icon 1 sound off.
            if(game.soundOn)
                g.drawImage(game.iconImages[0], 110, 30, Graphics.TOP | Graphics.LEFT);
            else
                g.drawImage(game.iconImages[1], 110, 30, Graphics.TOP | Graphics.LEFT);
            // game.mode marks the highlighted row. Arrows go beside row 0 at y 30 when mode is 0,
            // and beside row 1 at y 90 when mode is 1.
            if(game.mode == 0)
            {
                g.drawImage(game.arrowImages[0], 90, 30, Graphics.TOP | Graphics.LEFT);
                g.drawImage(game.arrowImages[1], 150, 30, Graphics.TOP | Graphics.LEFT);
            }
            game.drawTextLarge(g, "\u80CC\u666F: ", 20, 80);
            // One of three option icons for musicState 0, 1 or 2. Any other value draws none.
            if(game.musicState == 0)
                g.drawImage(game.optionIcons[0], 110, 80, Graphics.TOP | Graphics.LEFT);
            if(game.musicState == 1)
                g.drawImage(game.optionIcons[1], 110, 80, Graphics.TOP | Graphics.LEFT);
            if(game.musicState == 2)
                g.drawImage(game.optionIcons[2], 110, 80, Graphics.TOP | Graphics.LEFT);
            if(game.mode == 1)
            {
                g.drawImage(game.arrowImages[0], 90, 90, Graphics.TOP | Graphics.LEFT);
                g.drawImage(game.arrowImages[1], 150, 90, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(255, 255, 255);
            g.drawString("\u8FD4\u56DE", getWidth() - 80, getHeight() - 76, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(screen == 20)
        {
            g.drawImage(game.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            paintCorner(g, 0, 0, -32, -56);
            paintCorner(g, 1, 0, getWidth() - 19 - 32, -56);
            paintCorner(g, 0, 1, -32, getHeight() - 19 - 56);
            paintCorner(g, 1, 1, getWidth() - 19 - 32, getHeight() - 19 - 56);
            g.setColor(255, 255, 255);
            g.drawString("\u8FD4\u56DE", getWidth() - 80, getHeight() - 76, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(screen == 30)
        {
            g.drawImage(game.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            paintCorner(g, 0, 0, -32, -56);
            paintCorner(g, 1, 0, getWidth() - 19 - 32, -56);
            paintCorner(g, 0, 1, -32, getHeight() - 19 - 56);
            paintCorner(g, 1, 1, getWidth() - 19 - 32, getHeight() - 19 - 56);
            for(int i = 0; i < infoLines.length; i++)
                game.drawTextLarge(g, infoLines[i], 0, 20 + i * 20);

            g.setColor(255, 255, 255);
            g.drawString("\u8FD4\u56DE", 160, 244, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(screen == 6)
        {
            g.drawImage(game.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            paintCorner(g, 0, 0, -32, -56);
            paintCorner(g, 1, 0, getWidth() - 19 - 32, -56);
            paintCorner(g, 0, 1, -32, getHeight() - 19 - 56);
            paintCorner(g, 1, 1, getWidth() - 19 - 32, getHeight() - 19 - 56);
            for(int i = 0; i < ruleLines.length; i++)
                game.drawTextLarge(g, ruleLines[i], 0, 20 + i * 20);

            g.setColor(255, 255, 255);
            g.drawString("\u8FD4\u56DE", 160, 244, Graphics.TOP | Graphics.LEFT);
            return;
        }
        // Score table. Setting subState to 2 here makes -7 from a side page come back to this
        // screen.
        if(screen == 3)
        {
            g.drawImage(bgGame, 0, 0, Graphics.TOP | Graphics.LEFT);
            subState = 2;
            int colWidth = 70;
            int top;
            g.setColor(0xcccc00);
            // Five horizontal bands, 19 px each except the last at 20: a header band, then one
            // band per seat with alternating shades, all outlined by a 96 px rectangle.
            g.fillRect(0, top = 0, getWidth(), 19);
            g.setColor(0xffffff);
            g.fillRect(0, top + 19, getWidth(), 19);
            g.fillRect(0, top + 38 + 19, getWidth(), 19);
            g.setColor(0xffffaa);
            g.fillRect(0, top + 38, getWidth(), 19);
            g.fillRect(0, top + 38 + 38, getWidth(), 20);
            g.setColor(0xffff00);
            g.drawRect(0, top, getWidth(), 96);
            int x = 1;
            // Headers go 70 px apart at x 1, 71 and 141. The first is black and the others red.
            for(int col = 0; col < 3; col++)
            {
                g.setColor(col != 0 ? 0xff3300 : 0);
                g.drawString(scoreHeaders[col], x, top + 3, Graphics.TOP | Graphics.LEFT);
                x += 70;
            }

            // Row r's text sits at y = 3 + 19 * (r + 1), so seat 2 is at y 60. Round score is at x
            // 72 and the running total at x 140.
            for(int row = 0; row < 4; row++)
            {
                g.setColor(0);
                g.drawString(playerNames[row], 1, top + 3 + 19 * (row + 1), Graphics.TOP | Graphics.LEFT);
                g.setColor(0xff3300);
                g.drawString(String.valueOf(scores[row]), colWidth + 2, top + 3 + 19 * (row + 1), Graphics.TOP | Graphics.LEFT);
                g.drawString(String.valueOf(game.totalScores[row]), colWidth * 2, top + 3 + 19 * (row + 1), Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(0xffff00);
            g.drawString("\u6309[\u5DE6\u53F3\u952E]\u7EE7\u7EED", 100, 160, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // Any exception below ends drawing of this frame silently, and screen is put back if the
        // hidden layout passes had changed it.
        int savedScreen = screen;
        try
        {
            int i;
            // Table: dealer marker, the arrow icon near the bottom, and the getTable pile. A null
            // pile array or seat entry is skipped.
            if(screen == 1)
            {
                g.drawImage(dealerImage, dealerPos[game.dealer - 1][0], dealerPos[game.dealer - 1][1], Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffcc00);
                g.drawImage(arrowIcon, 2, getHeight() - 6, 0);
                TileList tables[] = game.getTable();
                if(tables != null)
                {
                    for(int seat = 0; seat < 1; seat++)
                    {
                        int x = pileOrigin[seat][0];
                        int y = pileOrigin[seat][1];
                        if(tables[seat] != null)
                        {
                            for(int idx = 0; idx < tables[seat].size(); idx++)
                            {
                                drawCardFace(g, (Tile)tables[seat].elementAt(idx), x, y, false, 1);
                                x += colStep[0];
                                y += colStep[1];
                            }

                        }
                    }

                }
            }
            // Hand rows. Screen 1 draws only seat 0, screen 4 draws seats 1 to 3, and screen 5
            // draws all four seats face up.
            if(screen == 1 || screen == 4 || screen == 5)
            {
                TileList hands[] = game.getHands();
                int firstSeat = screen != 4 ? 0 : 1;
                for(int seat = firstSeat; seat < (screen != 1 ? 4 : 1); seat++)
                {
                    g.setColor(255, 255, 255);
                    g.setColor(0);
                    // Seat 0 comes from the round's own hand and the others from game.getHands().
                    int total = seat != 0 ? hands[seat].size() : hand.handTiles.size();
                    // A hand size of 2 mod 3 means one extra tile is held, and outside screen 5 it
                    // is left out of the row. For example, 17 tiles gives shown 16 and no 3 px
                    // indent, while 13 tiles gives shown 13 and a 3 px indent.
                    int shown = screen != 5 ? (total % 3 != 2 ? total : total - 1) : total;
                    int x = screen != 5 ? seatPosA[seat][0] + (shown != 16 ? 3 : 0) : rightSeatPos[seat][0];
                    int y = screen != 5 ? seatPosA[seat][1] : rightSeatPos[seat][1];
                    int stepX = rowStep[0];
                    // Tiles are drawn from the last index down, moving left 13 px each time. At
                    // idx == shown - 9 the row restarts at the seat's origin, 18 px lower (14 on
                    // screen 5). With shown 16, indices 15..8 form the first row and 7..0 the
                    // second.
                    for(int idx = shown - 1; idx >= 0; idx--)
                    {
                        if(idx == shown - 1 - 8)
                        {
                            y += screen != 5 ? 18 : 14;
                            x = (screen != 5 ? seatPosA[seat][0] : rightSeatPos[seat][0]) + (shown != 16 ? 3 : 0);
                        }
                        // Faces are offset by (50,84) from the seat origin. A null hand entry is
                        // skipped.
                        if(screen == 1 || screen == 5)
                        {
                            Tile tile;
                            if(seat == 0)
                                tile = (Tile)hand.handTiles.elementAt(idx);
                            else
                                tile = (Tile)hands[seat].elementAt(idx);
                            if(tile != null)
                                drawCard(g, tile, x + 50, y + 84);
                        }
                        else
                        {
                            if(y == 5)
                                drawBackPiece(g, 3, 0, 110 - 14 * (x / stepX - 3));
                            if(y == 23)
                                drawBackPiece(g, 3, 15, 110 - 14 * (x / stepX - 3));
                            if(y == 48)
                                drawBackPiece(g, 2, 70 + 15 * (x / stepX - 3), 0);
                            if(y == 66)
                                drawBackPiece(g, 2, 70 + 15 * (x / stepX - 3), 10);
                            if(y == 90)
                                drawBackPiece(g, 4, 166, 110 - 14 * (x / stepX - 3));
                            if(y == 108)
                                drawBackPiece(g, 4, 151, 110 - 14 * (x / stepX - 3));
                        }
                        x -= stepX;
                    }

                    // The extra tile left out of the row is drawn on its own at (144,172).
                    if(screen == 1 && total % 3 == 2)
                        drawCard(g, (Tile)hand.handTiles.lastElement(), 144, 172);
                }

                // The other seats' hands are drawn once more in the hidden layout
                // Setting screen to 4 here is read by every screen test in the loop below. It must
                // be put back to savedScreen before the later checks in paint and before key
                // handling sees it.
                screen = 4;
                // With screen forced to 4, firstSeat is 1 and the bound is 4, so backs for seats 1
                // to 3 are drawn whichever screen paint started on.
                firstSeat = screen != 4 ? 0 : 1;
                for(int seat = firstSeat; seat < (screen != 1 ? 4 : 1); seat++)
                {
                    g.setColor(255, 255, 255);
                    g.setColor(0);
                    int total = seat != 0 ? hands[seat].size() : hand.handTiles.size();
                    int shown = screen != 5 ? (total % 3 != 2 ? total : total - 1) : total;
                    int x = screen != 5 ? seatPosA[seat][0] + (shown != 16 ? 3 : 0) : rightSeatPos[seat][0];
                    int y = screen != 5 ? seatPosA[seat][1] : rightSeatPos[seat][1];
                    int stepX = rowStep[0];
                    for(int idx = shown - 1; idx >= 0; idx--)
                    {
                        if(idx == shown - 1 - 8)
                        {
                            y += screen != 5 ? 18 : 14;
                            x = (screen != 5 ? seatPosA[seat][0] : rightSeatPos[seat][0]) + (shown != 16 ? 3 : 0);
                        }
                        if(screen == 1 || screen == 5)
                        {
                            Tile tile;
                            if(seat == 0)
                                tile = (Tile)hand.handTiles.elementAt(idx);
                            else
                                tile = (Tile)hands[seat].elementAt(idx);
                            if(tile != null)
                                drawCard(g, tile, x + 50, y + 84);
                        }
                        else
                        {
                            if(y == 5)
                                drawBackPiece(g, 3, 0, 110 - 14 * (x / stepX - 3));
                            if(y == 23)
                                drawBackPiece(g, 3, 15, 110 - 14 * (x / stepX - 3));
                            if(y == 48)
                                drawBackPiece(g, 2, 70 + 15 * (x / stepX - 3), 0);
                            if(y == 66)
                                drawBackPiece(g, 2, 70 + 15 * (x / stepX - 3), 10);
                            if(y == 90)
                                drawBackPiece(g, 4, 166, 110 - 14 * (x / stepX - 3));
                            if(y == 108)
                                drawBackPiece(g, 4, 151, 110 - 14 * (x / stepX - 3));
                        }
                        x -= stepX;
                    }

                    if(screen == 1 && total % 3 == 2)
                        drawCard(g, (Tile)hand.handTiles.lastElement(), 144, 172);
                }

                // Restored before the meld pass, so it again follows the real screen.
                screen = savedScreen;
                firstSeat = screen != 4 ? 0 : 1;
                // Melds, using the same seat ranges as the hand rows, from seatPosB or, on screen
                // 5, leftSeatPos.
                for(int seat = firstSeat; seat < (screen != 1 ? 4 : 1); seat++)
                {
                    int x;
                    int y;
                    if(screen == 5)
                    {
                        x = leftSeatPos[seat][0];
                        y = leftSeatPos[seat][1];
                    }
                    else
                    {
                        x = seatPosB[seat][0];
                        y = seatPosB[seat][1];
                    }
                    int stepX = rowStep[0];
                    int stepY = rowStep[1];
                    // Each discardPiles entry is a Vector of at least three tiles, and only its
                    // first three are laid in the row. A shorter pile throws from elementAt and
                    // ends the frame through the catch.
                    for(int m = 0; m < hand.discardPiles[seat].size(); m++)
                    {
                        Vector pile = (Vector)hand.discardPiles[seat].elementAt(m);
                        for(int t = 0; t < 3; t++)
                        {
                            Tile tile = (Tile)pile.elementAt(t);
                            boolean concealed = tile.concealed;
                            // When t * 3 + m reaches 8 (for example, the third tile of meld 2) the
                            // row wraps: y moves 18 px up (13 on screen 5) and x returns to the
                            // row start.
                            if(t * 3 + m == 8)
                            {
                                y -= screen != 5 ? 18 : 13;
                                x = screen != 5 ? seatPosB[seat][0] : leftSeatPos[seat][0];
                            }
                            // On screen 4 a concealed tile is drawn as a plain back, 20 px right
                            // and 30 px below its row point.
                            if(concealed && screen == 4)
                            {
                                g.drawImage(cardBack, x + 20, y + 30, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                // The row's y selects seat and row, and (x - 30) / 11 gives the
                                // column. For seat 1's first tile, x 30 gives column 0 at
                                // (18,140); the next, x 43, gives column 1 at (18,126). Seat 0
                                // uses x / 11, so x 13 lands at (44,188).
                                if(y == 23)
                                    drawCardFace(g, tile, 18, 140 - 14 * ((x - 30) / 11), true, 5);
                                if(y == 5)
                                    drawCardFace(g, tile, 0, 140 - 14 * ((x - 30) / 11), true, 5);
                                if(y == 48)
                                    drawCardFace(g, tile, 40 + 15 * ((x - 30) / 11), 0, true, 1);
                                if(y == 66)
                                    drawCardFace(g, tile, 40 + 15 * ((x - 30) / 11), 20, true, 1);
                                if(y == 90)
                                    drawCardFace(g, tile, 160, 140 - 14 * ((x - 30) / 11), true, 5);
                                if(y == 108)
                                    drawCardFace(g, tile, 144, 140 - 14 * ((x - 30) / 11), true, 5);
                                if(y == 110)
                                    drawCardFace(g, tile, 30 + 14 * (x / 11), 188, true, 1);
                                if(y == 92)
                                    drawCardFace(g, tile, 30 + 14 * (x / 11), 168, true, 1);
                            }
                            // A pile of four (size 1 mod 3) gets a copy of its middle tile drawn
                            // again, shifted by offsetTable[seat], as a back when that tile is
                            // concealed.
                            if(pile.size() % 3 == 1 && t == 1)
                            {
                                int cardX = x + offsetTable[seat][0];
                                int cardY = y + offsetTable[seat][1];
                                if(concealed)
                                    g.drawImage(cardBack, cardX + 20, cardY + 30, Graphics.TOP | Graphics.LEFT);
                                else
                                    drawCardFace(g, tile, cardX + 20, cardY + 80, true, 0);
                            }
                            x += stepX;
                            y += stepY;
                        }

                    }

                }

                // Second pass with screen forced to 4: seats 1 to 3, with concealed tiles shown as
                // backs.
                screen = 4;
                firstSeat = screen != 4 ? 0 : 1;
                for(int seat = firstSeat; seat < (screen != 1 ? 4 : 1); seat++)
                {
                    int x;
                    int y;
                    if(screen == 5)
                    {
                        x = leftSeatPos[seat][0];
                        y = leftSeatPos[seat][1];
                    }
                    else
                    {
                        x = seatPosB[seat][0];
                        y = seatPosB[seat][1];
                    }
                    int stepX = rowStep[0];
                    int stepY = rowStep[1];
                    for(int m = 0; m < hand.discardPiles[seat].size(); m++)
                    {
                        Vector pile = (Vector)hand.discardPiles[seat].elementAt(m);
                        for(int t = 0; t < 3; t++)
                        {
                            Tile tile = (Tile)pile.elementAt(t);
                            boolean concealed = tile.concealed;
                            if(t * 3 + m == 8)
                            {
                                y -= screen != 5 ? 18 : 13;
                                x = screen != 5 ? seatPosB[seat][0] : leftSeatPos[seat][0];
                            }
                            if(concealed && screen == 4)
                            {
                                g.drawImage(cardBack, x + 20, y + 30, Graphics.TOP | Graphics.LEFT);
                            }
                            else
                            {
                                if(y == 23)
                                    drawCardFace(g, tile, 18, 140 - 14 * ((x - 30) / 11), true, 5);
                                if(y == 5)
                                    drawCardFace(g, tile, 0, 140 - 14 * ((x - 30) / 11), true, 5);
                                if(y == 48)
                                    drawCardFace(g, tile, 40 + 15 * ((x - 30) / 11), 0, true, 1);
                                if(y == 66)
                                    drawCardFace(g, tile, 40 + 15 * ((x - 30) / 11), 20, true, 1);
                                if(y == 90)
                                    drawCardFace(g, tile, 160, 140 - 14 * ((x - 30) / 11), true, 5);
                                if(y == 108)
                                    drawCardFace(g, tile, 144, 140 - 14 * ((x - 30) / 11), true, 5);
                                if(y == 110)
                                    drawCardFace(g, tile, 30 + 14 * (x / 11), 188, true, 1);
                                if(y == 92)
                                    drawCardFace(g, tile, 30 + 14 * (x / 11), 168, true, 1);
                            }
                            if(pile.size() % 3 == 1 && t == 1)
                            {
                                int cardX = x + offsetTable[seat][0];
                                int cardY = y + offsetTable[seat][1];
                                if(concealed)
                                    g.drawImage(cardBack, cardX + 20, cardY + 30, Graphics.TOP | Graphics.LEFT);
                                else
                                    drawCardFace(g, tile, cardX + 20, cardY + 80, true, 0);
                            }
                            x += stepX;
                            y += stepY;
                        }

                    }

                }

                screen = savedScreen;
            }
            // Side discards fill a grid 8 per row, 13 px across and 16 px down. Slot 9 is column
            // 1, row 1, at (49,62). After 56 tiles the slot resets to 0 and later tiles draw over
            // the first rows.
            if(screen == 1)
            {
                int slot = 0;
                for(i = 0; i < hand.sideDiscards.size(); i++)
                {
                    Tile tile = (Tile)hand.sideDiscards.elementAt(i);
                    drawCardFace(g, tile, handOrigin[0] + slot % 8 * 13 + 28, handOrigin[1] + slot / 8 * 16 + 38, true, 1);
                    slot++;
                    if(slot / 8 == 7)
                        slot = 0;
                }

                // The round wind indexes cardImagesDown, so it must be a tile index from 0 to 41.
                // The number of tiles left is printed in white beside it.
                int wind = RoundController.roundWind;
                g.drawImage(goldBack, 0, 170, Graphics.TOP | Graphics.LEFT);
                drawBackPiece(g, 0, 0, 170);
                g.drawImage(cardImagesDown[wind], 2, 176, Graphics.TOP | Graphics.LEFT);
                g.drawImage(leftCardBack, 0, 192, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                int remaining = game.remainingTiles();
                g.drawString(String.valueOf(remaining), 4, 195, Graphics.TOP | Graphics.LEFT);
            }
            else if(screen == 2)
                if(showIntro)
                {
                    g.drawImage(bgGame, 0, 0, Graphics.TOP | Graphics.LEFT);
                    subState = 1;
                    g.drawImage(game.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    paintCorner(g, 0, 0, -32, -56);
                    paintCorner(g, 1, 0, getWidth() - 19 - 32, -56);
                    paintCorner(g, 0, 1, -32, getHeight() - 19 - 56);
                    paintCorner(g, 1, 1, getWidth() - 19 - 32, getHeight() - 19 - 56);
                    game.drawTextLarge(g, "\u6309[\u5DE6\u53F3\u952E]\u7EE7\u7EED", 35, 120);
                    return;
                }
                else
                {
                    g.drawImage(drawDealerImage, 33, 44, Graphics.TOP | Graphics.LEFT);
                    g.setColor(4869067);
                    g.drawString("\u6309\u5DE6\u53F3\u952E\u7EE7\u7EED", 100, 160, Graphics.TOP | Graphics.HCENTER);
                }
            // Picked tile beside the seat that produced it, marked by the star icon.
            if(screen == 1)
            {
                if(pickedCard != null)
                {
                    g.drawImage(starIcon, slotPos[pickedSlot][0] - 16, slotPos[pickedSlot][1] - 10, Graphics.TOP | Graphics.LEFT);
                    drawCardFace(g, pickedCard, slotPos[pickedSlot][0], slotPos[pickedSlot][1], true, 0);
                }
                i = 0;
                int k = 154;
                // Menus go along y 154. Buttons are 23 px apart from x 0, with the arrow at 7 + 23
                // * cursor, 2 px above.
                switch(menuMode)
                {
                    case 1:
                    {
                        int item = 0;
                        do
                        {
                            // Enabled actions use row 0 of buttonImages and disabled ones row 2.
                            g.drawImage(enabledItems[item] ? buttonImages[0][item] : buttonImages[2][item], i, k, Graphics.TOP | Graphics.LEFT);
                            i += 23;
                        } while(++item < 5);
                        g.drawImage(arrowIcon, 7 + 23 * cursor, k - 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    }

                    case 2:
                    {
                        int set = 0;
                        do
                        {
                            // Available sets use row 1 and missing ones row 3.
                            g.drawImage(sets[set] != null ? buttonImages[1][set] : buttonImages[3][set], i, k, Graphics.TOP | Graphics.LEFT);
                            i += 23;
                        } while(++set < 3);
                        g.drawImage(arrowIcon, 7 + 23 * cursor, k - 2, Graphics.TOP | Graphics.LEFT);
                        break;
                    }

                    case 3:
                    {
                        // Candidate strip on a green band. Its width is size * 11 + (size + 1) *
                        // 4, so three tiles need 49 px. Tiles are 15 px apart and the arrow sits
                        // at 5 + 15 * cursor.
                        int size = selectedCards.size();
                        int gap = 4;
                        int x = i + gap;
                        int y = k - gap;
                        g.setColor(0, 102, 51);
                        g.fillRect(x - gap, y - gap, size * 11 + (size + 1) * gap, 11 + 2 * gap);
                        for(int idx = 0; idx < size; idx++)
                        {
                            drawCard(g, (Tile)selectedCards.elementAt(idx), x, y);
                            x += 11 + gap;
                        }

                        g.fillRect(0, k - gap + 15, size * 11 + (size + 1) * gap, gap);
                        g.drawImage(arrowIcon, 5 + 15 * cursor, k - 10, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                }
                // Prompt shown while setSelectedCards found only tiles already offered. Key 3
                // dismisses it.
                if(showRuleHint)
                {
                    g.setColor(0xffff00);
                    g.drawString("\u6760\u724C\u8BF7\u63093\u952E", 35, 55, Graphics.TOP | Graphics.LEFT);
                }
            }
            // Star and portrait for targetSlot. The portrait index comes from
            // game.menuScreen.seatPlayers, so both must exist or the frame stops at the catch.
            if(overlayImage != null && screen != 5)
            {
                g.drawImage(overlayImage, avatarPos[targetSlot][0], avatarPos[targetSlot][1], Graphics.TOP | Graphics.LEFT);
                g.drawImage(game.manImages[game.menuScreen.seatPlayers[targetSlot]], avatarPos[targetSlot][0] - 30, avatarPos[targetSlot][1], Graphics.TOP | Graphics.LEFT);
            }
        }
        catch(Exception exception)
        {
            screen = savedScreen;
        }
    }

    /**
     * Dispatches a key by screen and, on the table, by menuMode. The two checks before the switch
     * run first, so they win over any menu state.
     */
    public void keyPressed(int i)
    {
        // Key -6 on the table leaves the game: it notifies MainGame, stops music and clears
        // gameRunning.
        if(screen == 1 && i == -6)
        {
            game.onMenuDismissed(this);
            game.stopAllMusic();
            game.gameRunning = false;
            return;
        }
        // Checked before the screen switch, so key 3 opens the action menu on button 1 whatever
        // menu mode is active.
        if(showRuleHint && i == KEY_NUM3)
        {
            showRuleHint = false;
            menuMode = 1;
            cursor = 1;
            repaint();
            serviceRepaints();
            return;
        }
        switch(screen)
        {
            case 1:
                switch(menuMode)
                {
                    case 0:
                        // Only while a tile is being chosen and the hand holds an extra tile. Any
                        // key hides the overlay first. Key 5 confirms selectedCard through
                        // requestScoring, and keys 4 and 6 move the raised tile.
                        if(selecting && hand.handTiles != null && hand.handTiles.size() % 3 == 2)
                        {
                            overlayImage = null;
                            switch(i)
                            {
                                case KEY_NUM5:
                                case -5:
                                    selecting = false;
                                    showRuleHint = false;
                                    game.requestScoring(selectedCard);
                                    selectedCard = null;
                                    break;
                                case KEY_NUM6:
                                case -4:
                                    cycleSelectedCard(1);
                                    break;
                                case KEY_NUM4:
                                case -3:
                                    cycleSelectedCard(-1);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        break;

                    case 1:
                        switch(i)
                        {
                            case KEY_NUM5:
                            case -5:
                                // Flags are cleared before handleAction, because cases 1 and 3
                                // there may open a chooser with menuMode 2 or 3, which a later
                                // reset would undo. The cursor is saved first since it is zeroed.
                                clearMenuFlags();
                                int j = cursor;
                                cursor = 0;
                                handleAction(j);
                                break;
                            case KEY_NUM6:
                            case -4:
                                moveMenuCursor(1);
                                break;
                            case KEY_NUM4:
                            case -3:
                                moveMenuCursor(-1);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 2:
                        switch(i)
                        {
                            case KEY_NUM5:
                            case -5:
                                // Sends the set under the cursor with the picked tile, then closes
                                // the menu.
                                menuMode = 0;
                                lastSetIndex = 0;
                                game.sendSelection(pickedCard, sets[cursor]);
                                pickedCard = null;
                                cursor = 0;
                                break;
                            case KEY_NUM6:
                            case -4:
                                moveSetCursor(1);
                                break;
                            case KEY_NUM4:
                            case -3:
                                moveSetCursor(-1);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 3:
                        switch(i)
                        {
                            case KEY_NUM5:
                            case -5:
                                // showScore gets a 1-based choice, so the first candidate is 1.
                                menuMode = 0;
                                selectedCards.removeAllElements();
                                game.showScore(cursor + 1);
                                pickedCard = null;
                                cursor = 0;
                                break;
                            case KEY_NUM6:
                            case -4:
                                moveSelection(1);
                                break;
                            case KEY_NUM4:
                            case -3:
                                moveSelection(-1);
                                break;
                            default:
                                break;
                        }
                        return;
                }
                break;
            case 2:
                // Left or right moves from the result to the score table and hides the overlay.
                if(i == -3 || i == -4 || i == KEY_NUM4 || i == KEY_NUM6)
                {
                    screen = 3;
                    overlayImage = null;
                    repaint();
                    serviceRepaints();
                    break;
                }
                if(i == -7)
                {
                    game.onMenuDismissed(this);
                    game.stopAllMusic();
                    game.gameRunning = false;
                    break;
                }
                // Key 1 shows every hand face up. Any key on screen 5 comes back here.
                if(i == KEY_NUM1)
                {
                    screen = 5;
                    repaint();
                    serviceRepaints();
                }
                break;
            case 3:
                if(i == -7)
                {
                    game.onMenuDismissed(this);
                    game.stopAllMusic();
                    game.gameRunning = false;
                    break;
                }
                // Left or right starts a new round through resetRound. With sound on, the track
                // matching musicState restarts.
                if(i == -3 || i == -4 || i == KEY_NUM4 || i == KEY_NUM6)
                {
                    subState = 0;
                    game.resetRound();
                    if(game.soundOn)
                    {
                        if(game.musicState == 0)
                            game.playMenuMusic();
                        if(game.musicState == 1)
                            game.playGameMusic();
                        if(game.musicState == 2)
                            game.playResultMusic();
                    }
                }
                break;
            case 5:
                screen = 2;
                game.playWinMusic();
                repaint();
                serviceRepaints();
                break;
            // Up and down (-1 or 2, -2 or 8) toggle game.mode between 0 and 1 on all three
            // screens, though only screen 10 draws its arrows.
            case 7:
            case 6:
            case 10:
                if(i == -1 || i == KEY_NUM2)
                {
                    game.mode--;
                    if(game.mode < 0)
                        game.mode = 1;
                }
                if(i == -2 || i == KEY_NUM8)
                {
                    game.mode++;
                    if(game.mode > 1)
                        game.mode = 0;
                }
                // Left/right act on the row mode selects, on the settings screen only. Row 0 flips
                // sound, and row 1 steps musicState through 0..2 with wrap-around and applies it as
                // the theme.
                if(screen == 10 && (i == -3 || i == KEY_NUM4))
                {
                    if(game.mode == 0)
                        game.soundOn = !game.soundOn;
                    if(game.mode == 1)
                    {
                        game.musicState--;
                        if(game.musicState < 0)
                            game.musicState = 2;
                        game.setTheme(game.musicState);
                    }
                }
                if(screen == 10 && (i == -4 || i == KEY_NUM6))
                {
                    if(game.mode == 0)
                        game.soundOn = !game.soundOn;
                    if(game.mode == 1)
                    {
                        game.musicState++;
                        if(game.musicState > 2)
                            game.musicState = 0;
                        game.setTheme(game.musicState);
                    }
                }
                // Returns to the screen subState names: 0 the table, 1 the result (restarting its
                // music), 2 the score table. It then calls showMenu.
                if(i == -7)
                {
                    if(subState == 0)
                        screen = 1;
                    if(subState == 1)
                    {
                        screen = 2;
                        game.playWinMusic();
                    }
                    if(subState == 2)
                        screen = 3;
                    game.showMenu();
                }
                // Only this group repaints after every key. Screens 20 and 30 rely on their own
                // screen change or on MainGame.
                repaint();
                serviceRepaints();
                break;
            case 20:
                if(i == -7)
                {
                    if(subState == 0)
                        screen = 1;
                    if(subState == 1)
                    {
                        screen = 2;
                        game.playWinMusic();
                    }
                    if(subState == 2)
                        screen = 3;
                    game.showMenu();
                }
                break;
            case 30:
                if(i == -7)
                {
                    if(subState == 0)
                        screen = 1;
                    if(subState == 1)
                    {
                        screen = 2;
                        game.playWinMusic();
                    }
                    if(subState == 2)
                        screen = 3;
                    game.showMenu();
                }
                break;
        }
    }

    /**
     * Both arguments are ignored. It only clears the picked tile and repaints.
     */
    public void clearPicked(int i, Tile tile)
    {
        pickedCard = null;
        repaint();
        serviceRepaints();
    }

    /**
     * Reports a round end. winner is 1-based, and 0 means there was no winner. The overlay is
     * painted first, then the calling thread sleeps two seconds, ignoring interruption, before
     * switching to screen 2 and storing the scores that screen 3 will read.
     */
    public void showResult(int winner, boolean withBonus, Vector seatTiles[], Vector pending, int roundScores[])
    {
        if(winner != 0)
        {
            // RoundController.fanBonus indexes starFrames, so it must be 0..8. The winner is 1-based,
            // and 0 means no winner overlay.
            overlayImage = withBonus ? starFrames[RoundController.fanBonus] : starFrames[0];
            targetSlot = winner - 1;
            showIntro = true;
        }
        else
        {
            // Without a winner, screen 2 draws drawDealerImage and its prompt instead of the
            // framed one.
            showIntro = false;
        }
        repaint();
        serviceRepaints();
        try
        {
            Thread.sleep(2000L);
        }
        catch(Exception exception) { }
        screen = 2;
        game.playWinMusic();
        pickedCard = null;
        pendingCards = pending;
        scores = roundScores;
        repaint();
        serviceRepaints();
    }

    /**
     * Frame 0 and not flat, so a raised tile is lifted 3 px and outlined.
     */
    private void drawCard(Graphics g, Tile tile, int x, int y)
    {
        drawCardFace(g, tile, x, y, false, 0);
    }

    /**
     * Draws one tile. flat ignores the raised state. frame 0 puts a backing piece at (x-2, y-6),
     * while 1 and 5 put one at (x-2, y-2). A null tile draws only cardBack. sortKey indexes the
     * face arrays, and suit 5 uses the flower images.
     */
    private void drawCardFace(Graphics g, Tile tile, int x, int y, boolean flat, int frame)
    {
        if(tile != null && !flat && tile.raised)
            y -= 3;
        if(tile != null)
        {
            int index = tile.sortKey;
            if(tile.suit != 5)
            {
                // Gold tiles always use the upright image, even in frame 5, and get the gold
                // marker at (x + 1, y + 10).
                if(tile.gold)
                {
                    if(frame == 0)
                        drawBackPiece(g, 0, x - 2, y - 6);
                    if(frame == 1)
                        drawBackPiece(g, 1, x - 2, y - 2);
                    if(frame == 5)
                        drawBackPiece(g, 5, x - 2, y - 2);
                    g.drawImage(cardImagesDown[index], x, y, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(goldIcon, x + 1, y + 10, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    if(frame == 0)
                        drawBackPiece(g, 0, x - 2, y - 6);
                    if(frame == 1)
                        drawBackPiece(g, 1, x - 2, y - 2);
                    if(frame == 5)
                        drawBackPiece(g, 5, x - 2, y - 2);
                    // Frame 5 is for side seats: placements with x below 22 (x 0 and 18) take the
                    // left-rotated face, and x 144 or 160 take the right one.
                    if(frame != 5)
                        g.drawImage(cardImagesDown[index], x, y, Graphics.TOP | Graphics.LEFT);
                    else
                    if(x < 22)
                        g.drawImage(cardImagesLeft[index], x, y, Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawImage(cardImagesRight[index], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            else
            {
                if(frame == 0)
                    drawBackPiece(g, 0, x - 2, y - 6);
                if(frame == 1)
                    drawBackPiece(g, 1, x - 2, y - 2);
                if(frame == 5)
                    drawBackPiece(g, 5, x - 2, y - 2);
                g.drawImage(flowerImages[index - 34], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            g.drawImage(cardBack, x, y, Graphics.TOP | Graphics.LEFT);
        }
        // A raised, non-flat tile gets a 2 px yellow outline. The loop widens it by one pixel each
        // side per pass while the height stays 14, and the colour is then reset to black.
        if(tile != null && !flat)
            if(tile.raised)
            {
                g.setColor(0xffcc00);
                for(int w = 0; w < 2; w++)
                    g.drawRect(x - w, y - w, 10 + w * 2, 14);

                g.setColor(0);
            }
    }

    /**
     * i is a 1-based seat. The previous overlay is hidden so only the picked tile's star shows.
     */
    public void setPicked(int i, Tile tile)
    {
        overlayImage = null;
        pickedSlot = i - 1;
        pickedCard = tile;
        repaint();
        serviceRepaints();
    }

    /**
     * Moves the candidate cursor with wrap-around. For 3 candidates, cursor 2 + 1 becomes 0 and 0
     * - 1 becomes 2. Called with 0, it only keeps the cursor in range and repaints; handleAction
     * uses this to show the strip.
     */
    private void moveSelection(int i)
    {
        cursor += i;
        if(cursor >= selectedCards.size())
            cursor = 0;
        if(cursor < 0)
            cursor = selectedCards.size() - 1;
        repaint();
        serviceRepaints();
    }

    /**
     * Moves the raised mark to the neighbouring hand tile with wrap-around. If selectedCard is not
     * in the hand, indexOf gives -1, so a step of +1 lands on index 0. selectedCard must be
     * non-null, as selectLastCard leaves it.
     */
    private void cycleSelectedCard(int i)
    {
        Vector vector = hand.handTiles;
        int j = vector.size();
        int k = vector.indexOf(selectedCard) + i;
        if(k >= j)
            k = 0;
        if(k < 0)
            k = j - 1;
        selectedCard.raised = false;
        selectedCard = (Tile)vector.elementAt(k);
        selectedCard.raised = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Linear search for the first tile of suit i and rank j. A rank outside 1..9 returns null at
     * once, so such tiles never count as already present in pool.
     */
    public Tile findCard(TileList list, int i, int j)
    {
        if(j < 1 || j > 9)
            return null;
        for(int k = 0; k < list.size(); k++)
        {
            Tile tile = (Tile)list.elementAt(k);
            if(tile.suit == i && tile.rank == j)
                return tile;
        }

        return null;
    }

    /**
     * Stores the candidates and enables action 1. The hint stays on only if every tile's suit and
     * rank was already in pool; each unseen tile is added to pool and opens the menu on button 1
     * directly. An empty vector leaves the hint on.
     */
    public void setSelectedCards(Vector vector)
    {
        selectedCards = vector;
        showRuleHint = true;
        for(int i = 0; i < vector.size(); i++)
        {
            Tile tile = (Tile)vector.elementAt(i);
            if(findCard(pool, tile.suit, tile.rank) == null)
            {
                showRuleHint = false;
                pool.addElement(tile);
            }
        }

        enabledItems[1] = true;
        if(!showRuleHint)
        {
            menuMode = 1;
            cursor = 1;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Raises the last hand tile, the one most recently added, and turns on selection mode so keys
     * 4, 5 and 6 act on it.
     */
    public void selectLastCard()
    {
        selecting = true;
        if(selectedCard != null)
            selectedCard.raised = false;
        selectedCard = (Tile)hand.handTiles.lastElement();
        selectedCard.raised = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Starts a round's display: table screen, no menu, nothing picked, first four actions
     * disabled, and pool emptied so that every candidate offered later counts as new.
     */
    public void setHand(RoundState state)
    {
        hand = state;
        screen = 1;
        menuMode = 0;
        lastAction = 0;
        selecting = false;
        pickedCard = null;
        overlayImage = null;
        for(int i = 0; i < 4; i++)
            enabledItems[i] = false;
        pool.removeAllElements();
        repaint();
        serviceRepaints();
    }

    /**
     * Lowers tiles 1 and 2 of the current set, unless the cursor is -1, then steps with
     * wrap-around over 0..2 to the next non-null set and raises its tiles 1 and 2. At least one
     * set must be non-null for the loop to stop. From -1 with i = 1 it tries 0, then 1.
     */
    private void moveSetCursor(int i)
    {
        if(cursor != -1)
        {
            sets[cursor][1].raised = false;
            sets[cursor][2].raised = false;
        }
        do
        {
            cursor += i;
            if(cursor > 2)
                cursor = 0;
            if(cursor < 0)
                cursor = 2;
        } while(sets[cursor] == null);
        sets[cursor][1].raised = true;
        sets[cursor][2].raised = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Runs the button at index i: 0 finishes the round, 1 scores a candidate, 2 sends the picked
     * tile, 3 sends a set, 4 refreshes the game. Cases 1 and 3 open a chooser when there is more
     * than one option.
     */
    private void handleAction(int i)
    {
        switch(i)
        {
            case 0:
                game.finishRound();
                pickedCard = null;
                break;
            case 1:
                // A single candidate is scored at once as choice 1, and the selection mark is
                // removed from the hand.
                if(selectedCards.size() == 1)
                {
                    selectedCards.removeAllElements();
                    game.showScore(1);
                    if(selectedCard != null)
                    {
                        selectedCard.raised = false;
                        selectedCard = null;
                    }
                    pickedCard = null;
                }
                else
                {
                    menuMode = 3;
                    moveSelection(0);
                }
                break;

            case 2:
                game.sendState(pickedCard);
                pickedCard = null;
                break;

            case 3:
                // One available set is sent directly. Otherwise the chooser opens with cursor -1
                // so moveSetCursor lands on the first non-null set.
                if(setCount == 1)
                {
                    game.sendSelection(pickedCard, sets[lastSetIndex]);
                    pickedCard = null;
                }
                else
                {
                    menuMode = 2;
                    cursor = -1;
                    moveSetCursor(1);
                }
                break;

            case 4:
                game.refreshGame();
                break;
        }
        repaint();
        serviceRepaints();
    }

    /**
     * Enables button i and shows the menu without repainting. The cursor jumps to i only if button
     * 0 was not already enabled; otherwise it stays where it was.
     */
    public void enableMenuItem(int i)
    {
        boolean flag = enabledItems[0];
        enabledItems[i] = true;
        menuMode = 1;
        if(!flag)
            cursor = i;
    }

    /**
     * Counts non-null entries among the first three, so newSets needs at least three slots. For
     * {null, A, null} it gives setCount 1 and lastSetIndex 1. It also enables button 3, putting
     * the cursor there only when buttons 0 and 2 are both off.
     */
    public void setSets(Tile newSets[][])
    {
        setCount = 0;
        for(int i = 0; i < 3; i++)
        {
            if(newSets[i] != null)
            {
                lastSetIndex = i;
                setCount++;
            }
        }

        sets = newSets;
        enabledItems[3] = true;
        menuMode = 1;
        if(!enabledItems[0] && !enabledItems[2])
            cursor = 3;
    }

    /**
     * Shows star frame j, which must be 0 to 8, beside the 1-based seat i.
     */
    public void setEmblem(int i, int j)
    {
        overlayImage = starFrames[j];
        targetSlot = i - 1;
        repaint();
        serviceRepaints();
    }

    /**
     * Cuts one 19x19 cell at (col,row) from game.menuFrameImage. For example, col 1, row 0 shifts the
     * image 19 px left so the second cell shows at (x,y).
     */
    public void paintCorner(Graphics g, int col, int row, int x, int y)
    {
        int w = 19;
        int h = 19;
        int height = getHeight();
        int width = getWidth();
        g.setClip(x, y, w, h);
        g.drawImage(game.menuFrameImage, x - w * col, y - h * row, Graphics.TOP | Graphics.LEFT);
        // The reset clip covers the canvas size at the current translation, not any clip that was
        // set before the call.
        g.setClip(0, 0, width, height);
    }

    /**
     * Cuts one piece from the horizontal strip game.cardBackImage. arrPos holds each piece's
     * start, so kind k is arrPos[k+1] - arrPos[k] wide and 22 high. Kind 3 is 10 px wide and kind
     * 0 is 15, and kind must be 0 to 7.
     */
    public void drawBackPiece(Graphics g, int kind, int x, int y)
    {
        int arrPos[] = new int[9];
        arrPos[0] = 0;
        arrPos[1] = 15;
        arrPos[2] = 30;
        arrPos[3] = 45;
        arrPos[4] = 55;
        arrPos[5] = 65;
        arrPos[6] = 82;
        arrPos[7] = 99;
        arrPos[8] = 114;
        int height = getHeight();
        int width = getWidth();
        g.setClip(x, y, arrPos[kind + 1] - arrPos[kind], 22);
        g.drawImage(game.cardBackImage,  x - arrPos[kind], y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, width, height);
    }

    /**
     * Starts on the table screen and loads every image once per class. Any failure ends loading
     * silently, leaving the images not yet assigned as null.
     */
    static
    {     
        screen = 1;
        starFrames = new Image[9];
        cardImagesDown = new Image[42];
        cardImagesLeft = new Image[42];
        cardImagesRight = new Image[42];
        flowerImages = new Image[8];
        buttonImages = new Image[4][5];
        try
        {
            // The body runs once and ends at the break after the button rows are filled.
            for(goldIcon = Image.createImage("/gold.png"); true;)
            {
                drawDealerImage = Image.createImage("/drawdealer.png");
                bgGame=Image.createImage("/bg_game.png");
                actionIcons = Image.createImage("/actions.png");
                arrowIcon = Image.createImage("/arrow.png");
                cardSheet = Image.createImage("/cards.png");
                cardLeftSheet = Image.createImage("/cards_left.png");
                cardRightSheet = Image.createImage("/cards_right.png");
                flowerSheet = Image.createImage("/flowers.png");
                cardBack = Image.createImage("/backacro.png");
                dealerImage = Image.createImage("/dealer.png");
                goldBack = Image.createImage("/goldback.png");
                leftCardBack = Image.createImage("/cardLeftBack.png");
                starIcon = Image.createImage("/star.png");
                int i;
                // Horizontal sheets are cut into 11 px cells by shifting the sheet left 11 * i;
                // for example, tile 3's face starts 33 px into cards.png.
                for(i = 0; i < 8; i++)
                {
                    flowerImages[i] = Image.createImage(11, 12);
                    flowerImages[i].getGraphics().drawImage(flowerSheet, -11 * i, 0, Graphics.TOP | Graphics.LEFT);
                }
                for(i = 0; i < 42; i++)
                {
                    cardImagesDown[i] = Image.createImage(11, 13);
                    cardImagesDown[i].getGraphics().drawImage(cardSheet, -11 * i, 0, Graphics.TOP | Graphics.LEFT);
                }
                // The rotated sheets run vertically, so cell i is reached by shifting up 11 * i
                // into a 13x11 image.
                for(i = 0; i < 42; i++)
                {
                    cardImagesLeft[i] = Image.createImage(13, 11);
                    cardImagesLeft[i].getGraphics().drawImage(cardLeftSheet, 0, -11  * i, Graphics.TOP | Graphics.LEFT);
                }
                for(i = 41; i >= 0; i--)
                {
                    cardImagesRight[i] = Image.createImage(13, 11);
                    cardImagesRight[i].getGraphics().drawImage(cardRightSheet, 0, -11 * i, Graphics.TOP | Graphics.LEFT);
                }

                for(i = 0; i < 9; i++)
                {
                    starFrames[i] = Image.createImage("/star" + i + ".png");
                }

                i = 0;
                // The action strip holds 16 cells of 25x17 px side by side.
                Image actionFrames[] = new Image[16];
                do
                {
                    actionFrames[i] = Image.createImage(25, 17);
                    actionFrames[i].getGraphics().drawImage(actionIcons, -25 * i, 0, Graphics.TOP | Graphics.LEFT);
                } while(++i < 16);
                int next = 0;
                // Start offsets of each button row inside the action strip
                int groupBounds[] = {
                        0, 5, 8, 13, 16
                    };
                // Consecutive frames go row by row: frames 0 to 4 become row 0, 5 to 7 row 1, 8 to
                // 12 row 2, and 13 to 15 row 3.
                for(int row = 0; row < 4; row++)
                {
                    int col = 0;
                    do
                    {
                        if(col >= groupBounds[row + 1] - groupBounds[row])
                            break;
                        buttonImages[row][col++] = actionFrames[next++];
                    } while(true);
                }
                break;
            }
        }
        catch(Exception exception)
        {
        }
    }
    private String menuItems[];
    private String infoLines[];
    private String ruleLines[];
    /**
     * Seat labels for the rows of the score table.
     */
    public static final String playerNames[] = {
            "\u73A9\u5BB61", "\u73A9\u5BB62", "\u73A9\u5BB63", "\u73A9\u5BB64"
        };
    /**
     * Column headers of the score table. The first is drawn black and the other two red.
     */
    private static final String scoreHeaders[] = {
            "\u73A9\u5BB6", "\u672C\u5C40", "\u603B\u5206"
        };
    public static final String resultLabels[] = {

            "\u91D1", "\u660E", "\u6697", "\u82b1", "\u5408", "\u603B"
        };

}
