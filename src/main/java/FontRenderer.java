import javax.microedition.lcdui.Graphics;

public final class FontRenderer {
	private static char[] extraChars = {
	'Ŕ','Á','Ă',
	'Ä','Ç','Č',
	'É','Ë','Ě',
	'Í','Ď','Ń',
	'Ň','Ó','Ő',
	'Ö','Ů','Ú',
	'Ü','\''};
	
	private static char[] symbolChars = {':',';','/','\\','?','?',
		'!','?','<','>','\'','"',
		'.',',','+','-','_','~',
		'(',')','[',']','@','®',
		'©','™','#','*'};
	
	private static char[] accentChars = {'Á','?','?','Ä','Ç','É',
		'?','Ë','Í','?','?','?','Ó','?','Ő',
		'Ö','Ú','?','Ü','Á','?','?','Ä','Ç','É',
		'?','Ë','Í','?','?','?','Ó','?','Ő','Ö','Ú','?','Ü'};
	
	private static final int symbolCount = symbolChars.length;
	private static final int accentCount = accentChars.length;
	private static final String[] fontNames = {
		"menu_font_selected", 
		"menu_font_unselected", 
		"font_gui_1",
		"font_gui_2",
		"font"};
	
	private static final int[] fontKinds = {1,1,2,2,0};
	private static int fontCount = fontNames.length;
	private static ImageSprite[] fonts = new ImageSprite[fontCount];
    
	public static final int getFontHeight(int fontIndex) {
		return fonts[fontIndex].getFrameHeight();
	}
	
	public static final int measureText(String text, int fontIndex) {
		int length = text.length();
		char letter;
		int txtWidth = 0;
		
		for (int i = 0; i < length; i++) {
			if ((letter =text.charAt(i)) == ' ') {
				txtWidth += charWidth('1', fontIndex);
			}
			else {				
				txtWidth += charWidth(letter, fontIndex) + 1;
			}
		}
		return txtWidth;
	}
	
	public static final void drawText(Graphics g, String text, int x, int y, int fontIndex) {
		char letter;
		int posX = x;
		int length = text.length();
		
	    for (int i = 0; i < length; i++) {
	    	if ((letter =text.charAt(i)) == ' ') {
	    		posX += charWidth('1', fontIndex);
	    	}
	    	else {
	    		fonts[fontIndex].drawFrame(g, posX, y - getFontHeight(fontIndex) / 2, charIndex(letter, fontIndex));
	    		posX += charWidth(letter, fontIndex) + 1;
	    	}
	    }
	}
	
	public static final int charWidth(char letter, int fontIndex) {
		return fonts[fontIndex].getClipWidth(charIndex(letter, fontIndex));
	}
	
	public static final int charIndex(char q, int type) {
		int c = 0;
		int cc = 0;
		
		switch (fontKinds[type]) {
			case 0:
				if (q >= 'A' && q <= 'Z') {
					return q - 'A';
				}
				if (q >= 'a' && q <= 'z') {
					return q - 'a' + 26;
				}
				if (q >= '0' && q <= '9') {
					return 52 + q - '0';
				}
				for (cc = 0; cc < symbolCount; cc++) {
					if (q == symbolChars[cc]) {
						return 62 + cc;
					}
				}
				for (cc = 0; cc < accentCount; cc++) {
					if (q == accentChars[cc]) {
						return 62 + cc + symbolCount;
					}
					else if (q == accentChars[cc] + '\u0000') {
						return 62 + cc + symbolCount + accentCount;
					}
				}
				break;
			case 1:
				if (q >= 'A' && q <= 'Z') {
					return q - 'A';
				}
				if (q >= 'a' && q <= 'z') {
					return q - 'a';
				}
				if (q >= '0' && q <= '9') {
					return 26 + q - '0';
				}
				for (cc = 0; cc < extraChars.length; cc++) {
					if (q == extraChars[cc]) {
						return 36 + cc;
					}
				}
				break;
			case 2:
				return q - '0';
		}
		return c;
	}
	
	public static final void drawChar(Graphics g, char q, int x, int y, int type) {
		if (q != ' ') {
			fonts[type].drawFrame(g, x, y, charIndex(q, type));
		}
	}
	
	public static final void loadGameFonts(){
		System.out.println("load game fonts");
		fonts[2] = createGameFont();
		System.out.println("end loading game fonts");
	}
	
	public static final void loadBaseFont() {
	    fonts[4] = createBaseFont();
	}
	
	public static final void discardGameFonts() {
		System.out.println("discard game fonts");
		fonts[2].dispose();
		fonts[2] = null;
		System.out.println("end discarding game fonts");
	}
	
	public static final void loadMenuFonts() {
		System.out.println("load menu fonts");
		fonts[0] = createSelectedMenuFont();
		fonts[1] = createUnselectedMenuFont();
		System.out.println("end loading menu fonts");
	}
	
	public static final void discardMenuFonts() {
		System.out.println("discard menu fonts");
		fonts[0].dispose();
		fonts[0] = null;
		fonts[1].dispose();
		fonts[1] = null;
		System.out.println("end discarding menu fonts");
	}
	
	private static final ImageSprite createGameFont() {
		int[] cropXs = {43,0,2,7,12,18,23,28,33,38};
		int[] cropYs = {0,0,0,0,0,0,0,0,0,0};
		int[] clipWidths = {5,2,5,5,6,5,5,5,5,5};
		int[] clipHeights = {9,9,9,9,9,9,9,9,9,9};
	    int[] offsets = new int[cropXs.length];

	    return new ImageSprite(Resources.loadImage(fontNames[2]), offsets.length, offsets, offsets, cropXs, cropYs, clipWidths, clipHeights);
	}
	
	private static final ImageSprite createSelectedMenuFont() {
		int[][] menuData = Resources.loadFrameTable(new StringBuffer().append(fontNames[0]).append(".bin").toString());
	    int[] cropXs = menuData[0];
	    int[] cropYs = menuData[1];
	    int[] clipWidths = menuData[2];
	    int[] clipHeights = menuData[3];
	    int[] offsets = new int[cropXs.length];

	    return new ImageSprite(Resources.loadImage(fontNames[0]), offsets.length, offsets, offsets, cropXs, cropYs, clipWidths, clipHeights);
	}
	
	private static final ImageSprite createUnselectedMenuFont() {
		int[][] menuData = Resources.loadFrameTable(new StringBuffer().append(fontNames[1]).append(".bin").toString());
	    int[] cropXs = menuData[0];
	    int[] cropYs = menuData[1];
	    int[] clipWidths = menuData[2];
	    int[] clipHeights = menuData[3];
	    int[] offsets = new int[cropXs.length];

	    return new ImageSprite(Resources.loadImage(fontNames[1]), offsets.length, offsets, offsets, cropXs, cropYs, clipWidths, clipHeights);
	}
	
	private static final ImageSprite createBaseFont() {
		int[][] menuData = Resources.loadFrameTable(new StringBuffer().append(fontNames[4]).append(".bin").toString());
	    int[] cropXs = menuData[0];
	    int[] cropYs = menuData[1];
	    int[] clipWidths = menuData[2];
	    int[] clipHeights = menuData[3];
	    int[] offsets = new int[cropXs.length];

	    return new ImageSprite(Resources.loadImage(fontNames[4]), offsets.length, offsets, offsets, cropXs, cropYs, clipWidths, clipHeights);
	}
}
