import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the animations of one ImageBank at a screen position. The static side is the sound
 * engine: sound slots loaded from a pack and two channels, 0 for music and 1 for effects.
 */
final class Sprite
{
    /**
     * Where the current frame is drawn, on the shared screen graphics.
     */
    int x, y;
    ImageBank bank;
    // Current animation, and the index of the current frame inside it.
    int state;
    int frame;
    // Milliseconds spent on the current frame.
    private int time;
    // Plays left including the current one: -1 forever, 0 once a play-once animation has ended.
    private int loops = -1;

    private static byte[][] sounds;
    private static String[] types;
    private static javax.microedition.media.Player[] channels = new javax.microedition.media.Player[2];
    // Whether each channel's sound has come to its end.
    private static boolean[] ended = new boolean[2];
    private static int masterVolume;

    Sprite(ImageBank bank, int x, int y)
    {
        this.bank = bank;
        this.x = x;
        this.y = y;
    }

    int frameCount()
    {
        return bank.animOffsets[state + 1] - bank.animOffsets[state];
    }

    // The animation already running goes on from where it is; a different or ended one starts
    // from its first frame.
    void play(int anim, int loops)
    {
        // A finished animation restarts even when it is the one asked for.
        if (anim != state || isFinished())
        {
            state = anim;
            frame = 0;
            time = 0;
        }
        // Asking for the running animation again changes only its loop count.
        this.loops = loops;
    }

    void setFrame(int frameInAnim)
    {
        frame = frameInAnim;
        time = 0;
    }

    // Steps through as many frames as their durations fit in the time; an ended play-once
    // animation stays on its last frame.
    void advance(int dtMillis)
    {
        time += dtMillis;
        int duration;
        // Stops once loops reaches 0, so an ended animation uses up no more time. A large dtMillis
        // may skip several frames.
        while (loops != 0 && time >= (duration = bank.durations[bank.animOffsets[state] + frame]))
        {
            time -= duration;
            // Example: 3 frames of 100 ms and 250 ms from frame 0 end on frame 2 with 50 ms left.
            if (++frame == frameCount())
            {
                frame = 0;
                // Counts down once per full pass. The last pass ends on the last frame, not on
                // frame 0.
                if (loops > 0 && --loops == 0)
                {
                    frame = frameCount() - 1;
                }
            }
        }
    }

    void draw()
    {
        bank.draw(GameCanvas.screenGraphics, bank.cellIndex(state, frame), x, y, 0, 0, 0);
    }

    boolean isFinished()
    {
        return loops == 0;
    }

    // Sound set-up: the number of slots.
    static void initSounds(int slots)
    {
        sounds = new byte[slots][];
        types = new String[slots];
    }

    // Master volume in percent.
    static void setMasterVolume(int masterVolume)
    {
        Sprite.masterVolume = masterVolume;
    }

    static boolean isLoaded(int slot)
    {
        return sounds[slot] != null;
    }

    // The entry's flag value picks its content type in the "/0" string table.
    static void load(String pack, int slot, boolean cache)
    {
        GameCanvas.loadData(pack);
        sounds[slot] = GameCanvas.getBlock(slot);
        types[slot] = GameCanvas.getString(GameCanvas.entryFlagValue);
    }

    static void unload(int slot)
    {
        sounds[slot] = null;
    }

    // loops 0 = forever. Without a working sound system the game just stays silent.
    static void play(final int channel, int soundId, int loops, int volume, int priority)
    {
        // The old player is closed first, so a channel never holds two players.
        stop(channel);
        try
        {
            javax.microedition.media.Player p = Manager.createPlayer(new ByteArrayInputStream(sounds[soundId]), types[soundId]);
            p.realize();
            p.prefetch();
            // 1 is the player's default; setting it again makes the host play the sound twice.
            if (loops != 1)
            {
                // MMAPI takes -1 as loop forever.
                p.setLoopCount(loops == 0 ? -1 : loops);
            }
            VolumeControl control = (VolumeControl)p.getControl("VolumeControl");
            if (control != null)
            {
                // Example: volume 80 with master 50 sets level 40; the division rounds down.
                control.setLevel(volume * masterVolume / 100);
            }
            // Stored before the listener is added and the player starts, so the listener's source
            // check matches this player.
            channels[channel] = p;
            ended[channel] = false;
            p.addPlayerListener(new PlayerListener()
            {
                // The host reports every player as CLOSED, so the end of a sound is taken from
                // END_OF_MEDIA; a looping sound that is still STARTED there goes on.
                public void playerUpdate(javax.microedition.media.Player source, String event, Object data)
                {
                    // Events from a player that has since been replaced on the channel are
                    // ignored.
                    if (source == channels[channel] && END_OF_MEDIA.equals(event)
                        && source.getState() != javax.microedition.media.Player.STARTED)
                    {
                        ended[channel] = true;
                    }
                }
            });
            p.start();
        }
        catch (Throwable ignored)
        {
        }
    }

    static void stop(int channel)
    {
        if (channels[channel] != null)
        {
            try
            {
                channels[channel].close();
            }
            catch (Throwable ignored)
            {
            }
            // Cleared even when close throws.
            channels[channel] = null;
        }
    }

    static void flush(int channel)
    {
        stop(channel);
    }

    static boolean isPlaying(int channel)
    {
        return channels[channel] != null && !ended[channel];
    }

    static void pauseAll()
    {
        // The players are closed, not paused; nothing is kept to resume.
        stop(0);
        stop(1);
    }

    // Frees the players of sounds that have ended.
    static void updateAll()
    {
        for (int channel = 0; channel < 2; channel++)
        {
            if (!isPlaying(channel))
            {
                // Stopping an empty channel does nothing.
                stop(channel);
            }
        }
    }
}
