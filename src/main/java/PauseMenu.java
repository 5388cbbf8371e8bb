/*
 * Pause overlay of up to six rows. Rows 0, 1 and 5 hand control back to the owning GameScreen, and
 * rows 2 to 4 toggle MenuScreen settings between 0 and 1. open refreshes the settings, picks the
 * row count and sets a target box size. handleKey grows the box toward that size over several
 * calls before it reacts to keys, and paint draws the box centred on (64, 80) with one text row
 * per item.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class PauseMenu {
	/**
	 * Maps a display position to an action number used by activate. As built, the two are the
	 * same.
	 */
	private final int[] itemOrder = {0, 1, 2, 3, 4, 5};
	private int itemCount;
	private int menuWidth;
	private int menuHeight;
	/**
	 * For each row, an index into values, or -1 when the row shows only its label. Positions 2 to
	 * 4 hold settings that are 0 or 1.
	 */
	private int[] itemValues;
	private static final String[] labels;
	private static final String[] values;
	private int boxWidth = 0;
	private int boxHeight = 0;
	private GameScreen owner;
	private int selected;
	private boolean fromMenu;

	static {
		String[] strings = Resources.readStrings(new DataInputStream("".getClass().getResourceAsStream("/short_messages.bin")));
		values = new String[2];
		values[0] = strings[0];
		values[1] = strings[1];
		
		labels = Resources.readStrings(new DataInputStream("".getClass().getResourceAsStream("/pause_menu.bin")));
	}
	
	/**
	 * Loads font 4, which paint and open measure and draw with.
	 */
	public PauseMenu(GameScreen owner) {
		this.itemCount = this.itemOrder.length;
		this.selected = 0;
		this.fromMenu = false;
		this.itemValues = new int[] {-1, -1, MenuScreen.getMusic(), MenuScreen.getBonus(), MenuScreen.getSound(), -1};
		this.owner = owner;
		FontRenderer.loadBaseFont();
	}
	
	/**
	 * The box is centred on (64, 80). The outline is 3 pixels larger on each side, and the corner
	 * arcs are a fifth of the box size.
	 */
	public final void drawBox(Graphics g, int outLineColor, int innerColor) {
		int bx = 64 - this.boxWidth / 2;
		int by = 80 - this.boxHeight / 2;
		
		g.setClip(bx - 5, by - 5, this.boxWidth + 10, this.boxHeight + 10);
		g.setColor(outLineColor);
		g.fillRoundRect(bx - 3, by - 3, this.boxWidth + 6, this.boxHeight + 6, this.boxWidth / 5, this.boxHeight / 5);
		g.setColor(innerColor);
		g.fillRoundRect(bx, by, this.boxWidth, this.boxHeight, this.boxWidth / 5, this.boxHeight / 5);
	}
	
	/**
	 * Rows are laid out from the box top: row i sits at box top + (i + 1) × fontHeight. drawText
	 * centres glyphs vertically on that y, so the highlight spanning from y - fontHeight/2
	 * encloses the text.
	 */
	public final void paint(Graphics g) {
		drawBox(g, 957879, 0x3946);
		
		int bx = 64 - this.boxWidth / 2;
		int by = 80 - this.boxHeight / 2;
		
		g.setClip(bx - 5, by - 5, this.boxWidth + 10, this.boxHeight + 10);
		g.setColor(957879);
		g.fillRoundRect(bx - 3, by - 3, this.boxWidth + 6, this.boxHeight + 6, this.boxWidth / 5, this.boxHeight / 5);
		g.setColor(14662);
		g.fillRoundRect(bx, by, this.boxWidth, this.boxHeight, this.boxWidth / 5, this.boxHeight / 5);
		
		int fontHeight = FontRenderer.getFontHeight(4);
		for (int i = 0; i < itemCount; i++) {
			int txtWidth = FontRenderer.measureText(this.labels[this.itemOrder[i]], 4);
			
			if (this.itemValues[i] >= 0) {
				txtWidth += FontRenderer.measureText(this.values[this.itemValues[i]], 4) + FontRenderer.charWidth(' ', 4);
			}
			
			// The row width is the label, plus a space and the value when one is shown, and the
			// row is centred within the box.
			int tx = bx + this.boxWidth / 2 - txtWidth / 2;
			by += fontHeight;
			if (this.selected == i) {
				g.setColor(0xFFA800);
				g.drawRoundRect(tx - 3, by - fontHeight / 2, txtWidth + 6, fontHeight, 5, 5);
			}
			FontRenderer.drawText(g, this.labels[this.itemOrder[i]], tx, by, 4);
			
			if (this.itemValues[i] >= 0) {
				tx += FontRenderer.measureText(this.labels[this.itemOrder[i]], 4);
				tx += FontRenderer.charWidth(' ', 4);
				FontRenderer.drawText(g, this.values[this.itemValues[i]], tx, by, 4);
			}
		}
	}
	
	/**
	 * The leave actions zero the box size, so the next opening grows again from nothing. The
	 * toggles flip a 0/1 value with 1 - v and pass it on to MenuScreen.
	 */
	public final void activate() {
		switch (this.itemOrder[this.selected]) {
			case 0:
				this.owner.resume(this.fromMenu);
				this.boxWidth = 0;
				this.boxHeight = 0;
				break;
			case 1:
				this.owner.restartRace();
				this.boxWidth = 0;
				this.boxHeight = 0;
				break;
			case 5:
				this.owner.quitRace();
				this.boxWidth = 0;
				this.boxHeight = 0;
				break;
			case 2:
				this.itemValues[this.itemOrder[this.selected]] =
				1 - this.itemValues[this.itemOrder[this.selected]];
				MenuScreen.setMusic(this.itemValues[this.itemOrder[this.selected]], 1);
				break;
			case 3:
				this.itemValues[this.itemOrder[this.selected]] =
				1 - this.itemValues[this.itemOrder[this.selected]];
				MenuScreen.setBonus(this.itemValues[this.itemOrder[this.selected]]);
				break;
			case 4:
				this.itemValues[this.itemOrder[this.selected]] =
				1 - this.itemValues[this.itemOrder[this.selected]];
				MenuScreen.setSound(this.itemValues[this.itemOrder[this.selected]]);
				break;
		}
	}
	
	/**
	 * Each call halves the gap to the target size. From 0 toward 100 the width goes 50, 75, 87,
	 * 93, 96, 98, 99 and then stops, because 99 is not below 99. Keys are ignored on any call that
	 * grew the box. Bit 8 moves down, bit 4 moves up and bit 16 activates, checked in that order,
	 * so only one takes effect per call.
	 */
	public final void handleKey(int key) {
		boolean expanded = true;
		
		// the box grows toward its full size before keys are handled
		if (this.boxWidth < this.menuWidth - 1) {
			this.boxWidth = (this.boxWidth + this.menuWidth) / 2;
			expanded = false;
		}
		
		if (this.boxHeight < this.menuHeight - 1) {
			this.boxHeight = (this.boxHeight + this.menuHeight) / 2;
			expanded = false;
		}
		
		if (expanded) {
			if ((key & 8) != 0) {
				if (this.selected < this.itemCount - 1) this.selected++;
			}
			else if ((key & 4) != 0) {
				if (this.selected > 0) this.selected--;
			}
			else if ((key & 16) != 0) {
				activate();
			}
		}
	}
	
	/**
	 * Sets the target size that handleKey grows toward. The width is label 3 with a space and the
	 * second value string, plus 10 pixels. The height is one font line per row plus one.
	 */
	public final void open(boolean fromMenu) {
		this.itemValues[2] = MenuScreen.getMusic();
		this.itemValues[3] = MenuScreen.getBonus();
		this.itemValues[4] = MenuScreen.getSound();
		// When opened from the menu, only the first item is shown.
		if (fromMenu) {
			this.itemCount = 1;
		}
		else {
			this.itemCount = this.itemOrder.length;
		}
		this.fromMenu = fromMenu;
		this.selected = 0;
		this.menuWidth = FontRenderer.measureText(new StringBuffer().append(this.labels[3]).append(" ").append(this.values[1]).toString(), 4) + 10;
		this.menuHeight = FontRenderer.getFontHeight(4) * (itemCount + 1);
		SettingsStore.update();
	}
}
