/*
 * Draws a scrollable table of text rows into an offscreen image and then copies that image onto
 * the canvas. The rows are held in a BX.TextPanel as character arrays with tab-separated cells.
 * The panel receives this canvas's mouse, wheel and key events and supplies the scroll offsets,
 * selection range and column widths. Row height and column widths are measured lazily during
 * painting from the offscreen font metrics. A resize drops the offscreen image so that the next
 * paint rebuilds it at the new size.
 */
package dalvaRex;

import ij.util.Java2;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

/**
 *  The drawing surface
 */
class TextCanvas
extends Canvas {
    BX.TextPanel panel;
    Font font;
    FontMetrics fontMetrics;
    Graphics offGraphics;
    Image offImage;
    boolean antialiased;
    final BX owner;

    TextCanvas(BX owner, BX.TextPanel panel) {
        this.owner = owner;
        this.panel = panel;
        addMouseListener(panel);
        addMouseMotionListener(panel);
        addKeyListener(panel);
        addMouseWheelListener(panel);
    }

    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        panel.updateLayout();
        panel.updateScrollBars();
        offImage = null;
    }

    public void paint(Graphics g) {
        drawContents(g);
    }

    public void drawContents(Graphics g) {
        int selectionWidth;
        int y;
        if (panel == null || g == null) return;
        Dimension size = getSize();
        int width = size.width;
        int height = size.height;
        if (width <= 0 || height <= 0) return;
        g.setColor(Color.lightGray);
        // createOffscreen must run first because the measurement below reads fontMetrics, which it
        // sets.
        if (offImage == null) createOffscreen(width, height);
        // Measures when rowHeight is still 0, or when rows exist but the first column has no width
        // yet. Row height becomes the font height plus 2, and every column width is recomputed.
        if (panel.rowHeight == 0 || (panel.columnWidths.length > 0 && panel.columnWidths[0] == 0 && panel.rowCount > 0)) {
            panel.rowHeight = fontMetrics.getHeight() + 2;
            for (int i=0; i<panel.columnCount; i++) updateColumnWidth(i);
            panel.updateScrollBars();
            panel.updateLayout();
        }
        offGraphics.setColor(Color.white);
        offGraphics.fillRect(0, 0, width, height);
        if (panel.hasHeader) drawHeader(width);
        panel.visibleRows = 0;
        // Counts the rows scrolled off the top as the ceiling of verticalOffset/rowHeight. For
        // example, with rowHeight 16 and verticalOffset 40, y goes -23, -7, 9, 25, and visibleRows
        // ends at 3, the index of the first row drawn.
        y = panel.rowHeight + 1 - panel.verticalOffset;

        while (y<panel.rowHeight+1) {
            ++panel.visibleRows;
            y += panel.rowHeight;
        }
        // Rows are drawn from just below the header line until the canvas height or the last row
        // is reached.
        y = panel.rowHeight + 1;
        int rowIndex = panel.visibleRows;

        while ((y < height) && (rowIndex < panel.rowCount)) {
            int x = - panel.scrollX;
            for (int i=0; i<panel.columnCount; i++) {
                int columnWidth = panel.columnWidths[i];
                Color cellColor = Color.white;
                Color textColor = Color.black;
                // Selected rows are filled black with white text; with a single column, the fill
                // spans the whole canvas width.
                if ((rowIndex>= panel.selectionStart) && (rowIndex<= panel.selectionEnd)) {
                    cellColor = Color.black;
                    textColor = Color.white;
                    selectionWidth = panel.columnCount==1?width:columnWidth;
                    offGraphics.setColor(cellColor);
                    offGraphics.fillRect(x, y, selectionWidth-1, panel.rowHeight);
                }
                offGraphics.setColor(textColor);
                char[] chars = extractCell(i, rowIndex);
                // The text baseline sits 5 pixels above the row's bottom, and x already includes
                // the horizontal scroll.
                if (chars!=null) offGraphics.drawChars(chars, 0, chars.length, x+2, y+panel.rowHeight-5);
                x += columnWidth;
            }
            y += panel.rowHeight;
            ++rowIndex;
        }
        if (offImage!=null) g.drawImage(offImage, 0, 0, null);
    }

    void createOffscreen(int width, int height) {
        offImage = createImage(width, height);
        // The previous graphics context is disposed before it is replaced. fontMetrics is taken
        // only once and kept across resizes.
        if (offGraphics!=null) offGraphics.dispose();
        offGraphics = offImage.getGraphics();
        offGraphics.setFont(font);
        Java2.setAntialiasedText(offGraphics, antialiased);
        if (fontMetrics==null) fontMetrics = offGraphics.getFontMetrics();
    }

    void drawHeader(int width) {
        offGraphics.setColor(Color.darkGray);
        offGraphics.drawLine(0, panel.rowHeight, width, panel.rowHeight);
        int x = - panel.scrollX;
        int y = 0;
        for (int i=0; i<panel.columnCount; i++) {
            int columnWidth = panel.columnWidths[i];
            offGraphics.setColor(Color.lightGray);
            offGraphics.fillRect(x+1, 0, columnWidth, panel.rowHeight);
            offGraphics.setColor(Color.black);
            if (panel.headers[i]!=null) offGraphics.drawString(panel.headers[i], x+2, panel.rowHeight-5);
            // In multi-column tables, each header cell ends in a dark line followed by a white
            // one. After the loop, the strip left of the first column and the area right of the
            // last are filled grey.
            if (panel.columnCount>1) {
                offGraphics.setColor(Color.darkGray);
                offGraphics.drawLine(x+columnWidth-1, y, x+columnWidth-1, y+panel.rowHeight-1);
                offGraphics.setColor(Color.white);
                offGraphics.drawLine(x+columnWidth, y, x+columnWidth, y+panel.rowHeight-1);
            }
            x += columnWidth;
        }
        offGraphics.setColor(Color.lightGray);
        offGraphics.fillRect(0, y, 1, panel.rowHeight);
        offGraphics.fillRect(x+1, y, width-x, panel.rowHeight);
        offGraphics.setColor(Color.darkGray);
        offGraphics.drawLine(0, y, width, y);
    }

    /**
     * Returns null for a missing, empty or out-of-range row and for an empty cell. A single-column
     * line is returned as the stored array itself. Otherwise start skips past the first `column`
     * tabs and end stops before the next tab or at the last char. For example, in "ab\tcd\t",
     * column 1 gives start 3, end 4 and the cell "cd".
     */
    synchronized char[] extractCell(int column, int rowIndex) {
        if (panel == null || panel.rows == null) return null;
        if (rowIndex>= panel.rows.size()) return null;
        char[] line = panel.rows.elementAt(rowIndex);
        if ((line==null)||(line.length==0)) return null;
        if (panel.columnCount==1) return line;
        int currentTab=0;
        int start = 0;
        int lineLength = line.length;
        while (column>currentTab) {
            if (line[start]=='\t') ++currentTab;
            ++start;
            if (start>=lineLength) return null;
        }
        if (start<0 || start>=line.length) {
            System.out.println("start=" + start + ", chars.length=" + line.length);
            return null;
        }
        if (line[start]=='\t') return null;
        int end = start;
        while (line[end]!='\t' && end<lineLength-1) ++end;
        if (line[end]=='\t') --end;
        char[] cell = new char[end-start+1];
        int j = 0;
        for (int i=start; j<cell.length; i++) {
            cell[j] = line[i];
            j++;
        }
        return cell;
    }

    /**
     * Width starts at 15 pixels, or at the header width in multi-column tables; a header of " " in
     * column 0 gives 20 instead. The method then takes the widest of the first 100 rows (20 when
     * multi-column) and the last row, and adds 15, so a widest cell of 60 yields 75.
     */
    void updateColumnWidth(int column) {
        if (panel.headers==null || (column >= panel.columnWidths.length) || offGraphics==null)
            return;
        if (fontMetrics==null) fontMetrics = offGraphics.getFontMetrics();
        int w = 15;
        int rowLimit = panel.columnCount==1?100:20;

        if (panel.columnCount!=1) {
            if (column!=0 || !panel.headers[0].equals(" ")) {
                char[] cell = panel.headers[column].toCharArray();
                w = Math.max(w, fontMetrics.charsWidth(cell, 0, cell.length));
            } else {
                w += 5;
            }
        }

        int limit = Math.min(panel.rowCount, rowLimit);
        for (int i=0; i<limit; i++) {
            char[] cell = extractCell(column, i);
            if (cell!=null) {
                int sw = fontMetrics.charsWidth(cell, 0, cell.length);
                w = Math.max(w, sw);
            }
        }

        char[] cell = panel.rowCount>0?extractCell(column, panel.rowCount-1):null;
        if (cell!=null) w = Math.max(w, fontMetrics.charsWidth(cell, 0, cell.length));
        panel.columnWidths[column] = w+15;
    }
}
