/*
 * Loads images and level maps from resources into banks indexed by id, and draws tile maps,
 * backgrounds and animation frames onto graphics inside the current clip rectangle. Each bank
 * entry has a packed record in data, and a byte of that record holds its reference count. Load
 * methods read the file only when the count is zero and then raise it. Release methods lower it
 * and null the bank slot when it reaches zero, so every load must be paired with its matching
 * release. Group methods walk id lists in data and call the per-frame load, release or draw for
 * each item, and deferred mode queues frame loads for popGame to perform later.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * The banks, the queue and the clip fields are state shared by every method, so a record must be
 * loaded before any draw method reads images or frameData through it.
 */
public final class GameCanvas extends FullCanvas
implements Runnable, PlayerListener
{
  // Height of the current tile set image
  public int anOffset;

  // Direct graphics object used for transformed tile drawing
  public DirectGraphics directGraphics;

  // Packed resource data: each record holds ids, counts and offsets in its halves and bytes
  public int[] data;

  // Bank variables
  public Image images[]         = new Image[150];
  /**
   * Raw map bytes, indexed by the map id in the top byte of a map record: one byte per cell,
   * stored row by row, with the row width taken from the map record.
   */
  public byte frameData[][]     = new byte[150][];

  // Queue used for the deferred image loading
  public int[] queue            = new int[512];
  /**
   * queueEnd is both the next free slot and the top of the stack, and popGame takes queue[queueEnd
   * - 1], so queued loads run last-in, first-out.
   */
  public int   queueEnd         = 0;
  /**
   * Advanced together with queueEnd on every push and reset to 0 with it when popGame empties the
   * queue.
   */
  public int   queueStart       = 0;

  // Flipped images used for horizontal image flipping
  public Image flippedImages[]  = new Image[150];

  // Image id of the current tile set
  public int tileImage;

  public int counter;
  public long lastTime;
  public boolean active;
  public int mode;

  // Clip
  public int clipX;
  /**
   * Draw methods treat clipX..clipX+clipWidth and clipY..clipY+clipHeight as bounds that are
   * exclusive at the right and bottom, and trim every rectangle to them.
   */
  public int clipY;
  public int clipWidth;
  public int clipHeight;

  /**
   * While true, animFrame queues image loads instead of running them, and popGame clears it once
   * the queue drains.
   */
  public boolean deferredMode = false;

  // Background
  public Image background;
  public int bgSize;

  // Graphics object the game is drawn to
  public Graphics graphics;

  // Load an image from the bank; the record keeps the image id and a reference count
  private void loadImage(int index) throws Exception
  {
    // The count sits in bits 8-15 and is read as a signed byte, and 0 means the image is not in
    // the bank yet; for example, the record 0x002A0100 gives id 42 and count 1.
    int count = (byte) ((data[index] & 0xff00) >> 8);

    if(count == 0) {
      // The id is the high 16 bits, recovered by masking and an arithmetic shift and then narrowed
      // to short.
      short id = (short) ((data[index] & ~0xffff) >> 16);
      // Ids 61 and 12 use fixed paths, and id 12 is read from hit.png rather than 12.png.
      if(id == 61) {
        images[id] = Image.createImage("/img/61.png");
      } else if(id == 12) {
        images[id] = Image.createImage("/img/hit.png");
      } else {
        images[id] = Image.createImage(
          new StringBuffer().append("/img/").append(Integer.toString(id)).
          append(".png").toString());
      }
    }

    count++;
    // The raised count goes back into bits 8-15, and the id half and the low byte are kept.
    data[index] = data[index] & ~0xff00 | count << 8;
  }

  // Load an image from the bank together with its mirrored copy
  private void loadFlippedImage(int index) throws Exception
  {
    // Shares its counter with loadImage, so a record loaded here should be released with
    // releaseImages so that the mirrored copy is dropped too.
    int count = (byte) ((data[index] & 0xff00) >> 8);

    if(count == 0) {
      short id = (short) ((data[index] & ~0xffff) >> 16);
      if(id == 61) {
        images[id] = Image.createImage("/img/61.png");
      } else if(id == 12) {
        images[id] = Image.createImage("/img/hit.png");
      } else {
        images[id] = Image.createImage(
          new StringBuffer().append("/img/").append(Integer.toString(id)).
          append(".png").toString());
      }

      // Create flipped image
      flippedImages[id] = flipImage(images[id]);
    }

    count++;
    data[index] = data[index] & ~0xff00 | count << 8;
  }

  /**
   * Mirrors left to right by reading the pixels as 16-bit 4444 ARGB, reversing each row and
   * drawing the result into a new mutable image, which keeps only four bits per colour and alpha
   * channel.
   */
  private static Image flipImage(Image image)
  {
    // Get the image original width and height
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();

    // Create a temporary mutable image the same size
    Image tempImage = DirectUtils.createImage(
      imageWidth, imageHeight, 0);
    DirectGraphics directTempImage =
      DirectUtils.getDirectGraphics(tempImage.getGraphics());

    // Copy current image to the temp mutable image
    directTempImage.drawImage(
      image,
      0, 0,
      Graphics.TOP | Graphics.LEFT,
      0);

    // Get the pixels array of the temporary image
    short pixels[] = new short[imageWidth * imageHeight];
    short pixels2[] = new short[imageWidth * imageHeight];
    directTempImage.getPixels(
      pixels, 0,
      imageWidth,
      0, 0,
      imageWidth, imageHeight,
      DirectGraphics.TYPE_USHORT_4444_ARGB);

    // Mirror each row of the pixel array
    for(int y = 0; y < imageHeight; y++) {
      for(int x = 0; x < imageWidth; x++) {
        // For a width of 4, destination x 0 takes source x 3 and destination x 3 takes source x 0.
        pixels2[(y * imageWidth) + x] =
        pixels[(y * imageWidth) + (imageWidth - x - 1)];
      }
    }

    // Create the final image
    Image flippedImage =
      Image.createImage(imageWidth, imageHeight);
    DirectGraphics flippedDirectImage =
      DirectUtils.getDirectGraphics(flippedImage.getGraphics());
    // Passing true keeps the alpha channel of the copied pixels.
    flippedDirectImage.drawPixels(
      pixels2, true, 0,
      imageWidth, 0, 0,
      imageWidth, imageHeight,
      0,
      DirectGraphics.TYPE_USHORT_4444_ARGB);

    // Return flipped image
    return flippedImage;
  }

  // Release an image from the bank
  private void releaseImage(int index)
  {
    // Lowers the count set by loadImage, and the slot is nulled only when the count lands exactly
    // on zero.
    int count = (byte) ((data[index] & 0xff00) >> 8);

    if(--count == 0) {
      short id = (short) ((data[index] & ~0xffff) >> 16);
      images[id] = null;
    }

    data[index] = data[index] & ~0xff00 | count << 8;
  }

  // Release an image and its mirrored copy from the bank
  private void releaseImages(int index)
  {
    // The counterpart of loadFlippedImage: at zero it drops both the image and its mirrored copy.
    int count = (byte) ((data[index] & 0xff00) >> 8);

    if(--count == 0) {
      short id = (short) ((data[index] & ~0xffff) >> 16);
      images[id] = null;
      flippedImages[id] = null;
    }

    data[index] = data[index] & ~0xff00 | count << 8;
  }

  // Load a level map and its tile set
  private void loadLevelMap(int index) throws Exception
  {
    // In data[index + 1], the low half is the tile set record, bits 16-23 hold the map count and
    // the top byte holds the map id; for example, 0x03010005 gives map 3, count 1 and tile set
    // record 5. The tile set is loaded on every call, so its count rises in step with the map's.
    loadFlippedImage((short) ((data[index + 1] & 0xffff) >> 0));

    int count = (byte) ((data[index + 1] & 0xff0000) >> 16);

    if(count == 0)
    {
      byte mapId = (byte) ((data[index + 1] & ~0xffffff) >> 24);

      String filename =
        new StringBuffer().append("/lvl/").append(Integer.toString(mapId)).
        append(".map").toString();

      // A map file holds an int length followed by that many bytes, and readFully throws if the
      // file is shorter than that.
      DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(filename));

      int length = dis.readInt();

      frameData[mapId] = new byte[length];

      dis.readFully(frameData[mapId]);
      dis.close();
    }

    count++;
    data[index + 1] = data[index + 1] & ~0xff0000 | count << 16;
  }

  private void releaseLevelMap(int index)
  {
    // Releases in the same order as loadLevelMap, so the tile set count falls with the map count.
    releaseImages((short) ((data[index + 1] & 0xffff) >> 0));

    int count = (byte) ((data[index + 1] & 0xff0000) >> 16);

    if(--count == 0)
    {
      byte mapId = (byte) ((data[index + 1] & ~0xffffff) >> 24);
      frameData[mapId] = null;
    }

    data[index + 1] = data[index + 1] & ~0xff0000 | count << 16;
  }

  // Draw map tile 'tile' at (x, y), showing only the part of the tile
  // between minX..maxX and minY..maxY. The low six bits select the tile
  // in the tile set (eight per row), 0x40 mirrors it horizontally and
  // 0x80 vertically.
  private void drawSprite(int tile, int x, int y, int minX, int maxX, int minY, int maxY)
  {
    // For example, tile 0x4B has low bits 11, which gives column 3 and row 1, so sx is 48 and sy
    // is 16. Bit 0x40 is set, so minX becomes 128 - 48 - 16 + minX, which is 64 + minX.
    int sx = ((tile & 0x3f) & 7) << 4;
    int sy = ((tile & 0x3f) >> 3) << 4;

    int w = (maxX - minX);
    int h = (maxY - minY);
    int transform = 0;

    // Set clipping rectangle
    graphics.setClip(x, y, w, h);
    // clipRect intersects with the clip just set to the same rectangle, so the clip ends up
    // exactly w by h at (x, y).
    graphics.clipRect(x, y, w, h);

    if((tile & 0x80) != 0) {
      transform = DirectGraphics.FLIP_VERTICAL;
      // The whole tile set is flipped, so tile row sy moves to anOffset - sy - 16 from the top.
      minY = (anOffset - (sy) - 16) + minY;
    } else {
      minY = minY + sy;
    }

    if((tile & 0x40) != 0) {
      transform |= DirectGraphics.FLIP_HORIZONTAL;
      // 128 is the tile set width this code relies on: eight 16-pixel tiles per row.
      minX = (128 - (sx) - 16) + minX;
    } else {
      minX = minX + sx;
    }

    // A flip on both axes equals a half turn, so the combined flags are replaced by ROTATE_180.
    if(transform == (DirectGraphics.FLIP_VERTICAL | DirectGraphics.FLIP_HORIZONTAL)) {
      transform = DirectGraphics.ROTATE_180;
    }

    // The image is offset so that source pixel (minX, minY) lands on (x, y), and the clip shows
    // only w by h from there.
    directGraphics.drawImage(
      images[tileImage],
      x - (minX), y - (minY),
      Graphics.TOP | Graphics.LEFT,
      transform);
  }

  private void pushGame(int index,
    boolean isCache)
  {
    // Keeps the record index in the low 16 bits and the cache flag in bit 16, and popGame reads
    // back only the low 16 bits.
    queue[queueEnd] = index | (isCache ? 1 << 16 : 0);

    queueEnd++;
    queueStart++;
  }

  private void animFrame(int index, boolean isCache) throws Exception
  {
    if(deferredMode) {
      // The image record of a frame is the high half of data[index + 2].
      pushGame((short) ((data[index + 2] & ~0xffff) >> 16), isCache);
    } else {
      loadImage((short) ((data[index + 2] & ~0xffff) >> 16));
    }
  }

  private void popGame() throws Exception
  {
    // Requires queueEnd > 0, since an empty queue would index -1 and throw
    // ArrayIndexOutOfBoundsException.
    loadImage(queue[queueEnd - 1] & 0xFFFF);
    queueEnd--;

    if(queueEnd <= 0) {
      queueEnd = 0;
      queueStart = 0;
      deferredMode = false;
    }
  }

  private void fire(int index)
  {
    // Undoes the load that animFrame made for the same frame record.
    releaseImage((short) ((data[index + 2] & ~0xffff) >> 16));
  }

  /**
   * Frame record layout: word 0 holds the x and y offsets, word 1 the width and height, word 2 the
   * image record and the source x, and the high half of word 3 the source y.
   */
  private void drawAnimImage(int index, int x, int y)
  {
    // Destination rectangle position
    int cx = x + (short) ((data[index] & ~0xffff) >> 16);
    int cy = y + (short) ((data[index] & 0xffff) >> 0);

    // Rectangle size
    short sw = (short) ((data[index + 1] & ~0xffff) >> 16);
    short sh = (short) ((data[index + 1] & 0xffff) >> 0);

    // Offset of the frame inside the image
    short sx = (short) ((data[index + 2] & 0xffff) >> 0);
    short sy = (short) ((data[index + 3] & ~0xffff) >> 16);

    // Get frame id
    short frameId = (short) ((data[index + 2] & ~0xffff) >> 16);

    // The image is placed at cx - sx so that source pixel (sx, sy) lands on (cx, cy); for example,
    // x 100 with offset 4 gives cx 104, and sx 32 puts the image's left edge at 72.
    drawImage(
      (short) ((data[frameId] & ~0xffff) >> 16),
      cx - sx, cy - sy,
      cx, cy, sw, sh,
      false);
  }

  private void drawAnimImageMirror(int index, int x, int y)
  {
    // Destination rectangle position
    int cx = x - (short) ((data[index] & ~0xffff) >> 16);
    int cy = y + (short) ((data[index] & 0xffff) >> 0);

    // Rectangle size
    short sw = (short) ((data[index + 1] & ~0xffff) >> 16);
    short sh = (short) ((data[index + 1] & 0xffff) >> 0);

    // Offset of the frame inside the image
    short sx = (short) ((data[index + 2] & 0xffff) >> 0);
    short sy = (short) ((data[index + 3] & ~0xffff) >> 16);

    // Get frame id
    short frameId = (short) ((data[index + 2] & ~0xffff) >> 16);
    short img = (short) ((data[frameId] & ~0xffff) >> 16);

    // With the image flipped, source column c appears at left + width - 1 - c, so column sx lands
    // at cx - 1 and the rectangle cx - sw..cx shows columns sx onward reversed. For example, width
    // 64, cx 100 and sx 16 give left 52, and column 16 lands at 99.
    drawImage(
      img,
      cx + sx - images[img].getWidth(), cy - sy,
      cx - sw, cy, sw, sh,
      true);
  }

  // Draw image 'img' at (dx, dy), limited to the rectangle
  // (cx, cy, sw, sh) and the current clip
  private void drawImage(int img,
    int dx, int dy,
    int cx, int cy, int sw, int sh,
    boolean mirror)
  {
    // Clip values coordinates & size
    int clipX1 = this.clipX;
    int clipY1 = this.clipY;
    int clipX2 = this.clipX + this.clipWidth;
    int clipY2 = this.clipY + this.clipHeight;

    // Each edge is trimmed separately; for example, with a clip starting at 0, cx -10 and sw 30
    // become cx 0 and sw 20.
    if (cx < clipX1) {
      sw = sw - (clipX1 - cx);
      cx = clipX1;
    }
    if (cx + sw > clipX2) {
      sw = clipX2 - cx;
    }
    if (cy < clipY1) {
      sh = sh - (clipY1 - cy);
      cy = clipY1;
    }
    if (cy + sh > clipY2) {
      sh = clipY2 - cy;
    }

    // A rectangle fully outside the clip draws nothing and skips updateClip.
    if(sw <= 0 || sh <= 0) {
      return;
    }

    // Set dirty flags
    updateClip(cx, cy, sw, sh);

    // Set clipping rectangle
    graphics.setClip(cx, cy, sw, sh);
    graphics.clipRect(cx, cy, sw, sh);

    if(mirror) {
      DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);

      dg.drawImage(
        images[img], dx, dy,
        Graphics.TOP | Graphics.LEFT,
        DirectGraphics.FLIP_HORIZONTAL);
    } else {
      graphics.drawImage(images[img], dx, dy, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * The high half of data[index + 1] points to a frame list whose first word holds the item count
   * in its high half, and getWord fetches each item.
   */
  private void animGroup(int index, boolean isCache) throws Exception
  {
    short frames = (short) ((data[index + 1] & ~0xffff) >> 16);

    short count = (short) ((data[frames] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      animFrame(getWord(frames, i), isCache);
    }
  }

  private void releaseAnimGroup(int index)
  {
    short frames = (short) ((data[index + 1] & ~0xffff) >> 16);

    short count = (short) ((data[frames] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      fire(getWord(frames, i));
    }
  }

  /**
   * The frame list and the offset list are parallel, and each offset record adds its high half to
   * x and its low half to y.
   */
  private void drawAnimGroup(int index, int x, int y)
  {
    short frames = (short) ((data[index + 1] & ~0xffff) >> 16);
    short offsets = (short) ((data[index + 1] & 0xffff) >> 0);

    short count = (short) ((data[frames] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      int offset = getWord(offsets, i);
      drawAnimImage(getWord(frames, i),
        x + (short) ((data[offset] & ~0xffff) >> 16),
        y + (short) ((data[offset] & 0xffff) >> 0));
    }
  }

  private void drawAnimGroupMirror(int index, int x, int y)
  {
    short frames = (short) ((data[index + 1] & ~0xffff) >> 16);
    short offsets = (short) ((data[index + 1] & 0xffff) >> 0);

    short count = (short) ((data[frames] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      int offset = getWord(offsets, i);
      // The group's x offsets are subtracted so that the whole group mirrors around x, and each
      // frame is also drawn mirrored.
      drawAnimImageMirror(getWord(frames, i),
        x - (short) ((data[offset] & ~0xffff) >> 16),
        y + (short) ((data[offset] & 0xffff) >> 0));
    }
  }

  private void loadAnimGroups(int index, boolean isCache) throws Exception
  {
    // The high half of data[index] points to the list of group records.
    short groups = (short) ((data[index] & ~0xffff) >> 16);

    short count = (short) ((data[groups] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      animGroup(getWord(groups, i), isCache);
    }
  }

  private void releaseAnimGroups(int index)
  {
    short groups = (short) ((data[index] & ~0xffff) >> 16);

    short count = (short) ((data[groups] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      releaseAnimGroup(getWord(groups, i));
    }
  }

  private void loadSpriteFrame(int index) throws Exception
  {
    // A sprite frame keeps its frame record in the low half of data[index + 1] and always passes
    // false as the cache flag.
    animFrame((short) ((data[index + 1] & 0xffff) >> 0), false);
  }

  private void releaseSpriteFrame(int index)
  {
    fire((short) ((data[index + 1] & 0xffff) >> 0));
  }

  private void loadSpriteFrames(int index) throws Exception
  {
    // Sprite frame lists use the low half of data[index + 1], whereas animation groups use the
    // high half.
    short frames = (short) ((data[index + 1] & 0xffff) >> 0);

    short count = (short) ((data[frames] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      loadSpriteFrame(getWord(frames, i));
    }
  }

  private void releaseSpriteFrames(int index)
  {
    short frames = (short) ((data[index + 1] & 0xffff) >> 0);

    short count = (short) ((data[frames] & ~0xffff) >> 16);

    for(int i = 0; i < count; i++)
    {
      releaseSpriteFrame(getWord(frames, i));
    }
  }

  /**
   * The map is rendered into background only once, and later calls just copy that image, so
   * background must be set back to null before a different map is drawn. Only bit 0x40 is applied
   * here, using flippedImages, so the tile set must come from loadFlippedImage, as loadLevelMap
   * does.
   */
  private void drawBackground(int index, int x, int y)
  {
    // Create image if necessary
    if(background == null) {
      short width  = (short) ((data[index] & ~0xffff) >> 16);
      short height = (short) ((data[index] & 0xffff) >> 0);

      background = Image.createImage(
        width * 16, height * 16);
      Graphics g = background.getGraphics();

      // Get parameters
      short tileSet = (short) ((data[index + 1] & 0xffff) >> 0);
      tileImage = (short) ((data[tileSet] & ~0xffff) >> 16);

      byte[] bytes =
        frameData[(byte) ((data[index + 1] & ~0xffffff) >> 24)];

      // Render every tile of the map into the background image
      for(int j = 0; j < height; j++) {
        for(int i = 0; i < width; i++) {
          byte datum = bytes[i + (j * width)];

          int sx = ((datum & 0x3f) & 7) << 4;
          int sy = ((datum & 0x3f) >> 3) << 4;

          int transform = 0;

          if((datum & 0x40) != 0) {
            transform = DirectGraphics.FLIP_HORIZONTAL;
            // In the mirrored tile set, column sx sits at 128 - sx - 16; for example, sx 48
            // becomes 64.
            sx = 128 - (sx) - 16;
          }

          /* Set clip */
          g.setClip(
            i << 4,
            j << 4,
            16, 16);
          g.clipRect(
            i << 4,
            j << 4,
            16, 16);

          if(transform == 0) {
            g.drawImage(
              images[tileImage],
              (i << 4) - sx,
              (j << 4) - (sy),
              Graphics.TOP | Graphics.LEFT);
          } else {
            g.drawImage(
              flippedImages[tileImage],
              (i << 4) - sx,
              (j << 4) - (sy),
              Graphics.TOP | Graphics.LEFT);
          }
        }
      }
    }

    // Draw
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
    graphics.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws only the visible cells each call. For example, a map 10 tiles wide at x -20 with a clip
   * of 0..128 gives sx 20 and sw 148, so it draws 12 pixels of column 1, full columns 2 to 8, and
   * 4 pixels of column 9, which is 128 pixels in all.
   */
  private void drawTileMap(int index, int x, int y)
  {
    byte[] bytes;

    // Visible part of the map, in pixels relative to the map
    int sx = 0;
    int sy = 0;
    int sw = (short) ((data[index] & ~0xffff) >> 16) << 4;
    int sh = (short) ((data[index] & 0xffff) >> 0) << 4;

    int cx = x;
    int cy = y;
    int cw = x + sw;
    int ch = y + sh;

    // Get the bounds of the screen
    int clipX1 = this.clipX;
    int clipY1 = this.clipY;
    int clipX2 = this.clipX + this.clipWidth;
    int clipY2 = this.clipY + this.clipHeight;

    // A map that lies entirely outside the clip draws nothing.
    if((cw <= clipX1) || (cx >= clipX2) || (ch <= clipY1) || (cy >= clipY2)) {
      return;
    }

    // Check to see if the tilemap overlaps the clip rectangle and adjust accordingly
    if (cx < clipX1) {
      // From here on, sx and sy are the start of the visible range and sw and sh its end, all in
      // map pixels; sw and sh are no longer widths.
      sx = sx + (clipX1 - cx);
      cx = clipX1;
    }

    if (cw > clipX2) {
      sw = sw + (clipX2 - cw);
      cw = clipX2;
    }

    if (cy < clipY1) {
      sy = sy + (clipY1 - cy);
      cy = clipY1;
    }
    if (ch > clipY2) {
      sh = sh + (clipY2 - ch);
      ch = clipY2;
    }

    int sX = cx;
    int sY = cy;

    // An empty visible range draws nothing.
    if(sw <= sx || sh <= sy) {
      return;
    }

    // Set dirty flags
    updateClip(cx, cy, cw - cx, ch - cy);

    // Get the screen tiles
    int startX = sx >> 4;
    int startY = sy >> 4;
    int tilesX = sw >> 4;
    int tilesY = sh >> 4;

    // Get the clips
    int clixStart = sx & 15;
    int cliyStart = sy & 15;
    // clixEnd and cliyEnd are the pixels shown of the last partial column and row, and 0 means the
    // range ends on a tile boundary, so that partial tile is skipped.
    int clixEnd = sw & 15;
    int cliyEnd = sh & 15;

    // Get parameters
    short mapWidth = (short) ((data[index] & ~0xffff) >> 16);
    short tileSet = (short) ((data[index + 1] & 0xffff) >> 0);
    tileImage = (short) ((data[tileSet] & ~0xffff) >> 16);

    bytes =
      frameData[(byte) ((data[index + 1] & ~0xffffff) >> 24)];

    // Reset offset
    anOffset = images[tileImage].getHeight();
    directGraphics = DirectUtils.getDirectGraphics(graphics);

    // Offset
    int offset = startX + (startY * mapWidth);

    int cliY = sY;
    int cliX = sX;

    // First row
    int firstRowEnd = tilesY == startY ? cliyEnd : 16;

    byte tile;
    // The byte -1 (0xFF) marks an empty cell, which is skipped.
    if ((tile = bytes[offset]) != -1) {
      // tilesX == startX means a single visible column, so its width ends at clixEnd.
      drawSprite(tile, cliX, cliY, clixStart, tilesX == startX ? clixEnd : 16, cliyStart, firstRowEnd);
    }
    cliX = cliX + (16 - clixStart);

    int i;
    for (i = 1; i < tilesX - startX; i++) {
      if ((tile = bytes[offset + i]) != -1) {
        drawSprite(tile, cliX, cliY, 0, 16, cliyStart, firstRowEnd);
      }
      cliX = cliX + 16;
    }

    if (clixEnd != 0 && tilesX != startX && (tile = bytes[offset + i]) != -1) {
      drawSprite(tile, cliX, cliY, 0, clixEnd, cliyStart, firstRowEnd);
    }
    // Moves down by the visible height of the first row.
    cliY = cliY + (16 - cliyStart);

    // Full rows
    offset = offset + mapWidth;
    for (int j = startY + 1; j < tilesY; j++) {
      cliX = sX;
      if ((tile = bytes[offset]) != -1) {
        drawSprite(tile, cliX, cliY, clixStart, tilesX == startX ? clixEnd : 16, 0, 16);
      }
      cliX = cliX + (16 - clixStart);

      // Whole tiles are drawn directly
      Image image = images[tileImage];
      int rowEnd = tilesX - startX + offset;
      for (int k = offset + 1; k < rowEnd; k++) {
        if ((tile = bytes[k]) != -1) {
          graphics.setClip(cliX, cliY, 16, 16);
          graphics.clipRect(cliX, cliY, 16, 16);

          // tile & 7 equals (tile & 0x3f) & 7, since the mask keeps bits 0-2 either way.
          int tx = (tile & 7) << 4;
          int ty = ((tile & 0x3f) >> 3) << 4;

          if ((tile & 0xc0) == 0xc0) {
            directGraphics.drawImage(image, cliX - 128 + tx + 16, cliY - anOffset + ty + 16,
              Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_180);
          } else if ((tile & 0x80) != 0) {
            directGraphics.drawImage(image, cliX - tx, cliY - anOffset + ty + 16,
              Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
          } else if ((tile & 0x40) != 0) {
            directGraphics.drawImage(image, cliX + tx + 16 - 128, cliY - ty,
              Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
          } else {
            graphics.drawImage(image, cliX - tx, cliY - ty, Graphics.TOP | Graphics.LEFT);
          }
        }
        cliX = cliX + 16;
      }

      if (clixEnd != 0 && tilesX != startX && (tile = bytes[offset + (tilesX - startX)]) != -1) {
        drawSprite(tile, cliX, cliY, 0, clixEnd, 0, 16);
      }
      cliY = cliY + 16;
      offset = offset + mapWidth;
    }

    // Last, partial row
    if (cliyEnd != 0 && tilesY != startY) {
      cliX = sX;
      if ((tile = bytes[offset]) != -1) {
        drawSprite(tile, cliX, cliY, clixStart, tilesX == startX ? clixEnd : 16, 0, cliyEnd);
      }
      cliX = cliX + (16 - clixStart);

      for (i = 1; i < tilesX - startX; i++) {
        if ((tile = bytes[offset + i]) != -1) {
          drawSprite(tile, cliX, cliY, 0, 16, 0, cliyEnd);
        }
        cliX = cliX + 16;
      }

      if (clixEnd != 0 && tilesX != startX && (tile = bytes[offset + i]) != -1) {
        drawSprite(tile, cliX, cliY, 0, clixEnd, 0, cliyEnd);
      }
    }
  }
}
