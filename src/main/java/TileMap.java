/*
 * Loads one map's three byte layers, and the tile sprites those layers need, from a packed
 * resource. It keeps an off-screen image that works as a wrap-around buffer of 16-pixel tiles and
 * copies it to a 240×320 view. initBuffer must run before updateView or paintMap. updateView finds
 * the tile columns and rows that entered the view and has redrawRegion paint only those into the
 * buffer; paintMap then copies the buffer in up to four pieces where the view wraps. getTileAttr
 * reads the logic layer, and setLayerTile edits any layer and records each old value in changeLog.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	// Main back buffer
	// 背景地图 缓冲区绘制
	public static int canvasWidth, canvasHeight;
	/**
	 * Sized by initBuffer to 256×352, which is 16 by 22 tiles of 16 pixels and exactly the window
	 * updateView tracks, so a tile at (col,row) always lands at (col*16 % 256, row*16 % 352).
	 */
	public static Image buffer;
	public static Graphics bufferGraphics;

	// Active map size and layer data
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int mapWidth;
	public static int mapHeight;

	/**
	 * redrawRegion walks layers 0 to layerCount-1 in order, so with the default indices terrain is
	 * painted first, decoration over it, and attribute markers last.
	 */
	public static int layerCount = 3;

	// 地图数据层
	public static byte[] terrainLayer; // terrain definition layer
	public static byte[] decorLayer; // decoration definition layer
	public static byte[] attrLayer; // logic data layer

	//当前绘制起始位置
	public static int viewLeft, viewRight, viewTop, viewBottom;

	//应用于地图块 绘制
	public static TileSprite[] tileSprites;

	//已加载图块的位标记
	private static long[] flagBits;
	
	// 地面层
	private static byte flagCountA;
	/**
	 * Tile sprite ids used by the terrain layer; each id sets bit id%64 of word id/64 in the set
	 * of tiles loadMap keeps loaded.
	 */
	private static short[] flagIdsA;
	private static short[][] flagListsA;
	// 绘制数据
	private static byte[] spriteRefsA;
	/**
	 * Two bytes per terrain code: the first picks a pair in spriteRefsA, the second is passed to
	 * draw as flags; each spriteRefsA pair gives a tileSprites index and the byte passed to draw
	 * before the coordinates.
	 */
	private static byte[] spriteArgsA;
	
	// 装饰层
	private static byte flagCountB;
	private static short[] flagIdsB;
	private static short[][] flagListsB;
	// 绘制数据
	private static byte[] spriteRefsB;
	/**
	 * Same pair layout as the terrain tables, used for decoration codes.
	 */
	private static byte[] spriteArgsB;

	/**
	 * Read per map, but updateView, redrawRegion and the buffer math use a fixed 16 pixels per
	 * tile; only mapPixelWidth and mapPixelHeight use these.
	 */
	public static byte tileWidth, tileHeight;
	public static Font font;

	// 屏幕图层索引
	public static byte terrainLayerIndex = 0;
	public static byte decorLayerIndex = 1;
	public static byte attrLayerIndex = 2;

	/**
	 * When false, paintMap returns in normal mode without copying the buffer, leaving g untouched.
	 */
	public static boolean drawEnabled = true;

	/**
	 * High nibble (value & 0xF0) of the last in-bounds cell read by getTileAttr; a sign-extended
	 * stored byte such as -122 gives 0x80.
	 */
	public static int lastAttrFlags;

	static {
		TileMap.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	// 读取地图
	public static void loadMap(int mapIndex) {
		DataInputStream file = null;
		InputStream inputstream = null;
		
		// Offsets in the resource count from the end of their own table, so each section is
		// reached by skipping to its start and, after reading, skipping the rest of that table to
		// land on the next section. Sections run in order: a table that is only read past, the map
		// table, terrain tables, decoration tables, then tile sprite data. Any exception is
		// printed and loading stops where it failed.
		try {
			// Allocated once with one bit per tile id and kept across loads so the next load can
			// compare against it; unloadMap(true) clears it.
			if (TileMap.flagBits == null) {
				TileMap.flagBits = new long[Constants.tileCount / 64 + 1];
			}
			
			// active holds tiles this map needs, unload holds tiles loaded but not needed, and
			// load holds tiles needed but not loaded.
			long[] activeTileFlags = new long[TileMap.flagBits.length];
			long[] unloadTileFlags = new long[TileMap.flagBits.length];
			long[] loadTileFlags = new long[TileMap.flagBits.length];
			
			inputstream = "".getClass().getResourceAsStream("/bin/map.bin");
			
			file = new DataInputStream(inputstream);
			
			// The first byte is a count n and n+1 ints follow; they are read only to move the
			// stream past them.
			int[] spareOffsets = new int[(file.readByte())+1];
			
			for (int i = 0; i < spareOffsets.length; ++i) {
				spareOffsets[i] = file.readInt();
			}
			
			byte tableCount = file.readByte();
			int[] mapOffsets = new int[tableCount + 1];
			
			for (int i = 0; i < mapOffsets.length; ++i) {
				mapOffsets[i] = file.readInt();
			}
			
			// Skipping mapOffsets[mapIndex] from the end of the map table reaches this map's
			// header.
			file.skip(mapOffsets[mapIndex]);
			// Width and height are unsigned bytes (0–255); each layer holds one byte per cell,
			// row-major at row*mapWidth+col.
			TileMap.mapWidth = file.readByte() & 0xFF;
			TileMap.mapHeight = file.readByte() & 0xFF;
			
			TileMap.tileWidth = file.readByte();
			TileMap.tileHeight = file.readByte();
			
			TileMap.mapPixelWidth = TileMap.mapWidth * TileMap.tileWidth;
			TileMap.mapPixelHeight = TileMap.mapHeight * TileMap.tileHeight;
			
			// Indices into the terrain and decoration table lists below, choosing which table this
			// map uses.
			byte terrainOffsetIndex = file.readByte();
			byte decorOffsetIndex = file.readByte();
			
			TileMap.terrainLayer = new byte[TileMap.mapWidth * TileMap.mapHeight];
			file.readFully(TileMap.terrainLayer);
			
			TileMap.decorLayer = new byte[TileMap.mapWidth * TileMap.mapHeight];
			file.readFully(TileMap.decorLayer);
			
			TileMap.attrLayer = new byte[TileMap.mapWidth * TileMap.mapHeight];
			file.readFully(TileMap.attrLayer);
			
			// Recodes logic values in place: 20, 21, 22, 17 and 18 become -122, -123, -124, -119
			// and -120, which getTileAttr reads back as 6, 5, 4, 9 and 8 with the 0x80 flag; 12
			// becomes 10 and 15 becomes 1; other values are kept. Example: 20 is stored as 0x86,
			// so getTileAttr returns 6 and sets lastAttrFlags to 0x80.
			for (int i = 0; i < TileMap.attrLayer.length;++i) {
				if (TileMap.attrLayer[i] == 6) {
					TileMap.attrLayer[i] = 6;
				} else if (TileMap.attrLayer[i] == 5) {
					TileMap.attrLayer[i] = 5;
				} else if (TileMap.attrLayer[i] == 4) {
					TileMap.attrLayer[i] = 4;
				} else if (TileMap.attrLayer[i] == 20) {
					TileMap.attrLayer[i] = -122;
				} else if (TileMap.attrLayer[i] == 21) {
					TileMap.attrLayer[i] = -123;
				} else if (TileMap.attrLayer[i] == 22) {
					TileMap.attrLayer[i] = -124;
				}

				if (TileMap.attrLayer[i] == 9) {
					TileMap.attrLayer[i] = 9;
				} else if (TileMap.attrLayer[i] == 8) {
					TileMap.attrLayer[i] = 8;
				} else if (TileMap.attrLayer[i] == 17) {
					TileMap.attrLayer[i] = -119;
				} else if (TileMap.attrLayer[i] == 18) {
					TileMap.attrLayer[i] = -120;
				} else if (TileMap.attrLayer[i] == 0) {
					TileMap.attrLayer[i] = 0;
				} else if (TileMap.attrLayer[i] == 12) {
					TileMap.attrLayer[i] = 10;
				} else if (TileMap.attrLayer[i] == 15) {
					TileMap.attrLayer[i] = 1;
				} else if (TileMap.attrLayer[i] == 7) {
					TileMap.attrLayer[i] = 7;
				}
			}

			// Assumes the block just read ends exactly at mapOffsets[mapIndex + 1]. This skips the
			// later maps to reach the terrain tables.
			file.skip(mapOffsets[tableCount] - mapOffsets[mapIndex + 1]);
			
			// The count is unsigned, and these offsets, like the map offsets, count from the end
			// of this table.
			int terrainTableCount = file.readByte() & 0xFF;
			int[] terrainOffsets = new int[terrainTableCount + 1];
			
			for (int i = 0; i < terrainOffsets.length; ++i) {
				terrainOffsets[i] = file.readInt();
			}
			
			//地面层
			file.skip(terrainOffsets[terrainOffsetIndex]);
			//地面元素数量
			TileMap.flagCountA = file.readByte();
			
			TileMap.flagIdsA = new short[TileMap.flagCountA];
			TileMap.flagListsA = new short[TileMap.flagCountA][];
			
			for (int i = 0; i < TileMap.flagCountA; ++i) {
				TileMap.flagIdsA[i] = file.readShort();
				// Marks the tile id as needed: id 70 sets bit 6 of word 1.
				activeTileFlags[TileMap.flagIdsA[i] / 64] |= 1L << TileMap.flagIdsA[i] % 64;
			}
			
			for (int i = 0; i < TileMap.flagCountA; ++i) {
				// The lists follow all the ids, in the same order, each prefixed by a short
				// length.
				short listLength = file.readShort();
				TileMap.flagListsA[i] = new short[listLength];
				
				for (int j = 0; j < listLength; ++j) {
					TileMap.flagListsA[i][j] = file.readShort();
				}
			}
			
			int pairCount = file.readByte() & 0xFF;
			// Counts are numbers of two-byte pairs, so 3 pairs read 6 bytes.
			TileMap.spriteRefsA = new byte[pairCount << 1];
			file.readFully(TileMap.spriteRefsA);
			
			pairCount = file.readByte() & 0xFF;
			TileMap.spriteArgsA = new byte[pairCount << 1];
			file.readFully(TileMap.spriteArgsA);
			
			//装饰层
			file.skip(terrainOffsets[terrainTableCount] - terrainOffsets[terrainOffsetIndex + 1]);
			
			// Skipping the rest of the terrain tables lands here, on the decoration table count.
			int decorTableCount = file.readByte() & 0xFF;
			int[] decorOffsets = new int[decorTableCount + 1];
			
			for (int i = 0; i < decorOffsets.length; ++i) {
				decorOffsets[i] = file.readInt();
			}
			
			// Same relative-offset layout as the terrain tables.
			file.skip(decorOffsets[decorOffsetIndex]);
			
			TileMap.flagCountB = file.readByte();
			TileMap.flagIdsB = new short[TileMap.flagCountB];
			TileMap.flagListsB = new short[TileMap.flagCountB][];
			
			//装饰层 元素
			for (int i = 0; i < TileMap.flagCountB; ++i) {
				TileMap.flagIdsB[i] = file.readShort();
				// Decoration ids join the same needed set, so a tile used by both layers is loaded
				// once.
				activeTileFlags[TileMap.flagIdsB[i] / 64] |= 1L << TileMap.flagIdsB[i] % 64;
			}
			
			for (int i = 0; i < TileMap.flagCountB; ++i) {
				short listLength = file.readShort();
				TileMap.flagListsB[i] = new short[listLength];
				
				for (int j = 0; j < listLength; ++j) {
					TileMap.flagListsB[i][j] = file.readShort();
				}
			}

			pairCount = file.readByte() & 0xFF;
			TileMap.spriteRefsB = new byte[pairCount << 1];
			file.readFully(TileMap.spriteRefsB);
			
			pairCount = file.readByte() & 0xFF;
			TileMap.spriteArgsB = new byte[pairCount << 1];
			file.readFully(TileMap.spriteArgsB);
			
			// Skips the remaining decoration tables to reach the sprite offset table.
			file.skip(decorOffsets[decorTableCount] - decorOffsets[decorOffsetIndex + 1]);

			//读取图块精灵偏移表
			int[] spriteOffsets = new int[Constants.tileCount + 1];
			
			// tileCount+1 offsets bound each tile's data, so tile i occupies
			// spriteOffsets[i+1]-spriteOffsets[i] bytes.
			for (int i = 0; i < spriteOffsets.length; ++i) {
				spriteOffsets[i] = file.readInt();
			}

			// Worked on one word: loaded 0110 and needed 0011 give xor 0101, unload 0100 and load
			// 0001, and the loaded set becomes 0011, the needed set.
			for (int i = 0; i < TileMap.flagBits.length; ++i) {
				unloadTileFlags[i] = (TileMap.flagBits[i] ^ activeTileFlags[i])
						& TileMap.flagBits[i];
				loadTileFlags[i] = (TileMap.flagBits[i] ^ activeTileFlags[i])& activeTileFlags[i];
				
				TileMap.flagBits[i] |= loadTileFlags[i];
				TileMap.flagBits[i] &= ~unloadTileFlags[i];
			}

			// Sprites are disposed before any are read; tileSprites is not allocated here, so it
			// must exist before the first call.
			for (int i = 0; i < Constants.tileCount; ++i) {
				if ((unloadTileFlags[i / 64] & 1L << i % 64) != 0L) {
					TileMap.tileSprites[i].dispose();
				}
			}
			
			//载入所需图块精灵
			for (int i = 0; i < Constants.tileCount; ++i) {
				// Sprite data is stored in id order, so tiles that are not loaded are skipped by
				// their byte length to keep the stream aligned for the next tile.
				if ((loadTileFlags[i / 64] & 1L << i % 64) != 0L) {
					TileMap.tileSprites[i] = TileSprite.read(file);
				} else {
					file.skip(spriteOffsets[i + 1] - spriteOffsets[i]);
				}
			}
			
			file.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * With flag true, every loaded sprite is disposed and flagBits dropped, so the next loadMap
	 * reads every tile it needs; with false the sprites stay loaded and the next load compares
	 * against them.
	 */
	public static void unloadMap(boolean flag) {
		TileMap.mapWidth = 0;
		TileMap.mapHeight = 0;
		TileMap.terrainLayer = null;
		TileMap.decorLayer = null;
		TileMap.attrLayer = null;
		TileMap.flagIdsA = null;
		TileMap.spriteRefsA = null;
		TileMap.spriteArgsA = null;
		TileMap.flagCountA = 0;
		TileMap.flagIdsB = null;
		TileMap.spriteRefsB = null;
		TileMap.spriteArgsB = null;
		TileMap.flagCountB = 0;
		if (flag) {
			for (int i = 0; i < TileMap.tileSprites.length; ++i) {
				if (TileMap.tileSprites[i] != null) {
					TileMap.tileSprites[i].dispose();
					TileMap.tileSprites[i] = null;
				}
			}
			TileMap.flagBits = null;
		}
		System.gc();
	}

	//建立画布表面
	public static void initBuffer() {
		// Wider and taller than the 240×320 view (15 by 20 tiles), so the partly shown column and
		// rows at the edges fit.
		TileMap.canvasWidth = 256;
		TileMap.canvasHeight = 352;
		
		TileMap.buffer = Image.createImage(TileMap.canvasWidth, TileMap.canvasHeight);
		
		TileMap.bufferGraphics = TileMap.buffer.getGraphics();
	}

	//更新visibale 地图图座标
	public static void updateView(int screenPixelX, int screenPixelY, boolean forceRedraw) {
		// In edit mode paintMap draws straight from the logic layer, so the buffer is not kept up
		// to date.
		if (GameFlags.isEdit) {
			return;
		}
		// The window is 16 columns and 22 rows: pixel X 40 gives columns 2 to 17, and pixel Y 50
		// gives rows 3 to 24.
		int newViewLeft = screenPixelX / 16;
		int newViewRight = newViewLeft + 15;
		int newViewTop = screenPixelY / 16;
		int newViewBottom = newViewTop + 20 + 1;

		// A forced redraw paints and stores the whole window, so the checks below find nothing
		// changed.
		if (forceRedraw) {
			redrawRegion(newViewLeft, newViewTop, newViewRight, newViewBottom);
			TileMap.viewLeft = newViewLeft;
			TileMap.viewTop = newViewTop;
			TileMap.viewRight = newViewRight;
			TileMap.viewBottom = newViewBottom;
		}
		// Only entering columns are painted: moving left from 2 to 3 redraws column 18 (old right
		// 17 plus one, up to new right 18), and moving back redraws column 2. A jump wider than
		// the window gives a range that covers the whole new window.
		if (TileMap.viewLeft != newViewLeft || TileMap.viewRight != newViewRight) {
			int minX, maxX;
			if (TileMap.viewLeft < newViewLeft) {
				minX = TileMap.viewRight + 1;
				maxX = newViewRight;
			} else {
				minX = newViewLeft;
				maxX = TileMap.viewLeft - 1;
			}
			// Uses the new rows, and the columns are stored before the vertical step, so that step
			// paints entering rows across the new columns.
			redrawRegion(minX, newViewTop, maxX, newViewBottom);
			TileMap.viewLeft = newViewLeft;
			TileMap.viewRight = newViewRight;
		}
		if (TileMap.viewTop != newViewTop || TileMap.viewBottom != newViewBottom) {
			int minY, maxY;
			if (TileMap.viewTop < newViewTop) {
				minY = TileMap.viewBottom + 1;
				maxY = newViewBottom;
			} else {
				minY = newViewTop;
				maxY = TileMap.viewTop - 1;
			}
			redrawRegion(newViewLeft, minY, newViewRight, maxY);
			TileMap.viewTop = newViewTop;
			TileMap.viewBottom = newViewBottom;
		}
	}

	// 将指定区域的图块绘制到环形缓冲区
	private static void redrawRegion(int startCol, int startRow, int endCol, int endRow) {
		// Clamps the range to the map; each cell is painted at its wrapped buffer position, so
		// column 17 lands at x 272 % 256 = 16, over column 1, which it replaces.
		int tileIndex = 0;
		if (startCol < 0) {
			startCol = 0;
		}
		if (startRow < 0) {
			startRow = 0;
		}
		if (endCol >= TileMap.mapWidth) {
			endCol = TileMap.mapWidth - 1;
		}
		if (endRow >= TileMap.mapHeight) {
			endRow = TileMap.mapHeight - 1;
		}
		int screenY = startRow * 16 % TileMap.canvasHeight;
		for (int row = startRow; row <= endRow; ++row) {
			int screenX = startCol * 16 % TileMap.canvasWidth;
			for (int col = startCol; col <= endCol; ++col) {
				for (int layer = 0; layer < TileMap.layerCount; ++layer) {
					int layerIndex = TileMap.mapWidth * row + col;
					if (layer == TileMap.terrainLayerIndex) {
						tileIndex = TileMap.terrainLayer[layerIndex];
						// Bytes are signed: -1 stays as an empty cell that is skipped below, while
						// other negatives become 128–255, so -2 reads as 254.
						if (tileIndex < -1) {
							tileIndex &= 0xFF;
						}
					} else if (layer == TileMap.decorLayerIndex) {
						tileIndex = TileMap.decorLayer[layerIndex];
						if (tileIndex < -1) {
							tileIndex &= 0xFF;
						}
					} else if (layer == TileMap.attrLayerIndex) {
						// Cells are in bounds after clamping, so this gives the low 7 bits of the
						// logic byte.
						tileIndex = getTileAttr(col, row);
					}
					
					if (tileIndex >= 0) {
						// 地面层绘制
						if (layer == TileMap.terrainLayerIndex) {
							try {
								// Example: code 3 reads args bytes 6 and 7; if byte 6 is 2, the
								// sprite pair is refs bytes 4 and 5.
								int spriteIndex = TileMap.spriteArgsA[tileIndex << 1] & 0xFF;
								byte spriteFlags = TileMap.spriteArgsA[(tileIndex << 1) + 1];
								tileIndex = spriteIndex << 1;
								byte tileId = TileMap.spriteRefsA[tileIndex++];
								int paletteIndex = TileMap.spriteRefsA[tileIndex] & 0xFF;
								TileMap.tileSprites[tileId].draw(TileMap.bufferGraphics, paletteIndex, screenX, screenY,
										Graphics.TOP | Graphics.LEFT, spriteFlags);
							} catch (Exception exception) {
								// A failing terrain draw is printed, and the cell still gets its
								// decoration and marker.
								exception.printStackTrace();
							}
						} else if (layer == TileMap.decorLayerIndex) {
							int spriteIndex = TileMap.spriteArgsB[tileIndex << 1] & 0xFF;
							byte spriteFlags = TileMap.spriteArgsB[(tileIndex << 1) + 1];
							tileIndex = spriteIndex << 1;
							byte tileId = TileMap.spriteRefsB[tileIndex++];
							int paletteIndex = TileMap.spriteRefsB[tileIndex] & 0xFF;
							TileMap.tileSprites[tileId].draw(TileMap.bufferGraphics, paletteIndex, screenX, screenY,
									Graphics.TOP | Graphics.LEFT, spriteFlags);
						} else if (layer == TileMap.attrLayerIndex) {
							if (GameFlags.drawAttrLayer) {
								drawTileMarker(tileIndex, screenX, screenY, row);
							}
						}
					}
				}
				// Steps and wraps by hand after the modulo start, so ranges that cross the buffer
				// edge continue from its other side.
				screenX += 16;
				if (screenX >= TileMap.canvasWidth) {
					screenX -= TileMap.canvasWidth;
				}
			}
			screenY += 16;
			if (screenY >= TileMap.canvasHeight) {
				screenY -= TileMap.canvasHeight;
			}
		}
	}

	/**
	 * Fills 15×15, so a 1-pixel line of the tile below stays visible; codes 10 and 3 also print
	 * the row number, and codes not listed draw nothing.
	 */
	private static void drawTileMarker(int tile, int x, int y, int row) {
		TileMap.bufferGraphics.setFont(TileMap.font);
		switch (tile) {
		case 1: {
			TileMap.bufferGraphics.setColor(1193046);
			break;
		}
		case 13: {
			TileMap.bufferGraphics.setColor(255);
			break;
		}
		case 10: {
			TileMap.bufferGraphics.setColor(65280);
			TileMap.bufferGraphics.fillRect(x, y, 15, 15);
			TileMap.bufferGraphics.setColor(0);
			TileMap.bufferGraphics.drawString(String.valueOf(row), x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		case 3: {
			TileMap.bufferGraphics.setColor(255);
			TileMap.bufferGraphics.fillRect(x, y, 15, 15);
			TileMap.bufferGraphics.setColor(0);
			TileMap.bufferGraphics.drawString(String.valueOf(row), x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		case 16: {
			TileMap.bufferGraphics.setColor(291);
			break;
		}
		default: {
			return;
		}
		}
		TileMap.bufferGraphics.fillRect(x, y, 15, 15);
	}

	//这里进行 画面绘制
	public static void paintMap(Graphics g, int left, int top) {
		// Edit mode skips the buffer and draws the logic layer over a flat fill.
		if (GameFlags.isEdit) {
			g.setClip(0, 0, 240, 320);
			g.setColor(10461087);
			g.fillRect(0, 0, 240, 320);
			paintAttrOverlay(left, top, g);
			return;
		}
		if (!Constants.mapVisible) {
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
			return;
		}
		
		// These are the buffer positions of the view's top-left corner and of the point one view
		// size further; if the second is smaller, the view wraps past the buffer edge on that
		// axis.
		int clipX = left % canvasWidth;
		int clipY = top % canvasHeight;
		
		int clipX2 = (left + 240) % canvasWidth;
		int clipY2 = (top + 320) % canvasHeight;
		
		if (!drawEnabled) {
			return;
		}
		
		//判断 右方向
		if (clipX2 > clipX) {
			//底部方向
			if (clipY2 > clipY) {
				// No wrap on either axis, so one copy is enough.
				drawClippedImage(g, clipX, clipY, 240, 320, 0, 0);
			} else {
				//分界线 斩面
				drawClippedImage(g, clipX, clipY, 240, 320 - clipY2, 0, 0);
				drawClippedImage(g, clipX, 0, 240, clipY2, 0, 320 - clipY2);
			}
		} else {
			 //底部方向
			if (clipY2 > clipY) {
				// Example: left 100 gives clipX 100 and clipX2 84, so buffer x 100–255 (156 wide)
				// goes to screen x 0 and buffer x 0–83 goes to screen x 156.
				drawClippedImage(g, clipX, clipY, 240 - clipX2, 320, 0, 0);
				drawClippedImage(g, 0, clipY, clipX2, 320, 240 - clipX2, 0);
			} else {
				// Wrapping on both axes needs four copies, one per buffer corner.
				drawClippedImage(g, clipX, clipY, 240 - clipX2, 320 - clipY2, 0, 0);
				drawClippedImage(g, clipX, 0, 240 - clipX2, clipY2, 0, 320 - clipY2);
				drawClippedImage(g, 0, clipY, clipX2, 320 - clipY2, 240 - clipX2, 0);
				drawClippedImage(g, 0, 0, clipX2, clipY2, 240 - clipX2, 320 - clipY2);
			}
		}
	}

	//地图编辑效果
	private static void paintAttrOverlay(int left, int top, Graphics g) {
		// Covers the view plus one partial column and row; markers go straight to g in screen
		// coordinates, offset by left and top.
		int startCol = left / 16;
		int endCol = (left + 240) / 16;
		int startRow = top / 16;
		int endRow = (top + 320) / 16;
		for (int r = startRow; r <= endRow; ++r) {
			for (int c = startCol; c <= endCol; ++c) {
				int x = c * 16;
				int y = r * 16;
				g.setClip(0, 0, 240, 320);
				int type = getTileAttr(c, r);
				switch (type) {
				case 7: {
					g.setColor(16773312);
					g.fillRect(x - left, y - top, 15, 15);
					g.setColor(0);
					g.drawString(String.valueOf(7), x - left, y - top, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 8: {
					g.setColor(65504);
					g.fillRect(x - left, y - top, 15, 15);
					g.setColor(0);
					g.drawString(String.valueOf(8), x - left, y - top, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 9: {
					g.setColor(65472);
					g.fillRect(x - left, y - top, 15, 15);
					g.setColor(0);
					g.drawString(String.valueOf(9), x - left, y - top, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 4: {
					g.setColor(16777184);
					g.fillRect(x - left, y - top, 15, 15);
					g.setColor(0);
					g.drawString(String.valueOf(4), x - left, y - top, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 10: {
					if ((getTileAttr(c, r) & 0x40) == 64) {
						g.setColor(11141290);
					} else {
						g.setColor(11141120);
					}
					g.fillRect(x - left, y - top, 15, 15);
					g.setColor(0);
					// Code 10 prints the column number, and the other listed codes print their own
					// value.
					g.drawString(String.valueOf(c), x - left, y - top, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 6: {
					g.setColor(1044704);
					g.fillRect(x - left, y - top, 15, 15);
					g.setColor(0);
					g.drawString(String.valueOf(6), x - left, y - top, Graphics.TOP | Graphics.LEFT);
					break;
				}
				case 5: {
					g.setColor(16773120);
					g.fillRect(x - left, y - top, 15, 15);
					g.setColor(0);
					g.drawString(String.valueOf(5), x - left, y - top, Graphics.TOP | Graphics.LEFT);
					break;
				}
				}
			}
		}
	}

	/**
	 * Clips to the destination rectangle and offsets the whole buffer so buffer point (srcX, srcY)
	 * lands at (dstX, dstY).
	 */
	private static void drawClippedImage(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
		g.setClip(dstX, dstY, w, h);
		g.drawImage(TileMap.buffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
	}

	//获取 地图属性 判断是否 移动
	//来判断位置
	public static int getTileAttr(int col, int row) {
		// Outside the map this returns 15 once a map is loaded and 0 before, without touching
		// lastAttrFlags.
		if (col < 0 || col >= TileMap.mapWidth || row < 0 || row >= TileMap.mapHeight) {
			if (TileMap.attrLayer == null) {
				return 0;
			}
			return 15;
		}
		int attrType = TileMap.attrLayer[TileMap.mapWidth * row + col];
		TileMap.lastAttrFlags = (attrType & 0xF0);
		// Keeps the low 7 bits, so -122 (0x86) returns 6.
		return attrType & 0x7F;
	}

	public static int[] changeLog = new int[1000];
	/**
	 * Counts ints, not changes, so it steps by four.
	 */
	public static int changeLogSize;

	//修改地图
	public static boolean setLayerTile(int layer, int col, int row, int newVal) {
		// Layers are picked by the fixed numbers 0, 1 and 2, not by the index fields; there is no
		// bounds check, so col and row must lie inside the map.
		int layerIndex = row * mapWidth + col;
		byte oldVal = 0;
		if (layer == 2) {
			oldVal = attrLayer[layerIndex];
		} else if (layer == 0) {
			oldVal = terrainLayer[layerIndex];
		} else if (layer == 1) {
			oldVal = decorLayer[layerIndex];
		}

		// An unchanged value is neither logged nor redrawn, and the method returns false.
		if (oldVal == newVal)
			return false;

		// Each change takes four ints: layer, column, row and old value. The 1000 slots hold 250
		// changes; later ones are applied but not logged.
		if (changeLogSize < changeLog.length) {
			changeLog[changeLogSize + 0] = layer;
			changeLog[changeLogSize + 1] = col;
			changeLog[changeLogSize + 2] = row;
			changeLog[changeLogSize + 3] = oldVal;
			changeLogSize += 4;
		}

		if (layer == 2) {
			// The new value is narrowed to a byte.
			attrLayer[layerIndex] = (byte) newVal;
		} else if (layer == 0) {
			terrainLayer[layerIndex] = (byte) newVal;
		} else if (layer == 1) {
			decorLayer[layerIndex] = (byte) newVal;
		}
		
		// Redraws only while the logic overlay flag is on and the cell is inside the tracked view;
		// otherwise the buffer keeps the old image until that area is painted again.
		if (!GameFlags.drawAttrLayer) {
			return true;
		}
		
		if (viewLeft <= col && col <= viewRight && viewTop <= row && row <= viewBottom) {
			redrawRegion(col, row, col, row);
		}
		
		return true;
	}

}
