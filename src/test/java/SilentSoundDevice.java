/*
 * Lets MIDI players start with no sound card: a MixerProvider offers one mixer, and a single
 * dynamic proxy serves as both that Mixer and its SourceDataLine. invoke answers every call to the
 * proxy. open records the audio format, write sleeps for as long as the bytes would take to play,
 * and the rest get fixed replies by name or return type.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A stand-in sound device for the tests: a mixer whose output line takes audio at its real pace
 * and discards it, so MIDI players can start on a machine with no sound card.
 */
public class SilentSoundDevice extends MixerProvider implements InvocationHandler
{
    /**
     * The empty subclass body is needed because Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "discards its audio", "1") {};
    /**
     * Used to pace write; replaced when open is called with a format.
     */
    private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    private final Object line = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Mixer.class, SourceDataLine.class}, this);

    public Mixer.Info[] getMixerInfo()
    {
        return new Mixer.Info[] { INFO};
    }

    public Mixer getMixer(Mixer.Info info)
    {
        // Any info, even a foreign one, gets the same proxy.
        return (Mixer) line;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Exception
    {
        String name = method.getName();

        // Only open with arguments carries a format; a no-argument open has null args.
        if (name.equals("open") && args != null)
        {
            format = (AudioFormat) args[0];
        }
        else if (name.equals("write"))
        {
            // Sleeps bytes × 1000 / (frame size × frame rate) ms; 4096 bytes at the default 4-byte
            // frames and 44100 Hz is 4096000 / 176400, cut to 23 ms. Returning the count reports
            // every byte as written.
            Thread.sleep((long) ((Integer) args[2] * 1000L / (format.getFrameSize() * format.getFrameRate())));
            return args[2];
        }
        else if (name.equals("getSourceLineInfo"))
        {
            return new Line.Info[] { new Line.Info(SourceDataLine.class)};
        }
        else if (name.equals("getLine"))
        {
            // The mixer hands out itself as the line, so both share the one format field.
            return proxy;
        }

        Class type = method.getReturnType();

        if (name.equals("getMixerInfo"))
        {
            return INFO;
        }
        if (name.equals("getFormat"))
        {
            return format;
        }
        // Methods named "is…" answer true, so the line looks open, active and supported; all other
        // boolean methods answer false.
        if (type == boolean.class)
        {
            return name.startsWith("is");
        }
        if (type == int.class)
        {
            // getMaxLines gives −1, the Java Sound value for "not specified"; every other int,
            // such as a buffer size or bytes available, is 4096.
            return name.equals("getMaxLines") ? -1 : 4096;
        }
        if (type == long.class)
        {
            return 0L;
        }
        if (type == float.class)
        {
            return 0f;
        }
        if (type.isArray())
        {
            return java.lang.reflect.Array.newInstance(type.getComponentType(), 0);
        }
        if (name.equals("hashCode"))
        {
            return 0;
        }
        // Void methods and any other object return fall through to null.
        return name.equals("toString") ? "Silent" : null;
    }
}
