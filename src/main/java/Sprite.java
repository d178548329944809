import javax.microedition.lcdui.Graphics;

/**
 * Moves and draws one animation of a Sprite2 sheet through a SoundChannel, keeping the position in
 * step.
 */
public final class Sprite
{
	private int offsetX = 0;
	private int offsetY = 0;
	private SoundChannel channel;
	/**
	 * x, y, width and height of the frame last shown.
	 */
	public int[] bounds = new int[4];
	/**
	 * Sequence and frame index last shown; the sequence is -1 when none runs.
	 */
	public int[] flags = new int[2];
	/**
	 * All four are set by start and cleared together once the sequence has shown its last frame;
	 * visible set false from outside stops the run at the next update.
	 */
	public boolean active, visible, done, animating;

	public Sprite()
	{
		channel = new SoundChannel();
	}

	/**
	 * x and y are not used; the position stays 0 until setPosition.
	 */
	public Sprite(Sprite2 target, int x, int y)
	{
		channel = new SoundChannel(target, 0, 0);
	}

	public Sprite(Sprite2 target)
	{
		this(target, 0, 0);
	}

	public final void draw()
	{
		int[] rect = new int[4];
		rect[0] = GameCanvas.graphics.getClipX();
		rect[1] = GameCanvas.graphics.getClipY();
		rect[2] = GameCanvas.graphics.getClipWidth();
		rect[3] = GameCanvas.graphics.getClipHeight();
		Graphics g = GameCanvas.graphics;
		channel.draw();
	}

	/**
	 * Reads bounds and flags for the frame now due, without advancing.
	 */
	public final void nextFrame()
	{
		int sequenceId = channel.sequenceId;
		int frameIndex = channel.frameIndex;
		flags[0] = sequenceId;
		flags[1] = frameIndex;
		if (frameIndex >= 0 && sequenceId >= 0)
		{
			// Bounds come back as corners; subtracting turns the last two into width and height.
			channel.target.getFrameBounds(bounds, sequenceId, frameIndex, offsetX, offsetY, 0);
			bounds[2] = bounds[2] - bounds[0];
			bounds[3] = bounds[3] - bounds[1];
		}
	}

	public final void step(int elapsedTime)
	{
		nextFrame();
		// Bounds are read before advancing, so they describe the frame shown before this step.
		channel.advance(elapsedTime);
		if (!visible || channel.isFinished())
			active = visible = done = animating = false;
	}

	/**
	 * One tick: a frame delay of 1 lasts one call.
	 */
	public final void update()
	{
		step(SoundChannel.speedFactor);
	}

	public final void start(int sequenceId, int loops)
	{
		channel.setSequence(sequenceId, loops);
	}

	/**
	 * Plays sequenceId once from its first frame at pos (x, y); sequence -1 leaves it inactive.
	 */
	public final void start(int sequenceId, int[] pos)
	{
		offsetX = pos[0];
		offsetY = pos[1];
		channel.posX = offsetX;
		channel.posY = offsetY;
		start(sequenceId, 1);
		active = visible = done = animating = sequenceId >= 0;
		nextFrame();
	}

	public final void play(int sequenceId, int[] pos)
	{
		start(sequenceId, pos);
	}

	public final boolean isFinished()
	{
		return channel.isFinished();
	}

	public final void setTarget(Sprite2 target)
	{
		channel.setTarget(target);
	}

	public final Sprite2 getTarget()
	{
		return channel.target;
	}

	/**
	 * Draws the current frame moved by (x, y) from the position given to start.
	 */
	public final void setPosition(int x, int y)
	{
		channel.posX = offsetX + x;
		channel.posY = offsetY + y;
		draw();
	}

	public final int getX()
	{
		return offsetX;
	}

	public final int getY()
	{
		return offsetY;
	}

	public final void addFlags(int flags)
	{
		channel.facing |= flags;
	}

	/**
	 * Returns the frame count of the current sequence, or -1 when there is none.
	 */
	public final int getFacing()
	{
		return channel.getFrameCount();
	}
}
