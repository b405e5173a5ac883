/*
 * Draws the game and either forwards key input to it or acts as a timed screen, depending on bit
 * 0x1000 of flags. The constructor starts a thread running run(): in forwarding mode it calls
 * onTick once; otherwise it waits up to delay milliseconds or until a key release wakes it, then
 * calls onCommand with bit 0x400 added. Hiding the canvas stops the game's player and showing it
 * restarts it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import com.siemens.mp.media.Player;

public class GameCanvas extends Canvas implements Runnable {

    private FantasticJourney game;
    private int delay;
    private int flags;

    public GameCanvas(FantasticJourney game, int delay, int flags) {
        this.game = game;
        this.delay = delay;
        this.flags = flags;
        new Thread(this).start();
    }

    @Override
    protected void paint(Graphics graphics) {
        game.paint(graphics);
    }

    @Override
    protected void keyPressed(int keyCode) {

        // bit 0x1000: key input is passed on to the game
        if ((flags & 0x1000) != 0) {
            game.keyPressed(keyCode);
            return;
        }
    }

    @Override
    protected void keyRepeated(int keyCode) {

        if ((flags & 0x1000) != 0) {
            game.keyReleased(keyCode);
            return;
        }
    }

    @Override
    protected void keyReleased(int keyCode) {

        if ((flags & 0x1000) != 0) {
            game.keyReleased(keyCode);
            return;
        }

        // any key ends the timed screen early
        flags = 2;
        synchronized (this) {
            this.notifyAll();
        }
    }

    public void run() {
        if ((flags & 0x1000) != 0) {
            game.onTick();
            return;
        }

        synchronized (this) {
            try {
                // A delay of 0 waits with no timeout, so only a key release ends the screen.
                this.wait(delay);
            } catch (Exception ex) {
            }
        }

        game.onCommand(flags | 0x400, false);
    }

    @Override
    public void hideNotify() {
        if (game.player != null && game.player.getState() == Player.STARTED) {
            try {
                game.player.stop();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void showNotify() {
        // Only a PREFETCHED player is restarted, which is the state stop() in hideNotify leaves it
        // in.
        if (game.player != null && game.player.getState() == Player.PREFETCHED) {
            try {
                game.player.start();
            } catch (Exception ex) {
            }
        }
    }
}
