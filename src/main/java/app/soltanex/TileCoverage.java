/*
 * Projects an inclusive rectangle of tiles, given by its top-left and bottom-right corners at one
 * zoom, onto the tile grid of a scaled key's zoom, then expresses it relative to that key's
 * window. computeCoverage must run first, since computeOffsets reads the start and end it stores.
 * When the source is finer than the key, a 4x4 bitmask also records which sixteenths of the
 * coarser tile the rectangle touches.
 */
package app.soltanex;

import app.grid.TileKey;

import org.mapsforge.core.model.Tile;

public final class TileCoverage {
  public long startX;
  public long startY;
  public long offsetX;
  public long offsetY;
  /**
   * A 4x4 grid read row by row from bit 15 down, so bit 15 is the top-left cell and bit 0 the
   * bottom-right. Only the zoom-out branch of computeCoverage writes it; the other branches leave
   * the old value.
   */
  public int coverageMask;
  public int baseX;
  public long endX;
  public long endY;
  /**
   * Last column and row relative to the key's minimum, capped at span minus one; negative when the
   * end lies before that minimum.
   */
  public long clipEndX;
  public long clipEndY;
  public boolean clipped;

  public void computeCoverage(Tile sourceTile, Tile targetTile, TileKey scaledKey) {
    // Source coarser than the key: each source tile becomes a 2^level square, so the end adds
    // 2^level - 1 to reach that square's last tile. Example: level 2, source x 3 and target x 5
    // give startX 12 and endX 20 + 4 - 1 = 23. The shifts run in int before widening to long.
    if (sourceTile.zoomLevel < scaledKey.zoom) {
      int level = scaledKey.zoom - sourceTile.zoomLevel;
      this.startX = sourceTile.tileX << level;
      this.startY = sourceTile.tileY << level;
      this.endX = (targetTile.tileX << level) + (1 << level) - 1;
      this.endY = (targetTile.tileY << level) + (1 << level) - 1;
      this.clipped = false;
      return;
    }

    if (sourceTile.zoomLevel > scaledKey.zoom) {
      int depth = sourceTile.zoomLevel - scaledKey.zoom;
      this.startX = sourceTile.tileX >>> depth;
      this.startY = sourceTile.tileY >>> depth;
      this.endX = targetTile.tileX >>> depth;
      this.endY = targetTile.tileY >>> depth;
      this.clipped = true;

      int coverageMask = 0;
      // Every tile in the inclusive source rectangle ORs its cells into the mask, so overlaps set
      // the same bits once.
      for (int x = sourceTile.tileX; x <= targetTile.tileX; x++) {
        for (int y = sourceTile.tileY; y <= targetTile.tileY; y++) {
          Tile clippedTile = new Tile(x, y, sourceTile.zoomLevel, sourceTile.tileSize);
          int tileValue = clippedTile.tileY;
          int tileInt = clippedTile.tileX;
          int bit = 0;
          // At depth 1 a parent holds 2x2 source tiles, so each fills a 2x2 block of cells: even x
          // takes columns 0-1, odd x columns 2-3, even y rows 0-1, odd y rows 2-3.
          if (depth == 1) {
            if (tileInt % 2 == 0 && tileValue % 2 == 0) {
              bit = 52224; // 1100 1100 0000 0000
            } else if (tileInt % 2 == 1 && tileValue % 2 == 0) {
              bit = 13056; // 0011 0011 0000 0000
            } else if (tileInt % 2 == 0 && tileValue % 2 == 1) {
              bit = 204; // 0000 0000 1100 1100
            } else {
              bit = 51; // 0000 0000 0011 0011
            }
          } else {
            // For depth 2 or more, x >>> (depth - 2) keeps two bits below the parent: bit 1 picks
            // the quadrant and bit 0 the cell, giving column 2*quadrantX + cellX and row
            // 2*quadrantY + cellY at bit 15 - (4*row + column). Example: depth 3, x 13 and y 5
            // shift to 6 and 2, so column 2, row 2, bit 5, value 32. Above depth 2 several source
            // tiles share one cell.
            int shift = depth - 2;
            long tileX = tileInt >>> shift;
            long tileY = tileValue >>> shift;
            long scaleX = tileX >>> 1;
            long scaleY = tileY >>> 1;
            long quadrantX = scaleX % 2L;
            long quadrantY = scaleY % 2L;
            long cellX = tileX % 2L;
            long cellY = tileY % 2L;

            if (quadrantX == 0L && quadrantY == 0L) {
              if (cellX == 0L && cellY == 0L) {
                bit = 32768; // 1000 0000 0000 0000
              } else if (cellX == 1L && cellY == 0L) {
                bit = 16384; // 0100 0000 0000 0000
              } else if (cellX == 0L && cellY == 1L) {
                bit = 2048; // 0000 1000 0000 0000
              } else {
                bit = 1024; // 0000 0100 0000 0000
              }
            } else if (quadrantX == 1L && quadrantY == 0L) {
              if (cellX == 0L && cellY == 0L) {
                bit = 8192; // 0010 0000 0000 0000
              } else if (cellX == 1L && cellY == 0L) {
                bit = 4096; // 0001 0000 0000 0000
              } else if (cellX == 0L && cellY == 1L) {
                bit = 512; // 0000 0010 0000 0000
              } else {
                bit = 256; // 0000 0001 0000 0000
              }
            } else if (quadrantX == 0L && quadrantY == 1L) {
              if (cellX == 0L && cellY == 0L) {
                bit = 128; // 0000 0000 1000 0000
              } else if (cellX == 1L && cellY == 0L) {
                bit = 64; // 0000 0000 0100 0000
              } else if (cellX == 0L && cellY == 1L) {
                bit = 8; // 0000 0000 0000 1000
              } else {
                bit = 4; // 0000 0000 0000 0100
              }
            } else {
              if ((cellX == 0L && cellY == 0L)) {
                bit = 32; // 0000 0000 0010 0000
              } else if (cellX == 1L && cellY == 0L) {
                bit = 16; // 0000 0000 0001 0000
              } else if (cellX == 0L && cellY == 1L) {
                bit = 2; // 0000 0000 0000 0010
              } else {
                bit = 1; // 0000 0000 0000 0001
              }
            }
          }
          coverageMask |= bit;
        }
      }
      this.coverageMask = coverageMask;
      return;
    }

    this.startX = sourceTile.tileX;
    this.startY = sourceTile.tileY;
    this.endX = targetTile.tileX;
    this.endY = targetTile.tileY;
    this.clipped = false;
  }

  /**
   * Must follow computeCoverage. Example: minX 10, spanX 4, startX 8, endX 15 give offsetX max(-2,
   * 0) = 0 and clipEndX min(5, 3) = 3.
   */
  public void computeOffsets(TileKey scaledKey) {
    this.offsetX = Math.max(this.startX - scaledKey.minX, 0L);
    this.offsetY = Math.max(this.startY - scaledKey.minY, 0L);

    long lastX = this.endX - scaledKey.minX;
    long spanX = scaledKey.spanX;
    this.clipEndX = Math.min(lastX, spanX - 1L);

    long lastY = this.endY - scaledKey.minY;
    long spanY = scaledKey.spanY;
    this.clipEndY = Math.min(lastY, spanY - 1L);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof TileCoverage)) {
      return false;
    }

    TileCoverage other = (TileCoverage) obj;
    if (this.startX != other.startX) {
      return false;
    }
    if (this.offsetX != other.offsetX) {
      return false;
    }
    if (this.startY != other.startY) {
      return false;
    }
    if (this.offsetY != other.offsetY) {
      return false;
    }
    if (this.coverageMask != other.coverageMask) {
      return false;
    }
    if (this.baseX != other.baseX) {
      return false;
    }
    if (this.endX != other.endX) {
      return false;
    }
    if (this.endY != other.endY) {
      return false;
    }
    if (this.clipEndX != other.clipEndX) {
      return false;
    }
    if (this.clipEndY != other.clipEndY) {
      return false;
    }
    if (this.clipped != other.clipped) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int result = 7;
    // Each long is folded by XOR with itself shifted right 16 bits before the int cast. clipped is
    // left out, so equal objects still hash equally but ones differing only in clipped collide.
    result = 31 * result + (int) (this.startX ^ this.startX >>> 16);
    result = 31 * result + (int) (this.startY ^ this.startY >>> 16);
    result = 31 * result + (int) (this.endX ^ this.endX >>> 16);
    result = 31 * result + (int) (this.endY ^ this.endY >>> 16);
    result = 31 * result + (int) (this.offsetX ^ this.offsetX >>> 16);
    result = 31 * result + (int) (this.offsetY ^ this.offsetY >>> 16);
    result = 31 * result + (int) (this.clipEndX ^ this.clipEndX >>> 16);
    result = 31 * result + (int) (this.clipEndY ^ this.clipEndY >>> 16);
    result = 31 * result + this.baseX;
    result = 31 * result + this.coverageMask;
    return result;
  }
}
