/*
 * Shows a text resource one page at a time: load reads it in the reader's default encoding or as
 * UTF-16, paginate wraps it into at most 256 lines kept as start/end offsets, and paint draws the
 * lines from topLine plus a scrollbar. Inline tags in angle brackets set colour (<Cn>), bold (<B>,
 * </B>), spacing (<SPx>) and rules (<HR>), and mark jump targets (<!n>). All state is static and
 * shared, so load must run before paint or handleKey; handleKey moves topLine through the
 * page-turning and mark-seeking methods.
 */
import java.io.DataInputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager {
	// load
	private static Font font;
	private static String text;
	private static int wrapWidth;
	private static int areaHeight;
	private static int lineHeight;
	private static int linesPerPage;
	private static int topLine;

	/**
	 * Pairs of start and end character offsets into text, one pair per wrapped line, for up to 256
	 * lines; as shorts they only hold offsets up to 32767.
	 */
	private static short[] lineBounds = new short[256*2];
	private static int lineCount;

	// setBackColor
	private static int backColor;

	// setColors
	private static int[] colors = new int[4];
	/**
	 * Taken straight from a <Cn> digit, so only <C0> to <C3> stay inside colors.
	 */
	private static int colorIndex;
	private static boolean boldFlag = false;

	// setArea
	private static int areaX;
	private static int areaY;
	private static int areaWidth;
	/**
	 * Scrollbar height from setArea, separate from areaHeight, the text area height used for
	 * pagination.
	 */
	private static int areaHeight2;

	// setScrollColors
	private static int scrollBackColor;
	private static int scrollIndexColor;

	/**
	 * Up to 20 characters after '<' are copied here, stopping at '>'; it is blanked first so
	 * leftovers from a longer earlier tag don't match.
	 */
	private static char[] tag = new char[20]; 

	public static void setBackColor(int color) {
		backColor = color;
	}
	public static void setColors(int c0, int c1, int c2, int c3) {
		colors[0] = c0;
		colors[1] = c1;
		colors[2] = c2;
		colors[3] = c3;
	}

	public static void setScrollColors(int backColor, int indexColor) {
		scrollBackColor = backColor;
		scrollIndexColor = indexColor;
	}

	public static void setArea(int x, int y, int width, int height) {
		areaX = x;
		areaY = y;
		areaWidth = width;
		areaHeight2 = height;
	}
	public static void resetPageIndex() {
		topLine = 0;
	}

	/**
	 * Returns 1 when the page moved, 2 for key 18, and 0 for other keys or for moves that change
	 * nothing.
	 */
	public static int handleKey(int key) {
		int ret = 0;
		boolean b = false;
		switch (key) {
		// keys 1..10 jump to the marks <!0> .. <!9>
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			b = seekDigitMark(key - 1);
			break;
		case 14:
			b = seekNextMark(-1);
			break;
		case 15:
			b = seekNextMark(1);
			break;
		case 16:
			b = turnPage(-1);
			break;
		case 17:
			b = turnPage(1);
			break;
		case 18:
			ret = 2;
			break;
		}
		if (b) ret = 1;
		return ret;
	}

	public static void paint(Graphics g) {
		// The pager font is used only for this draw; the caller's font is restored afterwards.
		Font saveFont = g.getFont();
		g.setFont(font);
		render(g);
		drawScrollBar(g);
		g.setFont(saveFont);
	}

	public static void load(Object o, String fileName,
			Font font, int areaWidth, int areaHeight, int scrollWidth, int charsetEncoding) {
		// Releases the old text so it can be collected before the new one is read.
		text = null;
                System.gc();
		if (charsetEncoding == 0) {
			text = readTextResource(o, fileName);
		} else {
			text = readUtf16Resource(o, fileName);
		}
		paginate(text, font, areaWidth, areaHeight, scrollWidth);
	}

	protected static void paginate(String text,
			Font font, int areaWidth, int areaHeight, int scrollWidth) {
		TextPager.font = font;
		TextPager.text = text;
		TextPager.wrapWidth = areaWidth - scrollWidth;
		TextPager.areaHeight = areaHeight;
		TextPager.lineHeight = font.getHeight();
		// Each drawn line takes lineHeight plus one pixel, so a 160-pixel area with 15-pixel lines
		// holds 10 lines.
		TextPager.linesPerPage = TextPager.areaHeight / (TextPager.lineHeight + 1);
		lineCount = 0;
		final int textLength = TextPager.text.length();
		int pos = 0;
		while (pos < textLength) {
			int width = 0;
			final int startPos = pos;

			int savePos = startPos;
                        
			while (pos < textLength) {
				boolean isInterrupted = false;
				savePos = pos;
				final char c1 = text.charAt(pos++);
				switch (c1) {
				// Tags add no glyph width; an S tag adds a hex digit read from its third character
				// (<SPA> adds 10), or 12 for any other character.
				case '<':
					for (int j = 0; j < tag.length; j++)
						tag[j] = ' ';
					for (int j = 0; j < tag.length && pos + j < textLength; j++) {
						tag[j] = text.charAt(pos + j);
						if (tag[j] == '>') {
							pos += j + 1;
							break;
						}
					}
					switch (tag[0]) {
					case 'S':
						if ('0' <= tag[2] && tag[2] <= '9') {
							width += tag[2] - '0';
						} else if ('A' <= tag[2] && tag[2] <= 'F') {
							width += 10 + (tag[2] - 'A');
						} else {
							width += 12;
						}
						break;
					}
					break;
				case '\n':
					// pos is already past the newline, so the newline stays in this line's range
					// and the next line starts after it.
					isInterrupted = true;
					break;
				default:
					width += font.charWidth(c1);
					break;
				}
				if (isInterrupted) {
					break;
				}
				// After a space or slash, the next word is measured; if the width passes
				// wrapWidth-5 before its next break character, the line ends here with the space
				// kept on it.
				if (c1 == ' ' || c1 == '/') {
					int width2 = width;
					int pos2 = pos;
					boolean split = false;
					while (pos2 < textLength) { 
						char c2 = text.charAt(pos2++);
						if (width2 > wrapWidth - 5) { 
							split = true;
							break;
						}
						if (c2 == ' ' || c2 == '/' || c2 == '\n' || c2 == '<') {
							break;
						}
						width2 += font.charWidth(c2);
					}
					if (split == true) {
						break;
					}
				}
				// The character that overflows is pushed back to start the next line.
				if (width > wrapWidth) { 
					pos = savePos;
					break;
				}
			}
			// Text past 256 lines is never paginated, so it cannot be shown.
			if (lineCount >= 256) {
				break;
			}
			lineBounds[lineCount*2 + 0] = (short)startPos;
			lineBounds[lineCount*2 + 1] = (short)pos;
			lineCount++;
		}
		// These defaults overwrite earlier setScrollColors calls, so custom colours must be set
		// after load; the bar sits right of the text area.
		TextPager.setScrollColors(0x808080, 0xFFFFFF);
		TextPager.setArea(wrapWidth, 0, scrollWidth, TextPager.areaHeight);
		TextPager.resetPageIndex();
	}
        /**
         * On any exception the partial buffer is dropped and the result is an empty string, which
         * paginates to zero lines.
         */
        protected static String readTextResource(Object o, String fileName) {
		String str = "";
		StringBuffer sb = new StringBuffer();
		InputStreamReader in = null;
		try {
			System.gc();
			in = new InputStreamReader(o.getClass().getResourceAsStream(fileName));

			int c = 0;
			while ( ( c = in.read() ) >= 0 ) {
				sb.append((char)(c & 0xffff));
			}
			in.close();
			in = null;
			System.gc();
			str = sb.toString();
                        sb = null;
		} catch (Exception e) {
			if (in != null) try {in.close();} catch (Exception e1) {}
			in = null;
			sb = null;
		}
		System.gc();
		return str;
	}
	protected static String readUtf16Resource(Object o, String fileName) {
		String str = "";
		StringBuffer sb = new StringBuffer();
		DataInputStream in = null;
		try {
			in = new DataInputStream(o.getClass().getResourceAsStream(fileName));
			int byteOrder;
			int i0, i1;

			// The first two bytes are always consumed as a byte-order mark: FF FE selects
			// little-endian, anything else big-endian. In little-endian order the bytes 41 00 give
			// U+0041.
			byteOrder = 1;
			i0 = in.read();
			i1 = in.read();
			if (i0 == 0xff && i1 == 0xfe) {
				byteOrder = 0;
			}
			while ( (i0 = in.read()) >= 0 ) {
				i1 = in.read();
				if (byteOrder != 0) {
					sb.append((char)(((i0&0xff)<<8) | (i1&0xff)));
				} else {
					sb.append((char)(((i1&0xff)<<8) | (i0&0xff)));
				}
			}
			in.close();
			in = null;
                        
			str = sb.toString();                        
                        sb = null;
		} catch (Exception e) {
			if (in != null) try {in.close();} catch (Exception e1) {}
			in = null;
			sb = null;
		}
		System.gc();
		return str;
	}
	/**
	 * Does nothing when the text fits on one page; otherwise clamps topLine between 0 and the last
	 * full page's top. With 25 lines and 10 per page, asking for 20 gives 15. Returns whether
	 * topLine changed.
	 */
	protected static boolean scrollBy(int lines) {
		if (offsetPage(0, 1) < 0) {
			return false; // short
		}
		final int oldTopLine = topLine;
		topLine += lines;
		if (topLine < 0) { 
			topLine = 0;
		}
		if (offsetPage(topLine, 1) < 0) {
			topLine = offsetPage(lineCount, -1);
		}
		if (topLine != oldTopLine) { 
			return true;
		}
		return false;
	}
	/**
	 * Steps a page, or jumps to the last page's top or to 0 when a whole step would leave the
	 * text; scrollBy applies the same clamping.
	 */
	protected static boolean turnPage(int direction) {
		int n = offsetPage(topLine, direction);
		if (n < 0) {
			if (direction >= 0) { 
				n = offsetPage(lineCount, -1);
			} else {
				n = 0;
			}
		}
		return scrollBy(n - topLine);
	}
	/**
	 * Walks line by line from topLine in the sign's direction for a '<!' wholly inside one line
	 * and moves topLine there, clamped so a full page shows; |lines| is how many marks to pass,
	 * and the walk stops at either end.
	 */
	protected static boolean seekNextMark(int lines) {
		final int oldTopLine = topLine;
		int line = topLine;
		boolean flag = true;
		while (flag == true) {
			if (lines > 0) {
				line++;
			} else {
				line--;
			}
			if (line < 0 || line > lineCount-1) {
				break; // exit loop
			}
			final int startPos = lineBounds[line*2 + 0];
			final int endPos = lineBounds[line*2 + 1];
			for (int i2=startPos; i2<endPos-1; i2++) {
				char c1 = text.charAt(i2);
				char c2 = text.charAt(i2 + 1);
				if (c1 == '<' && c2 == '!') {
					topLine = line;
					if (offsetPage(topLine, 1) < 0) {
						topLine = Math.max(offsetPage(lineCount, -1), 0);
					}
					if (lines > 0) {
						lines--;
					} 
					if (lines < 0) {
						lines++;
					}
					if (lines == 0) {
						flag = false;
					}
					break;
				}
			}
		}
		if (topLine != oldTopLine) {
			return true;
		}
		return false;
	}
	/**
	 * Shows the first line from the start holding '<!' plus the digit, clamped like seekNextMark.
	 */
	protected static boolean seekDigitMark(int digit) {
		final int oldTopLine = topLine;
		boolean flag = true;
		for (int line=0; flag && line<lineCount; line++) {
			final int startPos = lineBounds[line*2 + 0];
			final int endPos = lineBounds[line*2 + 1];
			for (int i2=startPos; i2<endPos-2; i2++) {
				char c1 = text.charAt(i2);
				char c2 = text.charAt(i2 + 1);
				char c3 = text.charAt(i2 + 2);
				if (c1 == '<' && c2 == '!' && c3 == '0' + digit) {
					topLine = line;
					if (offsetPage(topLine, 1) < 0) {
						topLine = Math.max(offsetPage(lineCount, -1), 0);
					}
					flag = false;
					break;
				}
			}
		}
		if (topLine != oldTopLine) {
			return true;
		}
		return false;
	}

	/**
	 * Returns line moved by n pages, or -1 outside 0..lineCount-1; n of 0 returns line unchecked.
	 * offsetPage(lineCount, -1) is the top of the last full page.
	 */
	protected static int offsetPage(int line, int n) {
		if (n == 0) {
			return line;
		}
		line += linesPerPage * n;
		if (line < 0 || line >= lineCount) {
			line = -1; 
		}
		return line;
	}

	protected static void render(Graphics g) {
		final int saveClipX = g.getClipX();
		final int saveClipY = g.getClipY();
		final int saveClipWidth = g.getClipWidth();
		final int saveClipHeight = g.getClipHeight();
		// Clipped to the text area so glyphs cannot spill onto the scrollbar.
		g.setClip(0, 0, wrapWidth, areaHeight);
		g.setColor(backColor);
		g.fillRect(0, 0, wrapWidth, areaHeight);
		boldFlag = false;
		colorIndex = 0;
		g.setColor(colors[colorIndex]);
		// replay the tags of the previous line to restore colour and bold state
		TextPager.drawTextLine(g, topLine-1, 0, false);
		int y = 0;
		// A full page, or up to the last line when less than a page follows topLine.
		int endLine = TextPager.offsetPage(topLine, 1);
		if (endLine < 0) {
			endLine = lineCount;
		}
		for (int line = topLine; line < endLine; line++) {
			y += TextPager.drawTextLine(g, line, y, true) + 1;
		}
		g.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
	}
	/**
	 * Always returns lineHeight; lines outside 0..lineCount-1 draw nothing. With drawLine false
	 * only colour and bold tags act, which is how render replays a line.
	 */
	protected static int drawTextLine(Graphics g, int line, int y, boolean drawLine) {
		final int height = lineHeight; 
		if (line < 0) {
			return height;
		}
		if (lineCount <= line) { 
			return height;
		}
		final int startPos = lineBounds[line*2 + 0];
		final int endPos = lineBounds[line*2 + 1];
		int pos = startPos;
		int x = 0;
		int y0 = y;
		while (pos < endPos) {
			final char c1 = text.charAt(pos++);
			switch (c1) {
			case '<':
				for (int i1 = 0; i1 < tag.length; i1++) {
					tag[i1] = ' ';
				}
				for (int i1 = 0; i1 < tag.length && pos + i1 < text.length(); i1++) {
					tag[i1] = text.charAt(pos + i1);
					if (tag[i1] == '>') {
						pos += i1 + 1;
						break;
					}
				}
				switch (tag[0]) {
				case 'H':
					if (!drawLine) {
						break;
					}
					switch (tag[1]) {
                                        case 'R':
                                            g.drawLine(x+1, y0+(lineHeight/2), x+wrapWidth-2, y0+(lineHeight/2));
						break;
					}
					break;
				case 'C':
					colorIndex = tag[1] - '0';
					g.setColor(colors[colorIndex]);
					break;
				case 'B':
					switch (tag[1]) {
					case 'R':
					// '>' here means the tag was <B>.
					case '>': 
						boldFlag = true;
						break;
					}
					break;
				case '/':
					switch (tag[1]) {
					case 'B':
						boldFlag = false;
						break;
					case 'C':
						colorIndex = 0;
						g.setColor(colors[colorIndex]);
						break;
					}
					break;
				case 'S':
					if (!drawLine) {
						break;
					}
					switch (tag[1]) {
					case 'P':
						if ('0' <= tag[2] && tag[2] <= '9') {
							x += tag[2] - '0';
						} else if ('A' <= tag[2] && tag[2] <= 'F') {
							x += 10 + (tag[2] - 'A');
						} else {
							x += 12;
						}
						break;
					}
					break;
				}
				break;
			// Line breaks and tabs draw nothing and take no width.
			case '\n':
			case '\r':
				break;
			case 0x09: 
				break;
			default:
				if (drawLine) {
					g.drawChar(c1, x, y0, Graphics.TOP | Graphics.LEFT);
					// Bold is drawn as a second copy one pixel right; the advance stays the normal
					// width.
					if (boldFlag) {
						g.drawChar(c1, x+1, y0, Graphics.TOP | Graphics.LEFT);
					}
					x += font.charWidth(c1);
				}
			}
		}
		return height;
	}

	protected static void drawScrollBar(Graphics g) {
		// No bar when there is no text or everything fits on one page.
		if (lineCount == 0) {
			return;
		}
		if (offsetPage(0, 1) < 0) {
			return;
		}
		// The thumb covers the visible lines scaled to the bar height: with 40 lines, 10 per page,
		// topLine 15 and areaHeight2 160, it runs from 60 to 100.
		final int lo = Math.min(topLine, Math.max(lineCount - linesPerPage, 0));
		final int lo2 = areaHeight2 * lo / lineCount;
		final int hi = Math.min(topLine + linesPerPage, lineCount);
		final int hi2 = areaHeight2 * hi / lineCount;
		g.setColor(scrollBackColor);
		g.fillRect(areaX, areaY, areaWidth, areaHeight2);
		g.setColor(scrollIndexColor);
		g.fillRect(areaX, areaY + lo2, areaWidth, hi2 - lo2);
	}
}
