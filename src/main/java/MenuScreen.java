import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

	// option values, indexed by option ID - 7
	private static int _savedValues[] = { 0, 0, RmsStorage.getSetting0(), RmsStorage.getSetting1(), 0, 0, 0, 0, 0, 0 };

	/**
	 * Slot 2 holds option 9's page and slot 3 holds option 10's; both start from stored settings.
	 */
	public static final int getMusic() {
		return _savedValues[2];
	}

	public static final int getBonus() {
		return _savedValues[4];
	}

	public static final int getSound() {
		return _savedValues[5];
	}

	public static final void setSound(int sound) {
		_savedValues[5] = sound;
		// Page 0 is the option's first value (17), which applyOption also treats as on. The same
		// holds for setBonus.
		TrackRenderer.soundEnabled = sound == 0;
	}

	public static final void setBonus(int bonus) {
		_savedValues[4] = bonus;
		PlayerData.bonusEnabled = bonus == 0;
	}

	public static final void setMusic(int music, int state) {
		_savedValues[2] = music;
		SettingsStore.setMusic(music, state);
		RmsStorage.setSetting0(music);

	}

	// menu ID
	private int _menu;

	private int _items;

	// current menu option
	private int _selectedItem = -1;

	private int _drawedOption = -1;

	private int _previousMenu = -1;

	/** Listener for state changes. */
	private GameScreen _listener;

	// menu resources
	private ImageSprite _menuBars;

	private Image _flag;

	private Image _logo;

	private ImageSprite _arrows;

	private Image _gradientLeft;

	private Image _gradientRight;

	private Image _gradientBottom;

	private Image _rooster;

	private Image _selectedRooster;

	private Image _lockedRooster;

	private int _x;

	private int _y;

	private int _dx0;

	private int _dx1;

	private int _rowSelection;

	private int _countdown = 0;

	private boolean _itemState = false;

	private boolean _trackLocked = false;

	private Image _trackImage = null;

	private int _playerType = 0;

	private Image _playerImage = null;

	private char[] _initials = new char[] { 'A', 'A', 'A' };

	private int _selectedLetter = 0;

	private int _selectedPage = -1;

	private static final String _shortMessage;

	static {
		// message closing every result panel
		String[] messages;
		// The third string of short_messages.bin closes every result panel.
		_shortMessage = (messages = Resources.readStrings(new DataInputStream("".getClass().getResourceAsStream(
				"/short_messages.bin"))))[2];
	}

	private String[] _menuData;

	private String[] _helpMessages;

	private String[] _scoreMessages;

	/** Whether menu is initialized. */
	private boolean _initialized = false;

	private int _pageIndex = 0;

	private int _panelHeight = 0;

	private int _panelWidth;

	private int _panelHeightReached;

	/** Whether the result panel waits to be dismissed. */
	private boolean _panelShown = false;

	private boolean _panelEnded = true;

	private String[] _panelData;

	private ScoreRecord _scoreRecord = new ScoreRecord();

	private int _linesPerPage;

	private int _contentWidth;

	private int _maximumMovement = 0;

	private int _panelTargetWidth;

	private int _animationFrame = 0;

	private boolean _arcadeGame = false;

	private int _score = 1000;

	private int _milliseconds = 50;

	private int _track = 0;

	private int _place = 1;

	private int _minutes = 1;

	private int _seconds = 23;

	private int _stagesFinished;

	private ImageSprite _panelImage = null;

	private int[] _panelIndexes = null;

	private String[] _panelExtraData = null;

	private int[][] _objectsData;

	public MenuScreen(GameScreen listener) {
		_listener = listener;
		// Starting at -1 shows only the background until the first key opens the main menu.
		_menu = -1;
		// read from file the last stage won in simulator game
		_stagesFinished = RmsStorage.getSetting2();
	}

	/**
	 * Loads resources needed by the menu.
	 */
	public final void loadResources() {
		if (!_initialized) {
			System.out.println("load menu resources");

			// Thread.yield between loading steps lets other threads run during the load.
			Thread.yield();
			// load fonts for the menu
			FontRenderer.loadMenuFonts();
			Thread.yield();

			// load sprites
			int i, length;
			Image image;

			// load menu bars
			image = Resources.loadImage("menu_bars");
			Thread.yield();
			// Two frames: drawBackground draws frame 0 on the left and frame 1 on the right.
			_menuBars = new ImageSprite(image, image.getWidth() / 2, image.getHeight());
			Thread.yield();

			Image arrows = Resources.loadImage("menu_arrows");
			// The strip has six frames: three for the left arrow and three for the right.
			_arrows = new ImageSprite(arrows, arrows.getWidth() / 6, arrows.getHeight());
			Thread.yield();

			// load logo
			_logo = Resources.loadImage("menu_logo");
			Thread.yield();
			_x = (128 - _logo.getWidth()) / 2;
			_y = 0;

			_flag = Resources.loadImage("menu_flag");

			// number of flag tiles covering the screen height
			_flagTiles = 160 / _flag.getHeight();
			// Rounds up. For example, a flag height of 48 gives 160 / 48 = 3 remainder 16, so 4
			// tiles.
			if (160 % _flag.getHeight() > 0)
				_flagTiles++;

			Thread.yield();
			_gradientLeft = Image.createImage(image.getWidth() / 5, (_logo.getHeight() + _y) * 50 / 100);
			Thread.yield();
			Graphics g = _gradientLeft.getGraphics();
			// Each row is clipped to one line and shows the top pixel row of the bar image, so the
			// strip is that row repeated downward.
			for (length = 0; length < _gradientLeft.getHeight(); length++) {
				g.setClip(0, length, _gradientLeft.getWidth(), 1);
				g.drawImage(image, 0, length, 0);
			}

			Thread.yield();
			// Spans the gap between the two bottom bar caps plus one pixel of overlap on each
			// side. drawBackground places it at frame width - 1.
			_gradientBottom = Image.createImage(128 - image.getWidth() + 2, _gradientLeft.getWidth() / 2);
			Thread.yield();

			g = _gradientBottom.getGraphics();
			// Each column shows image column getWidth() / 2 + 1, repeated across the width.
			for (i = 0; i < _gradientBottom.getWidth(); i++) {
				g.setClip(i, 0, 1, _gradientBottom.getHeight());
				g.drawImage(image, i - image.getWidth() / 2 - 1, _gradientBottom.getHeight() - image.getHeight() / 2
						+ 1, 0);
			}

			Thread.yield();
			_gradientRight = Image.createImage(_gradientLeft.getWidth(), _gradientLeft.getHeight());
			g = _gradientRight.getGraphics();
			Thread.yield();
			for (length = 0; length < _gradientRight.getHeight(); length++) {
				g.setClip(0, length, _gradientRight.getWidth(), 1);
				// Right-aligned, so the strip repeats the rightmost columns of the image's top
				// row.
				g.drawImage(image, _gradientRight.getWidth() - image.getWidth(), length, 0);
			}

			Thread.yield();
			// load image for rooster
			_rooster = Resources.loadImage("rooster");

			Thread.yield();
			_selectedRooster = Resources.loadImage("rooster_select");

			Thread.yield();
			_lockedRooster = Resources.loadImage("locker");

			// load player image
			Thread.yield();
			System.out.println("load player " + PlayerData.playerTypes[_playerType]);

			Thread.yield();
			_playerImage = Resources.loadNamedImage("player", PlayerData.playerTypes[_playerType]);
			Thread.yield();
			System.out.println("end load player");

			// page counts of the help and score texts
			length = 0;
			// Both counts stay 0 if reading fails, which leaves rows 15 and 16 with no pages.
			i = 0;

			// load menu data
			try {
				InputStream stream = "".getClass().getResourceAsStream("/lng.bin");
				DataInputStream dinStream = new DataInputStream(stream);

				// The reads follow the order of lng.bin: string table, help text, score text.
				_menuData = Resources.readStrings(dinStream);
				// Leaves room for both side strips and for the arrows beside paged text.
				_contentWidth = 128 - _gradientLeft.getWidth() * 2 - _arrows.getFrameWidth() * 5;

				// load help text
				_helpMessages = wrapText(_contentWidth, readString(dinStream), 4);

				// Pages take 60% of the screen height. For example, a font height of 8 gives 160 /
				// 8 * 6 / 10 = 12 lines. The result must be at least 1, because the page counts
				// divide by it.
				_linesPerPage = 160 / FontRenderer.getFontHeight(4) * 6 / 10;

				// Page count rounded up; 25 lines at 12 per page gives 3 pages. It sizes row 15 of
				// _objectsData.
				length = _helpMessages.length / _linesPerPage;

				if (_helpMessages.length % _linesPerPage > 0)
					length++;

				// load score text
				_scoreMessages = wrapText(_contentWidth, readString(dinStream), 4);

				i = _scoreMessages.length / _linesPerPage;

				if (_scoreMessages.length % _linesPerPage > 0)
					i++;

				stream.close();
				dinStream.close();
			}

			catch (Exception exc) {
				exc.printStackTrace();
			}
			Thread.yield();
			System.out.println("load menu resources");

			// create menu data tables
			_objectsData = new int[][] { { 1, 2, 3, 4, 5, 6 }, { 7, 8, 14, 22, 0 }, { 7, 8, 14, 22, 0 },
					{ 9, 10, 0 }, { 11, 12, 13, 0 }, { 15, 16, 0 }, new int[0],
					new int[TrackRenderer.getTrackCount()],
					new int[2], { 17, 18 }, { 17, 18 }, { 17, 18 }, { 17, 18 }, { 19, 20, 21 },
					{ 2, 3, 4 }, new int[length], new int[i], new int[0], new int[0], new int[0], new int[0],
					new int[0], new int[0], new int[0], { 0 }, { 24 } };

			_initialized = true;
		}
	}

	/**
	 * Discards resources used by the menu.
	 */
	public final void discardResources() {
		if (_initialized) {
			System.out.println("discard menu resources");

			// discard fonts
			FontRenderer.discardMenuFonts();

			// clear objects data
			_objectsData = null;

			// clear sprites
			_arrows.dispose();
			// Setting _initialized to false lets a later loadResources rebuild everything.
			_arrows = null;
			_logo = null;
			_flag = null;
			_gradientLeft = null;
			_menuBars.dispose();
			_menuBars = null;
			_gradientBottom = null;
			_gradientRight = null;
			_selectedRooster = null;
			_rooster = null;
			_playerImage = null;

			// clear menu data
			_menuData = null;
			_lockedRooster = null;

			_helpMessages = null;
			_scoreMessages = null;
			_panelData = null;

			_initialized = false;

			Resources.releaseCache();
			System.out.println("end discard menu resources");
		}

	}

	/**
	 * Splits text into lines fitting the given width. A "|" word starts a new
	 * line.
	 *
	 * @param width
	 *            line width (pixels)
	 * @param message
	 *            text to split
	 * @param font
	 *            used font
	 * @return array of lines
	 */
	private final String[] wrapText(int width, String message, int font) {
		// A trailing space is appended, so every word, the last included, ends at a space and
		// indexOf never returns -1 in the loop. An empty message yields one empty line.
		Vector vector = new Vector();

		// add space
		message = new StringBuffer().append(message).append(" ").toString();

		// search for first space
		int i = message.indexOf(" ");
		// The first word always opens the first line, even if it is wider than width.
		vector.addElement(message.substring(0, i));

		// calculate remaining text
		message = message.substring(i + 1, message.length());

		// go through text until last space
		while (message.length() > 0) {
			// find next word end
			i = message.indexOf(" ");

			// extract word
			String word = message.substring(0, i);

			// collect last row
			String str = vector.lastElement().toString();

			if (word.equals("|")) {
				vector.addElement("");
			} else {
				// see if text will fit on a line
				int j;
				// Measured without the joining space, so a line can end up one space wider than
				// width.
				if ((j = FontRenderer.measureText(new StringBuffer().append(str).append(word).toString(), font)) > width) {
					// add string to a new line
					vector.addElement(word);
				}

				else {
					// add string to existing text
					int k = vector.size() - 1;
					vector.setElementAt(new StringBuffer().append(str).append(" ").append(word).toString(), k);
				}
			}
			// extract remaining text
			message = message.substring(i + 1, message.length());
		}

		// building the string array
		String[] lines = new String[vector.size()];
		for (i = 0; i < vector.size(); i++)
			lines[i] = vector.elementAt(i).toString();

		return lines;
	}

	/**
	 * Reads string from DataInputStream.
	 *
	 * @param din
	 *            DataInputStream
	 * @return read string
	 */
	public final String readString(DataInputStream din) {
		char[] string = null;

		try {
			int length, i;

			// The length is a signed 16-bit count, and each character is one unsigned byte, so
			// only codes 0 to 255 can be read.
			length = din.readShort();
			char[] chars = new char[length];

			for (i = 0; i < length; i++)
				chars[i] = (char) din.readUnsignedByte();

			string = chars;
		}

		catch (IOException exc) {
			exc.printStackTrace();
		}

		return new String(string);
	}

	/**
	 * Returns index of selected player.
	 *
	 * @return player index
	 */
	public final int getPlayerIndex() {
		return _playerType;
	}

	/**
	 * Draws panel with given content data on screen.
	 *
	 * @param g
	 *            Graphics
	 * @param panelData
	 *            strings displayed on panel
	 * @param image
	 *            source for image to be drawn on panel
	 * @param indexes
	 *            indexes of image to be drawn
	 * @param extraData
	 *            strings to be displayed
	 */
	public final void drawPanel(Graphics g, String[] panelData, ImageSprite image, int[] indexes, String[] extraData) {
		// panel clip area
		int x, y;

		// The panel is centred on screen point (64, 80). The clip adds 5 pixels on each side for
		// the 3-pixel border.
		x = 64 - _panelWidth / 2;
		y = 80 - _panelHeightReached / 2;
		g.setClip(x - 5, y - 5, _panelWidth + 10, _panelHeightReached + 10);

		// fill panel area
		g.setColor(408675);
		g.fillRoundRect(x - 3, y - 3, _panelWidth + 6, _panelHeightReached + 6, _panelWidth / 5,
				_panelHeightReached / 5);
		g.setColor(14662);
		g.fillRoundRect(x, y, _panelWidth, _panelHeightReached, _panelWidth / 5, _panelHeightReached / 5);

		int lineStart = x;
		int lineLength = _panelWidth;
		int fontHeight = FontRenderer.getFontHeight(4);
		int lineWidth;

		// for each line
		for (int i = 0, k = panelData.length; i < k; ++i) {
			// draw text centred on the panel
			lineWidth = FontRenderer.measureText(panelData[i], 4);
			int lineX = lineStart + lineLength / 2 - lineWidth / 2;
			y += fontHeight;
			FontRenderer.drawText(g, panelData[i], lineX, y, 4);
		}

		// One blank line separates the text from the icons.
		y += fontHeight;

		// draw image
		if (image != null) {
			// Icons are spaced 4/3 of a frame width apart, and the row is centred by half its
			// total width.
			int xPosition = lineStart + lineLength / 2
					- image.getFrameWidth() * 4 / 3 * indexes.length / 2;

			for (int i = 0; i < indexes.length; i++) {
				image.drawFrame(g, xPosition, y, indexes[i]);
				xPosition += image.getFrameWidth() * 4 / 3;
			}

			y += image.getFrameHeight();
		}

		if (extraData != null) {
			for (int i = 0, k = extraData.length; i < k; ++i) {
				lineWidth = FontRenderer.measureText(extraData[i], 4);
				int lineX = lineStart + lineLength / 2 - lineWidth / 2;
				y += fontHeight;
				FontRenderer.drawText(g, extraData[i], lineX, y, 4);
			}
		}
	}

	/**
	 * Moves panel to it's expected size.
	 *
	 */
	public final void animatePanel() {
		// set panel dimensions
		if ((_panelWidth < _panelTargetWidth - 1) || (_panelWidth > _panelTargetWidth + 1)) {
			// This halves the gap on each call and stops within 1 of the target. For example,
			// toward 100 from 0 it gives 50, 75, 87, 93, 96, 98, 99. Shrinking toward 0 stops at
			// 1, which is why _panelEnded tests for <= 1.
			_panelWidth = (_panelWidth + _panelTargetWidth) / 2;
		}

		if ((_panelHeightReached < _panelTargetHeight - 1) || (_panelHeightReached > _panelTargetHeight + 1)) {
			_panelHeightReached = (_panelHeightReached + _panelTargetHeight) / 2;
		}

		_panelEnded = (_panelWidth <= 1) && (_panelHeightReached <= 1);
	}

	/**
	 * Paints the menu on screen.
	 *
	 * @param g
	 *            Graphics
	 */
	public final void paint(Graphics g) {
		// set canvas clip to default
		g.setClip(0, 0, 128, 160);

		// paint background
		drawBackground(g);

		switch (_menu) {
		case -1:
		case 6:
			return;

		case 24:
			drawInitials(g);
			break;

		case 25:
			drawResults(g);
			break;

		default:
			drawMenu(g);
			break;
		}

		if (!_panelEnded)
			drawPanel(g, _panelData, _panelImage, _panelIndexes, _panelExtraData);
	}

	/**
	 * Draws screen for selecting initials.
	 *
	 * @param g
	 *            Graphics
	 */
	private final void drawInitials(Graphics g) {
		String caption;
		int i;
		int fontHeight = FontRenderer.getFontHeight(0);

		// calculate rendering coordinates
		int pen_x, pen_y;
		int width = _rooster.getWidth();
		int height = _rooster.getHeight();

		// Centres the two caption lines and the rooster image vertically.
		pen_y = (160 - height - 2 * fontHeight) / 2;

		// draw text showing what is going on
		if (_arcadeGame)
			caption = "NEW BEST SCORE";
		else
			caption = "NEW BEST TIME";

		pen_x = (128 - FontRenderer.measureText(caption, 0)) / 2;
		FontRenderer.drawText(g, caption, pen_x, pen_y, 0);

		pen_y += fontHeight;
		pen_x = (128 - FontRenderer.measureText("INSERT INITIALS", 0)) / 2;
		FontRenderer.drawText(g, "INSERT INITIALS", pen_x, pen_y, 0);

		pen_y += fontHeight;
		pen_x = (128 - width) / 2;

		// draw rooster background selection
		g.drawImage(_rooster, pen_x, pen_y, 0);
		// Letter slots sit at one quarter, one half and three quarters of the rooster width, 3/8
		// of its height down.
		pen_x += width / 4;
		pen_y += 3 * height / 8;

		// draw every initial letter
		int selectWidth = _selectedRooster.getWidth();
		int selectHeight = _selectedRooster.getHeight();

		int fontHeight2 = FontRenderer.getFontHeight(1);
		int letterWidth;

		for (i = 0; i < 3; ++i) {
			letterWidth = FontRenderer.charWidth(_initials[i], 1);

			if (i == _selectedLetter)
				g.drawImage(_selectedRooster, pen_x - selectWidth / 2, pen_y - selectHeight / 2, 0);

			FontRenderer.drawChar(g, _initials[i], pen_x - letterWidth / 2, pen_y - fontHeight2 / 2, 1);
			pen_x += width / 4;
		}
	}

	/**
	 * Draws screen with information after last page.
	 *
	 * @param g
	 *            Graphics
	 */
	private final void drawResults(Graphics g) {
		int pen_y;
		int i, j;

		// The lines are centred as a block on the screen.
		j = _panelData.length;
		int fontHeight = FontRenderer.getFontHeight(4);
		pen_y = (160 - j * fontHeight) / 2;

		// draw every line (if any)
		for (i = 0; i < j; ++i) {
			FontRenderer.drawText(g, _panelData[i], (128 - FontRenderer.measureText(_panelData[i], 4)) / 2, pen_y + i
					* fontHeight, 4);
		}
	}

	/**
	 * Draws background for menu screen.
	 *
	 * @param g
	 *            Graphics
	 */
	public final void drawBackground(Graphics g) {
		// draw flag signs
		for (int i = 0; i < _flagTiles; ++i) {
			g.drawImage(_flag, _dx1, i * _flag.getHeight(), 0);
			g.drawImage(_flag, _dx0, i * _flag.getHeight(), 0);
		}
		// draw logo
		g.drawImage(_logo, _x, _y, 0);

		// draw left and right side bars
		g.drawImage(_gradientLeft, 0, 0, 0);
		g.drawImage(_gradientRight, 128 - _gradientRight.getWidth(), 0, 0);
		_menuBars.drawFrame(g, 0, _gradientLeft.getHeight(), 0);
		_menuBars.drawFrame(g, 128 - _menuBars.getFrameWidth(), _gradientRight.getHeight(), 1);

		int i, j;
		for (i = 0, j = (160 - (_gradientLeft.getHeight() + _menuBars.getFrameHeight() * 3 / 2))
				/ _gradientLeft.getHeight(); i < j + 1; i++) {
			g.drawImage(_gradientLeft, 0, _gradientLeft.getHeight() + _menuBars.getFrameHeight() + i
					* _gradientLeft.getHeight(), 0);

			g.drawImage(_gradientRight, 128 - _gradientRight.getWidth(), _gradientLeft.getHeight()
					+ _menuBars.getFrameHeight() + i * _gradientLeft.getHeight(), 0);
		}

		_menuBars.drawFrame(g, 0, 160 - _menuBars.getFrameHeight() / 2, 0);
		_menuBars.drawFrame(g, 128 - _menuBars.getFrameWidth(), 160 - _menuBars.getFrameHeight() / 2, 1);
		g.drawImage(_gradientBottom, _menuBars.getFrameWidth() - 1, 160 - _gradientBottom.getHeight(), 0);
	}

	/**
	 * Draws menu elements.
	 *
	 * @param g
	 *            Graphics
	 */
	public final void drawMenu(Graphics g) {
		String caption;
		int y, i;
		int fontHeight;
		int extent;

		fontHeight = FontRenderer.getFontHeight(1);
		// Centres the rows and any open panel below the top strip. Rows step by 2/3 of a font
		// height, so lines overlap.
		y = _gradientLeft.getHeight() + _menuBars.getFrameHeight() * 2 / 3
				+ (160 - (_gradientLeft.getHeight() + _menuBars.getFrameHeight() * 2 / 3 + (fontHeight * _items
						* 2 / 3 + _panelHeight))) / 2;

		// draw all elements above current option
		for (i = 0; i < _selectedItem; ++i) {
			// Each entry of _objectsData is both the index of its caption in _menuData and the
			// action ID runAction receives. The two tables must stay aligned.
			caption = _menuData[_objectsData[_menu][i]];
			int xPosition = (128 - FontRenderer.measureText(caption, 1)) / 2;
			FontRenderer.drawText(g, caption, xPosition, y, 1);
			y += fontHeight * 2 / 3;
		}

		// draw current option
		caption = _menuData[_objectsData[_menu][_selectedItem]];
		extent = FontRenderer.measureText(caption, 0);

		if (_items == 1)
			// draw the single option at the bottom
			FontRenderer.drawText(g, caption, (128 - extent) / 2, 160 - FontRenderer.getFontHeight(0) / 2, 0);

		else {
			FontRenderer.drawText(g, caption, (128 - extent) / 2, y, 0);
			y += FontRenderer.getFontHeight(0) * 2 / 3;
		}

		// draw selected option content
		if (_panelHeight > 0) {
			drawItemPanel(g, y);
			y += _panelHeight;
		}

		// draw all elements below current option
		for (i = _selectedItem + 1; i < _items; ++i) {
			caption = _menuData[_objectsData[_menu][i]];
			extent = FontRenderer.measureText(caption, 1);
			FontRenderer.drawText(g, caption, (128 - extent) / 2, y, 1);
			y += fontHeight * 2 / 3;
		}
	}

	/**
	 * Draws selected item panels.
	 *
	 * @param g
	 *            Graphics
	 * @param y
	 *            position of basis level
	 */
	private final void drawItemPanel(Graphics g, int y) {
		int xPosition = 0, iw = 0, px = 0;
		int fontHeight = FontRenderer.getFontHeight(0);

		// default offset
		int basis = fontHeight / 2;
		int fontTop = 0;

		// make room for left and right arrows
		g.setClip(0, y - basis, 128, _panelHeight + basis / 2);

		// The clip just set grows with _panelHeight, so content is revealed as the panel opens. It
		// starts half a font line above y to leave room for the arrows.
		switch (_drawedOption) {
		case -1:
		case 6:
			return;

		case 7: // track menu
			// draw rooster image
			Image trackImage = _trackImage;
			xPosition = (128 - trackImage.getWidth()) / 2;
			g.drawImage(trackImage, xPosition, y, 0);

			if (_trackLocked)
				// draw lock on rooster
				g.drawImage(_lockedRooster, xPosition + trackImage.getWidth() / 2 - _lockedRooster.getWidth() / 2, y
						+ trackImage.getHeight() / 2 - _lockedRooster.getHeight() / 2, 0);

			int textY = y + trackImage.getHeight();
			for (int i = 0; i < 2; i++) {
				FontRenderer.drawText(g, _trackInfo[i],
						(128 - FontRenderer.measureText(_trackInfo[i], 4)) / 2, textY + (i + 1)
								* FontRenderer.getFontHeight(4), 4);
			}

			// Raises the arrows 7 pixels beside the track image.
			fontTop = -7;
			iw = trackImage.getWidth();
			px = _panelHeight / 2;
			break;

		case 8: // players menu
			Image playerImage = _playerImage;
			xPosition = (128 - playerImage.getWidth()) / 2;
			g.drawImage(playerImage, xPosition, y, 0);
			iw = playerImage.getWidth();
			px = _panelHeight / 2;
			break;

		case 14: // laps
			String laps;
			xPosition = (128 - FontRenderer.measureText(laps = new StringBuffer().append("").append(
					TrackRenderer.laps).toString(), 0)) / 2;
			FontRenderer.drawText(g, laps, xPosition, y, 0);
			iw = FontRenderer.measureText(laps, 0);
			px = 0;
			break;

		case 15: // paged help text
			// The last page can hold fewer lines. With 25 lines at 12 per page, page 2 shows 1.
			int lines = Math.min(_linesPerPage, _helpMessages.length - _pageIndex * _linesPerPage);
			// draw every line
			for (int j = _pageIndex * _linesPerPage; j < _pageIndex * _linesPerPage + lines; j++) {
				FontRenderer.drawText(g, _helpMessages[j], (128 - FontRenderer.measureText(_helpMessages[j], 4)) / 2, y
						+ (j - _pageIndex * _linesPerPage) * FontRenderer.getFontHeight(4), 4);
			}

			// place arrows beside the text
			px = (_panelHeight / 2 - FontRenderer.getFontHeight(0) / 2);
			iw = _contentWidth;
			// The arrows frame the whole text column rather than a single line width.
			xPosition = _gradientLeft.getWidth() + _arrows.getFrameWidth() * 5 / 2;
			break;

		case 16: // paged score text
			lines = Math.min(_linesPerPage, _scoreMessages.length - _pageIndex * _linesPerPage);
			// draw every line
			for (int j = _pageIndex * _linesPerPage; j < _pageIndex * _linesPerPage + lines; j++) {
				FontRenderer.drawText(g, _scoreMessages[j], (128 - FontRenderer.measureText(_scoreMessages[j], 4)) / 2, y
						+ (j - _pageIndex * _linesPerPage) * FontRenderer.getFontHeight(4), 4);
			}

			// place arrows beside the text
			px = (_panelHeight / 2 - FontRenderer.getFontHeight(0) / 2);
			iw = _contentWidth;
			xPosition = _gradientLeft.getWidth() + _arrows.getFrameWidth() * 5 / 2;
			break;

		case 9:
		case 10:
		case 11: // bonus usage
		case 12: // sound effects
		case 13: // track selection
				// show the text of the selected value
			String option;
			xPosition = (128 - FontRenderer.measureText(option = _menuData[_objectsData[_drawedOption][_pageIndex]], 0)) / 2;
			FontRenderer.drawText(g, option, xPosition, y, 0);
			iw = FontRenderer.measureText(option, 0);
			px = 0;
			break;

		default:
			break;
		}

		// draw image for left arrows if neccessary
		if (_pageIndex > 0)
			drawLeftArrows(g, xPosition, y + px + fontTop);

		// draw image for right arrows if neccessary
		if (_pageIndex < _objectsData[_drawedOption].length - 1)
			drawRightArrows(g, xPosition + iw, y + px + fontTop);

		g.setClip(0, 0, 128, 160);
	}

	/**
	 * Draws arrows on the left side.
	 *
	 * @param g
	 *            Graphics
	 * @param x
	 *            left starting position
	 * @param y
	 *            centre position
	 */
	private final void drawLeftArrows(Graphics g, int x, int y) {
		// Left arrows use frames 0 to 2 of the arrow strip, and right arrows use frames 3 to 5.
		// The frame offset makes the three arrows ripple as _animationFrame changes.
		for (int i = 0; i < 3; ++i)
			_arrows.drawFrame(g, x - (_arrows.getFrameWidth() * i * 2) / 3 - _arrows.getFrameWidth(),
					y - _arrows.getFrameHeight() / 2, (3 - i + _animationFrame) % 3);
	}

	/**
	 * Draws arrows on the right side.
	 *
	 * @param g
	 *            Graphics
	 * @param x
	 *            right ending position
	 * @param y
	 *            centre position
	 */
	private final void drawRightArrows(Graphics g, int x, int y) {
		for (int i = 0; i < 3; ++i) {
			_arrows.drawFrame(g, x + (_arrows.getFrameWidth() * i * 2) / 3, y - _arrows
					.getFrameHeight() / 2, 3 + (3 - i + _animationFrame) % 3);
		}
	}

	/**
	 * Sets the results of a finished race and shows them.
	 *
	 * @param track
	 *            track index
	 * @param place
	 *            race position, 1 when the simulator race was won
	 * @param minutes
	 *            minutes of the best lap
	 * @param seconds
	 *            seconds of the best lap
	 * @param milliseconds
	 *            milliseconds of the best lap, stored divided by ten
	 * @param score
	 *            arcade score
	 */
	public final void setResults(int track, int place, int minutes, int seconds, int milliseconds,
			int score) {
		_track = track;
		_place = place;
		_minutes = minutes;
		_seconds = seconds;
		_milliseconds = milliseconds;
		_score = score;

		// Action 25 shows the results and also decides whether the initials screen follows.
		runAction(25);
	}

	/**
	 * Executes an action requested by an menu option.
	 *
	 * @param action
	 *            ID of the action
	 */
	public final void runAction(int action) {
		// switch between action IDs
		switch (action) {
		case 1: // simulator game
			_arcadeGame = false;
			_listener.setArcade(false);
			break;

		case 2: // arcade game
			_arcadeGame = true;
			_listener.setArcade(true);
			break;

		case 6: // exit
			Resources.sleep(500L);
			// Clears the menu and its items before the listener exits.
			runAction(-1);
			_listener.exit();
			return;

		case 22: // start the game
			_listener.enterGame(_arcadeGame);
			// With _menu at -1, paint draws only the background and the next key reopens the main
			// menu.
			_menu = -1;
			_selectedItem = -1;
			_rowSelection = -1;
			return;

		case 23: // back
					// return to previous menu
			action = _previousMenu;
			// Back goes one level only. _previousMenu is overwritten below, so a second back
			// returns to the menu where the first one started.
			break;

		case 24: // open initials entering screen
			boolean quit = false;

			// In arcade mode an equal score is not a record either.
			if (_arcadeGame) {
				// get previous record
				RmsStorage.readScore(_track, _scoreRecord);

				// leave if score is not better
				if (_score <= _scoreRecord.getScore())
					quit = true;
			}

			else {
				// get previous record
				RmsStorage.readTime(_track, _scoreRecord);

				// leave if time is not better
				if (_minutes > _scoreRecord.getMinutes())
					quit = true;

				else if (_minutes == _scoreRecord.getMinutes()) {
					// Times compare as minutes, then seconds, then hundredths, and an equal time is
					// not a record. / 10 turns _milliseconds into hundredths (570 gives 57).
					if (_seconds > _scoreRecord.getSeconds())
						quit = true;
					else if (_seconds == _scoreRecord.getSeconds()
							&& _milliseconds / 10 >= _scoreRecord.getHundredths())
						quit = true;
				}
			}

			if (quit) {
				// return to the main menu
				runAction(0);
				return;
			}
			break;

		case 25: // show results
			// show final information
			_panelData = null;
			StringBuffer buffer = new StringBuffer();

			// clear panel content
			_panelImage = null;
			_panelIndexes = null;

			_panelExtraData = null;

			if (_arcadeGame) {
				// extract strings from file
				String[] messages;
				messages = Resources.readStrings(new DataInputStream("".getClass().getResourceAsStream("/arcade_messages.bin")));

				// show score
				buffer.append(messages[0]);
				buffer.append(" ");
				buffer.append(_score);
				buffer.append(" ");

				buffer.append(messages[1]);

				if (_score > 0) {
					buffer.append(" | ");// line change
					// The random closing line comes from the entries after the first two, which
					// frame the score.
					buffer.append(messages[2 + Resources.randomInt(messages.length - 2)]);
				}
			}

			else {
				if (_place == 1) { // simulator race won

					// extract strings from file
					String[] messages;
					// Entry 0 is kept for the unlock line, and the winning line is picked from the
					// rest.
					messages = Resources.readStrings(new DataInputStream("".getClass().getResourceAsStream(
							"/simulator_win_messages.bin")));

					// write winning message
					buffer.append(messages[1 + Resources.randomInt(messages.length - 1)]);

					// The next track unlocks only when the won track is the last unlocked one or
					// beyond. For example, _stagesFinished 2 and stage 1 raise it to 3 and save
					// it. Winning track 0 again unlocks nothing.
					if (_stagesFinished <= _track + 1) {
						// unlock the next track
						_stagesFinished = _stagesFinished + 1;
						RmsStorage.setSetting2(_stagesFinished);

						buffer.append(" | ");// line change
						buffer.append(messages[0]);

						_panelImage = SimulatorData.getBonusIcons();

						StringBuffer b2 = new StringBuffer();
						int index = SimulatorData.getBonusOffset(_track);
						int length = SimulatorData.bonusCounts[_track];
						_panelIndexes = new int[length];

						// show bonus won
						for (int i = 0; i < length; i++) {
							_panelIndexes[i] = SimulatorData.bonusIds[index + i];
							b2.append(SimulatorData.bonusNames[SimulatorData.bonusIds[index + i]]);
							b2.append(" | ");// line change
						}

						// Advances the shared bonus offset past the bonuses just granted.
						SimulatorData.setBonusOffset(index + length);

						b2.append(_shortMessage);
						_panelExtraData = wrapText(_contentWidth, b2.toString(), 4);
					}
				} else {
					// extract strings from file
					String[] messages;
					messages = Resources.readStrings(new DataInputStream("".getClass().getResourceAsStream(
							"/simulator_lose_messages.bin")));

					// write losing message
					buffer.append(messages[1 + Resources.randomInt(messages.length - 1)]);
					buffer.append(" | ");// line change
					// Entry 0 always follows the random losing line.
					buffer.append(messages[0]);
				}
			}

			// Without a bonus list, the closing message joins the main text; otherwise it already
			// ends the bonus list.
			if (_panelExtraData == null) {// line change
				buffer.append(" | ");
				buffer.append(_shortMessage);
			}

			// The target width is 128 minus both side strips, since _contentWidth also subtracted
			// five arrow widths.
			_panelTargetWidth = _contentWidth + _arrows.getFrameWidth() * 5;
			_panelData = wrapText(_panelTargetWidth, buffer.toString(), 4);

			_panelShown = true;
			_panelEnded = false;
			// This allows one line more than the text uses (drawPanel leaves a line gap before the
			// icons), plus the icon row, plus the extra lines with their own spare line.
			_panelTargetHeight = (_panelData.length + 1) * FontRenderer.getFontHeight(4);

			if (_panelImage != null)
				_panelTargetHeight += _panelImage.getFrameHeight();

			if (_panelExtraData != null)
				_panelTargetHeight += (_panelExtraData.length + 1) * FontRenderer.getFontHeight(4);

			// Decides whether the initials screen follows. If the result is no record, this
			// returns to the main menu, and the panel stays over it.
			runAction(24);

			return;

		default:
			break;
		}

		// set previous option
		_previousMenu = _menu;
		_menu = action;
		// Menus -1 and 6 have no rows. _objectsData must be loaded before any other menu is
		// opened.
		if (_menu != -1 && _menu != 6)
			_items = _objectsData[_menu].length;

		else
			_items = 0;

		if (_items > 0) {
			_selectedItem = 0;
			_rowSelection = 0;
		}

		else {
			_selectedItem = -1;
			_rowSelection = -1;
		}
	}

	/**
	 * Handles a changed key state.
	 *
	 * @param keyState
	 *            pressed keys code
	 */
	public final void handleKey(int keyState) {
		int key;
		int i;

		switch (_menu) {
		case -1:
			// open the main menu
			if (keyState != 0)
				runAction(0);
			return;

		case 6:
			return;

		default:
			// scroll the flag background
			_dx0 += _scrollDirection;
			_dx1 = _dx0 - _flag.getWidth();

			// When the leading copy passes the right edge it jumps back to the trailing copy's
			// place. The flag columns keep moving right by _scrollDirection pixels per call.
			if (_dx0 >= 128) {
				_dx0 = _dx1;
				_dx1 = _dx0 - _flag.getWidth();
			}

			// get pressed key, decreasing order of priority
			key = 32768; // no key

			// Only one key is handled per call. 4 and 8 (row moves) win over 16 (fire), which wins
			// over 1 and 2 (page or letter moves).
			if ((keyState & 4) != 0)
				key = 4;

			else if ((keyState & 8) != 0)
				key = 8;

			else if ((keyState & 16) != 0)
				key = 16;

			else if ((keyState & 1) != 0)
				key = 1;

			else if ((keyState & 2) != 0)
				key = 2;

			switch (key) {
			case 1:
				// On the initials screen, left and right move between the three letters, clamped
				// to 0..2.
				if (_menu == 24) {
					if (_selectedLetter > 0)
						_selectedLetter--;
					return;
				}

				else
					// previous page of the option
					if (_maximumMovement > 0 && _pageIndex > 0 && _panelHeight == _maximumMovement) {
						// Reached only with the panel fully open. The new value applies at once
						// and is saved below.
						_pageIndex--;
						_itemState = true;

						applyOption(_drawedOption);
					}
					break;

			case 2:
				if (_menu == 24) {
					if (_selectedLetter < 2)
						_selectedLetter++;
					return;
				}

				else
					// next page of the option
					if (_maximumMovement > 0 && _pageIndex < _objectsData[_drawedOption].length - 1
							&& _panelHeight == _maximumMovement) {
						_pageIndex++;
						_itemState = true;

						applyOption(_drawedOption);
					}
					break;

			case 4:
				// Letters wrap around between 'A' and 'Z' in both directions.
				if (_menu == 24) {
					// decrease selected letter
					if (_initials[_selectedLetter] > 'A')
						_initials[_selectedLetter]--;

					else
						_initials[_selectedLetter] = 'Z';
					return;
				}

				else
					// select previous option
					if (_rowSelection > 0) {
						_rowSelection--;
						_itemState = true;
						_maximumMovement = 0;

						// Only options 7 to 16 have a saved page. _selectedPage passes it to the
						// block below once the new row becomes selected.
						if ((i = _objectsData[_menu][_rowSelection] - 7) >= 0 && i < _savedValues.length)
							_selectedPage = _savedValues[i];

					}
					break;

			case 8:
				if (_menu == 24) {
					// increase selected letter
					if (_initials[_selectedLetter] < 'Z')
						_initials[_selectedLetter]++;

					else
						_initials[_selectedLetter] = 'A';
					return;
				}

				else
					// select next option
					if (_rowSelection < _items - 1) {
						_rowSelection++;
						_itemState = true;
						_maximumMovement = 0;

						if ((i = _objectsData[_menu][_rowSelection] - 7) >= 0 && i < _savedValues.length)
							_selectedPage = _savedValues[i];

					}
					break;

			case 16:
				// The first fire press only starts shrinking the result panel. Menu input waits
				// until animatePanel reports that the panel has ended.
				if (_panelShown) {
					// only close the result panel
					_panelShown = false;
					// Zero targets make animatePanel halve the width and height until both are at
					// most 1.
					_panelTargetWidth = 0;
					_panelTargetHeight = 0;
				}

				else if (_panelEnded) {
					if (_menu == 24) {
						// enter player initials
						StringBuffer player = new StringBuffer();
						player.append("");
						player.append(_initials[0]);
						player.append(_initials[1]);
						player.append(_initials[2]);

						// Arcade stores the score; otherwise the time is stored, with the third
						// component divided by ten.
						_scoreRecord.setName(player.toString());

						if (_arcadeGame) {
							_scoreRecord.setScore(_score);

							// store score
							RmsStorage.writeScore(_track, _scoreRecord);
						}

						else {
							_scoreRecord.setMinutes(_minutes);
							_scoreRecord.setSeconds(_seconds);
							_scoreRecord.setHundredths(_milliseconds / 10);

							// store time
							RmsStorage.writeTime(_track, _scoreRecord);
						}
					}

					// execute action of the selected option
					if (_selectedItem >= 0 && _maximumMovement == 0 && !_itemState) {
						if ((_objectsData[_menu][_selectedItem] != 22) || !_trackLocked)
							// the game does not start on a locked track
							runAction(_objectsData[_menu][_selectedItem]);

						// This makes the block below select row 0 of the new menu and build its
						// panel.
						_itemState = true;

						// show selected option content
						if (_selectedItem >= 0 && (i = _objectsData[_menu][_selectedItem] - 7) >= 0
								&& i < _savedValues.length)
							_pageIndex = _savedValues[i];

					}
				}

				break;

			default:
				break;
			}

			// load data for previously selected menu offset
			if (_panelHeight == _maximumMovement && _rowSelection > -1 && _itemState) {
				_selectedItem = _rowSelection;
				_drawedOption = _objectsData[_menu][_selectedItem];

				// load options for newly selected page
				if (_selectedPage >= 0) {
					_pageIndex = _selectedPage;
					_selectedPage = -1;
				}

				if (_itemState)
					// create view for current option
					switch (_drawedOption) {
					case 7: // track menu
						_listener.startLoop();

						_trackImage = _listener.getMap(_pageIndex);
						_trackLocked = false;

						// lock tracks not reached yet
						if (_arcadeGame) {
							// Arcade locks one track more than simulator. With _stagesFinished 2,
							// simulator opens tracks 0 and 1, but arcade opens only track 0.
							if (_pageIndex >= _stagesFinished - 1)
								_trackLocked = true;

						}

						else {
							if (_pageIndex >= _stagesFinished)
								_trackLocked = true;
						}

						// A missing track image is replaced by a 1x1 image, so the size lookups
						// and drawing below still work.
						if (_trackImage == null)
							_trackImage = Image.createImage(1, 1);

						// Leaves room for the image, the two info lines and one spare line.
						_maximumMovement = _trackImage.getHeight() + 3 * FontRenderer.getFontHeight(4);

						if (_arcadeGame) {
							// get previous record
							RmsStorage.readScore(_pageIndex, _scoreRecord);
						}

						else {
							// get previous record
							RmsStorage.readTime(_pageIndex, _scoreRecord);
						}

						// set track name
						_trackInfo[0] = TrackRenderer.getTrackName(_pageIndex);

						// get previous score
						_trackInfo[1] = _scoreRecord.toString();

						_listener.stopLoop();
						break;

					case 8: // players menu
							// check if the defined player has changed
						if (_playerType != _pageIndex) {
							_playerType = _pageIndex;
							// change the loaded player
							_playerImage = Resources.loadNamedImage("player", PlayerData.playerTypes[_playerType]);
						}

						_maximumMovement = _playerImage.getHeight() + FontRenderer.getFontHeight(0) / 2;
						break;

					case 9:
					case 10:
					case 11: // bonus usage
					case 12: // sound effects
					case 13: // track selection
					case 14: // laps
						_maximumMovement = FontRenderer.getFontHeight(0) * 2 / 3;
						break;

					case 15: // paged help text
						// The panel height is the number of lines on this page times the font
						// height, but never less than the height of one value row.
						_maximumMovement = Math.max(Math.min(_linesPerPage, _helpMessages.length - _linesPerPage
								* _pageIndex)
								* FontRenderer.getFontHeight(4), FontRenderer.getFontHeight(0) * 2 / 3);
						break;

					case 16: // paged score text
						_maximumMovement = Math.max(Math.min(_linesPerPage, _scoreMessages.length - _linesPerPage
								* _pageIndex)
								* FontRenderer.getFontHeight(4), FontRenderer.getFontHeight(0) * 2 / 3);
						break;

					default:
						// set panel offset to minimum
						_panelHeight = 0;
						_maximumMovement = 0;
						_itemState = false;
						break;
					}

				// store current selected option
				if (_itemState) {
					// Only options 7 to 16 get here with _itemState still set, because the default
					// case above clears it. That keeps _drawedOption - 7 inside the ten slots of
					// _savedValues.
					_savedValues[_drawedOption - 7] = _pageIndex;
					_itemState = false;
				}
			}

			// change margin gradually
			if (_panelHeight < _maximumMovement) {
				// Integer halving stalls one short when growing. For example, target 40 from 0
				// gives 20, 30, 35, 37, 38, 39, and then (40 + 39) / 2 stays 39, hence the snap.
				// Shrinking reaches 0 on its own (1 gives 0).
				_panelHeight = (_maximumMovement + _panelHeight) / 2;
				if (_panelHeight == _maximumMovement - 1)
					_panelHeight = _maximumMovement;
			}

			else if (_panelHeight > _maximumMovement)
				_panelHeight = (_maximumMovement + _panelHeight) / 2;

			// animate menu options
			_countdown++;
			// Arrow frames advance once every three calls and cycle through 0, 1, 2.
			if (_countdown == 3) {
				_animationFrame++;
				_animationFrame %= 3;
				_countdown = 0;
			}

			// animate panel
			if (!_panelEnded)
				animatePanel();

			break;
		}
	}

	/**
	 * Applies the value chosen for an option.
	 *
	 * @param action
	 *            ID of the option
	 */
	private final void applyOption(int action) {
		// execute action according to action ID
		switch (action) {
		case 9:
			// The first value (17) stores 0 and the other stores 1. At startup, getSetting0 seeds
			// _savedValues[2] with this value as the page.
			if (_objectsData[_drawedOption][_pageIndex] == 17) {
				SettingsStore.setMusic(0, 0);
				RmsStorage.setSetting0(0);
			}

			else {
				SettingsStore.setMusic(1, 0);
				RmsStorage.setSetting0(1);
			}

			break;

		case 10:
			if (_objectsData[_drawedOption][_pageIndex] == 17) {
				SettingsStore.vibrationMode = 0;
				RmsStorage.setSetting1(0);
			}

			else {
				SettingsStore.vibrationMode = 1;
				RmsStorage.setSetting1(1);
			}

			break;

		case 11: // bonus usage
			PlayerData.bonusEnabled = _objectsData[_drawedOption][_pageIndex] == 17;
			break;

		case 12: // sound effects
			TrackRenderer.soundEnabled = _objectsData[_drawedOption][_pageIndex] == 17;
			break;

		case 13: // AI level
			TrackRenderer.level = _pageIndex;
			break;

		case 14: // laps
			// Pages 0 to 2 of row 14 map to 2 to 4 laps.
			TrackRenderer.laps = _pageIndex + 2;
			break;

		default:
			break;
		}
	}

	/**
	 * Number of flag tiles stacked to cover the screen height.
	 */
	private int _flagTiles;

	/** Flag scrolling step. */
	private int _scrollDirection = 3;

	private int _panelTargetHeight;

	private String[] _trackInfo = new String[2];
}
