package taxi;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bitmap font lookup and width tables, clipped sprite and text drawing,
// text wrapping and fixed-point (scale 1000) math helpers.
public final class BattleTables {
    private static byte[] data;
    private Rect[] sprites;
    /**
     * Width of one style's slice of the advance table: the character-order string's length plus 5
     * spare slots. Every index from baseGlyphIndex, at most 56, must stay below it.
     */
    private static final byte glyphsPerStyle = (byte)("\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f.,!?\"-#*:%$/1234567890\u2116()".length() + 5);
    private static int frameCounter;
    private static int frameCount;
    private static int gameMode;
    private static int levelIndex;
    private static boolean initialized;
    private Image backdrop;
    private Image background;
    private static final long[] easeTable = new long[]{
        0x0L, 0xADL, 0x156L, 0x1F4L, 0x283L, 0x2FEL, 0x362L, 0x3ACL, 0x3D9L, 0x3E8L};
    private static final long[] cosineTable = new long[]{
        0x3E8L, 0x3D9L, 0x3ACL, 0x362L, 0x2FEL, 0x283L, 0x1F4L, 0x156L, 0xADL, 0x0L};
    int offsetX;
    int offsetY;
    private static Hashtable cache;

    /**
     * Fills the shared static advance table, with one slice per style 0..3, from the sprite rects'
     * widths. It must run before advanceOf, measureText, drawText or wrapText read data.
     */
    public final void buildAdvanceTable(Rect[] rct) {
        data = new byte[4 * glyphsPerStyle];
        for(byte style = 0; style < 4; ++style) {
            // The width of the '4' glyph is the fallback advance for any character this style has
            // no sprite for.
            byte spaceAdvance = (byte)rct[glyphIndex('4', style)].right;

            for(byte i = 0; i < "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f.,!?\"-#*:%$/1234567890\u2116()".length(); ++i) {
                char ch = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f.,!?\"-#*:%$/1234567890\u2116()".charAt(i);
                short glyph = glyphIndex(ch, style);
                short base = baseGlyphIndex(ch);
                // The character has a slot in the order but this style draws no glyph for it, so
                // it gets the fallback width.
                if (glyph < 0 && base >= 0) {
                    data[style * glyphsPerStyle + base] = spaceAdvance;
                } else if (base >= 0) {
                    if (ch == ' ') {
                        short spaceBase = baseGlyphIndex('4');
                        data[style * glyphsPerStyle + spaceBase] = (byte)rct[glyphIndex('4', style)].right;
                    } else {
                        data[style * glyphsPerStyle + base] = (byte)rct[glyph].right;
                    }
                }
            }
        }

    }

    /**
     * Stores a clip rectangle that drawClipped applies on top of the screen bounds. Nothing in
     * this class sets initialized back to false, so the bounds stay in force once set.
     */
    public static void setClipBounds(int x, int y, int width, int height) {
        frameCounter = x;
        frameCount = y;
        gameMode = width;
        levelIndex = height;
        initialized = true;
    }

    /**
     * Draws the sheet rect at the given index: left/top is the source offset and right/bottom is
     * the size.
     */
    public final void drawGlyph(Graphics g, Rect[] sheet, Image img, int glyph, int x, int y) {
        drawClipped(g, img, x, y, sheet[glyph].left, sheet[glyph].top, sheet[glyph].right, sheet[glyph].bottom);
    }

    public final void drawFrame(Graphics g, int frame, int x, int y) {
        drawClipped(g, backdrop, x, y, Game.sprites[frame].left, Game.sprites[frame].top, Game.sprites[frame].right, Game.sprites[frame].bottom);
    }

    // Draws a region of an image, clipped to the 176x204 screen and to the optional clip bounds.
    private static void drawClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        // Keep the unclipped position. The image is still placed from it, and only the clip window
        // shrinks.
        int px = x;
        int py = y;
        int fw = w;
        int rw = h;
        if (x < 0) {
            fw += x;
            if (fw <= 0) {
                return;
            }

            x = 0;
        }

        if (y < 0) {
            rw += y;
            if (rw <= 0) {
                return;
            }

            y = 0;
        }

        // Limits the height so the region stops at the bottom edge (row 204).
        if (rw + y >= 204) {
            rw = 204 - y;
        }

        if (fw + x >= 176) {
            fw = 176 - x;
        }

        if (x >= 176) {
            return;
        }

        if (y >= 204) {
            return;
        }

        int clipY = g.getClipY();
        int clipX = g.getClipX();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (initialized) {
            // Nothing is drawn when the region lies wholly outside the stored clip rectangle.
            if (x > frameCounter + gameMode || x + fw < frameCounter || y > frameCount + levelIndex || y + rw < frameCount) {
                return;
            }

            int dx = frameCounter - x;
            if (dx > 0) {
                x = frameCounter;
                fw -= dx;
            }

            int dy = frameCount - y;
            if (dy > 0) {
                y = frameCount;
                rw -= dy;
            }

            if (x + fw > frameCounter + gameMode) {
                fw = frameCounter + gameMode - x;
            }

            if (y + rw > frameCount + levelIndex) {
                rw = frameCount + levelIndex - y;
            }
        }

        g.setClip(x, y, fw, rw);
        // Anchor 20 is TOP|LEFT. Offsetting by the source origin places pixel (sx, sy) at (px,
        // py), so only the clipped window of the sheet shows.
        g.drawImage(img, px - sx, py - sy, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Copies each Short-keyed rect in src under key into dst at that index. A missing key yields
     * null, and calling keys() on it throws NullPointerException. Every index must fit dst.
     */
    public static void loadGlyphs(String key, Rect[] dst, Hashtable src) {
        Hashtable glyphs = (Hashtable)src.get(key);
        Enumeration keys = glyphs.keys();

        while(keys.hasMoreElements()) {
            Short index = (Short)keys.nextElement();
            dst[index.shortValue()] = (Rect)glyphs.get(index);
        }

    }

    // Reads a little-endian int.
    private static int readIntLe(DataInputStream in) throws IOException {
        // Swaps the byte order of a big-endian read. Bytes 01 00 00 00 give readInt 0x01000000,
        // which returns 1. The final mask drops sign extension from the shift.
        int value = in.readInt();
        return (value & 255) << 24 | (value >> 8 & 255) << 16 | (value >> 16 & 255) << 8 | value >> 24 & 255;
    }

    /**
     * Reads a length-prefixed string: a little-endian int count, then that many bytes decoded with
     * the platform default charset.
     */
    private String readString(DataInputStream in) throws IOException {
        int length = readIntLe(in);
        byte[] bytes = new byte[length];

        for(int i = 0; i != length; ++i) {
            bytes[i] = in.readByte();
        }

        String s = new String(bytes);
        return s;
    }

    /**
     * Draws text on one baseline. A null or empty string draws nothing, and a '\n' is skipped
     * without starting a new line.
     */
    public final void drawText(Graphics g, int x, int y, String text, byte style) {
        if (text != null) {
            if (text.length() > 0) {
                // The line height comes from the '4' glyph's height in this style.
                short lineHeight = (short)(byte)sprites[glyphIndex('4', style)].bottom;
                int penX = x;

                for(int pos = 0; pos != text.length(); ++pos) {
                    char ch = text.charAt(pos);
                    if ('\n' != ch) {
                        short glyph = glyphIndex(ch, style);
                        short base = baseGlyphIndex(ch);
                        // A character with no glyph or sprite advances the pen by the '4' width
                        // and draws nothing.
                        if (glyph < 0 || base < 0 || sprites[glyph] == null) {
                            penX += sprites[glyphIndex('4', style)].right;
                        } else {
                            Rect rect;
                            if ((rect = sprites[glyph]) != null) {
                                // Center the glyph vertically within the line height
                                int dy = (lineHeight - rect.bottom) / 2;
                                drawClipped(g, background, penX, y + dy, sprites[glyph].left, sprites[glyph].top, sprites[glyph].right, sprites[glyph].bottom);
                                // One pixel of spacing follows each drawn glyph, matching the +1
                                // per character in measureText and wrapText.
                                ++penX;
                            }

                            penX += data[style * glyphsPerStyle + base];
                        }
                    }
                }

            }
        }
    }

    /**
     * Splits text into lines no wider than maxWidth, using the same widths as measureText (advance
     * + 1 per character). Empty text returns null rather than an empty array. Lines are trimmed,
     * and blank ones are dropped.
     */
    public final String[] wrapText(String text, int maxWidth, byte style) {
        int len = text.length();
        if (0 == len) {
            return null;
        } else {
            Vector lines = new Vector();
            StringBuffer line = new StringBuffer();
            StringBuffer token = new StringBuffer();

            int pos;
            // Each pass builds one line starting at start. The next pass starts wherever the
            // previous one left pos.
            for(int start = 0; start + 1 != len; start = pos) {
                int lineDone = 0;
                int lineWidth = 0;
                pos = start;
                int lastBreak = start;
                line.delete(0, line.toString().length());

                while(lineDone == 0 && pos + 1 != len) {
                    int tokenWidth = 0;
                    token.delete(0, token.toString().length());
                    char ch;
                    if ((ch = text.charAt(pos)) == ' ' || ch == '\t' || ch == '\n') {
                        // A run of whitespace collapses to spaces
                        while(ch == ' ' || ch == '\t' || ch == '\n') {
                            token.append(' ');
                            tokenWidth += advanceOf(style, ' ');
                            ++tokenWidth;
                            if (pos + 1 == len) {
                                break;
                            }

                            ++pos;
                            ch = text.charAt(pos);
                        }
                    } else {
                        while(ch != ' ' && ch != '\n' && ch != '\t') {
                            token.append(ch);
                            tokenWidth += advanceOf(style, ch);
                            ++tokenWidth;
                            if (pos + 1 == len) {
                                break;
                            }

                            ++pos;
                            ch = text.charAt(pos);
                        }
                    }

                    // When the token would overflow and the line already has content, pos rewinds
                    // to the last accepted break, so this token is read again at the start of the
                    // next line.
                    if (lineWidth + tokenWidth > maxWidth) {
                        if (line.toString().length() != 0 || tokenWidth <= maxWidth) {
                            lineDone = 1;
                            pos = lastBreak;
                            continue;
                        }

                        // A single token wider than the line goes on its own line
                        line.append(token.toString());
                        lineDone = 1;
                        continue;
                    }

                    // Leading whitespace is not added to an empty line, so wrapped lines do not
                    // start with spaces.
                    if (line.toString().length() != 0 || token.charAt(0) != ' ' && token.charAt(0) != '\t') {
                        line.append((Object) token);
                        lineWidth += tokenWidth;
                        // Remember where the accepted text ends so an overflow can resume from
                        // here.
                        lastBreak = pos;
                    }

                    // Only a newline character forces the line to end before it is full.
                    if (ch != '\n') {
                        continue;
                    }

                    if (pos + 1 == len) {
                        break;
                    }

                    ++pos;
                    text.charAt(pos);
                    lineDone = 1;
                }

                String trimmed;
                if ((trimmed = line.toString().trim()).length() != 0) {
                    lines.addElement(trimmed);
                }
            }

            String[] result = new String[lines.size()];

            for(pos = 0; pos < lines.size(); ++pos) {
                result[pos] = (String)lines.elementAt(pos);
            }

            return result;
        }
    }

    /**
     * Advance width in pixels without the 1-pixel gap. A character outside the font order, a space
     * included, uses the '4' width.
     */
    private static int advanceOf(byte style, char ch) {
        short index;
        if ((index = baseGlyphIndex(ch)) < 0) {
            index = baseGlyphIndex('4');
        }

        return data[style * glyphsPerStyle + index];
    }

    /**
     * Width of text in this style: the sum of advances plus one pixel between characters. Example:
     * two characters with advances 5 and 6 give 5+1+6+1-1 = 12. An empty string gives -1.
     */
    public final int measureText(String text, byte style) {
        int width = 0;

        for(byte i = 0; i < text.length(); ++i) {
            width += advanceOf(style, text.charAt(i)) + 1;
        }

        // Removes the gap counted after the last character.
        --width;
        return width;
    }

    /**
     * Sprite-sheet index of a character in a style, or -1 when the style has no glyph for it.
     * Styles 2 and 3 only cover digits and '-'.
     */
    public static short glyphIndex(char ch, byte style) {
        short index = -1;
        switch(style) {
            case 0:
                if (ch == '.') {
                    index = 169;
                } else if (ch == ',') {
                    index = 170;
                } else if (ch == '!') {
                    index = 171;
                } else if (ch == '?') {
                    index = 172;
                } else if (ch == '"') {
                    index = 173;
                } else if (ch == '-') {
                    index = 174;
                } else if (ch == '#') {
                    index = 175;
                } else if (ch == '*') {
                    index = 176;
                } else if (ch == ':') {
                    index = 177;
                } else if (ch == '%') {
                    index = 178;
                } else if (ch == '$') {
                    index = 179;
                } else if (ch == '/') {
                    index = 180;
                } else if (ch >= '1' && ch <= '9') {
                    // Digits '1'..'9' are consecutive in the sheet: '1' maps to 181 and '9' to
                    // 189.
                    index = (short)(181 + (ch - 49));
                } else if (ch == '0') {
                    index = 190;
                } else if (ch == '(') {
                    index = 234;
                } else if (ch == ')') {
                    index = 235;
                } else if (ch == 8470) {
                    index = 227;
                } else if (ch != '\'' && ch != '`') {
                    // Code points 1025 and 1105 share the glyph used for 1077.
                    if (ch != 1025 && ch != 1105) {
                        if (ch >= 1040 && ch <= 1103) {
                            if (ch >= 1040 && ch <= 1071) {
                                // Folds the 1040..1071 range onto 1072..1103 so a single switch
                                // covers both cases.
                                ch += 32;
                            }

                            // Code points 1094..1103 are consecutive in the sheet, except that
                            // 1098 and 1099 swap places. Code points 1072..1093 that are not
                            // listed stay -1.
                            if (ch < 1094 || ch > 1103) {
                                switch(ch) {
                                    case 1072:
                                        index = 0;
                                        break;
                                    case 1073:
                                        index = 223;
                                        break;
                                    case 1074:
                                        index = 224;
                                        break;
                                    case 1075:
                                        index = 59;
                                        break;
                                    case 1076:
                                        index = 60;
                                        break;
                                    case 1077:
                                        index = 4;
                                        break;
                                    case 1078:
                                        index = 61;
                                        break;
                                    case 1079:
                                        index = 62;
                                        break;
                                    case 1080:
                                        index = 225;
                                        break;
                                    case 1081:
                                        index = 63;
                                        break;
                                    case 1082:
                                        index = 233;
                                        break;
                                    case 1083:
                                        index = 64;
                                        break;
                                    case 1084:
                                        index = 65;
                                        break;
                                    case 1085:
                                        index = 66;
                                        break;
                                    case 1086:
                                        index = 14;
                                        break;
                                    case 1087:
                                        index = 67;
                                        break;
                                    case 1088:
                                        index = 15;
                                        break;
                                    case 1089:
                                        index = 2;
                                        break;
                                    case 1090:
                                        index = 226;
                                        break;
                                    case 1091:
                                        index = 23;
                                        break;
                                    case 1092:
                                        index = 68;
                                        break;
                                    case 1093:
                                        index = 22;
                                }
                            } else {
                                // Swapping 1098 and 1099 matches the font order, which
                                // baseGlyphIndex also uses.
                                if (ch == 1099) {
                                    --ch;
                                } else if (ch == 1098) {
                                    ++ch;
                                }

                                index = (short)(69 + (ch - 1094));
                            }
                        }
                        break;
                    }

                    index = 4;
                    break;
                } else {
                    index = 241;
                }
                break;
            case 1:
                if (ch == '.') {
                    index = 191;
                } else if (ch == ',') {
                    index = 192;
                } else if (ch == '!') {
                    index = 193;
                } else if (ch == '?') {
                    index = 194;
                } else if (ch == '"') {
                    index = 195;
                } else if (ch == '-') {
                    index = 196;
                } else if (ch == '#') {
                    index = 197;
                } else if (ch == '*') {
                    index = 198;
                } else if (ch == ':') {
                    index = 199;
                } else if (ch == '%') {
                    index = 200;
                } else if (ch == '$') {
                    index = 201;
                } else if (ch == '/') {
                    index = 202;
                } else if (ch >= '1' && ch <= '9') {
                    // Digits '1'..'9' run from 203 to 211 in this style.
                    index = (short)(203 + (ch - 49));
                } else if (ch == '0') {
                    index = 212;
                } else if (ch == '(') {
                    index = 237;
                } else if (ch == ')') {
                    index = 238;
                } else if (ch == 8470) {
                    index = 232;
                } else if (ch != '\'' && ch != '`') {
                    if (ch != 1025 && ch != 1105) {
                        if (ch >= 1040 && ch <= 1103) {
                            if (ch >= 1040 && ch <= 1071) {
                                ch += 32;
                            }

                            if (ch < 1094 || ch > 1103) {
                                switch(ch) {
                                    case 1072:
                                        index = 79;
                                        break;
                                    case 1073:
                                        index = 228;
                                        break;
                                    case 1074:
                                        index = 229;
                                        break;
                                    case 1075:
                                        index = 138;
                                        break;
                                    case 1076:
                                        index = 139;
                                        break;
                                    case 1077:
                                        index = 83;
                                        break;
                                    case 1078:
                                        index = 140;
                                        break;
                                    case 1079:
                                        index = 141;
                                        break;
                                    case 1080:
                                        index = 230;
                                        break;
                                    case 1081:
                                        index = 142;
                                        break;
                                    case 1082:
                                        index = 236;
                                        break;
                                    case 1083:
                                        index = 143;
                                        break;
                                    case 1084:
                                        index = 144;
                                        break;
                                    case 1085:
                                        index = 145;
                                        break;
                                    case 1086:
                                        index = 93;
                                        break;
                                    case 1087:
                                        index = 146;
                                        break;
                                    case 1088:
                                        index = 94;
                                        break;
                                    case 1089:
                                        index = 81;
                                        break;
                                    case 1090:
                                        index = 231;
                                        break;
                                    case 1091:
                                        index = 102;
                                        break;
                                    case 1092:
                                        index = 147;
                                        break;
                                    case 1093:
                                        index = 101;
                                }
                            } else {
                                if (ch == 1099) {
                                    --ch;
                                } else if (ch == 1098) {
                                    ++ch;
                                }

                                index = (short)(148 + (ch - 1094));
                            }
                        }
                        break;
                    }

                    index = 83;
                    break;
                } else {
                    index = 242;
                }
                break;
            case 2:
                if (ch == '-') {
                    index = 168;
                } else if (ch == '0') {
                    index = 222;
                } else if (ch >= '1' && ch <= '9') {
                    // Digits run from 213 to 221, with '0' after them at 222.
                    index = (short)(213 + (ch - 49));
                }
                break;
            case 3:
                if (ch == '-') {
                    index = 168;
                } else if (ch == '0') {
                    index = 167;
                } else if (ch >= '1' && ch <= '9') {
                    index = (short)(158 + (ch - 49));
                }
        }

        return index;
    }

    // Index of a character within the font's character order, or -1 if it has none.
    private static short baseGlyphIndex(char ch) {
        if (ch == ' ') {
            return -1;
        } else {
            short index;
            // Code points 1040..1105 and 1025 are handled here. The lower block is shifted onto
            // the upper one, giving 0..31 after subtracting 1040.
            if ((index = (short)ch) >= 1040 && index <= 1105 || index == 1025) {
                if (ch != 1105 && ch != 1025) {
                    if (ch > 1071 && ch <= 1103) {
                        index = (short)(index - 32);
                    }
                } else {
                    // Yo is drawn as Ye
                    ch = 1077;
                    index = 1045;
                }

                // The same 1098/1099 swap as in glyphIndex keeps the two orders aligned.
                if (ch == 1099) {
                    --index;
                } else if (ch == 1098) {
                    ++index;
                }

                index = (short)(index - 1040);
            } else if (index >= 33 && index < 65 || ch == 8470) {
                if (ch == '.') {
                    index = 32;
                } else if (ch == ',') {
                    index = 33;
                } else if (ch == '!') {
                    index = 34;
                } else if (ch == '?') {
                    index = 35;
                } else if (ch == '"') {
                    index = 36;
                } else if (ch == '-') {
                    index = 37;
                } else if (ch == '#') {
                    index = 38;
                } else if (ch == '%') {
                    index = 41;
                } else if (ch == '*') {
                    index = 39;
                } else if (ch == ':') {
                    index = 40;
                } else if (ch == '$') {
                    index = 42;
                } else if (ch == '/') {
                    index = 43;
                } else if (ch == '0') {
                    index = 53;
                } else if (ch > '0' && ch <= '9') {
                    // Digits '1'..'9' take slots 44..52, and '0' follows them at 53.
                    index = (short)(44 + (ch - 49));
                } else if (ch == 8470) {
                    index = 54;
                } else if (ch == '(') {
                    index = 55;
                } else if (ch == ')') {
                    index = 56;
                }
            } else {
                index = -1;
            }

            return index;
        }
    }

    /**
     * Packs x into the high 16 bits and y into the low 16 bits.
     */
    private static int packPoint(int x, int y) {
        return x << 16 | y & '\uffff';
    }

    /**
     * x comes back sign-extended, but y does not. packPoint(3, -1) unpacks to {3, 65535}.
     */
    public static final int[] unpackPoint(int value) {
        int[] point = new int[2];
        point[0] = value >> 16;
        point[1] = value & '\uffff';
        return point;
    }

    /**
     * Fixed-point values use a scale of 1000, so 1.5 is stored as 1500.
     */
    public static long toFixed(long n) {
        return n * 1000L;
    }

    public static int fromFixed(long n) {
        // Rounds half up for non-negative values: 1499 gives 1 and 1500 gives 2.
        return (int)((n + 500L) / 1000L);
    }

    public static long addFixed(long n, long b) {
        return n + b;
    }

    private static long subtractFixed(long a, long b) {
        return a - b;
    }

    public static long mulFixed(long value1, long value2) {
        // Truncates toward zero: 1500 * 2500 gives 3750, which is 3.75. The intermediate product
        // can overflow a long for very large operands.
        return value1 * value2 / 1000L;
    }

    public static long divFixed(long value1, long value2) {
        // Adds half a unit before dividing, which rounds for positive operands: 5000 / 10000 gives
        // 500. A zero divisor throws ArithmeticException.
        return (value1 * 1000L + 500L) / value2;
    }

    public static int abs(int n) {
        return n > 0 ? n : -n;
    }

    // Sine of an angle in degrees, interpolated from a 10-degree table.
    private static long sinFixed(int n) {
        int angle = n % 360;
        long sign = 1L;
        // Angles above 180 map to their negative equivalent, and the result is negated.
        if (angle > 180) {
            angle -= 360;
            sign = -1L;
        }

        if (angle < 0) {
            angle = -angle;
        }

        if (angle > 90) {
            angle = 180 - angle;
        }

        // Exact ends return the scaled values without reading the table.
        if (angle == 90) {
            return sign * toFixed(1L);
        } else if (angle == 0) {
            return 0L;
        } else {
            int step = angle / 10;
            int nextStep = step + 1;
            int stepAngle = step * 10;
            long from = easeTable[step];
            long to = easeTable[nextStep];
            // t is the fraction of the way from one table step to the next, scaled by 1000. 5
            // degrees past a step gives 500.
            long t = divFixed(toFixed((long)(angle - stepAngle)), toFixed(10L));
            return sign * addFixed(from, mulFixed(subtractFixed(to, from), t));
        }
    }

    // Cosine of an angle in degrees, interpolated from a 10-degree table.
    private static long cosFixed(int n) {
        int angle = n % 360;
        long sign = -1L;
        if (angle > 180) {
            angle -= 360;
        }

        // After shifting angles above 180, the result is positive only within -90..90 degrees.
        if (angle >= -90 && angle <= 90) {
            sign = 1L;
        }

        if (angle < 0) {
            angle = -angle;
        }

        if (angle > 90) {
            angle = 180 - angle;
        }

        if (angle == 90) {
            return 0L;
        } else if (angle == 0) {
            return sign * toFixed(1L);
        } else {
            int step = angle / 10;
            int stepAngle = step * 10;
            int nextStep = step + 1;
            long from = cosineTable[step];
            long to = cosineTable[nextStep];
            long t = divFixed(toFixed((long)(angle - stepAngle)), toFixed(10L));
            return sign * addFixed(from, mulFixed(subtractFixed(to, from), t));
        }
    }

}
