/*
 * Player is one grid piece whose row and column are in 13-pixel lanes. The constructor picks a
 * random kind and variant, and setup turns them into sprite frames. move() steps the piece down
 * through subStep and sideways through velocity, then places the sprite. update() advances the
 * animation. After a one-shot play set by playFrame, update returns to currentFrame. The timing
 * fields are static, so every Player shares lastTime, tickCount, step and speed.
 */
import java.util.Random;

final class Player implements LayoutConstants, Updatable
{
    byte row;
    byte column;
    byte kind;
    byte subtype;
    byte variant;
    private Sprite sprite;
    int subStep;
    private int pixelOffset;
    int velocity = 0;
    private int pixelX;
    private int idleFrame;
    private int pixelY;
    private int altFrame;
    private int bonus = 0;
    private static long lastTime = 0L;
    private static long tickCount = 0L;
    private static long slowTickCount = 0L;
    private static int speed = 82;
    private static int step = 82;

    boolean pendingReset;
    static int interval = 82;
    static int speedBoost = 0;
    private static Random rng = new Random();

    private int currentFrame;
    boolean active;
	boolean animating;

    Player()
    {
        animating = false;
        idleFrame = 0;
        row = 14;
        column = 3;
        subtype = 0;
        currentFrame = 0;
        pixelOffset = 0;
        subStep = 0;
        active = false;
        // nextInt() % 5 can be negative, from -4 to 4, so kind is 0 for seven of the nine values
        // and 6 only for 3 or 4.
        int choice = rng.nextInt() % 5;
        if (choice < 3) {
            kind = 0;
        } else {
            kind = 6;
        }
        // The absolute value of nextInt() % 4 is 0 to 3, so variant is 2 to 5.
        variant = (byte)(((choice = rng.nextInt() % 4) < 0 ? -choice : choice) + 2);
        sprite = new Sprite(GameCanvas.sprites[43], 0, 0);
        setup(false);
    }

	final void updateSprite()
	{
		try
		{
			sprite.draw();
		}
		catch (Exception ignored)
		{
		}
	}

	private void setFrame(int frameIndex)
    {
		currentFrame = frameIndex;
		sprite.play(currentFrame, -1);
    }

	private void playFrame(int frameIndex)
    {
		sprite.play(frameIndex, 1);
		animating = true;
    }

    final void update()
    {
        sprite.advance(GameCanvas.frameDelta);
        // This goes on only when a one-shot play started by playFrame has finished.
        if (!animating || !sprite.isFinished()) {
            return;
        }
        sprite.play(currentFrame, -1);
        animating = false;
        // start() sets pendingReset, so after its idle play the looping frame becomes 0.
        if (pendingReset)
        {
            pendingReset = false;
            setFrame(0);
        }
    }

    final void setPosition(int x, int y)
    {
        sprite.x = 106;
        sprite.y = y;
    }

	final void start()
    {
        active = true;
        pendingReset = true;
        playFrame(idleFrame);
        GameCanvas.suppressGameOver = true;
    }

    final void move()
    {
        // If interval has passed, the full step is added; every second such call restarts the
        // timer and restores step from speed. Otherwise half a step is added, and every second
        // slow call halves step, for example from 82 to 41.
        if (System.currentTimeMillis() - lastTime >= interval)
        {
            subStep += step;
            if (++tickCount == 2L)
            {
                lastTime = System.currentTimeMillis();
                tickCount = 0L;
                step = speed;
            }
        } else
        {
            slowTickCount++;
            subStep += step / 2;
            if (slowTickCount == 2L)
            {
                step -= step / 2;
                slowTickCount = 0L;
            }
        }
        if (subStep >= 13)
        {
            subStep = 0;
            row++;
        }
        // Horizontal moves run 4 pixels per call, so a lane of 13 pixels is crossed on the fourth
        // call and column then changes by velocity.
        pixelOffset += velocity << 2;
        if ((pixelOffset < 0 ? -pixelOffset : pixelOffset) >= 13)
        {
            pixelOffset = 0;
            column += velocity;
            velocity = 0;
            GameCanvas.sideMoved = false;
        }
        pixelX = pixelOffset + 13 * column + 3;
        // Row 24 maps to y 136, so the starting row 14 gives 13 * -10 + 136 = 6.
        pixelY = subStep + 13 * (row - 24) + 136;
        sprite.x = pixelX;
        sprite.y = pixelY;
    }

	final void applyVelocity()
	{
		column += velocity;
	}

	final void playAltFrame()
    {
		playFrame(altFrame);
    }

	final void setVelocity(int newVelocity)
	{
		velocity = newVelocity;
	}

	final void increaseBonus()
    {
        bonus += 5;
        // speed is shared, and move() only picks it up when it restores step. With speedBoost 0,
        // one call gives 2 + 0 + 5 = 7.
        speed = 2 + speedBoost + bonus;
    }

	final void resetBonus()
    {
        bonus = 0;
        speed = 2 + speedBoost + bonus;
    }

    final void setup(boolean alt)
    {
        // offset is 0 to 3. For kind 0 without alt, variant 3 gives frameBase 17 + 16 = 33.
        int offset = variant - 2;
        int frameBase;
        if (kind == 0)
        {
            frameBase = alt ? offset + 91 : 17 + offset * 16;
            idleFrame = offset + 81;
            altFrame = offset + 99;
        }
		else if (kind == 6)
        {
            // This branch leaves altFrame as it was, so playAltFrame plays the earlier value.
            frameBase = alt ? offset + 95 : 18 + offset * 16;
            idleFrame = offset + 85;
        }
		else if (kind == 7)
        {
            idleFrame =90;
            frameBase = 15;
        }
		else if (kind == 8)
        {
            idleFrame = offset + 107;
            frameBase = 17 + offset * 16 + (7 + (subtype - 1));
        }
		else
        {
            idleFrame = offset + 81;
            frameBase = 17 + offset * 16 + (2 + (kind - 1));
        }
        pixelX = 13 * column + 3;
        pixelY = 13 * (row - 24) + 136;
        sprite.x = pixelX;
		sprite.y = pixelY;
		setFrame(frameBase);
	}
}
