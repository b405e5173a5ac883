import javax.microedition.lcdui.Image;

/**
 * Public fields keep Java defaults: image and path null, preload false.
 */
public class Entry {
	public byte keyFrame;
	public int duration;
	public int x;
	public byte nextFrame;
	public int y;
	public Image image;
	public String path;
	public boolean preload;
}
