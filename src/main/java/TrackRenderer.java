import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Track renderer and race logic.
 *
 * Loads the track grids and segment data, draws the isometric track into an
 * off-screen buffer that is scrolled with the camera, runs the four racers
 * (one human, three AI), and draws the HUD, the minimap and the lap timers.
 */
public final class TrackRenderer {

	// -----------------------------------------------------------------------
	// Off-screen track buffer
	// -----------------------------------------------------------------------
	private Image buffer;

	// -----------------------------------------------------------------------
	// Track grids
	// -----------------------------------------------------------------------
	public static int[][][][] cellTiles; // segment data per grid cell, null where the cell is empty
	public static int[][] cellDirections; // direction sign per grid cell
	public static int[][] cellGrid; // segment type per grid cell
	public static int[][] distanceField; // order of each grid cell along the racing line (0 = off track)

	public static int startX; // starting X position for racers
	private static int startDelta; // X offset from startX depending on the driving direction

	private Graphics bufferGraphics; // drawing context for the buffer image

	// -----------------------------------------------------------------------
	// Shared sprite objects
	// -----------------------------------------------------------------------
	private ImageSprite roadSprite; // ground tile sprite
	private ImageSprite[] rampSprites; // [0] = margin tiles, [1] = ramp tiles
	private ImageSprite guiSprite; // HUD frame sprite
	private ImageSprite arrowSprite; // HUD direction arrows (4 frames)

	// -----------------------------------------------------------------------
	// Racers and camera
	// -----------------------------------------------------------------------
	private PlayerData player; // the human-controlled racer
	private Vector2 camera = new Vector2(); // current camera position
	private Vector2 lastCamera = new Vector2(); // camera position of the previous frame, for delta scrolling
	private PlayerData[] racers; // all four racers (racers[0] = human player, [1..3] = AI)
	private Vector2 viewCamera = new Vector2(); // scratch vector for visible cell range calculations

	private Vector2 projector = new Vector2(); // scratch vector for isometric projection

	// -----------------------------------------------------------------------
	// Race timer shown on the HUD
	// -----------------------------------------------------------------------
	private int lapMinutes = 0;
	private int lapSeconds = 0; // 0-59
	private int lapMillis = 0; // milliseconds, 0-999

	// -----------------------------------------------------------------------
	// Best lap time
	// -----------------------------------------------------------------------
	private int bestMinutes = 0;
	private int bestSeconds = 0; // 0-59
	private int bestMillis = 0; // milliseconds, 0-999

	// -----------------------------------------------------------------------
	// Time of the current lap (reset by commitBestTime())
	// -----------------------------------------------------------------------
	private int elapsedMinutes = 0;
	private int elapsedSeconds = 0; // 0-59
	private int elapsedMillis = 0; // milliseconds, 0-999

	private ImageSprite publicSprite; // public tiles sprite (2 frames)

	private ImageSprite publicAnimation; // animated sprite built from "public_sprite"

	private ImageSprite fotoSprite; // "foto" sprite drawn over the public sprite now and then
	private Image objectsImage; // decorative objects image
	private Image treeImage; // tree decoration image
	private int animFrame = 0; // current animation frame (0-2)
	private int animTick = 0; // ticks since last animation step
	private int animPeriod = 10; // ticks between animation steps (randomized)
	private int fotoTimer = 0; // cycle counter for the foto sprite
	private int fotoCell = 0; // grid column of the cell being drawn in paintWorld()

	// -----------------------------------------------------------------------
	// Follow-camera state
	// -----------------------------------------------------------------------
	private Vector2 followCamera = new Vector2(); // smoothed position of the current racer
	private int cameraX = PlayerData.cameraX; // smoothed camera X offset
	private int cameraY = PlayerData.cameraY; // smoothed camera Y offset

	private ImageSprite startSprite; // start line sprite

	private int mapTimer; // frames the minimap stays visible

	// -----------------------------------------------------------------------
	// Minimap bitmap and position
	// -----------------------------------------------------------------------
	private static Image mapImage;
	private static int mapOffsetX; // minimap X position on screen
	private static int mapOffsetY; // minimap Y position on screen

	// -----------------------------------------------------------------------
	// Start-of-race sequence state
	// -----------------------------------------------------------------------
	private int introTimer = 0; // frames counted before the race starts
	private boolean racing = false; // true once the start sequence is over
	public PlayerData current; // the racer followed by the camera

	private int hintIndex = -1; // arrow frame shown on the HUD (-1 = none)

	private int selectedIndex; // index of the current racer in racers

	private GameScreen host; // owning game screen

	// -----------------------------------------------------------------------
	// Game settings
	// -----------------------------------------------------------------------
	public static int laps = 2; // laps of a race, shown on the HUD next to the lap counter
	public static int level = 0; // AI speed setting (0, 1 or 2)
	public static boolean soundEnabled = true; // sound effects (menu option 12, pause row 4)

	private boolean finished = false; // true when the current racer has finished
	public static boolean slowWhileSpinning = true; // enables the Resources.sleep(100) call while spinning or crashed

	private int cameraStep = 3; // step of the camera offset smoothing
	// -----------------------------------------------------------------------
	// Scratch image for scrolling the track buffer
	// -----------------------------------------------------------------------
	private Image scrollBuffer = Image.createImage(128, 160);
	private Graphics scrollGraphics = scrollBuffer.getGraphics();
	private boolean resourcesLoaded = false; // true while loadResources() data is live
	private int[][][] heightMaps = null; // slope values of margin tiles

	private int[] sinTable;
	private int[] cosTable;
	private PlayerData rival = null; // AI racer nearest to the current racer while it holds an item
	private static final int[][] slopeTable = {{0, 0, 0, 0, 2, 5, 8, 12},
			{14, 19, 22, 23, 23, 22, 19, 14}, {12, 8, 5, 2, 0, 0, 0, 0},
			{0, 0, 0, 2, 6, 12, 14, 18}, {18, 14, 12, 6, 2, 0, 0, 0},
			{0, 3, 5, 7, 7, 5, 3, 0}}; // slope values of ramp tiles
	private static int[][][] movieFrames; // per-segment height data, [0..5] forward and [6..11] mirrored
	private static boolean arcadeMode = true; // arcade mode with pickups on the track
	private static boolean staticLoaded = false; // true when loadStatic() has run

	private static SimulatorData[][] trackCells; // pickups per grid cell (arcade mode only)
	private static int loadedTrack = -1; // currently loaded track index (-1 = none)

	private static final String[] trackNames;

	// Track index to map group (two tracks per group)
	private static final int[] trackGroups = {0, 0, 1, 1, 2, 2, 3, 3, 4, 4};
	private static final int trackCount = trackGroups.length;

	private static final boolean[] reverseFlags = {true, false, true, false,
			true, false, true, false, true, false}; // false = direction codes are negated
	private static int pathLength = 0; // total length of the racing line
	private static boolean reversed; // whether the start cell's direction is 1

	// =========================================================================
	// Static method: getMap(int track)
	// =========================================================================
	//
	// Returns the minimap bitmap for the given track, loading the track
	// first if it is not the one currently loaded.
	// =========================================================================
	public final static Image getMap(int track) {
		System.out.println("try to get map: " + track + " ct=" + loadedTrack);
		// Loading a track also re-rolls the arcade pickups. Asking again for the loaded track
		// keeps them.
		if (loadedTrack != track) {
			loadTrack(track);
		}
		System.out.println("track initialized");
		return mapImage;
	}

	// =========================================================================
	// Static method: loadTrack(int track)
	// =========================================================================
	//
	// Loads the grids of the given track, finds the start cell, builds the
	// racing line order, the per-cell segment data, the arcade pickups and
	// the minimap bitmap.
	// =========================================================================
	public final static void loadTrack(int track) {
		int[][][] segments = {
				(Resources.loadSegments("area0.seg", 1, 8, 8)),
				(Resources.loadSegments("area1.seg", 1, 8, 8)),
				(Resources.loadSegments("area2.seg", 1, 8, 8)),
				(Resources.loadSegments("area3.seg", 1, 8, 8)),
				(Resources.loadSegments("area4.seg", 1, 8, 8)),
				(Resources.loadSegments("area5.seg", 1, 8, 8)),
				(Resources.loadSegments("area6.seg", 1, 8, 8)),
				(Resources.loadSegments("area7.seg", 1, 8, 8)),
				(Resources.loadSegments("area8.seg", 1, 8, 8)),
				(Resources.loadSegments("area9.seg", 1, 8, 8))};
		int i = 0;
		int j = 0;
		// Reset global state for the new track
		pathLength = 0;
		cellGrid = null;
		cellDirections = null;
		Resources.releaseCache();
		cellGrid = (Resources.loadGrid("map" + trackGroups[track] + ".bin"));
		cellDirections = (Resources.loadGrid("dir" + trackGroups[track] + ".bin"));
		// Negate the direction codes for tracks driven the other way
		int direction = (reverseFlags[track] ? 0 : 1);
		// The start cell has segment type 8
		for (int k = 0; k < cellGrid.length; k++) {
			for (int l = 0; l < cellGrid[k].length; l++) {
				// The sign flip is applied as each cell is scanned, so reversed, computed below,
				// already sees the final sign.
				if (direction != 0) {
					cellDirections[k][l] *= -1;
				}
				// If several cells have type 8, the last one scanned wins. If none does, the start
				// stays at cell 0,0.
				if (cellGrid[k][l] == 8) {
					i = k;
					j = l;
				}
			}
		}
		reversed = (cellDirections[i][j] == 1);
		// A grid cell is 8 sub-cells of 16 px, so grid column j starts at j * 128. Column 2 gives
		// 256 + 48 - 8 = 296.
		startX = j * 8 * 16 + 48 - 8;
		if (reversed) {
			startDelta = -16;
		} else {
			startDelta = 16;
		}
		// Number the cells along the racing line
		computeDistances(i, j);
		// Build the per-cell segment data from segments + cell type data
		cellTiles = new int[cellGrid.length][cellGrid[0].length][][];
		for (int k = 0; k < cellGrid.length; k++) {
			int cellWidth = cellGrid[k].length;
			for (int m = 0; m < cellWidth; m++) {
				if (cellGrid[k][m] >= 0) {
					cellTiles[k][m] = segments[cellGrid[k][m]];
				} else {
					cellTiles[k][m] = null;
				}
			}
		}
		// Place arcade pickups on a random subset of the track cells
		if (arcadeMode) {
			// The old pickup grid is dropped and released before the new one is allocated, so the
			// two are never held together.
			if (trackCells != null) {
				for (int k = 0; k < trackCells.length; k++) {
					for (int m = 0; m < trackCells[0].length; m++) {
						trackCells[k][m] = null;
					}
				}
				trackCells = null;
				Resources.releaseCache();
			}
			trackCells = new SimulatorData[cellGrid.length][cellGrid[0].length];
			SimulatorData.reset();
			for (int cellCol = 0; cellCol < cellGrid.length; cellCol++) {
				for (int cellRow = 0; cellRow < cellGrid[0].length; cellRow++) {
					// Only cells on the racing line (distance above 0) get a pickup. Positions are
					// in sub-cell units, 8 per grid cell: cell 3 gives 24 + 2 plus the random
					// offset.
					if ((Resources.randomInt(10)) <= 3) {
						if (distanceField[cellCol][cellRow] > 0) {
							trackCells[cellCol][cellRow] = new SimulatorData(cellCol
									* 8 + 2 + (Resources.randomInt(4)), cellRow * 8 + 2
									+ (Resources.randomInt(4)));
						} else {
							trackCells[cellCol][cellRow] = null;
						}
					}
				}
			}
		}
		// Generate and cache the minimap bitmap
		buildMapImage();
		// Mark as loaded
		loadedTrack = track;
		System.gc();
	}

	/**
	 * Walks the racing line from the start cell, numbering each grid cell 1, 2, 3 and so on in
	 * driving order, and adds up pathLength. Every cell reached must carry a direction code that
	 * steps to another cell, and the chain must lead back to the start cell, or the loop never
	 * ends. Cells off the line keep 0.
	 */
	private static final void computeDistances(int startRow, int startCol) {
		int i = startRow;
		int j = startCol;
		int k = 1;
		distanceField = new int[cellGrid.length][cellGrid[0].length];
		do {
			distanceField[i][j] = k;
			k++;
			// Direction code = min(segment type + 1, 6) times the cell's direction sign. The start
			// cell (type 8) is clamped to 6, so with sign 1 it gives 6 and steps to the next
			// column.
			int l = cellGrid[i][j] + 1;
			if (l > 6)
				l = 6;
			// Each group of codes moves one grid cell. nextDirection() and updateRanks() use the
			// same grouping, so all three must change together.
			switch (l *= cellDirections[i][j]) {
				case -2 : // fall through
				case -3 : // fall through
				case -6 :
					j--;
					break;
				case -1 : // fall through
				case -4 : // fall through
				case 3 :
					i--;
					break;
				case 1 : // fall through
				case 2 : // fall through
				case -5 :
					i++;
					break;
				case 4 : // fall through
				case 5 : // fall through
				case 6 :
					j++;
					break;
			}
			// Codes with absolute value 0 or 5 add 16 to the length; every other code adds 14.
			switch (Math.abs(l)) {
				case 0 :
					pathLength += 16;
					break;
				case 5 :
					pathLength += 16;
					break;
				default :
					pathLength += 14;
					break;
			}
		} while (i != startRow || j != startCol);
	}

	private static final void buildMapImage() {
		mapImage = null;
		Resources.releaseCache();
		// 4 x 4 pixels per grid cell, centred on the 128 x 160 screen. A 20-row grid is 80 px high
		// and sits at Y 40.
		Image image = Image.createImage(cellGrid[0].length * 4,
				cellGrid.length * 4);
		Graphics graphics = image.getGraphics();
		graphics.setColor(0xFF0000);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(0xFF9600);
		mapOffsetX = (128 - cellGrid[0].length * 4) / 2;
		mapOffsetY = (160 - cellGrid.length * 4) / 2;
		// Draw each cell of the track map
		for (int columnIndex = 0; columnIndex < cellGrid.length; columnIndex++) {
			for (int cellCol = 0; cellCol < cellGrid[columnIndex].length; cellCol++) {
				// Grid row 0 is drawn at the bottom of the bitmap, so the minimap's Y runs
				// opposite to the grid index.
				drawCell(graphics, cellCol * 4, (cellGrid.length - columnIndex - 1) * 4,
						columnIndex, cellCol);
			}
		}
		mapImage = Resources.recolor(image, -65536);
	}

	/**
	 * cellCol and row are the pixel corner of the cell's 4 x 4 square; column and cellRow are its
	 * grid row and grid column. Types 1-4 draw quarter arcs, 0 a vertical line and 8 an arrow. -1
	 * and 9 draw nothing, and any other type draws a horizontal line.
	 */
	private static final void drawCell(Graphics graphics, int cellCol,
			int row, int column, int cellRow) {
		switch (cellGrid[column][cellRow]) {
			case -1 :
				return;
			case 0 :
				graphics.drawLine(cellCol + 2, row, cellCol + 2, row + 4);
				return;
			case 1 :
				graphics.drawArc(cellCol - 2, row - 2, 4, 4, 270, 90);
				return;
			case 2 :
				graphics.drawArc(cellCol - 2, row + 2, 4, 4, 0, 90);
				return;
			case 3 :
				graphics.drawArc(cellCol + 2, row + 2, 4, 4, 90, 90);
				return;
			case 4 :
				graphics.drawArc(cellCol + 2, row - 2, 4, 4, 180, 90);
				return;
			case 8 : {
				// start cell: an arrow in the driving direction
				if (cellDirections[column][cellRow] == 1) {
					graphics.drawLine(cellCol + 1, row + 1, cellCol + 1 + 1, row + 1
							+ 1);
					graphics.drawLine(cellCol + 1, row + 1 + 2, cellCol + 1 + 1, row
							+ 1 + 1);
				} else {
					graphics.drawLine(cellCol + 1 + 1, row + 1, cellCol + 1, row + 1
							+ 1);
					graphics.drawLine(cellCol + 1 + 1, row + 1 + 2, cellCol + 1, row
							+ 1 + 1);
				}
				break;
			}
			case 9 :
				break;
			default :
				graphics.drawLine(cellCol, row + 2, cellCol + 4, row + 2);
				return;
		}
	}

	// =========================================================================
	// Static method: loadStatic()
	// =========================================================================
	//
	// Loads the per-segment height data once.
	// =========================================================================
	public static final void loadStatic() {
		if (!staticLoaded) {
			System.out.println("load game static resources");
			Thread.yield();
			// Indices 0-5 hold the six segment shapes for positive direction codes; 6-11 hold the
			// same shapes for other codes. getHeight() and getTileHeight() rely on this order.
			movieFrames = new int[][][]{(Resources.loadSegments("area0.mov",
					3, 8, 8)), (Resources.loadSegments("area1.mov", 3, 8, 8)),
					(Resources.loadSegments("area2.mov", 3, 8, 8)),
					(Resources.loadSegments("area3.mov", 3, 8, 8)),
					(Resources.loadSegments("area4.mov", 3, 8, 8)),
					(Resources.loadSegments("area5.mov", 3, 8, 8)),
					(Resources.loadSegments("area_m0.mov", 3, 8, 8)),
					(Resources.loadSegments("area_m1.mov", 3, 8, 8)),
					(Resources.loadSegments("area_m2.mov", 3, 8, 8)),
					(Resources.loadSegments("area_m3.mov", 3, 8, 8)),
					(Resources.loadSegments("area_m4.mov", 3, 8, 8)),
					(Resources.loadSegments("area_m5.mov", 3, 8, 8)),};
			Thread.yield();
			staticLoaded = true;
			System.out.println("end loading game static resources");
		}
	}

	// =========================================================================
	// Public accessor: isReversed()
	// =========================================================================
	//
	// Returns whether the start cell of the loaded track has direction 1.
	// Set during loadTrack(track).
	// =========================================================================
	public static final boolean isReversed() {
		return reversed;
	}

	// =========================================================================
	// Static method: getTrackName(int track)
	// =========================================================================
	//
	// Returns the display name of a track by its index.
	// =========================================================================
	public static final String getTrackName(int track) {
		return trackNames[track];
	}

	// =========================================================================
	// Static method: getTrackCount()
	// =========================================================================
	//
	// Returns the number of tracks.
	// =========================================================================
	public static final int getTrackCount() {
		return trackCount;
	}

	// =========================================================================
	// Constructor: TrackRenderer(GameScreen)
	// =========================================================================
	//
	// Builds the angle tables, loads track 0 and creates the four racers.
	// =========================================================================
	public TrackRenderer(GameScreen gameScreen) {
		// Track 0 is loaded here so the static grids are set before any racer is built.
		initAngles();
		host = gameScreen;
		loadTrack(0);
		PlayerData.init();
		// Initialize four racers: index 0 = human player, indices 1-3 = AI opponents
		racers = new PlayerData[4];
		// Racer 0 is always the human player; update(), startRace() and paintRacerIndicators()
		// rely on this index.
		player = (new PlayerData(this, 100)); // racer 0: human-controlled
		player.speed = (FixedMath.parseFixed("0.07"));
		player.acceleration = (FixedMath.parseFixed("0.15"));
		racers[0] = player;
		for (int playerIndex = 1; playerIndex < 4; playerIndex++) {
			racers[playerIndex] = (new PlayerData(this, 90 + (Resources
					.randomInt(10))));
		}
	}

	private final void initAngles() {
		sinTable = new int[19];
		cosTable = new int[19];
		for (int i = 0; i < 19; i++) {
			// Half a turn in 19 steps from 180 degrees. The step is truncated per index: index 1
			// adds 180 / 19 = 9 degrees, index 18 adds 170. Results are scaled by 25 and rounded.
			int l = FixedMath.toRadians(180) + FixedMath.toRadians(i * 180 / 19); // 19 steps over 180-360 degrees
			cosTable[i] = FixedMath.roundToInt(25 * FixedMath.cosDeg(l));
			sinTable[i] = FixedMath.roundToInt(25 * FixedMath.sinDeg(l));
		}
	}

	// =========================================================================
	// Public accessor: getLoadedTrack()
	// =========================================================================
	//
	// Returns the index of the currently loaded track, or -1 if none is
	// loaded or the loaded one was invalidated by setArcade().
	// =========================================================================
	public final int getLoadedTrack() {
		return loadedTrack;
	}

	public final Vector2 getCamera() {
		return camera;
	}

	/**
	 * frame selects one of two variants, 0 or 1. animFrame 0-2 times 2 plus the variant gives
	 * frames 0-5, matching the six anchors in createPublicSprite(). The counters advance once per
	 * call, which means once per visible public tile, not once per screen frame.
	 */
	private final void drawFoto(Graphics graphics, int x, int y, int frame) {
		animTick++;
		if (animTick == animPeriod) {
			animFrame++;
			if (animFrame == 3)
				animFrame = 0;
			animTick = 0;
			// The wait before the next animation step is drawn again at random each time.
			animPeriod = 10 + Resources.randomInt(30);
		}
		publicAnimation.drawFrame(graphics, x, y, animFrame * 2 + (1 - frame));
		if ((1 - frame) == 1) {
			// Show the foto sprite at times, a few columns ahead of the player
			fotoTimer++;
			int i = player.getPosition().getX() / 16 + 1;
			// The foto cycle runs 0-30, with i the player's sub-cell column. On counts 11-19,
			// frame 0 shows on columns i + 3 and i + 4. On counts 21-29, frame 1 shows only on
			// column i + 4.
			if (fotoTimer > 10 && fotoTimer < 20 && fotoCell > i + 2
					&& fotoCell < i + 5)
				fotoSprite.drawFrame(graphics, x, y, 0);
			if (fotoTimer > 20 && fotoTimer < 30
					&& fotoCell == player.getPosition().getX() / 16 + 5)
				fotoSprite.drawFrame(graphics, x, y, 1);
			if (fotoTimer > 30)
				fotoTimer = 0;
		}
	}

	public final void updateSprites() {
		current.updateAnimation();
	}

	/**
	 * Gives the race up: the host shows the results as 4th and returns to the menu.
	 */
	public final void quitRace() {
		onRacerArrive(current, true);
	}

	// =========================================================================
	// Public method: onRacerArrive(PlayerData racer, boolean)
	// =========================================================================
	//
	// Called when a racer finishes. Only the current racer counts: either
	// the race was quit, or the host gets the results with the best lap.
	// =========================================================================
	public final void onRacerArrive(PlayerData racer, boolean quit) {
		// Finishing AI racers are ignored; only the followed racer ends the race.
		if (racer == current) {
			finished = true;
			if (quit) {
				host.showQuitResults();
				return;
			}
			host.showResults(racer.getPlace(), bestMinutes, bestSeconds,
					bestMillis, racer.getScore());
		}
	}

	/**
	 * The first argument is converted as a world X and the second as a world Y. The result is the
	 * direction code of the grid cell there, or 0 outside the grid.
	 */
	public final int getDistance(int x, int y) {
		int subColumn = cellColumn(x);
		int subRow = cellRow(y);
		int i = subRow / 8;
		int j = subColumn / 8;
		if (i < 0 || j < 0 || i >= cellGrid.length || j >= cellGrid[0].length)
			return 0;
		int k = cellGrid[i][j] + 1;
		if (k > 6)
			k = 6;
		int l = k * cellDirections[i][j];
		return l;
	}

	// Converts a world X coordinate to a sub-cell column: x / 16 + 1.
	public final int cellColumn(int x) {
		// X 40 gives sub-cell 3. Since division truncates toward zero, X from -15 to 15 all give
		// 1.
		return x / 16 + 1;
	}

	// Converts a world Y coordinate to a sub-cell row: y / 16 + 1.
	public final int cellRow(int y) {
		return y / 16 + 1;
	}

	/**
	 * Arguments are sub-cell coordinates, not world pixels. The point must lie inside the grid.
	 */
	public final int getHeight(int subX, int subY,
			PlayerData player) {
		int heightOffset = cellGrid[subY / 8][subX / 8];
		// Types above 5, the start cell included, use the height data of type 5.
		if (heightOffset > 5) {
			heightOffset = 5;
		}
		int directionCode = cellDirections[subY / 8][subX / 8];
		if (directionCode > 0) {
			return movieFrames[heightOffset][subY % 8][subX % 8];
		}
		return movieFrames[heightOffset + 6][subY % 8][subX % 8];
	}

	/**
	 * Returns the height of a world point on the track.
	 */
	public final int getTileHeight(int x, int y) {
		int subColumn = cellColumn(x);
		int subRow = cellRow(y);
		int cellRow = subRow / 8;
		int cellCol = subColumn / 8;
		if (cellRow < 0 || cellCol < 0 || cellRow >= cellGrid.length
				|| cellCol >= cellGrid[0].length)
			return 0;
		int heightOffset = cellGrid[cellRow][cellCol];
		if (heightOffset > 5) {
			heightOffset = 5;
		}
		int directionCode = cellDirections[cellRow][cellCol];
		if (directionCode > 0) {
			return movieFrames[heightOffset][subRow % 8][subColumn % 8];
		} else {
			return movieFrames[(heightOffset + 6)][subRow % 8][subColumn % 8];
		}
	}

	/**
	 * Returns the slope of a world point on the track.
	 */
	public final int getSlope(Vector2 p) {
		// Value ranges follow paintCell(): 0-12 are margin tiles read from heightMaps, 13-18 ramp
		// tiles read from slopeTable, anything else is flat. The result is halved, so value 14 at
		// X sample 3 reads 23 and returns 11.
		int i;
		int cellIndex = cellIndex(p.getX(), p.getY());
		if (cellIndex > -1) {
			if (cellIndex < 13) {
				int offsetY = cellOffsetY(p.getY());
				// margin tiles are symmetric, rows 4-7 mirror rows 3-0
				if (offsetY < 4) {
					i = heightMaps[cellIndex][offsetY][cellOffsetX(p.getX())];
				} else {
					// Only rows 0-3 are stored per margin tile: row 5 reads row 8 - 5 - 1 = 2.
					i = heightMaps[cellIndex][8 - offsetY - 1][cellOffsetX(p
							.getX())];
				}
			} else if (cellIndex < 19) {
				i = slopeTable[cellIndex - 13][cellOffsetX(p.getX())];
			} else {
				i = 0;
			}
		} else {
			i = 0;
		}
		i = i / 2;
		return i;
	}

	public final int cellIndex(int cellX, int cellY) {
		return cellValue(cellRow(cellY), cellColumn(cellX));
	}

	// =========================================================================
	// Public method: cellOffsetX(int cellX)
	// =========================================================================
	//
	// Returns the X sample (0-7) within a 16px tile: (cellX % 16) * 8 / 16.
	// =========================================================================
	public final int cellOffsetX(int cellX) {
		// X 45: 45 % 16 = 13, and 13 * 8 / 16 = 6.
		return ((cellX % 16) * 8 / 16) % 8;
	}

	// =========================================================================
	// Public method: cellOffsetY(int cellY)
	// =========================================================================
	//
	// Returns the Y sample (0-7) within a 16px tile: |(cellY % 16) * 8 / 16|.
	// =========================================================================
	public final int cellOffsetY(int cellY) {
		return Math.abs((cellY % 16) * 8 / 16) % 8;
	}

	// =========================================================================
	// Public method: cellDirection(int cellX, int cellY)
	// =========================================================================
	//
	// Returns the ground code of the sub-cell at the given world position
	// (see cellTypeAt()).
	// =========================================================================
	public final int cellDirection(int cellX, int cellY) {
		return cellTypeAt(cellRow(cellY), cellColumn(cellX));
	}

	public final PlayerData getRival() {
		return rival;
	}

	// =========================================================================
	// Public accessor: isStarted()
	// =========================================================================
	//
	// Returns whether the start sequence is over and the race is running.
	// =========================================================================
	public final boolean isStarted() {
		return racing;
	}

	// =========================================================================
	// Instance method: loadResources()
	// =========================================================================
	//
	// Loads the images, sprites, fonts and height data needed while racing.
	// Does nothing if they are already loaded.
	// =========================================================================
	public final void loadResources() {
		// resourcesLoaded is set only after every step below completes. An exception part-way
		// leaves it false, and the next call starts over.
		if (!resourcesLoaded) {
			System.out.println("load game resources");
			Resources.releaseCache();
			// Thread.yield() between steps gives other threads a turn during this long load.
			Thread.yield();
			Thread.yield();
			buffer = Image.createImage(128, 160);
			bufferGraphics = buffer.getGraphics();
			Thread.yield();
			heightMaps = Resources
					.loadHeightMaps("height_maps.bin");
			Thread.yield();
			PlayerData.loadStatic();
			Thread.yield();
			Image roadImage = Resources.loadImage("road");
			roadSprite = new ImageSprite(roadImage, 32, 16);
			rampSprites = new ImageSprite[2];
			Thread.yield();
			rampSprites[0] = createMarginsSprite();
			Resources.releaseCache();
			Thread.yield();
			rampSprites[1] = createRampsSprite();
			Image publicTiles = Resources.loadImage("public_tiles");
			Thread.yield();
			objectsImage = Resources.loadImage("objects");
			Thread.yield();
			treeImage = Resources.loadImage("tree");
			Thread.yield();
			publicSprite = new ImageSprite(publicTiles,
					publicTiles.getWidth() / 2, publicTiles.getHeight());
			Thread.yield();
			publicAnimation = createPublicSprite();
			Thread.yield();
			Image fotoImage = Resources.loadImage("foto");
			Thread.yield();
			fotoSprite = new ImageSprite(fotoImage, fotoImage.getWidth() / 2,
					fotoImage.getHeight());
			Thread.yield();
			fotoSprite.setAnchor(13, -6);
			Thread.yield();
			Image startImage = Resources.loadImage("start");
			startSprite = new ImageSprite(startImage,
					startImage.getWidth() / 3, startImage.getHeight());
			startSprite.setFrame(0);
			Thread.yield();
			System.out.println("load gui");
			Image guiImage = Resources.loadImage("gui");
			FontRenderer.loadGameFonts();
			Thread.yield();
			int[][] guiData = Resources.loadFrameTable("gui.bin");
			// Offsets are laid out for a 128 x 160 screen. Frame 0 is centred, frame 1 sits at the
			// left and frame 2 is right-aligned. Frames 1-3 sit at the bottom, 160 minus their
			// height. Frame 4 is centred in frame 0's height, raised by 2.
			guiSprite = new ImageSprite(guiImage, guiData[0].length,
					new int[]{(128 - guiData[2][0]) / 2, 0,
							128 - guiData[2][2], 0, 0, 0}, new int[]{0,
					160 - guiData[3][1], 160 - guiData[3][2],
					160 - guiData[3][3], (guiData[3][0] - guiData[3][4]) / 2
					- 2, 0}, guiData[0], guiData[1], guiData[2],
					guiData[3]);
			System.out.println("load game resources");
			Thread.yield();
			Image arrowImage = Resources.loadImage("gui_arrows"); // 4 arrow frames
			arrowSprite = new ImageSprite(arrowImage,
					arrowImage.getWidth() / 4, arrowImage.getHeight());
			// Operator order gives 160 - (height / 4), so a 40 px high frame 1 puts the icon
			// origin at Y 150.
			int iconHeight = 160 - guiSprite.getClipHeight(1) / 4;
			int iconCenter = guiSprite.getOffsetX(1) + 3
					* guiSprite.getClipHeight(1) / 4;
			Thread.yield();
			arrowSprite.setPosition(iconCenter - arrowSprite.getFrameWidth()
					/ 2, 160 - arrowSprite.getFrameHeight());
			SimulatorData.setOrigin(iconCenter, iconHeight);
			Resources.releaseCache();
			resourcesLoaded = true;
			System.out.println("end loading game resources");
		}
	}

	// =========================================================================
	// Public method: freeResources()
	//
	// Releases all game-specific resources allocated during loadResources().
	// =========================================================================
	public final void freeResources() {
		// Releases only what loadResources() created; scrollBuffer and the static minimap bitmap
		// stay allocated. After this call, paint() and updateCamera() need loadResources() again,
		// since buffer is null.
		if (resourcesLoaded) {
			FontRenderer.discardGameFonts();
			bufferGraphics = null;
			buffer = null;
			objectsImage = null;
			treeImage = null;
			publicSprite.dispose();
			publicSprite = null;
			publicAnimation.dispose();
			publicAnimation = null;
			fotoSprite.dispose();
			fotoSprite = null;
			heightMaps = null;
			PlayerData.freeStatic();
			startSprite.dispose();
			startSprite = null;
			roadSprite.dispose();
			roadSprite = null;
			for (int playerIndex = 0; playerIndex < rampSprites.length; playerIndex++) {
				rampSprites[playerIndex].dispose();
				rampSprites[playerIndex] = null;
			}
			rampSprites = null;
			guiSprite.dispose();
			guiSprite = null;
			arrowSprite.dispose();
			arrowSprite = null;
			resourcesLoaded = false;
			Resources.releaseCache();
		}
	}

	// =========================================================================
	// Private method: createMarginsSprite()
	// =========================================================================
	//
	// Creates the margin tile sprite from "margins" and the frame data in
	// margins.bin, with fixed anchors halved for the tile scale.
	// =========================================================================
	private final ImageSprite createMarginsSprite() {
		// One anchor per margin value 0-12. Halving truncates toward zero, so -15 becomes -7. The
		// last anchor Y goes from -13 / 2 = -6 to -7.
		Image sheet = Resources.loadImage("margins");
		int[][] data = (Resources.loadFrameTable("margins.bin"));
		int[] frameX = data[0];
		int[] frameY = data[1];
		int[] frameW = data[2];
		int[] frameH = data[3];
		int[] anchorX = {17, 22, 26, 22, 16, 14, 16, 14, 11, 18, 11, 8, 7};
		int[] anchorY = {1, 1, 1, 2, 1, 4, 7, 4, -15, -15, -10, -12, -13};
		for (int i = 0; i < anchorX.length; i++) {
			anchorX[i] = anchorX[i] / 2;
			anchorY[i] = anchorY[i] / 2;
		}
		anchorY[anchorX.length - 1]--;
		return new ImageSprite(sheet, frameX.length, anchorX, anchorY,
				frameX, frameY, frameW, frameH);
	}

	// =========================================================================
	// Private method: createRampsSprite()
	// =========================================================================
	//
	// Creates the ramp tile sprite from "ramps" and the frame data in
	// ramps.bin, each frame anchored to the bottom of a 16px tile.
	// =========================================================================
	private final ImageSprite createRampsSprite() {
		Image sheet = Resources.loadImage("ramps");
		int[][] data = (Resources.loadFrameTable("ramps.bin"));
		int[] frameX = data[0];
		int[] frameY = data[1];
		int[] frameW = data[2];
		int[] frameH = data[3];
		int[] anchorX = new int[frameX.length];
		int[] anchorY = new int[frameX.length];
		// Anchor Y of 16 - height puts each frame's bottom on the tile's 16 px line; a 20 px high
		// frame gets -4.
		for (int playerIndex = 0; playerIndex < frameH.length; playerIndex++) {
			anchorX[playerIndex] = 0;
			anchorY[playerIndex] = 16 - frameH[playerIndex];
		}
		return new ImageSprite(sheet, frameX.length, anchorX, anchorY,
				frameX, frameY, frameW, frameH);
	}

	// =========================================================================
	// Private method: createPublicSprite()
	// =========================================================================
	//
	// Creates the animated sprite from "public_sprite" and the frame data in
	// public_sprite.bin, each frame anchored at its bottom.
	// =========================================================================
	private final ImageSprite createPublicSprite() {
		Image sheet = Resources.loadImage("public_sprite");
		int[][] data = (Resources.loadFrameTable("public_sprite.bin"));
		int[] frameX = data[0];
		int[] frameY = data[1];
		int[] frameW = data[2];
		int[] frameH = data[3];
		// There are six X anchors, so public_sprite.bin must describe at most six frames, or the
		// loop below runs past this array.
		int[] anchorX = {5, 3, 4, 5, 6, 6};
		int[] anchorY = new int[frameX.length];
		for (int i = 0; i < frameH.length; i++) {
			anchorY[i] = -frameH[i];
			anchorX[i] = anchorX[i] / 2;
		}
		return new ImageSprite(sheet, frameX.length, anchorX, anchorY,
				frameX, frameY, frameW, frameH);
	}

	public final synchronized void paint(Graphics graphics) {
		graphics.drawImage(buffer, 0, 0, 0);
		paintWorld(graphics);
		// Draw racers from the largest Y to the smallest
		int[] drawOrder = new int[4];
		// Racers are ordered by Y, largest first, so the racer with the smallest Y is drawn last
		// and covers the others.
		for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
			drawOrder[playerIndex] = playerIndex;
		}
		for (int row = 0; row < 3; row++) {
			for (int column = row + 1; column < 4; column++) {
				if (racers[drawOrder[row]].getPosition().getY() < racers[drawOrder[column]]
				                                                         .getPosition().getY()) {
					int i = drawOrder[row];
					drawOrder[row] = drawOrder[column];
					drawOrder[column] = i;
				}
			}
		}
		for (int i = 0; i < 4; i++) {
			racers[drawOrder[i]].draw(graphics);
			drawRacerShadow(graphics, racers[drawOrder[i]]);
			// drawRacerShadow() narrows the clip, so it is reset before the next racer.
			graphics.setClip(0, 0, 128, 160);
		}
		paintHud(graphics);
	}

	public final void paintWorld(Graphics graphics) {
		graphics.setClip(0, 0, 128, 160);
		viewCamera.copyFrom(camera);
		viewCamera.fromIsometric();
		int minCol = viewCamera.getX() / 16 - 1;
		int minRow = viewCamera.getY() / 16;
		int maxRow = 0;
		int minColIdx = 0;
		// Sweep the visible cells and draw the animated public sprite on its tiles
		for (int diagonal = 20; diagonal >= 0; diagonal--) {
			if (diagonal < 13) {
				maxRow = minRow + diagonal + 2;
			} else {
				maxRow = minRow - diagonal + 26 + 1;
			}
			if (diagonal < 7) {
				minColIdx = minRow - diagonal + 1;
			} else {
				minColIdx = minRow + diagonal - 14 + 2;
			}
			for (int cellRow = maxRow; cellRow >= minColIdx; cellRow--) {
				fotoCell = diagonal + minCol;
				projector.setIsometric((diagonal + minCol) * 16 - 8,
						cellRow * 16 + 8, camera);
				int screenX = projector.getX();
				int screenY = projector.getY();
				int directionCode = -1;
				if ((directionCode = cellValue(cellRow,
						diagonal + minCol)) >= 19 && directionCode < 21) {
					// Values 19 and 20 become variants 0 and 1.
					drawFoto(graphics, screenX, screenY,
							(directionCode - 6) - 13);
				}
			}
		}
	}

	// =========================================================================
	// Private method: drawRacerShadow(Graphics, PlayerData)
	// =========================================================================
	//
	// Redraws the margin tiles next to the given racer over it, so that the
	// margins in front of the racer cover it.
	// =========================================================================
	private final void drawRacerShadow(Graphics graphics, PlayerData racer) {
		int row = Resources.roundAt(racer.getTile().i,
				racer.getTarget().i);
		int column = Resources.roundAt(racer.getTile().j,
				racer.getTarget().j);
		int offset = 0;
		boolean leftShadowReady = true;
		// The margin row is looked for one sub-cell back, then two. If neither has ground code 0,
		// the first pass is skipped.
		if (cellTypeAt(row - 1, column) == 0) {
			offset = 0;
		} else if (cellTypeAt(row - 2, column) == 0) {
			offset = -1;
		} else {
			leftShadowReady = false;
		}
		if (leftShadowReady) {
			projector.setIsometric(column * 16 - 8,
					row * 16 + 8, camera);
			int px = projector.getX();
			int py = projector.getY();
			// Clip to the area around the racer
			graphics.setClip(px - (offset + 1) * 32 / 2, py - (2 - offset)
					* 16 / 2, 48, 32);
			for (int i = 1; i >= -2; i--) {
				int typeIdx = cellValue(row + offset, column + i);
				if (typeIdx > -1 && typeIdx < 13) {
					rampSprites[0].drawFrame(graphics, px + (i - offset) * 32 / 2, py
							- (i + offset) * 16 / 2, typeIdx);
				}
			}
		}
		if (cellTypeAt(row, column - 1) == 0) {
			projector.setIsometric(column * 16 - 8,
					row * 16 + 8, camera);
			int px = projector.getX();
			int py = projector.getY();
			graphics.setClip(px - 16, py - 8, 48, 32);
			for (int i = -2; i <= 1; i++) {
				int typeIdx = cellValue(row - i, column + offset);
				if (typeIdx > -1 && typeIdx < 13) {
					rampSprites[0].drawFrame(graphics, px + i * 32 / 2, py + i * 16 / 2,
							typeIdx);
				}
			}
		}
	}

	// =========================================================================
	// Private method: paintHud(Graphics)
	// =========================================================================
	//
	// Draws the HUD frame, the counters, the speed readout, the minimap while
	// it is shown, and either the arcade value with the pickups or the race
	// timer with the direction arrow.
	// =========================================================================
	private final void paintHud(Graphics graphics) {
		// Frame 3 is tiled from the left piece's width up to the right piece. Frame 2 is drawn
		// after it, so any overshoot of the last tile is covered.
		guiSprite.drawFrame(graphics, 0, 0, 0);
		guiSprite.drawFrame(graphics, 0, 0, 1);
		for (int x = guiSprite.getClipWidth(1); x < 128 - guiSprite
				.getClipWidth(2); x += guiSprite.getClipWidth(3)) {
			guiSprite.drawFrame(graphics, x, 0, 3);
		}
		guiSprite.drawFrame(graphics, 0, 0, 2);
		if (mapTimer > 0) {
			graphics.drawImage(mapImage, mapOffsetX, mapOffsetY, 0);
			paintRacerIndicators(graphics);
		}
		int fontHeight = FontRenderer.getFontHeight(2);
		int textY = guiSprite.getOffsetY(0)
				+ (guiSprite.getClipHeight(0) - fontHeight) / 2 - 2;
		int clipWidth = guiSprite.getClipWidth(0);
		// 48 + n is the ASCII code of digit n, so place, lap and laps show correctly only for
		// 0-9.
		char placeDigit = (char) (48 + current.getPlace());
		int digitWidth = FontRenderer.charWidth('0', 2);
		int mid = guiSprite.getOffsetX(0) + 3 * clipWidth / 8;
		FontRenderer.drawChar(graphics, placeDigit, mid - digitWidth / 2,
				textY, 2);
		guiSprite.drawFrame(graphics, mid + digitWidth, 0, 4);
		FontRenderer.drawChar(graphics, '4', mid + digitWidth + guiSprite.getClipWidth(4),
				textY, 2);
		char lapDigit = (char) (48 + current.getLap());
		int lapX = guiSprite.getOffsetX(0) + 5 * clipWidth / 8;
		FontRenderer.drawChar(graphics, lapDigit, lapX + 2 * digitWidth, textY,
				2);
		guiSprite.drawFrame(graphics, lapX + 3 * digitWidth, 0, 4);
		FontRenderer.drawChar(graphics, (char) (48 + laps),
				lapX + 3 * digitWidth + guiSprite.getClipWidth(4),
				textY, 2);
		// Draw speed readout at the bottom of the HUD
		int speedX = guiSprite.getOffsetX(2)
				+ guiSprite.getClipWidth(2) / 2 + 2;
		int i = 0;
		FontRenderer.drawText(graphics, current.getSpeedReadout() + "", speedX - 7, 144,
				2);
		i = (guiSprite.getOffsetX(1) + guiSprite.getOffsetX(2) + guiSprite
				.getClipWidth(2))
				/ 2;
		int j = guiSprite.getOffsetY(3) + guiSprite.getClipHeight(3) / 2;
		// In arcade mode the method returns here, so the timer and the arrow are never drawn.
		if (arcadeMode) {
			String scoreStr = current.getScore() + "";
			FontRenderer.drawText(graphics, scoreStr,
					i - FontRenderer.measureText(scoreStr, 2) / 2, j, 2);
			paintCells(graphics);
			return;
		}
		// Draw the race timer (minutes, seconds, hundredths)
		guiSprite.drawFrame(graphics, i - 2 * digitWidth - 2, j
				- guiSprite.getClipHeight(5) / 2, 5);
		guiSprite.drawFrame(graphics, i + 3 * digitWidth / 2 - 2, j
				- guiSprite.getClipHeight(5) / 2, 5);
		String elapsedStr = lapMinutes + "";
		FontRenderer.drawText(graphics, elapsedStr, i - 2 * digitWidth
				- FontRenderer.measureText(elapsedStr, 2) - 2, j, 2);
		String secondsStr = lapSeconds + "";
		if (secondsStr.length() == 1) {
			secondsStr = '0' + secondsStr; // always two digits
		}
		FontRenderer.drawText(graphics, secondsStr, i
				- FontRenderer.measureText(secondsStr, 2) / 2 - 2, j, 2);
		// lapMillis holds milliseconds; / 10 gives hundredths, 0-99, drawn without padding, so 40
		// ms shows as 4.
		FontRenderer.drawText(graphics, lapMillis / 10 + "", i + 3
				* digitWidth / 2 + guiSprite.getClipWidth(5) - 2, j, 2);
		if (hintIndex >= 0) {
			arrowSprite.setFrame(hintIndex);
			arrowSprite.draw(graphics);
		}
	}

	// =========================================================================
	// Private method: paintRacerIndicators(Graphics)
	// =========================================================================
	//
	// Draws a dot per racer on the minimap: red for the current racer,
	// blue for the others.
	// =========================================================================
	private final void paintRacerIndicators(Graphics graphics) {
		for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
			if (selectedIndex == playerIndex) {
				graphics.setColor(0xFF0000);
			} else {
				graphics.setColor(0x3366FF);
			}
			int cellX = cellColumn((racers[playerIndex]).getPosition().getX());
			int cellY = cellRow(racers[playerIndex].getPosition().getY());
			int localRow = cellY / 8;
			int columnIndex = cellX / 8;
			int mapX = columnIndex * 4;
			// Y is flipped as in buildMapImage(): grid row 0 is the bottom row of the map.
			int mapY = (cellGrid.length - localRow - 1) * 4
					- (racers[playerIndex]).getPosition().getY() % 8 / 4;
			// Half a map pixel per sub-cell inside the 4 px cell. Sub-cell column 13 lies in grid
			// column 1 and maps to 4 + 5 * 4 / 8 = 6.
			mapX += (cellX % 8) * 4 / 8;
			mapY += ((8 - cellY % 8) - 1) * 4 / 8;
			graphics.drawArc(mapOffsetX + mapX - 2, mapOffsetY + mapY - 2, 4, 4,
					0, 360);
		}
	}

	// =========================================================================
	// Private method: paintCells(Graphics)
	// =========================================================================
	//
	// Draws the arcade pickups. Does nothing outside arcade mode.
	// =========================================================================
	private final void paintCells(Graphics graphics) {
		if (!arcadeMode) {
			return;
		}
		for (int columnIndex = 0; columnIndex < trackCells.length; columnIndex++) {
			for (int localRow = 0; localRow < trackCells[0].length; localRow++) {
				if (trackCells[columnIndex][localRow] != null) {
					trackCells[columnIndex][localRow].draw(graphics, camera);
				}
			}
		}
	}

	// =========================================================================
	// Instance method: startRace()
	// =========================================================================
	//
	// Sets the AI speeds for the current level, puts all four racers on the
	// starting grid, resets the timers and the start sequence, and redraws
	// the track buffer.
	// =========================================================================
	public final void startRace() {
		finished = false;
		player.setPlayerType(host.getPlayerIndex());
		selectedIndex = 0;
		current = racers[selectedIndex];
		// Configure AI speed based on the level
		for (int playerIndex = 1; playerIndex < 4; playerIndex++) {
			// Speeds are built as text by appending one digit, so each random part must stay a
			// single digit. At level 0 a draw of 3 gives "0.065".
			switch (level) {
				case 0 :
					racers[playerIndex].speed = (FixedMath.parseFixed("0.06"
							+ (2 + (Resources.randomInt(5)))));
					racers[playerIndex].acceleration = (FixedMath
							.parseFixed("0.1" + (Resources.randomInt(3))));
					break;
				case 1 :
					racers[playerIndex].speed = (FixedMath.parseFixed("0.06"
							+ (6 + (Resources.randomInt(3)))));
					racers[playerIndex].acceleration = (FixedMath
							.parseFixed("0.1" + (2 + (Resources
									.randomInt(3)))));
					break;
				case 2 :
					racers[playerIndex].speed = (FixedMath.parseFixed("0.07"
							+ (1 + (Resources.randomInt(3)))));
					racers[playerIndex].acceleration = (FixedMath
							.parseFixed("0.1" + (4 + (Resources
									.randomInt(3)))));
					break;
			}
		}
		// Racer 1 at Y 16
		for (int playerIndex = 1; playerIndex < 2; playerIndex++) {
			racers[playerIndex].place(startX + startDelta, 16
					+ (playerIndex - 1) * 64 / 4);
			racers[playerIndex].start();
		}
		// Human player at Y 32
		racers[0].place(startX + startDelta, 32);
		racers[0].start();
		// Racers 2 and 3 at Y 48 and 64
		for (int playerIndex = 2; playerIndex < 4; playerIndex++) {
			// 16 + 2 * 64 / 4 = 48 and 16 + 3 * 64 / 4 = 64, one slot behind the human at 32.
			racers[playerIndex].place(startX + startDelta, 16
					+ playerIndex * 64 / 4);
			racers[playerIndex].start();
		}
		resetTimers();
		startSprite.setFrame(0);
		introTimer = 0;
		rival = null;
		racing = false;
		mapTimer = 0;
		// The camera is moved to the new start before the full repaint, so the buffer matches it.
		updateCameraTarget();
		paintRegion(bufferGraphics, 0, 0, 128, 160);
	}

	private final void resetTimers() {
		lapMinutes = 0;
		lapSeconds = 0;
		lapMillis = 0;
		bestMinutes = 999; // sentinel: any valid time is shorter
		bestSeconds = 0;
		bestMillis = 0;
		elapsedMinutes = 0;
		elapsedSeconds = 0;
		elapsedMillis = 0;
	}

	// =========================================================================
	// Private method: paintRegion(Graphics, int, int, int, int)
	// =========================================================================
	//
	// Redraws a screen rectangle of the isometric track cell by cell, in a
	// diagonal sweep so that nearer cells are drawn over farther ones.
	// =========================================================================
	private final void paintRegion(Graphics graphics, int clipX, int clipY,
			int width, int height) {
		graphics.setClip(clipX, clipY, width, height);
		viewCamera.copyFrom(camera);
		// translate() takes the rectangle's bottom-left corner relative to the camera, with Y
		// counted up from the screen bottom. The full screen gives (0, 0); a 10 px strip at the
		// top gives (0, 150).
		viewCamera.translate(clipX, 160 - clipY - height);
		viewCamera.fromIsometric();
		int minCol = viewCamera.getX() / 16 - 1;
		int minRow = viewCamera.getY() / 16;
		// Road tiles are 32 x 16 px, hence width / 32 and height / 16, plus 3 for tiles
		// overlapping the edges. A 128 x 160 region sweeps 7 + 13 = 20 diagonals.
		int visibleCols = width / 32 + 3;
		int visibleRows = height / 16 + 3;
		for (int diagonal = visibleCols + visibleRows; diagonal >= 1; diagonal--) {
			int maxRow = 0;
			int minRowIdx = 0;
			if (diagonal < visibleRows) {
				maxRow = minRow + diagonal + 2;
			} else {
				maxRow = minRow - diagonal + 2 * visibleRows + 1;
			}
			if (diagonal < visibleCols) {
				minRowIdx = minRow - diagonal + 1;
			} else {
				minRowIdx = minRow + diagonal - 2 * visibleCols + 2;
			}
			for (int cellRow = maxRow; cellRow >= minRowIdx; cellRow--) {
				int cellCol = diagonal + minCol;
				paintCell(graphics, cellRow, cellCol);
			}
		}
	}

	// =========================================================================
	// Private method: paintCell(Graphics, int, int)
	// =========================================================================
	//
	// Draws one 16x16 sub-cell: the ground tile and, depending on the cell
	// value, a margin tile, a ramp tile, a public tile, an object, a tree
	// or the start line.
	// =========================================================================
	private final void paintCell(Graphics graphics, int cellRow, int cellCol) {
		int cellWorldX = cellCol * 16 - 8;
		int cellWorldY = cellRow * 16 + 8;
		int directionCode = cellTypeAt(cellRow, cellCol);
		projector.setIsometric(cellWorldX, cellWorldY, camera);
		int px = projector.getX();
		int py = projector.getY();
		int cellType = -1;
		// The ground frame from cellTypeAt() goes under margins, objects, trees and the start
		// line, but not under ramp or public tiles.
		if ((cellType = cellValue(cellRow, cellCol)) > -1) {
			// Values 0-12: margin tiles
			if (cellType < 13) {
				roadSprite.drawFrame(graphics, px, py, directionCode);
				rampSprites[0].drawFrame(graphics, px, py, cellType);
				return;
			}
			// Values 13-18: ramp tiles
			cellType -= 13;
			if (cellType < 6) {
				rampSprites[1].drawFrame(graphics, px, py, cellType);
				return;
			}
			// Values 19-20: public tiles
			cellType -= 6;
			if (cellType < 2) {
				publicSprite.drawFrame(graphics, px, py, cellType);
				return;
			}
			// Value 21: decorative object
			cellType -= 2;
			if (cellType < 1) {
				roadSprite.drawFrame(graphics, px, py, directionCode);
				graphics.drawImage(objectsImage, px - objectsImage.getWidth()
						/ 3 + 16, py - objectsImage.getHeight() / 2 + 8, 0);
				return;
			}
			// Value 22: tree
			cellType--;
			if (cellType < 1) {
				roadSprite.drawFrame(graphics, px, py, directionCode);
				graphics.drawImage(treeImage, px, py - treeImage.getHeight()
						+ 8, 0);
				return;
			}
			// Value 23 and above: start line
			roadSprite.drawFrame(graphics, px, py, directionCode);
			// The start sprite is painted into the track buffer, so a change of its frame shows
			// only after the buffer is repainted.
			startSprite.setPosition(px + 8, py + 1);
			startSprite.draw(graphics);
			return;
		}
		roadSprite.drawFrame(graphics, px, py, directionCode);
	}

	// =========================================================================
	// Private method: cellTypeAt(int dx, int dy)
	// =========================================================================
	//
	// Returns the ground code of a sub-cell: raw values 0 and 1 as they are,
	// 2-21 and 25 and above give 1, 22-24 give 0. Outside the track: 0.
	// =========================================================================
	private final int cellTypeAt(int dx, int dy) {
		// dx is a sub-cell row and dy a sub-cell column. Division and % truncate toward zero, so
		// -1 to -7 give grid 0 with a negative offset. inBounds() rejects that, and the point
		// reads as off track.
		int subX = dx / 8; // grid row
		int subY = dy / 8; // grid column
		int parentX = dx % 8; // row within the segment
		int parentY = dy % 8; // column within the segment
		// inBounds() takes the column before the row, hence subY before subX.
		if (inBounds(parentX, parentY, subY, subX)) {
			int segVal;
			if ((segVal = cellTiles[subX][subY][parentX][parentY]) >= 2) {
				if (segVal <= 21) {
					return 1;
				} else if (segVal >= 25) {
					return 1;
				} else {
					return 0;
				}
			} else {
				return (segVal);
			}
		}
		return 0;
	}

	// =========================================================================
	// Private method: inBounds(int, int, int, int)
	// =========================================================================
	//
	// Returns true if the grid cell exists, has segment data, and the
	// position within the segment is inside that data.
	// =========================================================================
	private final boolean inBounds(int tx, int ty, int cellCol, int cellRow) {
		// The column limit is read from row 0, so the grid is taken to be rectangular.
		if (cellCol < cellTiles[0].length && cellCol >= 0 && cellRow < cellTiles.length
				&& cellRow >= 0 && cellTiles[cellRow][cellCol] != null
				&& tx < cellTiles[cellRow][cellCol].length && tx >= 0
				&& ty < cellTiles[cellRow][cellCol][tx].length && ty >= 0) {
			return true;
		}
		return false;
	}

	// =========================================================================
	// Private method: cellValue(int, int)
	// =========================================================================
	//
	// Returns the raw segment value of a sub-cell minus 2, or -1 for raw
	// values below 2 and outside the track.
	// =========================================================================
	private final int cellValue(int localRow, int localCol) {
		// 0 here stands for raw value 2, so callers test > -1 to find any drawable value.
		int subX = localRow / 8; // grid row
		int subY = localCol / 8; // grid column
		int parentX = localRow % 8; // row within the segment
		int parentY = localCol % 8; // column within the segment
		if (inBounds(parentX, parentY, subY, subX)) {
			int segVal;
			if ((segVal = cellTiles[subX][subY][parentX][parentY]) >= 2) {
				return (segVal - 2);
			} else {
				return -1;
			}
		}
		return -1;
	}

	// =========================================================================
	// Public setter: setArcade(boolean arcade)
	// =========================================================================
	//
	// Switches arcade mode and invalidates the loaded track, so the next
	// getMap() reloads it.
	// =========================================================================
	public final void setArcade(boolean arcade) {
		// This does not rebuild trackCells. Pickups match the new mode only after the next
		// loadTrack(), yet update() and paint() read trackCells whenever arcade mode is on.
		System.out.println("set arcade !!!!!");
		arcadeMode = arcade;
		loadedTrack = -1;
	}

	// =========================================================================
	// Core update loop method: update(int keysPressed)
	// =========================================================================
	//
	// Called once per frame. Handles the keys, moves the racers, runs the
	// start sequence and the timers, updates the pickups or the direction
	// hint, and recomputes the current racer's position.
	// =========================================================================
	public final void update(int keysPressed) {
		// Either of these bits hands control to the host and skips the rest of the frame.
		if ((keysPressed & 0x2000) != 0 || (keysPressed & 0x4000) != 0) {
			host.openPauseMenu();
			return;
		}
		// Show the minimap for 30 frames
		if ((keysPressed & 0x1000) != 0)
			mapTimer = 30;
		if ((keysPressed & 0x1000) != 0)
			mapTimer = 30;
		if (mapTimer > 0) {
			mapTimer--;
		}
		if (racing) {
			// The human steers before the finished check. After finishing, input is still read,
			// but the AI, the timer and everything below stop.
			player.steer(keysPressed);
			if (finished) {
				return;
			}
			for (int playerIndex = 1; playerIndex < 4; playerIndex++) {
				racers[playerIndex].advance();
			}
			updateSprites();
			// Let every racer react to every other one
			for (int row = 0; row < 4; row++) {
				for (int column = 0; column < 4; column++) {
					if (row != column) {
						racers[row].avoid(racers[column]);
					}
				}
			}
			advanceTimer();
		} else {
			// Before the start, every racer, the human included, is updated with no keys pressed.
			for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
				racers[playerIndex].steer(0);
				if (finished) {
					return;
				}
			}
			// Start the race after 30 frames
			if (introTimer < 30) {
				introTimer++;
			} else {
				racing = true;
				if (reversed) {
					startSprite.setFrame(1);
				} else {
					startSprite.setFrame(2);
				}
				paintRegion(bufferGraphics, 0, 0, 128, 160);
			}
		}
		hintIndex = -1;
		{
			if (arcadeMode) {
				for (int row = 0; row < trackCells.length; row++) {
					for (int column = 0; column < trackCells[0].length; column++) {
						if (trackCells[row][column] != null) {
							trackCells[row][column].update();
						}
					}
				}
				// Let racers collect the pickup in their cell
				for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
					PlayerData racer = racers[playerIndex];
					int cellRow = racer.getTile().i;
					int cellCol = racer.getTile().j;
					// Tile coordinates are sub-cells. / 8 gives the grid cell, which holds at most
					// one pickup, and isAt() checks the exact sub-cell.
					SimulatorData cell = trackCells[cellRow
							/ 8][cellCol / 8];
					if (cell != null && !cell.isBusy() && cell.isAt(cellRow, cellCol)) {
						cell.onRacer(playerIndex == selectedIndex, racer);
					}
				}
				// While the current racer holds an item, mark the nearest AI racer
				if (current.getItem() != null) {
					// The previous target is cleared every frame and the nearest AI racer is
					// chosen again. It is marked as target only when getColor() is 2, but it is
					// always kept in rival.
					int targetType = current.getItem().getColor();
					int minDist = Integer.MAX_VALUE;
					int playerPosX = current.getPoint().getX();
					int playerPosY = current.getPoint().getY();
					PlayerData closest = null;
					for (int playerIndex = 1; playerIndex < 4; playerIndex++) {
						int dist = Vector2.distanceSquared(playerPosX,
								playerPosY, racers[playerIndex].getPoint());
						if (dist < minDist) {
							minDist = dist;
							closest = racers[playerIndex];
						}
					}
					if (rival != null) {
						rival.setTarget(false);
						rival = null;
					}
					if (closest != null) {
						if (targetType == 2) {
							closest.setTarget(true);
						}
						rival = closest;
					}
				} else {
					updateHint();
				}
			} else {
				updateHint();
			}
		}
		// Adds 100 ms to the frame while the followed racer spins or is crashed.
		if ((current.isSpinning() || current.isCrashed()) && slowWhileSpinning) {
			Resources.sleep(100L);
		}
		updateRanks();
	}

	// =========================================================================
	// Private method: updateHint()
	// =========================================================================
	//
	// Picks the HUD arrow from the direction code of the cell after the one
	// the current racer is in: -5/4 -> 1, -4/5 -> 3, -3/2 -> 0, -2/3 -> 2.
	// =========================================================================
	private final void updateHint() {
		int direction = nextDirection(
				cellRow(current.getPoint().getY()) / 8,
				cellColumn(current.getPoint().getX()) / 8);
		// Codes 1, -1, 6 and -6 match no case and leave hintIndex at -1, so no arrow is drawn.
		switch (direction) {
			case -5 : // fall through
			case 4 :
				hintIndex = 1;
				return;
			case -4 : // fall through
			case 5 :
				hintIndex = 3;
				return;
			case -3 : // fall through
			case 2 :
				hintIndex = 0;
				return;
			case -2 : // fall through
			case 3 :
				hintIndex = 2;
				break;
		}
	}

	// =========================================================================
	// Private method: advanceTimer()
	// =========================================================================
	//
	// Adds 51 ms per frame to the race timer and to the current lap time.
	// =========================================================================
	private final void advanceTimer() {
		// 51 ms per frame, with at most one carry per call. 20 frames add 1020 ms, giving 1 s and
		// 20 ms.
		lapMillis += 51;
		if (lapMillis >= 1000) {
			lapSeconds++;
			lapMillis -= 1000;
			if (lapSeconds == 60) {
				lapSeconds = 0;
				lapMinutes++;
			}
		}
		elapsedMillis += 51;
		if (elapsedMillis >= 1000) {
			elapsedSeconds++;
			elapsedMillis -= 1000;
			if (elapsedSeconds == 60) {
				elapsedSeconds = 0;
				elapsedMinutes++;
			}
		}
	}

	// =========================================================================
	// Public method: commitBestTime()
	// =========================================================================
	//
	// Keeps the current lap time as the best time if it is shorter, then
	// resets the current lap time.
	// =========================================================================
	public final void commitBestTime() {
		// Minutes, then seconds, then milliseconds are compared, and an equal time does not count
		// as better. The 999-minute start value from resetTimers() makes the first lap always
		// count.
		boolean isBest = false;
		if (elapsedMinutes < bestMinutes) {
			isBest = true;
		} else if (elapsedMinutes == bestMinutes) {
			if (elapsedSeconds < bestSeconds) {
				isBest = true;
			} else if (elapsedSeconds == bestSeconds && elapsedMillis < bestMillis) {
				isBest = true;
			}
		}
		if (isBest) {
			bestMinutes = elapsedMinutes;
			bestSeconds = elapsedSeconds;
			bestMillis = elapsedMillis;
		}
		elapsedMinutes = 0;
		elapsedSeconds = 0;
		elapsedMillis = 0;
	}

	// =========================================================================
	// Public method: updateRanks()
	// =========================================================================
	//
	// Computes the position of the current racer: starts at 4 and counts
	// down for every other racer it is ahead of, comparing the counter from
	// getLap() first, then the place along the racing line, then the
	// coordinate along the driving direction within the same cell.
	// =========================================================================
	public final void updateRanks() {
		int worseCount = 4;
		int cellCol = current.getPosition().getX();
		int cellRow = current.getPosition().getY();
		// The current racer must lie inside the grid, since its cell is indexed directly.
		int playerDistance = distanceAt(cellCol, cellRow);
		int row = cellRow(cellRow) / 8;
		int column = cellColumn(cellCol) / 8;
		int cellValue = cellGrid[row][column] + 1;
		if (cellValue > 6)
			cellValue = 6;
		int directionCode = cellValue * cellDirections[row][column];
		for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
			if (racers[playerIndex] != current) {
				if (current.getLap() > racers[playerIndex].getLap()) {
					worseCount--;
					continue;
				}
				if (current.getLap() == racers[playerIndex].getLap()) {
					int targetCol = racers[playerIndex].getPosition().getX();
					int targetRow = racers[playerIndex].getPosition().getY();
					int targetDistance = distanceAt(targetCol, targetRow);
					// && binds tighter than ||, so the last clause of the else-if counts on its
					// own. A current racer on cell 1 with leading set is counted ahead of every
					// racer that has the same counter and sits on a different cell.
					if (playerDistance == targetDistance) {
						// Within the same cell, the step direction decides. Codes that step to a
						// smaller column count the smaller X as ahead, and codes that step to a
						// larger row count the larger Y as ahead. This matches the steps in
						// computeDistances().
						switch (directionCode) {
							case -6 : // fall through
							case -3 : // fall through
							case -2 :
								if (cellCol < targetCol)
									worseCount--;
								break;
							case -5 : // fall through
							case 1 : // fall through
							case 2 :
								if (cellRow > targetRow)
									worseCount--;
								break;
							case -4 : // fall through
							case -1 : // fall through
							case 3 :
								if (cellRow < targetRow)
									worseCount--;
								break;
							case 4 : // fall through
							case 5 : // fall through
							case 6 :
								if (cellCol > targetCol)
									worseCount--;
								break;
						}
					} else if (playerDistance > targetDistance
							&& (targetDistance != 1 || !racers[playerIndex].leading)
							|| playerDistance == 1 && current.leading) {
						worseCount--;
					}
				}
			}
		}
		current.setPlace(worseCount);
	}

	/**
	 * Returns -1 outside the grid and 0 on a grid cell off the racing line. Otherwise it returns
	 * the cell's place along the line, with 1 at the start.
	 */
	public final int distanceAt(int worldX, int worldY) {
		int i = cellColumn(worldX);
		int subRow = cellRow(worldY);
		int cellRow = subRow / 8;
		int cellCol = i / 8;
		if (cellRow < 0 || cellCol < 0 || cellRow >= cellGrid.length
				|| cellCol >= cellGrid[0].length)
			return -1;
		return distanceField[cellRow][cellCol];
	}

	// =========================================================================
	// Private method: nextDirection(int row, int column)
	// =========================================================================
	//
	// Steps from the given grid cell to the next cell along its direction
	// code and returns the direction code of that next cell.
	// =========================================================================
	private final int nextDirection(int row, int column) {
		// Same clamp and stepping as computeDistances(); the next cell must lie inside the grid.
		// Type 3 with sign -1 gives -4, steps one row back, and returns that row's code.
		int type = cellGrid[row][column] + 1;
		if (type > 6)
			type = 6;
		int code = type
				* cellDirections[row][column];
		switch (code) {
			case -2 : // fall through
			case -3 : // fall through
			case -6 :
				column--;
				break;
			case -1 : // fall through
			case -4 : // fall through
			case 3 :
				row--;
				break;
			case 1 : // fall through
			case 2 : // fall through
			case -5 :
				row++;
				break;
			case 4 : // fall through
			case 5 : // fall through
			case 6 :
				column++;
				break;
		}
		code = cellGrid[row][column] < 6
				? (cellGrid[row][column] + 1)
				: 6;
		return code * cellDirections[row][column];
	}

	// =========================================================================
	// Public method: updateCamera()
	// =========================================================================
	//
	// Moves the camera, scrolls the track buffer by the camera delta and
	// redraws only the uncovered strips (or everything on large jumps),
	// then lets every racer update its view and draw into the buffer.
	// =========================================================================
	public final synchronized void updateCamera() {
		updateCameraTarget();
		int scrollX = camera.getX() - lastCamera.getX();
		int scrollY = camera.getY() - lastCamera.getY();
		// A move smaller than the screen in both axes scrolls the buffer and repaints only the
		// uncovered strips. Anything larger repaints the whole buffer.
		if (scrollX > -128 && scrollX < 128 && scrollY > -160 && scrollY < 160) {
			if (scrollX <= 0 && scrollY <= 0) {
				scrollDown(-scrollX, -scrollY);
			} else if (scrollX >= 0 && scrollY >= 0) {
				scrollUpRight(scrollX, scrollY);
			} else if (scrollX <= 0 && scrollY >= 0) {
				scrollUpLeft(-scrollX, scrollY);
			} else {
				scrollDownRight(scrollX, -scrollY);
			}
		} else {
			paintRegion(bufferGraphics, 0, 0, 128, 160);
		}
		for (int playerIndex = 0; playerIndex < 4; playerIndex++) {
			racers[playerIndex].updateView(camera);
			// Racers update and draw after the buffer has been scrolled, so they use the new
			// camera position.
			racers[playerIndex].drawOnBuffer(bufferGraphics);
		}
	}

	public final void updateCameraTarget() {
		lastCamera.copyFrom(camera);
		int targetX = current.getPosition().getX();
		int targetY = current.getPosition().getY();
		int followX = followCamera.getX();
		int followY = followCamera.getY();
		if (followX != targetX) {
			// The followed point closes half the gap each frame: a 40 px gap becomes 20, then 10.
			followCamera.setX((followX + targetX) / 2);
		}
		if (followY != targetY) {
			followCamera.setY((followY + targetY) / 2);
		}
		int offsetX = (PlayerData.cameraX);
		int offsetY = (PlayerData.cameraY);
		if (cameraX != offsetX) {
			if (Math.abs(cameraX - offsetX) > 128) { // gap exceeds screen width -- halve it
				cameraX = (cameraX + PlayerData.cameraX) / 2;
			} else if (cameraX < offsetX) {
				// Otherwise the offset moves by cameraStep, 3 px per frame, and stops exactly on
				// the target.
				cameraX += cameraStep;
				if (cameraX > offsetX) {
					cameraX = offsetX; // snap to avoid overshoot
				}
			} else {
				cameraX -= cameraStep;
				if (cameraX < offsetX) {
					cameraX = offsetX; // snap to avoid overshoot
				}
			}
		}
		if (cameraY != offsetY) {
			if (Math.abs(cameraY - offsetY) > 160) { // gap exceeds screen height -- halve it
				cameraY = (cameraY + PlayerData.cameraY) / 2;
			} else if (cameraY < offsetY) {
				cameraY += cameraStep;
				if (cameraY > offsetY) {
					cameraY = offsetY; // snap to avoid overshoot
				}
			} else {
				cameraY -= cameraStep;
				if (cameraY < offsetY) {
					cameraY = offsetY; // snap to avoid overshoot
				}
			}
		}
		camera.setIsometricOffset(followCamera, cameraX, cameraY);
	}

	/**
	 * Both deltas are zero or negative. The picture shifts right by scrollX and up by scrollY, and
	 * the left and bottom strips are repainted. Strips are at least 10 px wide, so even a zero
	 * move repaints both edges.
	 */
	private final void scrollDown(int scrollX, int scrollY) {
		copyScrolledRegion(bufferGraphics, 0, scrollY, 128 - scrollX,
				160 - scrollY, scrollX, 0);
		if (scrollX < 10)
			scrollX = 10;
		if (scrollY < 10)
			scrollY = 10;
		paintRegion(bufferGraphics, 0, 0, scrollX, 160);
		paintRegion(bufferGraphics, 0, 160 - scrollY, 128, scrollY);
		bufferGraphics.setClip(0, 0, 128, 160);
	}

	/**
	 * Both deltas are positive. The picture shifts left by scrollX and down by scrollY, and the
	 * top and right strips are repainted. A zero delta stays zero here, so its strip has no area.
	 */
	private final void scrollUpRight(int scrollX, int scrollY) {
		copyScrolledRegion(bufferGraphics, scrollX, 0, 128 - scrollX,
				160 - scrollY, 0, scrollY);
		if (scrollX < 10 && scrollX > 0)
			scrollX = 10;
		if (scrollY < 10 && scrollY > 0)
			scrollY = 10;
		paintRegion(bufferGraphics, 0, 0, 128, scrollY);
		paintRegion(bufferGraphics, 128 - scrollX, scrollY, scrollX,
				160 - scrollY);
		bufferGraphics.setClip(0, 0, 128, 160);
	}

	/**
	 * X delta negative, Y delta positive. The picture shifts right and down, and the top and left
	 * strips are repainted, each at least 10 px.
	 */
	private final void scrollUpLeft(int scrollX, int scrollY) {
		copyScrolledRegion(bufferGraphics, 0, 0, 128 - scrollX, 160 - scrollY,
				scrollX, scrollY);
		if (scrollX < 10)
			scrollX = 10;
		if (scrollY < 10)
			scrollY = 10;
		paintRegion(bufferGraphics, 0, 0, 128, scrollY);
		paintRegion(bufferGraphics, 0, scrollY, scrollX, 160 - scrollY);
		bufferGraphics.setClip(0, 0, 128, 160);
	}

	/**
	 * X delta positive, Y delta negative. The picture shifts left and up, and the right and bottom
	 * strips are repainted.
	 */
	private final void scrollDownRight(int scrollX, int scrollY) {
		copyScrolledRegion(bufferGraphics, scrollX, scrollY, 128 - scrollX,
				160 - scrollY, 0, 0);
		if (scrollX < 10 && scrollX > 0)
			scrollX = 10;
		if (scrollY < 10 && scrollY > 0)
			scrollY = 10;
		paintRegion(bufferGraphics, 128 - scrollX, 0, scrollX, 160);
		paintRegion(bufferGraphics, 0, 160 - scrollY, 128, scrollY);
		bufferGraphics.setClip(0, 0, 128, 160);
	}

	// =========================================================================
	// Private method: copyScrolledRegion(Graphics, int, int, int, int, int, int)
	// =========================================================================
	//
	// Copies the track buffer through the scratch image and draws it back
	// shifted from (srcX, srcY) to (destX, destY).
	// =========================================================================
	private final void copyScrolledRegion(Graphics graphics, int srcX,
			int srcY, int width, int height, int destX, int destY) {
		// MIDP leaves drawing an image onto its own Graphics undefined. So the whole buffer is
		// first copied into scrollBuffer, then drawn back at offset (destX - srcX, destY - srcY).
		Graphics sg = this.scrollGraphics;

		Image src = buffer;
		Image dst = scrollBuffer;

		int sx = srcX;
		int sy = srcY;
		int dx = destX;
		int dy = destY;

		if (sx >= dx && sy <= dy) {
			for (int col = 0; col < 1; col++) {
				int sxt = col * 128 / 1;
				for (int row = 0; row >= 0; row--) {
					int syt = row * 160 / 1;
					sg.drawImage(src, -sxt, -syt, 0);
					graphics.drawImage(dst, sxt + (dx - sx), syt
							+ (dy - sy), 0);
				}
			}
		} else if (sx <= dx && sy <= dy) {
			for (int col = 0; col >= 0; col--) {
				int sxt = col * 128 / 1;
				for (int row = 0; row >= 0; row--) {
					int syt = row * 160 / 1;
					sg.drawImage(src, -sxt, -syt, 0);
					graphics.drawImage(dst, sxt + (dx - sx), syt
							+ (dy - sy), 0);
				}
			}
		} else if (sx >= dx && sy >= dy) {
			for (int col = 0; col < 1; col++) {
				int sxt = col * 128 / 1;
				for (int row = 0; row < 1; row++) {
					int syt = row * 160 / 1;
					sg.drawImage(src, -sxt, -syt, 0);
					graphics.drawImage(dst, sxt + (dx - sx), syt
							+ (dy - sy), 0);
				}
			}
		} else if (sx <= dx && sy >= dy) {
			for (int col = 0; col >= 0; col--) {
				int sxt = col * 128 / 1;
				for (int row = 0; row < 1; row++) {
					int syt = row * 160 / 1;
					sg.drawImage(src, -sxt, -syt, 0);
					graphics.drawImage(dst, sxt + (dx - sx), syt
							+ (dy - sy), 0);
				}
			}
		}
	}

	static {
		// Runs once at class initialisation. The leading slash makes the resource path absolute.
		trackNames = (Resources.readStrings(
				new DataInputStream("".getClass()
						.getResourceAsStream("/track_names.bin"))));
	}

} // class TrackRenderer
