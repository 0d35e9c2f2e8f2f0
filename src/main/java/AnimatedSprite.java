import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * A play position (action and step) over an Animation. Several sprites may share one Animation,
 * each keeping its own position.
 */
public final class AnimatedSprite
{
    public Animation animation;
    /** Frame id of the current step, updated by setAction and nextFrame. */
    public int currentFrame = 0;
    /**
     * Starts at -1, meaning no action yet; nextFrame and getFrame index actions[action], so
     * setAction must run before them.
     */
    private int action = -1;
    private int step = 0;

    public AnimatedSprite(String sheetPath)
    {
        this(new Animation(sheetPath));
    }

    public AnimatedSprite(Animation shared)
    {
        animation = shared;
    }

    /**
     * Goes back to step 0 only when the action changes or restart is set. Callers set the same
     * action every frame with restart false, so the sprite keeps animating.
     */
    public void setAction(int action, boolean restart)
    {
        if (action != this.action || restart)
        {
            this.action = action;
            step = 0;
        }

        currentFrame = animation.getFrameIndex(action, step);
    }

    /**
     * Returns the frame id of step i of the current action; i wraps.
     */
    public int getFrame(int i)
    {
        return animation.getFrameIndex(action, i);
    }

    public void nextFrame()
    {
        // Wraps to step 0 after the last step of the current action.
        step = (step + 1) % animation.actions[action].length;
        currentFrame = animation.getFrameIndex(action, step);
    }

    public int getActionFrame(int action, int step)
    {
        return animation.getFrameIndex(action, step);
    }

    /**
     * Draws frame frameId with its offset added to (x, y). A flip mirrors the offset too, so a
     * flipped frame stays on the other side of the same anchor point. The clip is not touched.
     */
    public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frameId, int unused)
    {
        int[] frame = animation.frames[frameId];
        // Example: x 100, w 20, dx -5 draws over 95..115 unflipped. Flipped, 100 + 5 - 20 = 85, so
        // it draws over 85..105, the mirror image about x 100.
        int drawX = flipX ? x - frame[4] - frame[2] : x + frame[4];
        int drawY = flipY ? y - frame[5] - frame[3] : y + frame[5];
        int transform = Sprite.TRANS_NONE;

        if (flipX && flipY)
        {
            transform = Sprite.TRANS_ROT180;
        }
        else if (flipX)
        {
            transform = Sprite.TRANS_MIRROR;
        }
        else if (flipY)
        {
            // TRANS_MIRROR_ROT180 gives a vertical flip.
            transform = Sprite.TRANS_MIRROR_ROT180;
        }

        // With a TOP | LEFT anchor, drawX and drawY are the top-left corner of the region after
        // the transform.
        g.drawRegion(animation.image, frame[0], frame[1], frame[2], frame[3], transform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
    }
}
