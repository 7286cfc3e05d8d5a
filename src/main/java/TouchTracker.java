/**
 * Tracks pointer presses and drags over one rectangular area
 * of the base canvas, with a tolerance margin around it.
 */
public final class TouchTracker {

	private int originX, originY, width, height;
	/**
	 * Only setAction sets kind and value, and clearState resets both to -1; kind 2 changes how
	 * release and drag mark consumption.
	 */
	private int slot, kind, value;
	private boolean ready, focusable, pending, consumed;
	private int offsetX, offsetY;
	private int scrollX, scrollY, velocityX, velocityY;
	private int marginX, marginY;
	private final BaseCanvas owner;

	public boolean active;

	TouchTracker(BaseCanvas owner, int slot) {
		this.owner = owner;
		this.slot = slot;
	}

	private void clearState() {
		kind = value = -1;
		ready = focusable = active = pending = consumed = false;
	}

	/**
	 * Returns 0 inside the rectangle, the larger outside distance while both stay within the
	 * margins, and -1 otherwise. Right and bottom count one extra: with originX 10 and width 20,
	 * px 30 gives 1 and px 32 gives 3.
	 */
	private int hitTest(int px, int py) {
		if (!ready)
			return -1;

		int distX = 0, distY = 0;
		if (px < originX) {
			distX = originX - px;
			if (distX > marginX) distX = -1;
		} else if (px >= originX + width) {
			distX = (px + 1) - (originX + width);
			if (distX > marginX) distX = -1;
		}

		if (distX < 0) return -1;

		if (py < originY) {
			distY = originY - py;
			if (distY > marginY) distY = -1;
		} else if (py >= originY + height) {
			distY = (py + 1) - (originY + height);
			if (distY > marginY) distY = -1;
		}

		if (distY < 0) return -1;
		return (distX > distY) ? distX : distY;
	}

	/**
	 * Only a fresh press raises pending. A hit claims the owner's active slot, and a miss releases
	 * it only if this tracker held it.
	 */
	private void handlePress(int px, int py, boolean isDrag) {
		if (!isDrag)
			pending = true;
		consumed = false;

		active = hitTest(px, py) >= 0;
		if (active) {
			offsetX = px - originX;
			offsetY = py - originY;
			BaseCanvas.setActiveSlot(owner, slot);
		} else if (BaseCanvas.getActiveSlot(owner) == slot)
			BaseCanvas.setActiveSlot(owner, -1);
	}

	static int getKind(TouchTracker t) { return t.kind; }

	/**
	 * The flag is cleared as it is returned, so a second call sees false until a release or drag
	 * sets it again.
	 */
	static boolean takeConsumed(TouchTracker t) {
		boolean c = t.consumed;
		if (c) t.consumed = false;
		return c;
	}

	static int getValue(TouchTracker t) { return t.value; }

	static boolean takePending(TouchTracker t) {
		boolean p = t.pending;
		if (p) t.pending = false;
		return p;
	}

	static void pressAt(TouchTracker t, int px, int py) {
		t.handlePress(px, py, false);
	}

	static void finish(TouchTracker t, boolean cancel) {
		if (t.ready && t.active) {
			if (BaseCanvas.getActiveSlot(t.owner) == t.slot)
				BaseCanvas.setActiveSlot(t.owner, -1);
			// A release counts as consumed for a key region (kind 2), or whenever cancel is false.
			t.consumed = (t.kind == 2) || !cancel;
			t.active = false;
		}
	}

	/**
	 * For kind 2, a drag leaving the area sets consumed; active then turns false, so later drags
	 * and finish do nothing until the next press.
	 */
	static void dragTo(TouchTracker t, int px, int py) {
		if (t.ready && t.active) {
			t.handlePress(px, py, true);
			if (t.kind == 2)
				t.consumed = !t.active;
		}
	}

	static boolean isFocusable(TouchTracker t) { return t.focusable; }

	static int probe(TouchTracker t, int px, int py) { return t.hitTest(px, py); }

	static void reset(TouchTracker t) { t.clearState(); }

	static boolean isReady(TouchTracker t) { return t.ready; }

	static void init(TouchTracker t, int x, int y, int w, int h) {
		t.clearState();
		t.originX = x;
		t.originY = y;
		t.width = w;
		t.height = h;
		// Sides under 32 get wider margins: width 20 gives margin 22, and 20 + 44 = 64.
		t.marginX = t.marginY = 16;
		if (w < 32) t.marginX += (32 - w) >> 1;
		if (h < 32) t.marginY += (32 - h) >> 1;
		t.scrollX = t.scrollY = t.velocityX = t.velocityY = 0;
		t.ready = true;
	}

	static void setAction(TouchTracker t, int kind, int value) {
		t.kind = kind;
		t.value = value;
	}

	static void markFocusable(TouchTracker t) { t.focusable = true; }
}
