import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text box. The text is wrapped to the width and may hold markup, which is never drawn and takes
 * no width: "`cRRGGBB" colour, "`d" default colour and plain style, "`sH" the rest of the line
 * centred, "`sR" the rest of the line right-aligned. Wrapped lines are kept as Strings with their
 * markup inside; a continuation line starts again with the colour and style codes in force.
 * Mode 0 is a static box scrolled a line at a time. Mode 1 types the text out speed characters an
 * update, a page of visible lines at a time.
 */
public final class Widget
{
    private int mode;
    private int width;
    public int height;
    private int textColour;
    private int shadeColour;
    private int backColour;
    private int lineGap;
    private int speed;
    private int style = 0;
    private boolean autoScroll = false;
    /**
     * Wrapped lines with their markup inside. After setText there is always at least one line.
     */
    private Vector lines = new Vector();
    /**
     * Index of the first line shown. In mode 1 it moves only by whole pages.
     */
    private int topLine = 0;
    // Mode 0: updates since the last automatic scroll step.
    private int ticks = 0;
    // Mode 1: characters of the current page typed so far.
    private int shown = 0;

    public Widget(int mode, int width, int height, int textColour, int shadeColour, int backColour, int lineGap)
    {
        this(mode, width, height, textColour, shadeColour, backColour, lineGap, 0);
    }

    public Widget(int mode, int width, int height, int textColour, int shadeColour, int backColour, int lineGap, int speed)
    {
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.textColour = textColour;
        this.shadeColour = shadeColour;
        this.backColour = backColour;
        this.lineGap = lineGap;
        this.speed = speed;
    }

    /**
     * Wraps the text one character at a time, which suits Chinese. "\n" ends a line and also ends
     * its style, while the colour goes on until "`d".
     */
    public void setText(String text)
    {
        Font font = GameState.font;
        StringBuffer line = new StringBuffer();
        String colour = "";
        String lineStyle = "";
        int lineWidth = 0;

        // Scroll and typing progress restart, so new text opens on its first page.
        lines.removeAllElements();
        topLine = 0;
        ticks = 0;
        shown = 0;

        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);

            if (c == '`')
            {
                // Every '`' must be followed by a whole code, or substring and charAt throw.
                String code = text.substring(i, i + markupLength(text, i));
                char kind = code.charAt(1);

                if (kind == 'c')
                {
                    colour = code;
                }
                else if (kind == 'd')
                {
                    colour = "";
                    lineStyle = "";
                }
                else
                {
                    lineStyle = code;
                }

                // Codes stay in the line so walk can replay them. They add nothing to lineWidth.
                line.append(code);
                // Skips the rest of the code. The loop adds the last one.
                i += code.length() - 1;
                continue;
            }

            if (c == '\n')
            {
                lines.addElement(line.toString());
                line.setLength(0);
                // The next line keeps the colour but drops the style.
                line.append(colour);
                lineStyle = "";
                lineWidth = 0;
                continue;
            }

            int charWidth = font.charWidth(c);

            // lineWidth > 0 lets a character wider than the box sit alone on a line, instead of
            // leaving an empty line before it.
            if (lineWidth > 0 && lineWidth + charWidth > width)
            {
                lines.addElement(line.toString());
                line.setLength(0);
                // Colour then style are repeated, so a wrapped centred or right-aligned line keeps
                // its alignment.
                line.append(colour).append(lineStyle);
                lineWidth = 0;
            }

            line.append(c);
            lineWidth += charWidth;
        }

        // The last line is always added, so empty text still gives one line.
        lines.addElement(line.toString());
    }

    public void setAutoScroll(boolean autoScroll)
    {
        this.autoScroll = autoScroll;
    }

    /**
     * 1 draws each character with a one-pixel shadow in the shade colour; 0 is plain.
     */
    public void setStyle(int style)
    {
        this.style = style;
    }

    public int getVisibleLines()
    {
        // Never below 1, so a box shorter than a line still pages a line at a time. For example,
        // height 40, font 12 and gap 2 give 2 lines.
        return Math.max(1, height / (TextUtil.fontHeight + lineGap));
    }

    public int getLineCount()
    {
        return lines.size();
    }

    public int getTopLine()
    {
        return topLine;
    }

    /**
     * Mode 0 scrolls on up/down (or every 20 updates with auto-scroll) and returns false. Mode 1
     * returns true once the last page is fully shown and fire or left soft is pressed again.
     */
    public boolean update()
    {
        int visibleLines = getVisibleLines();

        if (mode == 1)
        {
            int pageLength = 0;

            // Only visible characters are counted, because shown counts the same thing.
            for (int i = topLine; i < topLine + visibleLines && i < lines.size(); i++)
            {
                pageLength += visibleLength((String) lines.elementAt(i));
            }

            if (GameState.keyPressed(65568 | 131072))
            {
                // The first press finishes typing the page, the next turns it, and a press on a
                // fully shown last page ends the box.
                if (shown < pageLength)
                {
                    shown = pageLength;
                }
                else if (topLine + visibleLines < lines.size())
                {
                    // The last page may hold fewer lines than visibleLines.
                    topLine += visibleLines;
                    shown = 0;
                }
                else
                {
                    return true;
                }
            }
            else
            {
                // With speed 0 (the seven-argument constructor) nothing types out until a key
                // fills the page.
                shown = Math.min(pageLength, shown + speed);
            }

            return false;
        }

        // The highest topLine that still fills the box, or 0 when all lines fit.
        int lastTop = Math.max(0, lines.size() - visibleLines);

        // While auto-scroll is on, the up and down keys are ignored.
        if (autoScroll)
        {
            if (++ticks >= 20)
            {
                ticks = 0;
                topLine = Math.min(lastTop, topLine + 1);
            }
        }
        else if (GameState.keyPressed(16388))
        {
            topLine = Math.max(0, topLine - 1);
        }
        else if (GameState.keyPressed(33024))
        {
            topLine = Math.min(lastTop, topLine + 1);
        }

        return false;
    }

    /**
     * Sets the clip to the box and leaves it there. In mode 1 only the typed part of the page is
     * drawn.
     */
    public void paint(Graphics g, int x, int y)
    {
        int lineHeight = TextUtil.fontHeight + lineGap;
        // Mode 0 draws every visible line in full.
        int remaining = mode == 1 ? shown : Integer.MAX_VALUE;

        GfxUtil.setClip(g, x, y, width, height);

        // A zero colour skips the fill. With an alpha of 0 it would draw nothing anyway.
        if (backColour != 0)
        {
            TextUtil.fillShaded(g, x, y, width, height, backColour);
        }

        g.setFont(GameState.font);

        // remaining can go to zero or below, which stops at the first line the typing has not
        // reached.
        for (int i = 0; i < getVisibleLines() && topLine + i < lines.size() && remaining > 0; i++)
        {
            String line = (String) lines.elementAt(topLine + i);

            walk(g, line, x, y + i * lineHeight, remaining);
            remaining -= visibleLength(line);
        }
    }

    /**
     * Length of the markup code starting at text[i]: "`cRRGGBB" 8, "`d" 2, "`sH" and "`sR" 3.
     */
    private static int markupLength(String text, int i)
    {
        // Anything other than 'c' or 'd' is taken as a three-character style code.
        char kind = text.charAt(i + 1);

        if (kind == 'c')
        {
            return 8;
        }

        return kind == 'd' ? 2 : 3;
    }

    private static int visibleLength(String line)
    {
        int length = 0;

        for (int i = 0; i < line.length(); i++)
        {
            if (line.charAt(i) == '`')
            {
                i += markupLength(line, i) - 1;
            }
            else
            {
                length++;
            }
        }

        return length;
    }

    /**
     * Walks one line's markup for both measuring and drawing. With g null it only measures, and
     * style codes do not move the pen. Otherwise it draws up to limit characters from (x, y).
     * Returns the pen's distance from x.
     */
    private int walk(Graphics g, String line, int x, int y, int limit)
    {
        Font font = GameState.font;
        int colour = textColour;
        int pen = x;

        for (int i = 0; i < line.length() && limit > 0; i++)
        {
            char c = line.charAt(i);

            if (c == '`')
            {
                int length = markupLength(line, i);
                char kind = line.charAt(i + 1);

                if (kind == 'c')
                {
                    // Six hex digits, for example "`cff0000" gives 0xff0000.
                    colour = Integer.parseInt(line.substring(i + 2, i + 8), 16);
                }
                else if (kind == 'd')
                {
                    colour = textColour;
                }
                else if (g != null)
                {
                    // The rest of the line is measured in full, so the position does not move
                    // while mode 1 is still typing it.
                    int rest = walk(null, line.substring(i + length), 0, 0, Integer.MAX_VALUE);

                    // 'H' centres the rest of the line in width. A rest of 40 in a width of 100
                    // puts the pen 30 past x. Anything else right-aligns, and a rest wider than
                    // width starts left of x.
                    pen = line.charAt(i + 2) == 'H' ? x + (width - rest) / 2 : x + width - rest;
                }

                i += length - 1;
                continue;
            }

            if (g != null)
            {
                if (style == 1)
                {
                    g.setColor(shadeColour);
                    g.drawChar(c, pen + 1, y + 1, Graphics.TOP | Graphics.LEFT);
                }

                g.setColor(colour);
                g.drawChar(c, pen, y, Graphics.TOP | Graphics.LEFT);
            }

            pen += font.charWidth(c);
            // Only drawn characters count toward limit. Markup is free.
            limit--;
        }

        return pen - x;
    }
}
