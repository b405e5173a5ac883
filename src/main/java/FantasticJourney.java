/*
 * A MIDlet that builds its menus, alerts and canvas screens from a packed integer table and, on
 * one canvas screen, plays a timed picture show loaded from a folder index, with optional looping
 * music. Navigation runs through goToScreen, which tears down the old screen in leaveScreen and
 * then builds the new one through createScreen and enterScreen. Commands and list picks arrive as
 * packed action codes, which onCommand decodes. A back stack and a per-screen memory of list
 * selections carry state between screens. Playback runs on its own thread in run, which loads
 * frames through loadFolder and parseIndex, draws each into a 101 by 80 offscreen image, and
 * returns to screen 2 when done or stopped.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The UI callbacks and the playback thread share screenId, stopped, frames, canvas and
 * screenImage; the thread only works while screenId is 6 and hands control back through
 * goToScreen.
 */
public class FantasticJourney
    extends MIDlet
    implements CommandListener, Runnable, PlayerListener
{

    /**
     * Name of the per-folder index that loadFolder reads and parseIndex decodes.
     */
    static final String INDEX_FILE        = "index.dat";
    /**
     * Record store holding the settings flags in record 1.
     */
    static final String RMS_NAME   = "FantasticJourney";
    /**
     * Id of the screen on display; it is -1 before the first screen and between leaveScreen and
     * the assignment in goToScreen.
     */
    public int screenId;
    /**
     * The list built by the last list row in createScreen; list item rows append to it, and
     * leaveScreen clears it.
     */
    private List            list;
    private Canvas          canvas;
    private String[]         titles;
    private Image[]      icons;
    /**
     * Parallel to list: the action code for each appended row, looked up by selected index in
     * commandAction.
     */
    private Vector  listIds;
    /**
     * Entries packed as selection | screen << 8, at most one per screen, kept by saveSelection.
     */
    private Vector  savedSelections;
    /**
     * Screens to return to: pushed when an action opens a screen, popped on back, and reset to
     * hold only screen 2 when screen 2 is entered.
     */
    private Vector  backStack;
    /**
     * First word of the table row that created the current list or canvas; bits 0-3 give its kind
     * and bits 4-7 its list type, which leaveScreen checks before saving a selection.
     */
    private int currentFlags;
    private int currentItem;
    // Screen description: pairs of words; the low nibble of the first word is the
    // element kind, the low ten bits of the second word the screen it belongs to.
    private int[] screenTable =
    {
        32790, 0, 131190, 1, 3090, 2, 33107, 2, 33570931, 2050, 100712739, 1026, 134217747, 2050,
        167821635, 2, 4658, 3, 16793651, 3, -16777067, 3, -16776843, 3, 49152080, 4, 81920032, 1029, 0, 4102
    };
    /**
     * Persisted settings: index 0 switches the backlight, index 1 enables music during playback.
     */
    private boolean[] flags;
    /**
     * Route paths, chosen in run by the saved selection of screen 2.
     */
    private Vector levels;
    private Vector pending;
    private String[] extraStrings;
    private String prefix;
    private String suffix;
    Player player;
    /**
     * Shared read buffer for loadImage; each file image is read into it whole before decoding.
     */
    private byte[] buffer = new byte[8000];
    private Image thumbnail = Image.createImage(101, 80);
    /**
     * Entries parsed from the current folder index, in play order.
     */
    private Vector  frames;
    private int             loadedCount;
    /**
     * The entry drawFrame renders; run sets it before each draw.
     */
    private Entry currentFrame;
    private String          folder;
    /**
     * Set by keyPressed and polled by run and the draw methods to end playback.
     */
    private boolean         stopped;
    /**
     * progress and progressTotal feed the bar in drawProgress; progressTotal must be non-zero
     * whenever the bar is drawn.
     */
    private int             progress;
    private int             progressTotal;
    private int counter;
    private int spare;
    /**
     * Last background image named in the folder index; drawn under every frame, or white when
     * null.
     */
    private Image background;
    /**
     * Offscreen 101 by 80 image that paint copies to the canvas on screen 6.
     */
    private Image screenImage;
    /**
     * Language file contents after the two-byte length header; static so the static getString can
     * read it.
     */
    private static byte[] langData;
    /**
     * Falls back from the device locale to English; if neither language file loads, the MIDlet is
     * destroyed because getString would have no table. Icons 0.png and 1.png that fail to load
     * stay null.
     */
    public FantasticJourney()
    {
        loadLanguage(System.getProperty("microedition.locale"));
        if (langData == null)
        {
            loadLanguage("en");
            if (langData == null)
            {
                destroyApp(true);
            }
        }
        screenId = -1;
        backStack = new Vector();
        savedSelections = new Vector();
        titles = new String[2];
        icons = new Image[2];
        for (int i = 0; i < 2; i++)
        {
            try
            {
                icons[i] = Image.createImage(i + ".png");
            }
            catch (Exception e)
            {
            }
        }
        prefix = "";
        suffix = "";
    }
    protected void startApp()
    {
        // Reads two flags from record 1; on a first run with no store both default to true.
        flags = readFlags(1, 2);
        if (flags[0])
        {
            Light.setLightOn();
        }
        else
        {
            Light.setLightOff();
        }
        // Each start rebuilds the route list with three jar-resource routes, so selection 0, 1 or
        // 2 on screen 2 plays r1, r2 or r3.
        levels = new Vector();
        if (levels.size() == 0)
        {
            levels.addElement("r1");
            levels.addElement("r2");
            levels.addElement("r3");
        }
        // Screen 4 is the entry screen; with screenId still -1 and currentFlags 0, leaveScreen has
        // nothing to tear down.
        goToScreen(4);
    }
    protected void pauseApp()
    {
    }
    protected void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }
    public void playerUpdate(Player player, String event, Object data)
    {
    }
    public void commandAction(Command command, Displayable displayable)
    {
        // Selecting a list row dispatches the action stored for it in listIds; the 0x3FFF mask
        // keeps the screen number together with the 0x400 and 0x800 flag bits.
        if (command == List.SELECT_COMMAND)
        {
            onCommand(((Integer)listIds.elementAt(list.getSelectedIndex())).intValue() & 0x3FFF, false);
        }
        else
        {
            // The action code is packed into the command priority
            onCommand(((command.getPriority() & 0x7F) | ((command.getPriority() & 0xFFFFFC0) << 3)) & 0x3FFF,
                      command.getCommandType() == Command.BACK);
        }
    }
    /**
     * Linear search over savedSelections by the screen held in bits 8 and up; returns -1 when the
     * screen has no entry.
     */
    private int findSavedIndex(int screen)
    {
        for (int i = 0; i < savedSelections.size(); i ++)
        {
            if (((Integer)savedSelections.elementAt(i)).intValue() >>> 8 == screen)
            {
                return i;
            }
        }
        return -1;
    }
    private void saveSelection(int screen, int value)
    {
        // Example: screen 2 with index 1 packs to 0x201 = 513; a later save for screen 2 replaces
        // that entry rather than adding a second one.
        int entry = value | screen << 8;
        int index = findSavedIndex(screen);
        if (index == -1)
        {
            savedSelections.addElement(new Integer(entry));
        }
        else
        {
            savedSelections.setElementAt(new Integer(entry), index);
        }
    }
    /**
     * A screen never saved reads as 0, the first row.
     */
    private int getSavedSelection(int screen)
    {
        int index = findSavedIndex(screen);
        if (index == -1)
        {
            return 0;
        }
        else
        {
            return ((Integer)savedSelections.elementAt(index)).intValue() & 0xFF;
        }
    }
    private void pushBack(int screen)
    {
        backStack.addElement(new Integer(screen));
    }
    /**
     * Precondition: the back stack is non-empty, since lastElement throws on an empty Vector.
     */
    private int popBack()
    {
        int i = ((Integer)backStack.lastElement()).intValue();
        backStack.removeElement(backStack.lastElement());
        return i;
    }
    /**
     * Order matters: leaveScreen reads the old screenId, list and currentFlags to save state and
     * then clears them, and only afterwards does enterScreen build the new screen.
     */
    private void goToScreen(int screen)
    {
        leaveScreen();
        screenId = screen;
        enterScreen();
    }
    /**
     * Scans every table pair whose second word names this screen, in table order, so a screen is
     * built from its screen row followed by its items and commands. Fields come from the first
     * word by shifts: kind in bits 0-3, a string index in bits 4-13 or 8-17, a target or second
     * string in bits 14-23, and a small value in the top byte.
     */
    private Displayable createScreen(int screen)
    {
        int i;
        int word;
        Displayable displayable = null;
        for (i = 0; i < screenTable.length; i += 2)
        {
            word = screenTable[i];
            int screenWord = screenTable[i + 1];
            if (screen == (screenWord & 0x3FF))
            {
                switch (word & 0xF)
                {
                case 0:
                    // Canvas screen: the value passed to it combines the flag bits 10-13 of the
                    // second word with bits 4-13 of the first.
                    displayable = new GameCanvas(this, word >>> 14,
                                            (screenWord &
                                             0x3C00) |
                                            ((word >> 4) &
                                             0x3FF));
                    displayable.setCommandListener(this);
                    currentFlags = word;
                    currentItem = screenWord;
                    break;
                // A top byte of 0xFF means no icon, any other value indexes icons. Items are only
                // added when a list row for the same screen came earlier in the scan.
                case 5:
                    Image image = null;
                    if (word >>> 24 != 0xFF)
                    {
                        image = icons[word >>> 24];
                    }
                    if (list != null)
                    {
                        list.append(getString((word >> 4) & 0x3FF), image);
                        // The stored action code takes its target from bits 14-23 and its 0x400 or
                        // 0x800 flag from the second word, so choosing the row either opens or
                        // overlays that screen.
                        listIds.addElement(new Integer(((word >> 14) & 0x3FF) |
                                                                (screenWord & 0x3C00)));
                    }
                    break;
                case 2:
                    int listType;
                    // Bits 4-7 select the list type; type 1 lists have their selection remembered
                    // across visits.
                    switch ((word >> 4) & 0xF)
                    {
                    case 1:
                        listType = List.IMPLICIT;
                        break;
                    case 2:
                        listType = List.EXCLUSIVE;
                        break;
                    case 3:
                        listType = List.MULTIPLE;
                        break;
                    default:
                        listType = 0;
                    }
                    list = new List(getString((word >> 8) & 0x3FF), listType);
                    listIds = new Vector();
                    displayable = list;
                    displayable.setCommandListener(this);
                    currentFlags = word;
                    currentItem = screenWord;
                    break;
                case 6:
                    Alert alert = new Alert(getString((word >> 4) & 0x3FF));
                    if (screen == 0)
                    {
                        alert.setString(getString((word >> 14) & 0x3FF) + "\nV " + "1.1 LG 91");
                    }
                    else
                    {
                        alert.setString(getString((word >> 14) & 0x3FF));
                    }
                    // The top byte counts 50 ms steps: 40 gives 2000 ms, and 0 keeps the alert up
                    // until dismissed.
                    word = (word >>> 24) * 50;
                    alert.setTimeout(word == 0 ? Alert.FOREVER : word);
                    displayable = alert;
                    break;
                case 3:
                    // Bit 24 picks BACK or SCREEN type, and the priority carries the action code
                    // packed so that commandAction can recover it. A command row needs a screen
                    // row before it in the table, since it is added to the displayable built so
                    // far.
                    Command command = new Command(getString((word >> 4) & 0x3FF), (word >> 24 & 1) == 1 ? Command.BACK : Command.SCREEN,
                            (word >>> 25 << 13) | (screenWord & 0x3C00) | ((word >> 14) & 0x3FF & 0x7F)
                            | (((word >>> 25 << 13) | (screenWord & 0x3C00) | ((word >> 14) & 0x3FF & 0xFFFFFC0)) >> 3));
                    displayable.addCommand(command);
                    break;
                }
            }
        }
        // Restores the remembered row of an implicit list, clamped to the last row; an empty list
        // gives -1 and is left alone.
        if (displayable instanceof List && ((currentFlags >> 4) & 0xF) == 1)
        {
            i = getSavedSelection(screen);
            if (i >= list.size())
            {
                i = list.size() - 1;
            }
            if (i >= 0 && i < list.size())
            {
                list.setSelectedIndex(i, true);
            }
        }
        return displayable;
    }
    private void showScreen(int screen)
    {
        // Shows a screen without leaveScreen, so screenId, the back stack and saved state stay
        // those of the current screen; onCommand uses it for 0x800 overlay actions.
        Display.getDisplay(this).setCurrent(createScreen(screen));
    }
    /**
     * Paths starting with r or f give a one-entry route holding the whole path; any other first
     * letter gives an empty route, so run plays nothing and returns to screen 2. An empty path
     * throws at charAt.
     */
    private Route openRoute(String path)
    {
        Route route = new Route();
        switch (path.charAt(0))
        {
        default:
            break;
        case 'r':
        case 'f':
            route.folder = path.substring(1);
            route.entries.addElement(path);
            break;
        }
        return route;
    }
    /**
     * Returns the index-th field of a record split on character 23: for a, separator, b, index 1
     * gives b and index 2 gives null, and a record without separators is its own field 0.
     */
    private String getField(String record, int index)
    {
        String result = record;
        int i = 0;
        do
        {
            i = result.indexOf(23);
            if (i == -1)
            {
                if (index > 0)
                {
                    result = null;
                }
                break;
            }
            if (index == 0)
            {
                result = result.substring(0, i);
                break;
            }
            index--;
            result = result.substring(i + 1);
        }
        while (true);
        return result;
    }
    private void enterScreen()
    {
        // The screen is built first so list and canvas are set before the per-screen setup below
        // uses them.
        Displayable displayable = createScreen(screenId);
        switch (screenId)
        {
        default:
            break;
        case 6:
            // Screen 6 gets a fresh offscreen image and a playback thread; run checks that
            // screenId is still 6 before doing anything.
            createScreenImage();
            canvas = (Canvas)displayable;
            (new Thread(this)).start();
            break;
        case 3:
            // Screen 3 is a multiple-choice list mirroring the persisted flags.
            list.setSelectedFlags(flags);
            break;
        case 2:
            // Entering screen 2 resets the back stack to hold only screen 2, so back from a deeper
            // screen lands here.
            backStack = new Vector();
            pushBack(2);
            titles[0] = "";
            // Each added row carries action code 2, which onCommand turns into a switch to screen
            // 6; when this list is implicit, leaveScreen saves the chosen index, and run uses it
            // to pick the route from levels.
            list.append(getString(29), null);
            listIds.addElement(new Integer(2));
            list.append(getString(25), null);
            listIds.addElement(new Integer(2));
            list.append(getString(27), null);
            listIds.addElement(new Integer(2));
            try
            {
                // The saved index may lie past the end of the list, so the exception is swallowed
                // and the default selection kept.
                list.setSelectedIndex(getSavedSelection(screenId), true);
            }
            catch (Exception e)
            {
            }
        }
        if (displayable != null)
        {
            Display.getDisplay(this).setCurrent(displayable);
        }
    }
    private void leaveScreen()
    {
        switch (screenId)
        {
        default:
            break;
        case 5:
            // Leaving screen 5 drops both icon images; paint draws them on screens 4 and 5.
            icons[0] = null;
            icons[1] = null;
            break;
        case 3:
            // Reads the checked states back, persists them to record 1 and applies the backlight
            // setting at once.
            list.getSelectedFlags(flags);
            writeFlags(flags, 1);
            if (flags[0])
            {
                Light.setLightOn();
            }
            else
            {
                Light.setLightOff();
            }
            break;
        case 6:
            // Leaving screen 6 drops the offscreen image and canvas; when run finishes it calls
            // goToScreen from its own thread, so this then runs on that thread.
            releaseBuffers();
            break;
        }
        switch (currentFlags & 0xF)
        {
        case 2:
            // Only implicit lists remember their selection; onCommand clears bits 4-7 before a
            // back move so this save is skipped and its stored zero stays.
            if (((currentFlags >> 4) & 0xF) == 1)
            {
                saveSelection(screenId, list.getSelectedIndex());
            }
            list = null;
            listIds = null;
            break;
        }
        screenId = -1;
        currentItem = 0;
        currentFlags = 0;
    }
    public void onCommand(int command, boolean isBack)
    {
        // Bit 0x400 remembers the current screen and switches to the target in the low ten bits;
        // for example 0x405 opens screen 5, and back then returns here.
        if ((command & 0x400) != 0)
        {
            pushBack(screenId);
            goToScreen(command & 0x3FF);
            return;
        }
        // Bit 0x800 displays the target without leaving the current screen.
        if ((command & 0x800) != 0)
        {
            showScreen(command & 0x3FF);
            return;
        }
        switch (command & 0x3FF)
        {
        case 2:
            goToScreen(6);
            break;
        case 3:
            destroyApp(true);
            break;
        default:
            // A back request or action 1 forgets the row chosen here and returns to the screen on
            // top of the back stack.
            if (isBack || command == 1)
            {
                saveSelection(screenId, 0);
                // Clearing the list type bits stops leaveScreen from saving the current index over
                // the zero just stored.
                currentFlags = currentFlags & ~0xF0;
                goToScreen(popBack());
            }
            break;
        }
    }
    private Image loadImage(String path) throws Exception
    {
        InputStream stream = null;
        int i = 0;
        int j = 0;
        // Resource paths load from the jar with the nine-character prefix removed.
        if (path.indexOf("resource:") != -1)
        {
            return Image.createImage(path.substring(9));
        }
        try
        {
            // Other paths are read in 256-byte chunks into the shared buffer; a read error ends
            // the loop and the bytes read so far are decoded.
            stream = FileStream.open(path);
            while ((j = stream.read(buffer, i, 256)) > 0)
            {
                i += j;
            }
        }
        catch (Exception e)
        {
        }
        if (stream != null)
        {
            stream.close();
        }
        return Image.createImage(buffer, 0, i);
    }
    private void createScreenImage()
    {
        screenImage = Image.createImage(101, 80);
    }
    private void releaseBuffers()
    {
        screenImage = null;
        canvas = null;
    }
    /**
     * Renders either the stop message or a loading message with a progress bar into the offscreen
     * image; the caller repaints.
     */
    private void drawProgress()
    {
        Graphics g = screenImage.getGraphics();
        int y = 25;
        if (stopped)
        {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 101, 80);
            g.setColor(0);
            g.drawString(getString(0), 50, 33,
                         Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            String message = getString(10);
            g.setColor(0);
            Font font = g.getFont();
            // Text at least 101 pixels wide is wrapped; shorter text sits on one line at y = 25.
            if (font.stringWidth(message) >= 101)
            {
                // Wrap the message into up to six lines, breaking after punctuation
                String[] lines = new String[6];
                int start = 0;
                int end = 0;
                int i = 0;
                while (i <= 5)
                {
                    // Once the line reaches 97 pixels, scan back from end to no less than five
                    // characters past start for a break character and end the line just after it;
                    // with none found, the line ends where the width was reached.
                    if (font.stringWidth(message.substring(start, end)) >= 97)
                    {
                        int j = end;
                        scan:
                        for (; j >= start + 5; j--)
                        {
                            switch (message.charAt(j))
                            {
                            case ' ':
                            case ',':
                            case '-':
                            case '.':
                            case ':':
                            case ';':
                            case '_':
                                end = j + 1;
                                break scan;
                            }
                        }
                        lines[i] = message.substring(start, end);
                        i++;
                        start = end;
                    }
                    else
                    {
                        // The line grows one character at a time; reaching the end of the message
                        // closes the last line.
                        end++;
                        if (end >= message.length())
                        {
                            lines[i] = message.substring(start, end);
                            i++;
                            break;
                        }
                    }
                }
                // Lines are 12 pixels tall and the block starts at half its height plus 7: three
                // lines start at 18 + 7 = 25 and are drawn at 25, 37 and 49.
                y = i * 12 / 2;
                y += 7;
                for (int j = 0; j < i; j++)
                {
                    g.drawString(lines[j], 50, y,
                                 Graphics.HCENTER | Graphics.TOP);
                    y += 12;
                }
            }
            else
            {
                g.drawString(message, 50, y,
                             Graphics.HCENTER | Graphics.TOP);
                y += 12;
            }
            // The bar goes 2 pixels below the text: at 39 after a single line or 63 after three
            // wrapped lines.
            y += 2;
            g.drawRect(10, y, 81, 8);
            // Fill width scales progress to the 81-pixel bar: progress 3 of 6 fills 40 pixels.
            g.fillRect(10, y, progress * 81 / progressTotal, 8);
        }
    }
    /**
     * Composes one frame: background or white, then the stop message, the frame's own image, or
     * the image of the frame it names as key frame; a frame with neither draws only the
     * background.
     */
    private void drawFrame()
    {
        Graphics g = screenImage.getGraphics();
        g.setColor(0xFFFFFF);
        if (background != null)
        {
            g.drawImage(background, 0, 0,
                        Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.fillRect(0, 0, 101, 80);
        }
        if (stopped)
        {
            g.setColor(0);
            g.drawString(getString(0), 50, 33,
                         Graphics.HCENTER | Graphics.TOP);
        }
        else if (currentFrame.path != null)
        {
            try
            {
                // A cached image is drawn as is; frames with preload set are loaded once and kept,
                // others are loaded on each draw and dropped.
                if (currentFrame.image  == null)
                {
                    if (currentFrame.preload)
                    {
                        currentFrame.image = loadImage(currentFrame.path);
                        g.drawImage(currentFrame.image, currentFrame.x,
                                    currentFrame.y,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {
                        Image image = loadImage(currentFrame.path);
                        g.drawImage(image, currentFrame.x,
                                    currentFrame.y,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                }
                else
                {
                    g.drawImage(currentFrame.image, currentFrame.x,
                                currentFrame.y,
                                Graphics.TOP | Graphics.LEFT);
                }
            }
            catch (Exception e)
            {
            }
        }
        else if (currentFrame.keyFrame > 0)
        {
            // keyFrame counts from 1, so 3 reuses the image of the frame at index 2; that image is
            // loaded again on each draw unless it is cached.
            Entry keyFrame = (Entry)frames.elementAt(currentFrame.
                    keyFrame - 1);
            try
            {
                if (keyFrame.image  == null)
                {
                    Image image = loadImage(keyFrame.path);
                    g.drawImage(image, keyFrame.x,
                                keyFrame.y,
                                Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.drawImage(keyFrame.image , keyFrame.x,
                                keyFrame.y,
                                Graphics.TOP | Graphics.LEFT);
                }
            }
            catch (Exception e)
            {
            }
        }
    }
    /**
     * Second loading stage: counts preload frames to size the bar, starts a clean offscreen image,
     * then loads each preload image while the bar advances. A failed load leaves image null, and
     * drawFrame then loads it at draw time. progressTotal stays zero only when no frame preloads,
     * and then drawProgress is never called here.
     */
    void finishLoading()
    {
        int j;
        progressTotal = 0;
        for (j = 0; j < frames.size(); j++)
        {
            if (((Entry)frames.elementAt(j)).preload)
            {
                progressTotal += 1;
            }
        }
        progress = 0;
        screenImage = Image.createImage(101, 80);
        for (j = 0; j < frames.size(); j++)
        {
            Entry frame = (Entry)frames.elementAt(j);
            if (frame.preload)
            {
                progress++;
                try
                {
                    frame.image = loadImage(frame.path);
                }
                catch (Exception e)
                {
                }
                drawProgress();
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
    }
    /**
     * Sets a bar of 0 of 1 and clears frames before parsing; parseIndex fills frames and calls
     * finishLoading, after which the offscreen image is cleared to white for the first frame.
     */
    private void loadFolder(String folder) throws Exception
    {
        this.folder = folder;
        InputStream stream;
        progress = 0;
        progressTotal = 1;
        drawProgress();
        canvas.repaint();
        frames = new Vector();
        // First pass only measures the index size
        stream = FileStream.open(folder + INDEX_FILE);
        byte[] tempRecord = new byte[1];
        int count = 0;
        while (stream.read(tempRecord, 0, 1) > 0)
        {
            count++;
        }
        stream.close();
        // The second pass reads exactly the counted bytes, so both opens must see the same file.
        stream = FileStream.open(folder + INDEX_FILE);
        tempRecord = new byte[count];
        new DataInputStream(stream).readFully(tempRecord);
        stream.close();
        parseIndex(tempRecord, folder);
        Graphics g = screenImage.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 101, 80);
    }
    public void onTick()
    {
    }
    /**
     * Playback thread for screen 6: for each route entry it loads the folder, optionally starts
     * music, and plays frames until the list ends or a key sets stopped, then stops the music and
     * returns to screen 2.
     */
    public void run()
    {
        if (screenId == 6)
        {
            Route route = openRoute((String)levels.
                                                 elementAt(getSavedSelection(
                                                         2)));
            String    folder;
            background = null;
            stopped = false;
            for (int routeIndex = 0;
                    routeIndex < route.entries.size();
                    routeIndex++)
            {
                try
                {
                    String path = (String)route.entries.elementAt(routeIndex);
                    if (path.charAt(0) == 'r')
                    {
                        // Example: r1 becomes resource:1, loaded as folder resource:1/ so frame
                        // and music paths resolve inside it; a bare file: stays without a slash.
                        folder = "resource:" + path.substring(1);
                    }
                    else
                    {
                        folder = "file:" + path.substring(1);
                    }
                    if (folder.length() > 5)
                    {
                        loadFolder(folder + "/");
                        folder += "/";
                    }
                    else
                    {
                        loadFolder(folder);
                    }
                }
                catch (Exception e)
                {
                    // A folder that fails to load ends the route; the music cleanup below still
                    // runs.
                    break;
                }
                int frameIndex = 0;
                if (flags[1])
                {
                    try
                    {
                        player = null;
                        // Music plays from 1.mmf in the folder when flags[1] is set, looping 10000
                        // times; any failure leaves playback silent.
                        player = Manager.createPlayer(folder + "1.mmf");
                        player.setLoopCount(10 * 1000);
                        player.start();
                        player.addPlayerListener(this);
                    }
                    catch (Exception e)
                    {
                    }
                }
                while (frames != null)
                {
                    // The backlight is switched on again before each frame, keeping it lit through
                    // a long show.
                    if (flags[0])
                    {
                        Light.setLightOn();
                    }
                    if (frameIndex >= frames.size())
                    {
                        break;
                    }
                    if (stopped)
                    {
                        try
                        {
                            if (player != null)
                            {
                                player.stop();
                                player.close();
                                player = null;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        goToScreen(2);
                        return;
                    }
                    currentFrame = (Entry)frames.elementAt(
                                       frameIndex);
                    // Waits until the canvas is visible before drawing.
                    while (!canvas.isShown())
                    { }
                    long before = System.currentTimeMillis();
                    drawFrame();
                    canvas.repaint();
                    canvas.serviceRepaints();
                    // Draw time counts against the frame's duration, and the rest is slept in 50
                    // ms steps so a stop is noticed within one step: 300 ms with a 70 ms draw
                    // leaves 230 ms, slept as five steps.
                    long duration = currentFrame.duration;
                    duration -= System.currentTimeMillis() - before;
                    while (duration > 0 && !stopped)
                    {
                        try
                        {
                            Thread.sleep(50);
                        }
                        catch (Exception e)
                        {
                        }
                        duration -= 50;
                    }
                    // nextFrame jumps to that frame, counted from 1, so a jump backwards repeats
                    // frames; 0 moves to the next frame.
                    if (currentFrame.nextFrame != 0)
                    {
                        frameIndex = currentFrame.nextFrame - 1;
                    }
                    else
                    {
                        frameIndex++;
                    }
                }
            }
            try
            {
                if (player != null)
                {
                    player.stop();
                    player.close();
                    player = null;
                }
            }
            catch (Exception e)
            {
            }
            goToScreen(2);
        }
    }
    public void keyReleased(int keyCode)
    {
    }
    /**
     * On screen 6 either of the two key codes requests a stop; run notices it between sleep steps
     * or before the next frame.
     */
    public void keyPressed(int keyCode)
    {
        switch (screenId)
        {
        case 6:
            switch (keyCode)
            {
            case -12:
            case -4:
                stopped = true;
                break;
            }
            break;
        default:
            return;
        }
    }
    /**
     * Screens 4 and 5 show an icon image, screen 6 the offscreen image built by the playback
     * thread.
     */
    public void paint(Graphics g)
    {
        switch (screenId)
        {
        case 5:
            g.drawImage(icons[0], 0, 0, Graphics.LEFT | Graphics.TOP);
            break;
        case 4:
            g.drawImage(icons[1], 0, 0, Graphics.LEFT | Graphics.TOP);
            break;
        case 6:
            g.drawImage(screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }
    /**
     * Record bytes are inverted: 0 means true, so stored bytes 0 and 1 read as true and false. A
     * missing store or record, or a record shorter than count, makes all flags true.
     */
    private boolean[] readFlags(int recordId, int count)
    {
        boolean[] flags = new boolean[count];
        try
        {
            RecordStore store = RecordStore.openRecordStore(RMS_NAME, false);
            byte[] tempRecord = store.getRecord(recordId);
            for (int i = 0; i < count; i++)
            {
                if (tempRecord[i] == 0)
                {
                    flags[i] = true;
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            for (int i = 0; i < count; i++)
            {
                flags[i] = true;
            }
        }
        return flags;
    }
    /**
     * Stores true as 0 to match readFlags. Record ids start at 1, so one-byte filler records are
     * added until recordId exists, and then it is overwritten. Failures are ignored.
     */
    private void writeFlags(boolean[] flags, int recordId)
    {
        byte[] tempRecord = new byte[flags.length];
        for (int i = 0; i < flags.length; i++)
        {
            tempRecord[i] = flags[i] ? (byte)0 : (byte)1;
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore(RMS_NAME, true);
            while (store.getNumRecords() < recordId)
            {
                store.addRecord(tempRecord, 0, 1);
            }
            store.setRecord(recordId, tempRecord, 0, tempRecord.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }
    /**
     * The file lang.lng begins with a little-endian 16-bit length that includes those two bytes:
     * header bytes 0x34 and 0x12 give 0x1234 = 4660, so 4658 data bytes follow. langData is
     * replaced only when a single read returns all of them; a missing file leaves it unchanged.
     */
    private void loadLanguage(String lang)
    {
        try
        {
            InputStream stream = getClass().getResourceAsStream(lang + ".lng");
            byte[] header = new byte[2];
            stream.read(header, 0, 2);
            int len = (((header[1] + 256) % 256) << 8 | ((header[0] + 256) % 256)) -
                      2;
            byte[] data = new byte[len];
            if (stream.read(data) == len)
            {
                langData = data;
            }
            stream.close();
        }
        catch (Exception e)
        {
        }
    }
    /**
     * String i has little-endian start and end offsets at bytes 2i + 3 and 2i + 5 of langData, so
     * each string ends where the next starts; for i = 0 they come from bytes 3-4 and 5-6. The
     * bytes are then decoded by the encoding in langData[0], and an unknown encoding gives null.
     */
    private static String getString(int index)
    {
        index++;
        index *= 2;
        int end = ((langData[index + 4] + 256) % 256) << 8 | ((langData[index + 3] + 256) % 256);
        int start = ((langData[index + 2] + 256) % 256) << 8 | ((langData[index + 1] + 256) % 256);
        byte[] stringBytes = new byte[end - start];
        System.arraycopy(langData, start, stringBytes, 0, stringBytes.length);
        // The first byte selects the string encoding of the language file
        switch (langData[0])
        {
        case 1:
            // Encoding 1: byte pairs form 16-bit little-endian characters; an odd trailing byte is
            // dropped.
            StringBuffer buffer = new StringBuffer(stringBytes.length / 2);
            for (int i = 0; i < stringBytes.length - 1; i += 2)
            {
                buffer.append(
                    (char)(((stringBytes[i + 1] + 256) % 256) << 8 |
                           ((stringBytes[i] + 256) % 256)));
            }
            return buffer.toString();
        case 0:
            // Encoding 0 uses the platform default charset.
            return new String(stringBytes, 0, stringBytes.length);
        case 2:
            // Encoding 2 prepends a big-endian length so DataInputStream.readUTF decodes the bytes
            // as modified UTF-8; a decode error gives null.
            byte[] utfBuffer = new byte[stringBytes.length + 2];
            utfBuffer[0] = (byte)(stringBytes.length >>> 8);
            utfBuffer[1] = (byte)stringBytes.length;
            System.arraycopy(stringBytes, 0, utfBuffer, 2, stringBytes.length);
            try
            {
                return new DataInputStream(new ByteArrayInputStream(
                                                  utfBuffer)).readUTF();
            }
            catch (Exception e)
            {
            }
        }
        return null;
    }
    /**
     * Reads one tagged definition at pos into frame and returns the position after it. Each record
     * is a tag byte, a length byte and that many bytes; the known tags read a fixed layout within
     * them.
     */
    static int parseFrameEntry(Entry frame, byte[] data, int pos, String folder)
    {
        int len;
        switch (data[pos])
        {
        case 11:
            pos++;
            // For tags 11 and 13 the length covers a flag byte plus the name, so a length of 6
            // means a 5-byte name.
            len = data[pos] - 1;
            pos++;
            if (data[pos] != 0)
            {
            }
            pos++;
            pos += len;
            break;
        case 13:
            pos++;
            len = data[pos] - 1;
            pos++;
            if (data[pos] != 0)
            {
                frame.preload = true;
            }
            else
            {
                frame.preload = false;
            }
            pos++;
            String shortName = new String(data, pos, len);
            // A ../ prefix leaves the folder and resolves from the root of the same scheme:
            // ../a.png under file:x/ becomes file:a.png.
            if (shortName.startsWith("../"))
            {
                if (folder.startsWith("file:"))
                {
                    frame.path = "file:";
                }
                else
                {
                    frame.path = "resource:";
                }
                frame.path += shortName.substring(3);
            }
            else
            {
                frame.path = folder + shortName;
            }
            pos += len;
            break;
        case 14:
            pos++;
            pos++;
            // One byte after the skipped length: the 1-based index of the frame whose image this
            // frame reuses.
            frame.keyFrame = data[pos];
            pos++;
            break;
        case 2:
            pos++;
            pos++;
            // The 1-based frame to jump to after this one; 0 means continue in order.
            frame.nextFrame = data[pos];
            pos++;
            break;
        default:
            // Past the tag byte, the length byte and the bytes it counts are skipped: a length of
            // 3 advances pos by 5 in all.
            pos++;
            // Unknown tags are skipped by their length byte and the bytes it counts.
            pos += data[pos] + 1;
        }
        return pos;
    }
    /**
     * Index layout: a background count, each background as one skipped byte, a length byte and a
     * name, then a frame count and, per frame, a definition count, a 4-byte big-endian duration in
     * ms, x and y bytes, and the definition records. Every named background is loaded, and the
     * last one stays as background.
     */
    private void parseIndex(byte[] data, String folder) throws Exception
    {
        int frameCount;
        String path;
        int pos = 1;
        int i = 0, backgroundCount = (data[0] + 256) % 256;
        while (backgroundCount-- > 0)
        {
            pos++;
            int pathLength = data[pos];
            pos++;
            String shortName = new String(data, pos, pathLength);
            if (shortName.startsWith("../"))
            {
                if (folder.startsWith("file:"))
                {
                    path = "file:";
                }
                else
                {
                    path = "resource:";
                }
                path += shortName.substring(3);
            }
            else
            {
                path = folder + shortName;
            }
            background = loadImage(path);
            pos += pathLength;
        }
        loadedCount++;
        // progressTotal is one more than the frame count, so the bar stops short of full while
        // parsing: with 4 frames the last step shows 3 of 5.
        frameCount = (data[pos] + 256) % 256;
        pos++;
        progressTotal = frameCount + 1;
        for (i = 0; i < frameCount; i++)
        {
            Entry frame = new Entry();
            int frameDefCount = data[pos];
            pos++;
            // Big-endian: bytes 0, 0, 1 and 244 give 500 ms.
            frame.duration =
                (((data[pos] + 256) % 256) << 24) |
                (((data[pos + 1] + 256) % 256) << 16) |
                (((data[pos + 2] + 256) % 256) << 8) |
                (((data[pos + 3] + 256) % 256));
            pos += 4;
            frame.x = (data[pos] + 256) % 256;
            pos++;
            frame.y = (data[pos] + 256) % 256;
            pos++;
            for (int j = 0; j < frameDefCount; j++)
            {
                pos = parseFrameEntry(frame, data, pos, folder);
            }
            frames.addElement(frame);
            progress = i;
            drawProgress();
            canvas.repaint();
        }
        // Preload images are fetched only after every frame is parsed.
        finishLoading();
    }
    /**
     * One playable route: run walks entries in order, each a path whose first letter picks jar
     * resource or file storage.
     */
    class Route
    {
        public String folder;
        public Vector           entries = new Vector();
    }
}
