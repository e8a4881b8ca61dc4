/*
 * Loads a tile map from the map.bin asset into one or two decompressed layers and nibble-packed
 * tile data, then keeps a camera clamped to the map's pixel size. setResources must run first,
 * because loadMap reads through the static reader it stores. loadMap calls setTileSize to derive
 * sizes, row offsets and tile source positions, and setViewport sets the 480 by 320 view that
 * updateCamera centres. reset returns every field to the unloaded state, and loadState 11 makes
 * later loadMap calls return without reading.
 */
package com.dalrevan.ChiKuneDoLite;

import com.game.engine.ByteReader;
import com.engine.GameImage;

import java.io.InputStream;

public final class TileMap {
	public int tileSize; // byte
	public int mapCols; // byte
	public int mapRows; // byte

	private byte layerFlag0;
	private byte tilesetId1; // layer 1 image id
	private byte tilesetId2; // layer 2 image id
	private byte formatVersion; // map data format version

	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int halfViewWidth;
	private int halfViewHeight;
	private int boundsLeft;
	private int boundsTop;
	private int boundsRight;
	private int boundsBottom;

	public int mapPixelWidth;
	public int mapPixelHeight;
	public int halfCols;
	public int halfRows;
	public int halfTileSize;
	public int scanIndex;
	public int scanRow;
	public int clampWidth;
	public int clampHeight;
	public int cameraX;
	public int cameraY;

	private byte prevTilesetId1; // previous layer 1 id
	private byte prevTilesetId2; // previous layer 2 id
	private byte[] layer0Data; // layer 0 map data
	private byte[] layer1Data; // layer 1 map data
	private byte[] tileData; // combined tile data
	private int[] rowOffsets; // row offsets into tile data

	private GameImage[] tilesets = new GameImage[2]; // layer 1-2 tileset images
	private int[][] tileXOffsets = new int[2][]; // source X per tile frame
	private int[][] tileYOffsets = new int[2][]; // source Y per tile frame

	/**
	 * Static, so setResources on any instance swaps the reader for all instances.
	 */
	private static ByteReader resources; // asset bundle reader
	private int loadState; // 0=unloaded, 11=loaded

	public final void setResources(ByteReader r) {
		resources = r;
		reset();
	}

	public final void reset() {
		loadState = 0;
		mapCols = mapRows = 0;
		tileSize = 0;
		tilesetId1 = tilesetId2 = 0;
		prevTilesetId1 = prevTilesetId2 = 0;
		layer1Data = layer0Data = null;
		tileData = null;
		rowOffsets = null;
		tilesets[0] = tilesets[1] = null;
		tileXOffsets[0] = tileXOffsets[1] = null;
		tileYOffsets[0] = tileYOffsets[1] = null;
		viewHeight = viewWidth = viewY = viewX = 0;
		halfViewHeight = halfViewWidth = 0;
		cameraY = cameraX = 0;
	}

	// Lazy-loads map data from /map.bin if not already loaded.
	// Parses header, decompresses each layer, packs the 2-nibble tile data,
	// loads tileset images and initialises the caches via setTileSize().
	public final void loadMap() {
		if (loadState == 11) {
			return;
		}
		byte[] hdr = new byte[16];
		byte[] tmp = new byte[4];
		layer1Data = layer0Data = tileData = null;
		System.gc();
		// loadState is set before reading, so a failed read is not retried until reset. Fields
		// filled before an exception stay filled.
		loadState = 11;
		try {
			byte[] raw = resources.readAsset("/map.bin");
			// The 16-byte map header sits at twice the short at byte 0, plus 2, plus the short at
			// byte 24.
			int off = ByteReader.readShort(raw, 0) * 2 + 2 + ByteReader.readShort(raw, 24);
			System.arraycopy(raw, off, hdr, 0, 16);
			off += 16;
			layerFlag0 = hdr[0];
			tilesetId1 = hdr[1];
			tilesetId2 = hdr[2];
			mapCols = ByteReader.toUnsigned(hdr[4]);
			mapRows = ByteReader.toUnsigned(hdr[5]);
			tileSize = hdr[6];
			formatVersion = hdr[7];
			scanIndex = scanRow = 0;
			clampWidth = mapCols * tileSize;
			clampHeight = mapRows * tileSize;
			mapPixelWidth = mapCols * tileSize;
			mapPixelHeight = mapRows * tileSize;
			halfCols = mapCols * 2;
			halfRows = mapRows * 2;
			halfTileSize = tileSize / 2;
			System.arraycopy(raw, off, tmp, 0, 4);
			off += 4;
			// Each block is preceded by two little-endian 16-bit sizes, decompressed first: bytes
			// 0x10 and 0x02 give 528.
			int decompSize = (ByteReader.toUnsigned(tmp[1]) << 8) + ByteReader.toUnsigned(tmp[0]);
			int compPktSize = (ByteReader.toUnsigned(tmp[3]) << 8) + ByteReader.toUnsigned(tmp[2]);
			byte[] compPkt = new byte[compPktSize];
			System.arraycopy(raw, off, compPkt, 0, compPktSize);
			off += compPktSize;
			layer0Data = new byte[decompSize];
			ByteReader.decompress(compPkt, compPktSize, layer0Data);
			// A second layer exists only from format 2 on. Otherwise layer1Data stays null and
			// setTileSize skips that layer.
			if (formatVersion >= 2) {
				System.arraycopy(raw, off, tmp, 0, 4);
				off += 4;
				decompSize = (ByteReader.toUnsigned(tmp[1]) << 8) + ByteReader.toUnsigned(tmp[0]);
				compPktSize = (ByteReader.toUnsigned(tmp[3]) << 8) + ByteReader.toUnsigned(tmp[2]);
				compPkt = new byte[compPktSize];
				System.arraycopy(raw, off, compPkt, 0, compPktSize);
				off += compPktSize;
				layer1Data = new byte[decompSize];
				ByteReader.decompress(compPkt, compPktSize, layer1Data);
			}
			System.arraycopy(raw, off, tmp, 0, 4);
			int unpackedSize = (ByteReader.toUnsigned(tmp[1]) << 8) + ByteReader.toUnsigned(tmp[0]);
			int packedSize = (ByteReader.toUnsigned(tmp[3]) << 8) + ByteReader.toUnsigned(tmp[2]);
			byte[] packed = new byte[packedSize];
			// This size pair does not advance off, so the data starts at off + 4.
			System.arraycopy(raw, off + 4, packed, 0, packedSize);
			tileData = new byte[unpackedSize];
			ByteReader.decompress(packed, packedSize, tileData);
			byte[] combined = new byte[mapCols * mapRows * 2];
			// tileData is halfCols bytes wide, and each horizontal pair of low nibbles packs into
			// one byte: 3 and 10 at columns 0 and 1 give 0x3A. combined has halfRows rows of
			// mapCols bytes.
			for (int row = 0; row < halfRows; row++) {
				for (int col = 0; col < halfCols; col++) {
					if ((col & 1) == 0) {
						combined[mapCols * row + col / 2] = (byte) (tileData[halfCols * row + col] << 4 & 240);
					} else {
						combined[mapCols * row + col / 2] |= (byte) (tileData[halfCols * row + col] & 15);
					}
				}
			}
			tileData = null;
			tileData = combined;
			// A tileset loads only for a nonzero id that differs from the previous load's.
			if (tilesetId1 > 0 && tilesetId1 != prevTilesetId1) {
				tilesets[0] = loadTileset(tilesetId1);
			}
			if (tilesetId2 > 0 && tilesetId2 != prevTilesetId2) {
				tilesets[1] = loadTileset(tilesetId2);
			}
			setTileSize(tileSize);
			prevTilesetId1 = tilesetId1;
			prevTilesetId2 = tilesetId2;
		} catch (Exception e) {
		}
	}

	// Reads the header of /{id}.pak and, when its second word is zero,
	// the data block that follows. No image is built, so this returns null.
	private static GameImage loadTileset(int id) {
		if (id == 0) {
			return null;
		}

		byte[] hdr = new byte[4];
		byte[] tileData;
		try {
			InputStream ins = resources.getClass().getResourceAsStream("/" + id + ".pak");
			ByteReader.readFully(ins, hdr);
			int dataLen = (ByteReader.toUnsigned(hdr[1]) << 8) + ByteReader.toUnsigned(hdr[0]);
			int packFlag = (ByteReader.toUnsigned(hdr[3]) << 8) + ByteReader.toUnsigned(hdr[2]);
			if (packFlag == 0) {
				tileData = new byte[dataLen];
				ByteReader.readFully(ins, tileData);
			}

			ins.close();
		} catch (Exception ex) {
		}

		return null;
	}

	// Calculates clamp range for camera.
	// Pre-computes row offsets and tile source position caches.
	public final void setTileSize(int ts) {
		// Recomputes what loadMap also derives, so tileSize can change later. halfTileSize rounds
		// down, so 15 gives 7.
		tileSize = ts;
		scanIndex = scanRow = 0;
		clampWidth = mapCols * tileSize;
		clampHeight = mapRows * tileSize;
		mapPixelWidth = mapCols * tileSize;
		mapPixelHeight = mapRows * tileSize;
		halfCols = mapCols * 2;
		halfRows = mapRows * 2;
		halfTileSize = tileSize / 2;
		rowOffsets = null;
		// One offset per packed row, mapCols bytes apart.
		rowOffsets = new int[halfRows];
		for (int n = 0; n < halfRows; n++) {
			rowOffsets[n] = mapCols * n;
		}
		for (int i = 0; i < 2; i++) {
			// A layer gets caches only when both its data and its tileset exist.
			if (i == 0 && layer0Data == null || i == 1 && layer1Data == null || tilesets[i] == null) {
				continue;
			}
			// Frames run row by row: a 96 by 48 tileset with tileSize 16 has 18 frames, and frame
			// 7 sits at 16, 16.
			int cols = tilesets[i].getWidth() / tileSize;
			int rows = tilesets[i].getHeight() / tileSize;
			int frames = cols * rows;
			tileXOffsets[i] = null;
			tileYOffsets[i] = null;
			tileXOffsets[i] = new int[frames];
			tileYOffsets[i] = new int[frames];
			int idx = 0;
			for (int row = 0; row < rows; row++) {
				for (int col = 0; col < cols; col++) {
					tileXOffsets[i][idx] = tileSize * col;
					tileYOffsets[i][idx] = tileSize * row;
					idx++;
				}
			}
		}
	}

	/**
	 * The size is fixed whatever the position. Before this call the half sizes are 0, so
	 * updateCamera would put the camera on the target point itself.
	 */
	public final void setViewport(int x, int y) {
		viewX = x;
		viewY = y;
		viewWidth = 480;
		viewHeight = 320;
		halfViewWidth = 240;
		halfViewHeight = 160;
		boundsLeft = x;
		boundsTop = y;
		boundsRight = x + 480;
		boundsBottom = y + 320;
	}

	// Centers camera on the given position.
	// Clamps to map bounds.
	public final void updateCamera(int x, int y) {
		// Near the right edge, this reduces to clampWidth - 2 * halfViewWidth: clampWidth 640 and
		// x 500 give 160. The clamp to 0 wins for maps narrower than the view, and the vertical
		// axis works the same way.
		if (halfViewWidth + x >= clampWidth) {
			cameraX = x - (halfViewWidth + x - clampWidth) - halfViewWidth;
		} else {
			cameraX = x - halfViewWidth;
		}
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (halfViewHeight + y >= clampHeight) {
			cameraY = y - (halfViewHeight + y - clampHeight) - halfViewHeight;
		} else {
			cameraY = y - halfViewHeight;
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
	}
}
