/*
 * Lays out a page into a ScriptContext as a flat run of boxes. Each builder call starts a box by
 * pushing a code, writes its binary record to mainOut (link records go to extraOut), and places
 * the box with a cursor that runs left to right and wraps at maxWidth. The placement fills per-box
 * arrays indexed by document.index and per-line arrays indexed by document.top, while fonts and
 * background colours are kept on stacks. When a collapsed menu or an image of unknown size sets
 * relayoutStart, flushPending calls layoutFrom, which resets the cursor to that box and places the
 * stored boxes again, measuring text afresh from the recorded bytes. setupPage must run before any
 * box is written, because it creates the streams that mainOut and extraOut wrap.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Every instance shares the static spacing values set in the static block. An instance keeps its
 * cursor and its font and colour state for one ScriptContext at a time.
 */
public final class TypesetEngine
{
    /**
     * All records and layout arrays are written into this page model. The constructor sets it once
     * and never changes it afterwards.
     */
    private ScriptContext document; 
    /**
     * Holds Integer indexes into document.fonts rather than Font objects. The bottom entry comes
     * from the pushFont(0) call in initState.
     */
    private Stack fontStack; 
    /**
     * Holds background colours. A 0 entry means "inherit", so currentColor skips it and looks
     * further down the stack.
     */
    public Stack colorStack; 
    /**
     * This is the index of currentFont in document.fonts, and writeTextBlock stores it in every
     * text record. It is null only until the first pushFont.
     */
    private Integer fontIndex; 
    private Font currentFont; 
    /**
     * Field heights and widths and the first pushFont start from this font. It is the normal font
     * at level 0 and the bold font at any other level.
     */
    public Font baseFont; 
    /**
     * A value of 0 means no explicit text colour, and then linked text is written with linkColor.
     */
    public int textColor; 
    public int backgroundColor; 
    public int color; 
    /**
     * Bit 0 is switched by setWrapFlag and clearWrapFlag. The whole int is copied into each text
     * record.
     */
    private int layoutFlags; 
    private int linkColor; 
    /**
     * Lines wrap against this right edge. initState replaces it with document.origin[0] when an
     * origin is set.
     */
    public int maxWidth; 
    public int cursorX; 
    public int cursorY; 
    /**
     * Holds the height of the tallest box on the current line so far. advanceLine adds it to
     * cursorY and then resets it to 0.
     */
    private int pendingHeight; 
    public static int sideMargin;
    public static int lineGap;
    public static int borderWidth;
    /**
     * Set when a new line has been recorded but its first box has not yet been stored in
     * lineStarts. Each markLineStart that follows clears it.
     */
    private boolean needFlush;
    /**
     * Holds the open menu item. While its action is 0, every box laid out is given zero size.
     */
    private MenuNode pendingAnchor;
    /**
     * Wraps document.outStream. It receives the box records, and layoutFrom and copyFrom parse
     * them back by byte offset.
     */
    public DataOutputStream mainOut;
    /**
     * Wraps document.auxStream. It receives the link records that addLinkRaw writes, each located
     * by its start offset.
     */
    public DataOutputStream extraOut; 
    
    public static final TypesetEngine create(final ScriptContext ctx) throws Exception {
        // Builds a level-0 engine with its font and colour state fully set up.
        return createWithInit(ctx, true);
    }
    
    public static final TypesetEngine createWithInit(final ScriptContext ctx, final boolean keepContent) throws Exception {
        return createWithLevel(ctx, keepContent, 0);
    }
    
    public static final TypesetEngine createWithLevel(final ScriptContext ctx, final boolean keepContent, final int level) throws Exception {
        // A null context is refused at once, because every layout method dereferences document.
        if (ctx == null) {
            throw new Exception(" TypesetEngine Construct Null ");
        }
        return new TypesetEngine(ctx, keepContent, level);
    }
    
    /**
     * When keepContent is false, initState is skipped and fontStack, colorStack and baseFont stay
     * null. restoreState recreates only colorStack, from the page's colour.
     */
    private TypesetEngine(final ScriptContext document, final boolean keepContent, final int level) {
        this.document = null;
        this.fontStack = null;
        this.fontIndex = null;
        this.currentFont = null;
        this.baseFont = null;
        this.textColor = 0;
        // These defaults hold until initState runs. cursorY starts 2 below the top edge.
        this.backgroundColor = BrowserCanvas.DEFAULT_COLOR;
        this.colorStack = null;
        this.color = BrowserCanvas.DEFAULT_COLOR;
        this.layoutFlags = 0;
        this.linkColor = 1602765;
        this.maxWidth = BrowserCanvas.contentWidth;
        this.cursorX = 0;
        this.cursorY = 2;
        this.pendingHeight = 0;
        this.needFlush = false;
        this.mainOut = null;
        this.extraOut = null;
        this.pendingAnchor = null;
        this.document = document;
        if (keepContent) {
            this.initState(level);
        }
    }
    
    private final void initState(final int level) {
        // Gives the document the same starting font that this engine uses as baseFont.
        this.document.font = ((level == 0) ? Util.normalFont : Util.boldFont);
        this.fontStack = new Stack();
        this.colorStack = new Stack();
        if (level == 0) {
            this.baseFont = Util.normalFont;
        }
        else {
            this.baseFont = Util.boldFont;
        }
        // The page's stored colour becomes both the current and the base background colour.
        final int backgroundColor = document.backgroundColor;
        this.color = backgroundColor;
        this.backgroundColor = backgroundColor;
        if (level == 0) {
            this.maxWidth = BrowserCanvas.contentWidth;
        }
        else {
            this.maxWidth = BrowserCanvas.contentWidth;
        }
        // origin[0], when present, sets the usable width in place of the canvas content width.
        if (this.document.origin != null) {
            this.maxWidth = this.document.origin[0];
        }
        // Because fontIndex is still null, pushFont starts from baseFont. It registers that font
        // in document.fonts and leaves its index as the stack's bottom entry.
        this.pushFont(0);
        // Seeds colorStack with the page colour, so currentColor never falls through to the
        // default while this entry stays on the stack.
        this.colorStack.push(new Integer(this.backgroundColor));
    }
    
    /**
     * expectedSize is the expected byte count of the main stream, and capacity is the number of
     * image slots to reserve.
     */
    public final void setupPage(final int expectedSize, final int capacity) {
        int tableGrowth = 64;
        int lineGrowth = 32;
        if (this.document != null) {
            this.document.expectedSize = expectedSize;
            // Large documents grow tables by 128 and the line tables by 64 instead of 64 and 32.
            if (this.document.expectedSize > 2048) {
                tableGrowth = 128;
                lineGrowth = 64;
            }
            this.document.growTables(tableGrowth);
            this.document.growLines(lineGrowth);
            this.document.pendingCount = (short)capacity;
            // The image vectors start at capacity. imageBoxes and imageIndexes get one extra slot,
            // so a page that expects 3 images gets arrays of 4.
            this.document.images = new Vector(capacity);
            this.document.imageUrls = new Vector(capacity);
            this.document.imageBoxes = ScriptContext.resizeShorts(null, capacity + 1);
            this.document.imageIndexes = ScriptContext.resizeShorts(null, capacity + 1);
            this.document.markers = new Vector();
            // Elements start at half the table growth, which is 32 or 64 entries.
            this.document.elements = new Vector(tableGrowth >> 1);
            // The main stream starts at expectedSize bytes.
            this.document.outStream = new ExposedByteStream(expectedSize);
            // The auxiliary stream starts at an eighth of expectedSize. For example, 4096 gives 512.
            this.document.auxStream = new ExposedByteStream(expectedSize >> 3);
            Util.prepareStack(this.document.entryKeys);
        }
        // The output wrappers are made after the streams so that writes reach this page's streams.
        this.mainOut = new DataOutputStream(this.document.outStream);
        this.extraOut = new DataOutputStream(this.document.auxStream);
    }
    
    /**
     * Returns the font's index in fonts and appends the font if it is new, so equal fonts share
     * one index. Returns -1 when the font or the list is null.
     */
    public final int registerFont(final Font font) {
        if (font != null && this.document.fonts != null) {
            int index = 0;
            // Vector.indexOf matches by equals, so an equal font already in the list returns its
            // existing index.
            if ((index = this.document.fonts.indexOf(font)) != -1) {
                return index;
            }
            final int size = this.document.fonts.size();
            for (int i = 0; i < size; ++i) {
                if (font.equals(this.document.fonts.elementAt(i))) {
                    return i;
                }
            }
            // When the font is new, it takes the next index, which is the old size. With 2 fonts
            // listed, a third font gets index 2.
            this.document.fonts.addElement(font);
            return size;
        }
        return -1;
    }
    
    /**
     * Pushes a font derived from the current one and makes it current.
     */
    public final void pushFont(final int style) {
        // The first push after construction starts from baseFont. Later pushes build on whatever
        // font is current.
        if (this.fontIndex == null) {
            this.currentFont = this.baseFont;
        }
        // With FONT_SIMPLE at 1, the style is ignored and the same font is pushed again, so each
        // pop still matches a push. Otherwise the style bits are ORed onto the current style while
        // the face and size stay, so pushing bold and then italic gives bold and italic together.
        this.currentFont = ((BrowserCanvas.FONT_SIMPLE == 1) ? this.currentFont : Font.getFont(this.currentFont.getFace(), this.currentFont.getStyle() | style, this.currentFont.getSize()));
        // The pushed value is the font's index in document.fonts, and that index also becomes
        // fontIndex.
        this.fontStack.push(this.fontIndex = new Integer(this.registerFont(this.currentFont)));
    }
    
    public final void popFont() {
        try {
            // The bottom entry pushed by initState is never popped. The font is restored from
            // fonts by the index now on top, and failures are ignored.
            if (this.fontStack.size() > 1) {
                this.fontStack.pop();
                // fontIndex is unboxed to look up the font, so currentFont and fontIndex always
                // change together.
                this.currentFont = (Font)this.document.fonts.elementAt(this.fontIndex = (Integer)this.fontStack.peek());
            }
        }
        catch (Exception ex) {}
    }
    
    public final void setWrapFlag() {
        // Sets bit 0 of layoutFlags. The flags reach only records written after this call.
        this.layoutFlags |= 0x1;
    }
    
    public final void clearWrapFlag() {
        this.layoutFlags &= ~0x1;
    }
    
    public final void flushLine() {
        // Forces a break even on an empty line, which leaves a blank line, and marks the new
        // line's first box straight away.
        this.lineBreak(true, false);
    }
    
    /**
     * Brings contentHeight up to date and keeps scrollTarget within the content.
     */
    public final void updateScrollPos() {
        // The height includes the unfinished current line through pendingHeight.
        this.document.contentHeight = (short)(this.cursorY + this.pendingHeight);
        int viewHeight = BrowserCanvas.viewHeight;
        // A positive origin[1] sets the view height in place of the canvas height.
        if (this.document.origin != null && this.document.origin[1] > 0) {
            viewHeight = this.document.origin[1];
        }
        // If the content ends before the bottom of the view, the scroll offset is pulled back to
        // keep the view on content. For example, contentHeight 300 and view 200 with offset 150 become
        // 100. The offset is clamped at 0.
        if (this.document.contentHeight < this.document.scrollTarget + viewHeight) {
            this.document.scrollTarget = (short)(this.document.contentHeight - viewHeight);
        }
        if (this.document.scrollTarget < 0) {
            this.document.scrollTarget = 0;
        }
    }
    
    /**
     * Raises the current line's height when a taller box arrives, and keeps contentHeight in step
     * with it.
     */
    public final void updateMaxHeight(final int height) {
        if (height > this.pendingHeight) {
            this.pendingHeight = height;
            this.document.contentHeight = (short)(this.cursorY + this.pendingHeight);
        }
    }
    
    /**
     * Breaks the line before a box when needed, and centres the box when asked.
     */
    public final void advanceX(final int width, final boolean center) {
        if (center) {
            this.lineBreak(false, true);
            // Centres the box in the space left on the new line. With maxWidth 240, cursorX 3 and
            // width 100, cursorX moves by (240 - 3 - 100) / 2 = 68, to 71.
            this.cursorX += (this.maxWidth - this.cursorX - width) / 2;
        }
        else if (width >= this.maxWidth - this.cursorX && this.cursorX > TypesetEngine.sideMargin) {
            this.lineBreak(false, true);
        }
    }
    
    /**
     * Reports whether a run of the given width fits, and may break the line first.
     */
    public final boolean canFit(final int width) {
        if (width <= this.maxWidth - this.cursorX) {
            return true;
        }
        // Breaks only when the cursor is past a quarter of the width. With maxWidth 240, text that
        // does not fit at x = 50 stays on the line and wraps inside measureText, but at x = 100 a
        // new line is started first.
        if (this.cursorX > this.maxWidth >> 2) {
            this.lineBreak(false, true);
        }
        if (width <= this.maxWidth - this.cursorX) {
            return true;
        }
        return false;
    }
    
    /**
     * startBox(code) pushes the new box's code first, and setBoxParam then writes its param at the
     * index that push left.
     */
    public final void startBox(final int code, final int param) {
        this.startBox(code);
        this.setBoxParam(param);
    }
    
    /**
     * The record offset is stored before the record body is written, so recordOffsets[index] points at
     * the record start.
     */
    public final void startBox(final int code) {
        // The code pushed here decides how layoutFrom and copyFrom read the box back. It moves
        // document.index to the new box.
        this.document.pushByte(code);
        this.markOffset();
        // The first box started after a line break becomes that line's first box.
        if (this.needFlush) {
            this.markLineStart();
            this.needFlush = false;
        }
    }
    
    public final void endLine() {
        // Breaks only if the line holds content, so calling it twice in a row adds no empty line.
        this.lineBreak(false, false);
    }
    
    public final void lineBreak(final boolean force, final boolean flush) {
        // Without force, a cursor still at the margin means nothing is on the line yet, so no
        // break is made.
        if (force || this.cursorX > TypesetEngine.sideMargin) {
            this.advanceLine();
            this.finishLine(flush);
        }
    }
    
    public final void advanceLine() {
        this.cursorX = 0;
        // Moves down by the tallest box on the line plus lineGap. With cursorY 2 and pendingHeight
        // 16, the next line starts at 21.
        this.cursorY += this.pendingHeight + TypesetEngine.lineGap;
        this.pendingHeight = 0;
    }
    
    /**
     * The cursor is indented to sideMargin, and the new line's y and color are recorded. With
     * flush set, the current box is marked as the line's first box at once. Otherwise that waits
     * for the next startBox.
     */
    public final void finishLine(final boolean flush) {
        // The margin is applied only when the cursor is left of it.
        if (this.cursorX < TypesetEngine.sideMargin) {
            this.cursorX = TypesetEngine.sideMargin;
        }
        this.document.pushLine(this.cursorY);
        this.document.lineColors[this.document.top] = this.backgroundColor;
        this.needFlush = true;
        if (flush) {
            this.markLineStart();
            this.needFlush = false;
        }
    }
    
    public final void resetTextColor() {
        this.textColor = 0;
    }
    
    /**
     * Writes to the current box, so it must follow startBox. The value is cast to a byte, which
     * keeps only its low 8 bits.
     */
    public final void setBoxParam(final int param) {
        this.document.params[this.document.index] = (byte)param;
    }
    
    public final void markLineStart() {
        // The lineStarts slot of line top gets the index of that line's first box.
        if (this.document.top == 450) {
            System.currentTimeMillis();
        }
        this.document.lineStarts[this.document.top] = this.document.index;
    }
    
    public final void markOffset() {
        // The stream size taken here is the byte offset where the next write begins.
        this.document.recordOffsets[this.document.index] = this.document.outStream.size();
    }
    
    public final void markBoxLine() {
        // boxLines maps a box to the line it sits on, which restoreState reads back.
        this.document.boxLines[this.document.index] = this.document.top;
    }
    
    public final void markColor() {
        // Gives the current line the present background colour. pushBlock and popBlock call it
        // after changing colour.
        this.document.lineColors[this.document.top] = this.backgroundColor;
    }
    
    public final void recordAnchor(final String name) {
        // The anchor name maps to the cursor's y, so a later entry under the same name replaces
        // the earlier one.
        this.document.anchors.put(name, new Integer(this.cursorY));
    }
    
    private final boolean inCollapsedItem() {
        // An anchor with action 0 is collapsed. With no anchor open, nothing counts as collapsed.
        return this.pendingAnchor != null && this.pendingAnchor.action == 0;
    }
    
    /**
     * Inside a collapsed anchor, the real size is kept in savedWidths/savedHeights (only when both are nonzero)
     * and the box is placed at zero size.
     */
    public final void addBox(int width, int height, final boolean center) {
        // This is the one path for sized boxes: it saves the size if collapsed, breaks or centres,
        // records the line, grows the line height and places the box.
        if (this.inCollapsedItem()) {
            if (width != 0 && height != 0) {
                this.document.savedWidths[this.document.index] = (short)width;
                this.document.savedHeights[this.document.index] = (short)height;
            }
            height = (width = 0);
        }
        // The possible line break happens before markBoxLine, so the box is recorded on the line it
        // actually lands on.
        this.advanceX(width, center);
        this.markBoxLine();
        this.updateMaxHeight(height);
        this.placeBox(this.cursorX, this.cursorY, width, height);
        // A centred box also closes its line, so whatever follows starts below it.
        if (center) {
            this.endLine();
        }
    }
    
    public final int addText(final byte[] text) throws IOException {
        // Adds a new text entry rather than replacing one. The returned entry id is the short that
        // writeTextBlock writes at the end of the record.
        return this.addTextLine(text, false, -1);
    }
    
    /**
     * With replace set, the stored entry is overwritten with new line ends, as layoutFrom does,
     * and -1 is returned. Otherwise a new entry is added for the current box and its id is
     * returned.
     */
    public final int addTextLine(final byte[] text, final boolean replace, final int entry) throws IOException {
        final int[] lines = this.measureText(text);
        int result = -1;
        if (replace) {
            this.document.setEntry(entry, lines);
        }
        else {
            result = this.document.addEntry(this.document.index, lines);
        }
        return result;
    }
    
    /**
     * Places one text run and returns its line table. Run that fits returns {0}. Otherwise
     * lines[0] counts the slots in use, itself included, and lines[1..] hold the end index of each
     * line, exclusive of that index. For example, 10 characters that break after the sixth give
     * {3, 6, 10}.
     */
    public final int[] measureText(final byte[] data) {
        if (data == null) {
            return null;
        }
        int[] lines = null;
        try {
            final String text = Util.decodeText(data);
            final Font currentFont = this.currentFont;
            int stringWidth = currentFont.stringWidth(text);
            int height = currentFont.getHeight();
            // The first text seen inside an open anchor becomes its label, unless a title already
            // set one.
            if (this.pendingAnchor != null && this.pendingAnchor.label == null) {
                this.pendingAnchor.label = text;
            }
            if (this.inCollapsedItem()) {
                height = (stringWidth = 0);
            }
            // canFit may break the line first, so markBoxLine below records the line the text
            // actually starts on.
            final boolean fits = this.canFit(stringWidth);
            this.markBoxLine();
            this.updateMaxHeight(height);
            if (fits) {
                this.placeBox(this.cursorX, this.cursorY, stringWidth, height);
                return lines = new int[] { 0 };
            }
            // the line count is estimated from the width of a wide CJK character
            final int charWidth = currentFont.charWidth('\u4f60');
            final int length = text.length();
            // Sizes the line table from a worst-case character width. With charWidth 12, 100
            // characters, maxWidth 240 and sideMargin 3, this is 1200 / 237 + 4 = 9, so the array
            // has 11 slots.
            final int estimatedLines = charWidth * length / (this.maxWidth - TypesetEngine.sideMargin) + 4;
            lines = new int[estimatedLines + 2];
            int lineCount = 0;
            int available = 0;
            int lineWidth = 0;
            boolean newLine = true;
            // text that wraps stores its start and end positions negated
            this.document.xs[this.document.index] = (short)(this.cursorX * -1);
            this.document.ys[this.document.index] = (short)(this.cursorY * -1);
            // The loop adds the current character's width and looks one character ahead. A line
            // ends after character i when adding the next character would pass the space
            // available.
            int nextWidth = currentFont.charWidth(text.charAt(0));
            int i = 0;
            while (i < length) {
                lineWidth += nextWidth;
                if (newLine) {
                    // The space available is measured from the cursor at the start of each line.
                    // The first line uses what is left after earlier boxes, and each later line
                    // starts at sideMargin once finishLine has indented it.
                    available = this.maxWidth - this.cursorX;
                    newLine = false;
                }
                if (i == length - 1) {
                    nextWidth = 0;
                }
                else {
                    nextWidth = currentFont.charWidth(text.charAt(i + 1));
                }
                if (lineWidth + nextWidth > available) {
                    ++lineCount;
                    lines[lineCount] = i + 1;
                    this.cursorX += lineWidth;
                    if (i != length - 1) {
                        // No break follows the last character, so the cursor stays at the end of
                        // the final line for whatever comes next.
                        this.lineBreak(false, true);
                    }
                    this.updateMaxHeight(height);
                    lineWidth = 0;
                    newLine = true;
                }
                if (i != length - 1) {
                    ++i;
                    continue;
                }
                ++lineCount;
                lines[lineCount] = i + 1;
                this.cursorX += lineWidth;
                this.updateMaxHeight(height);
                break;
            }
            lines[0] = lineCount + 1;
            // After the loop, cursorX and cursorY mark where the text ends, and they are stored
            // negated in the width and height slots.
            this.document.widths[this.document.index] = (short)(this.cursorX * -1);
            this.document.heights[this.document.index] = (short)(this.cursorY * -1);
            return lines;
        }
        catch (Exception ex) {}
        // If decoding or measuring throws, the table built so far is returned. That is null when
        // the failure came before allocation.
        return lines;
    }
    
    public final void placeBox(final int x, final int y, final int width, final int height) {
        this.document.xs[this.document.index] = (short)x;
        this.document.ys[this.document.index] = (short)y;
        this.document.widths[this.document.index] = (short)width;
        this.document.heights[this.document.index] = (short)height;
        // The cursor moves past the box. Visible boxes also add the borderWidth gap, but collapsed
        // boxes add nothing, so a collapsed item takes no room at all.
        this.cursorX += width;
        if (!this.inCollapsedItem()) {
            this.cursorX += TypesetEngine.borderWidth;
        }
    }
    
    /**
     * Resets the layout so that box index becomes the next box to place, at its stored position
     * and on its stored line.
     */
    private final void restoreState(final int index) {
        if (this.document.origin != null) {
            this.maxWidth = this.document.origin[0];
        }
        this.cursorX = this.document.xs[index];
        this.cursorY = this.document.ys[index];
        final short top = this.document.boxLines[index];
        // The line height is computed before document.size is cut back, so lineHeightOf still sees
        // the old line count. It uses the live pendingHeight only when the restored line was the
        // last one.
        this.pendingHeight = this.lineHeightOf(top);
        this.document.index = (short)index;
        this.document.top = top;
        // Drops every line after the restored one, so later lines are recorded again during
        // relayout.
        this.document.size = (short)(top + 1);
        this.needFlush = false;
        // An engine built without initState gets its colour stack here, seeded with the page
        // colour.
        if (this.colorStack == null) {
            this.backgroundColor = this.document.backgroundColor;
            this.colorStack = new Stack();
            this.colorStack.push(new Integer(this.backgroundColor));
        }
    }
    
    /**
     * Returns the content height of a line: the gap between its y and the next line's y, minus
     * lineGap. For example, lineYs 2 and 21 give 19 - 3 = 16.
     */
    public final int lineHeightOf(final int line) {
        int lineHeight = 0;
        // Only the last recorded line has no following lineYs entry, so its height comes from
        // pendingHeight.
        if (line == this.document.size - 1) {
            // The pending height has no gap in it yet: the next line starts lineGap below it.
            lineHeight = this.pendingHeight + TypesetEngine.lineGap;
        }
        else {
            lineHeight = this.document.lineYs[line + 1] - this.document.lineYs[line];
        }
        return lineHeight - TypesetEngine.lineGap;
    }
    
    public final void flushPending() {
        // A relayoutStart of -1 means no relayout is pending.
        if (this.document.relayoutStart == -1) {
            return;
        }
        this.layoutFrom(this.document.relayoutStart);
        // Clears the pending start only after the relayout has finished.
        this.document.relayoutStart = -1;
    }
    
    /**
     * Places every stored box again, from start up to document.count, using the recorded sizes and
     * text.
     */
    public final void layoutFrom(final int start) {
        this.restoreState(start);
        try {
            // Makes sure outBytes holds the written records before any of them are read back.
            this.document.finishStreams();
            short anchorEnd = -1;
            // A box that throws is reported and skipped, and the loop goes on to the next box.
            for (int i = start; i < this.document.count; ++i) {
                try {
                    // These markLineStart checks come between steps because pushBlock,
                    // endMenuItem, popBlock and endLine can each begin a new line. The next box
                    // index must then be recorded as that line's first box.
                    if (this.needFlush) {
                        this.markLineStart();
                        this.needFlush = false;
                    }
                    if (Util.hasFlag(this.document.boxFlags[i], ScriptContext.BLOCK_START)) {
                        // Replays the block's colour from its stored marker. Passing false stops
                        // the block from being recorded a second time.
                        this.pushBlock(ScriptContext.findMarker(this.document, i), false);
                    }
                    this.markBoxLine();
                    if (this.needFlush) {
                        this.markLineStart();
                        this.needFlush = false;
                    }
                    final byte code = this.document.codes[i];
                    final byte param = this.document.params[i];
                    // Code 0 is plain text and code 4 with param 0 is linked text, and both are
                    // measured again. Every other box is placed again with its stored size.
                    if (code != 0 && (code != 4 || param != 0)) {
                        // Inside an expanded item, the real sizes saved in savedWidths/savedHeights while the
                        // box was collapsed are restored before the box is placed again.
                        if (anchorEnd >= 0 && this.document.savedWidths[i] > 0 && this.document.savedHeights[i] > 0) {
                            this.document.widths[i] = this.document.savedWidths[i];
                            this.document.heights[i] = this.document.savedHeights[i];
                        }
                        // The centred flag stored on the box is applied again, so centring
                        // survives relayout.
                        this.addBox(this.document.widths[i], this.document.heights[i], Util.hasFlag(this.document.boxFlags[i], ScriptContext.CENTERED));
                    }
                    else {
                        // The record layout matches writeTextBlock: a link int only for linked
                        // text (param 0), then the colour int and the flags int, the font
                        // reference, the text length and bytes, and finally the entry short.
                        int offset = this.document.recordOffsets[i];
                        if (this.document.params[i] == 0) {
                            offset += 4;
                        }
                        offset += 8;
                        final int fontRef = Util.readInt(this.document.outBytes, offset);
                        offset += 4;
                        final short length = Util.readShort(this.document.outBytes, offset);
                        offset += 2;
                        final byte[] text = new byte[length];
                        // The reads here assume that Util.writeBlock wrote a short length followed
                        // by the bytes. The entry short sits right after the text.
                        Util.copyBytes(this.document.outBytes, offset, text);
                        final short entry = Util.readShort(this.document.outBytes, offset + length);
                        // Each text is measured again in the font it was written in.
                        this.currentFont = (Font)this.document.fonts.elementAt(fontRef);
                        this.addTextLine(text, true, entry);
                    }
                    // Code 44 is the box that beginMenu writes for a menu item. refs holds its
                    // index in document.sections.
                    if (code == 44) {
                        final MenuNode node;
                        // A menu box replays its stored MenuNode without creating a new box.
                        // anchorEnd remembers the box where that item closes.
                        if ((node = (MenuNode)this.document.sections.elementAt(this.document.refs[i])) != null) {
                            this.beginMenuItem(false, node);
                            anchorEnd = node.endIndex;
                        }
                    }
                    // The item closes once the replay reaches the box index that endMenuItem
                    // recorded.
                    if (anchorEnd != -1 && anchorEnd == i) {
                        this.endMenuItem(false);
                        anchorEnd = -1;
                    }
                    if (this.needFlush) {
                        this.markLineStart();
                        this.needFlush = false;
                    }
                    if (Util.hasFlag(this.document.boxFlags[i], ScriptContext.BLOCK_END)) {
                        this.popBlock(false);
                    }
                    if (this.needFlush) {
                        this.markLineStart();
                        this.needFlush = false;
                    }
                    if (Util.hasFlag(this.document.boxFlags[i], ScriptContext.LINE_END)) {
                        this.endLine();
                    }
                    // Keeps document.index in step with i, so each write during the replay lands
                    // on box i.
                    ++this.document.index;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
    }
    
    /**
     * Values of 0 or less leave the current colour or link colour as they are.
     */
    public final void setColors(final int backgroundColor, final int linkColor) {
        if (backgroundColor > 0) {
            this.color = backgroundColor;
            this.backgroundColor = this.color;
            // The new background colour is pushed onto colorStack and stored as the page colour,
            // so it lasts past later pops.
            this.colorStack.addElement(new Integer(this.backgroundColor));
            this.document.backgroundColor = backgroundColor;
        }
        if (linkColor > 0) {
            this.linkColor = linkColor;
        }
    }
    
    /**
     * Ignores a null title, so any title already set is kept.
     */
    public final void setTitle(final byte[] title) {
        if (title == null) {
            return;
        }
        this.document.title = title;
    }
    
    /**
     * Adds a link record with an index of -1. It returns the record's offset, or -1 when the url
     * is missing.
     */
    public final int addLink(final int id, final boolean flag, final boolean otherFlag, final byte type, final byte[] url) {
        return this.addLinkRaw(id, -1, flag, otherFlag, type, url);
    }
    
    /**
     * Appends a link record to the auxiliary stream and returns its start offset, which text and
     * image records store as their link. The record holds a byte 4, an int id, two booleans and a
     * type byte (8 bytes together), then the url block and an int index. For this reason copyFrom
     * reads the url length at offset + 8.
     */
    public final int addLinkRaw(final int id, final int index, final boolean flag, final boolean otherFlag, final byte type, final byte[] url) {
        int offset = -1;
        // A missing or empty url writes no record and returns -1, which callers treat as no link.
        if (url == null || url.length == 0) {
            return -1;
        }
        try {
            offset = this.document.auxStream.size();
            this.extraOut.writeByte(4);
            this.extraOut.writeInt(id);
            this.extraOut.writeBoolean(flag);
            this.extraOut.writeBoolean(otherFlag);
            this.extraOut.writeByte(type);
            Util.writeBlock(this.extraOut, url);
            this.extraOut.writeInt(index);
        }
        catch (Exception ex) {}
        return offset;
    }
    
    public final void writeLinkedText(final byte[] text, final int link) {
        this.writeTextBlock(text, link);
    }
    
    public final void writeBytes(final byte[] text) {
        this.writeTextBlock(text, -1);
    }
    
    public final void writeString(final String s) {
        if (s == null) {
            return;
        }
        final byte[] bytes;
        if ((bytes = Util.stringToBytes(s)) == null) {
            return;
        }
        this.writeTextBlock(bytes, -1);
    }
    
    /**
     * Writes one text record and places the text. Plain text uses code 0, and linked text uses
     * code 4 with param 0 followed by the link offset.
     */
    public final void writeTextBlock(final byte[] text, final int link) {
        // Null or empty text writes no record, so no box is created for it.
        if (text == null || text.length == 0) {
            return;
        }
        try {
            if (link == -1) {
                this.startBox(0);
            }
            else {
                this.startBox(4, 0);
                this.mainOut.writeInt(link);
            }
            if (link == -1) {
                this.mainOut.writeInt(this.visibleColor(this.textColor));
                this.mainOut.writeInt(this.layoutFlags);
            }
            else {
                // Linked text with no text colour stores linkColor in the colour slot
                // instead.
                if (this.textColor == 0) {
                    this.mainOut.writeInt(this.visibleColor(this.linkColor));
                }
                else {
                    this.mainOut.writeInt(this.visibleColor(this.textColor));
                }
                this.mainOut.writeInt(this.layoutFlags);
            }
            // fontIndex is unboxed here. layoutFrom later uses this index to measure the text
            // again in the same font.
            this.mainOut.writeInt(this.fontIndex);
            Util.writeBlock(this.mainOut, text);
            // addText measures and places the text. The entry id it returns completes the record.
            this.mainOut.writeShort(this.addText(text));
        }
        catch (Exception ex) {}
    }
    
    /**
     * Combines the value with the current background color.
     */
    private final int visibleColor(final int value) {
        return GraphicsContext.visibleColor(value, this.backgroundColor);
    }
    
    public final void addTitledItem(final String title, final int level) {
        // Adds a new collapsed menu item with a title and level. It is not tied to an existing
        // node.
        this.beginMenu(true, null, title, level);
    }
    
    /**
     * With create false, an existing node is reopened without adding a box, as layoutFrom does
     * when it replays code 44.
     */
    public final void beginMenuItem(final boolean create, final MenuNode node) {
        this.beginMenu(create, node, null, 0);
    }
    
    public final void beginMenu(final boolean create, final MenuNode node, final String title, final int level) {
        // endBlock before and after puts the menu on its own lines and marks the line end.
        this.endBlock();
        MenuNode anchor = null;
        if (create) {
            this.startBox(44);
            // Full field width is maxWidth minus twice the margin and border: + binds tighter than
            // <<, so (3 + 2) << 1 = 10. With maxWidth 240 this gives 230, and most field methods
            // below use the same formula.
            final int width = this.maxWidth - (TypesetEngine.sideMargin + TypesetEngine.borderWidth << 1);
            final int height = this.baseFont.getHeight();
            (anchor = new MenuNode()).action = 0;
            anchor.level = (byte)level;
            if (title != null) {
                anchor.label = title;
            }
            this.document.refs[this.document.index] = (short)this.document.sections.size();
            this.document.sections.addElement(anchor);
            this.addBox(width, height, false);
            // Marks the menu box as the relayout start unless an earlier box is already pending,
            // so the earliest start is kept.
            if (this.document.relayoutStart == -1) {
                this.document.relayoutStart = this.document.index;
            }
        }
        else {
            anchor = node;
        }
        // Opening an item replaces any item that is still open. Items do not nest.
        this.pendingAnchor = anchor;
        this.endBlock();
    }
    
    public final void endMenu() {
        this.endMenuItem(true);
    }
    
    public final void endMenuItem(final boolean close) {
        // Only an explicit close records where the item ends. A replayed close from layoutFrom
        // leaves endIndex as it is.
        if (close && this.pendingAnchor != null) {
            // The item ends at the current box, which layoutFrom compares with its loop index.
            this.pendingAnchor.endIndex = this.document.index;
        }
        this.pendingAnchor = null;
        this.endBlock();
    }
    
    private final boolean isLogoUrl(final byte[] url) {
        boolean isLogo = false;
        try {
            // A decode failure leaves the result false.
            if ("ext:ucweblogo".equals(Util.decodeText(url))) {
                isLogo = true;
            }
        }
        catch (Exception ex) {}
        return isLogo;
    }
    
    /**
     * Writes an image box and reserves an image slot for its url. It returns the box index, or -1
     * when the box is refused.
     */
    public final int addImageBox(final byte[] url, final int width, final int height, final boolean center, final int link, final byte[] alt) {
        // When imageQuality is 0, every url except the built-in logo url is refused.
        if (RecordStoreUtil.imageQuality == 0 && !this.isLogoUrl(url)) {
            return -1;
        }
        short index = -1;
        if (url == null || url.length == 0) {
            return -1;
        }
        // A negative size is refused. A size of 0 by 0 means unknown, and the box waits for
        // setImageSize.
        if (width < 0 || height < 0) {
            return -1;
        }
        try {
            if (link == -1) {
                this.startBox(6);
            }
            else {
                this.startBox(4, 6);
                this.mainOut.writeInt(link);
            }
            // An unsized image starts relayout at this box, unless an earlier start is already
            // pending, so it can be placed again once its real size is known.
            if (width == 0 && height == 0 && this.document.relayoutStart == -1) {
                this.document.relayoutStart = this.document.index;
            }
            if (center) {
                this.document.boxFlags[this.document.index] = (short)Util.setFlag(this.document.boxFlags[this.document.index], ScriptContext.CENTERED);
            }
            index = this.document.index;
            this.addBox(width, height, center);
            // The record stores the slot number, which is the url count before this url is
            // appended. That number matches the index the url gets in imageUrls.
            final int size = this.document.imageUrls.size();
            this.mainOut.writeInt(size);
            this.document.pushImageBox(this.document.index);
            // Slot i of imageUrls is later matched by addImage against each image that arrives.
            this.document.imageUrls.addElement(Util.decodeText(url));
            Util.writeBlock(this.mainOut, alt);
        }
        catch (Exception ex) {}
        return index;
    }
    
    /**
     * Hands a loaded image to every slot whose url matches, and then appends it to
     * document.images.
     */
    public final void addImage(final String url, final Image image) {
        try {
            String key = url;
            final int lastIndex;
            // Any part from the last '#' onward is removed before matching.
            if ((lastIndex = url.lastIndexOf(35)) != -1) {
                key = url.substring(0, lastIndex);
            }
            final int size = this.document.imageUrls.size();
            for (int i = 0; i < size; ++i) {
                if (key.equals(this.document.imageUrls.elementAt(i))) {
                    this.setImageSize(image, i);
                    // Matching stops early once pendingCount equals imageCount. Otherwise every
                    // slot with the same url gets this image.
                    if (this.document.pendingCount == this.document.imageCount) {
                        break;
                    }
                }
            }
            // The image is appended even when no slot matched, so each call adds one entry to
            // images.
            this.document.images.addElement(image);
        }
        catch (Exception ex) {}
        finally {
            Util.flush();
        }
    }
    
    /**
     * Links slot i to the image that addImage is about to append, and sizes the slot's box from
     * the image when needed.
     */
    private final void setImageSize(final Image img, final int i) {
        if (img == null) {
            return;
        }
        // imageIndexes is set to the images size before addImage appends the image, so it equals the
        // index the image will get.
        this.document.imageIndexes[i] = (short)this.document.images.size();
        final short box = this.document.imageBoxes[i];
        // An image's size is taken only when the box has no positive size, so explicit sizes win.
        // The size is also kept in savedWidths/savedHeights for relayout.
        if (this.document.widths[box] <= 0 || this.document.heights[box] <= 0) {
            this.document.savedWidths[box] = (this.document.widths[box] = (short)img.getWidth());
            this.document.savedHeights[box] = (this.document.heights[box] = (short)img.getHeight());
        }
    }
    
    public final int addForm(final byte[] action, final byte[] target, final byte[] extra, final byte method, final byte attr2) {
        // A form is an element with no box. Its index in elements is returned, and fields pass it
        // as their refIndex.
        final Element element = new Element((byte)3);
        element.items.addElement(action);
        element.items.addElement(target);
        element.items.addElement(extra);
        element.attrs[0] = method;
        element.attrs[1] = attr2;
        final int size = this.document.elements.size();
        this.document.elements.addElement(element);
        return size;
    }
    
    public final int addEmptyBlock() {
        return this.addBlock(null, null, null);
    }
    
    public final int addBlock(final byte[] action, final byte[] target, final byte[] extra) {
        // Like addForm, but with element type 41 and no attributes.
        final Element element = new Element((byte)41);
        element.items.addElement(action);
        element.items.addElement(target);
        element.items.addElement(extra);
        final int size = this.document.elements.size();
        this.document.elements.addElement(element);
        return size;
    }
    
    /**
     * Adds a text field box whose height depends on rows. It always returns -1.
     */
    public final int addFormField(final byte[] id, final byte[] labelBytes, final byte[] valueBytes, int rows, final int columns, final int maxLength, final int type, final int refIndex, final int width, final boolean flag, final boolean checked, final boolean otherFlag) {
        // Type 18 with no rows given defaults to 4 rows. Any other missing count becomes 1, and
        // every count is capped at 5.
        if (rows <= 0 && type == 18) {
            rows = 4;
        }
        if (rows <= 0) {
            rows = 1;
        }
        if (rows > 5) {
            rows = 5;
        }
        final Element element = new Element((byte)12, (byte)type);
        element.id = id;
        try {
            element.label = Util.decodeText(labelBytes);
        }
        catch (Exception ex) {}
        element.labelBytes = labelBytes;
        element.valueBytes = valueBytes;
        element.refIndex = refIndex;
        element.checked = checked;
        // These casts keep only the low 8 bits, so each of these values must lie in the byte
        // range.
        element.attrs[0] = (byte)rows;
        element.attrs[1] = (byte)columns;
        element.attrs[2] = (byte)maxLength;
        this.startBox(12, type);
        this.document.refs[this.document.index] = (short)this.document.elements.size();
        this.document.elements.addElement(element);
        this.baseFont.charWidth(' ');
        final int height = this.baseFont.getHeight();
        // Height is rows times (font height + 2). With a 16-pixel font and 4 rows that is 72.
        this.addBox(this.maxWidth - (TypesetEngine.sideMargin + TypesetEngine.borderWidth << 1), rows * (height + 2), false);
        return -1;
    }
    
    /**
     * Adds a full-width named field of type -120 and always returns -1.
     */
    public final int addNamedField(final byte[] keyBytes, final String label, final byte[] valueBytes, final String format, final int rows, final int refIndex) {
        final Element element = new Element((byte)12, (byte)(-120));
        element.id = keyBytes;
        element.label = label;
        try {
            // The attributes are replaced by the bytes of the format string. If the conversion
            // throws, the default attributes are kept.
            element.attrs = Util.stringToBytes(format);
        }
        catch (Exception ex) {}
        element.valueBytes = valueBytes;
        element.refIndex = refIndex;
        this.startBox(12, -120);
        this.document.refs[this.document.index] = (short)this.document.elements.size();
        this.document.elements.addElement(element);
        this.baseFont.charWidth(' ');
        final int height = this.baseFont.getHeight();
        this.addBox(this.maxWidth - (TypesetEngine.sideMargin + TypesetEngine.borderWidth << 1), rows * (height + 2), false);
        return -1;
    }
    
    /**
     * Adds an input box of fixed size. Its label defaults to "on" when the decoded label is blank,
     * and it always returns -1.
     */
    public final int addInputField(final byte[] id, final byte[] labelBytes, final int refIndex, final boolean secure, final int type, final byte[] valueBytes, final boolean checked, final boolean multiline) {
        String label = "on";
        final Element element = new Element((byte)12, (byte)type);
        element.id = id;
        try {
            element.label = Util.decodeText(labelBytes);
        }
        catch (Exception ex) {}
        if (Util.isBlank(element.label)) {
            element.label = label;
        }
        element.labelBytes = labelBytes;
        element.valueBytes = valueBytes;
        element.refIndex = refIndex;
        element.secure = secure;
        element.masked = secure;
        element.checked = checked;
        element.multiline = multiline;
        this.startBox(12, type);
        this.document.refs[this.document.index] = (short)this.document.elements.size();
        this.document.elements.addElement(element);
        this.addBox(Element.INPUT_WIDTH, Element.INPUT_HEIGHT, false);
        return -1;
    }
    
    /**
     * Adds a button sized to its label and returns the button's box index.
     */
    public final int addButton(final byte[] id, final byte[] labelData, final int refIndex, final int type, final byte[] extra, final byte[] valueBytes) {
        final Element element = new Element((byte)12, (byte)type);
        element.id = id;
        try {
            element.label = Util.decodeText(labelData);
        }
        catch (Exception ex) {}
        if (element.label == null || element.label.length() == 0) {
            // A button with no label gets a stock dialog label: entry 0 for types 4 and 28, and
            // entry 1 for type 5. Other types keep an empty label.
            if (type == 4 || type == 28) {
                element.label = WebClient.dialogLabels[0];
            }
            else if (type == 5) {
                element.label = WebClient.dialogLabels[1];
            }
        }
        element.valueBytes = valueBytes;
        element.refIndex = refIndex;
        element.labelBytes = Util.stringToBytes(element.label);
        int width = this.baseFont.stringWidth(element.label);
        int height = this.baseFont.getHeight();
        height += 4;
        // The label gets 30 pixels of padding and the height gets 4, with the width capped at full
        // field width. A label 50 pixels wide gives a button 80 wide.
        width += 30;
        final int maxFieldWidth = this.maxWidth - (TypesetEngine.sideMargin + TypesetEngine.borderWidth << 1);
        if (width > maxFieldWidth) {
            width = maxFieldWidth;
        }
        this.startBox(12, type);
        final short index = this.document.index;
        this.document.refs[this.document.index] = (short)this.document.elements.size();
        this.document.elements.addElement(element);
        this.addBox(width, height, false);
        return index;
    }
    
    /**
     * Adds a full-width box one font height plus 2 tall, and returns the element's index.
     */
    public final int addSpacer(final byte[] id, final int refIndex, final byte[] valueBytes) {
        this.startBox(12, 6);
        this.addBox(this.maxWidth - (TypesetEngine.sideMargin + TypesetEngine.borderWidth << 1), this.baseFont.getHeight() + 2, false);
        final Element element = new Element((byte)12, (byte)6);
        element.id = id;
        element.valueBytes = valueBytes;
        element.refIndex = refIndex;
        this.document.refs[this.document.index] = (short)this.document.elements.size();
        final int size = this.document.elements.size();
        this.document.elements.addElement(element);
        return size;
    }
    
    /**
     * A hidden field adds an element only. No box is started, so it takes no space in the layout.
     */
    public final int addHiddenField(final byte[] id, final byte[] labelBytes, final int refIndex, final byte[] valueBytes) {
        final Element element = new Element((byte)12, (byte)7);
        element.id = id;
        element.valueBytes = valueBytes;
        element.labelBytes = labelBytes;
        element.refIndex = refIndex;
        try {
            element.label = Util.decodeText(labelBytes);
        }
        catch (Exception ex) {}
        final int size = this.document.elements.size();
        this.document.elements.addElement(element);
        return size;
    }
    
    /**
     * Works like addImageBox with code 12 and param 8, but also adds an element that refers to the
     * box. It returns the box index, or -1.
     */
    public final int addFileField(final int refIndex, final byte[] id, final byte[] valueBytes, final byte[] url, final byte[] extra, final int width, final int height, final boolean center) {
        short index = -1;
        if (url == null || url.length == 0) {
            return -1;
        }
        if (width < 0 || height < 0) {
            return -1;
        }
        try {
            this.startBox(12, 8);
            if (width == 0 && height == 0 && this.document.relayoutStart == -1) {
                this.document.relayoutStart = this.document.index;
            }
            if (center) {
                this.document.boxFlags[this.document.index] = (short)Util.setFlag(this.document.boxFlags[this.document.index], ScriptContext.CENTERED);
            }
            index = this.document.index;
            this.addBox(width, height, center);
            final int size = this.document.imageUrls.size();
            this.mainOut.writeInt(size);
            this.document.pushImageBox(this.document.index);
            this.document.imageUrls.addElement(Util.decodeText(url));
            Util.writeBlock(this.mainOut, extra);
            final Element element = new Element((byte)12, (byte)8);
            element.id = id;
            element.valueBytes = valueBytes;
            element.refIndex = refIndex;
            this.document.refs[this.document.index] = (short)this.document.elements.size();
            this.document.elements.addElement(element);
        }
        catch (Exception ex) {}
        return index;
    }
    
    /**
     * Builds one choice row as label, value bytes and a Boolean selected flag. The choice methods
     * read index 2 of each row.
     */
    public static final Object[] choiceRow(final String label, final String value, final boolean selected) {
        Object[] array = null;
        try {
            array = new Object[] { label, Util.stringToBytes(value), new Boolean(selected) };
        }
        catch (Exception ex) {}
        return array;
    }
    
    /**
     * Adds a drop-down choice box of type 14 and always returns -1.
     */
    public final int addChoice(final byte[] id, final byte[] valueBytes, final boolean multiple, final boolean checked, final int refIndex, final int lines, final byte selected, final Vector choices, int width) {
        final Element element = new Element((byte)12, (byte)14);
        element.id = id;
        element.valueBytes = valueBytes;
        element.attrs[0] = (byte)(multiple ? 1 : 0);
        element.checked = checked;
        element.refIndex = refIndex;
        choices.trimToSize();
        element.choices = choices;
        if (!multiple) {
            byte initial;
            // A single choice with no selection given picks the first row, when there is one.
            if (selected == -1 && choices.size() > 0) {
                initial = 0;
            }
            else {
                initial = selected;
            }
            element.selected = new byte[] { initial };
        }
        else {
            element.selected = new byte[choices.size()];
            for (int i = 0; i < element.selected.length; ++i) {
                final Object[] row = (Object[])element.choices.elementAt(i);
                if ((Boolean)row[2]) {
                    element.selected[i] = 1;
                }
            }
        }
        // The starting selection is copied into a separate array, so changes made later to
        // selected do not reach selectedCopy.
        element.selectedCopy = new byte[element.selected.length];
        System.arraycopy(element.selected, 0, element.selectedCopy, 0, element.selectedCopy.length);
        final int maxFieldWidth = this.maxWidth - (TypesetEngine.sideMargin + TypesetEngine.borderWidth << 1);
        final int height = this.baseFont.getHeight() + Element.PAD;
        // Adds 30 pixels of padding, then clamps the width between 60 and full field width. The
        // minimum is applied last, so it wins. For example, a width of 10 becomes 40 and then 60.
        width += 20;
        width += 10;
        if (width > maxFieldWidth) {
            width = maxFieldWidth;
        }
        if (width < 60) {
            width = 60;
        }
        this.startBox(12, 14);
        this.document.refs[this.document.index] = (short)this.document.elements.size();
        this.document.elements.addElement(element);
        this.addBox(width, height, false);
        return -1;
    }
    
    /**
     * Same as addChoice, except that the given selection is used as it stands. Here selectedCopy
     * refers to the same array as selected.
     */
    public final int addChoiceGroup(final byte[] id, final byte[] labelBytes, final byte[] valueBytes, final byte[] extra, final boolean multiple, final int refIndex, final int lines, final byte selected, final Vector choices, int width) {
        final Element element = new Element((byte)12, (byte)14);
        element.id = id;
        element.attrs[0] = (byte)(multiple ? 1 : 0);
        element.refIndex = refIndex;
        choices.trimToSize();
        element.choices = choices;
        if (!multiple) {
            element.selected = new byte[] { selected };
        }
        else {
            element.selected = new byte[choices.size()];
            for (int i = 0; i < element.selected.length; ++i) {
                final Object[] row = (Object[])element.choices.elementAt(i);
                if ((Boolean)row[2]) {
                    element.selected[i] = 1;
                }
            }
        }
        element.selectedCopy = element.selected;
        final int maxFieldWidth = this.maxWidth - (TypesetEngine.sideMargin + TypesetEngine.borderWidth << 1);
        final int height = this.baseFont.getHeight() + Element.PAD;
        width += 20;
        width += 10;
        if (width > maxFieldWidth) {
            width = maxFieldWidth;
        }
        if (width < 60) {
            width = 60;
        }
        this.startBox(12, 14);
        this.document.refs[this.document.index] = (short)this.document.elements.size();
        this.document.elements.addElement(element);
        this.addBox(width, height, false);
        return -1;
    }
    
    /**
     * Ends the current line, if it holds anything, and flags the current box LINE_END. When that
     * box is replayed or copied, the line breaks after it.
     */
    public final void endBlock() {
        this.endLine();
        this.markLineEnd();
    }
    
    public final void markLineEnd() {
        this.markFlag(ScriptContext.LINE_END);
    }
    
    public final void addSeparator() {
        this.startBox(27);
        this.addBox(this.maxWidth, 1, false);
    }
    
    public final void markFlag(final int flag) {
        // With no box started yet, there is nothing to flag.
        if (this.document == null || this.document.index < 0) {
            return;
        }
        this.document.boxFlags[this.document.index] = (short)Util.setFlag(this.document.boxFlags[this.document.index], flag);
    }
    
    /**
     * Opens a colour block. A colour of 0 is pushed but keeps the current background.
     */
    public final void pushBlock(final int backgroundColor, final boolean record) {
        try {
            this.colorStack.push(new Integer(backgroundColor));
            if (backgroundColor != 0) {
                this.backgroundColor = backgroundColor;
            }
            // With record set, the next box is flagged BLOCK_START and a marker holding its index
            // and colour is saved. Replay then gets the colour back through findMarker.
            if (record) {
                this.document.boxFlags[this.document.index + 1] = (short)Util.setFlag(this.document.boxFlags[this.document.index + 1], ScriptContext.BLOCK_START);
                this.document.pushMarker(new int[] { this.document.index + 1, backgroundColor });
            }
            // The block starts on a fresh line, and that line takes the block's colour.
            this.endLine();
            this.markColor();
        }
        catch (Exception ex) {}
    }
    
    public final void popBlock(final boolean record) {
        try {
            // Popping an empty stack is skipped, and the colour falls back to the nearest non-zero
            // entry below.
            if (!this.colorStack.empty()) {
                this.colorStack.pop();
            }
            this.backgroundColor = this.currentColor();
        }
        catch (Exception ex) {
            this.backgroundColor = BrowserCanvas.DEFAULT_COLOR;
        }
        // With record set, the marker is closed and the current box is flagged BLOCK_END, so
        // replay pops the block after that box.
        if (record) {
            this.document.popMarker();
            this.markFlag(ScriptContext.BLOCK_END);
        }
        this.endLine();
        this.markColor();
    }
    
    public final int currentColor() {
        int rgb = 0;
        // Searches from the top of the stack for the first non-zero colour. An empty stack, or one
        // holding only zeros, gives the default colour.
        for (int i = this.colorStack.size() - 1; i >= 0; --i) {
            if ((rgb = ((Integer)this.colorStack.elementAt(i)).intValue()) != 0) {
                return rgb;
            }
        }
        return BrowserCanvas.DEFAULT_COLOR;
    }
    
    public final void addLinkItem(final MenuNode node) {
        // The element kind is the low bit of the node's level. The full level is also kept in
        // attrs[0].
        final byte kind = (byte)(node.level & 0x1);
        final Element element = new Element((byte)(-120), kind);
        element.label = node.label;
        element.valueBytes = Util.stringToBytes(node.url);
        // The element's refIndex holds the node's end index.
        element.refIndex = node.endIndex;
        element.attrs[0] = node.level;
        final int width = this.maxWidth - (TypesetEngine.sideMargin + TypesetEngine.borderWidth << 1);
        final int height = this.baseFont.getHeight() + Element.PAD;
        this.startBox(-120, kind);
        this.document.refs[this.document.index] = (short)this.document.elements.size();
        this.document.elements.addElement(element);
        this.addBox(width, height, false);
    }
    
    /**
     * Like addLinkItem, but with type -121 and no url or refIndex.
     */
    public final void addPlainItem(final MenuNode node) {
        final byte kind = (byte)(node.level & 0x1);
        final Element element = new Element((byte)(-121), kind);
        element.label = node.label;
        element.attrs[0] = node.level;
        final int width = this.maxWidth - (TypesetEngine.sideMargin + TypesetEngine.borderWidth << 1);
        final int height = this.baseFont.getHeight() + Element.PAD;
        this.startBox(-121, kind);
        this.document.refs[this.document.index] = (short)this.document.elements.size();
        this.document.elements.addElement(element);
        this.addBox(width, height, false);
    }
    
    /**
     * Adds a full-width box of font height plus 7, with type -122.
     */
    public final void addRule(final int flags) {
        final int width = this.maxWidth - (TypesetEngine.sideMargin + TypesetEngine.borderWidth << 1);
        int height = this.baseFont.getHeight();
        height += 5;
        height += 2;
        this.startBox(-122, 0);
        // The given flags replace the box's flags instead of being ORed into them.
        this.document.boxFlags[this.document.index] = (short)flags;
        this.addBox(width, height, false);
    }
    
    /**
     * Copies another context's text and images into this page through the normal builder calls, so
     * new records, links and image slots are created here. Other box types are dropped, but their
     * block and line flags are still applied.
     */
    public final void copyFrom(final ScriptContext source) {
        if (source.title != null) {
            this.document.title = source.title;
        }
        final byte[] mainBytes = source.outStream.toByteArray();
        final byte[] auxBytes = source.auxStream.toByteArray();
        for (int i = 0; i < source.count; ++i) {
            final byte code = source.codes[i];
            final byte param = source.params[i];
            try {
                if (Util.hasFlag(source.boxFlags[i], ScriptContext.BLOCK_START)) {
                    this.pushBlock(ScriptContext.findMarker(source, i), true);
                }
                if (code != 0 && (code != 4 || param != 0)) {
                    // Image boxes are either code 6, or code 4 with param 6 when they carry a
                    // link.
                    if (code == 6 || (code == 4 && param == 6)) {
                        int offset = source.recordOffsets[i];
                        byte[] linkData = null;
                        int link = -1;
                        if (param == 6) {
                            // the main record starts with the link's offset in the auxiliary stream
                            int linkOffset = Util.readInt(mainBytes, offset);
                            offset += 4;
                            linkOffset += 8;
                            final short length = Util.readShort(auxBytes, linkOffset);
                            linkOffset += 2;
                            linkData = new byte[length];
                            Util.copyBytes(auxBytes, linkOffset, linkData);
                        }
                        final int imageRef = Util.readInt(mainBytes, offset);
                        // Maps the source's image slot to that image's index in its images vector.
                        final short imageIndex = source.imageIndexes[imageRef];
                        if (linkData != null) {
                            link = this.addLink(-1, false, false, (byte)0, linkData);
                        }
                        // Copied images get a new url made from the source box index, so addImage
                        // below can find this slot. When imageQuality is 0, addImageBox rejects
                        // these urls.
                        this.addImageBox(("img:" + i).getBytes("UTF-8"), source.widths[i], source.heights[i], false, link, null);
                        this.addImage("img:" + i, (Image)source.images.elementAt(imageIndex));
                    }
                }
                else {
                    int offset = source.recordOffsets[i];
                    int link = -1;
                    byte[] linkData = null;
                    // Param 0 marks linked text, which starts with the link's auxiliary offset.
                    if (param == 0) {
                        int linkOffset = Util.readInt(mainBytes, offset);
                        offset += 4;
                        linkOffset += 8;
                        final short length = Util.readShort(auxBytes, linkOffset);
                        linkOffset += 2;
                        linkData = new byte[length];
                        Util.copyBytes(auxBytes, linkOffset, linkData);
                    }
                    // This skips the colour, flags and font ints (3 x 4 = 12 bytes) to reach the
                    // text length. The text is re-added with this engine's current font, not the
                    // stored one.
                    offset += 12;
                    final short length = Util.readShort(mainBytes, offset);
                    offset += 2;
                    final byte[] text = new byte[length];
                    Util.copyBytes(mainBytes, offset, text);
                    if (linkData != null) {
                        link = this.addLink(-1, false, false, (byte)0, linkData);
                    }
                    this.writeLinkedText(text, link);
                }
                if (Util.hasFlag(source.boxFlags[i], ScriptContext.BLOCK_END)) {
                    this.popBlock(true);
                }
                if (Util.hasFlag(source.boxFlags[i], ScriptContext.LINE_END)) {
                    this.endBlock();
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Puts a built-in page section in place of a special tag. Keys are matched without regard to
     * case, and unknown keys are ignored.
     */
    public final void handleSpecial(final String s, final BrowserCanvas host) {
        if (s == null) {
            return;
        }
        final String key;
        if ("logo_pic".equals(key = s.toLowerCase())) {
            this.addLogo();
            return;
        }
        if ("search_box".equals(key)) {
            this.addSearchBox();
            return;
        }
        if ("url_box".equals(key)) {
            this.addUrlBox();
            return;
        }
        if ("history_rec".equals(key)) {
            this.addHistory();
            return;
        }
        if ("favor_admin".equals(key)) {
            this.addFavorAdmin(host);
            return;
        }
        if ("traffic_stat".equals(key)) {
            this.addTrafficStat();
            return;
        }
        if ("ver_info".equals(key)) {
            this.addVersionInfo();
        }
    }
    
    public final void addLogo() {
        this.endBlock();
        // The box takes the logo's own size and is centred on a line of its own.
        final int width = Util.logoImage.getWidth();
        final int height = Util.logoImage.getHeight();
        // The image is registered under the same url as the image box, so addImage finds its slot.
        this.addImageBox(Util.stringToBytes("ext:ucweblogo"), width, height, true, -1, null);
        this.addImage("ext:ucweblogo", Util.logoImage);
        this.endBlock();
    }
    
    public final void addSearchBox() {
        this.endBlock();
        // Starts a form whose action is a command url, then adds a one-row keyword field that
        // refers to it.
        final int form = this.addForm(Util.stringToBytes("http://command/command=startpage_search"), null, null, (byte)1, (byte)0);
        final byte[] key = Util.stringToBytes("keyword");
        // The form's index becomes the field's refIndex.
        this.addNamedField(key, BrowserCanvas.searchKeyword, key, WebClient.dialogLabels[3], 1, form);
        this.endBlock();
    }
    
    public final void addUrlBox() {
        // Adds a one-row url field holding the home url, with no form and no surrounding line
        // breaks.
        final byte[] key = Util.stringToBytes("ext:url_input");
        this.addNamedField(key, BrowserCanvas.homeUrl, key, WebClient.dialogLabels[2], 1, -1);
    }
    
    public final void addHistory() {
        this.endBlock();
        // Walks the history vector from its last element to its first, one line per entry.
        for (int i = BrowserCanvas.history.size() - 1; i >= 0; --i) {
            final MenuNode entry = (MenuNode)BrowserCanvas.history.elementAt(i);
            final byte[] title = Util.stringToBytes(entry.label);
            final byte[] url = Util.stringToBytes(entry.url);
            // Each entry is a prefix mark followed by its title, linked to its url with the
            // entry's level as the link type.
            this.writeBytes(Util.stringToBytes("\u00bb"));
            this.writeLinkedText(title, this.addLinkRaw(-1, -1, false, false, entry.level, url));
            this.endBlock();
        }
        this.endBlock();
    }
    
    public final void addFavorAdmin(final BrowserCanvas browserCanvas) {
        final ActionSheet actionSheet;
        (actionSheet = new ActionSheet(browserCanvas, null, null, 4)).build();
        actionSheet.attach(this.document, this);
        this.document.attachHost(actionSheet);
        // Bit 1 of flags is set after the sheet is attached.
        this.document.flags |= 2;
    }
    
    public final void addTrafficStat() {
        // Shows a stock label inside a recorded colour block, then a prefix mark and the total
        // bytes read.
        this.endBlock();
        this.pushBlock(13094650, true);
        this.writeLinkedText(Util.stringToBytes(WebClient.dialogLabels[21]), -1);
        this.popBlock(true);
        this.writeBytes(Util.stringToBytes("\u00bb"));
        this.writeLinkedText(Util.stringToBytes(Util.formatSize(BrowserCanvas.totalRead)), -1);
        this.endBlock();
    }
    
    public final void addVersionInfo() {
        // Writes two fixed text lines, each ended with endBlock.
        this.endBlock();
        this.writeString("Bulid time :07122617");
        this.endBlock();
        this.writeString("Version :6.0.0.22");
        this.endBlock();
    }
    
    static {
        // These pixel spacings are shared by every engine.
        TypesetEngine.sideMargin = 3;
        TypesetEngine.lineGap = 3;
        TypesetEngine.borderWidth = 2;
    }
}
