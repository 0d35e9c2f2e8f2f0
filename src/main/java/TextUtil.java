import javax.microedition.lcdui.Graphics;

/**
 * Text and translucent fill helpers. Everything uses GameState.font, which must be set before
 * this class is first touched, because fontHeight is read from it once.
 */
public final class TextUtil
{
    public static int fontHeight = GameState.font.getHeight();
    /**
     * Scratch row shared by every fill. It grows to the widest fill seen and is never shrunk.
     */
    private static int[] row = new int[176];

    public static int stringWidth(String s)
    {
        return GameState.font.stringWidth(s);
    }

    /**
     * Fills the rectangle with an ARGB colour, so an alpha below 0xff lets the picture behind show
     * through. One row of pixels is built and drawn once per line. The rectangle is cut to the clip
     * here, because MicroEmulator's drawRGB ignores the clip and throws for pixels off the screen.
     */
    public static void fillShaded(Graphics g, int x, int y, int w, int h, int argb)
    {
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        // When the rectangle lies outside the clip, width or bottom - top comes out zero or
        // negative, and nothing is drawn.
        int width = Math.min(x + w, g.getClipX() + g.getClipWidth()) - left;
        int bottom = Math.min(y + h, g.getClipY() + g.getClipHeight());

        if (row.length < width)
        {
            row = new int[width];
        }

        for (int i = 0; i < width; i++)
        {
            row[i] = argb;
        }

        // width > 0 keeps a negative width from reaching drawRGB.
        for (int j = top; j < bottom && width > 0; j++)
        {
            // The scan length equals width, so the one row serves every line, and the last
            // argument makes the alpha blend.
            g.drawRGB(row, 0, width, left, j, width, 1, true);
        }
    }

    /**
     * Draws text inside the box (x, y, w, h). anchor is 3 (centred on both axes), 17 (top
     * centre), 36 (bottom left) or 40 (bottom right). A non-zero effect first draws the text in
     * outlineColour one pixel off in all eight directions, which outlines the letters. The clip is
     * left alone.
     */
    public static void drawText(Graphics g, String text, int colour, int outlineColour, int x, int y, int w, int h, int effect, int anchor)
    {
        int textX = x;
        int textY = y;
        int textAnchor = anchor;

        switch (anchor)
        {
            case 3:
                textX = x + w / 2;
                // Vertical centring is worked out from fontHeight and then drawn as top centre.
                // For example, h 30 with a 12-pixel font starts the text 9 pixels down.
                textY = y + (h - fontHeight) / 2;
                textAnchor = 17;
                break;

            case 17:
                textX = x + w / 2;
                break;

            case 36:
                textY = y + h;
                break;

            case 40:
                textX = x + w;
                textY = y + h;
                break;

            // Any other anchor is passed through with the point left at (x, y).
            default:
                break;
        }

        g.setFont(GameState.font);

        if (effect != 0)
        {
            g.setColor(outlineColour);

            for (int dx = -1; dx <= 1; dx++)
            {
                for (int dy = -1; dy <= 1; dy++)
                {
                    if (dx != 0 || dy != 0)
                    {
                        g.drawString(text, textX + dx, textY + dy, textAnchor);
                    }
                }
            }
        }

        // The main text is drawn last so it sits on top of the outline passes.
        g.setColor(colour);
        g.drawString(text, textX, textY, textAnchor);
    }
}
