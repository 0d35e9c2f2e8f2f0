import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Clip and image helpers for the 176x208 screen.
 */
public final class GfxUtil
{
    public static void resetClip(Graphics g)
    {
        // Restores the full 176x208 screen clip, undoing any narrowing left by setClip or
        // clipRect.
        g.setClip(0, 0, 176, 208);
    }

    public static void setClip(Graphics g, int x, int y, int width, int height)
    {
        g.setClip(x, y, width, height);
    }

    /**
     * Narrows the current clip to its intersection with the rectangle.
     */
    public static void clipRect(Graphics g, int x, int y, int width, int height)
    {
        g.clipRect(x, y, width, height);
    }

    /**
     * Draws the whole image with a Sprite transform (0 for none). A null image, such as one that
     * failed to load, draws nothing.
     */
    public static void drawImage(Graphics g, Image image, int transform, int x, int y, int anchor)
    {
        if (image != null)
        {
            // The whole image is the source region, so the transform applies to the full image and
            // the anchor refers to the transformed result.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
        }
    }
}
