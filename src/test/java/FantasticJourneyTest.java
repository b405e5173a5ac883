/*
 * JUnit tests that boot the FantasticJourney MIDlet headlessly in MicroEmulator before each test
 * and drive it the way a user would: they call its command handler and its canvas key and
 * visibility methods, then poll the display until the screen they expect appears. The current
 * helper does the waiting for every screen change. The journeys helper dismisses the splash
 * canvas, and play starts a journey and waits until a known colour is painted. The last two tests
 * call FileStream.open and FantasticJourney.parseFrameEntry directly, without the user interface.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.siemens.mp.media.Player;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the MIDlet in MicroEmulator as a user would: each test starts it anew.
 */
public class FantasticJourneyTest {

    private FantasticJourney midlet;

    @Before
    public void start() {
        // The memory record store gives each test fresh settings. The system class loader lets the
        // cast on the next line see the same FantasticJourney class as this test.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "FantasticJourney"});
        midlet = (FantasticJourney) MIDletBridge.getCurrentMIDlet();
    }

    @After
    public void exit() {
        // This is skipped when the test has already ended the MIDlet, as exitEndsTheMidlet does.
        if (MIDletBridge.getCurrentMIDlet() == midlet) {
            midlet.onCommand(3, false);
        }
    }

    /**
     * Screens change on the emulator's own threads, so this polls up to 500 times, 20 ms apart
     * (about 10 s). It returns the current displayable once it is of the given type and, unless
     * title is null, has that title; otherwise it fails the test.
     */
    private <T> T current(Class<T> type, String title) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Displayable shown = Display.getDisplay(midlet).getCurrent();
            if (type.isInstance(shown) && (title == null || title.equals(shown.getTitle()))) {
                return type.cast(shown);
            }
            Thread.sleep(20);
        }
        fail("no " + type.getName() + " " + title);
        return null;
    }

    private List journeys() throws InterruptedException {
        // The splash is a GameCanvas, and releasing a key, here with code 0, moves on to the list.
        current(GameCanvas.class, null).keyReleased(0);
        return current(List.class, "Journeys");
    }

    private Command command(String label) {
        // Only the commands of the screen shown right now are searched, so a label from another
        // screen is not found and fails the test.
        Vector commands = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                return command;
            }
        }
        throw new AssertionError("no command " + label);
    }

    private int pixel(int x, int y) {
        // The MIDlet is painted into a fresh 101 by 80 off-screen image. The alpha byte is masked
        // off, so a read of 0xFF3050A0 compares as 0x3050A0.
        Image image = Image.createImage(101, 80);
        midlet.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private GameCanvas play(List list, int index, int colour) throws InterruptedException {
        list.setSelectedIndex(index, true);
        // This sends the list's select command, as a key press on the list would.
        midlet.commandAction(List.SELECT_COMMAND, list);
        GameCanvas canvas = current(GameCanvas.class, null);
        // Frames are drawn over time, so this waits up to about 10 s for the expected colour at
        // (10, 10) before asserting it.
        for (int i = 0; i < 500 && pixel(10, 10) != colour; i++) {
            Thread.sleep(20);
        }
        assertEquals(colour, pixel(10, 10));
        return canvas;
    }

    @Test
    public void startShowsSplashThenJourneys() throws Exception {
        current(GameCanvas.class, null);
        assertEquals(4, midlet.screenId);
        assertEquals(0x3050A0, pixel(50, 40));
        List list = journeys();
        assertEquals(3, list.size());
        assertEquals("Forest walk", list.getString(0));
        assertEquals("Sea voyage", list.getString(1));
        assertEquals("Mountain trip", list.getString(2));
    }

    @Test
    public void playDrawsFramesAndReturnsToList() throws Exception {
        play(journeys(), 1, 0x0000FF);
        Player player = midlet.player;
        assertEquals(0xC0FFC0, pixel(9, 10));
        // No key is pressed here: the test expects the journey to end by itself, the list to come
        // back with journey 1 still selected and the player to be closed.
        assertEquals(1, current(List.class, "Journeys").getSelectedIndex());
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void stopKeyEndsPlayback() throws Exception {
        GameCanvas canvas = play(journeys(), 0, 0xFF0000);
        long pressed = System.currentTimeMillis();
        // Key code -4 must return to the list within one second, not after the journey's frames
        // run out.
        canvas.keyPressed(-4);
        current(List.class, "Journeys");
        assertTrue(System.currentTimeMillis() - pressed < 1000);
    }

    @Test
    public void settingsAreStored() throws Exception {
        List list = journeys();
        midlet.commandAction(command("Settings"), list);
        List settings = current(List.class, "Settings");
        boolean[] ticks = new boolean[2];
        settings.getSelectedFlags(ticks);
        // Both flags start ticked, because the memory store is empty at the start of each test.
        assertArrayEquals(new boolean[] {true, true}, ticks);
        settings.setSelectedIndex(1, false);
        midlet.commandAction(command("Back"), settings);
        list = current(List.class, "Journeys");
        // Opening with false needs the store to exist already, so this also checks that Back saved
        // the settings.
        RecordStore store = RecordStore.openRecordStore(FantasticJourney.RMS_NAME, false);
        // With the second box unticked, record 1 is expected to hold {0, 1}, and reopening
        // Settings must read it back as {true, false}.
        assertArrayEquals(new byte[] {0, 1}, store.getRecord(1));
        store.closeRecordStore();
        midlet.commandAction(command("Settings"), list);
        current(List.class, "Settings").getSelectedFlags(ticks);
        assertArrayEquals(new boolean[] {true, false}, ticks);
    }

    @Test
    public void helpAndAboutShowOverTheList() throws Exception {
        List list = journeys();
        // About is fetched first, because once the Help alert is current, command only searches
        // the alert's commands.
        Command about = command("About");
        midlet.commandAction(command("Help"), list);
        assertTrue(current(Alert.class, "Help").getString().length() > 0);
        assertEquals(2, midlet.screenId);
        midlet.commandAction(about, list);
        assertTrue(current(Alert.class, "About").getString().endsWith("\nV 1.1 LG 91"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        List list = journeys();
        midlet.commandAction(command("Exit"), list);
        // Exit completes on another thread, so this waits up to about 2 s for the MIDlet to stop
        // being current.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
    }

    @Test
    public void musicPausesWhileHidden() throws Exception {
        GameCanvas canvas = play(journeys(), 2, 0x008000);
        Player player = midlet.player;
        assertEquals(Player.STARTED, player.getState());
        // Hiding the canvas is expected to stop the player back to PREFETCHED, and showing it
        // again to restart it.
        canvas.hideNotify();
        assertEquals(Player.PREFETCHED, player.getState());
        canvas.showNotify();
        assertEquals(Player.STARTED, player.getState());
        canvas.keyPressed(-4);
        current(List.class, "Journeys");
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void fileStreamOpensResourceAndFilePaths() throws Exception {
        // The 55 bytes read through the resource: scheme are written to a file, then read back
        // through file:, once in bulk and once byte by byte.
        byte[] data = new byte[55];
        InputStream stream = FileStream.open("resource:1/index.dat");
        assertEquals(55, stream.read(data));
        stream.close();
        FileOutputStream out = new FileOutputStream("target/index.dat");
        out.write(data);
        out.close();
        byte[] copy = new byte[55];
        stream = FileStream.open("file:target/index.dat");
        assertEquals(55, stream.read(copy));
        stream.close();
        assertArrayEquals(data, copy);
        stream = FileStream.open("file:target/index.dat");
        for (int i = 0; i < 55; i++) {
            // read() gives 0 to 255, so each byte is masked before comparing, and -1 marks the
            // end.
            assertEquals(data[i] & 0xFF, stream.read());
        }
        assertEquals(-1, stream.read());
        stream.close();
        try {
            // Any scheme other than resource: and file: must throw IOException.
            FileStream.open("http:1/index.dat");
            fail();
        } catch (IOException e) {
        }
    }

    @Test
    public void parseFrameEntryReadsEachTag() {
        Entry frame = new Entry();
        // Each entry is a tag byte, a length byte, then that many bytes, and the parser returns
        // the offset after the entry. Tag 13 carries a preload flag and a name: 13, 6, 1, "a.png"
        // spans 2 + 6 bytes and ends at 8.
        byte[] data = {13, 6, 1, 'a', '.', 'p', 'n', 'g', 13, 9, 0, '.', '.', '/', 'b', '.', 'p', 'n', 'g',
            14, 1, 3, 2, 1, 4, 7, 2, 9, 9, 14, 1, 5};
        assertEquals(8, FantasticJourney.parseFrameEntry(frame, data, 0, "resource:1/"));
        assertEquals("resource:1/a.png", frame.path);
        assertTrue(frame.preload);
        // A leading "../" drops the base's last folder, so "file:journey/" gives "file:b.png" and
        // "resource:1/" gives "resource:b.png".
        assertEquals(19, FantasticJourney.parseFrameEntry(frame, data, 8, "file:journey/"));
        assertEquals("file:b.png", frame.path);
        assertFalse(frame.preload);
        assertEquals(8, FantasticJourney.parseFrameEntry(frame, data, 0, "file:journey/"));
        assertEquals("file:journey/a.png", frame.path);
        assertEquals(19, FantasticJourney.parseFrameEntry(frame, data, 8, "resource:1/"));
        assertEquals("resource:b.png", frame.path);
        // Tag 14 with one byte sets keyFrame to 3, and tag 2 sets nextFrame to 4.
        assertEquals(22, FantasticJourney.parseFrameEntry(frame, data, 19, ""));
        assertEquals(3, frame.keyFrame);
        assertEquals(25, FantasticJourney.parseFrameEntry(frame, data, 22, ""));
        assertEquals(4, frame.nextFrame);
        // Tag 7 with two bytes is stepped over: the offset moves from 25 to 29 and keyFrame stays
        // 3.
        assertEquals(29, FantasticJourney.parseFrameEntry(frame, data, 25, ""));
        assertEquals(3, frame.keyFrame);
    }
}
