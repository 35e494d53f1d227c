/*
 * Draws a columns by rows grid of tiles cut from one atlas bitmap, shifted by a pixel offset.
 * cells holds a tile number per position, all 0 at first; setCell writes numbers, and draw maps
 * each to its atlas rectangle through getSourceRect and paints it at its grid position plus the
 * offset. translate moves the offset relative to its current value, setOffset replaces it.
 */
package pl.com.galnolix.rbb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

class TileGrid {

	private final int columns;
	private final int rows;
	private final int tileWidth;
	private final int tileHeight;
	private final Bitmap atlas;
	/**
	 * Indexed as [column][row], not [row][column].
	 */
	private int[][] cells;	
	private int offsetX = 0;
	private int offsetY = 0;

	public TileGrid(int columns, int rows, Bitmap atlas, int tileWidth, int tileHeight) {
		this.atlas = atlas;
		this.columns = columns;
		this.rows = rows;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		
		this.cells = new int[columns][rows];
		for (int i = 0; i < this.columns; i++) {
			for (int j = 0; j < this.rows; j++) {
				cells[i][j] = 0;
			}
		}
	}
	
	/**
	 * Zwraca obszar cell w obrazie zrodlowym dla danej wartosci.
	 * @param value numer kafelka w obrazie zrodlowym, liczony od 1
	 * @return obszar kafelka w obrazie zrodlowym
	 */
	private Rect getSourceRect(int value) {
		// Tile numbers run from 1 left to right, then down the atlas. Example: atlas 128 px wide,
		// tiles 32 by 32 gives 4 per row; value 6 becomes index 5, so cellX 1, cellY 1 and
		// Rect(32, 32, 64, 64).
		int atlasTileColumns = atlas.getWidth() / tileWidth;
		int cellX = (value - 1) % atlasTileColumns;
		int cellY = (value - 1) / atlasTileColumns;
		int left = cellX * tileWidth;
		int top = cellY * tileHeight;
		int right = left + tileWidth;
		int bottom = top + tileHeight;
		return new Rect(left, top, right, bottom);
	}
	
	public int getOffsetX() {
		return offsetX;
	}
	
	public int getOffsetY() {
		return offsetY;
	}
	
	public void translate(int dx, int dy) {
		offsetX += dx;
		offsetY += dy;
	}
	
	/**
	 * Rysuje wszystkie komorki siatki z uwzglednieniem przesuniecia.
	 * @param canvas docelowe plotno
	 */
	public void draw(Canvas canvas) {
		for (int i = 0; i < columns; i++) {
			for (int j = 0; j < rows; j++) {
				Rect sourceRect = getSourceRect(cells[i][j]);
				// Example: column 2, tileWidth 32, offsetX -10 puts the tile's left edge at x 54.
				int destX = i * tileWidth + offsetX;
				int destY = j * tileHeight + offsetY;
				Rect destRect = new Rect(destX, destY, destX + tileWidth, destY + tileHeight);
				canvas.drawBitmap(atlas, sourceRect, destRect, null);
			}
		}
	}
	
	public void setCell(int col, int row, int value) {
		// Indices at or past the grid size are ignored without error.
		if (col < columns && row < rows) {
			cells[col][row] = value;
		}
	}

	public void setOffset(int dx, int dy) {
		offsetX = dx;
		offsetY = dy;
	}
}
