/*
 * Plays a sequence of image frames, each shown for its own delay, by mapping time elapsed since
 * start to a frame index. calculateRuntime turns the delays into cumulative start offsets and a
 * total runTime; start calls it before playback, and setFrameDelay calls it again. Package-private
 * methods build and reorder the frame array, replacing the array on insert or removal.
 */
package com.pelvalia.model3d;

public class AnimatedTexture implements Texture {

	private long runTime, startTime;
	
	private boolean running = false;
	
	private int loopCount = 0;

	
	private Frame frames[];
	
	public AnimatedTexture(int numFrames) {
		frames = new Frame[numFrames];
	}
	
	public void start() {
		calculateRuntime();
		startTime = System.currentTimeMillis();
		running = true;
	}
	
	public void stop() {
		running = false;
	}
	
	/**
	 * Returns 0 while stopped. A loop count of 0 wraps time modulo a runTime above 0. Any other
	 * value, or a runTime of 0, plays the sequence once and then stops.
	 */
	public int getFrameIndex() {
		
		if (!running)
			return 0;
		
		// With delays 100, 200 and 300 the offsets are 0, 100 and 300 and runTime is 600; when
		// looping, an elapsed 650 becomes 50 and shows frame 0.
		long currentTime = System.currentTimeMillis() - startTime;
		
		// loop count 0 means loop forever, unless there is no time to loop over
		if (loopCount == 0 && runTime > 0)
			currentTime = currentTime % runTime;
		
		// Without looping, an elapsed time equal to runTime still shows the last frame; only time
		// strictly past it stops playback.
		if (currentTime > runTime) {
			running = false;
			return 0;
		}
		
		int i;
		// Picks the frame before the first one whose offset is still ahead; at elapsed 250 in the
		// example, frames[2] starts at 300, so index 1 is returned.
		for (i=0;i<frames.length;i++)
			if (frames[i].offsetTime > currentTime)
				return i - 1;
		
		return i-1;
		
	}
	
	
	@Override
	public int getType() {
		return TYPE_ANIMATED;
	}

	@Override
	public byte[] getTextureData() {
		return frames[0].image;
	}

	@Override
	public int getSize() {
		// Starts at 8 and adds 8 plus the image length per frame; images of 100 and 50 bytes give
		// 174.
		int size = 8;
		for (int i=0;i<frames.length;i++) {
			size += 8;
			size += frames[i].image.length;
		}
		return size;
	}
	
	public int getFrameCount() {
		return frames.length;
	}
	
	public Frame getFrame(int frame) {
		if (frame >= 0 && frame < frames.length)
			return frames[frame];
		else
			return null;
		
	}	
	
	public byte[] getFrameData(int frame) {
		if (frame >= 0 && frame < frames.length)
			return frames[frame].image;
		else
			return null;
		
	}
	
	public int getFrameDelay(int frame) {
		if (frame >= 0 && frame < frames.length)
			return frames[frame].delay;
		else
			return 0;
	}
	
	public void setFrameDelay(int frame, int delay) {
		if (frame >= 0 && frame < frames.length) {
			frames[frame].delay = delay;
			calculateRuntime();
		}
	}

	
	public class Frame {
		byte[] image;
		int delay;
		
		
		/**
		 * Start of this frame in milliseconds from the sequence start, written only by
		 * calculateRuntime.
		 */
		long offsetTime;
	}

	void setFrame(int i, byte[] image, int delay) {
		synchronized(frames) {
			frames[i] = new Frame();
			frames[i].image = image;
			frames[i].delay = delay;
		}
	}
	
	void addFrame(byte[] image, int delay) {
		addFrame(frames.length, image, delay);
	}	

	/**
	 * Shifts later frames up by one: inserting X at 1 into [A, B] yields [A, X, B].
	 */
	void addFrame(int i, byte[] image, int delay) {	
		synchronized(frames) {
			Frame[] newFrames = new Frame[frames.length + 1];
			
			for (int j=0;j<newFrames.length;j++)
				if (i == j) {
					newFrames[j] = new Frame();
					newFrames[j].image = image;	
					newFrames[j].delay = delay;
				} else
					newFrames[j] = j > i ? frames[j - 1] : frames[j];
			
			frames = newFrames;		
		}
		
	}
	
	void removeFrame(int i) {
		synchronized(frames) {
			Frame[] newFrames = new Frame[frames.length - 1];
			
			int index = 0;
			
			for (int j=0;j<frames.length;j++)
				if (j != i) {
					newFrames[index++] = frames[j];
				}
			
			frames = newFrames;
		}
	}	
	
	void moveFrameUp(int i) {
		if (i > 0) {
			Frame temp = frames[i];
			frames[i] = frames[i-1];
			frames[i-1] = temp;
		}
	}
	
	void moveFrameDown(int i) {
		if (i < (frames.length - 1)) {
			Frame temp = frames[i];
			frames[i] = frames[i+1];
			frames[i+1] = temp;			
		}
	}	
	
	private void calculateRuntime() {
		long runTime = 0;
		
		for (int i=0;i<frames.length;i++) {
			frames[i].offsetTime = runTime;
			runTime += frames[i].delay;
		}
		
		this.runTime = runTime;		
	}

	public int getLoopCount() {
		return loopCount;
	}

	public void setLoopCount(int loopCount) {
		this.loopCount = loopCount;
	}

	public static AnimatedTexture loadAnimatedGif() {
		
		
		return null;
	}
}
