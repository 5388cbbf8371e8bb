/*
 * Draws one frame of a sprite sheet by narrowing the graphics clip to that frame's rectangle and
 * drawing the whole image shifted so the frame lands at the target point. Mode 0 treats the image
 * as a uniform grid whose frame size divides it exactly; mode 1 takes per-frame tables of crop
 * positions, clip sizes and draw offsets. The indices array maps a sequence position to a frame
 * number, and reset fills it with the identity mapping and sets count. setFrame and nextFrame step
 * through that sequence. In mode 1, setFrame also copies the current frame's clip size into
 * frameWidth and frameHeight, so the size getters report that frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite {
	public int mode = 0;
	public Image image;
	public int[] indices;
	public int drawX;
	public int drawY;
	public int count;
	public int cols;
	public int rows;
	public int total;
	public int frame;
	private int frameHeight;
	private int frameWidth;
	private int col;
	private int row;
	private int[] offsetXs;
	private int[] offsetYs;
	private int[] cropXs;
	private int[] cropYs;
	private int[] clipWidths;
	private int[] clipHeights;
	private int anchorX;
	private int anchorY;
	
	/**
	 * Grid constructor: setImage checks the sizes and derives cols and rows, then reset sets total
	 * to cols times rows. For example, a 64x32 image with 16x16 frames gives 4 columns, 2 rows and
	 * 8 frames.
	 */
	public ImageSprite(Image image, int frameWidth, int frameHeight) {
		this.image = null;
		this.indices = null;
		this.count = 0;
		this.cols = 0;
		this.rows = 0;
		this.total = 0;
		this.frame = 0;
		this.anchorX = 0;
		this.anchorY = 0;
		this.frameHeight = 10;
		this.frameWidth = 10;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		setImage(image, frameWidth, frameHeight);
	}
	
	/**
	 * Table constructor: the arrays are kept as given and indexed by frame number, so each needs
	 * at least total entries. mode is set before reset so that total is not recomputed from the
	 * grid. setFrame(0) throws IndexOutOfBoundsException when total is 0, because count is then 0.
	 */
	public ImageSprite(Image image, int total, int[] offsetXs, int[] offsetYs, int[] cropXs, int[] cropYs, int[] clipWidths, int[] clipHeights) {
		this.image = null;
		this.indices = null;
		this.count = 0;
		this.cols = 0;
		this.rows = 0;
		this.total = 0;
		this.frame = 0;
		this.anchorX = 0;
		this.anchorY = 0;
		this.frameHeight = 10;
		this.frameWidth = 10;
		this.image = image;
		this.total = total;
		this.offsetXs = offsetXs;
		this.offsetYs = offsetYs;
		this.cropXs = cropXs;
		this.cropYs = cropYs;
		this.clipWidths = clipWidths;
		this.clipHeights = clipHeights;
		this.mode = 1;
		reset();
		setFrame(0);
	}
	
	public final void setAnchor(int x, int y) {
		this.anchorX = x;
		this.anchorY = y;
	}
	
	public final void setPosition(int x, int y) {
		this.drawX = x;
		this.drawY = y;
	}
	
	/**
	 * In mode 0 total is recomputed from the grid, while mode 1 keeps the total it was built with.
	 * The array is reused when it is large enough, and entries past total keep their old values.
	 */
	public final void reset() {
		switch (this.mode) {
			 case 0:
				 this.total = this.cols * this.rows;
				break;
		}
		// The array grows when the total grows, as when setImage gives an image with more frames.
		if (this.indices == null || this.indices.length < this.total) this.indices = new int[this.total];
		
		for (int k = 0; k < this.total; k++) {
			this.indices[k] = k;
		}
		
		this.frame = 0;
		this.count = this.total;
	}
	
	/**
	 * A null image gives NullPointerException. Sizes that do not divide the image exactly give
	 * IllegalArgumentException: a 50-pixel-wide image with 16-pixel frames leaves 50 % 16 = 2 and
	 * is rejected.
	 */
	public final void setImage(Image image, int frameWidth, int frameHeight) throws NullPointerException, IllegalArgumentException {
		if (image == null) throw new NullPointerException();
		if (frameWidth < 1 || frameHeight < 1 || image.getWidth() % frameWidth != 0 || image.getHeight() % frameHeight != 0) {
			System.out.print(new StringBuffer().append("il arg: ").append(image).append(" ").toString());
			throw new IllegalArgumentException();
		}
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.cols = image.getWidth() / frameWidth;
		this.rows = image.getHeight() / frameHeight;

		reset();
	}
	
	public final int getFrameWidth() {
		return this.frameWidth;
	}
	
	/**
	 * Takes a frame number directly, not a sequence position, unlike drawFrame.
	 */
	public final int getClipWidth(int frame) {
		switch (this.mode) {
			case 1:
				return this.clipWidths[frame];
			default:
				return this.frameWidth;
		}
	}
	
	public final int getFrameHeight() {
		return this.frameHeight;
	}
	
	public final int getClipHeight(int frame) {
		switch (this.mode) {
			case 1:
				return this.clipHeights[frame];
			default:
				return this.frameHeight;
		}
	}
	
	public final void draw(Graphics g) {
		drawFrame(g, this.drawX, this.drawY, this.frame);
	}
	
	/**
	 * frame is a sequence position that is mapped through indices. In mode 0, with 4 columns and
	 * frame number 6, row = 6 / 4 = 1 and col = 6 - 4 = 2, so the crop is (2 * frameWidth,
	 * frameHeight).
	 */
	public final void drawFrame(Graphics g, int x, int y, int frame) {
		if (frame < 0) return;
  		
		int cropX = 1000;
		int cropY = 1000;
		
		switch (this.mode) {
			case 0:
				this.row = this.indices[frame] / this.cols;
				this.col = this.indices[frame] - this.cols * this.row;
				x += this.anchorX;
				y += this.anchorY;
				cropX = this.col * this.frameWidth;
				cropY = this.row * this.frameHeight;
				break;
			case 1:
				x += this.offsetXs[this.indices[frame]];
				y += this.offsetYs[this.indices[frame]];
				cropX = this.cropXs[this.indices[frame]];
				cropY = this.cropYs[this.indices[frame]];
	      }

	      int clipX = g.getClipX();
	      int clipY = g.getClipY();
	      int clipW = g.getClipWidth();
	      int clipH = g.getClipHeight();

	      // Skips drawing only when the top-left corner lies right of or below the clip. Frames
	      // starting left of or above the clip are still drawn and get trimmed by clipRect.
	      if (x < clipX + clipW && y < clipY + clipH) {
	    	  switch (this.mode) {
	    	      case 0:
	    	    	  // clipRect intersects with the caller's clip, so the frame never draws
	    	    	  // outside the area that was already allowed.
	    	    	  g.clipRect(x, y, this.frameWidth, this.frameHeight);
	    	    	  break;
	    	      case 1:
	    	    	  g.clipRect(x, y, this.clipWidths[this.indices[frame]], this.clipHeights[this.indices[frame]]);
	    	  }
	    	  // Shifting the whole image back by the crop places the wanted frame at (x, y).
	    	  // The caller's clip is restored afterwards.
	    	  g.drawImage(this.image, x - cropX, y - cropY, Graphics.TOP | Graphics.LEFT);
	    	  g.setClip(clipX, clipY, clipW, clipH);
	      }
	}
	
	/**
	 * The offset tables are set only by the table constructor.
	 */
	public final int getOffsetX(int frame) {
		return this.offsetXs[this.indices[frame]];
	}
	
	public final int getOffsetY(int frame) {
		return this.offsetYs[this.indices[frame]];
	}
	
	/**
	 * Wraps to position 0 after the last of count positions.
	 */
	public final void nextFrame() {
		this.frame += 1;
		if (this.frame >= this.count) this.frame = 0;
		setFrame(this.frame);
	}
	
	/**
	 * Accepts positions 0 to count - 1 only.
	 */
	public final void setFrame(int sequenceIndex) throws IndexOutOfBoundsException {
		if (sequenceIndex < 0 || sequenceIndex >= this.count) {
			throw new IndexOutOfBoundsException();
		}
		this.frame = sequenceIndex;
		
		switch (this.mode) {
			case 0:
				break;
			case 1:
				this.frameWidth = this.clipWidths[this.indices[this.frame]];
				this.frameHeight = this.clipHeights[this.indices[this.frame]];
		}
	}
	
	/**
	 * Drops every reference this sprite holds. After it, drawFrame throws NullPointerException in
	 * either mode, because it reads indices.
	 */
	public final void dispose() {
		this.image = null;
		this.indices = null;
		this.offsetXs = null;
		this.offsetYs = null;
		this.cropXs = null;
		this.cropYs = null;
		this.clipWidths = null;
		this.clipHeights = null;
	}
}
