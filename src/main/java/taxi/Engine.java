package taxi;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Engine {
    private static byte[] bytesToColors;
    private Rect[] sprites;
    private static int firstLevelSetting;
    private static int thirdLevelSetting;
    private static int fourthLevelSetting;
    private static boolean initialized = false;
    private Image backdrop;
    private Image background;
    int offsetX;
    int offsetY;
    private static Hashtable cache;

    private void loadLayers(String aFileName, Sprite aDest) {
        try {
            // Forces the first drawLayer to rebuild, since no real window begins at -1.
            aDest.posX = -1;
            aDest.posY = -1;
            InputStream is = getClass().getResourceAsStream(aFileName);
            DataInputStream carray = new DataInputStream(is);
            carray.readByte();
            readString(carray);
            readString(carray);
            String szImg = readString(carray);
            // The stored image name loses its last four chars, assumed to be an extension, and
            // gets a leading slash and ".png".
            String szImg2 = "/" + szImg.substring(0, szImg.length() - 4) + ".png";
            int size = readIntLe(carray);
            aDest.indexData = new byte[size];
            for (int i6 = 0; i6 != size; i6++) {
                byte aCIndexDatum = carray.readByte();
                aDest.indexData[i6] = aCIndexDatum;
            }
            int size2 = readIntLe(carray);
            aDest.maskData = new byte[size2];
            for (int i9 = 0; i9 != size2; i9++) {
                byte aCIndexData = carray.readByte();
                aDest.maskData[i9] = aCIndexData;
            }
            int size3 = readIntLe(carray);
            aDest.paletteData = new byte[size3];
            for (int i12 = 0; i12 != size3; i12++) {
                byte aCPaletteData = carray.readByte();
                aDest.paletteData[i12] = aCPaletteData;
            }
        } catch (IOException e) {
            System.err.println(e.toString());
        }
    }

    // Reads a little-endian int.
    private static int readIntLe(DataInputStream dis) throws IOException {
        int v = dis.readInt();
        // DataInputStream reads big-endian, so the four bytes are reversed to give a little-endian
        // value. Example: bytes 10 00 00 00 come back as 0x10000000 and swap to 16.
        return ((v & 255) << 24) | (((v >> 8) & 255) << 16) | (((v >> 16) & 255) << 8) | ((v >> 24) & 255);
    }

    private void setSize(int maxX, int maxY) {
        this.offsetX = maxX;
        this.offsetY = maxY;
    }

    public final void drawLayer(Graphics gr, Sprite src, int minX, int minY, int aLeft, int aTop, int actualWidth, int actualHeight) {
        // The cached layer image is reused only while it fully covers the requested window;
        // otherwise it is rebuilt around the window first.
        if (src.mask == null || src.posX > minX || src.posX + src.width < minX + actualWidth || src.posY > minY || src.posY + src.height < minY + actualHeight) {
            renderLayers(src, minX, minY, actualWidth, actualHeight);
            if (src.mask != null) {
                drawClipped(gr, src.mask, aLeft, aTop, minX - src.posX, minY - src.posY, actualWidth, actualHeight);
                return;
            }
            return;
        }
        drawClipped(gr, src.mask, aLeft, aTop, minX - src.posX, minY - src.posY, actualWidth, actualHeight);
    }

    // Redraws the cached layer image; each layer holds (x, y, frame) triples with x and y in 8-pixel units.
    private void renderLayers(Sprite src, int minX, int minY, int actualWidth, int actualHeight) {
        short offsetX = src.width;
        short offsetY = src.height;
        if (src.mask == null) {
            src.mask = Image.createImage(src.width, src.height);
            src.graphics = src.mask.getGraphics();
        }
        Image patternImage = src.image;
        int indexSize = src.indexData.length;
        int patternSize = src.maskData.length;
        int maskSize = src.paletteData.length;
        // Centres the cached image on the window; the shift happens before the subtraction.
        // Example: width 240, window 176 and minX 100 give left 68. The right edge is clamped to
        // offsetX, but the left edge is not clamped at 0.
        int left = minX - (src.width - actualWidth >> 1);
        if (left + actualWidth > this.offsetX) {
            left = this.offsetX - actualWidth;
        }
        src.posX = left;
        int top = minY - (src.height - actualHeight >> 1);
        if (top + actualHeight > this.offsetY) {
            top = this.offsetY - actualHeight;
        }
        src.posY = top;
        Graphics g = src.graphics;
        int minX2 = src.posX;
        int minY2 = src.posY;
        g.setClip(0, 0, src.width, src.height);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, src.width, src.height);
        // The three layers are drawn in order, so later layers paint over earlier ones.
        // Coordinates are read as unsigned bytes, so a layer reaches at most 255 * 8 = 2040
        // pixels.
        for (int i = 0; i < indexSize; i += 3) {
            int tx = src.indexData[i];
            int ty = src.indexData[i + 1];
            if (tx < 0) {
                tx += 256;
            }
            if (ty < 0) {
                ty += 256;
            }
            byte tidx = src.indexData[i + 2];
            int tx2 = (tx * 8) - minX2;
            int ty2 = (ty * 8) - minY2;
            // Tiles starting more than 70 pixels before the image edge are skipped, so a frame
            // wider or taller than about 70 pixels can lose its visible part near the left or top.
            if (tx2 > -70 && tx2 < offsetX && ty2 > -70 && ty2 < offsetY) {
                // A frame index byte over 127 is negative and throws here.
                Rect crop = src.frames[tidx];
                if (crop != null && ty2 + crop.bottom > 0 && tx2 + crop.right > 0) {
                    int cropHeight = crop.bottom;
                    int effWidth = crop.right;
                    int effHeight = ty2;
                    int effX = tx2;
                    // The clip is trimmed to the cached image so drawImage only touches the
                    // frame's cell of the shared sprite sheet.
                    if (tx2 < 0) {
                        effWidth += effX;
                        effX = 0;
                    }
                    if (effHeight < 0) {
                        cropHeight += effHeight;
                        effHeight = 0;
                    }
                    if (effHeight + cropHeight >= offsetY) {
                        cropHeight = offsetY - effHeight;
                    }
                    if (effX + effWidth >= offsetX) {
                        effWidth = offsetX - effX;
                    }
                    g.setClip(effX, effHeight, effWidth, cropHeight);
                    // Anchor 20 is TOP|LEFT; shifting by the frame's left and top puts that sheet
                    // cell at the tile position.
                    g.drawImage(patternImage, tx2 - crop.left, ty2 - crop.top, 20);
                }
            }
        }
        // Same tile step as above for the second layer.
        for (int i = 0; i < patternSize; i += 3) {
            int tx3 = src.maskData[i];
            int ty3 = i + 1;
            int ty4 = src.maskData[ty3];
            if (tx3 < 0) {
                tx3 += 256;
            }
            if (ty4 < 0) {
                ty4 += 256;
            }
            int tidx2 = ty3 + 1;
            byte tidx3 = src.maskData[tidx2];
            int tx4 = (tx3 * 8) - minX2;
            int ty5 = (ty4 * 8) - minY2;
            if (tx4 > -70 && tx4 < offsetX && ty5 > -70 && ty5 < offsetY) {
                Rect crop2 = src.frames[tidx3];
                if (crop2 != null && ty5 + crop2.bottom > 0 && tx4 + crop2.right > 0) {
                    int cropHeight2 = crop2.bottom;
                    int effWidth2 = crop2.right;
                    int effHeight2 = ty5;
                    int effX2 = tx4;
                    if (tx4 < 0) {
                        effWidth2 += effX2;
                        effX2 = 0;
                    }
                    if (effHeight2 < 0) {
                        cropHeight2 += effHeight2;
                        effHeight2 = 0;
                    }
                    if (effHeight2 + cropHeight2 >= offsetY) {
                        cropHeight2 = offsetY - effHeight2;
                    }
                    if (effX2 + effWidth2 >= offsetX) {
                        effWidth2 = offsetX - effX2;
                    }
                    g.setClip(effX2, effHeight2, effWidth2, cropHeight2);
                    g.drawImage(patternImage, tx4 - crop2.left, ty5 - crop2.top, 20);
                }
            }
        }
        // Same tile step for the third layer, drawn last and on top.
        for (int i = 0; i < maskSize; i += 3) {
            int tx5 = src.paletteData[i];
            int ty6 = i + 1;
            int ty7 = src.paletteData[ty6];
            if (tx5 < 0) {
                tx5 += 256;
            }
            if (ty7 < 0) {
                ty7 += 256;
            }
            int maskIdx = ty6 + 1;
            byte tmask = src.paletteData[maskIdx];
            int tx6 = (tx5 * 8) - minX2;
            int ty8 = (ty7 * 8) - minY2;
            if (tx6 > -70 && tx6 < offsetX && ty8 > -70 && ty8 < offsetY) {
                Rect crop3 = src.frames[tmask];
                if (crop3 != null && ty8 + crop3.bottom > 0 && tx6 + crop3.right > 0) {
                    int cropHeight3 = crop3.bottom;
                    int effWidth3 = crop3.right;
                    int effHeight3 = ty8;
                    int effX3 = tx6;
                    if (tx6 < 0) {
                        effWidth3 += effX3;
                        effX3 = 0;
                    }
                    if (effHeight3 < 0) {
                        cropHeight3 += effHeight3;
                        effHeight3 = 0;
                    }
                    if (effHeight3 + cropHeight3 >= offsetY) {
                        cropHeight3 = offsetY - effHeight3;
                    }
                    if (effX3 + effWidth3 >= offsetX) {
                        effWidth3 = offsetX - effX3;
                    }
                    g.setClip(effX3, effHeight3, effWidth3, cropHeight3);
                    g.drawImage(patternImage, tx6 - crop3.left, ty8 - crop3.top, 20);
                }
            }
        }
    }

    public final byte[] getFrameSizes(Rect[] sprites) {
        byte[] crops = new byte[4];
        // Picks the four glyph frames for '4' with index 0 to 3 and keeps each one's bottom, cut
        // to a byte.
        for (byte i = 0; i < 4; i = (byte) (i + 1)) {
            crops[i] = (byte) sprites[glyphIndex('4', i)].bottom;
        }
        return crops;
    }

    public static void reset() {
        initialized = false;
    }

    public static byte[] readResourceBytes(String fileName, int bufSize, int resSize) {
        byte[] buf = new byte[bufSize];
        byte[] res = new byte[resSize];
        int resSize2 = 0;
        try {
            InputStream is = Class.forName("java.lang.Object").getResourceAsStream(fileName);
            while (true) {
                int bytesRead = is.read(buf);
                if (bytesRead <= 0) {
                    break;
                }
                // res must hold the whole resource; bufSize only sets the chunk size of each read.
                // A resource larger than resSize is rejected, not truncated.
                if (resSize2 + bytesRead > res.length) {
                    throw new IllegalArgumentException("too small buf size");
                }
                System.arraycopy(buf, 0, res, resSize2, bytesRead);
                resSize2 += bytesRead;
            }
            is.close();
            byte[] ret = new byte[resSize2];
            System.arraycopy(res, 0, ret, 0, resSize2);
            return ret;
        } catch (Exception e) {
            // Every failure, including the size check above and a missing resource, is reported as
            // the same IllegalStateException.
            throw new IllegalStateException("can't read resource: " + fileName);
        }
    }

    private static int loadSections(String fileName, String encoding, int bufSize, int resSize) throws IOException {
        cache = new Hashtable();
        InputStream in = null;
        int n;
        char[] file = null;
        try {
            in = new ByteArrayInputStream(readResourceBytes(fileName, bufSize, resSize));
            // Encodings are compared by reference, so only the interned literals match; any other
            // name leaves file null and parseSections fails.
            if (encoding == "UTF-16LE") {
                file = readUtf16(in);
            } else if (encoding == "windows-1251") {
                file = readWindows1251(in);
            }
            n = parseSections(file);
        } catch (Exception e) {
            if (in != null) {
                in.close();
            }
            throw new IOException("File " + fileName + " not found ");
        }
        in.close();
        return n;
    }

    private static char[] readUtf16(InputStream reg) throws IOException {
        StringBuffer s = new StringBuffer();
        while (true) {
            int symbol = reg.read();
            if (symbol != -1) {
                // Each char is two bytes, low byte first. An odd byte count makes the last read()
                // return -1, which shifted and or-ed into the char gives 0xFFFF.
                s.append((char) (symbol | (reg.read() << 8)));
            } else {
                return s.toString().toCharArray();
            }
        }
    }

    private static char[] readWindows1251(InputStream reg) throws IOException {
        StringBuffer s = new StringBuffer();
        while (true) {
            int symbol = reg.read();
            if (symbol != -1) {
                // Codes 192 and up map straight onto the contiguous Cyrillic block starting at
                // U+0410, codes 160 to 191 and 145 to 151 go through the lookup string, and all
                // others pass through as the same char value. Codes 145 to 151 use the string from
                // index 32, so the string must hold at least 39 chars.
                char c = symbol >= 192 ? (char) ((symbol - 192) + 1040) : symbol >= 160 ? "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt(symbol - 160) : (symbol < 145 || symbol > 151) ? (char) symbol : "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--".charAt((symbol - 145) + 32);
                s.append(c);
            } else {
                return s.toString().toCharArray();
            }
        }
    }

    // Splits text into "[name]" sections; "[[" stands for a literal bracket.
    private static int parseSections(char[] b) throws IllegalArgumentException {
        int n = 0;
        String key = null;
        StringBuffer val = new StringBuffer();
        try {
            for (int j = 0; j < b.length; j++) {
                // b[j + 1] is read even on the last char, so a trailing '[' throws past the end of
                // the array and the whole parse fails as "Wrong format".
                if (b[j] == '[' && b[j + 1] != '[') {
                    if (key != null) {
                        cache.put(key, val.toString().toCharArray());
                        val = new StringBuffer();
                        key = null;
                        n++;
                    }
                    for (int k = j + 1; k < b.length; k++) {
                        if (b[k] == ']') {
                            key = new String(b, j + 1, k - (j + 1));
                            // j lands on the char after ']', skipping one char, usually the line
                            // break after the header; the loop's j++ then skips a second. A header
                            // with no closing ']' leaves key null and the header text goes into
                            // the value.
                            j = k + 1;
                            break;
                        }
                    }
                } else if (b[j] == '[' && b[j + 1] == '[') {
                    // For "[[" the first bracket is skipped and the second is kept as text.
                    j++;
                }
                if (b[j] != '\r') {
                    if (j + 1 < b.length) {
                        // A newline directly before a '[' is dropped, so a section's text does not
                        // end with the line break before the next header.
                        if (b[j + 1] != '[' || b[j] != '\n') {
                            val.append(b[j]);
                        }
                    } else if (b[j] != '\n') {
                        val.append(b[j]);
                    }
                }
            }
            // The last section is stored here; if the text never had a header, key is still null
            // and Hashtable.put throws, which surfaces as "Wrong format".
            cache.put(key, val.toString().toCharArray());
            // Counts the final section as well as each one closed by a later header.
            int n2 = n + 1;
            return n2;
        } catch (Exception e) {
            throw new IllegalArgumentException("Wrong format");
        }
    }

    private static void clearSections() {
        cache = null;
    }

    private static String getSection(String reg) {
        char[] n = (char[]) cache.get(reg);
        if (n == null) {
            return null;
        }
        return new String(n);
    }

    public final void setBackdrop(Image b) {
        this.backdrop = b;
    }

    public final void setSprites(Image sprites, Rect[] anchors) {
        this.background = sprites;
        this.sprites = anchors;
    }

    private static void fillSlot(byte slot, byte marketShare, byte numCabs, byte aboveTieFlag, short acceptRequestProb, short declineRequestProb, short cabMaxStartDelay, short cabMinStartDelay, GameCanvas gc) {
        gc.slotData[(slot * 8) + 1] = (short) numCabs;
        gc.slotData[(slot * 8) + 3] = (short) aboveTieFlag;
        gc.slotData[(slot * 8) + 4] = acceptRequestProb;
        gc.slotData[(slot * 8) + 5] = declineRequestProb;
        gc.slotData[(slot * 8) + 6] = cabMaxStartDelay;
        // Share as a fraction of 100 in fixed point. Example: share 50 gives 0.5, so slot 0
        // becomes 0.5 * 20 * 3 = 30 and slot 2 becomes 0.5 * 15 * 10 = 75.
        long priceVolatility = divFixed(toFixed(marketShare), toFixed(100L));
        gc.slotData[(slot * 8) + 0] = (short) fromFixed(mulFixed(mulFixed(priceVolatility, toFixed(20L)), divFixed(toFixed(30L), toFixed(10L))));
        gc.slotData[(slot * 8) + 2] = (short) fromFixed(mulFixed(mulFixed(priceVolatility, toFixed(15L)), toFixed(10L)));
        // Rounds slot 2 down to a multiple of 5, so 77 becomes 75.
        gc.slotData[(slot * 8) + 2] = (short) ((gc.slotData[(slot * 8) + 2] / 5) * 5);
        gc.slotData[(slot * 8) + 7] = cabMinStartDelay;
    }

    private static void updateCabs(GameCanvas gc, int passengerRespawnMaxTime, int passengerWaitMaxDelay, int aboveTieCabChance, int peakHoursCabChance) {
        // An update step starts once currentTime reaches lastUpdateTime; it is reset at the end of
        // this method.
        boolean gameHour = gc.currentTime - gc.lastUpdateTime >= 0;
        // Pedestrian records are 17 ints each; field 12 holds state, and states 1 and 3 are not
        // moved here.
        for (short is = 0; is < gc.pedestrians.length; is = (short) (is + 17)) {
            switch (gc.pedestrians[is + 12]) {
                case 1:
                case 3:
                    break;
                default:
                    moveSegment(gc, gc.pedestrians, gc.roadData, is / 17, gc.vehicles, gameHour);
                    if (gc.pedestrians[is + 15] != 0) {
                        // Field 16 grows by 26 per millisecond since field 14 and is cleared after
                        // 1600 ms.
                        if (gc.currentTime - gc.pedestrians[is + 14] > 1600L) {
                            gc.pedestrians[is + 15] = 0;
                            gc.pedestrians[is + 16] = 0;
                            break;
                        } else {
                            gc.pedestrians[is + 16] = ((int) gc.currentTime - gc.pedestrians[is + 14]) * 26;
                            break;
                        }
                    } else {
                        break;
                    }
            }
        }
        if (gameHour && gc.currentTime - gc.lastSpawnTime > 650) {
            gc.lastSpawnTime = (int) gc.currentTime;
            byte CAB_SEGMENT_SIZE = 17;
            int numCabs = gc.pedestrians.length / CAB_SEGMENT_SIZE;
            // Random start in the range 0 to numCabs - 2. The loop then steps round from it and
            // stops at the first free, in-view record; if none fits, currentCab ends one past the
            // start, wrapped, and is still reused.
            int currentCab = gc.scale((long) (numCabs - 2), gc.nextRandom(true));
            // Looks for a free entry that lies inside the visible area.
            for (int i = 0; i < numCabs; i++) {
                currentCab++;
                if (currentCab >= numCabs) {
                    currentCab = 0;
                }
                if (gc.pedestrians[(currentCab * 17) + 15] == 0 && gc.pedestrians[(currentCab * 17) + 12] == 0) {
                    int x = gc.pedestrians[(currentCab * 17) + 0];
                    int y = gc.pedestrians[(currentCab * 17) + 1];
                    // The visible area is 176000 by 204000 units from viewX and viewY, with
                    // positions apparently in thousandths of a pixel.
                    if (x >= gc.viewX && x <= gc.viewX + 176000 && y >= gc.viewY && y <= gc.viewY + 204000) {
                        break;
                    }
                }
            }
            int r = gc.nextRandom(true);
            if (r < 50) {
                if (gc.nextRandom(true) < aboveTieCabChance) {
                    setWalkerStart(gc.currentTime, gc.pedestrians, currentCab * 17, (byte) 4);
                } else {
                    setWalkerStart(gc.currentTime, gc.pedestrians, currentCab * 17, (byte) 1);
                }
            } else if (gc.nextRandom(true) < passengerRespawnMaxTime) {
                setWalkerStart(gc.currentTime, gc.pedestrians, currentCab * 17, (byte) 1);
            } else if (gc.nextRandom(true) < peakHoursCabChance) {
                setWalkerStart(gc.currentTime, gc.pedestrians, currentCab * 17, (byte) 2);
            } else {
                setWalkerStart(gc.currentTime, gc.pedestrians, currentCab * 17, (byte) 3);
            }
        }
        byte CAB_SEGMENT_SIZE2 = 17;
        for (byte index = 0; index < gc.vehicleCount; index = (byte) (index + 1)) {
            // Vehicle records are 19 ints each; field 12 is the state and field 15 the index of
            // the linked pedestrian.
            int segOffset = index * 19;
            boolean idle = gc.vehicles[segOffset + 16] == 0;
            if (idle) {
                switch (gc.vehicles[segOffset + 12]) {
                    case 0:
                        if (gc.currentTime - gc.vehicles[segOffset + 14] > passengerWaitMaxDelay) {
                            gc.vehicles[segOffset + 12] = 4;
                            gc.vehicles[segOffset + 18] = 158;
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        if (gc.currentTime - gc.vehicles[segOffset + 14] > 3000L) {
                            gc.vehicles[segOffset + 12] = 5;
                            break;
                        } else {
                            break;
                        }
                    case 6:
                    case 7:
                        int ocab = gc.vehicles[segOffset + 15] * 17;
                        int offs = 0;
                        switch (gc.vehicles[segOffset + 10]) {
                            case 0:
                            case 1:
                                offs = gc.vehicles[segOffset + 1] - gc.vehicles[segOffset + 5];
                                break;
                            case 2:
                            case 3:
                                offs = gc.vehicles[segOffset + 0] - gc.vehicles[segOffset + 5];
                                break;
                        }
                        // Within 2999 units on either side counts as reached, since integer
                        // division truncates toward zero.
                        int offs2 = offs / 1000;
                        if ((offs2 >= 0 && offs2 < 3) || (offs2 < 0 && offs2 > -3)) {
                            // State 6 picks the passenger up and moves to state 3. State 7 drops
                            // them off, frees the vehicle with state 0, and respawns the
                            // pedestrian as one of three kinds.
                            if (gc.vehicles[segOffset + 12] == 6) {
                                gc.pedestrians[ocab + 12] = 1;
                                gc.vehicles[segOffset + 12] = 3;
                                gc.vehicles[segOffset + 18] = 157;
                            } else {
                                gc.pedestrians[ocab + 3] = 5;
                                gc.pedestrians[ocab + 12] = 0;
                                gc.pedestrians[ocab + 7] = (int) gc.currentTime;
                                gc.pedestrians[ocab + 13] = (int) gc.currentTime;
                                gc.vehicles[segOffset + 12] = 0;
                                gc.vehicles[segOffset + 18] = -1;
                                if (gc.nextRandom(true) < passengerRespawnMaxTime) {
                                    gc.firstKindCount++;
                                    setWalkerStart(gc.currentTime, gc.pedestrians, ocab, (byte) 1);
                                } else if (gc.nextRandom(true) <= gc.secondKindChance) {
                                    gc.secondKindCount++;
                                    setWalkerStart(gc.currentTime, gc.pedestrians, ocab, (byte) 2);
                                } else {
                                    gc.thirdKindCount++;
                                    setWalkerStart(gc.currentTime, gc.pedestrians, ocab, (byte) 3);
                                }
                                gc.clockValue = syncClock(gc, (int) gc.clockTarget, (int) gc.clockValue);
                            }
                            gc.vehicles[segOffset + 14] = (int) gc.currentTime;
                            initWalker(gc.currentTime, segOffset, gc.vehicles, gc.vehicleRoutes);
                            break;
                        }
                        break;
                }
            }
            stepSegment(gc, index, gc.vehicles, gc.vehicleRoutes);
            // Searching and steering run only on update steps, and only for vehicles that were
            // idle before stepSegment.
            if (gameHour && idle) {
                switch (gc.vehicles[segOffset + 12]) {
                    case 4:
                        int nearbyCabIndex = findNearbyNode(gc.currentTime, gc.vehicles, segOffset, gc.pedestrians, passengerWaitMaxDelay);
                        if (nearbyCabIndex >= 0) {
                            gc.vehicles[segOffset + 15] = nearbyCabIndex;
                            int cabOffset = nearbyCabIndex * CAB_SEGMENT_SIZE2;
                            gc.pedestrians[cabOffset + 3] = 5;
                            gc.pedestrians[cabOffset + 12] = 3;
                            gc.vehicles[segOffset + 12] = 6;
                            switch (gc.vehicles[segOffset + 10]) {
                                case 0:
                                case 1:
                                    gc.vehicles[segOffset + 5] = gc.pedestrians[cabOffset + 1];
                                    break;
                                case 2:
                                case 3:
                                    gc.vehicles[segOffset + 5] = gc.pedestrians[cabOffset + 0];
                                    break;
                            }
                        }
                        break;
                    case 5:
                        steerAlongRoad(gc, segOffset, gc.vehicles, gc.roadData, gc.pedestrians);
                        break;
                }
            }
        }
        if (gameHour) {
            gc.lastUpdateTime = (int) gc.currentTime;
            for (byte index = 0; index < gc.vehicleCount; index = (byte) (index + 1)) {
                steerVehicle(gc, index, gc.vehicles, gc.pedestrians, gc.vehicleRoutes);
            }
            // The angle sweeps 360 degrees every 120000 ms, starting at 450, which is 90 degrees,
            // and the drift has radius 5.
            int adiff = 450 - gc.scale(360L, GameCanvas.ratio((int) (gc.currentTime - gc.startTime), 120000));
            long su = toFixed(5L);
            gc.driftX = fromFixed(mulFixed(cosFixed(adiff), su));
            gc.driftY = fromFixed(mulFixed(sinFixed(adiff), su));
        }
    }
}
