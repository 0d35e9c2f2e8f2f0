import javax.microedition.lcdui.Graphics;

/**
 * A 3-pixel-wide scroll bar. pages is the number of positions and step how many of them the thumb
 * covers; for example height 80, step 4 and pages 10 give a 32-pixel thumb.
 */
public final class ScrollBar
{
    private int height = 0;
    private int step = 1;
    private int pages = 1;
    private int arrowX = 0;
    private int arrowY = 0;

    /**
     * mode is always 2, the only kind of bar the menu draws, so it is not kept.
     */
    public void configure(int mode, int height, int step, int pages)
    {
        this.height = height;
        this.step = step;
        this.pages = pages;
    }

    /**
     * Draws the track at (x, y) and the thumb at position, clamped to 0..pages-1. The point just
     * left of the thumb's middle is kept for getArrowX/Y.
     */
    public void paint(Graphics g, int x, int y, int position)
    {
        // At least 4 pixels and never taller than the track. For example, height 80, step 4 and
        // pages 10 give 80 * 4 / 10 = 32.
        int thumbHeight = Math.min(height, Math.max(4, height * step / pages));
        int clamped = Math.max(0, Math.min(position, pages - 1));
        // The thumb travels height - thumbHeight pixels. With pages 10, position 9 puts a 32-pixel
        // thumb at y + 48, ending at y + 80. The max keeps a single page from dividing by zero.
        int thumbY = y + clamped * (height - thumbHeight) / Math.max(1, pages - 1);

        // The clip is reset so any narrowing left by earlier drawing cannot cut off the bar.
        GfxUtil.resetClip(g);
        g.setColor(7287808);
        g.fillRect(x, y, 3, height);
        g.setColor(16777121);
        g.fillRect(x, thumbY, 3, thumbHeight);
        // The arrow point is 2 pixels left of the track, level with the thumb's middle.
        arrowX = x - 2;
        arrowY = thumbY + thumbHeight / 2;
    }

    public int getArrowX()
    {
        return arrowX;
    }

    public int getArrowY()
    {
        return arrowY;
    }
}
