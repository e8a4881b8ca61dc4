/*
 * Caches and draws images and composite sprites that are read from packed asset files. getImage
 * and getImageVariant choose a source for a numeric id by its range: one big file, pak pages,
 * image pages, or a loose PNG. They keep the result in per-id arrays, and the variant path also
 * keeps up to three recolored copies per id. Recoloring goes through decodeImage, which rewrites
 * the PNG palette using the tint from setTint, the shared colorMap and the drawFlags value that
 * its callers set just before calling it. loadSprite parses a .chr file into tiles, frames and an
 * embedded sheet image, and drawSpriteFrame draws one frame part by part from that sheet or from
 * pak images. init must run first, because it installs the loader, painter and path provider and
 * builds the weight tables used for grayscale.
 */
package com.dalrevan.ChiKuneDoLite;

import com.game.engine.ByteReader;
import com.game.engine.GameGraphics;
import com.engine.GameImage;
import com.engine.Language;

/**
 * Every field this class uses is static, so all instances share the same caches and collaborators.
 */
public final class SpriteCache {
   static ByteReader loader;
   static GameGraphics painter;
   static Language pathProvider;
   /**
    * Ids at or above this value come from the single big image file, which gives ids 2048 to 4095
    * with the 4096-slot caches.
    */
   public static int bigImageOffset = 2048;
   public static int topMargin;
   /**
    * Ids from this value up to bigImageOffset are first looked up in pak pages of 128 entries
    * each, so id 384 is entry 0 of page 1.
    */
   public static int pakImageOffset = 384;
   public static long lastUpdateTime = 0L;
   public static long lastFrameTime = 0L;
   /**
    * Untinted images indexed by id. Index 0 is never filled, because both lookups reject ids of
    * zero or below.
    */
   static GameImage[] imageCache = new GameImage[4096];
   /**
    * Per-id holders for up to three recolored copies, each stored with the tint it was built for.
    * getImageVariant fills them.
    */
   static ImageSlot[] slotCache = new ImageSlot[4096];
   /**
    * Image page files, read on first use and indexed by (id >> 7) + 1, which leaves slot 0 unused.
    */
   static byte[][] imagePages = new byte[6][];
   /**
    * Pak page files, read on first use and indexed the same way but measured from pakImageOffset.
    */
   static byte[][] pakPages = new byte[8][];
   static StageData[] spriteCache = new StageData[128];
   /**
    * The first index is the variant row (0 to 2) and the second is the sprite id.
    * spriteVariantCount gives the number of rows in use for each id.
    */
   static StageData[][] spriteCacheVariants = new StageData[3][128];
   static byte[] spriteVariantCount = new byte[128];
   /**
    * The whole big image file is read on first use and kept. Images from it are built over this
    * shared buffer at an offset instead of over a copied slice.
    */
   static byte[] bigImageData = null;
   /**
    * Reused for every .chr path. loadSprite deletes its first 16 characters before each use.
    */
   static StringBuffer pathBuilder = new StringBuffer(16);
   /**
    * The tint from setTint. decodeImage either adds it to a gray level (bit 1) or uses it as
    * percentages (bit 4), and the variant caches compare against it to pick a stored copy.
    */
   static int tintRed;
   static int tintGreen;
   static int tintBlue;
   static int cursor = 0;
   /**
    * Palette edits used by decodeImage. For bit 2 each row holds a palette index followed by red,
    * green and blue. For bit 8 each row holds a source color followed by its replacement.
    */
   static int[][] colorMap;
   static int[][] colorWeights;
   /**
    * getImageVariant and loadSprite write this before they call decodeImage, which reads it to
    * choose its palette edits instead of taking a parameter.
    */
   static int drawFlags;
   static int[] scratchBuffer = new int[64];
   static int cacheMode;
   /**
    * Built on the first decodeImage call and reused after that.
    */
   static long[] crcTable = null;

   /**
    * Installs the collaborators and empties every cache, so each id is loaded again from the asset
    * files. Cached images are dropped here without recycle, unlike in releaseAllImages. The weight
    * tables built at the end are needed by decodeImage's bit 1 path, so init must run before any
    * tinted load.
    */
   public final void init(ByteReader assetLoader, GameGraphics graphics, Language paths) {
      loader = assetLoader;
      painter = graphics;
      pathProvider = paths;
      cacheMode = 2;

      int index;
      for(index = 0; index < imageCache.length; ++index) {
         imageCache[index] = null;
         slotCache[index] = null;
      }

      releaseAllSprites();
      lastUpdateTime = 0L;
      lastFrameTime = 0L;

      for(index = 0; index < 6; ++index) {
         imagePages[index] = null;
      }

      for(index = 0; index < pakPages.length; ++index) {
         pakPages[index] = null;
      }

      colorWeights = null;
      colorWeights = new int[3][256];

      // luminance weights: blue 11%, green 59%, red 30%
      for(index = 0; index < 256; ++index) {
         colorWeights[0][index] = index * 11 / 100;
         colorWeights[1][index] = index * 59 / 100;
         colorWeights[2][index] = index * 30 / 100;
      }

   }

   /**
    * Returns the cached untinted image, or loads it by id range: big file, then pak page, then
    * image page, then a loose PNG. Only a successful load is cached.
    */
   public static GameImage getImage(int id) {
      if (id <= 0 || id >= imageCache.length) {
         return null;
      } else if (imageCache[id] != null) {
         return imageCache[id];
      } else {
         try {
            byte[] page;
            int dataStart;
            int offset;
            int start;
            int pageIndex;
            int entry;
            if (id >= bigImageOffset) {
               entry = id - bigImageOffset;
               if (bigImageData == null) {
                  bigImageData = loader.readAsset("big_image.bin");
               }

               // Each packed file starts with a table. The header word at byte 0 counts the offset
               // words, and data begins after those words. Entries i and i+1 bound entry i.
               // Example: a header of 5 gives dataStart 24; if entry 2's words at bytes 12 and 16
               // are 100 and 160, the entry is 60 bytes starting at byte 124. The entry must also
               // be below the unsigned value of the first byte.
               int entryCount = ByteReader.toUnsigned(bigImageData[0]);
               dataStart = 4 + ByteReader.readInt(bigImageData, 0) * 4;
               offset = ByteReader.readInt(bigImageData, 4 + entry * 4);
               int length = ByteReader.readInt(bigImageData, 4 + (entry + 1) * 4) - offset;
               start = dataStart + offset;
               if (length > 0 && entry < entryCount) {
                  imageCache[id] = new GameImage(bigImageData, start, length);
                  return imageCache[id];
               }

               // A big-range id with an empty or out-of-table entry ends here, with no fallback to
               // the other sources.
               return null;
            }

            if (id >= pakImageOffset) {
               // The subtraction is done before the shift. Example: id 400 gives (16 >> 7) + 1 =
               // page 1, and entry 16 & 127 = 16, so the file read is pak/img1.bin.
               pageIndex = (id - pakImageOffset >> 7) + 1;
               if (pakPages[pageIndex] == null) {
                  pakPages[pageIndex] = loader.readAsset("pak/img" + pageIndex + ".bin");
               }

               page = pakPages[pageIndex];
               entry = id - pakImageOffset & 127;
               int entryCount = ByteReader.toUnsigned(page[0]);
               dataStart = 4 + ByteReader.readInt(page, 0) * 4;
               offset = ByteReader.readInt(page, 4 + entry * 4);
               int length = ByteReader.readInt(page, 4 + (entry + 1) * 4) - offset;
               start = dataStart + offset;
               if (length > 0 && entry < entryCount) {
                  byte[] data = new byte[length];
                  System.arraycopy(pakPages[pageIndex], start, data, 0, length);
                  imageCache[id] = new GameImage(data, 0, length);
                  return imageCache[id];
               }
            }

            // Reached for ids below pakImageOffset, and for pak ids whose pak entry is empty. This
            // path uses the raw id: id 300 gives page 3 and entry 44, while id 400 gives page 4
            // and entry 16.
            pageIndex = (id >> 7) + 1;
            if (imagePages[pageIndex] == null) {
               imagePages[pageIndex] = loader.readAsset(pathProvider.getBasePath() + "/image" + pageIndex + ".bin");
            }

            page = imagePages[pageIndex];
            entry = id & 127;
            int entryCount = ByteReader.toUnsigned(page[0]);
            dataStart = 4 + ByteReader.readInt(page, 0) * 4;
            offset = ByteReader.readInt(page, 4 + entry * 4);
            int length = ByteReader.readInt(page, 4 + (entry + 1) * 4) - offset;
            start = dataStart + offset;
            if (length > 0 && entry < entryCount) {
               // refuse entries larger than 64 MiB
               if (length > 67108864) {
                  return null;
               }

               byte[] data = new byte[length];
               System.arraycopy(page, start, data, 0, length);
               imageCache[id] = new GameImage(data, 0, length);
            } else {
               // Used when the page has no usable entry for this id. The file must exist and is
               // subject to the same 64 MiB limit.
               byte[] fileData = loader.readAsset("image/" + id + ".png");
               if (fileData == null) {
                  return null;
               }

               int fileLength = fileData.length;
               if (fileLength > 67108864) {
                  return null;
               }

               imageCache[id] = new GameImage(fileData, 0, fileLength);
            }

            return imageCache[id];
         } catch (Exception e) {
            imageCache[id] = null;
            return null;
         }
      }
   }

   /**
    * Only stores the values. Copies already cached keep the tint they were built with, and the
    * next variant lookup compares against these new values.
    */
   public static void setTint(int red, int green, int blue) {
      tintRed = red;
      tintGreen = green;
      tintBlue = blue;
   }

   /**
    * With flags 0 this behaves like getImage apart from the PNG fallback. With nonzero flags it
    * returns a stored recolored copy that matches the current state, or builds a new one into a
    * slot.
    */
   private static GameImage getImageVariant(int id, int flags) {
      if (id <= 0) {
         return null;
      } else {
         drawFlags = flags;
         int slot;
         if (flags > 0) {
            if (slotCache[id] != null) {
               // Searches from the newest slot down and skips slots with no image. With bits 1 or
               // 4 a slot matches only on an exact tint. With bits 2, 8 or 16 it matches when that
               // slot's flags entry is zero.
               for(slot = slotCache[id].count - 1; slot >= 0; --slot) {
                  if (slotCache[id].images[slot] != null) {
                     if ((drawFlags & (1 | 4)) != 0) {
                        if (slotCache[id].reds[slot] == tintRed && slotCache[id].greens[slot] == tintGreen && slotCache[id].blues[slot] == tintBlue) {
                           return slotCache[id].images[slot];
                        }
                     } else if ((drawFlags & (8 | 2 | 16)) != 0 && slotCache[id].flags[slot] == 0) {
                        return slotCache[id].images[slot];
                     }
                  }
               }
            }
         } else if (imageCache[id] != null) {
            return imageCache[id];
         }

         drawFlags = flags;
         // The first miss for an id creates its holder, starting at count 0.
         if (slotCache[id] == null) {
            slotCache[id] = new ImageSlot();
            slotCache[id].count = 0;
         }

         // The new slot records the current tint, so a later call with the same tint reuses the
         // image. count is clamped to 3, and once all three are used the last slot is replaced.
         byte newSlot = (byte) Math.min(slotCache[id].count, 2);
         slotCache[id].reds[newSlot] = tintRed;
         slotCache[id].greens[newSlot] = tintGreen;
         slotCache[id].blues[newSlot] = tintBlue;
         // The tint is recorded before loading, so a failed load leaves a slot with a tint but a
         // null image. The lookup above skips such slots.
         ++slotCache[id].count;
         if (slotCache[id].count >= 3) {
            slotCache[id].count = 3;
         }

         try {
            int entry;
            int entryCount;
            int dataStart;
            int offset;
            int length;
            int start;
            int pageIndex;
            byte[] page;
            byte[] data;
            GameImage image;
            // Big-range ids ignore the flags. The unmodified image goes into imageCache and the
            // reserved slot keeps a null image.
            if (id >= bigImageOffset) {
               entry = id - bigImageOffset;
               if (bigImageData == null) {
                  bigImageData = loader.readAsset("big_image.bin");
               }

               entryCount = ByteReader.toUnsigned(bigImageData[0]);
               dataStart = 4 + ByteReader.readInt(bigImageData, 0) * 4;
               offset = ByteReader.readInt(bigImageData, 4 + entry * 4);
               length = ByteReader.readInt(bigImageData, 4 + (entry + 1) * 4) - offset;
               start = dataStart + offset;
               if (length > 0 && entry < entryCount) {
                  imageCache[id] = new GameImage(bigImageData, start, length);
                  return imageCache[id];
               }

               return null;
            }

            if (id >= pakImageOffset) {
               pageIndex = (id - pakImageOffset >> 7) + 1;
               if (pakPages[pageIndex] == null) {
                  pakPages[pageIndex] = loader.readAsset("pak/img" + pageIndex + ".bin");
               }

               page = pakPages[pageIndex];
               entry = id - pakImageOffset & 127;
               entryCount = ByteReader.toUnsigned(page[0]);
               dataStart = 4 + ByteReader.readInt(page, 0) * 4;
               offset = ByteReader.readInt(page, 4 + entry * 4);
               length = ByteReader.readInt(page, 4 + (entry + 1) * 4) - offset;
               start = dataStart + offset;
               if (length > 0 && entry < entryCount) {
                  data = new byte[length];
                  System.arraycopy(pakPages[pageIndex], start, data, 0, length);
                  // Bit 16 keeps the bytes unchanged. Other bits pass them to decodeImage, which
                  // edits this private copy in place, so the cached page is left as it was.
                  if (drawFlags > 0) {
                     if ((drawFlags & 16) != 0) {
                        image = new GameImage(data, 0, length);
                        slotCache[id].images[newSlot] = image;
                     } else {
                        image = decodeImage(data, length);
                        slotCache[id].images[newSlot] = image;
                     }
                  } else {
                     // With flags 0 the image is cached untinted, as getImage would cache it.
                     image = new GameImage(data, 0, length);
                     imageCache[id] = image;
                  }

                  return image;
               }
            }

            pageIndex = (id >> 7) + 1;
            if (imagePages[pageIndex] == null) {
               imagePages[pageIndex] = loader.readAsset(pathProvider.getBasePath() + "/image" + pageIndex + ".bin");
            }

            page = imagePages[pageIndex];
            entry = id & 127;
            entryCount = ByteReader.toUnsigned(page[0]);
            dataStart = 4 + ByteReader.readInt(page, 0) * 4;
            offset = ByteReader.readInt(page, 4 + entry * 4);
            length = ByteReader.readInt(page, 4 + (entry + 1) * 4) - offset;
            start = dataStart + offset;
            if (length > 0 && entry < entryCount) {
               data = new byte[length];
               System.arraycopy(page, start, data, 0, length);
               if (drawFlags > 0) {
                  if ((drawFlags & 16) != 0) {
                     image = new GameImage(data, 0, length);
                     slotCache[id].images[newSlot] = image;
                  } else {
                     image = decodeImage(data, length);
                     slotCache[id].images[newSlot] = image;
                  }
               } else {
                  image = new GameImage(data, 0, length);
                  imageCache[id] = image;
               }
            } else {
               // Unlike getImage, this fallback always stores its result in the slot. With flags 0
               // the bytes still pass through decodeImage, which then changes no colors and only
               // rewrites the palette checksum.
               data = loader.readAsset("/image/" + id + ".png");
               length = data.length;
               if ((drawFlags & 16) != 0) {
                  image = new GameImage(data, 0, length);
                  slotCache[id].images[newSlot] = image;
               } else {
                  image = decodeImage(data, length);
                  slotCache[id].images[newSlot] = image;
               }
            }

            // Cleared only after page or PNG loads. The earlier returns leave drawFlags set until
            // the next call writes it.
            drawFlags = 0;
            return image;
         } catch (Exception e) {
            imageCache[id] = null;
            return null;
         }
      }
   }

   /**
    * Recycles the untinted image and every slot copy of one id and drops the holder, so the next
    * request reads them again. Ids outside the cache range are ignored.
    */
   public static void releaseImage(int id) {
      if (id >= 0 && id < imageCache.length) {
         if (imageCache[id] != null) {
            imageCache[id].recycle();
         }

         imageCache[id] = null;
         if (slotCache[id] != null) {
            for(int slot = 0; slot < slotCache[id].count; ++slot) {
               if (slotCache[id].images[slot] != null) {
                  slotCache[id].images[slot].recycle();
               }

               slotCache[id].images[slot] = null;
            }

            slotCache[id] = null;
         }
      }

   }

   /**
    * Does the same as releaseImage for every id. Page buffers and the big file stay loaded, so
    * page-backed ids can be rebuilt without reading files again.
    */
   public static void releaseAllImages() {
      for(int id = imageCache.length - 1; id >= 0; --id) {
         if (imageCache[id] != null) {
            imageCache[id].recycle();
         }

         imageCache[id] = null;
         if (slotCache[id] != null) {
            for(int slot = 0; slot < slotCache[id].count; ++slot) {
               if (slotCache[id].images[slot] != null) {
                  slotCache[id].images[slot].recycle();
               }

               slotCache[id].images[slot] = null;
            }

            slotCache[id] = null;
         }
      }

   }

   /**
    * Uses the untinted lookup and passes the result to the painter even when it is null.
    */
   final void drawImage(int id, int x, int y) {
      GameImage image = getImage(id);
      painter.drawSprite(image, x, y);
   }

   /**
    * A mirror of 1 selects drawSpriteSheet, which takes the mirror value. Any other value draws
    * the plain frame through drawSpriteFrame.
    */
   final void drawImageRegion(int id, int frame, int frameWidth, int frameHeight, int x, int y, int mirror, int flags) {
      GameImage image = getImageVariant(id, flags);
      if (mirror == 1) {
         painter.drawSpriteSheet(image, frame, frameWidth, frameHeight, x, y, mirror);
      } else {
         painter.drawSpriteFrame(image, frame, frameWidth, frameHeight, x, y);
      }

   }

   /**
    * Works like drawImageRegion, but takes an explicit source rectangle instead of a frame index.
    */
   final void drawImageRegionFlags(int id, int srcX, int srcY, int width, int height, int x, int y, int mirror, int flags) {
      GameImage image = getImageVariant(id, flags);
      if (mirror == 1) {
         painter.mp_drawSprite_abs(image, srcX, srcY, width, height, x, y, mirror);
      } else {
         painter.drawSpriteRegion(image, srcX, srcY, width, height, x, y);
      }

   }

   /**
    * Returns a parsed .chr sprite from the untinted cache or a matching variant row, and otherwise
    * reads and parses the file. Recolored sprites recolor only their sheet image.
    */
   private static StageData loadSprite(int id, int flags, int variantKey) {
      if (id <= 0) {
         return null;
      } else {
         drawFlags = flags;
         int pos;
         if (flags > 0) {
            // Scans rows from oldest to newest. Mask 5 (bits 1 or 4) matches on tint, and mask 10
            // (bits 2 or 8) matches on the variant key.
            for(pos = 0; pos < spriteVariantCount[id]; ++pos) {
               if (spriteCacheVariants[pos][id] != null) {
                  if ((drawFlags & 5) != 0) {
                     if (spriteCacheVariants[pos][id].tintRed == tintRed && spriteCacheVariants[pos][id].tintGreen == tintGreen && spriteCacheVariants[pos][id].tintBlue == tintBlue) {
                        return spriteCacheVariants[pos][id];
                     }
                  } else if ((drawFlags & 10) != 0 && spriteCacheVariants[pos][id].variantKey == variantKey) {
                     return spriteCacheVariants[pos][id];
                  }
               }
            }
         } else if (spriteCache[id] != null) {
            return spriteCache[id];
         }

         // For id 4 this reads pak/4.chr.
         byte[] fileData = loader.readAsset(pathBuilder.delete(0, 16).append("pak/").append(id).append(".chr").toString());
         if (fileData == null) {
            return null;
         } else {
            StageData sprite;
            if (drawFlags > 0) {
               // Tinted variants record their tint and variant key. The lookup above compares
               // against these fields. Once all three rows
               // are used, the last one is replaced.
               if (spriteVariantCount[id] >= 3) {
                  spriteVariantCount[id] = 2;
               }
               spriteCacheVariants[spriteVariantCount[id]][id] = new StageData();
               sprite = spriteCacheVariants[spriteVariantCount[id]][id];
               sprite.tintRed = tintRed;
               sprite.tintGreen = tintGreen;
               sprite.tintBlue = tintBlue;
               sprite.variantKey = variantKey;
               ++spriteVariantCount[id];
            } else {
               spriteCache[id] = new StageData();
               sprite = spriteCache[id];
            }

            // Byte 10 holds the tile count. Each tile is 8 bytes starting at byte 11, stored as
            // four shorts: source x, source y, width and height, as drawSpriteFrame reads them.
            // Example: with 2 tiles, the frame count is at byte 27.
            sprite.tileCount = ByteReader.toUnsigned(fileData[10]);
            sprite.tiles = new short[sprite.tileCount * 4];

            int index;
            int partCount;
            for(index = 0; index < sprite.tileCount; ++index) {
               pos = 11 + index * 8;
               sprite.tiles[index * 4] = ByteReader.readShort(fileData, pos);
               sprite.tiles[index * 4 + 1] = ByteReader.readShort(fileData, pos + 2);
               sprite.tiles[index * 4 + 2] = ByteReader.readShort(fileData, pos + 4);
               sprite.tiles[index * 4 + 3] = ByteReader.readShort(fileData, pos + 6);
            }

            pos = 11 + sprite.tileCount * 8;
            sprite.frameCount = ByteReader.toUnsigned(fileData[pos]);
            sprite.partIds = new short[sprite.frameCount][];
            sprite.partXs = new short[sprite.frameCount][];
            sprite.partYs = new short[sprite.frameCount][];
            sprite.xs = new short[sprite.frameCount];
            sprite.ys = new short[sprite.frameCount];
            ++pos;

            for(index = 0; index < sprite.frameCount; ++index) {
               // Each frame is a part count byte followed by 6 bytes per part: a part id, an x
               // offset and a y offset. Three parts therefore take 19 bytes.
               partCount = ByteReader.toUnsigned(fileData[pos]);
               sprite.partIds[index] = new short[partCount];
               sprite.partXs[index] = new short[partCount];
               sprite.partYs[index] = new short[partCount];
               ++pos;

               for(int part = 0; part < partCount; ++part) {
                  sprite.partIds[index][part] = ByteReader.readShort(fileData, pos);
                  pos += 2;
                  sprite.partXs[index][part] = ByteReader.readShort(fileData, pos);
                  pos += 2;
                  sprite.partYs[index][part] = ByteReader.readShort(fileData, pos);
                  pos += 2;
               }
            }

            // the embedded sheet image follows, prefixed by its length
            index = ByteReader.toUnsigned(ByteReader.readShort(fileData, pos));
            pos += 2;
            // The length is read unsigned, so the embedded image can be up to 65535 bytes.
            byte[] imageData = new byte[index];
            System.arraycopy(fileData, pos, imageData, 0, index);
            // Recolored sprites pass the sheet copy through decodeImage, which edits it in place
            // using the current drawFlags and tint.
            if (drawFlags > 0) {
               sprite.image = decodeImage(imageData, index);
            } else {
               sprite.image = new GameImage(imageData, 0, index);
            }

            // If decoding fails, width and height keep their default values and the parts that use
            // this sheet are not drawn.
            if (sprite.image != null) {
               sprite.width = sprite.image.getWidth();
               sprite.height = sprite.image.getHeight();
            }

            return sprite;
         }
      }
   }

   /**
    * Clears the parsed arrays of one sprite. The untinted entry is removed, while variant rows are
    * emptied but kept. Setting the count to 0 hides those rows from lookup, and the next tinted
    * load overwrites row 0.
    */
   private static void releaseSprite(int id) {
      if (id < 0) {
         return;
      }

      if (spriteCache[id] != null) {
         spriteCache[id].tileCount = 0;
         spriteCache[id].tiles = null;

         for(int frame = 0; frame < spriteCache[id].frameCount; ++frame) {
            spriteCache[id].partIds[frame] = null;
            spriteCache[id].partXs[frame] = null;
            spriteCache[id].partYs[frame] = null;
         }

         spriteCache[id].frameCount = 0;
         spriteCache[id].partIds = null;
         spriteCache[id].partXs = null;
         spriteCache[id].partYs = null;
         spriteCache[id].image = null;
         spriteCache[id].width = 0;
         spriteCache[id].height = 0;
         spriteCache[id] = null;
      }

      StageData variant;
      for(int variantIndex = 0; variantIndex < spriteVariantCount[id]; ++variantIndex) {
         variant = spriteCacheVariants[variantIndex][id];
         if (variant != null) {
            variant.tileCount = 0;
            variant.tiles = null;

            for(int frame = 0; frame < variant.frameCount; ++frame) {
               variant.partIds[frame] = null;
               variant.partXs[frame] = null;
               variant.partYs[frame] = null;
            }

            variant.frameCount = 0;
            variant.partIds = null;
            variant.partXs = null;
            variant.partYs = null;
            variant.image = null;
            variant.width = 0;
            variant.height = 0;
         }
      }

      spriteVariantCount[id] = 0;
   }

   /**
    * Covers every id, including 0, whose entries stay empty because loadSprite rejects it.
    */
   static void releaseAllSprites() {
      for(int id = 0; id < spriteCache.length; ++id) {
         releaseSprite(id);
      }

   }

   /**
    * Draws a frame of sprite 4, untinted and unmirrored, with variant key 0.
    */
   final void drawSprite(int frame, int x, int y) {
      drawSpriteFrame(4, frame, x, y, 0, 0, 0);
   }

   final void drawSpriteFrame(int spriteId, int frame, int x, int y, int mirror, int flags, int variantKey) {
      // without a variant key the palette based flags do not apply
      if (variantKey == 0) {
         // -11 clears bits 2 and 8. Example: flags 15 with key 0 become 5.
         flags &= -11;
      }

      StageData sprite = loadSprite(spriteId, flags, variantKey);
      if (sprite != null) {
         short[] tiles = sprite.tiles;
         short[] partIds = sprite.partIds[frame];
         short[] partXs = sprite.partXs[frame];
         short[] partYs = sprite.partYs[frame];

         // Part id 0 is skipped. Ids of 128 and above name a pak image, and lower ids index the
         // tile table of the sprite sheet.
         for(int part = 0; part < partIds.length; ++part) {
            int partId = ByteReader.toUnsigned(partIds[part]);
            if (partId > 0) {
               int offsetX;
               int width;
               int height;
               int offsetY;
               if (partId >= 128) {
                  // ids from 128 up refer to separate pak images
                  GameImage image = getImageVariant(ByteReader.toUnsigned(partIds[part]) - 128 + pakImageOffset, flags);
                  if (image != null) {
                     offsetX = partXs[part];
                     short partY = partYs[part];
                     width = image.getWidth();
                     height = image.getHeight();
                     if (mirror == 1) {
                        // Mirroring reflects the part across x. An offset of 5 with width 20
                        // becomes -25, so the part's right edge lands 5 pixels left of x.
                        offsetX = -(offsetX + width);
                     }

                     painter.mp_drawSprite_abs(image, 0, 0, width, height, x + offsetX, y + partY, mirror);
                  }
               } else {
                  // Multiplying by 4 gives the start of the tile's four shorts, so part 3 reads
                  // tiles[12] to tiles[15].
                  partId <<= 2;
                  if (partId > 0) {
                     int srcX = tiles[partId];
                     int srcY = tiles[partId + 1];
                     // Width and height are read unsigned, while the source coordinates are used
                     // signed.
                     width = ByteReader.toUnsigned(tiles[partId + 2]);
                     height = ByteReader.toUnsigned(tiles[partId + 3]);
                     offsetX = partXs[part];
                     offsetY = partYs[part];
                     if (mirror == 1) {
                        offsetX = -(offsetX + width);
                     }

                     if (sprite.image != null) {
                        painter.mp_drawSprite_abs(sprite.image, srcX, srcY, width, height, x + offsetX, y + offsetY, mirror);
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Recolors a PNG held in data by rewriting its palette chunk in place and recomputing that
    * chunk's CRC, then wraps the same array in a GameImage. Returns null when data is null or
    * shorter than 2 bytes, when no palette chunk is found, or when anything throws.
    */
   private static GameImage decodeImage(byte[] data, int length) {
      if (data != null && data.length > 1) {
         // CRC-32 lookup table
         if (crcTable == null) {
            crcTable = new long[256];

            for(int n = 0; n < 256; ++n) {
               long crc = (long)n;

               for(int bit = 0; bit < 8; ++bit) {
                  if ((crc & 1L) == 1L) {
                     crc = 3988292384L ^ crc >> 1;
                  } else {
                     crc >>= 1;
                  }
               }

               crcTable[n] = crc;
            }
         }

         try {
            // Bytes are compared through Integer.toHexString. These tag bytes are all below 0x80,
            // so each prints as two lowercase digits.
            String[] chunkTag = new String[]{"50", "4c", "54", "45"};
            int pos = 0;

            // locate the PLTE chunk type
            while(true) {
               if (pos >= length) {
                  // Not finding the tag sets pos to 0, which the check below treats as no palette.
                  pos = 0;
                  break;
               }

               if (Integer.toHexString(data[pos]).equals(chunkTag[0]) && Integer.toHexString(data[pos + 1]).equals(chunkTag[1]) && Integer.toHexString(data[pos + 2]).equals(chunkTag[2]) && Integer.toHexString(data[pos + 3]).equals(chunkTag[3])) {
                  break;
               }

               ++pos;
            }

            if (pos == 0) {
               return null;
            }

            // In PNG, a 4-byte big-endian length comes before the chunk type. The code steps back
            // to read it and divides by 3 bytes per color, so a length of 48 gives 16 colors.
            pos -= 4;
            int colorCount = (data[pos] << 24 & -16777216 | data[pos + 1] << 16 & 16711680 | data[pos + 2] << 8 & 0xff00 | data[pos + 3] & 255) / 3;
            int[] palette = new int[colorCount];
            // Palette bytes start 8 bytes after the length field. Reading and writing both start
            // there, so every entry is read before it is written back.
            int writePos = pos + 8;
            int readPos = writePos;

            int index;
            int count;
            int red;
            int green;
            int blue;
            for(index = 0; index < colorCount; ++index) {
               palette[index] = (data[readPos] & 255) << 16 | (data[readPos + 1] & 255) << 8 | data[readPos + 2] & 255;
               readPos += 3;
               if ((drawFlags & 1) != 0) {
                  // grayscale, then add the tint
                  int color = palette[index];
                  // Example: gray 0x808080 gives 14 + 75 + 38 = 127 before the tint is added, and
                  // each channel is then clamped to the range 0 to 255.
                  int gray = colorWeights[0][color & 255] + colorWeights[1][(color & 0xff00) >> 8] + colorWeights[2][(color & 16711680) >> 16];
                  palette[index] = gray << 16 | gray << 8 | gray;
                  green = (palette[index] & 0xff00) >> 8;
                  blue = palette[index] & 255;
                  red = ((palette[index] & 16711680) >> 16) + tintRed;
                  if (red >= 255) {
                     red = 255;
                  }

                  if (red <= 0) {
                     red = 0;
                  }

                  green += tintGreen;
                  if (green >= 255) {
                     green = 255;
                  }

                  if (green <= 0) {
                     green = 0;
                  }

                  blue += tintBlue;
                  if (blue >= 255) {
                     blue = 255;
                  }

                  if (blue <= 0) {
                     blue = 0;
                  }

                  palette[index] = red << 16 | green << 8 | blue;
               }
            }

            // Runs after the bit 1 pass, so both can apply. Example: red 200 with tintRed 150
            // gives 300, which is capped to 250. A tint of 100 leaves the channel unchanged.
            if ((drawFlags & 4) != 0) {
               // scale each channel by the tint percentage
               for(index = 0; index < colorCount; ++index) {
                  int color = palette[index];
                  red = (color & 16711680) >> 16;
                  green = (color & 0xff00) >> 8;
                  blue = color & 255;
                  red = red * tintRed / 100;
                  green = green * tintGreen / 100;
                  blue = blue * tintBlue / 100;
                  if (red > 250) {
                     red = 250;
                  }

                  if (green > 250) {
                     green = 250;
                  }

                  if (blue > 250) {
                     blue = 250;
                  }

                  palette[index] = red << 16 | green << 8 | blue;
               }
            } else if ((drawFlags & 2) != 0) {
               // Runs only when bit 4 is clear. It is skipped when the first row's index is
               // negative, and otherwise assigns each listed palette index its new color.
               if (colorMap != null && colorMap[0][0] >= 0) {
                  count = colorMap.length;

                  for(int entry = 0; entry < count; ++entry) {
                     palette[colorMap[entry][0]] = GameGraphics.makeColor(colorMap[entry][1], colorMap[entry][2], colorMap[entry][3]);
                  }
               }
            } else if ((drawFlags & 8) != 0 && colorMap != null) {
               count = colorMap.length;
               int replaced = 0;

               for(int color = 0; color < colorCount; ++color) {
                  for(int entry = 0; entry < count; ++entry) {
                     if (palette[color] == colorMap[entry][0]) {
                        palette[color] = colorMap[entry][1];
                        ++replaced;
                        break;
                     }
                  }

                  if (replaced > count) {
                     break;
                  }
               }
            }

            // Writes the palette back over its original bytes. writePos ends just past the palette
            // data, which is where the chunk CRC is stored.
            for(index = 0; index < colorCount; ++index) {
               data[writePos] = (byte)(palette[index] >> 16);
               data[writePos + 1] = (byte)(palette[index] >> 8);
               data[writePos + 2] = (byte)palette[index];
               writePos += 3;
            }

            // recompute the chunk CRC over type and palette data
            long crc = 4294967295L;
            // Moves pos from the length field to the chunk type. The CRC covers the 4 type bytes
            // plus colorCount * 3 palette bytes.
            pos += 4;

            for(int end = pos + 4 + colorCount * 3; pos < end; ++pos) {
               // The byte sign-extends when widened, but the & 255 keeps only the low 8 bits for
               // the table index.
               int tableIndex = (int)((long)data[pos] ^ crc) & 255;
               crc = crcTable[tableIndex] ^ crc >> 8;
            }

            // The final inversion finishes the CRC, and the 4 bytes are stored big-endian after
            // the palette data.
            int checksum = (int)(crc ^ -1L);
            data[writePos] = (byte)(checksum >> 24 & 255);
            data[writePos + 1] = (byte)(checksum >> 16 & 255);
            data[writePos + 2] = (byte)(checksum >> 8 & 255);
            data[writePos + 3] = (byte)(checksum & 255);
            // Built over the caller's length, so bytes after the palette chunk are kept unchanged.
            return new GameImage(data, 0, length);
         } catch (Exception e) {
            return null;
         }
      } else {
         return null;
      }
   }
}
