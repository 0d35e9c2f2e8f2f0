import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one game screen, makes it current and runs the frame loop.
 */
public final class GameMIDlet extends MIDlet
{
    private GameState game;

    protected void startApp()
    {
        // startApp runs again after each pauseApp. The one GameState is kept so play resumes where
        // it left off.
        if (game == null)
        {
            game = new GameState(this);
        }

        Display.getDisplay(this).setCurrent(game.screen);
        game.start();
    }

    protected void pauseApp()
    {
        game.stop();
    }

    protected void destroyApp(boolean unconditional)
    {
        game.stop();
    }
}
