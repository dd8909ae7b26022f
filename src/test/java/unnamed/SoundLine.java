package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's sound device (the test machine may have none): one mixer whose clips
 * take the sound the host's player hands them and discard it, telling the tests how many bytes came
 * and whether the clip was started. Registered for the tests' JVMs in META-INF/services.
 */
public final class SoundLine extends MixerProvider implements InvocationHandler {
    static volatile int bytes;
    static volatile boolean started;
    private static final Mixer.Info INFO = new Mixer.Info("test line", "tests", "discards the sound", "1") {};

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class}, this);
    }

    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        switch (m.getName()) {
            case "getMixerInfo":
                return INFO;
            case "toString":
                return "test line";
            case "isLineSupported":
                return ((Line.Info) args[0]).getLineClass() == Clip.class;
            case "getLine":
                return Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class<?>[] {Clip.class}, this);
            case "open":
                if (args != null && args.length == 1 && args[0] instanceof AudioInputStream) {
                    AudioInputStream in = (AudioInputStream) args[0];
                    bytes = (int) (in.getFrameLength() * in.getFormat().getFrameSize());
                }
                break;
            case "start":
                started = true;
                break;
            default:
        }
        Class<?> t = m.getReturnType();
        return t == boolean.class ? Boolean.FALSE : t == int.class ? (Object) (m.getName().equals("getMaxLines") ? -1 : 0)
                : t == long.class ? (Object) 0L : t == float.class ? (Object) 0f : null;
    }
}
