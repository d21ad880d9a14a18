/*
 * Each timer tick advances the canvas's splashStep and forces a repaint. At step 6 or 8 it also
 * sets introFinished and cancels itself, and still advances the step that one last time.
 */
import java.util.TimerTask;

public class IntroTimerTask extends TimerTask {
   public MenuCanvas canvas;

   public IntroTimerTask(MenuCanvas menuCanvas) {
      this.canvas = menuCanvas;
   }

   public void run() {
      if (this.canvas.splashStep == 6) {
         this.canvas.introFinished = true;
         this.cancel();
      }

      if (this.canvas.splashStep == 8) {
         this.canvas.introFinished = true;
         this.cancel();
      }

      ++this.canvas.splashStep;
      this.canvas.repaint();
      this.canvas.serviceRepaints();
   }
}
