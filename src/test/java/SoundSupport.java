import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A silent sound card for the headless host (the test machines have none): the sound system
 * finds it as a mixer whose clips end at once when played once and keep the looping ones (music)
 * that still run.
 */
public class SoundSupport extends MixerProvider implements InvocationHandler {
    /**
     * Mixer.Info's constructor is protected, so an empty anonymous subclass is needed.
     */
    static final Mixer.Info INFO = new Mixer.Info("silent", "test", "silent card", "1") {
    };
    // The looping clips running now.
    static final Vector looping = new Vector();
    // Per clip: who hears that it stopped.
    private LineListener listener;

    /** Lets the JVM's sound system find this card; call before Game.start(). */
    static void install() throws Exception {
        File root = new File("target/sound-support");
        File dir = new File(root, "META-INF/services");
        dir.mkdirs();
        FileWriter w = new FileWriter(new File(dir, MixerProvider.class.getName()));
        // The class has no package, so its bare name is the whole provider entry.
        w.write("SoundSupport\n");
        w.close();
        // The sound system finds providers through the context class loader. The parent keeps
        // SoundSupport itself loadable.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {root.toURI().toURL()}, SoundSupport.class.getClassLoader()));
    }

    /** The music clip running now, or null. */
    static Object music() {
        // The clip looped most recently counts as the music.
        return looping.isEmpty() ? null : looping.lastElement();
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) proxy(Mixer.class);
    }

    static Object proxy(Class type) {
        // Each proxy gets its own handler, so each clip keeps its own listener.
        return Proxy.newProxyInstance(SoundSupport.class.getClassLoader(), new Class[] {type}, new SoundSupport());
    }

    public Object invoke(Object self, Method m, Object[] a) {
        String n = m.getName();
        if (n.equals("getMixerInfo")) {
            return INFO;
        }
        if (n.equals("isLineSupported")) {
            // Only Clip lines are offered.
            return Boolean.valueOf(((Line.Info) a[0]).getLineClass() == Clip.class);
        }
        if (n.equals("getLine")) {
            return proxy(Clip.class);
        }
        if (n.equals("addLineListener")) {
            listener = (LineListener) a[0];
        } else if (n.equals("start")) {
            // A sound played once ends at once.
            if (!looping.contains(self)) {
                // Needs addLineListener to have come first on this clip. A clip that loop() put in
                // looping gets no STOP.
                listener.update(new LineEvent((Line) self, LineEvent.Type.STOP, 0));
            }
        } else if (n.equals("loop")) {
            looping.addElement(self);
        } else if (n.equals("stop") || n.equals("close")) {
            looping.removeElement(self);
        } else if (n.equals("equals")) {
            // Identity equals and hashCode let Vector's contains and removeElement find this same
            // proxy. The defaults below would answer false and 0.
            return Boolean.valueOf(self == a[0]);
        } else if (n.equals("hashCode")) {
            return new Integer(System.identityHashCode(self));
        }
        // All other calls get false, zero, an empty array, "silent" for toString, or else null.
        Class r = m.getReturnType();
        if (r == Boolean.TYPE) {
            return Boolean.FALSE;
        }
        if (r == Integer.TYPE || r == Long.TYPE || r == Float.TYPE) {
            return r == Integer.TYPE ? (Object) new Integer(0) : r == Long.TYPE ? (Object) new Long(0) : new Float(0);
        }
        return r.isArray() ? java.lang.reflect.Array.newInstance(r.getComponentType(), 0) : n.equals("toString") ? "silent" : null;
    }
}
