/*
 * Decodes one map tile from a bit stream into TileNodes registered against a TileIndex. It reads
 * two prefix trees, several bit widths and a node count, then each node's position as a
 * bit-interleaved offset from the tile's corner. Nodes already present in the index are reused and
 * marked with state 1. For each node it then reads area records, an elevation delta, an overlay
 * payload and at most one link whose step values are packed into a byte record. Finally it either
 * counts overlays or processes nodes, depending on index.mode.
 */
package app.tiles;

import app.tiles.base.TileBase;
import app.tiles.codec.TileDictionary;
import app.tiles.codec.DecodeBuffers;
import coding.BitStream;
import coding.Bytes;
import coding.TreeNode;
import coding.Pair;

public final class TileDecoder extends TileBase {
	/**
	 * The three tables de-interleave a 30-bit code by three 10-bit slice lookups. The slices cover
	 * disjoint bits, so the sum of the three lookups equals spreadBits of the whole code.
	 */
	public static final long[] spreadLow = new long[1024];
	public static final long[] spreadMid = new long[1024];
	public static final long[] spreadHigh = new long[1024];
	public final long key;

	static {
		for (int i = 0; i < 1024; i++) {
			spreadLow[i] = spreadBits(i);
			spreadMid[i] = spreadBits(i << 10);
			spreadHigh[i] = spreadBits(i << 20);
		}
	}

	// Splits interleaved bits: even-position bits form the high word, odd-position bits the low word.
	public static long spreadBits(int value) {
		int lo = 0, hi = 0;
		// Fifteen iterations consume 30 input bits. For example, spreadBits(6) gives hi=2 and
		// lo=1, which is x offset 2 and y offset 1.
		for (int bit = 1; bit < 32768; bit <<= 1) {
			if ((value & 1) != 0) hi |= bit;
			if ((value & 2) != 0) lo |= bit;
			value >>= 2;
		}
		return ((long) lo & 0xFFFFFFFFL) | ((long) hi << 32);
	}

	public TileDecoder(BitStream reader, DecodeBuffers idx, int x, int y, int scale,
			TileDictionary dict, PathTracer tracer, TileIndex index) {
		super(null);
		// Example: with scale 100 the tile size is 10000, so tile (3,5) has a corner of x 30000 in
		// the high word and y 50000 in the low word.
		int tileSize = 1000000 / scale;
		key = ((long) (x * tileSize) << 32) | (long) (y * tileSize);

		// Both trees are walked below one flag per level (true takes second, false takes first)
		// until a non-Pair leaf is reached, which is either Bytes or null.
		Object pairDict = TreeNode.load(reader, idx, dict);
		Object noDict = TreeNode.load(reader, idx, null);

		int lenXBits = reader.readUnsigned();
		int ylenBits = reader.readUnsigned();
		int ctrlBitsX = reader.readUnsigned();
		int ctrlBitsY = reader.readUnsigned();
		int valBits = reader.readUnsigned();
		// The count comes from 5 bits, so a tile holds at most 31 nodes.
		int num = reader.readBits(5);

		int[] coords = idx.values;
		if (num > coords.length) {
			coords = new int[num];
		}
		reader.decodeRange(0, num, 29, 0, coords);
		TileNode[] nodes = new TileNode[num];
		int first = 0;
		for (first = 0; first < num; first++) {
			int decoded = coords[first];
			long packed = key + spreadLow[decoded & 0x3FF] + spreadMid[(decoded >> 10) & 0x3FF] + spreadHigh[(decoded >> 20) & 0x3FF];
			int nx = (int) (packed >> 32);
			int ny = (int) (packed & 0xFFFFFFFFL);
			// The index's shared probe node is mutated and used as the lookup key instead of
			// allocating a new node per lookup.
			TileNode probe = index.lookupKey;
			probe.x = nx;
			probe.y = ny;
			TileNode existing = index.nodes.get(probe);
			if (existing == null) {
				TileNode fresh = new TileNode(nx, ny);
				nodes[first] = fresh;
			} else {
				existing.state = 1;
				// A reused node leaves index.nodes unless it is the index's first or last node.
				if (existing != index.first && existing != index.last) {
					index.nodes.remove(existing);
				}
				nodes[first] = existing;
			}
		}
		reader.readBits(10);
		buffer = idx.data;
		bufferLength = 0;
		// Elevation runs across nodes: each node's value is the previous node's plus a signed
		// ylenBits delta. For example, 120 followed by a delta of -4 gives 116.
		int elev = 0;
		decode:
		for (int curX = 0; curX < num; curX++) {
			TileNode cur = nodes[curX];
			int baseX = cur.x;
			int baseY = cur.y;
			short style = 0;
			while (true) {
				// A nonzero id introduces a field with a 5-bit length. Id 2 sets the style for the
				// next area. Id 1 pushes an area, built from four signed offsets relative to the
				// node, onto the head of cur.areas. Any other id skips its flags. Id 0 starts the
				// node body, and the break after it ends this node.
				int fieldId = reader.readUnsigned();
				if (fieldId != 0) {
					int dataLen = reader.readBits(5);
					if (fieldId == 2) {
						style = (short) reader.readLimited(1023);
					} else if (fieldId == 1) {
						AreaEntry ae = new AreaEntry();
						ae.value = style;
						ae.inverted = reader.readFlag();
						ae.minX = reader.readSignedBits(10) + baseX;
						ae.minY = reader.readSignedBits(10) + baseY;
						ae.maxX = reader.readSignedBits(10) + baseX;
						ae.maxY = reader.readSignedBits(10) + baseY;
						ae.next = cur.areas;
						cur.areas = ae;
						style = 0;
					} else {
						for (int unused = 0; unused < dataLen; unused++) reader.readFlag();
					}
				} else {
					elev = elev + (int) reader.readSignedBits(ylenBits);
					cur.elevation = (short) elev;
					Object overlayPair = noDict;
					while (overlayPair instanceof Pair) {
						if (reader.readFlag()) {
							overlayPair = ((Pair) overlayPair).second;
						} else {
							overlayPair = ((Pair) overlayPair).first;
						}
					}
					Bytes overlay = (Bytes) overlayPair;
					cur.payload = overlay == null ? null : overlay.data;

					// The count is read from one bit, so a node has zero or one link.
					int linkCount = reader.readBits(1);
					for (int link = 0; link < linkCount; link++) {
						int target = (int) reader.readSignedBits(lenXBits) + curX;
						// An out-of-range target stops decoding for all remaining nodes.
						if (target < 0 || target >= num) break decode;
						int tx, ty;
						boolean sameNode;
						// A self link reads its own end offset and flag. A link to another node
						// takes its offset from that node's position.
						if (target == curX) {
							sameNode = reader.readFlag();
							tx = (int) reader.readSignedBits(ctrlBitsX);
							ty = (int) reader.readSignedBits(ctrlBitsY);
						} else {
							TileNode targetNode = nodes[target];
							tx = targetNode.x - baseX;
							ty = targetNode.y - baseY;
							sameNode = false;
						}
						Object twoPair = pairDict;
						while (twoPair instanceof Pair) {
							if (reader.readFlag()) {
								twoPair = ((Pair) twoPair).second;
							} else {
								twoPair = ((Pair) twoPair).first;
							}
						}
						Bytes twoBytes = (Bytes) twoPair;
						int endX = baseX + tx;
						int endY = baseY + ty;
						bufferLength = 0;
						byte[] recordIdx = null;
						if (!sameNode) {
							// The tracer is used only for leaves of two or more bytes whose box it
							// covers.
							PathTracer steeringTracer = (twoBytes != null && twoBytes.length >= 2) ? tracer : null;
							if (steeringTracer != null && !steeringTracer.covers(baseX, baseY, endX, endY)) steeringTracer = null;
							int iters = reader.readUnsigned();
							// Each step passes the even share of the remaining offset to
							// readExpGolomb. For example, with tx=30 and 2 steps the first share
							// is 10; if 12 is read, tx becomes 18 and the next share is 9.
							int remaining = iters + 1;
							for (int step = 0; step < iters; step++) {
								int stepX = reader.readExpGolomb(tx / remaining);
								int stepY = reader.readExpGolomb(ty / remaining);
								tx -= stepX;
								ty -= stepY;
								remaining--;
								int midVal = (int) reader.readSignedBits(valBits);
								if (twoBytes != null) {
									writeValue(stepX);
									writeValue(stepY);
									writeValue(midVal);
								}
								if (steeringTracer != null) {
									// This is the absolute point reached after the step, since tx
									// now holds only the offset still left to the end.
									int midX = endX - tx;
									int midY = endY - ty;
									steeringTracer.drawLine(steeringTracer.lastX, steeringTracer.lastY, midX, midY);
									steeringTracer.lastX = midX;
									steeringTracer.lastY = midY;
								}
							}
							if (steeringTracer != null) steeringTracer.finish();
						}
						if (twoBytes != null) {
							if (bufferLength > 0) {
								recordIdx = new byte[bufferLength];
								System.arraycopy(buffer, 0, recordIdx, 0, bufferLength);
							}
							if (target == curX) {
								cur.setTile(endX, endY, twoBytes.data, recordIdx, index, sameNode);
								cur.state = 1;
							} else {
								TileNode other = nodes[target];
								TileData bucket = null;
								// The record goes into cur if it has no left or right data,
								// otherwise into the target, otherwise into a new TileData.
								if (cur.leftData == null && cur.rightData == null) {
									bucket = cur;
								} else if (other.leftData == null && other.rightData == null) {
									bucket = other;
								}
								if (bucket == null) {
									bucket = new TileData();
								}
								bucket.data = twoBytes.data;
								bucket.extra = recordIdx;
								cur.linkData(bucket, sameNode, other);
							}
						}
					}
					break;
				}
			}
		}
		if (index.mode == 0) {
			for (int si = 0; si < num; si++) {
				if (nodes[si].overlay != null) index.overlayCount++;
			}
		} else {
			// Each decode takes a new generation number before processing nodes. A
			// StackOverflowError from one node is caught, so the remaining nodes are still
			// processed.
			int g = index.nextGeneration++;
			index.generation = g;
			for (int si = 0; si < num; si++) {
				TileNode sn = nodes[si];
				if (sn.overlay == null || sn.state != 1) continue;
				try {
					index.processNode(null, sn);
				} catch (StackOverflowError e) {
				}
			}
		}
	}
}
