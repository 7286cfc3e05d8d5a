import javax.microedition.lcdui.Display;

/**
 * The touch layer: rectangular regions over the canvas, each followed by a TouchTracker, turned
 * into the canvas's own input once a frame by tick().
 */
public abstract class BaseCanvas extends GameCanvas {

	/**
	 * Trackers are kept after clearRegions and only grow, eight slots at a time.
	 */
	private TouchTracker[] trackers = new TouchTracker[0];
	private int regionCount;
	private int activeSlot = -1;
	// The slot the finger went down on, or slid onto when the regions are focusable
	private int heldSlot = -1;
	private boolean pointerDown;
	private int pointerX, pointerY;

	public BaseCanvas(Display display) {
		super(display);
	}

	static void setActiveSlot(BaseCanvas owner, int slot) {
		owner.activeSlot = slot;
	}

	static int getActiveSlot(BaseCanvas owner) {
		return owner.activeSlot;
	}

	public final int addRegion(int x, int y, int w, int h) {
		if (regionCount == trackers.length) {
			TouchTracker[] grown = new TouchTracker[regionCount + 8];
			System.arraycopy(trackers, 0, grown, 0, regionCount);
			trackers = grown;
		}
		// The slot number returned is the tracker's index and the number passed to it.
		TouchTracker t = trackers[regionCount] = new TouchTracker(this, regionCount);
		TouchTracker.init(t, x, y, w, h);
		return regionCount++;
	}

	/**
	 * kind 0 queues soft-key action value, kind 1 selects list row value and kind 2 holds key code
	 * value while pressed.
	 */
	public final void setRegionAction(int slot, int kind, int value) {
		TouchTracker.setAction(trackers[slot], kind, value);
	}

	/** A finger sliding off another focusable region moves on to this one. */
	public final void markFocusable(int slot) {
		TouchTracker.markFocusable(trackers[slot]);
	}

	/** A finger still down when the regions are built anew presses the region under it. */
	public final void finishRegions() {
		// Without this, a finger held while the regions are rebuilt would press nothing until it
		// moved.
		if (pointerDown)
			pointerPressed(pointerX, pointerY);
	}

	public final void clearRegions() {
		for (int i = regionCount; --i >= 0;)
			TouchTracker.reset(trackers[i]);
		regionCount = 0;
		activeSlot = heldSlot = -1;
	}

	public final boolean isRegionPressed(int slot) {
		return activeSlot == slot;
	}

	// The region nearest to the point, counting 0 inside, or -1 when none is within its margin
	private int nearest(int x, int y, boolean focusableOnly) {
		// A region replaces the best only when strictly nearer, so on a tie the lower slot wins.
		int best = -1, bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < regionCount; i++) {
			int d = TouchTracker.probe(trackers[i], x, y);
			if (d >= 0 && d < bestDist && (!focusableOnly || TouchTracker.isFocusable(trackers[i]))) {
				best = i;
				bestDist = d;
			}
		}
		return best;
	}

	protected void pointerPressed(int x, int y) {
		pointerDown = true;
		pointerX = x;
		pointerY = y;
		heldSlot = nearest(x, y, false);
		if (heldSlot >= 0)
			TouchTracker.pressAt(trackers[heldSlot], x, y);
	}

	protected void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
		if (heldSlot >= 0) {
			TouchTracker t = trackers[heldSlot];
			TouchTracker.dragTo(t, x, y);
			// The finger stays with its region while that region is active or not focusable; only
			// then may it slide to another focusable region.
			if (t.active || !TouchTracker.isFocusable(t))
				return;
		}
		int slot = nearest(x, y, true);
		if (slot >= 0 && slot != heldSlot) {
			heldSlot = slot;
			TouchTracker.pressAt(trackers[slot], x, y);
		}
	}

	protected void pointerReleased(int x, int y) {
		pointerDown = false;
		if (heldSlot >= 0)
			TouchTracker.finish(trackers[heldSlot], false);
		heldSlot = -1;
	}

	public final void tick() {
		for (int i = 0; i < regionCount; i++) {
			TouchTracker t = trackers[i];
			int kind = TouchTracker.getKind(t), value = TouchTracker.getValue(t);
			// takePending runs first on every tick, so a pending press is used up even when the
			// tracker is no longer active.
			if (TouchTracker.takePending(t) && t.active) {
				if (kind == 2)
					keyPressed(value);
				else if (kind == 1)
					selection = value;
			}
			if (TouchTracker.takeConsumed(t)) {
				if (kind == 2)
					keyReleased(value);
				else if (kind == 1) {
					selection = value;
					// Selecting a row by touch drops any soft-key action queued before it.
					queuedKey = 0;
				} else if (kind == 0)
					queuedKey = value;
			}
		}
	}

	/** Drops the presses in progress; a held key region lets its key go. */
	public final void onResume() {
		for (int i = 0; i < regionCount; i++) {
			TouchTracker t = trackers[i];
			TouchTracker.finish(t, true);
			// Pending presses are drained so none from before the pause fires after it.
			TouchTracker.takePending(t);
		}
		pointerDown = false;
		heldSlot = -1;
	}
}
