/**
 * Shared lookup tables and resource paths.
 */
public interface ConstantTables {

	/** Resource file paths */
	String[] resourcePaths = { "/res-finn.bin", "/res-chars.bin", "/res-common.bin" };

	/**
	 * Interface fields are implicitly public, static and final, so every implementing class, such
	 * as Icons, reads these tables by bare name.
	 */
	int[] levelTunes = { 1, 2, 3, 4 };

	/**
	 * Each entry equals the row length at the same index of the five tables below, so row 0 has
	 * ten columns, rows 5 to 8 have none, and rows 12, 14 and 19 have two.
	 */
	int[] flags = { 10, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 2, 1, 2, 1, 1, 1, 1, 2 };

	/**
	 * These five tables have twenty rows each and are read at the same row and column.
	 */
	int[][] primaryOffsets = {
		{ 19, 19, 33, 33, 21, 15, 27, 14, 18, 21 }, { 15 }, { 21 }, { 16 }, { 24 },
		{}, {}, {}, {}, { 19 }, { 18 }, { 20 }, { 22, 28 }, { 18 }, { 21, 30 },
		{ 20 }, { 14 }, { 21 }, { 18 }, { 21, 8 }
	};

	int[][] secondaryOffsets = {
		{ 26, 24, 45, 45, 27, 15, 41, 14, 27, 26 }, { 17 }, { 21 }, { 19 }, { 22 },
		{}, {}, {}, {}, { 25 }, { 24 }, { 18 }, { 24, 40 }, { 26 }, { 27, 48 },
		{ 19 }, { 16 }, { 21 }, { 23 }, { 27, 8 }
	};

	int[][] primaryWidths = {
		{ 9, 9, 14, 14, 10, 8, 9, 7, 9, 10 }, { 7 }, { 10 }, { 8 }, { 12 },
		{}, {}, {}, {}, { 9 }, { 9 }, { 10 }, { 11, 9 }, { 9 }, { 10, 10 },
		{ 10 }, { 7 }, { 10 }, { 9 }, { 10, 4 }
	};

	int[][] primaryHeights = {
		{ 18, 15, 27, 27, 21, 8, 24, 7, 21, 18 }, { 10 }, { 15 }, { 13 }, { 15 },
		{}, {}, {}, {}, { 21 }, { 21 }, { 12 }, { 18, 27 }, { 21 }, { 21, 18 },
		{ 14 }, { 12 }, { 11 }, { 12 }, { 18, 4 }
	};

	int[][] primaryCounts = {
		{ 4, 1, 3, 3, 3, 1, 3, 1, 1, 1 }, { 3 }, { 1 }, { 1 }, { 1 },
		{}, {}, {}, {}, { 4 }, { 1 }, { 2 }, { 3, 3 }, { 1 }, { 3, 3 },
		{ 1 }, { 1 }, { 1 }, { 1 }, { 1, 1 }
	};

	int[] groupSizes = {
		6, 0, 6, 6, 6, 0, 0, 0, 0, 3, 3, 3, 3, 0, 0, 3, 3, 0, 7, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 3
	};

	/**
	 * These four tables have nine entries each and are read at the same index; xBounds and yBounds
	 * hold identical values.
	 */
	int[] xBounds = { 27, 27, 18, 18, 48, 15, 18, 12, 48 };
	int[] yBounds = { 27, 27, 18, 18, 48, 15, 18, 12, 48 };
	int[] sizeW = { 13, 13, 9, 9, 24, 7, 9, 6, 24 };
	int[] sizeH = { 16, 16, 10, 7, 21, 7, 11, 6, 36 };

	/**
	 * Each count equals the length of the same row in startX, startY, endX and endY, which are
	 * read together.
	 */
	int[] stepCounts = { 2, 4, 5, 4 };
	int[][] startX = { { 44, 26 }, { 40, 48, 56, 48 }, { 33, 47, 37, 35, 18 }, { 43, 51, 46, 36 }, };
	int[][] startY = { { 56, 26 }, { 48, 48, 54, 46 }, { 53, 60, 50, 47, 18 }, { 46, 54, 48, 30 }, };
	int[][] endX = { { 21, 14 }, { 20, 24, 27, 25 }, { 17, 23, 18, 20, 9 }, { 22, 26, 22, 18 }, };
	int[][] endY = { { 39, 15 }, { 38, 38, 42, 34 }, { 39, 39, 36, 38, 9 }, { 34, 42, 33, 15 }, };
	int[][] repeats = { { 1, 1 }, { 1, 1, 2, 1 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, };
	/**
	 * enabled and modes have four entries, like stepCounts.
	 */
	boolean[] enabled = { true, true, false, false };
	int[] modes = { 0x04, 0x08, 0x00, 0x00 };

	/**
	 * curveA and curveB have eleven entries each, curveC six.
	 */
	int[] curveA = { 0x00, 0x03, 0x05, 0x05, 0x06, 0x06, 0x06, 0x06, 0x05, 0x05, 0x03 };
	int[] curveB = { 0x00, 0x00, 0x06, 0x0a, 0x0c, 0x0c, 0x0a, 0x06, 0x00, 0x00, 0x00 };
	int[] curveC = { 0x00, 0x00, 0x07, 0x0b, 0x0d, 0x0e };

	int[] tiers = { 0x00, 0x03, 0x04, 0x05, 0x05, 0x04, 0x03 };
	int[] bands = { 0x03, 0x02, 0x02, 0x01, 0x01, 0x01, 0x01, 0x02, 0x02, 0x03, 0x04, 0x04, 0x05, 0x05, 0x05, 0x05, 0x04, 0x04 };

	// --- Icon sheet mappings used by Icons.drawBlock ---
	/** Icon sheet rows when drawing in non-classic mode */
	int[] frameMap = {
		0x00, 0x01, 0x02, 0x03, 0x03, 0x03, 0x03, 0x04, 0x04, 0x04, 0x04,
		0x05, 0x05, 0x05, 0x05, 0x06, 0x06, 0x06, 0x06, 0x07, 0x08, 0x09,
		0x09, 0x09, 0x09, 0x0a, 0x0a, 0x0a, 0x0a, 0x0b
	};

	/** Non-classic mode: rotation indices (maps to RotationTable) */
	int[] frameOffsets = {
		0x00, 0x00, 0x00, 0x00, 0x02, 0x01, 0x03, 0x00, 0x02, 0x01,
		0x03, 0x00, 0x02, 0x01, 0x03, 0x00, 0x01, 0x02, 0x03, 0x00,
		0x00, 0x00, 0x01, 0x02, 0x03, 0x00, 0x01, 0x02, 0x03, 0x00
	};

	/** Classic mode: icon sheet rows */
	int[] frameIndices = {
		0x00, 0x01, 0x02, 0x02, 0x03, 0x04, 0x05, 0x06, 0x04, 0x05,
		0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0e,
		0x0f, 0x10
	};

	/** Classic mode: rotation indices (maps to RotationTable) */
	int[] frameFlags = {
		0, 0, 0, 4, 0, 0, 0, 0, 4, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0
	};

	/**
	 * Ten entries, indexed 0 to 9.
	 */
	int[] digitWidths = { 7, 5, 7, 7, 7, 7, 7, 6, 7, 7 };

	/**
	 * The four pad tables have eight entries each, one a direction, read at the same position.
	 */
	int[] padArrowX = { 0x22, 0x22, 0x03, 0x41, 0x0e, 0x36, 0x0e, 0x36 };
	int[] padArrowY = { 0x04, 0x42, 0x23, 0x23, 0x0f, 0x0f, 0x36, 0x36 };
	/**
	 * The first four entries of padKeyX and padKeyY repeat those of padArrowX and padArrowY; only
	 * the last four differ.
	 */
	int[] padKeyX = { 0x22, 0x22, 0x03, 0x41, 0x03, 0x41, 0x03, 0x41 };
	int[] padKeyY = { 0x04, 0x42, 0x23, 0x23, 0x04, 0x04, 0x42, 0x42 };
}
