/*
 * Provides the game's drawing and simulation helpers as one class. The drawing side is a bitmap
 * font with per-style glyph lookup, advance widths, wrapping and clipped blitting; the math side
 * is fixed-point arithmetic at scale 1000 with table-based sine and cosine. Static routines build
 * routes, sidewalks, pedestrians and vehicles for a district, and step them on each tick. Vehicles
 * and pedestrians live in flat int arrays with positions scaled by 1000: 19 ints per vehicle, 17
 * per pedestrian, 82-int sidewalk blocks and 12-int route rows of packed points. updateState,
 * handleKey and changeState drive a screen state machine on a GameCanvas, calling the menu layout,
 * HUD and map loaders, and the advance table, clip bounds and text sections are static state
 * shared by all calls.
 */
package taxi;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Bitmap font lookup and width tables, clipped sprite and text drawing,
// text wrapping and fixed-point (scale 1000) math helpers.
public final class BattleTables {
    /**
     * Advance widths in pixels, one byte per character of the font order string, in four slices of
     * glyphsPerStyle entries, one per style. Being static, it is shared by every instance and
     * holds whatever buildAdvanceTable built last; advanceOf, measureText, drawText and wrapText
     * all read it.
     */
    private static byte[] advanceWidths;
    /**
     * Glyph rectangles indexed by the numbers glyphIndex returns; set by setFont. As with every
     * Rect in this class, left and top are the source position in the image and right and bottom
     * are the width and height.
     */
    private Rect[] fontGlyphs;
    /**
     * Stride between the style slices of advanceWidths: the 57 characters of the font order string
     * plus 5, so 62. baseGlyphIndex returns 0 to 56 for the characters it knows, which keeps every
     * lookup inside its own style's slice.
     */
    private static final byte glyphsPerStyle = (byte)("\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f.,!?\"-#*:%$/1234567890\u2116()".length() + 5);
    /**
     * Extra clip rectangle that drawClipped intersects with the screen while clipBoundsSet is
     * true. setClipBounds writes all five fields and clearClipBounds only resets the flag. Because
     * the fields are static, one setting affects every drawing call until it is cleared.
     */
    private static int clipBoundsX;
    private static int clipBoundsY;
    private static int clipBoundsWidth;
    private static int clipBoundsHeight;
    private static boolean clipBoundsSet;
    /**
     * Sheet image that drawFrame cuts GameCanvas.sprites frames from; setUiSheet assigns it, and
     * it must be set before any frame is drawn.
     */
    private Image uiSheet;
    /**
     * Image that the rects in fontGlyphs point into; drawText clips each glyph out of it.
     */
    private Image fontImage;
    /**
     * Ten entries for 0, 10, ..., 90 degrees, scaled by 1000: entry 3 is 0x1F4, which is 500, and
     * entry 9 is 1000. sinFixed interpolates linearly between neighbouring entries.
     */
    private static final long[] sineTable = new long[]{
        0x0L, 0xADL, 0x156L, 0x1F4L, 0x283L, 0x2FEL, 0x362L, 0x3ACL, 0x3D9L, 0x3E8L};
    /**
     * The same ten values in reverse order, so cosineTable[k] equals sineTable[9 - k]. cosFixed
     * reads it the same way sinFixed reads sineTable.
     */
    private static final long[] cosineTable = new long[]{
        0x3E8L, 0x3D9L, 0x3ACL, 0x362L, 0x2FEL, 0x283L, 0x1F4L, 0x156L, 0xADL, 0x0L};
    /**
     * Map size in pixels, stored by setSize from the district's packed size. renderLayers uses it
     * to keep the cache window from passing the right and bottom edges, and handleKey uses it for
     * the far camera limits on screen 4.
     */
    int mapWidth;
    int mapHeight;
    /**
     * Table from section name to char[], built by loadSections from the text resource. loadTexts
     * reads it through getSection and then clearSections sets it to null, so getSection works only
     * between those two calls.
     */
    private static Hashtable textSections;

    /**
     * Fills the shared static advance table, with one slice per style 0..3, from the sprite rects'
     * widths. It must run before advanceOf, measureText, drawText or wrapText read advanceWidths.
     */
    public final void buildAdvanceTable(Rect[] rects) {
        // Each style gets a slice of glyphsPerStyle bytes. Entries for the 5 spare positions, and
        // for characters that baseGlyphIndex cannot place, stay 0.
        advanceWidths = new byte[4 * glyphsPerStyle];
        for(byte style = 0; style < 4; ++style) {
            // The width of this style's '4' glyph is the fallback advance for characters the style
            // has no glyph for. Styles 2 and 3 only map digits and '-', so most of their entries
            // end up with this width.
            byte fallbackAdvance = (byte)rects[glyphIndex('4', style)].right;

            // Walks the font order string. For a character with base index b, the entry at style *
            // glyphsPerStyle + b is written; for example, style 1 and base 5 land at 62 + 5 = 67.
            for(byte i = 0; i < "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f.,!?\"-#*:%$/1234567890\u2116()".length(); ++i) {
                char ch = "\u0410\u0411\u0412\u0413\u0414\u0415\u0416\u0417\u0418\u0419\u041a\u041b\u041c\u041d\u041e\u041f\u0420\u0421\u0422\u0423\u0424\u0425\u0426\u0427\u0428\u0429\u042b\u042a\u042c\u042d\u042e\u042f.,!?\"-#*:%$/1234567890\u2116()".charAt(i);
                short glyph = glyphIndex(ch, style);
                short base = baseGlyphIndex(ch);
                // glyphIndex returns -1 when the style lacks the character, so the fallback width
                // is stored instead of reading rects[-1].
                if (glyph < 0 && base >= 0) {
                    advanceWidths[style * glyphsPerStyle + base] = fallbackAdvance;
                } else if (base >= 0) {
                    if (ch == ' ') {
                        short spaceBase = baseGlyphIndex('4');
                        advanceWidths[style * glyphsPerStyle + spaceBase] = (byte)rects[glyphIndex('4', style)].right;
                    } else {
                        // The rect's right is the glyph width. The cast to byte means widths above
                        // 127 would wrap negative in the table.
                        advanceWidths[style * glyphsPerStyle + base] = (byte)rects[glyph].right;
                    }
                }
            }
        }

    }

    /**
     * Stores a clip rectangle that drawClipped applies on top of the screen bounds. The bounds stay
     * in force until clearClipBounds() drops them.
     */
    public static void setClipBounds(int x, int y, int width, int height) {
        clipBoundsX = x;
        clipBoundsY = y;
        clipBoundsWidth = width;
        clipBoundsHeight = height;
        clipBoundsSet = true;
    }

    /**
     * Blits glyph number glyph of the given sheet through drawClipped, so the screen edges and any
     * clip bounds apply. The rect supplies source x, source y, width and height.
     */
    public final void drawGlyph(Graphics g, Rect[] sheet, Image img, int glyph, int x, int y) {
        drawClipped(g, img, x, y, sheet[glyph].left, sheet[glyph].top, sheet[glyph].right, sheet[glyph].bottom);
    }

    /**
     * Same as drawGlyph, but always cuts from uiSheet using the shared GameCanvas.sprites table,
     * so a frame number is an index into that table.
     */
    public final void drawFrame(Graphics g, int frame, int x, int y) {
        drawClipped(g, uiSheet, x, y, GameCanvas.sprites[frame].left, GameCanvas.sprites[frame].top, GameCanvas.sprites[frame].right, GameCanvas.sprites[frame].bottom);
    }

    // Draws a region of an image, clipped to the 176x204 screen and to the optional clip bounds.
    private static void drawClipped(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        // px and py keep the requested position. The whole image is drawn at (px - sx, py - sy) so
        // the wanted region starts there, while x, y and the visible size below only narrow the
        // clip.
        int px = x;
        int py = y;
        int visibleWidth = w;
        int visibleHeight = h;
        // A negative x shrinks the width by the overhang, and a region wholly left of the screen
        // returns with nothing drawn. Example: x -5 and width 12 give a clip at x 0 with width 7.
        if (x < 0) {
            visibleWidth += x;
            if (visibleWidth <= 0) {
                return;
            }

            x = 0;
        }

        if (y < 0) {
            visibleHeight += y;
            if (visibleHeight <= 0) {
                return;
            }

            y = 0;
        }

        // The screen is 176 by 204, so the far edges are trimmed to end the clip at the screen
        // border.
        if (visibleHeight + y >= 204) {
            visibleHeight = 204 - y;
        }

        if (visibleWidth + x >= 176) {
            visibleWidth = 176 - x;
        }

        // Regions that start at or past the right or bottom edge are skipped.
        if (x >= 176) {
            return;
        }

        if (y >= 204) {
            return;
        }

        // The caller's clip is saved so it can be restored right after the draw.
        int clipY = g.getClipY();
        int clipX = g.getClipX();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (clipBoundsSet) {
            // While the extra bounds are set, regions that miss them entirely are dropped. The
            // tests use strict comparisons, so a region that only touches an edge still passes.
            if (x > clipBoundsX + clipBoundsWidth || x + visibleWidth < clipBoundsX || y > clipBoundsY + clipBoundsHeight || y + visibleHeight < clipBoundsY) {
                return;
            }

            // The region is then intersected with the bounds: dx and dy are how far the bounds
            // start inside it, and the size shrinks by the same amount.
            int dx = clipBoundsX - x;
            if (dx > 0) {
                x = clipBoundsX;
                visibleWidth -= dx;
            }

            int dy = clipBoundsY - y;
            if (dy > 0) {
                y = clipBoundsY;
                visibleHeight -= dy;
            }

            if (x + visibleWidth > clipBoundsX + clipBoundsWidth) {
                visibleWidth = clipBoundsX + clipBoundsWidth - x;
            }

            if (y + visibleHeight > clipBoundsY + clipBoundsHeight) {
                visibleHeight = clipBoundsY + clipBoundsHeight - y;
            }
        }

        // With anchor 20 (TOP | LEFT in MIDP Graphics), the image is placed by its top-left
        // corner, offset so that only the clipped window of it shows.
        g.setClip(x, y, visibleWidth, visibleHeight);
        g.drawImage(img, px - sx, py - sy, 20);
        // Restoring the saved clip keeps later drawing by the caller unaffected.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Copies the frame rects stored under key in src into dst at their Short indices; entries
     * absent from the table keep their old value. src must hold a Hashtable under key, as
     * loadSprites builds with keys of the form "/name.png", or this throws.
     */
    public static void loadFrames(String key, Rect[] dst, Hashtable src) {
        Hashtable frames = (Hashtable)src.get(key);
        Enumeration keys = frames.keys();

        while(keys.hasMoreElements()) {
            Short index = (Short)keys.nextElement();
            dst[index.shortValue()] = (Rect)frames.get(index);
        }

    }

    // Reads a little-endian int.
    private static int readIntLe(DataInputStream in) throws IOException {
        // DataInputStream reads big-endian, so the four bytes are reversed here. Example: bytes 01
        // 00 00 00 are read as 0x01000000 and come back as 1.
        int value = in.readInt();
        return (value & 255) << 24 | (value >> 8 & 255) << 16 | (value >> 16 & 255) << 8 | value >> 24 & 255;
    }

    /**
     * A string is stored as a little-endian int length followed by that many bytes, decoded with
     * the platform default charset. Used for the sprite atlas and map file headers.
     */
    private String readString(DataInputStream in) throws IOException {
        int length = readIntLe(in);
        byte[] bytes = new byte[length];

        for(int i = 0; i != length; ++i) {
            bytes[i] = in.readByte();
        }

        return new String(bytes);
    }

    /**
     * Draws one line of text glyph by glyph from fontImage, starting at the pen position x.
     * Newlines are skipped without moving the pen, so multi-line text must be split first, as
     * wrapText does. Null or empty text draws nothing.
     */
    public final void drawText(Graphics g, int x, int y, String text, byte style) {
        if (text != null) {
            if (text.length() > 0) {
                // The height of this style's '4' glyph is the line height, and each glyph is
                // centred vertically within it.
                short lineHeight = (byte)fontGlyphs[glyphIndex('4', style)].bottom;
                int penX = x;

                for(int pos = 0; pos != text.length(); ++pos) {
                    char ch = text.charAt(pos);
                    if ('\n' != ch) {
                        short glyph = glyphIndex(ch, style);
                        short base = baseGlyphIndex(ch);
                        // A character with no glyph in this style, or no place in the font order,
                        // draws nothing and moves the pen by the width of '4'.
                        if (glyph < 0 || base < 0 || fontGlyphs[glyph] == null) {
                            penX += fontGlyphs[glyphIndex('4', style)].right;
                        } else {
                            Rect rect;
                            if ((rect = fontGlyphs[glyph]) != null) {
                                // Center the glyph vertically within the line height
                                int dy = (lineHeight - rect.bottom) / 2;
                                drawClipped(g, fontImage, penX, y + dy, fontGlyphs[glyph].left, fontGlyphs[glyph].top, fontGlyphs[glyph].right, fontGlyphs[glyph].bottom);
                                // One pixel of spacing follows each drawn glyph, matching the +1
                                // per character that measureText adds.
                                ++penX;
                            }

                            // The advance comes from the shared table rather than the rect, so it
                            // is whatever width buildAdvanceTable recorded for the base character
                            // in this style.
                            penX += advanceWidths[style * glyphsPerStyle + base];
                        }
                    }
                }

            }
        }
    }

    /**
     * Breaks text into lines no wider than maxWidth, costing each character its advance plus one
     * pixel as measureText does. Returns null for empty text; otherwise it returns an array of
     * trimmed lines with blank ones left out, which can be empty.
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
            // Each pass of this loop builds one line and leaves pos where the next line starts.
            for(int start = 0; start != len; start = pos) {
                int lineDone = 0;
                int lineWidth = 0;
                pos = start;
                // lastBreak is the position just after the last token that fitted. When a token
                // overflows, the next line resumes from there.
                int lastBreak = start;
                line.delete(0, line.toString().length());

                // Tokens are alternating runs of whitespace and non-whitespace; setting lineDone
                // ends the current line.
                while(lineDone == 0 && pos != len) {
                    int tokenWidth = 0;
                    token.delete(0, token.toString().length());
                    char ch;
                    if ((ch = text.charAt(pos)) == ' ' || ch == '\t' || ch == '\n') {
                        // A run of whitespace collapses to spaces
                        while(ch == ' ' || ch == '\t' || ch == '\n') {
                            token.append(' ');
                            // Every whitespace character in the run costs the advance of a space
                            // plus one pixel, whatever the original character was.
                            tokenWidth += advanceOf(style, ' ');
                            ++tokenWidth;
                            if (++pos == len) {
                                break;
                            }

                            ch = text.charAt(pos);
                        }
                    } else {
                        while(ch != ' ' && ch != '\n' && ch != '\t') {
                            token.append(ch);
                            tokenWidth += advanceOf(style, ch);
                            ++tokenWidth;
                            if (++pos == len) {
                                break;
                            }

                            ch = text.charAt(pos);
                        }
                    }

                    // When the token does not fit, the line normally ends and pos rewinds to
                    // lastBreak, so the token starts the next line.
                    if (lineWidth + tokenWidth > maxWidth) {
                        // The token is retried on a fresh line when the current line already holds
                        // text, or when the token would fit on an empty line by itself.
                        if (line.toString().length() != 0 || tokenWidth <= maxWidth) {
                            lineDone = 1;
                            pos = lastBreak;
                            continue;
                        }

                        // A single token wider than the line goes on its own line
                        line.append(token.toString());
                        lineDone = 1;
                        // pos already lies past the long token, so the next line starts right
                        // after it.
                        continue;
                    }

                    // Whitespace at the start of an empty line is dropped; anything else is
                    // appended and lastBreak moves past it. Example with maxWidth 20 and every
                    // character costing 5, for the text "ab cd": "ab" (10) and " " (15) fit, "cd"
                    // would reach 25, so the next line starts at "cd".
                    if (line.toString().length() != 0 || token.charAt(0) != ' ' && token.charAt(0) != '\t') {
                        line.append((Object) token);
                        lineWidth += tokenWidth;
                        lastBreak = pos;
                    }

                    // ch is the character just after the token, or the last character when the
                    // text ended. A newline there ends the line and pos steps past it.
                    if (ch != '\n') {
                        continue;
                    }

                    // At the end of the text there is nothing left to skip, so the loop just
                    // stops.
                    if (pos + 1 >= len) {
                        break;
                    }

                    ++pos;
                    lineDone = 1;
                }

                String trimmed;
                // Lines that are only whitespace are not added.
                if ((trimmed = line.toString().trim()).length() != 0) {
                    lines.addElement(trimmed);
                }
            }

            // The Vector is copied into a String array of the same size.
            String[] result = new String[lines.size()];

            for(pos = 0; pos < lines.size(); ++pos) {
                result[pos] = (String)lines.elementAt(pos);
            }

            return result;
        }
    }

    /**
     * Looks up the advance of ch in this style's slice. Characters outside the font order,
     * including space, use the advance of '4'. buildAdvanceTable must have run first, or
     * advanceWidths is null.
     */
    private static int advanceOf(byte style, char ch) {
        short index;
        if ((index = baseGlyphIndex(ch)) < 0) {
            index = baseGlyphIndex('4');
        }

        return advanceWidths[style * glyphsPerStyle + index];
    }

    /**
     * Sums advance + 1 over the characters and drops the last gap. Example: "ab" with advances 4
     * and 5 gives 5 + 6 - 1 = 10. Empty text gives -1.
     */
    public final int measureText(String text, byte style) {
        int width = 0;

        for(int i = 0; i < text.length(); ++i) {
            width += advanceOf(style, text.charAt(i)) + 1;
        }

        --width;
        return width;
    }

    /**
     * Maps a character to its rect index in the font sprite table for one of four styles, or
     * returns -1. Styles 0 and 1 cover punctuation, digits and letters; styles 2 and 3 only digits
     * and '-'.
     */
    public static short glyphIndex(char ch, byte style) {
        short index = -1;
        switch(style) {
            case 0:
                // In style 0 the punctuation sits at 169 to 180, digits 1 to 9 at 181 to 189 and
                // '0' at 190. Example: '7' gives 181 + (55 - 49) = 187.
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
                    // Code points 1025 and 1105 skip this block and take index 4 after it, the
                    // same rect as 1077.
                    if (ch != 1025 && ch != 1105) {
                        // Letters 1040 to 1103 are handled here; any other code point leaves index
                        // at -1. The upper range 1040..1071 folds onto 1072..1103 by adding 32.
                        if (ch >= 1040 && ch <= 1103) {
                            if (ch >= 1040 && ch <= 1071) {
                                ch += 32;
                            }

                            // Codes 1072 to 1093 take scattered rect numbers from the table below.
                            // 1094 to 1103 are consecutive from 69, with 1098 and 1099 swapped;
                            // for example 1100 gives 69 + 6 = 75.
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
                // Style 1 repeats the layout with its own numbers: punctuation at 191 to 202,
                // digits at 203 to 212, letters 1094 to 1103 from 148, and 83 for 1025, 1105 and
                // 1077.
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
                    // Apostrophe and backquote take 242 in this style.
                    index = 242;
                }
                break;
            case 2:
                // Style 2 knows only '-', '0' and 1 to 9 (213 to 221, '0' at 222). Every other
                // character gives -1, so its callers fall back to the width of '4'.
                if (ch == '-') {
                    index = 168;
                } else if (ch == '0') {
                    index = 222;
                } else if (ch >= '1' && ch <= '9') {
                    index = (short)(213 + (ch - 49));
                }
                break;
            case 3:
                // Style 3 shares the '-' rect 168 with style 2; its digits 1 to 9 run from 158 to
                // 166 and '0' is 167.
                if (ch == '-') {
                    index = 168;
                } else if (ch == '0') {
                    index = 167;
                } else if (ch >= '1' && ch <= '9') {
                    index = (short)(158 + (ch - 49));
                }
        }

        // A style outside 0 to 3 matches no case and returns -1.
        return index;
    }

    // Index of a character within the font's character order, or -1 if it has none.
    private static short baseGlyphIndex(char ch) {
        // Space has no entry, so advanceOf gives it the width of '4' and drawText moves the pen by
        // that width.
        if (ch == ' ') {
            return -1;
        } else {
            short index;
            // Covers 1040..1105 plus 1025. Subtracting 32 folds 1072..1103 onto the upper range,
            // so after the final -1040, for example, 1072 becomes 0.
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

                // The same 1098/1099 swap as in glyphIndex keeps the two orders aligned. It tests
                // the folded code (1066/1067), so both cases take it.
                if (index == 1067) {
                    --index;
                } else if (index == 1066) {
                    ++index;
                }

                // Example: 1045 gives 5; 1099 folds to 1067, is swapped to 1066 and gives 26, its
                // place in the order string.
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
     * x goes into the high 16 bits and y into the low 16. y is masked, so only 0..65535
     * round-trips, while x keeps its sign on unpacking.
     */
    private static int packPoint(int x, int y) {
        return x << 16 | y & '\uffff';
    }

    /**
     * The arithmetic shift restores x with its sign, and y always comes back unsigned. Example:
     * packPoint(36, 239) unpacks to {36, 239}.
     */
    public static final int[] unpackPoint(int value) {
        int[] point = new int[2];
        point[0] = value >> 16;
        point[1] = value & '\uffff';
        return point;
    }

    /**
     * Fixed point here means the value times 1000, so toFixed(3) is 3000.
     */
    public static long toFixed(long n) {
        return n * 1000L;
    }

    /**
     * Adding 500 before dividing rounds non-negative values to the nearest integer: 1500 gives 2
     * and 1499 gives 1.
     */
    public static int fromFixed(long n) {
        return (int)((n + 500L) / 1000L);
    }

    public static long addFixed(long n, long b) {
        return n + b;
    }

    private static long subtractFixed(long a, long b) {
        return a - b;
    }

    /**
     * Multiplies, then divides by 1000 with truncation. Example: 1500 * 2500 / 1000 = 3750, that
     * is 1.5 * 2.5 = 3.75.
     */
    public static long mulFixed(long value1, long value2) {
        return value1 * value2 / 1000L;
    }

    /**
     * Scales the dividend by 1000 and adds 500 before dividing. Example: 1000 and 3000 give 333,
     * that is 0.333. A zero divisor throws ArithmeticException.
     */
    public static long divFixed(long value1, long value2) {
        return (value1 * 1000L + 500L) / value2;
    }

    /**
     * Returns the magnitude of n; stepSegment uses it on scaled positions.
     */
    public static int abs(int n) {
        return n > 0 ? n : -n;
    }

    // Sine of an angle in degrees, interpolated from a 10-degree table.
    private static long sinFixed(int n) {
        // The angle is brought into 0..90 with a sign: above 180 it is shifted down by 360 and the
        // sign flips, then it is mirrored around 90. Example: 200 becomes -160 with sign -1, then
        // 160, then 20.
        int angle = n % 360;
        long sign = 1L;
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

        // 90 and 0 are answered exactly, without the table.
        if (angle == 90) {
            return sign * toFixed(1L);
        } else if (angle == 0) {
            return 0L;
        } else {
            // Interpolates linearly between row step and the next one, with t the fraction of the
            // 10-degree gap in fixed point. Example: 25 degrees reads rows 2 and 3 (342 and 500)
            // with t 500 and gives 342 + 79 = 421.
            int step = angle / 10;
            int nextStep = step + 1;
            int stepAngle = step * 10;
            long from = sineTable[step];
            long to = sineTable[nextStep];
            long t = divFixed(toFixed(angle - stepAngle), toFixed(10L));
            return sign * addFixed(from, mulFixed(subtractFixed(to, from), t));
        }
    }

    // Cosine of an angle in degrees, interpolated from a 10-degree table.
    private static long cosFixed(int n) {
        // The sign stays -1 unless the angle, after shifting into -180..180, lies within -90..90.
        // Example: 120 gives sign -1, folds to 60 and reads row 6, so the result is -500.
        int angle = n % 360;
        long sign = -1L;
        if (angle > 180) {
            angle -= 360;
        }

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
            long t = divFixed(toFixed(angle - stepAngle), toFixed(10L));
            return sign * addFixed(from, mulFixed(subtractFixed(to, from), t));
        }
    }



  private static void startLeg(long time, int base, int[] vehicles, int[] routes)
  {
    // Route records are 12 ints wide: slot 0 holds the point count and the points start at slot 1,
    // so this reads the current waypoint (base + 6) of the vehicle's route (base + 17).
    int[] node = unpackPoint(routes[12 * vehicles[(base + 17)] + 1 + vehicles[(base + 6)]]);
    // Slot 10 is the direction: 0 and 1 move along y, 2 and 3 along x. The leg target in slot 5
    // becomes the waypoint's matching coordinate times 1000.
    switch (vehicles[(base + 10)]) {
    case 0:
    case 1:
      vehicles[(base + 5)] = (node[1] * 1000);
      // Direction 0 and 2 step by -24, the others by +24, so the sign of slot 3 follows the
      // driving direction.
      if (vehicles[(base + 10)] == 0) vehicles[(base + 3)] = -24; else
        vehicles[(base + 3)] = 24;
      break;
    case 2:
    case 3:
      vehicles[(base + 5)] = (node[0] * 1000);
      if (vehicles[(base + 10)] == 2) vehicles[(base + 3)] = -24; else
        vehicles[(base + 3)] = 24;
      break;
    }
    // Slot 4 is the motion state that stepMotion keeps, and 0 restarts it. Slot 7 becomes the leg
    // start time, and slot 2 the starting value, copied from slot 11.
    vehicles[(base + 4)] = 0;
    vehicles[(base + 7)] = (int)time;
    vehicles[(base + 2)] = vehicles[(base + 11)];

    // Slots 8 and 9 keep the position at the start of the leg; stepSegment passes the one on the
    // moving axis to stepMotion as its anchor.
    vehicles[(base + 8)] = vehicles[(base + 0)];
    vehicles[(base + 9)] = vehicles[(base + 1)];
  }

  /**
   * Runs for a taxi in state 5 that carries a passenger. It looks for a sidewalk segment beside
   * the road ahead and, if one is within 15 pixels, stops the taxi opposite it, moves to state 7
   * and sets the passenger to walk from the stop point along that segment. If no segment
   * qualifies, nothing changes and a later update step tries again.
   */
  private static void chooseDropPoint(GameCanvas game, int base, int[] vehicles, int[] sidewalks, int[] pedestrians)
  {
    int x = vehicles[(base + 0)] / 1000;
    int y = vehicles[(base + 1)] / 1000;
    // look 20 px ahead in the walking direction
    switch (vehicles[(base + 10)]) {
    case 0:
      y -= 20;
      break;
    case 1:
      y += 20;
      break;
    case 2:
      x -= 20;
      break;
    case 3:
      x += 20;
      break;
    }
    // j walks the sidewalk blocks and sidewalk counts them, so sidewalk is the block number later
    // stored on the passenger.
    int j = 0;
    int sidewalk = 0;
    // Sidewalk blocks are 82 ints wide: a count at j, then count triples of x, y and
    // kind starting at j + 1.
    while (j < sidewalks.length) {
      for (int i = 0; i < sidewalks[j]; i++) {
        // The last point links back to the first, so each block is a closed loop of segments.
        int next = i != sidewalks[j] - 1 ? i + 1 : 0;
        int p1 = j + 1 + i * 3;
        int p2 = j + 1 + next * 3;
        int kind = sidewalks[(p1 + 2)];

        // Segments whose two ends are both flagged 1 are skipped; any other segment is a
        // candidate.
        if ((kind != sidewalks[(p2 + 2)]) || (kind != 1))
        {
          int x1 = sidewalks[(p1 + 0)];
          int y1 = sidewalks[(p1 + 1)];
          int x2 = sidewalks[(p2 + 0)];
          int y2 = sidewalks[(p2 + 1)];

          int dist = 0;
          int snapX = 0;
          int snapY = 0;
          // dest is the leg target in pixels, used to ignore segments that lie beyond where the
          // taxi is heading.
          int dest = vehicles[(base + 5)] / 1000;

          switch (vehicles[(base + 10)]) {
          case 0:
          case 1:
            // The probe point must lie within the vertical segment's y span, and the goal must be
            // on the far side of one end in the driving direction, so segments behind the vehicle
            // are ignored.
            if ((x1 == x2) && ((y >= y1) || (y >= y2)) && ((y <= y1) || (y <= y2))
              && (vehicles[(base + 10)] == 1 ? (dest >= y1) || (dest >= y2) : (dest <= y1) || (dest <= y2)))
            {
              dist = x - x1;
              snapY = y;
              snapX = x1;
              break;
            }
            // continue moves on to the next segment of the same block.
            continue;
          case 2:
          case 3:
            // Directions 2 and 3 only match horizontal segments whose x span contains the probe x.
            if ((y1 == y2) && ((x >= x1) || (x >= x2)) && ((x <= x1) || (x <= x2))
              && (vehicles[(base + 10)] == 3 ? (dest >= x1) || (dest >= x2) : (dest <= x1) || (dest <= x2)))
            {
              dist = y - y1;
              snapX = x;
              snapY = y1;
              break;
            }
            continue;
          }
          // dist is the perpendicular gap between the probe point and the segment's line.
          if (dist < 0) dist = -dist;
          if (dist <= 15) {
            // The new leg target is the snap point's x for a horizontal segment, otherwise its y,
            // scaled by 1000. State 7 makes updateCabs drop the passenger once the taxi gets
            // within 3 pixels of it.
            vehicles[(base + 5)] = ((y1 == y2 ? snapX : snapY) * 1000);
            vehicles[(base + 12)] = 7;
            // Pedestrian records are 17 ints; slot 15 of the vehicle holds its passenger's index.
            int slot = vehicles[(base + 15)] * 17;
            // Pedestrian slot 6 is the block the passenger walks on after the drop.
            pedestrians[(slot + 6)] = sidewalk;

            // Even passenger indices head for the segment's second point and odd ones for its first, so
            // the stored next index is either next or i.
            if ((vehicles[(base + 15)] & 0x1) == 0) {
              // setSegmentTarget puts the passenger at the snap point heading for the chosen end
              // with waiting set, so it stands in state 5 until isPathClear lets it go.
              setSegmentTarget(game.elapsedTime, pedestrians, vehicles[(base + 15)], snapX, snapY, x2, y2, 0, true);
              // Slot 5 is the index of the point being walked towards; advanceSegment continues
              // the loop from it.
              pedestrians[(slot + 5)] = next;
              return;
            }
            setSegmentTarget(game.elapsedTime, pedestrians, vehicles[(base + 15)], snapX, snapY, x1, y1, 0, true);
            pedestrians[(slot + 5)] = i;
            return;
          }
        }
      }
      j += 82;
      sidewalk++;
    }
  }

  /**
   * Reports whether a moving value has reached target. It is true when target is within 400 (0.4
   * pixel at scale 1000) of origin, or when the turn sign, or with no turn the dir sign together
   * with prev, shows target was reached; forward swaps which turn sign counts. Example: origin
   * 1000, target 5000, forward, turn 0, dir 1 and prev 4000 give true.
   */
  public static boolean hasCrossed(int origin, int target, int prev, int speed, int dir, int turn, boolean forward)
  {
    if ((target >= origin - 400) && (target <= origin + 400)) return true;
    if (((origin <= target) && (forward ? turn != 0 ? turn < 0 : (dir > 0) && (prev < target)
      : turn != 0 ? turn > 0 : (dir > 0) && (prev < target)))
      || ((origin >= target) && (forward ? turn != 0 ? turn > 0 : (dir < 0) && (prev > target)
      : turn != 0 ? turn < 0 : (dir < 0) && (prev > target))))
      return true;
    // Otherwise, when moving forward, opposite signs of speed and dir also count as crossed.
    return forward && speed * dir < 0;
  }

  /**
   * Loads a district either for the car and route view (newGame false) or for a driving day
   * (newGame true). It builds the routes, reads the map number and size from districtTable, and
   * sets up car slots or HUD state. It then drops the district table and caches and renders the
   * first window of the tile map. districtTable must be filled when this is called.
   */
  private static void loadMap(GameCanvas game, byte district, boolean fresh, boolean newGame, boolean clearCars, int anchorX, int anchorY, int panelWidth, boolean wide)
  {
    // A failed image load is ignored and leaves set1Image null.
    try
    {
      game.set1Image = null;
      game.set1Image = Image.createImage("/set1.png");
    } catch (IOException e) {
    }
    // The route table is built from districtTable before districtTable is cleared further down, so
    // this order must stay.
    game.routeTable = buildRouteTable(game.districtTable, district);

    game.anchorX = (short)anchorX;
    game.panelWidth = (short)panelWidth;
    // panelX centres a panel of panelWidth on the 176-pixel screen.
    game.panelX = (short)((176 - game.panelWidth) / 2);
    game.anchorY = (short)anchorY;

    // District records are 4 ints: route count, map number, packed map size and price.
    int mapNo = game.districtTable[(district * 4 + 1)];
    game.routeCount = (byte)game.districtTable[(district * 4 + 0)];

    // The packed size gives map width and height in pixels. They become targetX and targetY scaled
    // by 1000, and they become the renderer's map limits.
    int[] dims = unpackPoint(game.districtTable[(district * 4 + 2)]);

    game.targetX = (dims[0] * 1000);
    game.targetY = (dims[1] * 1000);

    // The view of cars on their routes places car icons; modelStats must still exist here, because
    // initSlots reads icon frames from it.
    if (!newGame) {
      initSlots(game, game.modelStats, game.routeTable, dims[0], fresh, game.routeCount);
    } else {
      // A day rebuilds the sidewalks and puts the HUD parts off screen, so animateHud can slide
      // them in. The left parts start at minus their width, the right parts at x 176 and the top
      // centre above the top edge. Counters and the score are reset.
      game.trackInfo = buildTrack(district);

      game.hudBottomLeftX = (-game.sprites[156].right * 1000);
      game.hudTopLeftX = (-game.sprites[246].right * 1000);

      game.hudTopRightX = (game.hudBottomRightX = 176000);
      game.hudTopCentreY = (-game.sprites[248].bottom * 1000);

      game.sliderVel = 0;
      game.firstKindCount = 0;
      game.secondKindCount = (game.thirdKindCount = 0);

      game.showLeft = (game.showRight = game.showBottom = false);

      // Four rolling digit frames for the score display; syncClock fills them whenever the score
      // changes.
      game.digitFrames = new short[4];
      game.digitBaseFrames = 
        new short[game.digitFrames.length];

      game.selectedSlot = (game.cursor = 0);
      game.score = 0;
      game.scoreText = GameCanvas.formatNumber(game.score, 4, true);

      game.initCarBars(60, (short)100, (short)0, false, (byte)2, -1);

      game.tipSamples = new byte[7];
      game.hasOptions = false;
      game.pendingBuffer = null;
      game.modelStats = null;
    }

    // Active car ids are recomputed from the car table on every load.
    game.activeCars = activeIndices(game);

    if (clearCars) {
      game.menuAltContents = null;
      game.menuWidths = null;
      game.menuContents = null;
      game.menuConfigs = null;
    }

    // Caches and the district table are released here. changeState rebuilds districtTable through
    // initAllTables when the player leaves screens 3 and 4.
    game.routeCache = null;
    game.waypointCache = null;
    game.walkerCache = null;
    game.districtTable = null;
    game.spawnCache = null;
    game.tileCache = null;
    game.menuCache = null;

    // The tile cache is 200 by 240 when wide is set, otherwise panelWidth by anchorY.
    game.tileMap = new Sprite(game.set1Image, game.set1Sprites, wide ? 200 : game.panelWidth, 
      wide ? 240 : game.anchorY);

    game.renderer.setSize(dims[0], dims[1]);

    // Layer data comes from "/map<N>.map", where N is the district's map number.
    game.renderer.loadLayers("/map" + mapNo + ".map", game.tileMap);

    // Renders the window at the map origin so the cache is ready before the first frame.
    game.renderer.renderLayers(game.tileMap, 0, 0, panelWidth, anchorY);

    game.pathX = (game.pathY = game.cameraY = game.cameraX = game.lastX = game.lastY = game.dirtyX = game.dirtyY = 0);
    game.dirty = true;

    game.speedA = (game.speedB = game.speedC = 4);
  }

  /**
   * Returns the ids 0 to 4 that have a car entry, in increasing order. The array is sized from
   * carsByIndex, so it is filled exactly only when that count equals the number of ids found; any
   * extra slots stay 0.
   */
  public static byte[] activeIndices(GameCanvas game)
  {
    byte[] a = new byte[game.carsByIndex.size()];
    int j = 0;
    for (byte i = 0; i < 5; i = (byte)(i + 1)) {
      if (game.getCarEntry(i) != null) {
        a[(j++)] = i;
      }
    }
    return a;
  }

  /**
   * Creates one 19-int record per vehicle: the player's cars first, on their own routes with body
   * type 0, then the seven traffic cars with non-zero body types, cycling over the routes. Each
   * starts at a random point of a random segment of its route.
   */
  private static int[] buildVehicles(GameCanvas game, int[] routes, byte[] carIds)
  {
    // Seven traffic cars follow the player's cars; each vehicle takes 19 ints.
    game.vehicleCount = (byte)(carIds.length + 7);

    int[] vehicles = new int[game.vehicleCount * 19];
    int nextTrafficRoute = 0;
    // Route records are 12 ints, so routes.length / 12 is the route count used to cycle the
    // traffic cars over the routes.
    int roadCount = routes.length / 6 / 2;
    for (int i = 0; i < game.vehicleCount; i++) {
      // Slot 12 is the job state (0 idle) and slot 14 the time that state began. Slot 18 is the
      // badge frame drawn above the car, with -1 meaning none.
      vehicles[(19 * i + 12)] = 0;
      vehicles[(19 * i + 14)] = ((int)game.elapsedTime + game.baseTime);

      vehicles[(19 * i + 18)] = -1;

      int bodyType = 0; int routeNo = 0;
      if (i < carIds.length) {
        // Slot 16 is the body type; 0 is what updateCabs and steerVehicle treat as a player taxi.
        vehicles[(19 * i + 16)] = 0;
        // Byte 2 of a car entry is its route number.
        routeNo = game.getCarEntry(carIds[i])[2];
      }
      else {
        while ((bodyType = game.percentOf(game.randomPercent(true), 5L)) == 0);
        vehicles[(19 * i + 16)] = bodyType;

        routeNo = nextTrafficRoute++;
        if (nextTrafficRoute >= roadCount) {
          nextTrafficRoute = 0;
        }
      }
      vehicles[(19 * i + 17)] = routeNo;
      // The waypoint is a random index from the route's point count minus 1, and randomStart then
      // places the car partway along that segment.
      advanceWaypoint(game, (byte)i, game.percentOf(routes[(12 * routeNo)] - 1, game.randomPercent(true)), vehicles, routes, true);
    }

    return vehicles;
  }

  /**
   * Computes where the next car icon of route idx goes. It sits counts[idx] icon widths along the
   * route's first edge from its first point, one icon height above it. When that runs past limit
   * or below 0, icons wrap onto further rows above. The result is packed with packPoint.
   */
  public static int computeStopOffset(byte idx, byte[] counts, int[] routes, int limit)
  {
    int[] startPt = unpackPoint(routes[(12 * idx + 1)]);
    int[] endPt = unpackPoint(routes[(12 * idx + 1 + 1)]);

    int w = GameCanvas.sprites[223].right;
    int h = GameCanvas.sprites[223].bottom;

    // dy counts the rows above the route point; the icon sits dy icon heights higher.
    boolean rightward = false; int dy = 1;

    int x = 0;
    int y = startPt[1];

    if (startPt[0] < endPt[0])
    {
      rightward = true;
      x = startPt[0] + counts[idx] * w;
    }
    else
    {
      rightward = false;
      x = startPt[0] - counts[idx] * w;
    }

    // wrap onto further rows when the stop runs past the edge
    if (((rightward) && (x + w > limit)) || ((!rightward) && (x - w < 0))) {
      // i is the icon's position along the edge, counting from 1.
      int i = counts[idx] + 1;

      // max is how many icon widths fit between the first point and the edge on the side the route
      // heads to.
      int max = (rightward ? limit - startPt[0] : startPt[0]) / w;

      while (startPt[0] + i * w > limit) {
        if (i < max)
          break;
        dy++;
        i -= max;
      }

      // For a leftward edge this reduces to (i - 1) * w, counted from x 0.
      x = (rightward ? startPt[0] + (i - 1) * w : startPt[0] - startPt[0] + 
        (i - 1) * w);
    }
    // Example: first point (36, 239) heading right, an icon 10 by 8 and two icons already placed
    // give x 56 and y 239 - 8 = 231.
    y -= dy * h;

    return packPoint(x, y);
  }

  /**
   * Returns the fixed routes of a district, one 12-int row per route: the point count in slot 0
   * and packed points from slot 1. The array has room for the route count stored in districts at 4
   * * district, and rows a case does not fill stay zero.
   */
  private static int[] buildRouteTable(int[] districts, byte district)
  {
    int[] points = new int[12 * districts[(4 * district + 0)]];

    switch (district) {
    // Each route is a closed loop whose consecutive points share an x or a y; the last point links
    // back to the first. advanceWaypoint and drawRoute rely on that. Example: the first route here
    // runs through 6 points starting at (36, 239).
    case 0:
      points[0] = 6;
      points[1] = packPoint(36, 239);
      points[2] = packPoint(79, 239);
      points[3] = packPoint(79, 175);
      points[4] = packPoint(128, 175);
      points[5] = packPoint(128, 116);
      points[6] = packPoint(36, 116);

      points[12] = 6;
      points[13] = packPoint(163, 240);
      points[14] = packPoint(262, 240);
      points[15] = packPoint(262, 124);
      points[16] = packPoint(204, 124);
      points[17] = packPoint(204, 195);
      points[18] = packPoint(163, 195);

      points[24] = 4;
      points[25] = packPoint(124, 198);
      points[26] = packPoint(208, 198);
      points[27] = packPoint(208, 53);
      points[28] = packPoint(124, 53);

      points[36] = 8;
      points[37] = packPoint(36, 119);
      points[38] = packPoint(128, 119);
      points[39] = packPoint(128, 55);
      points[40] = packPoint(167, 55);
      points[41] = packPoint(167, 10);
      points[42] = packPoint(60, 10);
      points[43] = packPoint(60, 52);
      points[44] = packPoint(36, 52);

      points[48] = 8;
      points[49] = packPoint(207, 53);
      points[50] = packPoint(124, 53);
      points[51] = packPoint(124, 200);
      points[52] = packPoint(164, 200);
      points[53] = packPoint(164, 238);
      points[54] = packPoint(262, 238);
      points[55] = packPoint(262, 125);
      points[56] = packPoint(207, 125);

      break;
    // District 1: four routes of 4, 4, 6 and 6 points.
    case 1:
      points[0] = 4;
      points[1] = packPoint(28, 223);
      points[2] = packPoint(120, 223);
      points[3] = packPoint(120, 44);
      points[4] = packPoint(28, 44);

      points[12] = 4;
      points[13] = packPoint(187, 223);
      points[14] = packPoint(272, 223);
      points[15] = packPoint(272, 44);
      points[16] = packPoint(187, 44);

      points[24] = 6;
      points[25] = packPoint(192, 134);
      points[26] = packPoint(272, 134);
      points[27] = packPoint(272, 44);
      points[28] = packPoint(115, 44);
      points[29] = packPoint(115, 224);
      points[30] = packPoint(192, 224);

      points[36] = 6;
      points[37] = packPoint(31, 134);
      points[38] = packPoint(119, 134);
      points[39] = packPoint(119, 47);
      points[40] = packPoint(188, 47);
      points[41] = packPoint(188, 224);
      points[42] = packPoint(31, 224);

      break;
    // District 2: four routes of 6, 4, 6 and 6 points.
    case 2:
      points[0] = 6;
      points[1] = packPoint(59, 247);
      points[2] = packPoint(254, 247);
      points[3] = packPoint(254, 171);
      points[4] = packPoint(168, 171);
      points[5] = packPoint(168, 28);
      points[6] = packPoint(59, 28);

      points[12] = 4;
      points[13] = packPoint(60, 175);
      points[14] = packPoint(168, 175);
      points[15] = packPoint(168, 28);
      points[16] = packPoint(60, 28);

      points[24] = 6;
      points[25] = packPoint(4, 120);
      points[26] = packPoint(63, 120);
      points[27] = packPoint(63, 103);
      points[28] = packPoint(168, 103);
      points[29] = packPoint(168, 28);
      points[30] = packPoint(4, 28);

      points[36] = 6;
      points[37] = packPoint(64, 103);
      points[38] = packPoint(163, 103);
      points[39] = packPoint(163, 174);
      points[40] = packPoint(251, 174);
      points[41] = packPoint(251, 243);
      points[42] = packPoint(64, 243);

      break;
    // District 3: four routes of 6, 8, 4 and 8 points.
    case 3:
      points[0] = 6;
      points[1] = packPoint(27, 231);
      points[2] = packPoint(207, 231);
      points[3] = packPoint(207, 163);
      points[4] = packPoint(104, 163);
      points[5] = packPoint(104, 20);
      points[6] = packPoint(27, 20);

      points[12] = 8;
      points[13] = packPoint(100, 87);
      points[14] = packPoint(202, 87);
      points[15] = packPoint(202, 143);
      points[16] = packPoint(271, 143);
      points[17] = packPoint(271, 61);
      points[18] = packPoint(207, 61);
      points[19] = packPoint(207, 19);
      points[20] = packPoint(100, 19);

      points[24] = 4;
      points[25] = packPoint(99, 166);
      points[26] = packPoint(208, 166);
      points[27] = packPoint(208, 20);
      points[28] = packPoint(99, 20);

      points[36] = 8;
      points[37] = packPoint(32, 23);
      points[38] = packPoint(100, 23);
      points[39] = packPoint(100, 166);
      points[40] = packPoint(207, 166);
      points[41] = packPoint(207, 142);
      points[42] = packPoint(266, 142);
      points[43] = packPoint(266, 227);
      points[44] = packPoint(32, 227);

      break;
    // District 4: four routes of 6, 6, 6 and 8 points. Any other id falls through and the rows
    // stay zero.
    case 4:
      points[0] = 6;
      points[1] = packPoint(123, 183);
      points[2] = packPoint(163, 183);
      points[3] = packPoint(163, 230);
      points[4] = packPoint(239, 230);

      points[5] = packPoint(239, 131);
      points[6] = packPoint(123, 131);

      points[12] = 6;
      points[13] = packPoint(12, 135);
      points[14] = packPoint(239, 135);
      points[15] = packPoint(239, 3);
      points[16] = packPoint(68, 3);
      points[17] = packPoint(68, 19);
      points[18] = packPoint(12, 19);

      points[24] = 6;
      points[25] = packPoint(123, 136);
      points[26] = packPoint(239, 136);
      points[27] = packPoint(239, 52);
      points[28] = packPoint(172, 52);
      points[29] = packPoint(172, 83);
      points[30] = packPoint(123, 83);

      points[36] = 8;
      points[37] = packPoint(128, 88);
      points[38] = packPoint(175, 88);
      points[39] = packPoint(175, 56);
      points[40] = packPoint(233, 56);
      points[41] = packPoint(233, 228);
      points[42] = packPoint(167, 228);
      points[43] = packPoint(167, 180);
      points[44] = packPoint(128, 180);
    }

    return points;
  }

  /**
   * Sets the pedestrian's bubble kind in slot 15 and its start time in slot 14. updateCabs clears
   * the bubble after 1600 ms and drives slot 16 from its age.
   */
  private static void startBubble(long time, int[] pedestrians, int base, byte kind) {
    pedestrians[(base + 15)] = kind;
    pedestrians[(base + 14)] = ((int)time);
  }

  /**
   * Returns the index of the first pedestrian within 15 pixels of a point 20 pixels ahead of the
   * taxi. The pedestrian must lie between that point and the leg target, and must have left a taxi
   * at least minGap ms ago. Returns -1 when none qualifies.
   */
  private static int findNearbyPassenger(long time, int[] vehicles, int base, int[] pedestrians, int minGap)
  {
    int x = vehicles[(base + 0)] / 1000;
    int y = vehicles[(base + 1)] / 1000;
    switch (vehicles[(base + 10)]) {
    case 0:
      y -= 20;
      break;
    case 1:
      y += 20;
      break;
    case 2:
      x -= 20;
      break;
    case 3:
      x += 20;
      break;
    }
    // dest is the leg target in pixels, used to require pedestrians between the probe and the
    // target.
    int dest = vehicles[(base + 5)] / 1000;
    int j = 0;
    int index = 0;
    while (j < pedestrians.length) {
      // Riding (1) and awaited (3) pedestrians are skipped; a state 2 pedestrian counts only while
      // waiting, that is with slot 3 at 5.
      check: switch (pedestrians[(j + 12)]) {
      case 1:
      case 3:
        break;
      case 2:
        if (pedestrians[(j + 3)] != 5)
          break;
        // falls through
      default:
        // Slot 13 is when the pedestrian last got out of a taxi.
        if (time - pedestrians[(j + 13)] >= minGap) {
          int fromX = pedestrians[(j + 0)] / 1000;
          int fromY = pedestrians[(j + 1)] / 1000;
          switch (vehicles[(base + 10)]) {
          case 0:
            if ((y < fromY) || (dest > fromY)) break check; break;
          case 1:
            if ((y > fromY) || (dest < fromY)) break check; break;
          case 2:
            if ((x < fromX) || (dest > fromX)) break check; break;
          case 3:
            if ((x > fromX) || (dest < fromX)) break check; break;
          }

          // 225 is 15 squared.
          if ((fromX - x) * (fromX - x) + (fromY - y) * (fromY - y) < 225) {
            return index;
          }
        }
        break;
      }
      j += 17;

      // index counts records in step with j, which advances 17 ints at a time.
      index++;
    }

    return -1;
  }

  /**
   * Draws the five HUD parts wherever animateHud has slid them, skipping each part while it is
   * fully off screen. The parts are the bottom-left panel (car count, counter, clock hand and
   * blinking marker), the top-left and top-right counters, the bottom-right readout, and the
   * top-centre bar chart.
   */
  public static void drawHud(GameCanvas game, Graphics g, byte[] bars, byte sampleCount, short[] digits, String label)
  {
    int x = 0; int y = 0;
    // HUD positions are stored times 1000; the bottom-left panel is drawn only while its right
    // edge is past x 0.
    if ((x = game.hudBottomLeftX / 1000) + game.sprites[156].right > 0) {
      y = 204 - game.sprites[156].bottom;
      game.renderer.drawFrame(g, 156, x, y);

      int cx = x + 33;
      int cy = y + 33;
      game.renderer.drawFrame(g, 193, cx - game.sprites[193].right / 2, cy);
      // The number of active cars is drawn in style 3, centred under frame 193.
      String str = "" + game.activeCars.length;
      int textW = game.renderer.measureText(str, (byte)3);
      game.renderer.drawText(g, cx - textW / 2, cy + game.sprites[193].bottom + 1, str, (byte)3);

      game.drawCounter(g, x + 25, y + 21, game.countValue);

      int gx = x + 9;
      int gy = y + 30;
      game.renderer.drawFrame(g, 194, gx - game.sprites[194].right / 2, gy);
      g.setColor(0);
      int lineY = gy + game.sprites[194].bottom / 2;
      // The hand runs lineDx and lineDy pixels from the dial centre; updateCabs sets them from the
      // day's progress. dy is subtracted because screen y grows downward.
      g.drawLine(gx, lineY, gx + game.lineDx, lineY - game.lineDy);

      // The marker shows during the first 500 ms of each second of game time plus the pause
      // offset, and never while menuState is 4.
      if ((game.menuState != 4) && (
        (game.elapsedTime + game.pauseOffset) % 1000L < 500L))
        game.renderer.drawFrame(g, 189, x + 67, y + 38);
    }
    if ((x = game.hudTopLeftX / 1000) + game.sprites[246].right > 0) {
      game.renderer.drawFrame(g, 246, x, 0);
      x += 16;
      String str = "" + game.firstKindCount;
      game.renderer.drawText(g, x, 5, str, (byte)3);
    }
    if ((x = game.hudTopRightX / 1000) < 176) {
      game.renderer.drawFrame(g, 247, x, 0);
      x += 29;
      // The right counter shows the second-kind and third-kind counts together.
      String str = "" + (game.thirdKindCount + game.secondKindCount);
      game.renderer.drawText(g, x, 5, str, (byte)3);
    }

    y = 204 - game.sprites[250].bottom;
    if ((x = game.hudBottomRightX / 1000) < 176) {
      game.renderer.drawFrame(g, 250, x, y);
      x += 7;
      // Without digit frames, label is drawn as text. With them, a leading '-' in label is drawn
      // as text and each digit as a frame, one frame-251 width apart.
      if (digits == null) {
        y += 9;
        game.renderer.drawText(g, x, y, label, (byte)3);
      } else {
        int w = game.sprites[251].right;
        if (label.indexOf('-') == 0) game.renderer.drawText(g, x, y + 9, "-", (byte)3);
        y += 7;
        x += w;
        for (byte i = 0; i < digits.length; i = (byte)(i + 1)) {
          game.renderer.drawFrame(g, digits[i], x, y);
          x += w;
        }
      }
    }
    x = 88 - game.sprites[248].right / 2;

    // The top centre part, centred on x 88, is drawn while its bottom edge is below y 0.
    if ((y = game.hudTopCentreY / 1000) + game.sprites[248].bottom > 0) {
      game.renderer.drawFrame(g, 248, x, y);
      x += 8; y += 12;

      if (sampleCount >= bars.length) {
        System.out.println("found");
      }
      for (byte i = 0; i < bars.length; i = (byte)(i + 1)) {
        if (bars[i] > 0) {
          // A bar is its value's percentage of 7 pixels.
          short h = (short)game.percentOf(7L, bars[i]);
          // Each bar is 3 pixels wide: filled in one colour and edged on its right with a darker
          // line.
          g.setColor(48640);
          g.fillRect(x + i * 3, y - h, 3, h);
          g.setColor(23040);
          g.drawLine(x + (i + 1) * 3 - 1, y - h, x + (i + 1) * 3 - 1, y);
        }
      }
    }
  }

  
  
  int count;

  /**
   * Draws one pedestrian in screen space, with the camera offset subtracted, and adds a mark
   * beside it while a taxi is on its way to it (state 3).
   */
  public static void drawPedestrian(final GameCanvas context,
                                 final BattleTables tables,
                                 final Graphics g, final int pedestrian,
                                 final int[] pedestrians,
                                 final short cam_dx, final short cam_dy) {
    // Each pedestrian record takes 17 ints
    int i = pedestrian * 17;
    // A pedestrian with state 1 in slot 12, riding in a taxi, is not drawn at all.
    if (pedestrians[i + 12] == 1) {
      return;
    }
    int x = pedestrians[i + 0] / 1000;
    int y = pedestrians[i + 1] / 1000;
    // Kind must be 1 to 3 and direction 0 to 3; otherwise frame stays -1 and the sprite lookup
    // throws.
    int frame = -1;
    // Frame by pedestrian kind (11) and direction (10)
    switch (pedestrians[i + 11]) {
      case 1:
        switch (pedestrians[i + 10]) {
          case 0:
            frame = 184;
            break;
          case 1:
            frame = 175;
            break;
          case 2:
            frame = 181;
            break;
          case 3:
            frame = 178;
            break;
          default:
            break;
        }
        break;
      case 2:
        switch (pedestrians[i + 10]) {
          case 0:
            frame = 185;
            break;
          case 1:
            frame = 176;
            break;
          case 2:
            frame = 182;
            break;
          case 3:
            frame = 179;
            break;
          default:
            break;
        }
        break;
      case 3:
        switch (pedestrians[i + 10]) {
          case 0:
            frame = 186;
            break;
          case 1:
            frame = 177;
            break;
          case 2:
            frame = 183;
            break;
          case 3:
            frame = 180;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    Rect sprite = GameCanvas.sprites[frame];
    // Positions are stored scaled by 1000, so dividing by 1000 gives pixels. The visibility test
    // joins its four edge checks with "or", so almost every pedestrian passes it; view width 176 and
    // height 204 are the numbers used here.
    if ((x + sprite.right > cam_dx)
        || (x < cam_dx + 176)
        || (y + sprite.bottom > cam_dy)
        || (y < cam_dy + 204)) {
        // The frame is drawn centred on the pedestrian's position: half the sprite size is taken off
        // each axis.
        tables.drawFrame(g, frame, x - cam_dx - (sprite.right / 2), y - cam_dy
            - (sprite.bottom / 2));
        // markOffsetX and markOffsetY place the mark relative to the pedestrian's position.
        if (pedestrians[i + 12] == 3) {
          tables.drawFrame(g, 159, x - cam_dx - context.markOffsetX, y - cam_dy
              - context.markOffsetY);
        }
    }
  }

  /**
   * Places pedestriansPerWay pedestrians on every sidewalk block. Each starts at a random offset
   * along a segment that is not guarded on both ends, and neighbours alternate walking direction.
   * Pedestrian p of block w gets the record at (w * pedestriansPerWay + p) * 17.
   */
  private static int[] buildPedestrians(final GameCanvas context,
                                      final int[] sidewalks,
                                      final byte pedestriansPerWay) {
    byte ways_count = 0;
    int i = 0;
    // Calculate map way count (82 ints per way)
    for (; i < sidewalks.length; i += 82) {
      ways_count++;
    }
    // Each way holds pedestriansPerWay pedestrians of 17 ints each. ways_count is a byte, so more than
    // 127 ways wraps negative and makes this size invalid.
    int[] result = new int[pedestriansPerWay * 17 * ways_count];
    byte ped;
    byte p1 = -1;
    byte p2;
    for (byte way = 0; way < ways_count; way++, p1 = -1) {
      for (ped = 0; ped < pedestriansPerWay; ped++) {
        i = (short)(way * pedestriansPerWay * 17 + ped * 17);
        // Pedestrian kinds cycle 3, 2, 1, so neighbouring pedestrians on a way get different sprites.
        result[i + 11] = 3 - ped % 3;
        // Pick a segment whose ends are not both flagged
        for (;;) {
          // The first pedestrian of a way picks a random start point. Later ones take the next
          // point, wrapping to 0. p1 resets to -1 for each way.
          if (p1 == -1) {
            p1 = (byte) context.percentOf(sidewalks[way * 82] - 1, context.randomPercent(true));
          } else if (( ++p1 ) >= sidewalks[way * 82]) {
            p1 = 0;
          }
          p2 = (byte) ( p1 + 1 );
          if (p2 >= sidewalks[way * 82]) {
            p2 = 0;
          }
          if ((sidewalks[way * 82 + 1 + p1 * 3 + 2] != 1)
              || (sidewalks[way * 82 + 1 + p2 * 3 + 2] != 1)) {
            break;
          }
        }
        // Odd pedestrians swap the ends with an XOR swap, so they walk the segment in the opposite
        // direction.
        if ((ped & 1) == 1) {
          p1 ^= p2;
          p2 ^= p1;
          p1 ^= p2;
        }
        int p1x = sidewalks[way * 82 + 1 + p1 * 3 + 0];
        int p1y = sidewalks[way * 82 + 1 + p1 * 3 + 1];
        int p2x = sidewalks[way * 82 + 1 + p2 * 3 + 0];
        int p2y = sidewalks[way * 82 + 1 + p2 * 3 + 1];
        int startOffset;
        // The start offset is a random share of the signed segment length, so it lies between the
        // two ends.
        if (p1x == p2x) {
          startOffset = context.percentOf(p2y - p1y, context.randomPercent(true));
        } else if (p1y == p2y) {
          startOffset = context.percentOf(p2x - p1x, context.randomPercent(true));
        } else {
          // Sidewalk segments must be axis-aligned; a diagonal one throws, naming its points and
          // block.
          throw new IllegalStateException("Wrong way points: p1=" + p1
                                          + ", p2=" + p2 + "; way=" + way);
        }
        // Slot 2 is the walking speed in thousandths of a pixel per ms: about 8, so roughly 8
        // pixels a second, varied by 25 percent.
        result[i + 2] = context.varyByPercent(8, 25, 0);
        // Slots 4 and 5 are the from and to point indices, slot 6 the block, and slot 12 state 0,
        // free on the street.
        result[i + 4] = p1;
        result[i + 5] = p2;
        result[i + 12] = 0;
        result[i + 6] = way;
        // waiting is true, so each pedestrian starts in state 5 and first waits for a clear path.
        setSegmentTarget(context.elapsedTime, result,
                         way * pedestriansPerWay + ped, p1x, p1y, p2x, p2y,
                         startOffset , true);
      }
    }
    return result;
  }

  /**
   * Checks every other vehicle within 70 pixels for one that blocks this one, either ahead in the
   * same lane or crossing ahead, and lets setStopBehind pull the leg target back behind the
   * nearest. A newly blocked vehicle saves its job state in slot 13 and enters state 1. Once
   * nothing blocks it, the saved state returns and the leg restarts.
   */
  private static void steerVehicle(final GameCanvas context, final byte vehicle,
                                   final int[] vehicles,
                                   final int[] pedestrians,
                                   final int[] routes) {
    // Each vehicle record takes 19 ints
    int i = 19 * vehicle;
    int dir = vehicles[i + 10];
    int x = vehicles[i + 0] / 1000;
    int y = vehicles[i + 1] / 1000;
    // Start of the current way's points
    int cw = 12 * vehicles[i + 17] + 1;
    // stuck becomes true only if setStopBehind accepted an obstacle on this call.
    boolean stuck = false;
    int nearestSq = 4900;
    int distSq;
    for (byte j = 0; j < context.vehicleCount; j++) {
      if (j != vehicle) {
        int k = j * 19;
        int ox = vehicles[k + 0] / 1000;
        int oy = vehicles[k + 1] / 1000;
        byte other_car_dir = (byte) vehicles[k + 10];
        distSq = (x - ox) * (x - ox) + (y - oy) * (y - oy);
        // Only vehicles within 70 pixels (70 squared is 4900) are checked. They must also be closer
        // than the nearest blocker found so far.
        if ((distSq > 4900) || (distSq > nearestSq)) {
          continue;
        }
        if (dir == vehicles[k + 10]) {
          // Same-direction vehicles count only within 38 pixels (38 squared is 1444). They must also
          // be within 2 pixels in the same lane and ahead in the direction of travel.
          if (distSq > 1444) {
            continue;
          }
          boolean blocks = false;
          switch (dir) {
            case 0:
            case 1:
              // A vehicle counts as in the same lane if it is within 2 pixels sideways.
              if ((x <= ox + 2) && (x >= ox - 2)) {
                if (((dir == 0) && (y > oy))
                          || ((dir == 1) && (y < oy))) {
                  blocks = setStopBehind(vehicle, dir, k, vehicles, routes);
                }
              }
              break;
            case 2:
            case 3:
              if ((y <= oy + 2) && (y >= oy - 2)) {
                if (((dir == 2) && (x > ox))
                           || ((dir == 3) && (x < ox))) {
                  blocks = setStopBehind(vehicle, dir, k, vehicles, routes);
                }
              }
              break;
            default:
              break;
          }
          // nearestSq ends as the squared distance to the nearest blocker that setStopBehind accepted.
          if (blocks && (distSq < nearestSq)) {
              nearestSq = distSq;
              stuck = true;
          }
        } else {
          // Half the vehicle's own side-view sprite width sets how wide a crossing counts as
          // overlapping. Type 0 to 5 must match the frames in drawVehicleSprite.
          int half_car_side = 0;
          switch (vehicles[i + 16]) {
            case 0:
              half_car_side = GameCanvas.sprites[170].right;
              break;
            case 1:
              half_car_side = GameCanvas.sprites[269].right;
              break;
            case 2:
              half_car_side = GameCanvas.sprites[271].right;
              break;
            case 3:
              half_car_side = GameCanvas.sprites[267].right;
              break;
            case 4:
              half_car_side = GameCanvas.sprites[268].right;
              break;
            case 5:
              half_car_side = GameCanvas.sprites[270].right;
              break;
            default:
              break;
          }
          half_car_side /= 2;
          switch (dir) {
            case 0:
              // Crossing for direction 0 only counts a vehicle moving in direction 2 that is
              // further left than this one's x minus its half width, and higher than its y minus
              // that amount. The other three cases mirror this.
              if ((other_car_dir == 2) && (x - half_car_side < ox)
                  && (y - half_car_side > oy)) {
                if (setStopBehind(vehicle, dir, k, vehicles, routes)) {
                  if (distSq < nearestSq) {
                    nearestSq = distSq;
                    stuck = true;
                  }
                }
              }
              break;
            case 1:
              if ((other_car_dir == 3) && (x + half_car_side > ox)
                  && (y + half_car_side < oy)) {
                if (setStopBehind(vehicle, dir, k, vehicles, routes)) {
                  if (distSq < nearestSq) {
                    nearestSq = distSq;
                    stuck = true;
                  }
                }
              }
              break;
            case 2:
              if ((other_car_dir == 1) && (y + half_car_side > oy)
                  && (x - half_car_side > ox)) {
                if (setStopBehind(vehicle, dir, k, vehicles, routes)) {
                  if (distSq < nearestSq) {
                    nearestSq = distSq;
                    stuck = true;
                  }
                }
              }
              break;
            case 3:
              if ((other_car_dir == 0) && (y - half_car_side < oy)
                  && (x + half_car_side < ox)) {
                if (setStopBehind(vehicle, dir, k, vehicles, routes)) {
                  if (distSq < nearestSq) {
                    nearestSq = distSq;
                    stuck = true;
                  }
                }
              }
              break;
            default:
              break;
          }
        }
      }
    }
    // Nothing blocks the vehicle any more: restore its previous state
    if (!stuck && (vehicles[i + 12] == 1)) {
      // The saved job state comes back; the leg target returns to the current waypoint, and
      // startLeg restarts the motion from where the vehicle stands.
      vehicles[i + 12] = vehicles[i + 13];
      switch (dir) {
        case 0:
          // From Down to Up
        case 1:
          // From Up to Down:
          vehicles[i + 5] = (unpackPoint(routes[cw
                                    + vehicles[i + 6]]))[1]
                                   * 1000;
          break;
        case 2:
          // From Right to Left
        case 3:
          // From Left to Right:
          vehicles[i + 5] = (unpackPoint(routes[cw
                                    + vehicles[i + 6]]))[0]
                                   * 1000;
          break;
        default:
          break;
      }
      startLeg(context.elapsedTime, i, vehicles, routes);
    }
    if (stuck && (vehicles[i + 12] != 1)) {
      // The job state in force is saved before entering state 1. A drop-off in progress (7) is
      // saved as 5, so it chooses a drop point again after the blockage.
      vehicles[i + 13] = vehicles[i + 12];
      vehicles[i + 12] = 1;
      switch (vehicles[i + 13]) {
        // From state 6 the passenger being picked up, whose index is in slot 15, is made drawable
        // again and set moving in slot 3. The method then returns without further changes.
        case 6:
          vehicles[i + 13] = 4;
          int man = vehicles[i + 15] * 17;
          pedestrians[man + 12] = 0;
          pedestrians[man + 3] = 1;
          return;
        case 7:
          vehicles[i + 13] = 5;
          break;
        default:
          break;
      }
    }
  }

  /**
   * This sets a stop target 18 pixels (18000 scaled) behind the obstacle, but never past the
   * vehicle's current position. It returns false when that point would lie beyond the waypoint, so
   * the obstacle does not block.
   */
  private static boolean setStopBehind(final int vehicle, final int my_dir,
                                 final int obstacle, final int[] vehicles,
                                 final int[] routes) {
    int stopPos = -1;
    int i = 19 * vehicle;
    // Current target waypoint
    int[] waypoint = unpackPoint(routes[12 * vehicles[i + 17] + 1
                                    + vehicles[i + 6]]);
    switch (my_dir) {
      case 0:
        // Direction 0 moves towards smaller y, so the stop lies 18 pixels below the obstacle. It
        // must stay short of the waypoint and is clamped to the vehicle's own y. Example: vehicle
        // y 100000 and obstacle 90000 give 108000, clamped to 100000, so the vehicle stops at
        // once.
        stopPos = vehicles[obstacle + 1] + 18000;
        if (stopPos <= waypoint[1] * 1000) {
          stopPos = -1;
        } else {
          if (stopPos > vehicles[i + 1]) {
            stopPos = vehicles[i + 1];
          }
        }
        break;
      case 1:
        stopPos = vehicles[obstacle + 1] - 18000;
        if (stopPos >= waypoint[1] * 1000) {
          stopPos = -1;
        } else {
          if (stopPos < vehicles[i + 1]) {
            stopPos = vehicles[i + 1];
          }
        }
        break;
      case 2:
        stopPos = vehicles[obstacle + 0] + 18000;
        if (stopPos <= waypoint[0] * 1000) {
          stopPos = -1;
        } else {
          if (stopPos > vehicles[i + 0]) {
            stopPos = vehicles[i + 0];
          }
        }
        break;
      case 3:
        stopPos = vehicles[obstacle + 0] - 18000;
        if (stopPos >= waypoint[0] * 1000) {
          stopPos = -1;
        } else {
          if (stopPos < vehicles[i + 0]) {
            stopPos = vehicles[i + 0];
          }
        }
        break;
      default:
        break;
    }
    if (stopPos != -1) {
      // A stop point becomes the new leg target in slot 5, so stepSegment brakes towards it.
      vehicles[i + 5] = stopPos;
      return true;
    }
    return false;
  }

  /**
   * Draws a vehicle centred on its position, with the frame picked by direction and body type,
   * plus the badge frame from slot 18 above it when one is set. Direction must be 0 to 3 and type
   * 0 to 5, or frame stays -1 and the sprite lookup throws.
   */
  public static void drawVehicleSprite(final GameCanvas context,
                                       final BattleTables tables,
                                       final Graphics g, final byte vehicle,
                                       final int[] vehicles,
                                       final short cam_dx, final short cam_dy) {
    Rect sprite = null;
    int frame = -1;
    int type = vehicles[vehicle * 19 + 16];
    // Frame by direction (10) and vehicle type (16)
    switch (vehicles[vehicle * 19 + 10]) {
      case 0:
        switch (type) {
          case 0:
            frame = 171;
            break;
          case 1:
            frame = 278;
            break;
          case 2:
            frame = 276;
            break;
          case 3:
            frame = 272;
            break;
          case 4:
            frame = 274;
            break;
          case 5:
            frame = 280;
            break;
          default:
            break;
        }
        break;
      case 1:
        switch (type) {
          case 0:
            frame = 172;
            break;
          case 1:
            frame = 277;
            break;
          case 2:
            frame = 279;
            break;
          case 3:
            frame = 275;
            break;
          case 4:
            frame = 273;
            break;
          case 5:
            frame = 281;
            break;
          default:
            break;
        }
        break;
      case 2:
        switch (type) {
          case 0:
            frame = 170;
            break;
          case 1:
            frame = 269;
            break;
          case 2:
            frame = 271;
            break;
          case 3:
            frame = 267;
            break;
          case 4:
            frame = 268;
            break;
          case 5:
            frame = 270;
            break;
          default:
            break;
        }
        break;
      case 3:
        switch (type) {
          case 0:
            frame = 169;
            break;
          case 1:
            frame = 263;
            break;
          case 2:
            frame = 265;
            break;
          case 3:
            frame = 266;
            break;
          case 4:
            frame = 262;
            break;
          case 5:
            frame = 264;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }
    sprite = GameCanvas.sprites[frame];
    // Positions are scaled by 1000; the sprite's top-left is the centre minus half its size.
    short x = (short)(vehicles[vehicle * 19
                                  + 0] / 1000 - sprite.right / 2);
    short y = (short)(vehicles[vehicle * 19
                                  + 1] / 1000 - sprite.bottom / 2);
    // The same four-way visibility test as in drawPedestrian decides whether to draw.
    if ((x + sprite.right > cam_dx) || (x < cam_dx + 176)
        || (y + sprite.bottom > cam_dy) || (y < cam_dy + 204)) {
      tables.drawFrame(g, frame, x - cam_dx, y - cam_dy);
      if (vehicles[vehicle * 19 + 18] != -1) {
        // The badge is drawn badgeOffsetY pixels higher than the car.
        tables.drawFrame(g, vehicles[vehicle * 19
                      + 18], x - cam_dx, y - cam_dy - context.badgeOffsetY);
      }
    }
  }

  /**
   * Puts a vehicle on the segment from point new_waypoint of its route to the next point, wrapping
   * to 0. It sets direction, target, start position and leg timing, and stores the next index as
   * the current waypoint. With randomStart the start moves a random share along the segment.
   */
  private static void advanceWaypoint(final GameCanvas context, final byte vehicle,
                                      final int new_waypoint,
                                      final int[] vehicles,
                                      final int[] routes,
                                      final boolean randomStart) {
    short i = (short)(19 * vehicle);
    short cw = (short)(12 * vehicles[i + 17]);
    int[] p1 = unpackPoint(routes[cw + 1 + new_waypoint]);
    int next_waypoint = new_waypoint + 1;
    if (next_waypoint >= routes[cw]) {
      next_waypoint = 0;
    }
    int[] p2 = unpackPoint(routes[cw + 1 + next_waypoint]);
    // Store new waypoint
    vehicles[i + 6] = next_waypoint;
    boolean turn = false;
    boolean move_back = false;
    // Equal y means a horizontal segment; anything else is taken as vertical, so routes must be
    // axis-aligned.
    if (p1[1] == p2[1]) {
      // Horizontal
      vehicles[i + 5] = p2[0] * 1000;
      if (randomStart) {
        // Start at a random point of the segment
        p1[0] += context.percentOf(p2[0] - p1[0], context.randomPercent(true));
      }
      // Direction 3 moves towards larger x and 2 towards smaller. turn is set when the sign of
      // slot 11 disagrees with the new direction.
      if (p1[0] < p2[0]) {
        vehicles[i + 10] = 3;
        if (vehicles[i + 11] < 0) {
          turn = true;
        }
      } else {
        vehicles[i + 10] = 2;
        if (vehicles[i + 11] > 0) {
          turn = true;
        }
        move_back = true;
      }
    } else {
      // Vertical
      vehicles[i + 5] = p2[1] * 1000;
      if (randomStart) {
        // Start at a random point of the segment
        p1[1] += context.percentOf(p2[1] - p1[1], context.randomPercent(true));
      }
      if (p1[1] < p2[1]) {
        vehicles[i + 10] = 1;
        if (vehicles[i + 11] < 0) {
          turn = true;
        }
      } else {
        vehicles[i + 10] = 0;
        if (vehicles[i + 11] > 0) {
          turn = true;
        }
        move_back = true;
      }
    }
    // Slot 11 is clamped to -6..6 before the sign flip. Example: 8 on a turn becomes 6, then -6.
    if ((vehicles[i + 11] < 0) && (vehicles[i + 11] < -6)) {
      vehicles[i + 11] = -6;
    } else if ((vehicles[i + 11] > 0) && (vehicles[i + 11] > 6)) {
      vehicles[i + 11] = 6;
    }
    if (turn) {
      vehicles[i + 11] = -vehicles[i + 11];
    }
    vehicles[i + 2] = vehicles[i + 11];
    vehicles[i + 7] = (int) context.elapsedTime;
    // Slot 3 is -24 when moving towards smaller coordinates and 24 otherwise; stepSegment passes
    // it to stepMotion.
    vehicles[i + 3] = move_back ? -24 : 24;
    vehicles[i + 0] = p1[0] * 1000;
    vehicles[i + 1] = p1[1] * 1000;
    // The leg anchor is the start point, and motion state 0 restarts stepping.
    vehicles[i + 8] = vehicles[i + 0];
    vehicles[i + 9] = vehicles[i + 1];
    vehicles[i + 4] = 0;
  }

	

	
	/**
	Builds the wall point table of the given track: three groups (0, 1, 2) of x, y points,
	each with a 0/1 flag. Returns null for an unknown track id.
	*/
	private static int[] buildTrack(byte id) {
		int[] points = null;
		switch (id) {
		case 0:
			// 246 ints hold three 82-int sidewalk blocks; each addSegmentPoint call appends one
			// point to block 0, 1 or 2.
			points = new int[246];
	        //начало 164 244
			addSegmentPoint(points, (byte) 0, 164, 244, (byte) 0);
			addSegmentPoint(points, (byte) 0, 211, 244, (byte) 1);
			addSegmentPoint(points, (byte) 0, 211, 229, (byte) 1);
			addSegmentPoint(points, (byte) 0, 252, 229, (byte) 0);
			addSegmentPoint(points, (byte) 0, 252, 204, (byte) 1);
			addSegmentPoint(points, (byte) 0, 268, 204, (byte) 1);
			addSegmentPoint(points, (byte) 0, 268, 117, (byte) 0);
			addSegmentPoint(points, (byte) 0, 212, 117, (byte) 0);
			addSegmentPoint(points, (byte) 0, 212, 81, (byte) 1);
			addSegmentPoint(points, (byte) 0, 197, 81, (byte) 1);
			addSegmentPoint(points, (byte) 0, 197, 61, (byte) 0);
			addSegmentPoint(points, (byte) 0, 134, 61, (byte) 0);
			addSegmentPoint(points, (byte) 0, 134, 93, (byte) 0);
			addSegmentPoint(points, (byte) 0, 197, 93, (byte) 0);
			addSegmentPoint(points, (byte) 0, 197, 187, (byte) 0);
			addSegmentPoint(points, (byte) 0, 132, 187, (byte) 0);
			addSegmentPoint(points, (byte) 0, 132, 147, (byte) 1);
			addSegmentPoint(points, (byte) 0, 117, 147, (byte) 1);
			addSegmentPoint(points, (byte) 0, 117, 164, (byte) 0);
			addSegmentPoint(points, (byte) 0, 98, 164, (byte) 1);
			addSegmentPoint(points, (byte) 0, 98, 180, (byte) 1);
			addSegmentPoint(points, (byte) 0, 117, 180, (byte) 0);
			addSegmentPoint(points, (byte) 0, 117, 228, (byte) 0);
			addSegmentPoint(points, (byte) 0, 123, 228, (byte) 1);
			addSegmentPoint(points, (byte) 0, 123, 244, (byte) 1);
			addSegmentPoint(points, (byte) 1, 96, 245, (byte) 0);
			addSegmentPoint(points, (byte) 1, 30, 245, (byte) 0);
			addSegmentPoint(points, (byte) 1, 30, 202, (byte) 1);
			addSegmentPoint(points, (byte) 1, 44, 202, (byte) 1);
			addSegmentPoint(points, (byte) 1, 44, 227, (byte) 0);
			addSegmentPoint(points, (byte) 1, 69, 227, (byte) 0);
			addSegmentPoint(points, (byte) 1, 69, 166, (byte) 0);
			addSegmentPoint(points, (byte) 1, 85, 166, (byte) 0);
			addSegmentPoint(points, (byte) 1, 85, 125, (byte) 0);
			addSegmentPoint(points, (byte) 1, 44, 125, (byte) 0);
			addSegmentPoint(points, (byte) 1, 44, 154, (byte) 1);
			addSegmentPoint(points, (byte) 1, 28, 154, (byte) 1);
			// The outline runs out to x 4 and back along the same line, so the loop includes a
			// spur walked both ways.
			addSegmentPoint(points, (byte) 1, 4, 154, (byte) 0);
			addSegmentPoint(points, (byte) 1, 28, 154, (byte) 0);
			addSegmentPoint(points, (byte) 1, 28, 83, (byte) 1);
			addSegmentPoint(points, (byte) 1, 44, 83, (byte) 1);
			addSegmentPoint(points, (byte) 1, 44, 108, (byte) 0);
			addSegmentPoint(points, (byte) 1, 115, 108, (byte) 0);
			addSegmentPoint(points, (byte) 1, 115, 81, (byte) 1);
			addSegmentPoint(points, (byte) 1, 131, 81, (byte) 1);
			addSegmentPoint(points, (byte) 1, 131, 189, (byte) 0);
			addSegmentPoint(points, (byte) 1, 147, 189, (byte) 1);
			addSegmentPoint(points, (byte) 1, 147, 204, (byte) 1);
			addSegmentPoint(points, (byte) 1, 147, 229, (byte) 0);
			addSegmentPoint(points, (byte) 1, 124, 229, (byte) 1);
			addSegmentPoint(points, (byte) 1, 124, 245, (byte) 1);
	        //top
			addSegmentPoint(points, (byte) 2, 123, 5, (byte) 0);
			addSegmentPoint(points, (byte) 2, 171, 5, (byte) 0);
			addSegmentPoint(points, (byte) 2, 171, 44, (byte) 0);
			addSegmentPoint(points, (byte) 2, 211, 44, (byte) 0);
			addSegmentPoint(points, (byte) 2, 211, 81, (byte) 1);
			addSegmentPoint(points, (byte) 2, 195, 81, (byte) 1);
			addSegmentPoint(points, (byte) 2, 195, 141, (byte) 0);
			addSegmentPoint(points, (byte) 2, 132, 141, (byte) 0);
			addSegmentPoint(points, (byte) 2, 132, 82, (byte) 1);
			addSegmentPoint(points, (byte) 2, 117, 82, (byte) 1);
			addSegmentPoint(points, (byte) 2, 117, 60, (byte) 0);
			addSegmentPoint(points, (byte) 2, 90, 60, (byte) 1);
			addSegmentPoint(points, (byte) 2, 90, 44, (byte) 1);
			addSegmentPoint(points, (byte) 2, 156, 44, (byte) 0);
			addSegmentPoint(points, (byte) 2, 156, 20, (byte) 0);
			addSegmentPoint(points, (byte) 2, 124, 20, (byte) 0);
			addSegmentPoint(points, (byte) 2, 124, 44, (byte) 0);
			addSegmentPoint(points, (byte) 2, 69, 44, (byte) 0);
			addSegmentPoint(points, (byte) 2, 69, 21, (byte) 0);
			addSegmentPoint(points, (byte) 2, 106, 21, (byte) 1);
			addSegmentPoint(points, (byte) 2, 106, 5, (byte) 1);
			break;
		case 1:
			// Track 1 uses the same three-block layout: block 0 with 24 points, block 1 with 24
			// and block 2 with 23.
			points = new int[246];
	        addSegmentPoint(points, (byte) 0, 85, 36, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 148, 36, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 148, 4, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 148, 36, (byte) 1);
	        addSegmentPoint(points, (byte) 0, 148, 52, (byte) 1);
	        addSegmentPoint(points, (byte) 0, 125, 52, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 125, 132, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 180, 132, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 180, 213, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 124, 213, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 124, 171, (byte) 1);
	        addSegmentPoint(points, (byte) 0, 108, 171, (byte) 1);

	        addSegmentPoint(points, (byte) 0, 108, 212, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 36, 212, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 36, 180, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 108, 180, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 108, 141, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 67, 141, (byte) 1);
	        addSegmentPoint(points, (byte) 0, 67, 125, (byte) 1);

	        addSegmentPoint(points, (byte) 0, 67, 103, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 67, 125, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 36, 125, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 36, 52, (byte) 0);
	        addSegmentPoint(points, (byte) 0, 67, 52, (byte) 1);
	        addSegmentPoint(points, (byte) 0, 67, 36, (byte) 1);

	        //RIGHT
			addSegmentPoint(points, (byte) 1, 170, 37, (byte) 0);
			addSegmentPoint(points, (byte) 1, 277, 37, (byte) 0);
			addSegmentPoint(points, (byte) 1, 277, 179, (byte) 1);
			addSegmentPoint(points, (byte) 1, 260, 179, (byte) 1);
			addSegmentPoint(points, (byte) 1, 260, 212, (byte) 0);
			addSegmentPoint(points, (byte) 1, 196, 212, (byte) 0);
			addSegmentPoint(points, (byte) 1, 196, 180, (byte) 0);
			addSegmentPoint(points, (byte) 1, 260, 180, (byte) 0);
			addSegmentPoint(points, (byte) 1, 260, 140, (byte) 0);
			addSegmentPoint(points, (byte) 1, 227, 140, (byte) 1);
			addSegmentPoint(points, (byte) 1, 227, 124, (byte) 1);
			addSegmentPoint(points, (byte) 1, 261, 124, (byte) 0);
			addSegmentPoint(points, (byte) 1, 261, 53, (byte) 0);
			addSegmentPoint(points, (byte) 1, 226, 53, (byte) 0);
			addSegmentPoint(points, (byte) 1, 226, 108, (byte) 0);
			addSegmentPoint(points, (byte) 1, 226, 52, (byte) 0);
			addSegmentPoint(points, (byte) 1, 197, 52, (byte) 0);
			addSegmentPoint(points, (byte) 1, 197, 90, (byte) 1);
			addSegmentPoint(points, (byte) 1, 181, 90, (byte) 1);
			addSegmentPoint(points, (byte) 1, 168, 90, (byte) 0);
			addSegmentPoint(points, (byte) 1, 181, 90, (byte) 0);
			addSegmentPoint(points, (byte) 1, 181, 52, (byte) 0);
			addSegmentPoint(points, (byte) 1, 147, 52, (byte) 1);
			addSegmentPoint(points, (byte) 1, 147, 37, (byte) 1);

			//inner wall
			addSegmentPoint(points, (byte) 2, 84, 36, (byte) 0);
			addSegmentPoint(points, (byte) 2, 67, 36, (byte) 1);
			addSegmentPoint(points, (byte) 2, 67, 52, (byte) 1);
			addSegmentPoint(points, (byte) 2, 107, 52, (byte) 0);
			addSegmentPoint(points, (byte) 2, 107, 124, (byte) 0);
			addSegmentPoint(points, (byte) 2, 67, 124, (byte) 1);
			addSegmentPoint(points, (byte) 2, 67, 141, (byte) 1);
			addSegmentPoint(points, (byte) 2, 36, 141, (byte) 0);
			addSegmentPoint(points, (byte) 2, 36, 211, (byte) 0);
			addSegmentPoint(points, (byte) 2, 107, 211, (byte) 0);
			addSegmentPoint(points, (byte) 2, 107, 170, (byte) 1);
			addSegmentPoint(points, (byte) 2, 125, 170, (byte) 1);

			addSegmentPoint(points, (byte) 2, 125, 53, (byte) 0);
			addSegmentPoint(points, (byte) 2, 180, 53, (byte) 0);
			addSegmentPoint(points, (byte) 2, 180, 170, (byte) 1);
			addSegmentPoint(points, (byte) 2, 196, 170, (byte) 1);
			addSegmentPoint(points, (byte) 2, 196, 141, (byte) 0);
			addSegmentPoint(points, (byte) 2, 226, 141, (byte) 1);
			addSegmentPoint(points, (byte) 2, 226, 125, (byte) 1);
			addSegmentPoint(points, (byte) 2, 197, 125, (byte) 0);
			addSegmentPoint(points, (byte) 2, 197, 53, (byte) 0);
			addSegmentPoint(points, (byte) 2, 226, 53, (byte) 1);
			addSegmentPoint(points, (byte) 2, 226, 36, (byte) 1);
	        break;
		case 2:
			points = new int[246];
			//starting
			addSegmentPoint(points, (byte) 0, 51, 20, (byte) 0);
			addSegmentPoint(points, (byte) 0, 34, 20, (byte) 1);
			addSegmentPoint(points, (byte) 0, 34, 36, (byte) 1);
			addSegmentPoint(points, (byte) 0, 13, 36, (byte) 0);
			addSegmentPoint(points, (byte) 0, 13, 109, (byte) 0);
			addSegmentPoint(points, (byte) 0, 34, 109, (byte) 1);
			addSegmentPoint(points, (byte) 0, 34, 125, (byte) 1);
			addSegmentPoint(points, (byte) 0, 4, 125, (byte) 0);
			addSegmentPoint(points, (byte) 0, 4, 236, (byte) 0);
			addSegmentPoint(points, (byte) 0, 51, 236, (byte) 0);
			addSegmentPoint(points, (byte) 0, 51, 180, (byte) 0);
			addSegmentPoint(points, (byte) 0, 17, 180, (byte) 0);
			addSegmentPoint(points, (byte) 0, 51, 180, (byte) 0);
			addSegmentPoint(points, (byte) 0, 51, 146, (byte) 1);
			addSegmentPoint(points, (byte) 0, 69, 146, (byte) 1);
			addSegmentPoint(points, (byte) 0, 69, 109, (byte) 0);
			addSegmentPoint(points, (byte) 0, 98, 109, (byte) 0);
			addSegmentPoint(points, (byte) 0, 98, 164, (byte) 0);
			addSegmentPoint(points, (byte) 0, 98, 109, (byte) 0);
			addSegmentPoint(points, (byte) 0, 106, 109, (byte) 1);
			addSegmentPoint(points, (byte) 0, 106, 92, (byte) 1);
			addSegmentPoint(points, (byte) 0, 69, 92, (byte) 0);
			addSegmentPoint(points, (byte) 0, 69, 37, (byte) 0);
			addSegmentPoint(points, (byte) 0, 115, 36, (byte) 1);
			addSegmentPoint(points, (byte) 0, 115, 20, (byte) 1);

			//right
			addSegmentPoint(points, (byte) 1, 130, 19, (byte) 0);
			addSegmentPoint(points, (byte) 1, 245, 19, (byte) 0);
			addSegmentPoint(points, (byte) 1, 245, 66, (byte) 1);
			addSegmentPoint(points, (byte) 1, 229, 66, (byte) 1);
			addSegmentPoint(points, (byte) 1, 229, 37, (byte) 0);
			addSegmentPoint(points, (byte) 1, 173, 37, (byte) 0);
			addSegmentPoint(points, (byte) 1, 173, 138, (byte) 0);
			addSegmentPoint(points, (byte) 1, 246, 138, (byte) 1);
			addSegmentPoint(points, (byte) 1, 261, 138, (byte) 1);
			addSegmentPoint(points, (byte) 1, 261, 243, (byte) 0);
			addSegmentPoint(points, (byte) 1, 261, 211, (byte) 1);
			addSegmentPoint(points, (byte) 1, 244, 211, (byte) 1);
			addSegmentPoint(points, (byte) 1, 244, 237, (byte) 0);
			addSegmentPoint(points, (byte) 1, 172, 237, (byte) 0);
			addSegmentPoint(points, (byte) 1, 172, 181, (byte) 0);
			addSegmentPoint(points, (byte) 1, 211, 181, (byte) 1);
			addSegmentPoint(points, (byte) 1, 211, 165, (byte) 1);
			addSegmentPoint(points, (byte) 1, 172, 165, (byte) 0);
			addSegmentPoint(points, (byte) 1, 172, 139, (byte) 1);
			addSegmentPoint(points, (byte) 1, 157, 139, (byte) 1);
			addSegmentPoint(points, (byte) 1, 157, 109, (byte) 0);
			addSegmentPoint(points, (byte) 1, 106, 109, (byte) 1);
			addSegmentPoint(points, (byte) 1, 106, 93, (byte) 1);
			addSegmentPoint(points, (byte) 1, 157, 93, (byte) 0);
			addSegmentPoint(points, (byte) 1, 157, 37, (byte) 0);
			addSegmentPoint(points, (byte) 1, 114, 37, (byte) 1);
			addSegmentPoint(points, (byte) 1, 114, 19, (byte) 1);

	        //bottom
			addSegmentPoint(points, (byte) 2, 157, 236, (byte) 0);
			addSegmentPoint(points, (byte) 2, 68, 236, (byte) 0);
			addSegmentPoint(points, (byte) 2, 68, 181, (byte) 0);
			addSegmentPoint(points, (byte) 2, 98, 181, (byte) 1);
			addSegmentPoint(points, (byte) 2, 98, 164, (byte) 1);
			addSegmentPoint(points, (byte) 2, 69, 164, (byte) 0);
			addSegmentPoint(points, (byte) 2, 99, 164, (byte) 1);
			addSegmentPoint(points, (byte) 2, 99, 182, (byte) 1);
			addSegmentPoint(points, (byte) 2, 156, 182, (byte) 0);
			addSegmentPoint(points, (byte) 2, 156, 210, (byte) 1);
			addSegmentPoint(points, (byte) 2, 172, 210, (byte) 1);
			addSegmentPoint(points, (byte) 2, 172, 181, (byte) 0);
			addSegmentPoint(points, (byte) 2, 244, 181, (byte) 0);
			addSegmentPoint(points, (byte) 2, 244, 211, (byte) 1);
			addSegmentPoint(points, (byte) 2, 261, 211, (byte) 1);
			addSegmentPoint(points, (byte) 2, 261, 177, (byte) 0);
			addSegmentPoint(points, (byte) 2, 261, 139, (byte) 1);
			addSegmentPoint(points, (byte) 2, 245, 139, (byte) 1);
			addSegmentPoint(points, (byte) 2, 245, 165, (byte) 0);
			addSegmentPoint(points, (byte) 2, 172, 165, (byte) 0);
			addSegmentPoint(points, (byte) 2, 172, 137, (byte) 1);
			addSegmentPoint(points, (byte) 2, 157, 137, (byte) 1);
			addSegmentPoint(points, (byte) 2, 157, 165, (byte) 0);
			addSegmentPoint(points, (byte) 2, 98, 165, (byte) 1);
			addSegmentPoint(points, (byte) 2, 98, 180, (byte) 1);
			addSegmentPoint(points, (byte) 2, 157, 180, (byte) 0);
			break;
		case 3:
			points = new int[246];
			addSegmentPoint(points, (byte) 0, 178, 236, (byte) 0);
			addSegmentPoint(points, (byte) 0, 235, 236, (byte) 1);
			addSegmentPoint(points, (byte) 0, 235, 221, (byte) 1);
			addSegmentPoint(points, (byte) 0, 260, 221, (byte) 0);
			addSegmentPoint(points, (byte) 0, 260, 187, (byte) 1);
			addSegmentPoint(points, (byte) 0, 276, 187, (byte) 1);
			addSegmentPoint(points, (byte) 0, 276, 54, (byte) 0);
			addSegmentPoint(points, (byte) 0, 235, 54, (byte) 1);
			addSegmentPoint(points, (byte) 0, 235, 69, (byte) 1);
			addSegmentPoint(points, (byte) 0, 260, 69, (byte) 0);
			addSegmentPoint(points, (byte) 0, 260, 92, (byte) 0);
			addSegmentPoint(points, (byte) 0, 236, 92, (byte) 0);
			addSegmentPoint(points, (byte) 0, 236, 133, (byte) 1);
			addSegmentPoint(points, (byte) 0, 236, 150, (byte) 1);
			addSegmentPoint(points, (byte) 0, 213, 150, (byte) 0);
			addSegmentPoint(points, (byte) 0, 213, 195, (byte) 1);
			addSegmentPoint(points, (byte) 0, 197, 195, (byte) 1);
			addSegmentPoint(points, (byte) 0, 197, 173, (byte) 0);
			addSegmentPoint(points, (byte) 0, 121, 173, (byte) 0);
			addSegmentPoint(points, (byte) 0, 121, 189, (byte) 0);
			addSegmentPoint(points, (byte) 0, 108, 189, (byte) 0);
			addSegmentPoint(points, (byte) 0, 108, 219, (byte) 0);
			addSegmentPoint(points, (byte) 0, 147, 219, (byte) 1);
			addSegmentPoint(points, (byte) 0, 147, 236, (byte) 1);
	        //inner wall
			addSegmentPoint(points, (byte) 1, 138, 93, (byte) 0);
			addSegmentPoint(points, (byte) 1, 196, 93, (byte) 0);
			addSegmentPoint(points, (byte) 1, 196, 116, (byte) 1);
			addSegmentPoint(points, (byte) 1, 213, 116, (byte) 1);
			addSegmentPoint(points, (byte) 1, 213, 69, (byte) 0);
			addSegmentPoint(points, (byte) 1, 234, 69, (byte) 1);
			addSegmentPoint(points, (byte) 1, 234, 53, (byte) 1);
			addSegmentPoint(points, (byte) 1, 213, 53, (byte) 0);
			addSegmentPoint(points, (byte) 1, 213, 12, (byte) 0);
			addSegmentPoint(points, (byte) 1, 147, 12, (byte) 1);
			addSegmentPoint(points, (byte) 1, 147, 28, (byte) 1);
			addSegmentPoint(points, (byte) 1, 147, 49, (byte) 0);
			addSegmentPoint(points, (byte) 1, 147, 28, (byte) 0);
			addSegmentPoint(points, (byte) 1, 109, 28, (byte) 0);
			addSegmentPoint(points, (byte) 1, 109, 51, (byte) 1);
			addSegmentPoint(points, (byte) 1, 93, 51, (byte) 1);
			addSegmentPoint(points, (byte) 1, 93, 220, (byte) 0);
			addSegmentPoint(points, (byte) 1, 59, 220, (byte) 1);
			addSegmentPoint(points, (byte) 1, 59, 236, (byte) 1);
			addSegmentPoint(points, (byte) 1, 107, 236, (byte) 0);
			addSegmentPoint(points, (byte) 1, 147, 236, (byte) 1);
			addSegmentPoint(points, (byte) 1, 147, 222, (byte) 1);
			addSegmentPoint(points, (byte) 1, 108, 222, (byte) 0);
			addSegmentPoint(points, (byte) 1, 108, 173, (byte) 0);
			addSegmentPoint(points, (byte) 1, 147, 173, (byte) 1);
			addSegmentPoint(points, (byte) 1, 147, 157, (byte) 1);
			addSegmentPoint(points, (byte) 1, 138, 157, (byte) 0);
	        //top left
			addSegmentPoint(points, (byte) 2, 43, 13, (byte) 0);
			addSegmentPoint(points, (byte) 2, 21, 13, (byte) 0);
			addSegmentPoint(points, (byte) 2, 21, 178, (byte) 1);
			addSegmentPoint(points, (byte) 2, 37, 178, (byte) 1);
			addSegmentPoint(points, (byte) 2, 37, 74, (byte) 0);
			addSegmentPoint(points, (byte) 2, 60, 74, (byte) 0);
			addSegmentPoint(points, (byte) 2, 60, 92, (byte) 0);
			addSegmentPoint(points, (byte) 2, 92, 92, (byte) 0);
			addSegmentPoint(points, (byte) 2, 92, 29, (byte) 0);
			addSegmentPoint(points, (byte) 2, 58, 29, (byte) 1);
			addSegmentPoint(points, (byte) 2, 58, 13, (byte) 1);
			break;
		case 4:
			points = new int[246];
	        //top wall
			addSegmentPoint(points, (byte) 0, 76, 14, (byte) 0);
			addSegmentPoint(points, (byte) 0, 98, 14, (byte) 0);
			addSegmentPoint(points, (byte) 0, 98, 29, (byte) 0);
			addSegmentPoint(points, (byte) 0, 98, 14, (byte) 0);
			addSegmentPoint(points, (byte) 0, 228, 14, (byte) 0);
			addSegmentPoint(points, (byte) 0, 228, 26, (byte) 1);
			addSegmentPoint(points, (byte) 0, 245, 26, (byte) 1);
			addSegmentPoint(points, (byte) 0, 245, 45, (byte) 0);
			addSegmentPoint(points, (byte) 0, 259, 45, (byte) 1);
			addSegmentPoint(points, (byte) 0, 259, 60, (byte) 1);
			addSegmentPoint(points, (byte) 0, 244, 60, (byte) 0);
			addSegmentPoint(points, (byte) 0, 244, 99, (byte) 1);
			addSegmentPoint(points, (byte) 0, 229, 99, (byte) 1);
			addSegmentPoint(points, (byte) 0, 229, 124, (byte) 0);
			addSegmentPoint(points, (byte) 0, 202, 124, (byte) 0);
			addSegmentPoint(points, (byte) 0, 202, 91, (byte) 0);
			addSegmentPoint(points, (byte) 0, 202, 124, (byte) 0);
			addSegmentPoint(points, (byte) 0, 131, 124, (byte) 0);
			addSegmentPoint(points, (byte) 0, 131, 94, (byte) 0);
			addSegmentPoint(points, (byte) 0, 180, 94, (byte) 0);
			addSegmentPoint(points, (byte) 0, 180, 63, (byte) 0);
			addSegmentPoint(points, (byte) 0, 203, 63, (byte) 1);
			addSegmentPoint(points, (byte) 0, 203, 44, (byte) 1);
			addSegmentPoint(points, (byte) 0, 165, 44, (byte) 0);
			addSegmentPoint(points, (byte) 0, 165, 77, (byte) 0);
			addSegmentPoint(points, (byte) 0, 76, 77, (byte) 0);

			addSegmentPoint(points, (byte) 1, 60, 29, (byte) 0);
			addSegmentPoint(points, (byte) 1, 41, 29, (byte) 0);
			addSegmentPoint(points, (byte) 1, 41, 43, (byte) 0);
			addSegmentPoint(points, (byte) 1, 41, 29, (byte) 0);
			addSegmentPoint(points, (byte) 1, 21, 29, (byte) 0);
			addSegmentPoint(points, (byte) 1, 21, 123, (byte) 0);
			addSegmentPoint(points, (byte) 1, 67, 123, (byte) 1);
			addSegmentPoint(points, (byte) 1, 67, 140, (byte) 1);
			addSegmentPoint(points, (byte) 1, 45, 140, (byte) 0);
			addSegmentPoint(points, (byte) 1, 45, 185, (byte) 0);
			addSegmentPoint(points, (byte) 1, 32, 185, (byte) 0);
			addSegmentPoint(points, (byte) 1, 45, 185, (byte) 0);
			addSegmentPoint(points, (byte) 1, 45, 219, (byte) 1);
			addSegmentPoint(points, (byte) 1, 45, 235, (byte) 1);
			addSegmentPoint(points, (byte) 1, 93, 235, (byte) 0);
			addSegmentPoint(points, (byte) 1, 93, 203, (byte) 1);
			addSegmentPoint(points, (byte) 1, 77, 203, (byte) 1);
			addSegmentPoint(points, (byte) 1, 77, 172, (byte) 0);
			addSegmentPoint(points, (byte) 1, 116, 172, (byte) 0);
			addSegmentPoint(points, (byte) 1, 116, 140, (byte) 0);
			addSegmentPoint(points, (byte) 1, 66, 140, (byte) 1);
			addSegmentPoint(points, (byte) 1, 66, 124, (byte) 1);
			addSegmentPoint(points, (byte) 1, 117, 124, (byte) 0);
			addSegmentPoint(points, (byte) 1, 117, 94, (byte) 0);
			addSegmentPoint(points, (byte) 1, 60, 94, (byte) 0);

			addSegmentPoint(points, (byte) 2, 93, 189, (byte) 0);
			addSegmentPoint(points, (byte) 2, 122, 189, (byte) 0);
			addSegmentPoint(points, (byte) 2, 122, 197, (byte) 0);
			addSegmentPoint(points, (byte) 2, 122, 189, (byte) 0);
			addSegmentPoint(points, (byte) 2, 156, 189, (byte) 0);
			addSegmentPoint(points, (byte) 2, 156, 237, (byte) 0);
			addSegmentPoint(points, (byte) 2, 203, 237, (byte) 1);
			addSegmentPoint(points, (byte) 2, 203, 222, (byte) 1);
			addSegmentPoint(points, (byte) 2, 228, 222, (byte) 0);
			addSegmentPoint(points, (byte) 2, 228, 178, (byte) 0);
			addSegmentPoint(points, (byte) 2, 208, 178, (byte) 0);
			addSegmentPoint(points, (byte) 2, 228, 178, (byte) 1);
			addSegmentPoint(points, (byte) 2, 244, 178, (byte) 1);
			addSegmentPoint(points, (byte) 2, 244, 134, (byte) 0);
			addSegmentPoint(points, (byte) 2, 244, 98, (byte) 1);
			addSegmentPoint(points, (byte) 2, 229, 98, (byte) 1);
			addSegmentPoint(points, (byte) 2, 229, 125, (byte) 0);
			addSegmentPoint(points, (byte) 2, 187, 125, (byte) 1);
			addSegmentPoint(points, (byte) 2, 187, 140, (byte) 1);
			addSegmentPoint(points, (byte) 2, 132, 140, (byte) 0);
			addSegmentPoint(points, (byte) 2, 132, 154, (byte) 1);
			addSegmentPoint(points, (byte) 2, 117, 154, (byte) 1);
			addSegmentPoint(points, (byte) 2, 117, 172, (byte) 0);
			addSegmentPoint(points, (byte) 2, 77, 172, (byte) 0);
			addSegmentPoint(points, (byte) 2, 77, 201, (byte) 1);
			addSegmentPoint(points, (byte) 2, 93, 201, (byte) 1);
			break;
		// An unknown id returns null, and loadMap stores that as trackInfo.
		default:
			break;
		}
		return points;
	}
	

    
    /** Advances the game state machine by one tick for the current screen. */
    public static void updateState(GameCanvas canvas) {
        // While the options overlay is up and menuState has reached 4 (closed), the pick is
        // applied and the overlay data dropped. Nothing else in this method runs on that tick.
        if (canvas.optionsShown && canvas.menuState == 4) {
            // Slot 7 of optionsConfig holds the picked index, and a negative value means nothing
            // was picked. The entry is compared by reference against textMainMenu, so it only
            // matches when the menu was built from that exact String object.
            if (canvas.optionsConfig[7] >= 0 && canvas.optionsItems[canvas.optionsConfig[7]] == canvas.textMainMenu) {
                canvas.showScreen((short)24);
            }
            canvas.optionsShown = false;
            canvas.optionsConfig = null;
            canvas.optionsItems = null;
            canvas.optionsWidths = null;
        } 
        else {
            // Sub-state 111 is the tutorial's block message; once it is dismissed, the next action
            // depends on the tutorial step. The last step records at least mission 1 as reached,
            // saves options and returns to screen 24.
            if (canvas.subState == 111 && canvas.eventType == 2 && canvas.inputState == 4) {
                switch (canvas.tutorialStep) {
                    case 0:
                        canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                        break;
                    case 1:
                        canvas.dispatchAction((byte)1, (byte)-1, (byte)-1);
                        break;
                    case 2:
                        canvas.dispatchAction((byte)2, (byte)1, (byte)-1);
                        break;
                    case 3:
                    case 4:
                        canvas.dispatchAction((byte)3, (byte)-1, (byte)-1);
                        break;
                    case 5:
                        canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                        break;
                    case 6:
                        canvas.dispatchAction((byte)0, (byte)-1, (byte)-1);
                        break;
                    case 7:
                        canvas.dispatchAction((byte)13, (byte)3, (byte)-1);
                        break;
                    case 8:
                        canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                        break;
                    case 9:
                        if (canvas.maxReached < 1) {
                            canvas.maxReached = 1;
                        }
                        canvas.saveOptions();
                        canvas.showScreen((short)24);
                }
            }
            // pendingMode 3 and 4 pan the camera one way or the other on every tick.
            switch (canvas.pendingMode) {
                case 3:
                    canvas.panCamera(true);
                    break;
                case 4:
                    canvas.panCamera(false);
            }
            switch (canvas.screenId) {
                case 1:
                    // Screen 1 loads resources on the first tick after the switch and moves to
                    // screen 24 after 2500 ms.
                    if (canvas.screenChanged) {
                        canvas.loadResources();
                        canvas.screenChanged = false;
                    }
                    if (System.currentTimeMillis() - canvas.splashStart > 2500) {
                        canvas.switchScreen((short)24, (short)1);
                    }
                    break;
                case 3:
                    // Screen 3 keeps moving the camera until it is ready, and marks the frame
                    // dirty at the end of every tick.
                    if (!canvas.cameraReady) {
                        canvas.updateCamera();
                    }
                    canvas.drawnFlag = false;
                    // A closed dialog (event type 2) re-selects menu 0 for sub-states 2, 6 and 7
                    // and menu 2 for sub-state 22, and stops waiting for input.
                    if (canvas.eventType == 2) {
                        switch (canvas.subState) {
                            case 2:
                            case 6:
                            case 7:
                                canvas.changeMenu((byte)0, 0);
                                canvas.waitingInput = false;
                                break;
                            case 12:
                            case 24:
                                canvas.drawnFlag = false;
                                break;
                            case 22:
                                canvas.changeMenu((byte)2, 0);
                                canvas.waitingInput = false;
                        }
                    }
                    switch (canvas.subState) {
                        case 1:
                            if (canvas.pendingMode == 5) {
                                canvas.drawnFlag = false;
                            }
                            break;
                        case 2: {
                            int[] menuConfig = canvas.getMenuConfig((byte)1);
                            // Slot 16 is a menu's state; any value other than 2 clears
                            // pendingRefresh.
                            if (menuConfig[16] != 2) {
                                canvas.pendingRefresh = false;
                            }
                            switch (canvas.eventParam) {
                                case 3:
                                    // Byte 2 of the car record is its route, a row in routeTable,
                                    // which is laid out in strides of 12 ints. Route 3, for
                                    // example, starts at index 36 and its first point is at index
                                    // 37.
                                    byte route = canvas.getCarEntry(canvas.activeCars[canvas.selectedIndex])[2];
                                    canvas.centerCameraOn(unpackPoint(canvas.routeTable[route * 12 + 1]), true);
                                    // Two counts are cleared and the icons placed again here, the
                                    // route's and the selected slot's; they may be the same, in
                                    // which case it is done twice.
                                    canvas.carsOnRoute[route] = 0;
                                    canvas.placeCarIcons(canvas.carsOnRoute, route, canvas.carIconPositions, canvas.routeTable);
                                    canvas.carsOnRoute[canvas.selectedSlot] = 0;
                                    canvas.placeCarIcons(canvas.carsOnRoute, canvas.selectedSlot, canvas.carIconPositions, canvas.routeTable);
                                    canvas.dispatchAction((byte)-1, (byte)-1, (byte)4);
                                    break;
                                case 4:
                                    if (canvas.eventType == 2 && canvas.settingsPanelState == 4) {
                                        canvas.menuConfigs.removeElementAt(1);
                                        canvas.menuContents.removeElementAt(1);
                                        canvas.menuWidths.removeElementAt(1);
                                        canvas.dispatchAction((byte)1, (byte)-1, (byte)-1);
                                    }
                                    break;
                                case 5:
                                    if (canvas.eventType == 2 && canvas.inputState == 4) {
                                        canvas.dispatchAction((byte)1, (byte)-1, (byte)-1);
                                    }
                                    break;
                                case 14:
                                    if (canvas.eventType == 2 && canvas.settingsPanelState == 4) {
                                        canvas.dispatchAction((byte)24, (byte)1, (byte)-1);
                                    }
                            }
                            break;
                        }
                        case 3:
                            // selectedIndex can be -1 or past the list when no car is highlighted,
                            // and then no highlight is drawn.
                            if (canvas.selectedIndex < canvas.carsByIndex.size() && canvas.selectedIndex >= 0) {
                                canvas.highlightCar(canvas.carIconPositions[canvas.activeCars[canvas.selectedIndex]], GameCanvas.sprites[223]);
                            }
                            canvas.dispatchAction((byte)1, (byte)-1, (byte)-1);
                            break;
                        case 4:
                            if (canvas.eventType == 2 && canvas.inputState == 4) {
                                if (canvas.choice == 0) {
                                    canvas.dispatchAction((byte)5, (byte)-1, (byte)-1);
                                } else {
                                    canvas.dispatchAction((byte)1, (byte)-1, (byte)-1);
                                }
                            }
                            break;
                        case 5:
                            canvas.showScreen((short)40);
                            canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                            break;
                        case 6:
                            switch (canvas.eventParam) {
                                case 4:
                                    switch (canvas.settingsPanelState) {
                                        case 2:
                                            canvas.dispatchAction((byte)-1, (byte)2, (byte)-1);
                                            canvas.drawnFlag = false;
                                            break;
                                        case 4:
                                            canvas.dispatchAction((byte)-1, (byte)1, (byte)5);
                                            canvas.showDialog(canvas.textSell, (byte)2, true);
                                    }
                                    break;
                                case 5:
                                    switch (canvas.eventType) {
                                        case 2:
                                            if (canvas.inputState == 4) {
                                                if (canvas.choice == 1) {
                                                    canvas.dispatchAction((byte)2, (byte)1, (byte)-1);
                                                } else {
                                                    if (canvas.accountingKind == 8) {
                                                        // With accounting kind 8, the sold car's account is
                                                        // cleared before the car is sold.
                                                        canvas.accounts[canvas.activeCars[canvas.selectedIndex]] = 0;
                                                    }
                                                    canvas.selectedIndex = canvas.sellCar((byte)0, canvas.selectedIndex, canvas.carsOnRoute, canvas.routeSlots, canvas.routeCosts);
                                                    // sellCar returns the car's row in the car list,
                                                    // where row 0 is the header icon; the decrement
                                                    // turns it back into a list index.
                                                    --canvas.selectedIndex;
                                                    canvas.dispatchAction((byte)3, (byte)-1, (byte)-1);
                                                }
                                            } else if (canvas.inputState == 2) {
                                                canvas.drawnFlag = false;
                                            }
                                    }
                            }
                            break;
                        case 7:
                            if (canvas.eventType == 2) {
                                canvas.changeMenu((byte)0, 0);
                                // A finished buy panel (state 4) buys when buyChoice is 0. Either
                                // way, menus 2 and 1 are removed, the higher index first so the
                                // lower one stays valid.
                                if (canvas.buyPanelState == 4) {
                                    if (canvas.buyChoice == 0) {
                                        int[] menuConfig = canvas.getMenuConfig((byte)1);
                                        Object[] items = canvas.getMenuContent((byte)1);
                                        int carType = -1;
                                        // Slot 7 of the menu state is the picked item. The label
                                        // is matched by reference against each modelLabel string, so
                                        // a copy of the text with equal content would leave
                                        // carType at -1.
                                        String label = (String)items[menuConfig[7]];
                                        if (label == canvas.modelLabel0) {
                                            carType = 0;
                                        } else if (label == canvas.modelLabel1) {
                                            carType = 1;
                                        } else if (label == canvas.modelLabel2) {
                                            carType = 2;
                                        } else if (label == canvas.modelLabel3) {
                                            carType = 3;
                                        } else if (label == canvas.modelLabel4) {
                                            carType = 4;
                                        } else if (label == canvas.modelLabel5) {
                                            carType = 5;
                                        }
                                        // modelStats uses a stride of 8 with the price at offset 7;
                                        // model 2, for example, has its price at index 23. If
                                        // carType stays -1 this reads index -1 and throws.
                                        if (canvas.funds < canvas.modelStats[carType * 8 + 7]) {
                                            // Too little money shows message sub-state 12 with
                                            // parameter 11, which leads back to sub-state 7 once
                                            // it is closed.
                                            canvas.dispatchAction((byte)12, (byte)1, (byte)11);
                                            break;
                                        }
                                        canvas.selectedIndex = canvas.insertCar((byte)0, canvas.selectedIndex, carType, canvas.modelStats, canvas.carsOnRoute, 0, canvas.carIconPositions, canvas.routeTable, canvas.routeSlots, canvas.routeCosts, true);
                                        // This has the same offset as the decrement after
                                        // sellCar.
                                        --canvas.selectedIndex;
                                    }
                                    canvas.menuConfigs.removeElementAt(2);
                                    canvas.menuContents.removeElementAt(2);
                                    canvas.menuWidths.removeElementAt(2);
                                    canvas.menuConfigs.removeElementAt(1);
                                    canvas.menuContents.removeElementAt(1);
                                    canvas.menuWidths.removeElementAt(1);
                                    canvas.dispatchAction((byte)3, (byte)-1, (byte)-1);
                                }
                            }
                            break;
                        case 12:
                            if (canvas.eventType == 2 && canvas.inputState == 4 && canvas.eventParam == 11) {
                                canvas.dispatchAction((byte)7, (byte)1, (byte)6);
                            }
                            break;
                        case 22:
                            // Sub-state 22 steps the camera to the next point of the selected
                            // car's route every 700 ms, once the camera has settled.
                            if (canvas.settingsPanelState == 4 && canvas.cameraReady && canvas.elapsedTime - canvas.previewStepTime > 700) {
                                byte route = canvas.getCarEntry(canvas.activeCars[canvas.selectedIndex])[2];
                                canvas.previewPoint++;
                                // Offset 0 of the route row holds its point count, and the packed
                                // points follow from offset 1. The preview point wraps to 0 when
                                // it reaches that count.
                                if (canvas.previewPoint >= canvas.routeTable[12 * route + 0]) {
                                    canvas.previewPoint = 0;
                                }
                                canvas.centerCameraOn(unpackPoint(canvas.routeTable[12 * route + 1 + canvas.previewPoint]), true);
                                canvas.previewStepTime = (int)canvas.elapsedTime;
                            }
                            break;
                        case 24:
                            if (canvas.eventType == 2 && canvas.inputState == 4) {
                                canvas.dispatchAction((byte)2, (byte)1, (byte)4);
                            }
                    }
                    canvas.dirty = true;
                    break;
                case 4:
                    // Screen 4 is the day itself; a quit request takes effect before anything
                    // else.
                    if (canvas.quitRequested) {
                        canvas.quitToMainMenu();
                        return;
                    }
                    // A working day lasts 120000 ms, measured from dayStart. The timeout fires only
                    // once because the timedOut flag latches.
                    if (canvas.elapsedTime - canvas.dayStart > 120000 && !canvas.timedOut) {
                        canvas.timedOut = true;
                        if (canvas.inputState == 4) {
                            canvas.showDialog(canvas.textTimeout, (byte)2, true);
                        }
                    }
                    if (!canvas.cameraReady) {
                        canvas.updateCamera();
                    }
                    if (!canvas.hudSlideDone) {
                        animateHud(canvas);
                    }
                    if (!canvas.timedOut) {
                        updateCabs(canvas, canvas.ratingValue, canvas.idleDelay, canvas.spawnKind4Chance, canvas.spawnKind2Chance);
                        // Every 2000 ms of the day one more pay step goes to setProgress, up to
                        // payTable.length, with a randomised share of the rating capped at 100.
                        if (canvas.elapsedTime - canvas.dayStart - canvas.paySteps * 2000 > 2000 && canvas.paySteps < canvas.payTable.length) {
                            int percent;
                            if ((percent = canvas.varyByPercent(canvas.ratingValue, 25, 0)) > 100) {
                                percent = 100;
                            }
                            canvas.setProgress(++canvas.paySteps, (short)percent);
                        }
                        // Tip samples use a 17142 ms grid, and the count is capped by the length
                        // of tipSamples. Seven of these steps come to about 120000 ms, the length
                        // of the day.
                        if (canvas.elapsedTime - canvas.dayStart - canvas.tipCount * 17142 > 17142 && canvas.tipCount < canvas.tipSamples.length) {
                            int percent;
                            if ((percent = canvas.varyByPercent(canvas.ratingValue, 25, 0)) > 100) {
                                percent = 100;
                            }
                            canvas.tipSamples[canvas.tipCount] = (byte)percent;
                            ++canvas.tipCount;
                        }
                        // Every 5000 ms the shown income catches up, through syncClock, to the
                        // share of the day that has elapsed.
                        if (canvas.elapsedTime - canvas.lastSampleTime > 5000) {
                            canvas.incomeShown = syncClock(canvas, canvas.dayIncome, canvas.incomeShown);
                            // Once less than 5000 ms of the day are left, the displayed number is
                            // fixed to the day's net, its income plus fareCut.
                            if (120000 - (canvas.elapsedTime - canvas.dayStart) < 5000) {
                                canvas.dayNet = (short)(canvas.dayIncome + canvas.fareCut);
                                canvas.scoreText = GameCanvas.formatNumber(canvas.dayNet, 4, true);
                            }
                            canvas.lastSampleTime = (int)canvas.elapsedTime;
                        }
                    }
                    if (canvas.flashing) {
                        // After syncClock changes the score, each digit frame advances every tick
                        // for 300 ms; flashCount * 25 moves the limit on by 25 ms per tick.
                        if (canvas.elapsedTime - canvas.flashStart - canvas.flashCount * 25 < 300) {
                            byte slot = 0;
                            while (slot < canvas.digitFrames.length) {
                                canvas.digitFrames[slot] += 1;
                                // Each digit frame cycles through 4 steps above its base frame and then
                                // wraps back to the base.
                                if (canvas.digitFrames[slot] - canvas.digitBaseFrames[slot] >= 4) {
                                    canvas.digitFrames[slot] = canvas.digitBaseFrames[slot];
                                }
                                // A frame that reaches 260 or more is pulled back to 251.
                                if (canvas.digitFrames[slot] >= 260) {
                                    canvas.digitFrames[slot] = 251;
                                }
                                ++slot;
                            }
                            ++canvas.flashCount;
                        } else {
                            canvas.flashing = false;
                        }
                    }
                    canvas.dirty = true;
                    canvas.redrawPending = false;
                    break;
                case 5:
                    // Screen 5 is the transition between screens: transitionFrom and transitionTo
                    // name the source and the target. The target is prepared on the first tick,
                    // while screenChanged is set, and started on the next.
                    switch (canvas.transitionFrom) {
                        case 88:
                            // Leaving the report screen 88 saves the game first.
                            canvas.saveGame(canvas.missionIndex, !canvas.goalMet, canvas.transitionFrom, canvas.accounts);
                    }
                    switch (canvas.transitionTo) {
                        case 3:
                            // The view of cars on their routes loads the district without the day
                            // setup, builds the car row and starts with nothing selected.
                            if (canvas.screenChanged) {
                                canvas.fareLevel = 0;
                                loadMap(canvas, canvas.currentDistrict, false, false, false, canvas.fareLevel + canvas.panelLeft, canvas.panelWidth - canvas.panelLeft - canvas.fareLevel, 176, true);
                                buildCarListMenu(canvas, canvas.activeCars);
                                canvas.selectedIndex = -1;
                                canvas.pendingMode = 5;
                            } else {
                                canvas.setViewOffset(new int[] { 0, 0 }, false);
                                canvas.requestRedraw();
                                canvas.dispatchAction((byte)1, (byte)-1, (byte)-1);
                            }
                            break;
                        case 4:
                            // setupDay first derives the day's rates from the stored results for
                            // this district and day; loadMap then builds the day view with the HUD
                            // off screen.
                            if (canvas.screenChanged) {
                                setupDay(canvas, canvas.dayResults, canvas.currentDistrict, canvas.dayIndex, (byte)(canvas.carsByIndex.size() - 1));
                                loadMap(canvas, canvas.currentDistrict, false, true, true, 0, 204, 176, true);
                            } else {
                                // On the second tick a finished mission (state 2) is scored and
                                // recorded, and the total is recorded after the last mission. Then
                                // 15 pedestrians per sidewalk block and the vehicles are built,
                                // and the HUD slides in.
                                if (canvas.missionIndex > 0) {
                                    if (canvas.transitionFrom == 9) {
                                        canvas.saveGame(canvas.missionIndex, !canvas.goalMet, (short)4, canvas.accounts);
                                    }
                                    if (canvas.missionState == 2) {
                                        canvas.resultsTotal += canvas.missionResult = canvas.computeMissionResult(canvas.dayIndex, canvas.funds, canvas.fareTable, canvas.fareWeights, canvas.fareOffsets);
                                        canvas.updateRecord(canvas.missionIndex, canvas.missionResult, canvas.routeStops, canvas.missionRecords, canvas.missionList);
                                        if (canvas.missionIndex == canvas.missionList.size() - 1) {
                                            canvas.updateRecord(-1, canvas.resultsTotal, canvas.routeStops, canvas.missionRecords, canvas.missionList);
                                        }
                                    }
                                }
                                canvas.pedestrians = buildPedestrians(canvas, canvas.trackInfo, (byte)15);
                                canvas.vehicles = buildVehicles(canvas, canvas.routeTable, canvas.activeCars);
                                startAnimation(canvas, true);
                                // All timers of the day are anchored to the same instant so that the
                                // interval checks in case 4 start from zero.
                                int now = (int)canvas.elapsedTime;
                                canvas.dayStart = now;
                                canvas.lastSampleTime = now;
                                canvas.phaseAnchor = now;
                                canvas.phaseStart = now;
                                canvas.flashStart = canvas.phaseStart;
                                canvas.requestRedraw();
                            }
                            break;
                        case 24:
                            // Reaching the main menu from the splash screen runs the one-time
                            // setup in initGameState.
                            if (canvas.transitionFrom == 1 && canvas.screenChanged) {
                                initGameState(canvas);
                            }
                            if (!canvas.screenChanged) {
                                canvas.requestRedraw();
                            }
                            break;
                        case 40:
                            // Screen 40 loads its menu, sound, city image and funds display on the
                            // first tick. On the next, sub-state 0 becomes 112, which chooses
                            // where to go from the mission state.
                            if (canvas.screenChanged) {
                                buildOfficeMenu(canvas);
                                canvas.playEffect((short)40, (byte)9);
                                canvas.fareLevel = canvas.cityOffset;
                                canvas.loadCityImage("/sity.png", canvas.cityImageX, canvas.fareLevel + canvas.cityOffsetBase);
                                canvas.setFunds(canvas.funds);
                                canvas.selectedDistrict = canvas.currentDistrict;
                            } else {
                                canvas.requestRedraw();
                                if (canvas.subState == 0) {
                                    canvas.dispatchAction((byte)112, (byte)-1, (byte)-1);
                                } else {
                                    canvas.dispatchAction(canvas.subState, canvas.eventType, canvas.eventParam);
                                }
                                canvas.isHidden = false;
                            }
                            break;
                        case 77:
                            // Screen 77 waits one tick, then loads from the store chosen by
                            // eventParam and returns early, leaving screenChanged as it is.
                            if (canvas.screenChanged) {
                                break;
                            }
                            switch (canvas.eventParam) {
                                case 56:
                                    canvas.loadGame(false, canvas.transitionFrom);
                                    return;
                                case 58:
                                    canvas.loadGame(true, canvas.transitionFrom);
                            }
                            return;
                    }
                    // Clearing screenChanged after the first tick is what sends the next tick into
                    // the second branches above.
                    canvas.screenChanged = false;
                    break;
                case 6:
                    // Screen 6 forwards at once to screen 5.
                    canvas.showScreen((short)5);
                    break;
                case 9:
                    // The result is applied before missionState is recomputed, and lastResultDay
                    // keeps the day that this result was applied to.
                    applyDayResults(canvas, canvas.dayIndex, canvas.accountingKind, canvas.accounts);
                    canvas.missionState = canvas.computeMissionState(canvas.fareOffsets, canvas.fareWeights, canvas.funds, canvas.dayIndex, canvas.accountingKind, canvas.accountingTarget, canvas.accounts);
                    canvas.lastResultDay = canvas.dayIndex;
                    canvas.showScreen((short)4);
                    break;
                case 24:
                    // Screen 24 is the main menu, and it is redrawn on every tick.
                    canvas.dirty = true;
                    switch (canvas.subState) {
                        case 0:
                            // awaitingPick holds the pick until a confirmation sub-state or
                            // handleMenuAction clears it. The picked item is then compared by
                            // reference with each label field.
                            if (!canvas.awaitingPick && canvas.infoPanelState == 4) {
                                int[] menuConfig = canvas.getMenuConfig((byte)0);
                                Object picked = canvas.getMenuContent((byte)0)[menuConfig[7]];
                                if (picked == canvas.startGameLabel) {
                                    canvas.startGame(true, canvas.screenId);
                                } else if (picked == canvas.newGameLabel) {
                                    canvas.startGame(false, canvas.screenId);
                                } else if (picked == canvas.exitLabel) {
                                    canvas.shutdown();
                                } else if (picked == canvas.loadCampaignLabel) {
                                    // The values 56 and 58 are read back by screen 77 to choose
                                    // between the campaign store and the mission store.
                                    canvas.eventParam = 56;
                                    canvas.switchScreen((short)77, canvas.screenId);
                                } else if (picked == canvas.continueLabel) {
                                    canvas.eventParam = 58;
                                    canvas.switchScreen((short)77, canvas.screenId);
                                }
                            }
                            break;
                        case 18:
                            if (canvas.eventType == 2 && canvas.infoPanelState == 4) {
                                canvas.dispatchAction((byte)0, (byte)0, (byte)0);
                            }
                            break;
                        case 20:
                        case 21:
                            if (canvas.eventType == 2 && canvas.inputState == 4) {
                                // Choice 0 in the confirmation clears awaitingPick so sub-state 0
                                // acts on the pick; either choice returns to sub-state 0.
                                if (canvas.choice == 0) {
                                    canvas.awaitingPick = false;
                                }
                                canvas.subState = 0;
                            }
                            break;
                        case 23:
                            if ((canvas.eventType == 2) && (canvas.inputState == 4)) canvas.dispatchAction((byte)0, (byte)0, (byte)0);
                            break;
                        case 27:
                            if (canvas.eventType == 2 && canvas.infoPanelState == 4) {
                                canvas.dispatchAction((byte)0, (byte)0, (byte)0);
                            }
                    }
                    break;
                case 40:
                    if (canvas.eventType == 2) {
                        canvas.waitingInput = false;
                    }
                    switch (canvas.subState) {
                        case 8: {
                            // Sub-state 8 slides the office menu. While its state (slot 16) is 3,
                            // its y eases towards motionTarget through stepMotion.
                            int[] menuConfig = canvas.getMenuConfig((byte)0);
                            switch (menuConfig[16]) {
                                case 3:
                                    if (canvas.slideState == 4) {
                                        switch (canvas.eventType) {
                                            case 1:
                                                // The motion inputs are packed into fixed slots: 0
                                                // is the menu value times 1000, and 6 is slideState.
                                                // stepMotion may change slideState.
                                                menuConfig[16] = 2;
                                                break;
                                            case 2:
                                                canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                                        }
                                    }
                                    canvas.motionValues[4] = canvas.savedA;
                                    canvas.motionValues[5] = canvas.savedB;
                                    canvas.motionValues[3] = canvas.savedC;
                                    canvas.motionValues[2] = canvas.savedD;
                                    canvas.motionValues[6] = canvas.slideState;
                                    canvas.motionValues[0] = menuConfig[4] * 1000;
                                    canvas.motionValues[1] = canvas.savedE;
                                    canvas.stepMotion(canvas.motionValues, canvas.motionTarget, canvas.motionLimit, 0, 0, true, true);
                                    canvas.slideState = (byte)canvas.motionValues[6];
                                    // A slideState of 4 snaps to the target and leaves the saved
                                    // values as they are; any other mode keeps the new values and
                                    // saves them. A menu value of 3, for example, is passed in as
                                    // 3000.
                                    if (canvas.slideState == 4) {
                                        menuConfig[4] = canvas.motionTarget / 1000;
                                    } else {
                                        menuConfig[4] = canvas.motionValues[0] / 1000;
                                        canvas.savedA = canvas.motionValues[4];
                                        canvas.savedB = canvas.motionValues[5];
                                        canvas.savedC = canvas.motionValues[3];
                                        canvas.savedD = canvas.motionValues[2];
                                        canvas.savedE = canvas.motionValues[1];
                                    }
                            }
                            break;
                        }
                        case 10:
                            switch (canvas.eventType) {
                                case 2:
                                    if (canvas.inputState == 4) {
                                        if (canvas.choice == 1) {
                                            canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                                        } else {
                                            canvas.selectDistrict(canvas.selectedDistrict);
                                            canvas.showScreen((short)3);
                                        }
                                    }
                            }
                            break;
                        case 11:
                            switch (canvas.eventType) {
                                case 2:
                                    if (canvas.inputState == 4) {
                                        // Choice 0 buys the selected district if funds reach its
                                        // price; otherwise the office menu returns.
                                        if (canvas.choice == 0) {
                                            // districtTable uses a stride of 4 with the price at
                                            // offset 3; district 2, for example, has its price at
                                            // index 11.
                                            int price = canvas.districtTable[4 * canvas.selectedDistrict + 3];
                                            // A price above the funds shows the insufficient-funds
                                            // dialog and message sub-state 12.
                                            if (canvas.funds < price) {
                                                canvas.showDialog(canvas.textInsufficient, (byte)1, true);
                                                canvas.dispatchAction((byte)12, (byte)1, (byte)-1);
                                            } else {
                                                canvas.districtOwned[canvas.selectedDistrict] = true;
                                                // The district is marked as owned before the money is
                                                // lowered, and both happen only after the balance
                                                // check has passed.
                                                canvas.setFunds(canvas.funds - price);
                                                canvas.selectDistrict(canvas.selectedDistrict);
                                                canvas.showScreen((short)3);
                                            }
                                        } else {
                                            canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                                        }
                                    }
                            }
                            break;
                        case 12:
                            switch (canvas.eventType) {
                                case 2:
                                    if (canvas.inputState == 4) {
                                        canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                                    }
                            }
                            break;
                        case 15:
                            if (canvas.eventType == 2 && canvas.infoPanelState == 4) {
                                canvas.dispatchAction((byte)16, (byte)1, (byte)-1);
                            }
                            break;
                        case 16:
                            if (canvas.eventType == 2 && canvas.infoPanelState == 4) {
                                if (canvas.eventParam == 10) {
                                    canvas.dispatchAction((byte)8, (byte)1, (byte)-1);
                                    canvas.eventParam = 0;
                                } else {
                                    canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                                }
                            }
                            break;
                        case 17:
                            if (canvas.eventType == 2 && canvas.infoPanelState == 4) {
                                // After a day report, a finished mission (state 2) goes to
                                // sub-state 18; otherwise a player who is not bankrupt goes to 16
                                // and a bankrupt one returns to the main menu.
                                if (canvas.missionState == 2) {
                                    canvas.dispatchAction((byte)18, (byte)1, (byte)-1);
                                } else if (canvas.bankrupt == 0) {
                                    canvas.dispatchAction((byte)16, (byte)1, (byte)-1);
                                } else {
                                    canvas.showScreen((short)24);
                                }
                            }
                            break;
                        case 18:
                            if (canvas.eventType == 2 && canvas.infoPanelState == 4) {
                                // A met goal moves on to the next mission, raising maxReached, or
                                // to sub-state 25 after the last mission.
                                if (canvas.goalMet) {
                                    if (canvas.missionIndex + 1 == canvas.missionList.size()) {
                                        canvas.dispatchAction((byte)25, (byte)1, (byte)-1);
                                    } else {
                                        ++canvas.missionIndex;
                                        if (canvas.missionIndex >= canvas.maxReached) {
                                            canvas.maxReached = canvas.missionIndex;
                                        }
                                        canvas.dispatchAction((byte)16, (byte)1, (byte)-1);
                                    }
                                } else {
                                    canvas.showScreen((short)24);
                                }
                            }
                            break;
                        case 25:
                            if (canvas.eventType == 2 && canvas.inputState == 4) {
                                canvas.showScreen((short)24);
                            }
                            break;
                        case 26:
                            if (canvas.eventType == 2 && canvas.inputState == 4) {
                                if (canvas.choice == 0) {
                                    canvas.setMissionFromList(canvas.missionIndex, canvas.missionList, true, canvas.missionRecords);
                                    canvas.setCarouselDistrict((byte)0, false, 25);
                                    canvas.dispatchAction((byte)16, (byte)1, (byte)-1);
                                } else {
                                    canvas.dispatchAction((byte)8, (byte)1, (byte)-1);
                                }
                            }
                            break;
                        case 112:
                            // Sub-state 112, reached when screen 40 opens, picks sub-state 9 while
                            // missionState is 1, and 17 otherwise.
                            if (canvas.missionState == 1) {
                                canvas.dispatchAction((byte)9, (byte)-1, (byte)-1);
                            } else {
                                canvas.dispatchAction((byte)17, (byte)1, (byte)-1);
                            }
                    }
                    canvas.dirty = true;
                    break;
                case 77:
                    canvas.dirty = true;
                    break;
                case 88:
                    canvas.dirty = true;
                    switch (canvas.subState) {
                        case 13:
                            // On the report, the mode is 3 only while all three report menus are
                            // in state 2. An event type that does not match the mode re-dispatches
                            // sub-state 13 with it.
                            int mode = 3;
                            int[] firstState = canvas.getMenuConfig((byte)0);
                            if (firstState[16] != 2) {
                                mode = 4;
                            }
                            int[] secondState;
                            if ((secondState = canvas.getMenuConfig((byte)1))[16] != 2) {
                                mode = 4;
                            }
                            int[] thirdState;
                            if ((thirdState = canvas.getMenuConfig((byte)2))[16] != 2) {
                                mode = 4;
                            }
                            if (canvas.eventType == 3 && mode == 4 || canvas.eventType == 4 && mode == 3) {
                                canvas.dispatchAction((byte)13, (byte)mode, (byte)-1);
                            }
                    }
            }
            // With inputState 4 and a pending command, quitRequested is set; screen 4 acts on it
            // on its next tick through quitToMainMenu.
            if (canvas.inputState == 4 && canvas.pendingCommand != -1) {
                canvas.quitRequested = true;
            }
        }
    }



    /**
     * Stacks the report's three horizontal menus (districts, days, cars), each one a row below the last.
     * clearMenuVectors runs first, so the ids are 0, 1 and 2.
     */
    private static void buildReportMenus(GameCanvas game, int topOffset, int extraOffset) {
        Object[] districtLabels;
        String[] carLabels;
        clearMenuVectors(game);

        // categoryY is the top of the next row; each row adds its height plus 1.
        int categoryY = topOffset + extraOffset + game.margin + 1;
        {
            districtLabels = new String[6];
            int[] districtMenu = new int[33];
            short[] districtWidths = new short[districtLabels.length];
            // Slot 8 = 4 selects the horizontal row layout, 9 = 1 centres text, 12 is the font
            // style and 11 the gap, here 22 percent of the font's height.
            districtMenu[8] = 4;
            districtMenu[9] = 1;
            districtMenu[29] = 1;
            districtLabels[0] = game.districtListTitle;
            for (byte b2 = 1; b2 < districtLabels.length; b2++) {
                // Assumes districtNames has keys 0 through 4 for the five district rows after the title.
                districtLabels[b2] = game.districtNames.get(new Byte((byte) (b2 - 1)));
            }
            districtMenu[4] = categoryY;
            // Sets both the first-visible and selected indexes to the current district's entry, so
            // the row opens scrolled to it.
            districtMenu[7] = (short) (game.currentDistrict + 1);
            districtMenu[6] = districtMenu[7];
            districtMenu[12] = 1;
            districtMenu[11] = game.percentOf(GameCanvas.fontHeights[districtMenu[12]], 22);
            districtMenu[32] = 1;
            layoutMenu(game, districtMenu, districtLabels, districtWidths, null, null, true);

            categoryY = categoryY + (districtMenu[1] + 1);
        }

        {
            // The array holds one title plus one entry per day played. The trailing +1 gives an
            // extra entry, numbered dayIndex + 1.
            int stringCount = 1 + game.dayIndex + 1;
            String[] dayLabels = new String[stringCount];
            int[] dayMenu = new int[33];
            short[] dayWidths = new short[dayLabels.length];

            dayMenu[8] = 4;
            dayMenu[9] = 1;
            dayMenu[29] = 1;
            dayLabels[0] = game.dayListTitle;
            for (byte b2 = 1; b2 < dayLabels.length; b2++) {
                // Day labels are dayPrefix followed by the day number, from 1 to dayIndex + 1.
                dayLabels[b2] = "" + game.dayPrefix + b2;
            }

            dayMenu[4] = categoryY;
            dayMenu[7] = (short) (game.dayIndex + 1);
            dayMenu[6] = dayMenu[7];
            dayMenu[12] = 1;
            dayMenu[11] = game.percentOf(GameCanvas.fontHeights[dayMenu[12]], 22);
            dayMenu[32] = 1;
            layoutMenu(game, dayMenu, dayLabels, dayWidths, null, null, true);

            categoryY = categoryY + (dayMenu[1] + 1);
        }

        {
            // The array is sized from carsByIndex.size(), but the loop fills it from getCarEntry for
            // ids 0 to 4. Entries stay null if fewer ids return data than the size predicts.
            carLabels = new String[1 + game.carsByIndex.size()];
            int[] carMenu = new int[33];
            short[] carWidths = new short[carLabels.length];

            carMenu[8] = 4;
            carMenu[9] = 1;
            carMenu[29] = 1;
            carLabels[0] = game.carListTitle;
            byte idx = 0;
            for (byte carId = 0; carId < 5; carId++) {
                byte[] car = game.getCarEntry(carId);
                if (car != null) {
                    // Shows the car id counting from 1, and uses the car's first data byte, its
                    // model, as an index into modelLabels.
                    carLabels[1 + idx++] = (carId + 1) + ". " + game.modelLabels[car[0]];
                }
            }

            // The car row's y follows the day row; unlike the other rows, no selection is preset.
            carMenu[4] = categoryY;
            carMenu[12] = 1;
            carMenu[11] = game.percentOf(GameCanvas.fontHeights[carMenu[12]], 22);
            carMenu[32] = 1;
            layoutMenu(game, carMenu, carLabels, carWidths, null, null, true);
        }
    }

    /**
     * Does nothing while optionsLocked is set. The music and sound entries show their current
     * state by appending the on or off label.
     */
    public static void setupOptionsMenu(GameCanvas game, boolean musicEnabled, boolean soundEnabled, boolean show, int firstVisible, int selectedIndex) {
        if (game.optionsLocked) {
            return;
        }

        // The overlay keeps its own config, items and widths outside the menu vectors, and
        // layoutMenu is called with isFinalLayout false so it is not added to them.
        game.optionsConfig = new int[33];
        Vector items = new Vector();

        items.addElement(game.backLabel);
        items.addElement(game.mainMenuLabel);
        items.addElement("" + game.musicLabel + (musicEnabled ? game.onLabel : game.offLabel));
        items.addElement("" + game.soundLabel + (soundEnabled ? game.onLabel : game.offLabel));

        game.optionsItems = new Object[items.size()];
        for (byte i = 0; i < items.size(); i++) {
            game.optionsItems[i] = items.elementAt(i);
        }

        game.optionsWidths = new short[game.optionsItems.length];
        game.optionsConfig[8] = 8;
        game.optionsConfig[29] = 1;
        game.optionsConfig[12] = 1;
        // Width and height come from the dialog box less margins and borders; the row height comes
        // from layoutMenu.
        game.optionsConfig[0] = game.dialogWidth - 2 * game.margin - 2 * game.dialogBorder - 2;
        game.optionsConfig[1] = game.dialogHeight - 4 * game.margin;
        game.optionsConfig[27] = 4;
        game.optionsConfig[9] = 1;
        game.optionsConfig[11] = GameCanvas.fontHeights[1] / 2;
        game.optionsConfig[6] = firstVisible;
        game.optionsConfig[7] = selectedIndex;
        game.optionsConfig[32] = 1;
        layoutMenu(game, game.optionsConfig, game.optionsItems, game.optionsWidths, null, null, false);
        // y is set after layout: the dialog's top on the 204-pixel screen, plus a margin and half
        // a line.
        game.optionsConfig[4] = (204 - game.dialogHeight) / 2 + game.margin + GameCanvas.fontHeights[game.optionsConfig[12]] / 2;

        if (show) {
            // menuState 6 starts the overlay; handleKey takes keys for it while menuState is 2.
            game.menuState = 6;
            game.optionsShown = true;
        }
    }

    /**
     * Builds the main menu: seven fixed entries, plus the load-campaign and continue entries when
     * their record stores exist and hold records.
     */
    public static void buildMainMenu(GameCanvas game, int availableHeight) {
        boolean hasMission = false;
        boolean hasSavedGame = false;
        try {
            // openRecordStore with false fails for a store that does not exist; the exception is
            // ignored and the entry left out.
            RecordStore rms = RecordStore.openRecordStore("TaxiTycoonMission", false);
            if (rms.getNumRecords() > 0) {
                hasMission = true;
            }
            rms.closeRecordStore();
        } catch (Exception e) {
        }
        try {
            RecordStore rms = RecordStore.openRecordStore("TaxiTycoonCompaign", false);
            if (rms.getNumRecords() > 0) {
                hasSavedGame = true;
            }
            rms.closeRecordStore();
        } catch (Exception e) {
        }
        String[] labels = null;
        // Seven fixed entries, plus one for each store that has records.
        int itemCount = 7;
        if (hasMission) {
            itemCount++;
        }
        if (hasSavedGame) {
            itemCount++;
        }
        clearMenuVectors(game);

        labels = new String[itemCount];
        int[] menuConfig = new int[33];
        short[] itemWidths = new short[labels.length];
        menuConfig[8] = 8;
        int index = 0;
        menuConfig[9] = 1;
        labels[index++] = game.startGameLabel;
        labels[index++] = game.newGameLabel;
        if (hasSavedGame) {
            labels[index++] = game.loadCampaignLabel;
        }
        if (hasMission) {
            labels[index++] = game.continueLabel;
        }
        labels[index++] = game.difficultyLabel;
        labels[index++] = game.historyLabel;
        labels[index++] = game.optionsLabel;
        labels[index++] = game.aboutLabel;
        labels[index++] = game.exitLabel;

        menuConfig[1] = availableHeight;
        // The list starts 40 percent of the way down the screen, and slot 1 limits it to
        // availableHeight.
        menuConfig[4] = game.percentOf(204, 40);
        menuConfig[12] = 1;
        menuConfig[29] = 1;
        menuConfig[11] = game.percentOf(GameCanvas.fontHeights[menuConfig[12]], 22);
        menuConfig[32] = 1;
        layoutMenu(game, menuConfig, labels, itemWidths, null, null, true);
    }

    /**
     * Empties the four parallel menu vectors, creating them on first use, so the next layoutMenu
     * calls get ids from 0.
     */
    private static void clearMenuVectors(GameCanvas game) {
        if (game.menuConfigs == null) {
            game.menuConfigs = new Vector(6);
        } else {
            game.menuConfigs.removeAllElements();
        }
        if (game.menuContents == null) {
            game.menuContents = new Vector(6);
        } else {
            game.menuContents.removeAllElements();
        }
        if (game.menuAltContents == null) {
            game.menuAltContents = new Vector(6);
        } else {
            game.menuAltContents.removeAllElements();
        }
        if (game.menuWidths == null) {
            game.menuWidths = new Vector(6);
        } else {
            game.menuWidths.removeAllElements();
        }
    }


    /**
     * Measures a menu's items and fills its config: item width and row height in slots 2 and 3,
     * then either a vertical list layout (slot 8 = 8) or a horizontal row layout (slot 8 = 4).
     * With isFinalLayout the config, content, widths and alt content are appended to the menu
     * vectors, and the new id goes into slot 27.
     */
    public static void layoutMenu(GameCanvas game, int[] menuConfig, Object[] content, short[] itemWidths, short[] icons, Object[] altContent, boolean isFinalLayout) {
        short maxItemWidth = 0;
        // rowHeight starts at the font's height and grows to fit the tallest wrapped text, sprite
        // or icon.
        int rowHeight = GameCanvas.fontHeights[menuConfig[12]];

        // === Подготовка и прогонка всех элементов меню ===
        for (int i = 0; i < content.length; i++) {
            if (content[i] instanceof String) { // для текстовых строк
                String[] lines = game.wrapText((String) content[i], menuConfig[12]);
                int lineWidth = 0;

                for (int j = 0; j < lines.length; j++) {
                    int lineW = game.renderer.measureText(lines[j], (byte) menuConfig[12]);
                    if (lineW > lineWidth) {
                        lineWidth = lineW;
                    }
                }

                itemWidths[i] = (short) lineWidth;
                // A wrapped block of n lines is n font heights plus n - 1 one-pixel gaps.
                int textBlockHeight = lines.length * GameCanvas.fontHeights[menuConfig[12]] + 1 * lines.length - 1;
                if (textBlockHeight > rowHeight) {
                    rowHeight = textBlockHeight;
                }
            } else { // для иконок и других объектов
                // Non-string items are Short sprite indices, measured by their rect.
                itemWidths[i] = (short) GameCanvas.sprites[((Short) content[i]).shortValue()].right;
                int h = GameCanvas.sprites[((Short) content[i]).shortValue()].bottom;
                if (h > rowHeight) {
                    rowHeight = h;
                }
            }

            if (itemWidths[i] > maxItemWidth) {
                maxItemWidth = itemWidths[i];
            }
            // An icon of zero or less means no icon for that item. A positive value is a
            // frame index whose height can enlarge the row.
            if (icons != null && icons[i] > 0) {
                int iconHeight = GameCanvas.sprites[icons[i]].bottom;
                if (iconHeight > rowHeight) {
                    rowHeight = iconHeight;
                }
            }
        }

        // Rows are at least as tall as the row arrow.
        if (rowHeight < game.rowArrowHeight) {
            rowHeight = game.rowArrowHeight;
        }

        menuConfig[3] = (short) rowHeight;
        menuConfig[2] = (short) maxItemWidth;

        // === Выбор режима отображения меню ===
        switch (menuConfig[8]) {
            case 8: {
                if (menuConfig[1] <= 0) {
                    menuConfig[1] = 204;
                }
                // Vertical list: the width is the widest item plus an arrow and a gap on each
                // side. The visible count is how many row-plus-gap steps fit in slot 1, capped at
                // the item count. Example: height 100, row 12 and gap 3 give 6 rows and a height
                // of 6 * 15 - 3 = 87.
                menuConfig[0] = (short) (maxItemWidth + 2 * (GameCanvas.sprites[208].right + menuConfig[11]));
                menuConfig[10] = (176 - menuConfig[0]) / 2; // горизонтальное выравнивание
                menuConfig[5] = (short) (menuConfig[1] / (menuConfig[3] + menuConfig[11]));
                if (menuConfig[5] > content.length) {
                    menuConfig[5] = content.length;
                }
                menuConfig[13] = menuConfig[5] * (menuConfig[3] + menuConfig[11]) - menuConfig[11];
                menuConfig[1] = menuConfig[13];
                menuConfig[14] = 0;
                break;
            }
            case 4: {
                // Horizontal row: slots 25 and 26 are the left and right arrow frames, 204 and 205
                // by default, and a zero gap becomes 1.
                if (menuConfig[25] <= 0) {
                    menuConfig[25] = 204;
                }
                if (menuConfig[26] <= 0) {
                    menuConfig[26] = 205;
                }
                if (menuConfig[11] == 0) {
                    menuConfig[11] = 1;
                }
                if (menuConfig[0] <= 0) {
                    menuConfig[0] = menuConfig[2] + 2 * (menuConfig[11] + GameCanvas.sprites[menuConfig[25]].right);
                }
                menuConfig[10] = (176 - menuConfig[0]) / 2;
                // The visible count is the width less both arrows divided by item width plus gap;
                // slot 14 then centres that span in the width.
                menuConfig[5] = (menuConfig[0] - 2 * GameCanvas.sprites[menuConfig[25]].right) / (menuConfig[2] + menuConfig[11]);
                menuConfig[1] = menuConfig[3];
                menuConfig[13] = menuConfig[5] * (menuConfig[2] + menuConfig[11]) - menuConfig[11];
                menuConfig[14] = (menuConfig[0] - menuConfig[13]) / 2;
                break;
            }
        }

        // A state of 0 in slot 16 becomes 4.
        if (menuConfig[16] == 0) {
            menuConfig[16] = 4;
        }

        if (isFinalLayout) {
            game.menuConfigs.addElement(menuConfig);
            game.menuContents.addElement(content);
            game.menuWidths.addElement(itemWidths);
            game.menuAltContents.addElement(altContent);
            // Slot 27 gets the menu's index in the vectors, the menuId that drawMenuSection and
            // the getMenu calls take.
            menuConfig[27] = game.menuConfigs.size() - 1;
        }
    }

    /**
     * Lays out a single-item row showing frame 293 across the whole width, and places it just
     * above the bottom bar.
     */
    public static void layoutStatusRow(GameCanvas game) {
        // Конфигурация статус-строки (ровно одна строка)
        int[] statusConf = new int[33];
        Object[] items = new Object[1];
        short[] itemWidths = new short[items.length];

        statusConf[8] = 4; // Режим отображения меню — строка
        statusConf[0] = game.percentOf(176, 100); // Ширина (равна экрану)
        statusConf[10] = 0; // X-координата

        items[0] = new Short((short) 293); // кадр спрайта для отображения
        layoutMenu(game, statusConf, items, itemWidths, null, null, true);

        // The y is set after layout, when the row height is known.
        statusConf[4] = 204 - game.bottomBarHeight - statusConf[1];
    }

    /**
     * Draws menu menuId from the stored vectors, with no icons.
     */
    public static void drawMenuSection(GameCanvas game, Graphics graphics, byte menuId) {
        game.drawMenu(graphics, game.getMenuConfig(menuId), game.getMenuContent(menuId), game.getMenuWidths(menuId), game.getMenuAltContents(menuId), null, menuId);
    }

    /**
     * For a horizontal row, draws the left arrow when items are scrolled off the start and the
     * right arrow when more follow. For a vertical list, it draws a bar beside the list with a
     * marker whose length and position follow the visible share and the selection.
     */
    public static void drawScrollBar(GameCanvas game, Graphics graphics, int[] menuParams, Object[] content) {
        if (menuParams[8] == 4) {
            // The arrows are centred vertically on the row.
            int buttonY = menuParams[4] + (menuParams[1] - GameCanvas.sprites[menuParams[25]].bottom) / 2;

            if (menuParams[6] != 0) {
                game.renderer.drawFrame(graphics, menuParams[25], menuParams[10], buttonY);
            }
            // A positive value means items remain after the last visible one.
            if (content.length - (menuParams[6] + menuParams[5]) > 0) {
                game.renderer.drawFrame(graphics, menuParams[26], menuParams[10] + menuParams[0] - GameCanvas.sprites[menuParams[26]].right, buttonY);
            }
            return;
        }

        int numItems = content.length;
        int visibleCount = menuParams[5];

        // The bar sits one gap to the right of the list.
        int x = menuParams[10] + menuParams[0] + menuParams[11];
        int top_ = menuParams[4];
        int bottom_ = top_ + menuParams[3] * visibleCount + menuParams[11] * (visibleCount - 1);

        game.renderer.drawFrame(graphics, 206, x, top_);
        game.renderer.drawFrame(graphics, 207, x, bottom_ - GameCanvas.sprites[207].bottom);

        // The track is the list height less the two end frames.
        int areaHeight = bottom_ - 2 * GameCanvas.sprites[207].bottom - top_;
        long lPageLength = game.scrollBarLength(visibleCount, numItems, areaHeight);
        byte markerThickness = (byte) (GameCanvas.sprites[207].right / 2);

        // доля прокрутки в процентах (фиксированная точка)
        long lKoef = mulFixed(divFixed(toFixed(menuParams[7]), toFixed(content.length - 1)), toFixed(100L));
        // lKoef is the selected index's share of the last index, as a fixed-point percentage, and
        // it is applied to the track length left after the marker. Example: item 2 of 5 gives 50
        // percent.
        long lScrollPos = GameCanvas.scalePercent(subtractFixed(toFixed(areaHeight), lPageLength), lKoef);

        graphics.setColor(0xDCDCF0);
        graphics.fillRect(
                x + (GameCanvas.sprites[207].right - markerThickness) / 2,
                top_ + GameCanvas.sprites[207].bottom + fromFixed(lScrollPos),
                markerThickness,
                fromFixed(lPageLength));
    }

    /**
     * Draws item index of a menu at its slot, skipping it when it falls outside the visible span.
     * Text items are drawn as wrapped lines, each centred; other items are sprites, using the alt
     * sprite for the selected one. Vertical list rows also get arrow frames on both sides unless
     * slot 31 is 1.
     */
    public static void drawMenuItem(GameCanvas game, Graphics graphics, int[] menuParams, Object[] content, short[] icons, short[] itemWidths, Object[] altIcons, int index, int startY, int position) {
        int top = 0, leftX = 0, startX = 0;
        int menuType = menuParams[8];
        int itemWidth = menuParams[2];
        int itemHeight = menuParams[3];
        int gap = menuParams[11];
        int inset = menuParams[14];
        int visibleExtent = menuParams[13];
        int menuX = menuParams[10];
        int menuWidth = menuParams[0];
        int menuY = menuParams[4];
        byte textFont = (byte) menuParams[12];
        String[] textItems;

        switch (menuType) {
            case 4: {
                int xOffset = (itemWidth - itemWidths[index]) / 2;
                // For a row, startY carries the scroll offset along x.
                startX = startY + position * (itemWidth + gap);

                if (startX + itemWidths[index] + xOffset < inset) {
                    return;
                }
                if (startX + xOffset > inset + visibleExtent) {
                    return;
                }

                top = menuY;
                leftX = startX + menuX;
                break;
            }
            case 8: {
                // For a list, startY is the scroll offset plus this row's distance from the top.
                startY += position * (itemHeight + gap);

                if (startY + itemHeight < inset) {
                    return;
                }
                if (startY > inset + visibleExtent) {
                    return;
                }

                leftX = menuX + (menuWidth - itemWidth) / 2;
                top = startY + menuY;
                break;
            }
        }

        if (content[index] instanceof String) {
            switch (menuParams[9]) { // alignment
                case 1: // center
                    leftX += (itemWidth - itemWidths[index]) / 2;
                    break;
            }

            textItems = game.wrapText((String) content[index], textFont);

            // The wrapped lines are centred vertically in the row.
            int textTopPadding = (itemHeight - textItems.length * GameCanvas.fontHeights[textFont]) / 2;
            int textTopY = top + textTopPadding;

            for (int i = 0, curY = 0; i < textItems.length; i++, curY += GameCanvas.fontHeights[textFont] + 1) {
                int itemTextWidth = game.renderer.measureText(textItems[i], textFont);
                // Each line is centred within the item's measured width.
                int indent = (itemWidths[index] - itemTextWidth) / 2;

                game.renderer.drawText(graphics, leftX + indent, textTopY + curY, textItems[i], textFont);
            }

            // An item's icon is drawn to the right of the whole menu.
            if (icons != null && icons[index] > 0) {
                game.renderer.drawFrame(graphics, icons[index], menuX + menuWidth + gap, top + (itemHeight - GameCanvas.sprites[icons[index]].bottom) / 2);
            }

        } else {
            short icon;

            // Only the selected item uses its alt sprite, and only when one is given.
            if (index == menuParams[7]) {
                if (altIcons != null && altIcons[index] != null) {
                    icon = (Short) altIcons[index];
                } else {
                    icon = (Short) content[index];
                }
            } else {
                icon = (Short) content[index];
            }
            int xOffset = (itemWidth - GameCanvas.sprites[icon].right) / 2;
            game.renderer.drawFrame(graphics, icon, leftX + xOffset, top + (itemHeight - GameCanvas.sprites[icon].bottom) / 2);
        }

        // Slot 31 = 1 turns off all arrows for the menu.
        if (menuParams[31] == 1) {
            return;
        }
        if (menuType == 8) {
            // On screen 3, sub-state 2, menu 1 shows left and right value arrows beside items 2
            // and 4, the rows that LEFT and RIGHT change in handleKey, and no row arrows.
            if (game.screenId == 3 && game.subState == 2
                    && menuParams[27] == 1) {
                if (index == 4 || index == 2) {
                    int xOffset = (menuWidth - itemWidth) / 2;
                    int shiftX = menuX + xOffset - game.optionArrowWidth - gap;
                    game.renderer.drawFrame(graphics, 204, shiftX, top + (itemHeight - game.optionArrowHeight) / 2);
                    game.renderer.drawFrame(graphics, 205, menuX + menuWidth - xOffset + gap, top + (itemHeight - game.optionArrowHeight) / 2);
                }
                return;
            }
            // Other vertical lists get the row arrow frames at both edges.
            game.renderer.drawFrame(graphics, 208, menuX, top + (itemHeight - game.rowArrowHeight) / 2);
            game.renderer.drawFrame(graphics, 209, menuX + menuWidth - game.rowArrowWidth, top + (itemHeight - game.rowArrowHeight) / 2);
        }
    }

    /**
     * Highlights the selected item. A vertical list gets a filled band clipped to the list; menus
     * 0 and 2 on screen 3 get a pointer frame above the item; any other row gets a white frame
     * around it. Nothing is drawn with no selection, or for a row that shows a single item.
     */
    public static void drawSelection(short screenId, short pointerHeight, short pointerWidth, BattleTables renderer, Graphics g, int[] menuConfig) {
        int selected = menuConfig[7];
        int gap = menuConfig[11];
        int itemHeight = menuConfig[3];
        int itemWidth = menuConfig[2];
        int inset = menuConfig[14];
        int y = menuConfig[4];
        int menuX = menuConfig[10];
        int firstVisible = menuConfig[6];

        if (selected < 0) {
            return;
        }

        if (menuConfig[8] == 4 && menuConfig[5] == 1) {
            return;
        }

        if (menuConfig[8] == 8) {
            // The band's y is the selected row's distance from the first visible row.
            int selectionY = y + inset + (itemHeight + gap) * (selected - firstVisible);

            g.setColor(0x1E3F70);
            // The clip bounds keep the band inside the list and are cleared right after.
            setClipBounds(menuConfig[10], menuConfig[4], menuConfig[0], menuConfig[1]);
            g.fillRect(menuConfig[10], selectionY, menuConfig[0] - 1, menuConfig[3]);
            clearClipBounds();
        } else {
            int selectionX = menuX + inset + (itemWidth + gap) * (selected - firstVisible);
            // The pointer is centred over the item and drawn above the row, clipped to a strip of
            // the row's width.
            if (screenId == 3 && (menuConfig[27] == 0 || menuConfig[27] == 2)) {
                int halfItemWidth = itemWidth / 2;
                selectionX = selectionX + (halfItemWidth - pointerWidth / 2);
                y = y - pointerHeight;

                setClipBounds(menuConfig[10], menuConfig[4] - pointerHeight, menuConfig[0], menuConfig[3]);
                renderer.drawFrame(g, 297, selectionX, y);
                clearClipBounds();
                return;
            }

            // The frame wraps the item with one gap on each side and spans the row's height.
            y = menuConfig[4] - 1;
            selectionX = menuX + inset + (itemWidth + gap) * (selected - firstVisible) - gap;

            g.setColor(0xffffff);
            g.drawRect(selectionX, y, itemWidth + 2 * gap, menuConfig[1]);
        }
    }

    /**
     * Acts on a confirmed pick in menu menuId, only while that menu's state in slot 16 is 2. The
     * pick in slot 7 maps to a screen, or to a dispatched sub-state for the current screen.
     */
    private static void handleMenuAction(GameCanvas game, byte menuId) {
        int[] menuConfig = game.getMenuConfig(menuId);
        Object[] menuContent;

        if (menuConfig[16] != 2) {
            return;
        }

        menuContent = game.getMenuContent(menuId);
        int selectedIndex = 0;

        switch (game.screenId) {
            case 3:
                switch (game.subState) {
                    case 1:
                        selectedIndex = menuConfig[7];
                        // Item 0 of the car row is the header icon; the items after the cars are
                        // the buy entry.
                        if (selectedIndex == 0) {
                            game.dispatchAction((byte) 4, (byte) 1, (byte) -1);
                            break;
                        }
                        selectedIndex--;
                        if (selectedIndex < game.carsByIndex.size()) {
                            game.dispatchAction((byte) 2, (byte) 1, (byte) 4);
                            break;
                        }
                        game.dispatchAction((byte) 7, (byte) 1, (byte) 6);
                        break;
                    case 2:
                        switch (menuConfig[7]) {
                            case 3:
                                game.cameraReady = false;
                                game.dispatchAction((byte) 22, (byte) 2, (byte) -1);
                                break;
                            case 5:
                                // Selling (item 5) needs more than one car; with only one, a
                                // message with parameter 14 is shown instead.
                                if (game.carsByIndex.size() > 1) {
                                    game.dispatchAction((byte) 6, (byte) 2, (byte) 4);
                                    break;
                                }
                                game.dispatchAction((byte) -1, (byte) 2, (byte) 14);
                                break;
                            case 6:
                                game.dispatchAction((byte) -1, (byte) 2, (byte) 4);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        game.dispatchAction((byte) -1, (byte) 2, (byte) -1);
                        break;
                    case 22:
                        game.dispatchAction((byte) 2, (byte) 1, (byte) 0);
                        break;
                    default:
                        break;
                }
                break;
            case 24: {
                Object selectedItem = menuContent[menuConfig[7]];
                // Exit, load and continue only clear awaitingPick here, and updateState's
                // sub-state 0 then acts on them. Start and new game first pass through
                // confirmation sub-states 21 and 20.
                if (selectedItem == game.exitLabel) {
                    game.awaitingPick = false;
                } else if (selectedItem == game.startGameLabel) {
                    game.dispatchAction((byte) 21, (byte) 1, (byte) -1);
                } else if (selectedItem == game.loadCampaignLabel) {
                    game.awaitingPick = false;
                } else if (selectedItem == game.newGameLabel) {
                    game.dispatchAction((byte) 20, (byte) 1, (byte) -1);
                } else if (selectedItem == game.continueLabel) {
                    game.awaitingPick = false;
                } else if (selectedItem == game.historyLabel) {
                    game.dispatchAction((byte) 18, (byte) 1, (byte) -1);
                } else if (selectedItem == game.optionsLabel) {
                    game.optionsLocked = false;
                    setupOptionsMenu(game, game.musicEnabled, game.soundEnabled, true, 0, 0);
                } else if (selectedItem == game.difficultyLabel) {
                    game.dispatchAction((byte) 23, (byte) 1, (byte) -1);
                } else if (selectedItem == game.aboutLabel) {
                    game.dispatchAction((byte) 27, (byte) 1, (byte) -1);
                }
                break;
            }
            case 40:
                // Office entries: 0 opens screen 9, 1 the report screen 88, 2 and 3 message
                // sub-states 16 and 26, and 4 the main menu.
                switch (menuConfig[7]) {
                    case 0:
                        game.showScreen((short) 9);
                        break;
                    case 1:
                        game.showScreen((short) 88);
                        game.dispatchAction((byte) -1, (byte) -1, (byte) 0);
                        break;
                    case 2:
                        game.dispatchAction((byte) 16, (byte) 1, (byte) 10);
                        break;
                    case 3:
                        game.dispatchAction((byte) 26, (byte) 1, (byte) 10);
                        break;
                    case 4:
                        game.showScreen((short) 24);
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Builds the car row at the bottom of the screen: a header icon, one car icon per car with a
     * highlighted alt icon, and a buy icon when fewer than 5 cars are owned. Example: 3 cars give
     * 5 items, with the buy icon at 4.
     */
    static void buildCarListMenu(GameCanvas game, byte carIds[]) {
        clearMenuVectors(game);
        int[] menuConf = new int[33];
        Object[] items = null;
        short[] itemWidths = null;
        int itemCount = carIds.length;
        // Below 5 cars one more slot is added for the buy icon.
        if (itemCount < 5) {
            itemCount++;
        }
        items = new Object[itemCount + 1];
        Object[] altItems = new Object[items.length];
        itemWidths = new short[items.length];
        menuConf[8] = 4;
        menuConf[0] = game.percentOf(176, 65);
        menuConf[10] = (176 - menuConf[0]) / 2;
        menuConf[25] = 290;
        menuConf[26] = 291;
        items[0] = new Short((short) 293);
        altItems[0] = new Short((short) 292);
        Short buyCarIcon = new Short((short) 296);
        Short carIcon = new Short((short) 294);
        Short selectedCarIcon = new Short((short) 295);

        for (byte b = 1; b < carIds.length + 1; b++) {
            items[b] = carIcon;
            altItems[b] = selectedCarIcon;
        }

        if (carIds.length < 5) {
            items[itemCount] = buyCarIcon;
        }

        // The gap is 22 percent of the car icon's width.
        menuConf[11] = game.percentOf(GameCanvas.sprites[carIcon.shortValue()].right, 22);
        layoutMenu(game, menuConf, items, itemWidths, null, altItems, true);

        // The row is placed above the bottom bar once layout has given its height, and its x is
        // reset to 0.
        menuConf[4] = 204 - game.bottomBarHeight - menuConf[1];
        menuConf[10] = 0;
    }

    /**
     * Handles the one pending key, if any, then clears it.
     */
    public static void dispatchKey(GameCanvas game) {
        int action = -1;

        if (game.pendingKey != 0) {
            // getGameAction throws for codes it does not know; action then stays -1, and handleKey
            // maps the raw code itself.
            try {
                action = game.getGameAction(game.pendingKey);
            } catch (IllegalArgumentException ex) {
            }

            handleKey(game, game.pendingKey, action);
        }
        game.pendingKey = 0;
    }


    /**
     * Builds the five-entry icon list of the office screen, with an alt frame for the selected
     * entry. It starts at y 204, the bottom edge, with state 5 in slot 16 and arrows turned off.
     */
    private static void buildOfficeMenu(GameCanvas canvas) {
        clearMenuVectors(canvas);
        int[] menuConfig = new int[33];
        Short[] icons = new Short[5];
        Short[] altSpriteIds = new Short[icons.length];
        short[] itemWidths = new short[icons.length];
        icons[0] = new Short((short)305);
        altSpriteIds[0] = new Short((short)306);
        icons[1] = new Short((short)313);
        altSpriteIds[1] = new Short((short)307);
        icons[4] = new Short((short)314);
        altSpriteIds[4] = new Short((short)308);
        icons[2] = new Short((short)324);
        altSpriteIds[2] = new Short((short)323);
        icons[3] = new Short((short)325);
        altSpriteIds[3] = new Short((short)326);
        menuConfig[8] = 8;
        // The visible height is 75 percent of the screen.
        menuConfig[1] = canvas.percentOf(204L, 75L);
        menuConfig[4] = 204;
        menuConfig[28] = 1;
        menuConfig[29] = 1;
        menuConfig[16] = 5;
        menuConfig[31] = 1;
        layoutMenu(canvas, menuConfig, icons, itemWidths, null, altSpriteIds, true);
    }

    /**
     * Returns the eight missions in order. Their texts come from the canvas, and the numbers are
     * passed to newMission as they stand.
     */
    private static Vector createMissionList(GameCanvas canvas) {
        Vector missions = new Vector();

        missions.addElement(GameCanvas.newMission(canvas.missionText0, 64, 64, 1, 0, 0, 1, 64, 5000, 0, 0));
        missions.addElement(GameCanvas.newMission(canvas.missionText1, 64, 7, 1, -3, -1, 1, 64, 500, 0, 0));
        missions.addElement(GameCanvas.newMission(canvas.missionText2, 14 , 7, 0, 9, 450, 0, 6, 400, 0, 0));
        missions.addElement(GameCanvas.newMission(canvas.missionText3, 26 , 47, 3, 4, 1000, 1, 24, 900, 1, 60));
        missions.addElement(GameCanvas.newMission(canvas.missionText4, 15 , 29, 0, 5, 490, 0, 14, 390, 2, 5));
        missions.addElement(GameCanvas.newMission(canvas.missionText5, 15 , 31, 1, 4, 3000, 0, 14, 2000, 0, 0));
        missions.addElement(GameCanvas.newMission(canvas.missionText6, 64, 31, 2, 6, 0, 4, 64, 400, 4, 150));
        missions.addElement(GameCanvas.newMission(canvas.missionText7, 64, 64, 0, 7, 0, 1, 15, 500, 8, 300));
        return missions;
    }
	
    /**
     * Fills route shares and names for district keys 0 to 4. Each share array is sized 8 * the district's route count,
     * and the hard-coded indices must stay below that length or the store throws.
     */
    private static void initRouteTables(GameCanvas canvas) {
        canvas.routeClassShares = new Hashtable(5);
        canvas.routeNames = new Hashtable(5);
        byte[] shares = null;
        // districtTable[12] is district 3's route count (stride 4), so the array has 8 entries per
        // route. Entry 8 * route + class is the share of that passenger class on the route; for
        // example, shares[21] is route 2, class 5.
        shares = new byte[8 * canvas.districtTable[12]];
        shares[5] = 15;
        shares[4] = 25;
        shares[6] = 50;
        shares[2] = 10;
        shares[12] = 50;
        shares[10] = 20;
        shares[13] = 10;
        shares[11] = 10;
        shares[14] = 10;
        shares[21] = 30;
        shares[20] = 10;
        shares[22] = 45;
        shares[19] = 15;
        shares[26] = 29;
        shares[28] = 15;
        shares[30] = 35;
        shares[27] = 20;
        shares[25] = 1;
        canvas.routeClassShares.put(new Byte((byte)3), shares);
        String[] names = null;
        names = new String[4];
        // A route name is namePrefix, the route number from 1 and a suffix for that route.
        names[0] = new StringBuffer().append(canvas.namePrefix).append(1).append(canvas.nameSuffix1).toString();
        names[1] = new StringBuffer().append(canvas.namePrefix).append(2).append(canvas.nameSuffix2).toString();
        names[2] = new StringBuffer().append(canvas.namePrefix).append(3).append(canvas.nameSuffix3).toString();
        names[3] = new StringBuffer().append(canvas.namePrefix).append(4).append(canvas.nameSuffix4).toString();
        canvas.routeNames.put(new Byte((byte)3), names);
        shares = new byte[8 * canvas.districtTable[16]];
        shares[7] = 70;
        shares[4] = 10;
        shares[6] = 20;
        shares[12] = 35;
        shares[15] = 40;
        shares[14] = 15;
        shares[13] = 10;
        shares[21] = 15;
        shares[20] = 20;
        shares[23] = 40;
        shares[22] = 10;
        shares[16] = 15;
        shares[29] = 30;
        shares[28] = 10;
        shares[25] = 20;
        shares[31] = 20;
        shares[26] = 20;
        canvas.routeClassShares.put(new Byte((byte)4), shares);
        names = new String[4];
        names[0] = new StringBuffer().append(canvas.namePrefix).append(1).append(canvas.nameSuffixB1).toString();
        names[1] = new StringBuffer().append(canvas.namePrefix).append(2).append(canvas.nameSuffixB2).toString();
        names[2] = new StringBuffer().append(canvas.namePrefix).append(3).append(canvas.nameSuffixB3).toString();
        names[3] = new StringBuffer().append(canvas.namePrefix).append(4).append(canvas.nameSuffixB4).toString();
        canvas.routeNames.put(new Byte((byte)4), names);
        shares = new byte[8 * canvas.districtTable[0]];
        shares[0] = 10;
        shares[2] = 60;
        shares[6] = 10;
        shares[3] = 10;
        shares[5] = 10;
        shares[8] = 10;
        shares[10] = 60;
        shares[14] = 20;
        shares[11] = 10;
        shares[21] = 40;
        shares[18] = 20;
        shares[22] = 30;
        shares[20] = 10;
        shares[29] = 20;
        shares[26] = 30;
        shares[30] = 30;
        shares[25] = 20;
        shares[37] = 10;
        shares[34] = 55;
        shares[38] = 10;
        shares[35] = 25;
        shares[33] = 10;
        canvas.routeClassShares.put(new Byte((byte)0), shares);
        // District 0 gets five names. The other districts get four.
        names = new String[5];
        names[0] = new StringBuffer().append(canvas.namePrefix).append(1).append(canvas.nameSuffixE1).toString();
        names[1] = new StringBuffer().append(canvas.namePrefix).append(2).append(canvas.nameSuffixE2).toString();
        names[2] = new StringBuffer().append(canvas.namePrefix).append(3).append(canvas.nameSuffixE3).toString();
        names[3] = new StringBuffer().append(canvas.namePrefix).append(4).append(canvas.nameSuffixE4).toString();
        names[4] = new StringBuffer().append(canvas.namePrefix).append(5).append(canvas.nameSuffixE5).toString();
        canvas.routeNames.put(new Byte((byte)0), names);
        shares = new byte[8 * canvas.districtTable[8]];
        shares[0] = 70;
        shares[4] = 20;
        shares[3] = 10;
        shares[8] = 50;
        shares[13] = 20;
        shares[12] = 10;
        shares[11] = 20;
        shares[16] = 30;
        shares[21] = 20;
        shares[19] = 40;
        shares[22] = 10;
        shares[24] = 60;
        shares[28] = 10;
        shares[29] = 10;
        shares[25] = 10;
        shares[26] = 10;
        canvas.routeClassShares.put(new Byte((byte)2), shares);
        names = new String[4];
        names[0] = new StringBuffer().append(canvas.namePrefix).append(1).append(canvas.nameSuffixC1).toString();
        names[1] = new StringBuffer().append(canvas.namePrefix).append(2).append(canvas.nameSuffixC2).toString();
        names[2] = new StringBuffer().append(canvas.namePrefix).append(3).append(canvas.nameSuffixC3).toString();
        names[3] = new StringBuffer().append(canvas.namePrefix).append(4).append(canvas.nameSuffixC4).toString();
        canvas.routeNames.put(new Byte((byte)2), names);
        shares = new byte[8 * canvas.districtTable[4]];
        shares[1] = 50;
        shares[2] = 30;
        shares[0] = 20;
        shares[8] = 30;
        shares[9] = 30;
        shares[10] = 40;
        shares[17] = 30;
        shares[21] = 30;
        shares[16] = 10;
        shares[18] = 20;
        shares[22] = 10;
        shares[28] = 10;
        shares[26] = 15;
        shares[25] = 25;
        shares[29] = 25;
        shares[27] = 25;
        canvas.routeClassShares.put(new Byte((byte)1), shares);
        names = new String[4];
        names[0] = new StringBuffer().append(canvas.namePrefix).append(1).append(canvas.nameSuffixD1).toString();
        names[1] = new StringBuffer().append(canvas.namePrefix).append(2).append(canvas.nameSuffixD2).toString();
        names[2] = new StringBuffer().append(canvas.namePrefix).append(3).append(canvas.nameSuffixD3).toString();
        names[3] = new StringBuffer().append(canvas.namePrefix).append(4).append(canvas.nameSuffixD4).toString();
        canvas.routeNames.put(new Byte((byte)1), names);
    }

    private static void initCarModels(GameCanvas canvas) {
        // 48 shorts hold six car models of 8 stats each, written by the setModelStats calls below
        // for models 0 to 5.
        canvas.modelStats = new short[48];
        // Arguments are model, share, cab count, speed, two probabilities, icon frame and price,
        // in setModelStats order; slots 0 and 2 are derived from the share.
        setModelStats((byte)0, (byte)30, (byte)12, (byte)100, (short)26, (short)12, (short)228, (short)100, canvas);
        setModelStats((byte)1, (byte)23, (byte)8, (byte)85, (short)22, (short)7, (short)226, (short)50, canvas);
        setModelStats((byte)2, (byte)33, (byte)10, (byte)100, (short)24, (short)11, (short)229, (short)200, canvas);
        setModelStats((byte)3, (byte)43, (byte)12, (byte)100, (short)25, (short)9, (short)230, (short)250, canvas);
        setModelStats((byte)4, (byte)57, (byte)15, (byte)70, (short)23, (short)10, (short)227, (short)300, canvas);
        setModelStats((byte)5, (byte)90, (byte)21, (byte)60, (short)27, (short)8, (short)231, (short)500, canvas);
        // Labels are filled only once; later calls keep the existing array.
        if (canvas.modelLabels == null) {
            canvas.modelLabels = new String[6];
            canvas.modelLabels[0] = canvas.modelLabel0;
            canvas.modelLabels[5] = canvas.modelLabel5;
            canvas.modelLabels[1] = canvas.modelLabel1;
            canvas.modelLabels[4] = canvas.modelLabel4;
            canvas.modelLabels[2] = canvas.modelLabel2;
            canvas.modelLabels[3] = canvas.modelLabel3;
        }

    }

    private static void initClassLevels(GameCanvas canvas) {
        // Eight levels, one for each passenger class 0..7, which computeClassDemand reads.
        canvas.classLevels = new byte[8];
        canvas.classLevels[0] = 10;
        canvas.classLevels[1] = 25;
        canvas.classLevels[2] = 35;
        canvas.classLevels[3] = 50;
        canvas.classLevels[4] = 60;
        canvas.classLevels[5] = 65;
        canvas.classLevels[6] = 70;
        canvas.classLevels[7] = 85;
    }

    /**
     * One-time setup run after the splash screen. It loads images, seeds the random generator, and
     * reads many layout numbers from sprite rects and measured texts. It then builds the car,
     * district and class tables and the mission list and marks the canvas ready.
     */
    private static void initGameState(GameCanvas canvas) {
        canvas.loadInGameImage();
        canvas.shortTable = new short[10];
        canvas.setupLayout();
        canvas.randomSeed = System.currentTimeMillis();
        canvas.dayResults = new Hashtable();
        // Several layout values come from the left and top of reserved sprite rects rather than
        // from constants.
        canvas.cashAmount = (short)GameCanvas.sprites[310].left;
        canvas.difficulty = 1;
        canvas.mode = 4;
        canvas.activeName = canvas.defaultUsername;
        canvas.toggles = new boolean[5];
        canvas.toggleStates = new boolean[canvas.toggles.length];
        canvas.carsByIndex = new Hashtable(5);
        canvas.fareBonusBits = 0;
        canvas.spawnX = (short)GameCanvas.sprites[241].left;
        canvas.spawnY = (short)GameCanvas.sprites[239].top;
        canvas.laneWidth = (short)GameCanvas.sprites[241].top;
        canvas.exitX = (short)GameCanvas.sprites[235].left;
        canvas.exitY = (short)GameCanvas.sprites[235].top;
        canvas.renderer.measureText(canvas.textEnterName, (byte)0);
        canvas.fuelMin = (short)canvas.percentOf(canvas.fuelBase, 30L);
        canvas.fuelY = (short)(canvas.fuelLimit - 4 * canvas.laneWidth);
        canvas.fuelMax = (short)canvas.percentOf(canvas.fuelBase, 55L);
        canvas.fuelIndex = 0;
        canvas.dayMargin = (short)canvas.percentOf(canvas.dayTotal, 7L);
        canvas.dayRest = (short)(canvas.dayTotal - canvas.percentOf(canvas.dayTotal, 7L) - canvas.renderer.measureText(canvas.textToMainMenu, canvas.fuelIndex));
        canvas.boxX = (short)GameCanvas.sprites[317].left;
        canvas.boxY = (short)GameCanvas.sprites[317].top;
        canvas.boxH = (short)GameCanvas.sprites[318].top;
        canvas.boxX2 = (short)GameCanvas.sprites[319].left;
        canvas.boxW = (short)GameCanvas.sprites[319].top;
        canvas.boxR = (short)GameCanvas.sprites[321].left;
        canvas.boxY2 = (short)GameCanvas.sprites[321].top;
        canvas.speedA = (byte)GameCanvas.sprites[158].left;
        canvas.speedC = (byte)GameCanvas.sprites[159].top;
        canvas.speedB = (byte)GameCanvas.sprites[159].left;
        canvas.turnLimit = 30;
        canvas.fuelStart = (short)canvas.percentOf(204L, 40L);
        canvas.gearIndex = 1;
        canvas.rentX = (short)canvas.percentOf(canvas.rentBase, 60L);
        canvas.rentW = (short)canvas.percentOf(canvas.rentBase, 28L);
        canvas.rentTotal = (short)(canvas.percentOf(canvas.rentA, 22L) + canvas.rentBonus);
        canvas.loanX = (short)GameCanvas.sprites[286].left;
        canvas.loanY = (short)GameCanvas.sprites[286].top;
        canvas.dayIndex = 0;
        canvas.incomeLabelWidth = (short)canvas.renderer.measureText(canvas.incomeLabel, canvas.dayIndex);
        canvas.expensesLabelWidth = (short)canvas.renderer.measureText(canvas.expensesLabel, canvas.dayIndex);
        canvas.meterX = (short)canvas.percentOf(canvas.priceBase, 15L);
        canvas.meterY = (short)(canvas.priceBase - canvas.percentOf(canvas.priceBase, 15L) - canvas.expensesLabelWidth);
        canvas.menuIndex = 0;
        canvas.menuCount = 1;
        canvas.panelX = (short)canvas.percentOf(176L, 85L);
        canvas.panelY = (short)canvas.percentOf(204L, 30L);
        canvas.buttonX = (short)(canvas.panelX - canvas.percentOf(canvas.panelX, 20L) - canvas.renderer.measureText(canvas.textNo, canvas.menuIndex));
        canvas.buttonW = (short)canvas.percentOf(canvas.panelX, 20L);
        canvas.yesX = (short)canvas.renderer.measureText(canvas.textYes, canvas.menuIndex);
        canvas.noX = (short)canvas.renderer.measureText(canvas.textNo, canvas.menuIndex);
        canvas.selectedIndex = -1;
        canvas.gameSpeed = 0;
        canvas.hudX = (short)(204 - GameCanvas.sprites[283].top);
        canvas.hudCol = (byte)GameCanvas.sprites[283].left;
        canvas.hudRow = (byte)GameCanvas.sprites[283].top;
        canvas.barW = (short)GameCanvas.sprites[304].top;
        canvas.barH = (short)GameCanvas.sprites[304].left;
        canvas.barCols = (byte)(176 / canvas.barH);
        canvas.lineH = (short)GameCanvas.sprites[287].top;
        canvas.scrollX = (short)(176 - GameCanvas.sprites[289].left);
        canvas.scrollY = (short)GameCanvas.sprites[287].left;
        canvas.scrollStep = (short)GameCanvas.sprites[288].left;
        canvas.barGap = (short)(204 - canvas.barW - canvas.lineH);
        canvas.gaugeX = (short)GameCanvas.sprites[297].left;
        canvas.gaugeY = (short)GameCanvas.sprites[297].top;
        canvas.iconCol = (byte)GameCanvas.sprites[206].left;
        canvas.iconRow = (byte)GameCanvas.sprites[206].top;
        canvas.listX = (short)GameCanvas.sprites[204].left;
        canvas.listY = (short)GameCanvas.sprites[204].top;
        canvas.rowX = (short)GameCanvas.sprites[208].left;
        canvas.rowY = (short)GameCanvas.sprites[208].top;
        canvas.textRow = (short)GameCanvas.sprites[316].top;
        canvas.rowCol = (byte)GameCanvas.sprites[191].left;
        canvas.rowRow = (byte)GameCanvas.sprites[191].top;
        canvas.cursorCol = (byte)GameCanvas.sprites[190].left;
        canvas.cursorRow = (byte)GameCanvas.sprites[190].top;
        canvas.markX = (byte)GameCanvas.sprites[315].left;
        canvas.markY = (byte)GameCanvas.sprites[315].top;
        canvas.footerX = (short)(canvas.panelX - 4 * canvas.laneWidth - 2 * canvas.iconCol);
        canvas.pageCount = (byte)((canvas.scrollX - canvas.scrollY) / canvas.scrollStep);
        canvas.pageSizes = new int[7];
        // District names and labels are copied from the text fields at this point.
        initAllTables(canvas);
        canvas.missionList = createMissionList(canvas);
        canvas.updateCamera();
        canvas.missionRecords = canvas.newRecordTable(canvas.missionList.size());
        // ready is set last, after every table exists.
        canvas.ready = true;
    }

    /**
     * Rebuilds the model stats, district tables and class levels; tailTimes is created only once.
     */
    private static void initAllTables(GameCanvas canvas) {
        initCarModels(canvas);
        initDistrictTables(canvas);
        initClassLevels(canvas);
        if (canvas.tailTimes == null) {
            canvas.tailTimes = new long[6];
        }

    }

    /**
     * Returns false only when the pedestrian and the vehicle are within 59 units of each other and
     * the vehicle lies less than 15 units beyond the pedestrian in its direction (3, 2, 1 or 0).
     * Any other direction, or a distance over 59, gives true.
     */
    private static boolean isPathClear(int pedX, int pedY, int vehicleX, int vehicleY, int vehicleDir) {
        // 3481 is 59 squared
        if ((vehicleX - pedX) * (vehicleX - pedX) + (vehicleY - pedY) * (vehicleY - pedY) <= 3481 && (vehicleDir == 3 && vehicleX - 15 < pedX || vehicleDir == 2 && vehicleX + 15 > pedX || vehicleDir == 1 && vehicleY - 15 < pedY || vehicleDir == 0 && vehicleY + 15 > pedY)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns four ints: h[0] is the class's passengers out of 30, h[1] and h[2] are the fare and
     * the quality ratio in percent, and h[3] is 100 minus h[0] as a percentage of 30.
     */
    private static int[] computeClassDemand(GameCanvas canvas, byte passengerClass, int tariff, int bonusBits, int carQuality) {
        int[] h = new int[4];
        long fullDemand = toFixed(30L);
        long classLevel = toFixed(canvas.classLevels[passengerClass]);
        long hundred = toFixed(100L);
        // classLevels[passengerClass] / 100, in fixed point. passengerClass must be 0..7, because
        // classLevels has 8 entries.
        long levelFraction = divFixed(classLevel, hundred);
        // The class level, as a fraction, is raised by the fare bonus percent (0 to 30); the fare
        // passengers accept is that times 20.
        long boostedLevel = GameCanvas.scalePercent(levelFraction, toFixed(100 + fareBonusPercent(canvas, bonusBits)));
        long acceptedFare = mulFixed(boostedLevel, toFixed(20L));
        // The quality a class expects is its level fraction times 150.
        long expectedQuality = mulFixed(levelFraction, toFixed(150L));
        long qualityFixed = toFixed(carQuality);
        long tariffFixed = toFixed(tariff);
        long demandFactor = toFixed(1L);
        long ratio;
        // If this ratio is below 1, it scales the accumulator down to its fourth power. When
        // acceptedFare reaches tariffFixed, h[1] stays 0.
        if (acceptedFare < tariffFixed) {
            ratio = divFixed(acceptedFare, tariffFixed);

            for(int i = 0; i < 4; ++i) {
                demandFactor = mulFixed(demandFactor, ratio);
            }

            h[1] = canvas.varyByPercent(fromFixed(mulFixed(ratio, hundred)), 15, 0);
        }

        if (qualityFixed < expectedQuality) {
            ratio = divFixed(qualityFixed, expectedQuality);

            for(int i = 0; i < 4; ++i) {
                demandFactor = mulFixed(demandFactor, ratio);
            }

            h[2] = canvas.varyByPercent(fromFixed(mulFixed(ratio, hundred)), 15, 0);
        }

        // The factor is a product of fourth powers with truncation. Example: a ratio of 0.5 steps
        // 1000, 500, 250, 125, 62, so h[0] is fromFixed(30000 * 62 / 1000) = 2 passengers out of
        // 30.
        h[0] = fromFixed(mulFixed(fullDemand, demandFactor));
        h[3] = (int)(100L - GameCanvas.ratioOf(h[0], 30));
        return h;
    }

    /**
     * Adds bytes 1 and 2 of packedBonus and caps the sum at 30. Both -1 and 0 give
     * 0.
     */
    private static byte fareBonusPercent(GameCanvas canvas, int packedBonus) {
        if (packedBonus != -1 && packedBonus != 0) {
            byte first = (byte)GameCanvas.byteAt(packedBonus, 1);
            byte total = (byte)(first + GameCanvas.byteAt(packedBonus, 2));
            if (total > 30) {
                return 30;
            }

            return total;
        } else {
            return 0;
        }
    }

    /**
     * For each of the five cars, builds a nine-entry result, adds result[6] to the funds, and
     * records the result for the current district, day and car.
     */
    private static void applyDayResults(GameCanvas canvas, byte day, int accountingKind, short[] accounts) {
        // Holds 8 shares per route for the current district. The loop below reads entries at 8 *
        // car[2], so the table must have enough routes for that index.
        byte[] routeShares = (byte[])canvas.routeClassShares.get(new Byte(canvas.currentDistrict));

        for(byte carId = 0; carId < 5; ++carId) {
            byte[] car = canvas.getCarEntry(carId);
            if (car != null) {
                // Nine result slots. Slot 0 sums passengers and 4 the fares they pay. Slots 1 to 3
                // come from the model's stats, and 5, 7 and 8 are averages over the classes
                // served.
                short[] result = new short[9];
                // A car whose third entry, its route, is -1 skips the stat work. It still records an
                // all-zero result and adds zero to the funds.
                if (car[2] != -1) {
                    // modelStats keeps 8 shorts per car model, so a model index is multiplied by 8 to
                    // reach its block.
                    int modelBase = 8 * car[0];
                    int routeBase = 8 * car[2];
                    // The car's rate is its model's slot 3 times 3, varied by 25 percent; it later
                    // scales each class's passengers. Example: slot 3 = 100 gives about 300.
                    int scaledRate = canvas.varyByPercent(canvas.modelStats[modelBase + 3] * 3, 25, 1);
                    result[1] += (short)scaledRate;
                    // result[2] is rate / 100 times model slot 1 times 1.5; a rate of 300 with
                    // slot 1 = 12 gives 54.
                    result[2] += fromFixed(mulFixed(mulFixed(divFixed(toFixed(scaledRate), toFixed(100L)), toFixed(canvas.modelStats[modelBase + 1])), divFixed(toFixed(15L), toFixed(10L))));
                    result[3] += canvas.varyByPercent(canvas.modelStats[modelBase + 0] * 3, 15, 0);
                    byte classCount = 0;

                    for(byte passengerClass = 0; passengerClass < 8; ++passengerClass) {
                        // Only classes with a positive share add to the sums and to classCount.
                        if (routeShares[routeBase + passengerClass] > 0) {
                            // The car's tariff is an index into tariffFares, and its model's slot
                            // 2 is the quality that computeClassDemand compares with what the
                            // class expects.
                            int[] demand = computeClassDemand(canvas, passengerClass, GameCanvas.tariffFares[car[1]], canvas.fareBonusBits, canvas.modelStats[modelBase + 2]);
                            // A class's passengers are its share of demand[0], taken through
                            // percentOf and scaled by the rate, then varied by 25 percent.
                            int passengers = canvas.varyByPercent(canvas.percentOf(scaledRate, canvas.percentOf(demand[0], routeShares[routeBase + passengerClass])), 25, 0);
                            result[0] += passengers;
                            // Income adds passengers times the tariff's fare.
                            result[4] += passengers * GameCanvas.tariffFares[car[1]];
                            ++classCount;
                            result[7] += canvas.percentOf(demand[1], routeShares[routeBase + passengerClass]);
                            result[8] += canvas.percentOf(demand[2], routeShares[routeBase + passengerClass]);
                            result[5] += demand[3];
                        }
                    }

                    // classCount is 0 when every share of the car's route is zero or
                    // negative. In that case these integer divisions throw ArithmeticException.
                    result[7] = (short)(result[7] / classCount);
                    result[8] = (short)(result[8] / classCount);
                    result[5] = (short)(result[5] / classCount);
                }

                // result[6] is the net: result[4] minus result[2] and result[3]. It is what gets
                // added to the funds and to the accounts.
                result[6] = (short)(result[4] - result[2] - result[3]);
                canvas.setFunds(canvas.funds + result[6]);
                canvas.setDayResult(result, canvas.currentDistrict, day, carId);
                // Kinds 1 and 4 add the net to the entry for the current district. Kind 8 adds it
                // to the entry for the car. Any other kind leaves the accounts untouched.
                switch(accountingKind) {
                    case 1:
                    case 4:
                        accounts[canvas.currentDistrict] += result[6];
                        break;
                    case 8:
                        accounts[carId] += result[6];
                }
            }
        }

    }



    /**
     * Replaces every text key held by the game with its string from the text resource.
     */
    public static void loadTexts(GameCanvas self) {
        try {
            // The resource is decoded as windows-1251 and must fit in 15360 bytes. On entry each
            // text field holds its section name; afterwards it holds that section's text, or null
            // when the section is missing.
            loadSections("/txt.res", "windows-1251", 4096, 15360);
            self.textNewGame = getSection(self.textNewGame);
            self.textContinue = getSection(self.textContinue);
            self.textOptions = getSection(self.textOptions);
            self.textInstructions = getSection(self.textInstructions);
            self.textAbout = getSection(self.textAbout);
            self.textExit = getSection(self.textExit);
            self.textYes = getSection(self.textYes);
            self.textNo = getSection(self.textNo);
            self.textOk = getSection(self.textOk);
            self.textBack = getSection(self.textBack);
            self.textSelect = getSection(self.textSelect);
            self.textSoundOn = getSection(self.textSoundOn);
            self.textSoundOff = getSection(self.textSoundOff);
            self.textEnableSound = getSection(self.textEnableSound);
            self.textPauseTitle = getSection(self.textPauseTitle);
            self.textResume = getSection(self.textResume);
            self.textRestart = getSection(self.textRestart);
            self.textMainMenu = getSection(self.textMainMenu);
            self.textHelpIntro = getSection(self.textHelpIntro);
            self.textHelpControls = getSection(self.textHelpControls);
            self.textHelpGoal = getSection(self.textHelpGoal);
            self.textHelpMoney = getSection(self.textHelpMoney);
            self.textHelpCars = getSection(self.textHelpCars);
            self.textHelpDrivers = getSection(self.textHelpDrivers);
            self.textHelpRoutes = getSection(self.textHelpRoutes);
            self.textHelpFares = getSection(self.textHelpFares);
            self.textHelpFuel = getSection(self.textHelpFuel);
            self.textHelpRepairs = getSection(self.textHelpRepairs);
            self.textHelpRating = getSection(self.textHelpRating);
            self.textHelpDistricts = getSection(self.textHelpDistricts);
            self.textHelpPassengers = getSection(self.textHelpPassengers);
            self.textHelpTraffic = getSection(self.textHelpTraffic);
            self.textHelpWeather = getSection(self.textHelpWeather);
            self.textHelpNight = getSection(self.textHelpNight);
            self.textHelpTips = getSection(self.textHelpTips);
            self.textHelpScore = getSection(self.textHelpScore);
            self.textHelpEnd = getSection(self.textHelpEnd);
            self.textBuyCar = getSection(self.textBuyCar);
            self.textSellCar = getSection(self.textSellCar);
            self.textRepairCar = getSection(self.textRepairCar);
            self.textHireDriver = getSection(self.textHireDriver);
            self.textFireDriver = getSection(self.textFireDriver);
            self.textDriverName = getSection(self.textDriverName);
            self.textDriverSkill = getSection(self.textDriverSkill);
            self.textDriverSalary = getSection(self.textDriverSalary);
            self.textDriverMood = getSection(self.textDriverMood);
            self.textShiftStart = getSection(self.textShiftStart);
            self.textShiftEnd = getSection(self.textShiftEnd);
            self.textFuel = getSection(self.textFuel);
            self.textFuelPrice = getSection(self.textFuelPrice);
            self.textFuelEmpty = getSection(self.textFuelEmpty);
            self.textGarage = getSection(self.textGarage);
            self.textRepairCost = getSection(self.textRepairCost);
            self.textRepairDone = getSection(self.textRepairDone);
            self.textRepairNeeded = getSection(self.textRepairNeeded);
            self.textStatistics = getSection(self.textStatistics);
            self.textIncome = getSection(self.textIncome);
            self.textExpenses = getSection(self.textExpenses);
            self.textDay = getSection(self.textDay);
            self.textWeek = getSection(self.textWeek);
            self.textMonth = getSection(self.textMonth);
            self.textYear = getSection(self.textYear);
            self.textMorning = getSection(self.textMorning);
            self.textAfternoon = getSection(self.textAfternoon);
            self.textEvening = getSection(self.textEvening);
            self.textNight = getSection(self.textNight);
            self.textRushHour = getSection(self.textRushHour);
            self.textQuietHours = getSection(self.textQuietHours);
            self.textDistrict = getSection(self.textDistrict);
            self.textDistricts = getSection(self.textDistricts);
            self.textDistrictInfo = getSection(self.textDistrictInfo);
            self.textDowntown = getSection(self.textDowntown);
            self.textIndustrial = getSection(self.textIndustrial);
            self.textPlaying = getSection(self.textPlaying);
            self.textCountry = getSection(self.textCountry);
            self.textUniversity = getSection(self.textUniversity);
            self.textAirport = getSection(self.textAirport);
            self.textStation = getSection(self.textStation);
            self.textHarbour = getSection(self.textHarbour);
            self.textBank = getSection(self.textBank);
            self.textLoan = getSection(self.textLoan);
            self.textLevel = getSection(self.textLevel);
            self.textLevels = getSection(self.textLevels);
            self.textLevelComplete = getSection(self.textLevelComplete);
            self.textLevelFailed = getSection(self.textLevelFailed);
            self.textGameOver = getSection(self.textGameOver);
            self.textVictory = getSection(self.textVictory);
            self.textTimeUp = getSection(self.textTimeUp);
            self.textBankrupt = getSection(self.textBankrupt);
            self.textCongratulations = getSection(self.textCongratulations);
            self.textTryAgain = getSection(self.textTryAgain);
            self.textNextLevel = getSection(self.textNextLevel);
            self.textPreviousLevel = getSection(self.textPreviousLevel);
            self.textGoalFunds = getSection(self.textGoalFunds);
            self.textGoalRating = getSection(self.textGoalRating);
            self.textGoalTime = getSection(self.textGoalTime);
            self.textGoalCars = getSection(self.textGoalCars);
            self.textGoalRoutes = getSection(self.textGoalRoutes);
            self.textLocked = getSection(self.textLocked);
            self.textUnlocked = getSection(self.textUnlocked);
            self.textItem75 = getSection(self.textItem75);
            self.textItem76 = getSection(self.textItem76);
            self.textItem77 = getSection(self.textItem77);
            self.textItem78 = getSection(self.textItem78);
            self.textItem79 = getSection(self.textItem79);
            self.textLabelHeader = getSection(self.textLabelHeader);
            self.textLabelFooter = getSection(self.textLabelFooter);
            self.textLoading = getSection(self.textLoading);
            self.textSaving = getSection(self.textSaving);
            self.textSaved = getSection(self.textSaved);
            self.textLoadGame = getSection(self.textLoadGame);
            self.textSaveGame = getSection(self.textSaveGame);
            self.textDeleteSave = getSection(self.textDeleteSave);
            self.textEmptySlot = getSection(self.textEmptySlot);
            self.textOverwrite = getSection(self.textOverwrite);
            self.textConfirm = getSection(self.textConfirm);
            self.textCancel = getSection(self.textCancel);
            self.textCars = getSection(self.textCars);
            self.textCarModel = getSection(self.textCarModel);
            self.textCarSpeed = getSection(self.textCarSpeed);
            self.textCarComfort = getSection(self.textCarComfort);
            self.textCarCapacity = getSection(self.textCarCapacity);
            self.textCarPrice = getSection(self.textCarPrice);
            self.textCarCondition = getSection(self.textCarCondition);
            self.textCarMileage = getSection(self.textCarMileage);
            self.textCarAge = getSection(self.textCarAge);
            self.textCarValue = getSection(self.textCarValue);
            self.textCarList = getSection(self.textCarList);
            self.textFunds = getSection(self.textFunds);
            self.textRating = getSection(self.textRating);
            self.textTime = getSection(self.textTime);
            self.textScore = getSection(self.textScore);
            self.textRecord = getSection(self.textRecord);
            self.textPassenger = getSection(self.textPassenger);
            self.textDestination = getSection(self.textDestination);
            self.textPickup = getSection(self.textPickup);
            self.textDropoff = getSection(self.textDropoff);
            self.textFare = getSection(self.textFare);
            self.textTip = getSection(self.textTip);
            self.textComplaint = getSection(self.textComplaint);
            self.textWaiting = getSection(self.textWaiting);
            self.textMonday = getSection(self.textMonday);
            self.textTuesday = getSection(self.textTuesday);
            self.textWednesday = getSection(self.textWednesday);
            self.textThursday = getSection(self.textThursday);
            self.textFriday = getSection(self.textFriday);
            self.textSaturday = getSection(self.textSaturday);
            self.textSunday = getSection(self.textSunday);
            self.textHoliday = getSection(self.textHoliday);
            self.textNews = getSection(self.textNews);
            self.textEvent = getSection(self.textEvent);
            self.textAccident = getSection(self.textAccident);
            self.textTrafficJam = getSection(self.textTrafficJam);
            self.textRoadWorks = getSection(self.textRoadWorks);
            self.textStrike = getSection(self.textStrike);
            self.textFestival = getSection(self.textFestival);
            self.textConcert = getSection(self.textConcert);
            self.textMatch = getSection(self.textMatch);
            self.textHolidayRush = getSection(self.textHolidayRush);
            self.textAdvertising = getSection(self.textAdvertising);
            self.textAdvertCost = getSection(self.textAdvertCost);
            self.textAdvertEffect = getSection(self.textAdvertEffect);
            self.textRanking = getSection(self.textRanking);
            self.textPlayerName = getSection(self.textPlayerName);
            self.textEnterName = getSection(self.textEnterName);
            self.textHighScores = getSection(self.textHighScores);
            self.textBestTime = getSection(self.textBestTime);
            self.textBestIncome = getSection(self.textBestIncome);
            self.textBestRating = getSection(self.textBestRating);
            self.textSettings = getSection(self.textSettings);
            self.textVibration = getSection(self.textVibration);
            self.textLanguage = getSection(self.textLanguage);
            self.textDifficulty = getSection(self.textDifficulty);
            self.textQuitConfirm = getSection(self.textQuitConfirm);
            self.textEasy = getSection(self.textEasy);
            self.textNormal = getSection(self.textNormal);
            self.textHard = getSection(self.textHard);
            self.textExpert = getSection(self.textExpert);
            self.textVersion = getSection(self.textVersion);
            self.textCredits = getSection(self.textCredits);
            // The section table is dropped after the last lookup.
            clearSections();
            return;
        } catch (IOException e) {
            throw new IllegalStateException("Can't read txt resource");
        }
    }

    public static void changeState(GameCanvas self, short toScreen, short fromScreen) {
        System.gc(); // for old devices
        // The switch goes ahead if missionIndex is non-zero, or else only if
        // isTutorialActionAllowed agrees; when it refuses, no state at all is changed.
        if(toScreen != fromScreen && (self.missionIndex != 0 || isTutorialActionAllowed(self, self.tutorialStep, fromScreen, toScreen, (short)-1, (byte)-1))) {
            self.paused = false;
            self.transitionStep = 0;
            self.previousSlot = self.selectedSlot;
            self.frameTimer = 5;
            self.helpVisible = false;
            GameCanvas.stopMusic();
            // Cleanup for the screen being left. Screens 3 and 4 release their simulation arrays
            // and rebuild the tables loadMap cleared; 24 drops its logo; 88 restores the menus
            // saved for the report.
            switch(fromScreen) {
                case 0x01:
                case 0x28:
                    self.setBackground(null, 0, 0);
                    break;
                case 0x03:
                case 0x04:
                    releaseBuffers(self);
                    initAllTables(self);
                    break;
                case 0x18:
                    self.logoImage = null;
                    break;
                case 0x58:
                    self.savedMenuA = null;
                    self.savedMenuB = null;
                    self.restoreMenu(self.resumeScreen);
                    break;
                default:
                    break;
            }
            // Entering screens 3, 4, 24 or 40 from anywhere but screen 5 starts a transition and
            // returns. Screen 5 later switches to the target with fromScreen 5, which reaches the
            // setup here.
            switch(toScreen) {
                case 0x01:
                    self.splashStart = System.currentTimeMillis();
                    self.frameTimer = 1;
                    self.splashShown = true;
                    self.setBackground("/cover.png", 0, 0);
                    break;
                case 0x03:
                    if (fromScreen != 0x05) {
                        self.setBackground(null, 0, 0);
                        self.isHidden = false;
                        self.startTransition((short)3, fromScreen);
                        return;
                    }
                    break;
                case 0x04:
                    if(fromScreen != 0x05) {
                        self.setBackground(null, 0, 0);
                        self.startTransition((short)4, fromScreen);
                        return;
                    }
                    self.isHidden = false;
                    self.frameTimer = 1;
                    self.setViewOffset(new int[] {
                        0, 0
                    }, false);
                    break;
                case 0x05:
                case 0x06:
                    self.isHidden = true;
                    self.frameTimer = 1;
                    break;
                case 24:
                    // The logo file is named after the MIDlet-Vendor property; if it cannot be
                    // loaded, the logo stays null.
                    String logoPath = "/"+self.midlet.getAppProperty("MIDlet-Vendor")+".png";
                    try {
                        self.logoImage = Image.createImage(logoPath);
                    } catch(IOException ioex) {}
                    if(fromScreen != 0x01 && fromScreen != 0x05) {
                        self.startTransition((short)24, fromScreen);
                        return;
                    }
                    // Arriving at the main menu saves the game, except when coming from the splash
                    // screen or from screen 40 in sub-state 15.
                    if(fromScreen != 0x01 && (fromScreen != 0x28 || self.subState != 0xf)) {
                        self.saveGame(self.missionIndex, !self.goalMet, self.transitionFrom, self.accounts);
                    }
                    self.frameTimer = 1;
                    self.isHidden = true;
                    self.resetState();
                    self.subState = 0;
                    if(fromScreen != 0x01)
                        self.setBackground("/cover.png", 0, 0);
                    self.coverStep = 4;
                    // A tutorial step of -1 matches no rule in isTutorialActionAllowed, so no move
                    // is blocked.
                    self.tutorialStep = -1;
                    break;
                case 40:
                    if (fromScreen != 0x05) {
                        self.startTransition((short)40, fromScreen);
                        return;
                    }
                    break;
                case 77:
                    self.frameTimer = 1;
                    self.prepareView();
                    self.gameTimer = 3;
                    self.isHidden = true;
                    break;
                case 88:
                    self.isHidden = false;
                    self.listOffset = 0;
                    buildReportMenus(self, self.listOffset, self.selectedSlot);
                    self.listCursor = 0;
                    self.openDialog((short)88, (byte)13, (byte)3, (byte)-1);
                    break;
                default:
                    break;
            }
            // Leaving screen 5 or 24 shows the view and starts the cover timer.
            if(fromScreen == 0x05 || fromScreen == 0x18) {
                self.isHidden = false;
                self.coverTimer = 4;
            }
            // screenId is set before enterScreen and onScreenShown so they see the new screen;
            // screens 5 and 6 get no onScreenShown.
            self.dirty = true;
            self.screenId = toScreen;
            self.enterScreen(self.screenId, self.subState);
            if(self.screenId != 0x06 && self.screenId != 0x05)
                self.onScreenShown(toScreen);
            System.gc();
            return;
        }
    }

    /**
     * Derives the day's rates from the stored results for this district and day. The idle delay is
     * stats[5] percent of 3000 ms, the rating is 100 minus stats[5], and the chance of bubble kind
     * 4 comes from the number of cars not owned out of 5.
     */
    private static void setupDay(GameCanvas self, Hashtable records, int district, int day, int lastCar) {
        short[] stats = self.computeStats(records, district, district, day, day, 0, lastCar);
        // Example: stats[5] of 20 gives an idle delay of 600 ms and a rating of 80.
        self.idleDelay = self.percentOf(3000L, stats[5]);
        self.ratingValue = (short)(100 - stats[5]);
        self.spawnKind4Chance = (byte)GameCanvas.ratioOf(5-self.carsByIndex.size(), 5);
        self.dayIncome = stats[4];
        self.fareCut = (short)(-stats[2] - stats[3]);
        self.spawnKind2Chance = (short)(stats[8] + stats[7]);
        // A zero or negative sum stores -1 and returns early.
        if(self.spawnKind2Chance <= 0) {
            self.spawnKind2Chance = -1;
            return;
        }
        // spawnKind2Chance is then reused as the share of stats[8] in that sum, for example stats[8]=30
        // and stats[7]=10 give ratioOf(30, 40).
        self.spawnKind2Chance = (short)GameCanvas.ratioOf(stats[8], self.spawnKind2Chance);
    }

    private static void initDistrictTables(GameCanvas self) {
        // districts: route count, map number, packed map size (w, h) and price
        self.districtTable = new int[20];
        // District 3: 4 routes, map 2, 288 by 256, price 0x320, which is 800.
        self.districtTable[13] = 2;
        self.districtTable[12] = 4;
        self.districtTable[14] = packPoint(288, 256);
        self.districtTable[15] = 0x320;
        // District 0: 5 routes, map 3, 272 by 256, price 400.
        self.districtTable[1] = 3;
        self.districtTable[0] = 5;
        self.districtTable[2] = packPoint(272, 256);
        self.districtTable[3] = 0x190;
        // District 4: 4 routes, map 5, 272 by 256, price 700.
        self.districtTable[17] = 5;
        self.districtTable[16] = 4;
        self.districtTable[18] = packPoint(272, 256);
        self.districtTable[19] = 0x2BC;
        // District 2: 4 routes, map 4, 272 by 256, price 500.
        self.districtTable[9] = 4;
        self.districtTable[8] = 4;
        self.districtTable[10] = packPoint(272, 256);
        self.districtTable[11] = 0x1F4;
        // District 1: 4 routes, map 1, 288 by 240, price 200.
        self.districtTable[5] = 1;
        self.districtTable[4] = 4;
        self.districtTable[6] = packPoint(288, 240);
        self.districtTable[7] = 0xc8;
        // district names
        self.districtNames = new Hashtable(5);
        // Names are keyed by district id as a Byte, which is how buildReportMenus reads them.
        self.districtNames.put(new Byte((byte) 3), self.textDowntown);
        self.districtNames.put(new Byte((byte) 0), self.textIndustrial);
        self.districtNames.put(new Byte((byte) 4), self.textPlaying);
        self.districtNames.put(new Byte((byte) 2), self.textUniversity);
        self.districtNames.put(new Byte((byte) 1), self.textCountry);
        // Five labels, filled in the same mixed order as their text fields.
        self.labelTable = new String[5];
        self.labelTable[0] = self.textItem75;
        self.labelTable[2] = self.textItem76;
        self.labelTable[1] = self.textItem77;
        self.labelTable[3] = self.textItem78;
        self.labelTable[4] = self.textItem79;
        // initRouteTables runs last, after districtTable, districtNames and labelTable are all filled.
        initRouteTables(self);
    }

    /**
     * Reads a sprite atlas resource into a table keyed by "/<image name>.png", each value a
     * Hashtable from Short frame index to Rect(x, y, width, height). On a read error, whatever was
     * read so far is returned.
     */
    public static Hashtable loadSprites(BattleTables self, String path) {
        java.util.Hashtable images = null;
        try {
            images = new java.util.Hashtable();
            // The resource must fit in 15360 bytes, or readResourceBytes throws.
            byte[] arr = readResourceBytes(path, 4096, 15360);
            java.io.DataInputStream dis = new java.io.DataInputStream(new java.io.ByteArrayInputStream(arr));
            self.readString(dis); // header name, unused
            // After the header come the number of images and, for each image, its file name and
            // frame count followed by five little-endian ints per frame.
            int size = readIntLe(dis);
            for(int i=0; i!=size; i++) {
                java.util.Hashtable hh = new java.util.Hashtable();
                String filename = self.readString(dis);
                int count = readIntLe(dis);
                for(int p = 0; p!=count; p++) {
                    int idx = readIntLe(dis); // idx of element
                    int x = readIntLe(dis); // x
                    int y = readIntLe(dis); // y
                    int w = readIntLe(dis); // width
                    int h = readIntLe(dis); // height
                    hh.put(new Short((short) idx), new Rect(x, y, w, h));
                }
                // The stored name's last four characters are replaced with ".png".
                images.put("/"+filename.substring(0, filename.length()-4)+".png", hh);
            }
        } catch (IOException e) {
            System.err.println(e.toString());
        }
        return images;
    }


    /**
     * Reads a map file into the three tile layers of aDest: one skipped byte, two skipped strings,
     * an image name, then three byte arrays, each with a little-endian length. Each layer is a
     * list of (x, y, frame) byte triples that renderLayers draws.
     */
    private void loadLayers(String aFileName, Sprite aDest) {
        InputStream is = null;
        try {
            // posX and posY are reset before reading.
            aDest.posX = -1;
            aDest.posY = -1;
            is = getClass().getResourceAsStream(aFileName);
            DataInputStream in = new DataInputStream(is);
            in.readByte();
            readString(in);
            readString(in);
            String szImg = readString(in);
            String szImg2 = "/" + szImg.substring(0, szImg.length() - 4) + ".png";
            int size = readIntLe(in);
            aDest.indexData = new byte[size];
            for (int i6 = 0; i6 != size; i6++) {
                aDest.indexData[i6] = in.readByte();
            }
            int size2 = readIntLe(in);
            aDest.maskData = new byte[size2];
            for (int i9 = 0; i9 != size2; i9++) {
                aDest.maskData[i9] = in.readByte();
            }
            int size3 = readIntLe(in);
            aDest.paletteData = new byte[size3];
            for (int i12 = 0; i12 != size3; i12++) {
                aDest.paletteData[i12] = in.readByte();
            }
        } catch (IOException e) {
            System.err.println(e.toString());
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }
    }


    /**
     * Stores the map size in pixels, used by renderLayers to clamp the cache window.
     */
    private void setSize(int maxX, int maxY) {
        this.mapWidth = maxX;
        this.mapHeight = maxY;
    }

    /**
     * Draws a window of the map from the cached layer image. The cache is re-rendered centred on
     * the window first when it does not exist yet or does not fully cover the window.
     */
    public final void drawLayer(Graphics gr, Sprite src, int minX, int minY, int aLeft, int aTop, int actualWidth, int actualHeight) {
        // The cache covers the window only when its position lies at or before the window on both
        // axes and its far edges reach past the window's.
        if (src.mask == null || src.posX > minX || src.posX + src.width < minX + actualWidth || src.posY > minY || src.posY + src.height < minY + actualHeight) {
            renderLayers(src, minX, minY, actualWidth, actualHeight);
            if (src.mask != null) {
                drawClipped(gr, src.mask, aLeft, aTop, minX - src.posX, minY - src.posY, actualWidth, actualHeight);
                return;
            }
            return;
        }
        // The source position is the window's offset inside the cache.
        drawClipped(gr, src.mask, aLeft, aTop, minX - src.posX, minY - src.posY, actualWidth, actualHeight);
    }

    // Redraws the cached layer image; each layer holds (x, y, frame) triples with x and y in 8-pixel units.
    private void renderLayers(Sprite src, int minX, int minY, int actualWidth, int actualHeight) {
        short cacheWidth = src.width;
        short cacheHeight = src.height;
        // The cache image and its Graphics are created on first use, at the sprite's width and
        // height.
        if (src.mask == null) {
            src.mask = Image.createImage(src.width, src.height);
            src.graphics = src.mask.getGraphics();
        }
        Image patternImage = src.image;
        int layer1Size = src.indexData.length;
        int layer2Size = src.maskData.length;
        int layer3Size = src.paletteData.length;
        // Centres the cached image on the window; the shift happens before the subtraction.
        // Example: width 240, window 176 and minX 100 give left 68. The right edge is clamped to
        // the map width, but the left edge is not clamped at 0.
        int left = minX - (src.width - actualWidth >> 1);
        if (left + actualWidth > this.mapWidth) {
            left = this.mapWidth - actualWidth;
        }
        src.posX = left;
        int top = minY - (src.height - actualHeight >> 1);
        if (top + actualHeight > this.mapHeight) {
            top = this.mapHeight - actualHeight;
        }
        src.posY = top;
        Graphics g = src.graphics;
        int minX2 = src.posX;
        int minY2 = src.posY;
        // The cache is cleared to black, then the three layers are drawn in order, later ones over
        // earlier ones.
        g.setClip(0, 0, src.width, src.height);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, src.width, src.height);
        for (int i = 0; i < layer1Size; i += 3) {
            // Bytes are signed, so negative values are raised by 256 to give tile positions 0 to
            // 255, then multiplied by 8 for pixels. Example: byte -56 is 200, which is x 1600.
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
            // Tiles starting 70 or more pixels before the cache, or at or past its far edges, are
            // skipped.
            if (tx2 > -70 && tx2 < cacheWidth && ty2 > -70 && ty2 < cacheHeight) {
                Rect crop = src.frames[tidx];
                if (crop != null && ty2 + crop.bottom > 0 && tx2 + crop.right > 0) {
                    int cropHeight = crop.bottom;
                    int effWidth = crop.right;
                    int effY = ty2;
                    int effX = tx2;
                    if (tx2 < 0) {
                        effWidth += effX;
                        effX = 0;
                    }
                    if (effY < 0) {
                        cropHeight += effY;
                        effY = 0;
                    }
                    if (effY + cropHeight >= cacheHeight) {
                        cropHeight = cacheHeight - effY;
                    }
                    if (effX + effWidth >= cacheWidth) {
                        effWidth = cacheWidth - effX;
                    }
                    // The clip trims the tile to the cache, and the pattern image is drawn offset
                    // so the frame's source rect lands at the tile's position.
                    g.setClip(effX, effY, effWidth, cropHeight);
                    g.drawImage(patternImage, tx2 - crop.left, ty2 - crop.top, 20);
                }
            }
        }
        // Second layer, drawn the same way over the first.
        for (int i = 0; i < layer2Size; i += 3) {
            int tx3 = src.maskData[i];
            int ty4 = src.maskData[i + 1];
            if (tx3 < 0) {
                tx3 += 256;
            }
            if (ty4 < 0) {
                ty4 += 256;
            }
            byte tidx3 = src.maskData[i + 2];
            int tx4 = (tx3 * 8) - minX2;
            int ty5 = (ty4 * 8) - minY2;
            if (tx4 > -70 && tx4 < cacheWidth && ty5 > -70 && ty5 < cacheHeight) {
                Rect crop2 = src.frames[tidx3];
                if (crop2 != null && ty5 + crop2.bottom > 0 && tx4 + crop2.right > 0) {
                    int cropHeight2 = crop2.bottom;
                    int effWidth2 = crop2.right;
                    int effY2 = ty5;
                    int effX2 = tx4;
                    if (tx4 < 0) {
                        effWidth2 += effX2;
                        effX2 = 0;
                    }
                    if (effY2 < 0) {
                        cropHeight2 += effY2;
                        effY2 = 0;
                    }
                    if (effY2 + cropHeight2 >= cacheHeight) {
                        cropHeight2 = cacheHeight - effY2;
                    }
                    if (effX2 + effWidth2 >= cacheWidth) {
                        effWidth2 = cacheWidth - effX2;
                    }
                    g.setClip(effX2, effY2, effWidth2, cropHeight2);
                    g.drawImage(patternImage, tx4 - crop2.left, ty5 - crop2.top, 20);
                }
            }
        }
        // Third layer, drawn the same way over both.
        for (int i = 0; i < layer3Size; i += 3) {
            int tx5 = src.paletteData[i];
            int ty7 = src.paletteData[i + 1];
            if (tx5 < 0) {
                tx5 += 256;
            }
            if (ty7 < 0) {
                ty7 += 256;
            }
            byte tmask = src.paletteData[i + 2];
            int tx6 = (tx5 * 8) - minX2;
            int ty8 = (ty7 * 8) - minY2;
            if (tx6 > -70 && tx6 < cacheWidth && ty8 > -70 && ty8 < cacheHeight) {
                Rect crop3 = src.frames[tmask];
                if (crop3 != null && ty8 + crop3.bottom > 0 && tx6 + crop3.right > 0) {
                    int cropHeight3 = crop3.bottom;
                    int effWidth3 = crop3.right;
                    int effY3 = ty8;
                    int effX3 = tx6;
                    if (tx6 < 0) {
                        effWidth3 += effX3;
                        effX3 = 0;
                    }
                    if (effY3 < 0) {
                        cropHeight3 += effY3;
                        effY3 = 0;
                    }
                    if (effY3 + cropHeight3 >= cacheHeight) {
                        cropHeight3 = cacheHeight - effY3;
                    }
                    if (effX3 + effWidth3 >= cacheWidth) {
                        effWidth3 = cacheWidth - effX3;
                    }
                    g.setClip(effX3, effY3, effWidth3, cropHeight3);
                    g.drawImage(patternImage, tx6 - crop3.left, ty8 - crop3.top, 20);
                }
            }
        }
    }

    /**
     * Line height of each of the four styles: the height of its '4' glyph.
     */
    public final byte[] getFontHeights(Rect[] glyphs) {
        byte[] heights = new byte[4];
        for (byte i = 0; i < 4; i = (byte) (i + 1)) {
            heights[i] = (byte) glyphs[glyphIndex('4', i)].bottom;
        }
        return heights;
    }

    /**
     * Turns off the extra bounds; the stored values stay but are ignored.
     */
    public static void clearClipBounds() {
        clipBoundsSet = false;
    }

    /**
     * Reads a whole resource through a bufSize buffer into a resSize array and returns a copy
     * trimmed to the bytes read. Any failure, including a missing resource or more than resSize
     * bytes, becomes an IllegalStateException naming the file.
     */
    public static byte[] readResourceBytes(String fileName, int bufSize, int resSize) {
        byte[] buf = new byte[bufSize];
        byte[] res = new byte[resSize];
        int total = 0;
        try {
            InputStream is = BattleTables.class.getResourceAsStream(fileName);
            while (true) {
                // read returns -1 at the end of the stream; 0 is treated as the end as well.
                int bytesRead = is.read(buf);
                if (bytesRead <= 0) {
                    break;
                }
                if (total + bytesRead > res.length) {
                    throw new IllegalArgumentException("too small buf size");
                }
                System.arraycopy(buf, 0, res, total, bytesRead);
                total += bytesRead;
            }
            is.close();
            // The result is trimmed to exactly the bytes read.
            byte[] ret = new byte[total];
            System.arraycopy(res, 0, ret, 0, total);
            return ret;
        } catch (Exception e) {
            throw new IllegalStateException("can't read resource: " + fileName);
        }
    }

    /**
     * Decodes the resource with the named decoder and splits it into sections, returning the
     * number of sections. Only "UTF-16LE" and "windows-1251" pick a decoder, and any failure is
     * rethrown as an IOException naming the file.
     */
    private static int loadSections(String fileName, String encoding, int bufSize, int resSize) throws IOException {
        textSections = new Hashtable();
        InputStream in = null;
        int n;
        char[] file = null;
        try {
            in = new ByteArrayInputStream(readResourceBytes(fileName, bufSize, resSize));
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

    private static char[] readUtf16(InputStream in) throws IOException {
        StringBuffer s = new StringBuffer();
        while (true) {
            int symbol = in.read();
            if (symbol != -1) {
                // Each char is two bytes, low byte first. An odd byte count makes the last read()
                // return -1, which shifted and or-ed into the char gives 0xFF00 plus the last byte.
                s.append((char) (symbol | (in.read() << 8)));
            } else {
                return s.toString().toCharArray();
            }
        }
    }

    /**
     * Maps single bytes to chars. Bytes 192 and above become consecutive code points from 1040,
     * 160 to 191 go through the first 32 chars of the table string, 145 to 151 through the 7 after
     * them, and every other byte is kept as is. Example: byte 200 gives 1048.
     */
    private static char[] readWindows1251(InputStream in) throws IOException {
        StringBuffer s = new StringBuffer();
        while (true) {
            int symbol = in.read();
            if (symbol != -1) {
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
                // A '[' not followed by a second '[' starts a new header, and the previous key and
                // value are stored first. A text ending in '[' reads past its end here and is
                // reported as a format error.
                if (b[j] == '[' && b[j + 1] != '[') {
                    if (key != null) {
                        textSections.put(key, val.toString().toCharArray());
                        val = new StringBuffer();
                        key = null;
                        n++;
                    }
                    for (int k = j + 1; k < b.length; k++) {
                        if (b[k] == ']') {
                            key = new String(b, j + 1, k - (j + 1));
                            // j lands on the char after ']', which the check below still keeps as
                            // the first char of the value. A header with no closing ']' leaves key
                            // null and the header text goes into the value.
                            j = k + 1;
                            break;
                        }
                    }
                } else if (b[j] == '[' && b[j + 1] == '[') {
                    // "[[" yields one bracket: j steps over the first and the second is appended
                    // below.
                    j++;
                }
                // Carriage returns are dropped, and so is a newline right before a '[', so a
                // section does not end with the line break before the next header.
                if (b[j] != '\r') {
                    if (j + 1 < b.length) {
                        if (b[j + 1] != '[' || b[j] != '\n') {
                            val.append(b[j]);
                        }
                    } else if (b[j] != '\n') {
                        val.append(b[j]);
                    }
                }
            }
            // The last section is stored after the loop. Text with no header at all would be
            // stored under a null key, which Hashtable refuses, and that becomes the format error.
            textSections.put(key, val.toString().toCharArray());
            return n + 1;
        } catch (Exception e) {
            throw new IllegalArgumentException("Wrong format");
        }
    }

    private static void clearSections() {
        textSections = null;
    }

    /**
     * Returns a new String with the section's text, or null when the section is absent.
     */
    private static String getSection(String key) {
        char[] chars = (char[]) textSections.get(key);
        if (chars == null) {
            return null;
        }
        return new String(chars);
    }

    public final void setUiSheet(Image sheet) {
        this.uiSheet = sheet;
    }

    /**
     * Both must be set before drawText, which reads the rects by glyphIndex number.
     */
    public final void setFont(Image font, Rect[] glyphs) {
        this.fontImage = font;
        this.fontGlyphs = glyphs;
    }

    /**
     * Writes the 8 stats of one model at model * 8. Slots 1, 3, 4, 5, 6 and 7 are copied from the
     * arguments; slots 0 and 2 are derived from the share.
     */
    private static void setModelStats(byte model, byte marketShare, byte numCabs, byte speed, short acceptRequestProb, short declineRequestProb, short iconFrame, short price, GameCanvas gc) {
        gc.modelStats[(model * 8) + 1] = numCabs;
        gc.modelStats[(model * 8) + 3] = speed;
        gc.modelStats[(model * 8) + 4] = acceptRequestProb;
        gc.modelStats[(model * 8) + 5] = declineRequestProb;
        gc.modelStats[(model * 8) + 6] = iconFrame;
        // Example: share 30 gives 0.3, so slot 0 is 0.3 * 20 * 3 = 18 and slot 2 is 0.3 * 15 * 10
        // = 45.
        long shareFraction = divFixed(toFixed(marketShare), toFixed(100L));
        gc.modelStats[(model * 8) + 0] = (short) fromFixed(mulFixed(mulFixed(shareFraction, toFixed(20L)), divFixed(toFixed(30L), toFixed(10L))));
        gc.modelStats[(model * 8) + 2] = (short) fromFixed(mulFixed(mulFixed(shareFraction, toFixed(15L)), toFixed(10L)));
        // Slot 2 is rounded down to a multiple of 5, so 47 would become 45.
        gc.modelStats[(model * 8) + 2] = (short) ((gc.modelStats[(model * 8) + 2] / 5) * 5);
        gc.modelStats[(model * 8) + 7] = price;
    }

    /**
     * Runs one simulation tick of the day. It moves pedestrians and ages their bubbles, gives a
     * free pedestrian a new bubble every 650 ms, and runs the taxi job states. It then steps every
     * vehicle, and on update steps it searches for passengers, chooses drop points, steers every
     * vehicle and turns the clock hand.
     */
    private static void updateCabs(GameCanvas gc, int kind1Chance, int idleDelay, int spawnKind4Chance, int spawnKind2Chance) {
        // An update step starts once elapsedTime reaches lastUpdateTime; it is reset at the end of
        // this method.
        boolean updateDue = gc.elapsedTime - gc.lastUpdateTime >= 0;
        for (short base = 0; base < gc.pedestrians.length; base = (short) (base + 17)) {
            // Riding (1) and awaited (3) pedestrians do not walk.
            switch (gc.pedestrians[base + 12]) {
                case 1:
                case 3:
                    break;
                default:
                    moveSegment(gc, gc.pedestrians, gc.trackInfo, base / 17, gc.vehicles, updateDue);
                    if (gc.pedestrians[base + 15] != 0) {
                        // A bubble lasts 1600 ms. Until then slot 16 is its age times 26;
                        // afterwards both slots are cleared.
                        if (gc.elapsedTime - gc.pedestrians[base + 14] > 1600L) {
                            gc.pedestrians[base + 15] = 0;
                            gc.pedestrians[base + 16] = 0;
                            break;
                        } else {
                            gc.pedestrians[base + 16] = ((int) gc.elapsedTime - gc.pedestrians[base + 14]) * 26;
                            break;
                        }
                    } else {
                        break;
                    }
            }
        }
        if (updateDue && gc.elapsedTime - gc.lastSpawnTime > 650) {
            gc.lastSpawnTime = (int) gc.elapsedTime;
            int pedestrianCount = gc.pedestrians.length / 17;
            // Random start in the range 0 to pedestrianCount - 2. The loop then steps round from it
            // and stops at the first free, in-view record; if none fits, pedestrian ends back at the
            // start and is still used.
            int pedestrian = gc.percentOf(pedestrianCount - 2, gc.randomPercent(true));
            // Looks for a free entry that lies inside the visible area.
            for (int i = 0; i < pedestrianCount; i++) {
                pedestrian++;
                if (pedestrian >= pedestrianCount) {
                    pedestrian = 0;
                }
                if (gc.pedestrians[(pedestrian * 17) + 15] == 0 && gc.pedestrians[(pedestrian * 17) + 12] == 0) {
                    int x = gc.pedestrians[(pedestrian * 17) + 0];
                    int y = gc.pedestrians[(pedestrian * 17) + 1];
                    // The visible area is 176000 by 204000 units from cameraX and cameraY, with
                    // positions apparently in thousandths of a pixel.
                    if (x >= gc.cameraX && x <= gc.cameraX + 176000 && y >= gc.cameraY && y <= gc.cameraY + 204000) {
                        break;
                    }
                }
            }
            // Half the time the bubble is kind 4 with chance spawnKind4Chance, else kind 1.
            // Otherwise it is kind 1 with chance kind1Chance, then kind 2 with chance
            // spawnKind2Chance, else kind 3.
            int r = gc.randomPercent(true);
            if (r < 50) {
                if (gc.randomPercent(true) < spawnKind4Chance) {
                    startBubble(gc.elapsedTime, gc.pedestrians, pedestrian * 17, (byte) 4);
                } else {
                    startBubble(gc.elapsedTime, gc.pedestrians, pedestrian * 17, (byte) 1);
                }
            } else if (gc.randomPercent(true) < kind1Chance) {
                startBubble(gc.elapsedTime, gc.pedestrians, pedestrian * 17, (byte) 1);
            } else if (gc.randomPercent(true) < spawnKind2Chance) {
                startBubble(gc.elapsedTime, gc.pedestrians, pedestrian * 17, (byte) 2);
            } else {
                startBubble(gc.elapsedTime, gc.pedestrians, pedestrian * 17, (byte) 3);
            }
        }
        for (byte index = 0; index < gc.vehicleCount; index = (byte) (index + 1)) {
            int segOffset = index * 19;
            // Body type 0 marks the player's taxis; only they run the job states.
            boolean isTaxi = gc.vehicles[segOffset + 16] == 0;
            if (isTaxi) {
                switch (gc.vehicles[segOffset + 12]) {
                    case 0:
                        // Idle (0) lasts idleDelay ms, then the taxi starts searching (4) and
                        // shows badge frame 158.
                        if (gc.elapsedTime - gc.vehicles[segOffset + 14] > idleDelay) {
                            gc.vehicles[segOffset + 12] = 4;
                            gc.vehicles[segOffset + 18] = 158;
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        // Carrying (3) lasts 3000 ms, then the taxi starts looking for a drop
                        // point (5).
                        if (gc.elapsedTime - gc.vehicles[segOffset + 14] > 3000L) {
                            gc.vehicles[segOffset + 12] = 5;
                            break;
                        } else {
                            break;
                        }
                    case 6:
                    case 7:
                        int passengerBase = gc.vehicles[segOffset + 15] * 17;
                        // offs is the remaining distance to the leg target on the moving axis;
                        // arrival means within 3 pixels either way.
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
                        int offs2 = offs / 1000;
                        if ((offs2 >= 0 && offs2 < 3) || (offs2 < 0 && offs2 > -3)) {
                            // State 6 picks the passenger up and moves to state 3. State 7 drops
                            // them off, frees the vehicle with state 0, and puts the passenger
                            // back on the street with a bubble of one of three kinds.
                            if (gc.vehicles[segOffset + 12] == 6) {
                                gc.pedestrians[passengerBase + 12] = 1;
                                gc.vehicles[segOffset + 12] = 3;
                                gc.vehicles[segOffset + 18] = 157;
                            } else {
                                gc.pedestrians[passengerBase + 3] = 5;
                                gc.pedestrians[passengerBase + 12] = 0;
                                gc.pedestrians[passengerBase + 7] = (int) gc.elapsedTime;
                                gc.pedestrians[passengerBase + 13] = (int) gc.elapsedTime;
                                gc.vehicles[segOffset + 12] = 0;
                                gc.vehicles[segOffset + 18] = -1;
                                if (gc.randomPercent(true) < kind1Chance) {
                                    gc.firstKindCount++;
                                    startBubble(gc.elapsedTime, gc.pedestrians, passengerBase, (byte) 1);
                                } else if (gc.randomPercent(true) <= gc.secondKindChance) {
                                    gc.secondKindCount++;
                                    startBubble(gc.elapsedTime, gc.pedestrians, passengerBase, (byte) 2);
                                } else {
                                    gc.thirdKindCount++;
                                    startBubble(gc.elapsedTime, gc.pedestrians, passengerBase, (byte) 3);
                                }
                                gc.incomeShown = syncClock(gc, gc.dayIncome, gc.incomeShown);
                            }
                            // The state time is reset and startLeg heads for the current waypoint
                            // again, since slot 5 had pointed at the passenger or the drop point.
                            gc.vehicles[segOffset + 14] = (int) gc.elapsedTime;
                            startLeg(gc.elapsedTime, segOffset, gc.vehicles, gc.routeTable);
                            break;
                        }
                        break;
                }
            }
            // Every vehicle, taxi or not, moves on each tick.
            stepSegment(gc, index, gc.vehicles, gc.routeTable);
            // Searching and steering run only on update steps, and only for the player's taxis.
            if (updateDue && isTaxi) {
                switch (gc.vehicles[segOffset + 12]) {
                    case 4:
                        // minGap is idleDelay, so a passenger who was just dropped off is not
                        // picked up again straight away.
                        int nearbyPedestrian = findNearbyPassenger(gc.elapsedTime, gc.vehicles, segOffset, gc.pedestrians, idleDelay);
                        if (nearbyPedestrian >= 0) {
                            gc.vehicles[segOffset + 15] = nearbyPedestrian;
                            int nearbyBase = nearbyPedestrian * 17;
                            // The found pedestrian waits (slot 3 = 5) and is marked awaited (3).
                            // The taxi's target becomes the pedestrian's y or x, depending on
                            // direction.
                            gc.pedestrians[nearbyBase + 3] = 5;
                            gc.pedestrians[nearbyBase + 12] = 3;
                            gc.vehicles[segOffset + 12] = 6;
                            switch (gc.vehicles[segOffset + 10]) {
                                case 0:
                                case 1:
                                    gc.vehicles[segOffset + 5] = gc.pedestrians[nearbyBase + 1];
                                    break;
                                case 2:
                                case 3:
                                    gc.vehicles[segOffset + 5] = gc.pedestrians[nearbyBase + 0];
                                    break;
                            }
                        }
                        break;
                    case 5:
                        // chooseDropPoint leaves state 5 in place until it finds a sidewalk to
                        // stop beside.
                        chooseDropPoint(gc, segOffset, gc.vehicles, gc.trackInfo, gc.pedestrians);
                        break;
                }
            }
        }
        if (updateDue) {
            // lastUpdateTime becomes the current time, and steering runs after every vehicle has
            // moved.
            gc.lastUpdateTime = (int) gc.elapsedTime;
            for (byte index = 0; index < gc.vehicleCount; index = (byte) (index + 1)) {
                steerVehicle(gc, index, gc.vehicles, gc.pedestrians, gc.routeTable);
            }
            // The hand's angle starts at 450, which is 90, and drops by 360 over the 120000 ms
            // day, so the hand turns once clockwise from the top with a radius of 5 pixels.
            // Example: at the quarter mark the angle is 360, giving dx 5 and dy 0, pointing right.
            int angle = 450 - gc.percentOf(360L, GameCanvas.ratioOf((int) (gc.elapsedTime - gc.phaseStart), 120000));
            long radius = toFixed(5L);
            gc.lineDx = fromFixed(mulFixed(cosFixed(angle), radius));
            gc.lineDy = fromFixed(mulFixed(sinFixed(angle), radius));
        }
    }

	
	
	/**
	 * Handle key pressed
	 */
	private static void handleKey(GameCanvas game, int keyCode, int action) {
		// While the options overlay is open (menuState 2), up and down move its selection, fire
		// toggles music or sound, and the pause action closes it. Any other menuState except 4
		// takes the key without acting.
		if(action > 0 && game.menuState != 4 && !game.isHidden) {
			if(game.menuState == 2) {
				switch(action) {
				case Canvas.UP:
					game.adjustSubMenu(game.optionsConfig, game.optionsItems, -1, 4);
					return;
				case Canvas.DOWN:
					game.adjustSubMenu(game.optionsConfig, game.optionsItems, 1, 4);
					return;
				case Canvas.FIRE: {
					int selected = game.optionsConfig[7];
					boolean changed = false;
					switch(selected) {
					case 2:
						// Music toggles within 1000 ms of the last one are ignored.
						if(System.currentTimeMillis() - game.lastToggleTime < 1000L) {
							return;
						}

						if(game.musicEnabled) {
							// Music counts as off only if stopMusic reports success. When
							// re-enabled, it stays on only if the current screen has music and it
							// starts.
							game.musicEnabled = !GameCanvas.stopMusic();
						} else {
							game.musicEnabled = true;
							if(game.musicFor(game.screenId) != null) {
								game.musicEnabled = game.startMusic(game.screenId);
							}
						}

						changed = true;
						game.lastToggleTime = System.currentTimeMillis();
						break;
					case 3:
						game.soundEnabled = !game.soundEnabled;
						changed = true;
						break;
					default:
						break;
					}

					// The overlay is rebuilt so the on and off text updates, keeping its scroll
					// and selection.
					if(changed) {
						setupOptionsMenu(game, game.musicEnabled, game.soundEnabled, false, game.optionsConfig[6], game.optionsConfig[7]);
						game.optionsConfig[7] = selected;
						return;
					}
					break;
				}
				case 275963:
					// Selection -1 means nothing was picked, so updateState just closes the
					// overlay.
					game.optionsConfig[7] = -1;
					break;
				default:
					return;
				}

				// menuState 3 starts the overlay's closing, timed from this moment.
				game.stateStartTime = (int)(game.elapsedTime + game.pauseOffset);
				game.menuState = 3;
			}

			return;
		}

		switch(action) {
		case Canvas.UP:
			// Navigation needs menuMode 1 or 5; in mode 2, up and down close or open a panel
			// instead.
			if(game.menuMode != 1 && game.menuMode != 5) {
				if(game.menuMode == 2) {
					game.setPanelOpen(false);
				}

				return;
			}

			// While a dialog takes input (inputState 2), up and down move its cursor.
			if(game.inputState == 2) {
				game.moveCursor(false);
				return;
			}

			switch(game.screenId) {
			case 3:
				switch(game.subState) {
				case 2:
					// Up is undone when it would leave the selection below 2, and down (further
					// on) is undone above 6, so the settings list stays on items 2 to 6.
					if(game.settingsPanelState == 2 && game.stepMenuSelection((byte)1, -1) < 2) {
						game.stepMenuSelection((byte)1, 1);
					}
					break;
				case 7:
					if(game.buyPanelState == 2) {
						game.dispatchAction((byte)-1, (byte)-1, game.otherBuyFocus(game.eventParam));
						game.focusBuyMenu(game.screenId, game.subState, game.eventParam);
					}
					break;
				default:
					break;
				}
				break;
			case 4:
				// On screen 4, each arrow jumps the view to an edge; up goes to y 0 and keeps x.
				game.setViewOffset(new int[]{game.cameraX / 1000, 0}, false);
				break;
			case 24:
				if(game.subState == 0) {
					game.stepMenuSelection((byte)0, -1);
				}
				break;
			case 40:
				switch(game.subState) {
				case 8:
					game.stepMenuSelection((byte)0, -1);
					break;
				case 9:
					game.stepCarousel(-1);
					break;
				case 15:
					game.moveKeyboardCursor(Canvas.UP);
					break;
				case 16:
					game.stepMissionList(false);
					break;
				default:
					break;
				}
				break;
			case 88:
				switch(game.subState) {
				case 13:
					game.moveReportFocus(false);
					return;
				case 14:
					game.setInfoPanel(false);
					break;
				default:
					break;
				}
				return;
			default:
				break;
			}
			break;
		case Canvas.LEFT:
			if(game.inputState == 2) {
				game.toggleDialogChoice();
				return;
			}

			if(game.menuMode != 1 && game.menuMode != 5) {
				return;
			}

			switch(game.screenId) {
			case 3:
				switch(game.subState) {
				case 1:
					// stepMenuSelection returns the new selection. Row 0 is the header icon, so
					// subtracting 1 turns it into a zero-based selectedIndex into activeCars.
					game.selectedIndex = (byte)(game.stepMenuSelection((byte)0, -1) - 1);
					game.dispatchAction((byte)3, (byte)-1, (byte)-1);
					break;
				case 2:
					if(game.settingsPanelState == 2) {
						switch(game.getMenuConfig((byte)1)[7]) {
						case 2: {
							Object[] row = game.getMenuContent((byte)1);
							// previousRoute keeps the car's route as it was before buildRouteRow
							// steps it.
							game.previousRoute = game.getCarEntry(game.activeCars[game.selectedIndex])[2];
							row[2] = game.buildRouteRow(game.textRoute, -1, game.activeCars[game.selectedIndex], game.textStyle);
							game.dispatchAction((byte)-1, (byte)-1, (byte)3);
							break;
						}
						case 4: {
							Object[] row;
							(row = game.getMenuContent((byte)1))[4] = game.buildTariffRow(game.textTariff, -1, game.activeCars[game.selectedIndex]);
							game.drawnFlag = false;
							break;
						}
						default:
							break;
						}
					}
					break;
				case 7:
					if(game.buyPanelState == 2) {
						if(game.eventParam == 6) {
							game.selectOption(-1);
						} else {
							game.toggleBuyChoice();
						}
					}
					break;
				default:
					break;
				}
				break;
			case 4:
				// Left goes to x 0 and keeps y.
				game.setViewOffset(new int[]{0, game.cameraY / 1000}, false);
				break;
			case 24:
				if(game.subState == 18) {
					// The mission under the cursor becomes the nearest reachable one, found by
					// reachableMission.
					game.selectedMission = game.reachableMission(game.stepMenuSelection((byte)1, -1) + 1, game.missionList, game.missionRecords);
				}
				break;
			case 40:
				switch(game.subState) {
				case 9:
					game.stepCarousel(-1);
					break;
				case 15:
					game.moveKeyboardCursor(Canvas.LEFT);
					break;
				case 16:
					if(game.canSelect) {
						game.selectMission(game.stepMenuSelection((byte)1, -1), game.missionList, true, game.missionRecords);
					}
					break;
				case 17:
					if(4 == game.keyboardMode) {
						game.toggleState = (byte)(game.toggleState == 0?1:0);
					}
					break;
				case 18:
					game.selectedMission = game.reachableMission(game.stepMenuSelection((byte)1, -1) + 1, game.missionList, game.missionRecords);
					break;
				default:
					break;
				}
				break;
			case 88:
				switch(game.subState) {
				case 13:
					game.scrollList(game.listOffset, -1);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case Canvas.RIGHT:
			if(game.inputState == 2) {
				game.toggleDialogChoice();
				return;
			}

			if(game.menuMode != 1 && game.menuMode != 5) {
				return;
			}

			switch(game.screenId) {
			case 3:
				switch(game.subState) {
				case 1:
					game.selectedIndex = (byte)(game.stepMenuSelection((byte)0, 1) - 1);
					game.dispatchAction((byte)3, (byte)-1, (byte)-1);
					break;
				case 2:
					if(game.settingsPanelState == 2) {
						switch(game.getMenuConfig((byte)1)[7]) {
						case 2: {
							Object[] row = game.getMenuContent((byte)1);
							game.previousRoute = game.getCarEntry(game.activeCars[game.selectedIndex])[2];
							row[2] = game.buildRouteRow(game.textRoute, 1, game.activeCars[game.selectedIndex], game.textStyle);
							game.dispatchAction((byte)-1, (byte)-1, (byte)3);
							break;
						}
						case 4: {
							Object[] row;
							(row = game.getMenuContent((byte)1))[4] = game.buildTariffRow(game.textTariff, 1, game.activeCars[game.selectedIndex]);
							game.drawnFlag = false;
							break;
						}
						default:
							break;
						}
					}
					break;
				case 7:
					if(game.buyPanelState == 2) {
						if(game.eventParam == 6) {
							game.selectOption(1);
						} else {
							game.toggleBuyChoice();
						}
					}
					break;
				default:
					break;
				}
				break;
			case 4:
				// Jumps to the right limit, derived from renderer.mapWidth minus 176, and keeps the
				// current y.
				game.setViewOffset(new int[]{game.renderer.mapWidth - 176, game.cameraY / 1000}, false);
				break;
			case 24:
				if(game.subState == 18) {
					game.selectedMission = game.reachableMission(game.stepMenuSelection((byte)1, 1) + 1, game.missionList, game.missionRecords);
				}
				break;
			case 40:
				switch(game.subState) {
				case 9:
					game.stepCarousel(1);
					break;
				case 15:
					game.moveKeyboardCursor(Canvas.RIGHT);
					break;
				case 16:
					if(game.canSelect) {
						game.selectMission(game.stepMenuSelection((byte)1, 1), game.missionList, true, game.missionRecords);
					}
					break;
				case 17:
					if(game.keyboardMode == 4) {
						game.toggleState = (byte)(game.toggleState == 0?1:0);
					}
					break;
				case 18:
					game.selectedMission = game.reachableMission(game.stepMenuSelection((byte)1, 1) + 1, game.missionList, game.missionRecords);
					break;
				default:
					break;
				}
				break;
			case 88:
				switch(game.subState) {
				case 13:
					game.scrollList(game.listOffset, 1);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case Canvas.DOWN:
			if(game.menuMode != 1 && game.menuMode != 5) {
				if(game.menuMode == 2) {
					game.setPanelOpen(true);
				}

				return;
			}

			if(game.inputState == 2) {
				game.moveCursor(true);
				return;
			}

			switch(game.screenId) {
			case 3:
				switch(game.subState) {
				case 2:
					if(game.settingsPanelState == 2 && game.stepMenuSelection((byte)1, 1) > 6) {
						game.stepMenuSelection((byte)1, -1);
					}
					break;
				case 7:
					if(game.buyPanelState == 2) {
						game.dispatchAction((byte)-1, (byte)-1, game.otherBuyFocus(game.eventParam));
						game.focusBuyMenu(game.screenId, game.subState, game.eventParam);
					}
					break;
				default:
					break;
				}
				break;
			case 4:
				// Jumps to the bottom limit, derived from renderer.mapHeight minus 204, and keeps the
				// current x.
				game.setViewOffset(new int[]{game.cameraX / 1000, game.renderer.mapHeight - 204}, false);
				break;
			case 24:
				if(game.subState == 0) {
					game.stepMenuSelection((byte)0, 1);
				}
				break;
			case 40:
				switch(game.subState) {
				case 8:
					game.stepMenuSelection((byte)0, 1);
					break;
				case 9:
					game.stepCarousel(1);
					break;
				case 15:
					game.moveKeyboardCursor(Canvas.DOWN);
					break;
				case 16:
					game.stepMissionList(true);
					break;
				default:
					break;
				}
				break;
			case 88:
				switch(game.subState) {
				case 13:
					game.moveReportFocus(true);
					return;
				case 14:
					game.setInfoPanel(true);
					break;
				default:
					break;
				}
				return;
			default:
				break;
			}
			break;
		case Canvas.FIRE:
			if(game.inputState != 4 && game.inputState != 2) {
				return;
			}

			if(game.menuMode != 1 && game.menuMode != 5) {
				return;
			}

			// In tutorial sub-state 111, fire closes the message with event type 2.
			if(game.subState == 111) {
				game.dispatchAction(game.subState, (byte)2, (byte)-1);
				break;
			}

			switch(game.screenId) {
			case 3:
				switch(game.subState) {
				case 1:
					handleMenuAction(game, (byte)0);
					break;
				case 2:
					if(game.settingsPanelState == 2) {
						handleMenuAction(game, (byte)1);
					}
					break;
				case 4:
				case 12:
				case 24:
					game.dispatchAction((byte)-1, (byte)2, (byte)-1);
					break;
				case 6:
					switch(game.eventParam) {
					case 5:
						game.dispatchAction((byte)-1, (byte)2, (byte)-1);
						break;
					default:
						break;
					}
					break;
				case 7:
					if(game.eventParam == 7 && game.buyPanelState == 2) {
						game.dispatchAction((byte)-1, (byte)2, (byte)-1);
					}
					break;
				case 22:
					handleMenuAction(game, (byte)2);
					break;
				default:
					break;
				}
				break;
			case 4:
				if(game.skipNext) {
					game.skipNext = false;
					break;
				}

				// After the day, when isStateAfterDay agrees, fire asks for a switch to the report
				// screen 88.
				if(game.cameraMode == 4 && game.isStateAfterDay(game.inputState, (byte)2, true)) {
					game.nextScreen = 88;
					game.screenSwitchPending = true;
				}
				break;
			case 24:
				if(game.subState == 0) {
					handleMenuAction(game, (byte)0);
				} else {
					game.dispatchAction(game.subState, (byte)2, (byte)-1);
				}
				break;
			case 40:
				switch(game.subState) {
				case 8:
					handleMenuAction(game, (byte)0);
					break;
				case 9:
					game.selectOption(game.carouselDistrict);
					break;
				case 10:
				case 11:
				case 12:
				case 16:
				case 17:
				case 18:
				case 25:
				case 26:
					game.dispatchAction(game.subState, (byte)2, (byte)-1);
					break;
				case 15:
					if(!game.nameComplete) {
						// index of the chosen character across all keyboard rows
						int charIndex = game.keyboardColumn;

						// Example: with rows of 10 and 10 characters, row 2, column 3 gives index
						// 23.
						for(int row = 0; row < game.keyboardRow; ++row) {
							charIndex += game.keyboardRows[row].length;
						}

						// Names hold at most 6 characters. Reaching 6 sets nameComplete, after
						// which fire submits the name.
						if(game.playerName.length() < 6) {
							game.playerName = new StringBuffer().append(game.playerName).append(game.inputText.charAt(charIndex)).toString();
						}

						if(game.playerName.length() == 6) {
							game.nameComplete = true;
						}
						break;
					}

					if(game.playerName.length() > 0) {
						game.pendingName = game.playerName;
						game.dispatchAction((byte)15, (byte)2, (byte)-1);
					}
					break;
				default:
					break;
				}
				break;
			case 88:
				// Fire on the report drops any pending dialog and returns to screen 40.
				game.pendingDialog = null;
				game.showScreen((short)40);
				break;
			default:
				break;
			}
			break;
		case Canvas.GAME_C:
			// GAME_C toggles the goal panel in modes 2 and 5. In mode 1 it toggles skipNext on
			// screen 4, or on screen 77 turns music on and goes to screen 1.
			if(game.menuMode != 1) {
				if(game.menuMode == 2) {
					game.showGoalPanel(false);
					break;
				}

				if(game.menuMode == 5) {
					game.showGoalPanel(true);
				}
				break;
			}

			switch(game.screenId) {
			case 4:
				game.skipNext = !game.skipNext;
				break;
			case 77:
				game.musicEnabled = true;
				game.showScreen((short)1);
				break;
			default:
				break;
			}
			break;
		case Canvas.GAME_D:
			if(game.menuMode != 1 && game.menuMode != 5) {
				return;
			}

			switch(game.screenId) {
			case 4:
				// On screen 4, GAME_D slides the HUD in or out.
				startAnimation(game, !game.hudShown);
				break;
			case 40:
				switch(game.subState) {
				case 8:
					if(game.officeMenuShown == 1) {
						game.dispatchAction((byte)8, (byte)2, (byte)-1);
					} else {
						game.dispatchAction((byte)8, (byte)1, (byte)-1);
					}
					break;
				case 9:
					game.dispatchAction((byte)8, (byte)1, (byte)-1);
					break;
				case 15:
					if(game.playerName.length() > 0) {
						game.playerName = game.playerName.substring(0, game.playerName.length() - 1);
					}
					break;
				default:
					break;
				}
				break;
			case 77:
				// On screen 77, GAME_D turns music off before going to screen 1.
				game.musicEnabled = false;
				game.showScreen((short)1);
				break;
			case 88:
				if(GameCanvas.hasRoutes(game.routeCount)) {
					if(game.subState == 14) {
						game.dispatchAction((byte)13, (byte)3, (byte)-1);
					} else {
						game.dispatchAction((byte)14, (byte)0, (byte)-1);
					}
				}
				break;
			default:
				break;
			}
			break;
		case 275963:
			// The pause action opens the options overlay when nothing else is open, except on the
			// main menu.
			if(!game.isHidden && game.menuState == 4 && game.screenId != 24) {
				setupOptionsMenu(game, game.musicEnabled, game.soundEnabled, true, 0, 0);
			}
			break;
		default:
			break;
		}

		// Runs only when no game action was given (action 0 or below). The raw key code is mapped
		// to an action and handleKey is called again, so each key behaves like its action. Codes
		// 20/5 give FIRE, 21/* give GAME_C, 22/# give GAME_D, 0 gives 275963 (the pause menu), and
		// 2, 4, 6 and 8 give UP, LEFT, RIGHT and DOWN. Any other code is ignored.
		if(action <= 0) {
			// no game action: map the raw key code to one
			switch(keyCode) {
			case 20:
			case Canvas.KEY_NUM5:
				handleKey(game, keyCode, Canvas.FIRE);
				return;
			case 21:
			case Canvas.KEY_STAR:
				handleKey(game, keyCode, Canvas.GAME_C);
				return;
			case 22:
			case Canvas.KEY_POUND:
				handleKey(game, keyCode, Canvas.GAME_D);
				return;
			case Canvas.KEY_NUM0:
				handleKey(game, keyCode, 275963);
				return;
			case Canvas.KEY_NUM2:
				handleKey(game, keyCode, Canvas.UP);
				return;
			case Canvas.KEY_NUM4:
				handleKey(game, keyCode, Canvas.LEFT);
				return;
			// This is the only case that falls out of the switch. It reaches the call below, which
			// uses RIGHT.
			case Canvas.KEY_NUM6:
				break;
			case Canvas.KEY_NUM8:
				handleKey(game, keyCode, Canvas.DOWN);
				return;
			default:
				return;
			}

			handleKey(game, keyCode, Canvas.RIGHT);
			return;
		}
	}
	
	/**
	 * Returns whether the transition is allowed at the given step; a blocked
	 * transition switches to sub-state 111 and prepends the message prefix once.
	 */
	public static boolean isTutorialActionAllowed(GameCanvas game, byte step, short fromScreen, short toScreen, short fromSub, byte toSub) {
		boolean blocked = false;
		// Transitions into sub-state 111 (the block message itself) are always allowed, so showing
		// the message cannot be blocked in turn. The rules apply only in menuMode 8, in menuMode
		// 5 with subState 8, or when the target is not screen 24 or 6.
		if(toSub != 111 && (game.menuMode == 8 || game.menuMode == 5 && game.subState == 8 || toScreen != 24 && toScreen != 6)) {
			// Each step lists the moves allowed while it is current. advanceTutorial moves to the
			// step it is given, and the recursive calls check the same move again against that
			// step.
			switch(step) {
			case 0:
				// Step 0 lets the player go from screen 40 to screen 3 only with carousel district
				// 3, which moves to step 1. Sub-state 9 is reachable only from the message 111,
				// and moves through sub-states 10, 16 and 112 are exempt.
				if(toSub != 10 && fromSub != 10 && toSub != 16 && fromSub != 112) {
					if(fromScreen == 40 && toScreen == 3) {
						if(game.carouselDistrict != 3) {
							blocked = true;
							break;
						}
						game.advanceTutorial(1);
						break;
					}

					if(fromScreen == 40 && (fromSub != 111 && toSub == 9 || toSub != 9)) {
						blocked = true;
					}
				}
				break;
			case 1:
				// Step 1 keeps the player on screen 3 and only allows going from the car row (1)
				// into its settings (2), which moves to step 2.
				if(fromSub != 3 && toSub != 3) {
					if(fromScreen == 3 && (fromSub != 111 && toSub == 1 || fromSub == 1 && toSub != 2)) {
						blocked = true;
						break;
					}

					if(fromScreen == 3 && toScreen != 3) {
						blocked = true;
						break;
					}

					if(fromScreen == 3 && fromSub != 111 && toSub == 2) {
						return isTutorialActionAllowed(game, game.advanceTutorial(2), (short)3, (short)3, (short)1, (byte)2);
					}
				}
				break;
			case 2:
				if(fromSub != 3 && toSub != 3 && toSub != -1) {
					if(fromScreen == 3 && fromSub == 2 && toSub == 1) {
						// Step 2 advances when car 0 has route 1 and tariff 1; otherwise leaving
						// the settings is blocked.
						if(game.getCarEntry(0)[2] == 1 && game.getCarEntry(0)[1] == 1) {
							return isTutorialActionAllowed(game, game.advanceTutorial(3), game.screenId, game.screenId, (short)2, (byte)7);
						}
						blocked = true;
						break;
					}

					if(fromScreen == 3 && fromSub != 111 && toSub == 2 || toSub != 2) {
						blocked = true;
					}
				}
				break;
			case 3:
				if(fromSub != 3 && toSub != fromSub && toSub != -1) {
					if(fromScreen == 3 && (fromSub != 1 && toSub == 7 || toSub == 5 || toSub == 2)) {
						blocked = true;
						break;
					}

					if(fromScreen == 3 && fromSub == 7 && toSub == 3) {
						byte lastIndex;
						// lastIndex is the size of carsByIndex minus 1. The step advances only
						// with exactly two cars and either a district other than 0 or the new car
						// (id lastIndex) of model 2. Otherwise, with two cars, that car is reset to
						// tariff 0 and model carTypeId, and the move is blocked.
						if((lastIndex = (byte)(game.carsByIndex.size() - 1)) == 1 && (game.currentDistrict != 0 || game.getCarEntry(lastIndex)[0] == 2)) {
							return isTutorialActionAllowed(game, game.advanceTutorial(4), game.screenId, game.screenId, (short)2, (byte)7);
						}

						if(lastIndex == 1) {
							game.assignCar((byte)0, lastIndex, game.carTypeId, game.carSkinId, game.carLevel);
						}

						blocked = true;
					}
				}
				break;
			case 4:
				// Step 4 advances on the way to sub-state 5, and blocks most other moves unless
				// menu 0's selection is 0.
				if(toSub == 5) {
					game.advanceTutorial(5);
					break;
				}

				if(toSub != 3 && fromSub != 3 && toSub != -1) {
					if(fromScreen == 3 && fromSub != toSub && fromSub != 1) {
						blocked = true;
						break;
					}

					if(game.getMenuConfig((byte)0)[7] != 0) {
						blocked = true;
					}
				}
				break;
			case 5:
				// Step 5 advances on reaching screen 9 from 40.
				if(fromScreen == 40 && toScreen == 9) {
					game.advanceTutorial(6);
					break;
				}

				if(fromScreen == 40 && (fromSub != 111 && toSub == 9 || toSub != 8 && toSub != 9)) {
					blocked = true;
				}
				break;
			case 6:
				// Step 6 advances when the day ends on the report screen 88, and shows the message
				// when screen 4 opens from 9.
				if(fromScreen == 4 && toScreen == 88) {
					game.advanceTutorial(7);
					break;
				}

				if(fromScreen == 9 && toScreen == 4 && toSub != 111) {
					game.dispatchAction((byte)111, (byte)1, (byte)-1);
				}
				break;
			case 7:
				// Step 7 advances when the player goes back from the report to screen 40.
				if(fromScreen == 88 && toScreen == 40) {
					game.advanceTutorial(8);
					break;
				}

				if(fromScreen == 88 && fromSub != 111 && fromSub != 13 && fromSub != 14) {
					blocked = true;
				}
				break;
			case 8:
				// Step 8 advances to step 9 but blocks the switch to the main menu, so the message
				// appears; updateState then handles step 9 and goes to screen 24.
				if(fromScreen == 40 && toScreen == 24) {
					game.advanceTutorial(9);
					blocked = true;
					break;
				}

				if(fromScreen == 40 && (fromSub != 111 && toSub == 9 || toSub != 8 && toSub != 9)) {
					blocked = true;
				}
				break;
			default:
				break;
			}

			// A blocked move dispatches the message sub-state 111, and messagePrefix is added to
			// messageText only the first time.
			if(blocked) {
				game.dispatchAction((byte)111, (byte)1, (byte)-1);
				if(!game.messageShown) {
					game.messageShown = true;
					game.messageText = new StringBuffer().append(game.messagePrefix).append(game.messageText).toString();
				}

				return false;
			}

			return true;
		}
		return true;
	}

    // Static helpers for route drawing, the gauge and car icon layout, HUD sliding and the stepping of
    // pedestrians and vehicles along their segments.
    private static byte[] bytes;
    private static int offset;
    private static int length;
    int first;
    int second;

    
    /**
     * Draws route routeIndex in screen space as 2-pixel lines between its points, closing back to
     * the first point. highlight picks one of two colours, and each edge is clipped to the 176 by
     * 204 screen.
     */
    public static void drawRoute(int routeTable[], Graphics g, byte routeIndex, int scrollX, int scrollY, boolean highlight) {
        byte route = routeIndex;
        int data[]  = routeTable;
        int base = route * 12;
        int nedges = data[base + 0];
        base++;
        for(byte i= 0 ; i < nedges; i++) {
            int[] points1 = unpackPoint(data[base+i]);
            int[] points2;
            if(i < nedges -1 ) points2 = unpackPoint(data[base+i+1]);
            else points2 = unpackPoint(data[base]);
            g.setColor(highlight?1316070:15078420);
            int x1 = points1[0] - scrollX;
            int y1 = points1[1] - scrollY;
            int x2 = (points2[0] - scrollX);
            int y2 = (points2[1] - scrollY);
            // skip straight edges that lie wholly off screen
            if(y1 == y2 && (y1<0 || y1 > 204) ) continue;
            if(x1==x2 && (x1<0 || x1 > 176)) continue;
            // The endpoints are ordered so fillRect gets a positive size.
            if(x1>x2) {
                int tempx = x2;
                x2 = x1;
                x1 = tempx;
            }
            if(y1>y2) { 
                int tempy = y2;
                y2 = y1;
                y1 = tempy;
            }
            if(x1<0) x1 = 0;
            if(y1<0) y1 = 0;
            if(x2>176) x2 = 176;
            if(y2>204) y2 = 204;
            // A vertical edge becomes a rect 2 wide from y1 - 1 with height y2 - y1 + 2; a
            // horizontal one a rect 2 high with width x2 - x1.
            g.fillRect(x1 - 1,y1-1,x2==x1?2:x2-x1,x2==x1?y2-y1+2:2);
        }
    }
    /**
     * Draws a centred panel through drawPanelBox, which returns the new menu state and selection.
     * Once it is open (state 2), it draws the title, the gauge bar with 100%, 50% and 0% labels on
     * its left, and frame 286 at the bar's end.
     */
    public static void drawFareGauge(GameCanvas game, Graphics g2, short gaugeValues[], short gaugeLevel, boolean interactive, long time) {
        int windowLeft = (176 - game.panelWidth) / 2;
        int windowTop = (204 - game.panelHeight) / 2;
        // The panel's centre is (88, 102), the middle of the 176 by 204 screen.
        int panelState[] = game.drawPanelBox(g2, 88, 102, game.panelWidth, game.panelHeight, time,(byte)1,interactive,game.menuState);
        game.menuState = (byte)panelState[0];
        game.selectedIndex=panelState[1];
        if(game.menuState == 2) {
            int titleX = windowLeft + (game.panelWidth - game.renderer.measureText(game.label,(byte)0))/2;
            int titleY = windowTop + game.percentOf(game.panelHeight, 4L);
            game.renderer.drawText(g2, titleX, titleY, game.label,(byte)0);

            int gaugeX= windowLeft + game.barLeft	;
            int gaugeY = windowTop + game.barTop + game.barSpacing;

            game.drawGaugeBar(g2, gaugeValues, gaugeX, gaugeY, gaugeLevel, 10, false);

            int rate100X = gaugeX - game.renderer.measureText("100%",(byte)1) - 2;
            // The labels are centred on the bar's top, middle and bottom; the bar spans barSpacing
            // pixels up from gaugeY.
            int rate100Y = gaugeY - game.barSpacing - game.fontHeights[1]/2;
            game.renderer.drawText(g2, rate100X, rate100Y, "100%", (byte)1);
            int rate50X = gaugeX - game.renderer.measureText("50%",(byte)1) - 2;
            int rate50Y = gaugeY - game.barSpacing/2 - game.fontHeights[1]/2;
            game.renderer.drawText(g2, rate50X, rate50Y, "50%", (byte)1);
            int rate0X = gaugeX - game.renderer.measureText("0%",(byte)1) - 2;
            int rate0Y = gaugeY - game.fontHeights[1]/2;
            game.renderer.drawText(g2, rate0X, rate0Y, "0%", (byte)1);
            int lineX = gaugeX + game.gaugeX + game.gaugeWidth + 1;
            int lineY = gaugeY - game.gaugeOffsetY;
            game.renderer.drawFrame(g2, 286, lineX, lineY);
        }
    }
    /**
     * Creates the per-route car counts and the icon positions and frames for cars 0 to 4. Each
     * car's icon is placed with computeStopOffset after the icons already on its route.
     */
    private static void initSlots(GameCanvas game,short frameTable[], int routes[], int mapWidth, boolean selectedLast, int routeCount) {
        game.carsOnRoute = new byte[routeCount];
        game.carIconPositions = new int[5];
        game.carIconFrames = new short[game.carIconPositions.length];
        for(byte i=0;i<5;i++){
            byte[] slot= game.getCarEntry(i);
            if (slot != null) {
                byte stopIndex = slot[2];
                    // The icon frame is slot 6 of the car model's block in modelStats.
                    game.carIconFrames[i] = frameTable[slot[0] * 8 + 6];
                // When selectedLast is set, the selected slot is skipped here so it is not
                // counted and is placed after all others.
                if (!selectedLast || i != game.selectedSlot) game.carIconPositions[i] = computeStopOffset(stopIndex, game.carsOnRoute, routes, mapWidth);
                else continue;
                // The count rises after placing, so the next car on the same route goes one icon
                // further along.
                game.carsOnRoute[stopIndex]++;
            }
        }
        // the selected slot is placed last, without being counted
        if ( selectedLast ) {
            // Example: with two other cars on its route, the selected car is placed third, at
            // count 2.
            byte[] slot = game.getCarEntry(game.selectedSlot);
            byte stopIndex=slot[2];
            game.carIconPositions[game.selectedSlot] = computeStopOffset(stopIndex, game.carsOnRoute, routes, mapWidth);
        }
        return ;
    }
    /**
     * Computes the share of range matching the elapsed part of the 120000 ms day and adds the
     * change since previous to the score. Any change restarts the rolling digits from random
     * frames 251 plus percentOf(5, ...). Returns the new value, or previous when nothing changed.
     */
    private static short syncClock(GameCanvas game,int range,int previous) {
        int elapsed=(int)(game.elapsedTime - game.phaseAnchor);
        // Elapsed time is measured from phaseAnchor, which the day setup sets to the start of the
        // day.
        int value = game.percentOf(range, GameCanvas.ratioOf(elapsed,120000));
        if((value-previous) == 0 ) return (short)previous;
        game.score += value-previous;
        game.scoreText = game.formatNumber(game.score, 4, true);
        game.flashStart = (int)game.elapsedTime;
        game.flashing = true;
        game.flashCount=  0;
        for( byte i=0;i<game.digitFrames.length;i++) {
            int digit = game.percentOf(5, game.randomPercent(true));
            game.digitBaseFrames[i] = (short)(251 + digit);
            game.digitFrames[i] = game.digitBaseFrames[i];
        }
        return (short)value;

    }
    /**
     * Moves each of the five HUD parts one stepMotion step towards its target: on screen when
     * hudSpeed is positive, off screen when it is negative. The other parts' speeds are scaled by
     * their size against the bottom-left panel's width, so a longer slide gets a higher speed.
     */
    private static void animateHud(GameCanvas game){
        // The bottom-left target is 0 on screen, or minus its width, times 1000.
        int target = game.hudSpeed > 0 ? 0 : -game.sprites[156].right * 1000;
        boolean reachedBottomLeft=false;
        if( game.hudBottomLeftX != target ) {
            game.motion[0] = game.hudBottomLeftX;
            game.motion[2] = game.hudSpeed;
            game.motion[3] = game.moveStart;
            game.motion[4] = game.savedA;
            game.motion[5] = 0;
            game.motion[6] = 0;
            game.stepMotion(game.motion, target, target, 0, 0,true, true);
            game.hudBottomLeftX = game.motion[0];
            // Motion state 4 marks the end, and the position is then set exactly to the target.
            if( game.motion[6] == 4) {
                game.hudBottomLeftX = target; reachedBottomLeft=true;
            }
        }
        target = game.hudSpeed > 0 ? 0 : -game.sprites[246].right * 1000;
        boolean reachedTopLeft=false;
        if( game.hudTopLeftX != target ) {
            game.motion[0] = game.hudTopLeftX;
            // Speed is scaled by the top-left part's width relative to the bottom-left panel.
            game.motion[2] = game.hudSpeed * game.sprites[246].right / game.sprites[156].right;
            game.motion[3] = game.moveStart;
            game.motion[4] = game.savedB;
            game.stepMotion(game.motion, target, target, 0, 0,true, true);
            game.hudTopLeftX = game.motion[0];
            if( game.motion[6] == 4) {
                game.hudTopLeftX = target; reachedTopLeft=true;
            }
        }
        target = game.hudSpeed < 0 ? 176 :176-game.sprites[246].right;
        target = target * 1000;
        boolean reachedTopRight=false;
        if( game.hudTopRightX != target ) {
            game.motion[0] = game.hudTopRightX;
            game.motion[2] = -game.hudSpeed * game.sprites[246].right / game.sprites[156].right;
            game.motion[3] = game.moveStart;
            game.motion[4] = game.savedC;
            game.stepMotion(game.motion, target, target, 0, 0,true, true);
            game.hudTopRightX = game.motion[0];
            if( game.motion[6] == 4) {
                game.hudTopRightX = target; reachedTopRight=true;
            }
        }
        target = game.hudSpeed < 0 ? 176 :176-game.sprites[250].right;
        target = target * 1000;
        boolean reachedBottomRight=false;
        if( game.hudBottomRightX != target ) {
            game.motion[0] = game.hudBottomRightX;
            game.motion[2] = -game.hudSpeed * game.sprites[250].right / game.sprites[156].right;
            game.motion[3] = game.moveStart;
            game.motion[4] = game.savedD;
            game.stepMotion(game.motion, target, target, 0, 0,true, true);
            game.hudBottomRightX = game.motion[0];
            if( game.motion[6] == 4) {
                game.hudBottomRightX = target; reachedBottomRight=true;
            }
        }
        target = game.hudSpeed > 0 ? 0 : -game.sprites[248].bottom * 1000;
        boolean reachedTopCentre=false;
        if( game.hudTopCentreY != target ) {
            game.motion[0] = game.hudTopCentreY;
            game.motion[2] = game.hudSpeed * game.sprites[248].bottom / game.sprites[156].right;
            game.motion[3] = game.moveStart;
            game.motion[4] = game.savedE;
            game.stepMotion(game.motion, target, target, 0, 0,true, true);
            game.hudTopCentreY = game.motion[0];
            if( game.motion[6] == 4) {
                game.hudTopCentreY = target; reachedTopCentre=true;
            }
        }
        // hudSlideDone becomes true only after all five parts report motion state 4 on this call; any part
        // already at its target has a reached flag that stays false.
        if( reachedBottomLeft == true && reachedTopLeft == true && reachedTopRight == true && reachedTopCentre == true && reachedBottomRight == true) game.hudSlideDone=true;
        return ;
    }
    /**
     * Moves a pedestrian on to the next segment of its sidewalk loop: the old target point becomes
     * the start, and the following point becomes the target, forward for even pedestrians and
     * backward for odd ones. A segment between two flagged points puts the pedestrian in state 2.
     */
    private static void advanceSegment(long gameTime,int[] pedestrians,int[] sidewalks,int sidewalk,int pedestrian){
        int sidewalkBase = 82*sidewalk;
        int base = 17*pedestrian;
        pedestrians[4 + base] = pedestrians[5+base];
        // even pedestrians walk forward along the sidewalk, odd ones backward
        if((pedestrian&01) ==0 ){
            pedestrians[5+base] = (pedestrians[base+5]+1)<sidewalks[sidewalkBase]? pedestrians[base+5]+1:0;
        } else pedestrians[5+base] = (pedestrians[base+5]-1) >=0? pedestrians[base+5]-1:sidewalks[sidewalkBase]-1;
        int ofst= 1+3*pedestrians[4+base];
        int fromX=sidewalks[sidewalkBase+ofst+0];
        int fromY=sidewalks[sidewalkBase+ofst+1];
        int fromFlag= sidewalks[sidewalkBase+ofst+2];
        ofst=1+3*pedestrians[5+base];
        int toX=sidewalks[sidewalkBase+ofst+0];
        int toY=sidewalks[sidewalkBase+ofst+1];
        // State 2 marks a guarded section; any other segment returns the pedestrian to state 0.
        if( fromFlag==sidewalks[sidewalkBase+ofst+2] && fromFlag == 1) pedestrians[base+12]=2;
        else pedestrians[base+12]=0;
        // offset 0 and waiting false: the pedestrian starts walking at once from the start point.
        setSegmentTarget(gameTime, pedestrians, pedestrian, fromX, fromY, toX, toY, 0, false);
        return ;
    }
    /**
     * Sets a pedestrian's direction from the segment (3 right, 2 left, 1 down, 0 up) and flips the
     * speed sign to match. It places the pedestrian at the start plus offset along the axis,
     * records the start time and anchor, and sets slot 3 to 5 (waiting) or 1 (walking).
     */
    private static void setSegmentTarget(long time, int[] pedestrians, int pedestrian, int fromX, int fromY, int toX, int toY, int offset, boolean waiting) {
        int base = pedestrian * 17;
        boolean reverse = false;
        if(fromY == toY) {
            if(fromX < toX) {
                pedestrians[base + 10] = 3;
                if(pedestrians[base + 2] < 0)
                    reverse = true;
            } else {
                pedestrians[base + 10] = 2;
                if(pedestrians[base + 2] > 0)
                    reverse = true;
            }
            // Example: from (10, 20) to (40, 20) with offset 12 puts the pedestrian at x 22000, y
            // 20000.
            if(offset != 0)
                pedestrians[base + 0] = (fromX + offset) * 1000;
            else
                pedestrians[base + 0] = fromX * 1000;
            pedestrians[base + 1] = fromY * 1000;
        } else {
            if(fromY < toY) {
                pedestrians[base + 10] = 1;
                if(pedestrians[base + 2] < 0)
                    reverse = true;
            } else {
                pedestrians[base + 10] = 0;
                if(pedestrians[base + 2] > 0)
                    reverse = true;
            }
            if(offset != 0)
                pedestrians[base + 1] = (fromY + offset) * 1000;
            else
                pedestrians[base + 1] = fromY * 1000;
            pedestrians[base + 0] = fromX * 1000;
        }
        // A speed whose sign points away from the target is negated.
        if(reverse)
            pedestrians[base + 2] = -pedestrians[base + 2];
        pedestrians[base + 7] = (int)time;
        // Slots 8 and 9 are the anchor that moveSegment measures the walk from.
        pedestrians[base + 8] = pedestrians[base + 0];
        pedestrians[base + 9] = pedestrians[base + 1];
        pedestrians[base + 3] = waiting ? 5 : 1;
    }
    /**
     * Moves one vehicle along its leg with stepMotion, braking from 20 pixels before the target,
     * then handles the end of a leg. A blocked vehicle (state 1) parks in motion state 5 with slot
     * 11 at 0; a vehicle in a pickup or drop-off (6 or 7) stays where it is; any other vehicle
     * moves on to the next segment.
     */
    private static void stepSegment(GameCanvas game ,byte vehicle, int[] vehicles, int[] routes){
        // Vehicle records use a stride of 19, while the pedestrian records of moveSegment and
        // advanceSegment use 17.
        short base=(short)(19*vehicle);
        // Motion state 5 is parked, and nothing moves until steerVehicle restarts the leg.
        if(vehicles[base+4] == 5) return ;
        int position=-1,anchor=-1;
        switch(vehicles[base+10]){
            case 0:
            case 1:
                position=vehicles[base+1];
                anchor=vehicles[base+9];
                break;
            case 2:
            case 3:
                position=vehicles[base+0];
                anchor=vehicles[base+8];
                break;
            default:
                break;
        }
        // brakeAt lies 20 pixels short of the target on the anchor's side. It falls back to the
        // target itself when negative, on the wrong side, or when the leg is shorter than 40
        // units. Example: moving down from 100000 to 200000 brakes at 180000.
        int brakeAt=anchor<vehicles[base+5]?vehicles[base+5]-20000:vehicles[base+5]+20000;
        switch(vehicles[base+10]){
            case 0:
            case 2:
                if(brakeAt<0||brakeAt<=vehicles[base+5]||
                        abs(vehicles[base+5]-anchor)<40) brakeAt = vehicles[base+5];
                break;
            case 1:
            case 3:
                if(brakeAt<0||brakeAt>=vehicles[base+5]||
                        abs(vehicles[base+5]-anchor)<40) brakeAt = vehicles[base +5];
                break;
        }
        // motion[0..6] carry position, slot 11, slot 3, leg time, anchor, slot 2 and motion state
        // into stepMotion, and are copied back into the same slots afterwards.
        game.motion[0]=position;
        game.motion[1]=vehicles[base+11];
        game.motion[2]=vehicles[base+3];
        game.motion[3]=vehicles[base+7];
        game.motion[4]=anchor;
        game.motion[5]=vehicles[base+2];
        game.motion[6]=vehicles[base+4];
        game.stepMotion(game.motion, vehicles[base+5], brakeAt, 35, 6,true, false);
        vehicles[base+3]=game.motion[2];
        vehicles[base+11]= game.motion[1];
        vehicles[base+7] = game.motion[3];
        vehicles[base+2] = game.motion[5];
        vehicles[base+4] = game.motion[6];
        switch(vehicles[base+10]) {
            case 0:
            case 1:
                vehicles[base + 1] = game.motion[0];
                vehicles[base + 9] = game.motion[4];
                break;
            case 2:
            case 3:
                vehicles[base + 0] = game.motion[0];
                vehicles[base + 8] = game.motion[4];
                break;
            default:
                break;
        }
        // Motion state 4 means the leg target was reached.
        if(vehicles[base+12]==1) {
            if (vehicles[base + 4] == 4) {
                vehicles[base + 4] = 5;
                vehicles[base + 11] = 0;
                return;
            }
        } else if(vehicles[base+4]==4){
            int waypoint=vehicles[base+6];
            switch(vehicles[base+12]){
                case 6:
                case 7:
                    return;
            }
            // waypoint is the index of the point just reached, which becomes the start of the next
            // segment.
            advanceWaypoint(game, vehicle, waypoint, vehicles, routes, false);
            return;
        } 
    }
    /**
     * Advances one pedestrian along its segment. A waiting pedestrian (slot 3 = 5) resumes only on
     * update steps with a clear path. One that reached its end (4) moves to the next segment, but
     * stops before a guarded section until the path is clear. The position is then recomputed from
     * time and clamped at the segment end, which sets state 4.
     */
    private static void moveSegment(GameCanvas game, int pedestrians[], int sidewalks[], int i, int vehicles[], boolean allowResume){
        int base = 17*i;
        byte sidewalk = (byte)pedestrians[base+6];
        // state 5: waiting until the way ahead is clear
        if(pedestrians[base+3] == 5 ) {
            if( !allowResume || !isPathClear(pedestrians, vehicles, i) ) {
                // While waiting, the start time moves forward each tick, so walking resumes from
                // the anchor without a jump.
                pedestrians[base+7] = (int)game.elapsedTime;
                return ;
            } else pedestrians[base + 3] = 1;
        }
        int sidewalkBase = 82*sidewalk;
        // jj is taken before advanceSegment runs, so on the tick a segment changes it points at
        // the new start, and the pedestrian stays there for that tick.
        int jj = 1+ 3*pedestrians[base + 5];
        if(pedestrians[base+3] == 4) {
            advanceSegment(game.elapsedTime,pedestrians,sidewalks,sidewalk,i);
            int nextJj = 1+ 3*pedestrians[base + 5];
            // Two consecutive points flagged 1 form a guarded section; the pedestrian enters it only
            // when isPathClear allows, otherwise it parks in state 5.
            if(sidewalks[sidewalkBase + jj + 2] == 1) {
                if(sidewalks[sidewalkBase+nextJj+2] == 1)
                    if(!isPathClear(pedestrians, vehicles, i)) {
                        pedestrians[base + 3] = 5;
                        return;
                    }
            }
        }
        // The anchor and the segment end are read on the axis of the walking direction.
        int anchor=-1,end=-1;
        switch(pedestrians[base+10]) {
            case 0:
            case 1:
                anchor = pedestrians[base + 9];
                end = sidewalks[sidewalkBase+jj+1];
                break;
            case 2:
            case 3:
                anchor = pedestrians[base + 8];
                end = sidewalks[sidewalkBase+jj+0];
                break;
            default:
                break;
        }
        end*=1000;
        // Position is linear in time from the anchor (slot 8 or 9) taken at the segment start, not
        // incremental, so a stale slot 7 time makes the pedestrian jump; speed 1 over 500 ms moves
        // 500 units, half a pixel.
        int position = anchor+pedestrians[base+2]*(int)(game.elapsedTime-pedestrians[base+7]);
        // Passing the end in the direction of the speed clamps to the end and sets state 4, which
        // is handled on the next tick.
        if(pedestrians[base+2]>0&&position>end||pedestrians[base+2]<0&&position<end) {
            position = end;
            pedestrians[base+3]=4;
        }
        switch(pedestrians[base+10]){
            case 0:
            case 1:
                pedestrians[base+1]=position;
                break;
            case 2:
            case 3:
                pedestrians[base+0]=position;
                return ;
            default:
                break;
        }
        return ;
    }
    /**
     * Returns false when a vehicle within 66 pixels could run into the pedestrian. A pedestrian
     * walking in y gets the five-argument check against every nearby vehicle, since the switch
     * falls through; one walking in x gets it only against vehicles moving in x. A vehicle within
     * 15 pixels ahead on the walking axis also blocks, unless it is moving sideways and already 9
     * pixels past. With no vehicles the path is clear.
     */
    private static boolean isPathClear(int[] pedestrians, int[] vehicles, int i) {
        if(vehicles==null) return true;
        int base=17*i;
        int pedX = pedestrians[base+0]/1000;
        int pedY = pedestrians[base+1]/1000;
        int pedDir = pedestrians[base+10];
        // Vehicle records are scanned at stride 19, and only those within 66 pixels (distance
        // squared compared to 66*66) are tested.
        for(int j=0;j<vehicles.length-1;j+=19) {
            int vehicleX=vehicles[j+0]/1000;
            int vehicleY=vehicles[j+1]/1000;
            int vehicleDir=vehicles[j+10];
            if((vehicleX-pedX)*(vehicleX-pedX)
                    +(vehicleY-pedY)*(vehicleY-pedY)
                    <=66*66) {
                switch(pedDir){
                    case 0:
                    case 1:
                        switch(vehicleDir){
                            case 0:
                            case 1:
                                if(!isPathClear(pedX,pedY,vehicleX,vehicleY,
                                        vehicleDir)) return false;
                                break;
                            default:
                                break;
                        }
                        // falls through
                    case 2:
                    case 3:
                        switch(vehicleDir){
                            case 2:
                            case 3:
                                if(!isPathClear(pedX,pedY,vehicleX,vehicleY,
                                        vehicleDir)) return false;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                switch(pedDir){
                    case 0:
                        // Walking up (0): a vehicle level with the pedestrian or up to 15 pixels
                        // above blocks, unless it is moving sideways and is already 9 pixels past
                        // on the side it is heading to.
                        if(vehicleY>pedY||vehicleY<pedY-15) break;
                        if(vehicleDir==2&&
                                vehicleX+9<pedX) break;
                        if(vehicleDir==3&&
                                vehicleX-9>pedX) break;
                        return false; 
                    case 1:
                        if(vehicleY<pedY||vehicleY>pedY+15) break;
                        if(vehicleDir==2&&
                                vehicleX+9<pedX) break;
                        if(vehicleDir==3&&
                                vehicleX-9>pedX)  break;
                        return false;
                    case 2:
                        // Walking left (2): the same test along x, with vehicles moving in y as
                        // the sideways ones.
                        if(vehicleX>pedX||vehicleX<pedX-15) break;
                        if(vehicles[j+10]==1&&
                                vehicleY-9>pedY) break;
                        if(vehicles[j+10]==0&&
                                vehicleY+9<pedY) break;
                        return false;  
                    case 3: 
                        if(vehicleX<pedX||vehicleX>pedX+15) break;
                        if(vehicles[j+10]==1&&
                                vehicleY-9>pedY) break;
                        if(vehicles[j+10]==0&&
                                vehicleY+9<pedY) break;
                        return false;
                }
            }
        }
        return true;
    }
    /**
     * Appends the point (x, y, flag) to block sidewalk: the block's first int is its count, and
     * the point goes at 1 + 3 * count. Example: the third point of block 1 lands at 82 + 1 + 6 =
     * 89.
     */
    private static void addSegmentPoint(int points[], byte sidewalk, int x, int y, byte flag) {
        int idx = 82 * sidewalk;
        int point_count = points[idx];
        // Point count is stored in the first cell of each 82-int sidewalk block, so a block holds at
        // most 27 points of three ints (x, y, flag); nothing here stops it from overflowing into
        // the next block.
        points[idx] = (short)(point_count + 1);
        idx += 1 + 3 * point_count;
        points[idx++] = x;
        points[idx++] = y;
        points[idx] = flag;
    }
    /**
     * Drops the day and planning arrays so they can be collected; loadMap and the day setup in
     * updateState build them again.
     */
    private static void releaseBuffers(GameCanvas game) {
        game.routeTable = null;
        game.carsOnRoute = null;
        game.trackInfo = null;
        game.vehicles = null;
        game.pathData = null;
        game.pedestrians = null;
        game.carIconPositions = null;
        game.carIconFrames = null;
        game.cabData = null;
        game.scoreBuffer = null;
        game.digitBaseFrames= null;
        game.digitFrames=null;
        game.vehicleBuffer=null;
        game.frameBuffer=null;
    }
    
    /**
     * Starts a HUD slide in (show) or out at speed 860, saving each part's current position as its
     * start for stepMotion. hudShown records the direction for the GAME_D toggle.
     */
    private static void startAnimation(GameCanvas game, boolean show) {
        game.hudSpeed = show ? 860 : -860;
        game.hudSlideDone=false;
        game.moveStart=(int)game.elapsedTime;
        game.savedA = game.hudBottomLeftX;
        game.savedB = game.hudTopLeftX;
        game.savedC = game.hudTopRightX;
        game.savedD = game.hudBottomRightX;
        game.savedE = game.hudTopCentreY;
        game.hudShown = show;
        return ;
   }
}
