import javax.microedition.lcdui.Image;

/**
 * Public fields keep Java defaults: image and text null, visible false.
 */
public class Entry {
	public byte kind;
	public int index;
	public int flags;
	public byte level;
	public int type;
	public Image image;
	public String text;
	public boolean visible;
}
