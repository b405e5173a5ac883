/*
 * Canvas that passes painting to the game, and key events too when flag bit 0x1000 is set, and
 * starts its own thread on construction. With that bit set, the thread makes one onTick call;
 * otherwise it waits up to delay milliseconds, then sends onCommand with flags OR 0x400.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameView extends Canvas implements Runnable {
    private FantasticJourney game;
    private int delay;
    private int flags;

    public GameView(FantasticJourney game, int delay, int flags) {
        this.game = game;
        this.delay = delay;
        this.flags = flags;
        new Thread(this).start();
    }

    protected void paint(Graphics g) {
        this.game.paint(g);
    }

    protected void keyPressed(int keyCode) {
        if ((this.flags & 0x1000) != 0) {
            this.game.keyPressed(keyCode);
        }
    }

    protected void keyRepeated(int keyCode) {
        if ((this.flags & 0x1000) != 0) {
            // Repeats are forwarded as releases, not presses.
            this.game.keyReleased(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        if ((this.flags & 0x1000) != 0) {
            this.game.keyReleased(keyCode);
        } else if (this.game.screenId != 4) {
            // a key release ends the timed wait in run() early
            this.flags = 2;
            synchronized(this) {
                this.notifyAll();
            }
        }
    }

    public void run() {
        if ((this.flags & 0x1000) != 0) {
            this.game.onTick();
        } else {
            synchronized(this) {
                try {
                    this.wait(this.delay);
                } catch (Exception e) {
                }
            }

            // After a key release, flags is 2 here, so the command is 0x402; on a plain timeout it
            // is the constructor's flags OR 0x400.
            this.game.onCommand(this.flags | 0x400, false);
        }
    }
}
