/*
 * Drives the start-up screens: a timed logo intro, then the main menu, a seat picker and a short
 * deal animation before control passes to the game object. A 500 ms timer task advances splashStep
 * and sets introFinished, which decides whether paint draws logos or the menu. A separate thread
 * sets splashEnded after five seconds; until then the first key press only sets it, and only
 * afterwards does keyPressed navigate. paint picks what to draw from introFinished, seatPickerOpen
 * and dealing, and keyPressed changes those flags and the cursors. The left soft key in the seat
 * picker calls startGame, which steps dealStep through the animation on the calling thread and
 * then asks the game to prepare the round and its music.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas implements Runnable {
   /**
    * Written by IntroTimerTask on the timer thread. While the intro runs, paint draws logo1 for 0
    * to 3, logo2 at 4 and logo3 at 6, and draws nothing for the other values.
    */
   public int splashStep = 0;
   public final MainGame game;
   /**
    * Gates keyPressed. It becomes true when run wakes after five seconds, or on the first key
    * press, whichever comes first.
    */
   private boolean splashEnded;
   public int pendingMode = 0;
   private Thread splashThread;
   private Image splashImage;
   private Image logoImage;
   private Image dealerImage;

   /**
    * Matched by position in onMenuItemSelected: entry 0 opens the seat picker, 1 help, 2 settings,
    * 3 about and 4 exit.
    */
   private static final String[] menuItems = new String[]{"\u65b0\u7684\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u8bbe\u7f6e", "\u5173\u4e8e\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
   /**
    * Keeps addContinueOption from inserting its entry more than once.
    */
   private boolean continueAdded;
   private int screenWidth;
   private int screenHeight;
   private int rowHeight;
   private int highlightColor;
   private int backgroundColor;
   private int alertColor;
   private int tableColor;
   /**
    * The rows paint draws and selectedItem indexes. It starts as a copy of menuItems and may gain
    * the continue entry at position 0.
    */
   private Vector menuEntries;
   /**
    * Kept in 0..size-1 by the wrap-around in keyPressed.
    */
   private int selectedItem;
   private Vector historyList;
   private int pendingIndex;
   private Image[] cardImages;
   /**
    * Selects the frame drawn by paintDealAnimation. startGame drives it from 0 to 9, and 10 after
    * the loop matches no frame.
    */
   private int dealStep;
   private boolean dealing;
   /**
    * While true, keyPressed routes keys to the seat picker and paint overlays paintSeatMenu.
    */
   private boolean seatPickerOpen = false;
   /**
    * Highlighted seat row, 0..3, wrapping at both ends.
    */
   private int seatCursor = 0;
   /**
    * Maps each of the four seats to a player index 0..4 into game.manImages and game.playerNames.
    * The left/right handling in keyPressed keeps the four values distinct.
    */
   public int[] seatPlayers = new int[4];
   private Font menuFont;
   /**
    * Read by paint. It is set on the timer thread once splashStep reaches 6.
    */
   public boolean introFinished = false;

   public void startIntroTimer() {
      // The first run comes after 500 ms and then every 500 ms, with run n starting at step n-1.
      // So step 6 is reached on the seventh run, about 3.5 s in, well before the five-second
      // splash thread ends.
      new Timer().schedule(new IntroTimerTask(this), 500L, 500L);
   }

   public MenuCanvas(MainGame game, boolean flag) {
      this.seatPlayers[0] = 0;
      this.seatPlayers[1] = 1;
      this.seatPlayers[2] = 2;
      this.seatPlayers[3] = 3;
      this.logoImage = this.loadImage("/gamelogo.png");
      this.dealerImage = this.loadImage("/dealer.png");
      // Index 0 is the card back and 1 to 4 are the faces that paintDealAnimation reveals seat by
      // seat.
      this.cardImages = new Image[5];
      this.cardImages[0] = this.loadImage("/Pback.png");
      this.cardImages[1] = this.loadImage("/PP1.png");
      this.cardImages[2] = this.loadImage("/PP2.png");
      this.cardImages[3] = this.loadImage("/PP3.png");
      this.cardImages[4] = this.loadImage("/PP4.png");
      this.dealStep = 0;
      this.splashEnded = false;
      this.dealing = false;
      // Captured once here, while paint and paintCorner query getWidth and getHeight afresh.
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      this.rowHeight = 18;
      this.highlightColor = 16776960;
      // Packed 0xRRGGBB values. 3381606 is 0x339966, which paint uses as the menu fill before the
      // background image goes over it.
      this.backgroundColor = 3381606;
      this.alertColor = 13369344;
      this.tableColor = 339966;
      this.menuEntries = new Vector();
      this.selectedItem = 0;
      this.historyList = new Vector();
      this.pendingIndex = 0;
      this.game = game;

      try {
         // A missing splash image is tolerated. The field is only cleared later by run.
         this.splashImage = Image.createImage("/images/splash.png");
      } catch (Exception e) {
      }

      for(int index = 0; index < menuItems.length; ++index) {
         this.menuEntries.addElement(menuItems[index]);
      }

      // The timer thread and the splash thread now run alongside the UI thread, and both write
      // fields that paint reads.
      this.startIntroTimer();
      this.splashThread = new Thread(this);
      this.splashThread.start();
   }

   /**
    * Splash thread body: after five seconds it marks the splash ended so keys start navigating the
    * menu, drops the splash image and requests a repaint.
    */
   public void run() {
      try {
         Thread.sleep(5000L);
      } catch (InterruptedException e) {
      }

      this.splashEnded = true;
      this.splashImage = null;
      this.repaint();
   }

   public void paint(Graphics minigraphics) {
      // Intro mode draws only the logo for the current step on a white fill. Menu mode layers the
      // background, logo, frame corners, menu rows and then any open overlay.
      if (!this.introFinished) {
         if (this.splashStep >= 0 && this.splashStep < 4) {
            minigraphics.setColor(255, 255, 255);
            minigraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            minigraphics.drawImage(this.loadImage("/logo1.png"), 60, 80, Graphics.TOP | Graphics.LEFT);
         }

         if (this.splashStep == 4) {
            minigraphics.setColor(255, 255, 255);
            minigraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            minigraphics.drawImage(this.loadImage("/logo2.png"), 60, 98, Graphics.TOP | Graphics.LEFT);
         }

         if (this.splashStep == 6) {
            minigraphics.setColor(255, 255, 255);
            minigraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            minigraphics.drawImage(this.loadImage("/logo3.png"), 75, 120, Graphics.TOP | Graphics.LEFT);
         }
      } else {
         // Small plain system font for the grey menu labels drawn below.
         this.menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         minigraphics.setFont(this.menuFont);
         minigraphics.setColor(this.backgroundColor);
         minigraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         int boxWidth = 80;
         // On a 240-pixel-wide screen this is (240 - 80) / 2 = 80, so the dealer marker sits at x
         // 70.
         int boxX = (this.getWidth() - boxWidth) / 2;
         int textY = 120;
         minigraphics.drawImage(this.game.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.logoImage, 31, 9, Graphics.TOP | Graphics.LEFT);
         this.paintCorner(minigraphics, 0, 0, 0, 0);
         this.paintCorner(minigraphics, 1, 0, this.getWidth() - 19, 0);
         this.paintCorner(minigraphics, 0, 1, 0, this.getHeight() - 19);
         this.paintCorner(minigraphics, 1, 1, this.getWidth() - 19, this.getHeight() - 19);
         minigraphics.setColor(125, 125, 125);
         // The first row lands at y 136, the same base markerY uses below, so label and highlight
         // line up.
         textY += 16;

         // row advances in the body and textY in the loop update, one rowHeight of 18 per row:
         // 136, 154, 172 and so on.
         for(int row = 0; row < this.menuEntries.size(); textY += this.rowHeight) {
            String label = (String)this.menuEntries.elementAt(row);
            // Each label is centred on x 120, the middle of a 240-pixel-wide screen.
            minigraphics.drawString(label, 120, textY, Graphics.TOP | Graphics.HCENTER);
            ++row;
         }

         if (this.selectedItem != -1) {
            // For example, selectedItem 2 gives 136 + 2 * 18 = 172, the y of the third row.
            int markerY = 136 + this.selectedItem * this.rowHeight;
            minigraphics.drawImage(this.dealerImage, boxX - 10, markerY, 0);
            // Redraws the chosen label through the game's text routine over the grey one, marking
            // the current choice.
            this.game.drawTextSmall(minigraphics, (String)this.menuEntries.elementAt(this.selectedItem), 120, markerY);
         }

         // Both overlays start by drawing the full background image, so they cover the menu drawn
         // above.
         if (this.seatPickerOpen) {
            this.paintSeatMenu(minigraphics);
         }

         if (this.dealing) {
            this.paintDealAnimation(minigraphics);
         }
      }

   }

   public void paintSeatMenu(Graphics minigraphics) {
      // Draws four seat rows, 40 pixels apart, inside a 176x208 area whose origin is moved to (32,
      // 56).
      minigraphics.drawImage(this.game.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      this.paintCorner(minigraphics, 0, 0, 0, 0);
      this.paintCorner(minigraphics, 1, 0, this.getWidth() - 19, 0);
      this.paintCorner(minigraphics, 0, 1, 0, this.getHeight() - 19);
      this.paintCorner(minigraphics, 1, 1, this.getWidth() - 19, this.getHeight() - 19);
      this.game.drawTextLarge(minigraphics, "\u8bf7\u9009\u62e9\u89d2\u8272\u8bbe\u7f6e\uff1a", 20, 10);
      // The clip is set in screen coordinates before the translate, so it covers screen x 32..207
      // and y 56..263.
      minigraphics.setClip(32, 56, 176, 208);
      minigraphics.translate(32, 56);
      minigraphics.setColor(83, 169, 255);
      // The highlight bar follows the cursor. Cursor 2 puts it at local y 26 + 80 = 106, screen y
      // 162.
      minigraphics.fillRect(0, 26 + this.seatCursor * 40, 180, 24);
      minigraphics.drawImage(this.game.arrowImages[0], 10, 34 + this.seatCursor * 40, Graphics.TOP | Graphics.LEFT);
      minigraphics.drawImage(this.game.arrowImages[1], 160, 34 + this.seatCursor * 40, Graphics.TOP | Graphics.LEFT);
      this.game.drawTextLarge(minigraphics, "\u672c\u5bb6", 25, 30);
      minigraphics.drawImage(this.game.manImages[this.seatPlayers[0]], 55, 25, Graphics.TOP | Graphics.LEFT);
      this.game.drawFrame(minigraphics, 98, 28, 50, 20);
      // The name of the row under the cursor is drawn in white and the others in grey.
      if (this.seatCursor == 0) {
         minigraphics.setColor(255, 255, 255);
      } else {
         minigraphics.setColor(128, 128, 128);
      }

      minigraphics.drawString(this.game.playerNames[this.seatPlayers[0]], 100, 30, Graphics.TOP | Graphics.LEFT);
      this.game.drawTextLarge(minigraphics, "\u4e0b\u5bb6", 25, 70);
      minigraphics.drawImage(this.game.manImages[this.seatPlayers[1]], 55, 65, Graphics.TOP | Graphics.LEFT);
      this.game.drawFrame(minigraphics, 98, 68, 50, 20);
      if (this.seatCursor == 1) {
         minigraphics.setColor(255, 255, 255);
      } else {
         minigraphics.setColor(128, 128, 128);
      }

      minigraphics.drawString(this.game.playerNames[this.seatPlayers[1]], 100, 70, Graphics.TOP | Graphics.LEFT);
      this.game.drawTextLarge(minigraphics, "\u5bf9\u5bb6", 25, 110);
      minigraphics.drawImage(this.game.manImages[this.seatPlayers[2]], 55, 105, Graphics.TOP | Graphics.LEFT);
      this.game.drawFrame(minigraphics, 98, 108, 50, 20);
      if (this.seatCursor == 2) {
         minigraphics.setColor(255, 255, 255);
      } else {
         minigraphics.setColor(128, 128, 128);
      }

      minigraphics.drawString(this.game.playerNames[this.seatPlayers[2]], 100, 110, Graphics.TOP | Graphics.LEFT);
      this.game.drawTextLarge(minigraphics, "\u4e0a\u5bb6", 25, 150);
      minigraphics.drawImage(this.game.manImages[this.seatPlayers[3]], 55, 145, Graphics.TOP | Graphics.LEFT);
      this.game.drawFrame(minigraphics, 98, 148, 50, 20);
      if (this.seatCursor == 3) {
         minigraphics.setColor(255, 255, 255);
      } else {
         minigraphics.setColor(128, 128, 128);
      }

      minigraphics.drawString(this.game.playerNames[this.seatPlayers[3]], 100, 150, Graphics.TOP | Graphics.LEFT);
      minigraphics.translate(-32, -56);
      // Undoes the translate and restores a full 240x320 clip for the soft-key labels.
      minigraphics.setClip(0, 0, 240, 320);
      minigraphics.setColor(255, 255, 255);
      // Bottom-left label for the left soft key (-6, start) and bottom-right label for the right
      // soft key (-7, back), as handled in keyPressed.
      minigraphics.drawString("\u5f00\u59cb\u6e38\u620f", 20, this.getHeight() - 20, Graphics.TOP | Graphics.LEFT);
      minigraphics.drawString("\u8fd4\u56de", this.getWidth() - 40, this.getHeight() - 20, Graphics.TOP | Graphics.LEFT);
   }

   public void paintDealAnimation(Graphics minigraphics) {
      // Draws one frame per dealStep inside the same translated, clipped area as the seat picker.
      // Steps 0 to 2 fan out a stack of card backs and steps 3 and 4 move them to four positions.
      // Steps 5 to 8 turn one face up per frame, and step 9 replaces the cards with the seated
      // players' portraits.
      minigraphics.drawImage(this.game.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      this.paintCorner(minigraphics, 0, 0, 0, 0);
      this.paintCorner(minigraphics, 1, 0, this.getWidth() - 19, 0);
      this.paintCorner(minigraphics, 0, 1, 0, this.getHeight() - 19);
      this.paintCorner(minigraphics, 1, 1, this.getWidth() - 19, this.getHeight() - 19);
      minigraphics.setClip(32, 56, 176, 208);
      minigraphics.translate(32, 56);
      if (this.dealStep == 0) {
         minigraphics.drawImage(this.cardImages[0], 10, 80, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 10, 80, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 10, 80, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 10, 80, Graphics.TOP | Graphics.LEFT);
      }

      if (this.dealStep == 1) {
         minigraphics.drawImage(this.cardImages[0], 10, 80, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 30, 80, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 70, 80, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 110, 80, Graphics.TOP | Graphics.LEFT);
      }

      if (this.dealStep == 2) {
         minigraphics.drawImage(this.cardImages[0], 10, 80, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 50, 80, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 90, 80, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 130, 80, Graphics.TOP | Graphics.LEFT);
      }

      if (this.dealStep == 3) {
         minigraphics.drawImage(this.cardImages[0], 6, 84, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 66, 40, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 80, 100, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 136, 84, Graphics.TOP | Graphics.LEFT);
      }

      if (this.dealStep == 4) {
         minigraphics.drawImage(this.cardImages[0], 4, 86, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 72, 4, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 72, 164, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 142, 86, Graphics.TOP | Graphics.LEFT);
      }

      if (this.dealStep == 5) {
         minigraphics.drawImage(this.cardImages[1], 4, 86, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 72, 164, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 142, 86, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 72, 4, Graphics.TOP | Graphics.LEFT);
      }

      if (this.dealStep == 6) {
         minigraphics.drawImage(this.cardImages[1], 4, 86, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[2], 72, 164, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 142, 86, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 72, 4, Graphics.TOP | Graphics.LEFT);
      }

      if (this.dealStep == 7) {
         minigraphics.drawImage(this.cardImages[1], 4, 86, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[2], 72, 164, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[3], 142, 86, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[0], 72, 4, Graphics.TOP | Graphics.LEFT);
      }

      if (this.dealStep == 8) {
         minigraphics.drawImage(this.cardImages[1], 4, 86, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[2], 72, 164, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[3], 142, 86, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.cardImages[4], 72, 4, Graphics.TOP | Graphics.LEFT);
      }

      if (this.dealStep == 9) {
         // Seat 0's portrait goes at the bottom, seat 1 at the top, seat 2 on the left and seat 3
         // on the right.
         minigraphics.drawImage(this.game.manImages[this.seatPlayers[0]], 66, 168, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.game.manImages[this.seatPlayers[1]], 66, 4, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.game.manImages[this.seatPlayers[2]], 0, 85, Graphics.TOP | Graphics.LEFT);
         minigraphics.drawImage(this.game.manImages[this.seatPlayers[3]], 144, 85, Graphics.TOP | Graphics.LEFT);
      }

      minigraphics.translate(-32, -56);
      minigraphics.setClip(0, 0, 240, 320);
   }

   // Draws one 19x19 cell of the frame image; column and row select the cell
   public void paintCorner(Graphics minigraphics, int column, int row, int x, int y) {
      // Shifting the frame image left by 19 * column and up by 19 * row places the chosen cell at
      // (x, y), and the clip hides the rest. For column 1, row 1 at (221, 301) the image is drawn
      // at (202, 282).
      int cornerWidth = 19;
      int cornerHeight = 19;
      int height = this.getHeight();
      int width = this.getWidth();
      minigraphics.setClip(x, y, cornerWidth, cornerHeight);
      minigraphics.drawImage(this.game.menuFrameImage, x - cornerWidth * column, y - cornerHeight * row, Graphics.TOP | Graphics.LEFT);
      minigraphics.setClip(0, 0, width, height);
   }

   /**
    * Nokia key codes: -1/-2 are up/down, -3/-4 left/right, -5 select, and -6/-7 the left/right
    * soft keys.
    */
   public void keyPressed(int keyCode) {
      // Three states: the menu when no overlay is open, the seat picker when it is open and no
      // deal is running, and any key before the splash has ended.
      if (this.splashEnded) {
         if (!this.seatPickerOpen && !this.dealing) {
            if (keyCode == -1 || keyCode == KEY_NUM2) {
               --this.selectedItem;
               // Moving up from the first row wraps to the last, so with five entries 0 goes to 4.
               if (this.selectedItem < 0) {
                  this.selectedItem = this.menuEntries.size() - 1;
               }

               this.repaint();
               return;
            }

            if (keyCode == -2 || keyCode == KEY_NUM8) {
               if (this.selectedItem < this.menuEntries.size() - 1) {
                  ++this.selectedItem;
               } else {
                  this.selectedItem = 0;
               }

               this.repaint();
               return;
            }

            // The return keeps the same press from reaching the seat-picker block below, even
            // though onMenuItemSelected may just have opened it.
            if ((keyCode == -6 || keyCode == -5 || keyCode == KEY_NUM5) && this.selectedItem != -1) {
               this.onMenuItemSelected((String)this.menuEntries.elementAt(this.selectedItem));
               return;
            }
         }

         if (!this.dealing && this.seatPickerOpen) {
            if (keyCode == -1 || keyCode == KEY_NUM2) {
               --this.seatCursor;
               if (this.seatCursor < 0) {
                  this.seatCursor = 3;
               }
            }

            if (keyCode == -2 || keyCode == KEY_NUM8) {
               ++this.seatCursor;
               if (this.seatCursor > 3) {
                  this.seatCursor = 0;
               }
            }

            if (keyCode == -3 || keyCode == KEY_NUM4) {
               // Cycles the seat's player index downwards, skipping indices held by other seats
               // and wrapping below 0 to 4. With seats {0,1,2,3} and cursor 0, the value goes to
               // -1, which is out of range, then to -2, reset to 4, which is free. With four
               // distinct seats and five players a free value always exists, because the seat's
               // own value counts as free, so the loop ends.
               --this.seatPlayers[this.seatCursor];

               // step back until a player not taken by another seat is found
               while(true) {
                  int isFree = 1;

                  for(int other = 0; other < 4; ++other) {
                     if (other != this.seatCursor && this.seatPlayers[this.seatCursor] == this.seatPlayers[other]) {
                        isFree = 0;
                     }
                  }

                  if (isFree != 0 && this.seatPlayers[this.seatCursor] >= 0 && this.seatPlayers[this.seatCursor] < 5) {
                     break;
                  }

                  --this.seatPlayers[this.seatCursor];
                  if (this.seatPlayers[this.seatCursor] < 0) {
                     this.seatPlayers[this.seatCursor] = 4;
                  }
               }
            }

            if (keyCode == -4 || keyCode == KEY_NUM6) {
               // Same search upwards, wrapping above 4 to 0. With seats {0,1,2,3} and cursor 3,
               // pressing right gives 4. Pressing again gives 5, which steps to 6, resets to 0,
               // and then skips the taken 0, 1 and 2 back to 3.
               ++this.seatPlayers[this.seatCursor];

               // step forward until a player not taken by another seat is found
               while(true) {
                  int isFree = 1;

                  for(int other = 0; other < 4; ++other) {
                     if (other != this.seatCursor && this.seatPlayers[this.seatCursor] == this.seatPlayers[other]) {
                        isFree = 0;
                     }
                  }

                  if (isFree != 0 && this.seatPlayers[this.seatCursor] >= 0 && this.seatPlayers[this.seatCursor] < 5) {
                     break;
                  }

                  ++this.seatPlayers[this.seatCursor];
                  if (this.seatPlayers[this.seatCursor] > 4) {
                     this.seatPlayers[this.seatCursor] = 0;
                  }
               }
            }

            if (keyCode == -5) {
               // Opens a text input screen holding the current name of the player in the
               // highlighted seat, with the seat cursor passed along.
               this.showInputDialog("请输入姓名：", this.game.playerNames[this.seatPlayers[this.seatCursor]], this.seatCursor);
            }

            if (keyCode == -6) {
               // dealing is set before startGame so that the paints it forces draw the deal
               // frames.
               this.seatPickerOpen = false;
               this.dealing = true;
               this.startGame();
            }

            if (keyCode == -7) {
               this.seatPickerOpen = false;
            }

            // Every key in the picker repaints at once, including keys that changed nothing.
            this.repaint();
            this.serviceRepaints();
         }

      } else {
         // Before the splash ends, any key only ends it.
         this.splashEnded = true;
         this.repaint();
      }
   }

   /**
    * Blocks the calling thread. An interruption just cuts the wait short.
    */
   public void pause(int millis) {
      try {
         Thread.sleep(millis);
      } catch (Exception e) {
      }

   }

   public void startGame() {
      // Ten frames 200 ms apart, about two seconds, run synchronously in the caller.
      // serviceRepaints makes each frame show before the next step.
      for(this.dealStep = 0; this.dealStep < 10; ++this.dealStep) {
         this.pause(200);
         this.repaint();
         this.serviceRepaints();
      }

      this.game.prepareGame();
      // Restarts whichever track musicState selects (0 menu, 1 game, 2 result) when sound is on,
      // and otherwise stops all music.
      if (this.game.soundOn) {
         if (this.game.musicState == 0) {
            this.game.playMenuMusic();
         }

         if (this.game.musicState == 1) {
            this.game.playGameMusic();
         }

         if (this.game.musicState == 2) {
            this.game.playResultMusic();
         }
      } else {
         this.game.stopAllMusic();
      }

      this.game.gameRunning = true;
      this.seatPickerOpen = false;
      this.dealing = false;
   }

   public void addContinueOption() {
      // The insertion at 0 shifts every entry down one, while selectedItem keeps its number. A
      // highlight on entry 0 moves onto the inserted entry.
      if (!this.continueAdded) {
         this.menuEntries.insertElementAt("继续游戏", 0);
         this.continueAdded = true;
      }

   }

   public void onMenuItemSelected(String item) {
      // Matching by label rather than by position keeps the choices correct after the continue
      // entry shifts the rows.
      if (item.equals(menuItems[0])) {
         this.dealing = false;
         this.seatPickerOpen = true;
         this.repaint();
         this.serviceRepaints();
      } else if (item.equals(menuItems[1])) {
         this.game.showHelp();
      } else if (item.equals(menuItems[2])) {
         this.game.showSettings();
      } else if (item.equals(menuItems[3])) {
         this.game.showAbout();
      } else if (item.equals(menuItems[4])) {
         this.game.exitGame();
      } else if (item.equals("继续游戏")) {
         this.game.showGame();
         if (this.game.soundOn) {
            if (this.game.musicState == 0) {
               this.game.playMenuMusic();
            }

            if (this.game.musicState == 1) {
               this.game.playGameMusic();
            }

            if (this.game.musicState == 2) {
               this.game.playResultMusic();
            }
         } else {
            this.game.stopAllMusic();
         }

         this.game.gameRunning = true;
      }

   }

   public Image loadImage(String path) {
      try {
         // On any failure it logs the path and returns null, so callers get no exception for a
         // missing image.
         return Image.createImage(path);
      } catch (Exception e) {
         System.out.println("No pic" + path);
         return null;
      }
   }

   public void showInputDialog(String title, String text, int seat) {
      // Replaces this canvas as the current screen with the input box.
      InputBox inputBox = new InputBox(this, title, text, 8, seat);
      this.game.display.setCurrent(inputBox);
   }
}
