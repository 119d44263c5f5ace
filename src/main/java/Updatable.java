/**
 * Match constants shared by GameCanvas and Player; callers read Updatable.X directly.
 */
interface Updatable
{
	/**
	 * Rival stats by opponent character id 1..9 (row 0 is never read). rivalStat adds the
	 * STAGE_STAT_ADDITIONS row of the current stage to these. Columns:
	 * 0 = charge the rival gains on every control tick (the bar is full at 2000, 1500 or 830,
	 *     depending on the difficulty; the tick runs once a frame, about 16 times a second, while a
	 *     pair is falling),
	 * 1 = garbage blocks sent when the charge is full (6 fill one row; the drop code can place at
	 *     most 30),
	 * 2 = damage factor in thousandths applied to the player's attack (the rival has 1200 health).
	 * Opponents 1..4 are the mildest, 5..8 a little stronger, and 9, the last story opponent, the
	 * strongest.
	 */
	int[][] RIVAL_STATS = {
		{3, 6, 500},
		{3, 6, 500}, {3, 6, 500}, {3, 6, 500}, {3, 6, 500},
		{3, 7, 460}, {3, 7, 460}, {3, 7, 460}, {3, 7, 460},
		{4, 8, 420}
	};

	/**
	 * Additions to RIVAL_STATS by stage 1..9 (row 0 is never read). Later stages charge faster,
	 * send more garbage and take less damage. Versus matches use stage 1.
	 */
	int[][] STAGE_STAT_ADDITIONS = {
		{0, 0, 0},
		{0, 0, 0},
		{0, 0, -20},
		{0, 1, -40},
		{1, 1, -60},
		{1, 1, -80},
		{1, 2, -100},
		{1, 2, -100},
		{1, 2, -120},
		{1, 2, -120}
	};

	/**
	 * Garbage block colours (2..5) by opponent id and board column 0..5. Only the last entry [3]
	 * of each column is read; the other entries repeat it. Stronger opponents mix the colours
	 * more, which leaves fewer same-colour neighbours to clear.
	 */
	byte[][][] garbageColors = {
		{{2, 2, 2, 2}, {2, 2, 2, 2}, {3, 3, 3, 3}, {3, 3, 3, 3}, {4, 4, 4, 4}, {4, 4, 4, 4}},
		{{2, 2, 2, 2}, {2, 2, 2, 2}, {3, 3, 3, 3}, {3, 3, 3, 3}, {4, 4, 4, 4}, {4, 4, 4, 4}},
		{{3, 3, 3, 3}, {3, 3, 3, 3}, {4, 4, 4, 4}, {4, 4, 4, 4}, {5, 5, 5, 5}, {5, 5, 5, 5}},
		{{4, 4, 4, 4}, {4, 4, 4, 4}, {5, 5, 5, 5}, {5, 5, 5, 5}, {2, 2, 2, 2}, {2, 2, 2, 2}},
		{{5, 5, 5, 5}, {5, 5, 5, 5}, {2, 2, 2, 2}, {2, 2, 2, 2}, {3, 3, 3, 3}, {3, 3, 3, 3}},
		{{2, 2, 2, 2}, {3, 3, 3, 3}, {4, 4, 4, 4}, {2, 2, 2, 2}, {3, 3, 3, 3}, {4, 4, 4, 4}},
		{{3, 3, 3, 3}, {4, 4, 4, 4}, {5, 5, 5, 5}, {3, 3, 3, 3}, {4, 4, 4, 4}, {5, 5, 5, 5}},
		{{4, 4, 4, 4}, {5, 5, 5, 5}, {2, 2, 2, 2}, {4, 4, 4, 4}, {5, 5, 5, 5}, {2, 2, 2, 2}},
		{{5, 5, 5, 5}, {2, 2, 2, 2}, {3, 3, 3, 3}, {5, 5, 5, 5}, {2, 2, 2, 2}, {3, 3, 3, 3}},
		{{2, 2, 2, 2}, {3, 3, 3, 3}, {4, 4, 4, 4}, {5, 5, 5, 5}, {2, 2, 2, 2}, {3, 3, 3, 3}}
	};

	/**
	 * The nine character names, indexed by character id - 1. Used on the select, versus, records
	 * and ending screens.
	 */
	String[] playerNames = {"Anja", "Bruno", "Carla", "Dario", "Edith", "Fabian", "Greta", "Henrik", "Ida"};
}
