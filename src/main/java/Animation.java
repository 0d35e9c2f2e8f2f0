import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One sprite sheet: an image, its frames and its actions, read from a small text file such as
 * "/ui.spr". Each line is one of
 *   image /ui.png
 *   frame x y w h dx dy    (a rectangle of the image, drawn offset by dx, dy)
 *   action f f f ...       (frame ids, one per step)
 * Frames and actions are numbered in file order from 0. Blank lines and lines starting with '#'
 * are skipped.
 */
public final class Animation
{
    public Image image = null;
    /** Per frame id: { x, y, w, h, dx, dy }. */
    public int[][] frames;
    /** Per action: its frame ids, one per step. */
    public int[][] actions;

    public Animation(String path)
    {
        Vector frameList = new Vector();
        Vector actionList = new Vector();

        try
        {
            // For a missing file the stream is null, so the first read throws. The catch below
            // then ends parsing and keeps whatever was read before.
            InputStream stream = getClass().getResourceAsStream(path);
            StringBuffer line = new StringBuffer();
            int c;

            // CLDC has no BufferedReader, so lines are gathered byte by byte. The files are ASCII.
            do
            {
                c = stream.read();

                // End of stream also flushes the last line, so a file with no final newline loses
                // nothing.
                if (c == '\n' || c == -1)
                {
                    // trim also drops a trailing '\r', so CRLF files parse the same. Lines that
                    // match no keyword, such as comments, are ignored.
                    parseLine(line.toString().trim(), frameList, actionList);
                    line.setLength(0);
                }
                else
                {
                    line.append((char) c);
                }
            }
            while (c != -1);

            stream.close();
        }
        catch (Exception e) {}

        // When nothing was parsed these are empty arrays, never null.
        frames = new int[frameList.size()][];
        frameList.copyInto(frames);
        actions = new int[actionList.size()][];
        actionList.copyInto(actions);
    }

    private void parseLine(String line, Vector frameList, Vector actionList)
    {
        if (line.startsWith("image "))
        {
            image = GameState.loadImage(line.substring(6).trim());
        }
        else if (line.startsWith("frame "))
        {
            frameList.addElement(parseNumbers(line.substring(6)));
        }
        else if (line.startsWith("action "))
        {
            actionList.addElement(parseNumbers(line.substring(7)));
        }
    }

    /**
     * Reads space-separated integers, for example " 0 -21 7" gives { 0, -21, 7}.
     */
    private static int[] parseNumbers(String text)
    {
        Vector numbers = new Vector();
        int start = -1;

        // Runs one past the end so the last number is flushed. Runs of spaces are skipped. A token
        // that is not an integer throws, which ends the file's parsing.
        for (int i = 0; i <= text.length(); i++)
        {
            boolean space = i == text.length() || text.charAt(i) == ' ';

            if (!space && start < 0)
            {
                start = i;
            }
            else if (space && start > -1)
            {
                numbers.addElement(text.substring(start, i));
                start = -1;
            }
        }

        int[] values = new int[numbers.size()];

        for (int i = 0; i < values.length; i++)
        {
            values[i] = Integer.parseInt((String) numbers.elementAt(i));
        }

        return values;
    }

    /**
     * Returns the frame id of a step of an action. The step wraps, so step 42 of a two-step action
     * is step 0.
     */
    public int getFrameIndex(int action, int step)
    {
        int[] steps = actions[action];

        // An action with no ids makes this throw ArithmeticException. A negative step gives a
        // negative index.
        return steps[step % steps.length];
    }
}
