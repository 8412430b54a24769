/*
 * Checks the parts the plug-in rests on, using small inputs: FrameReader's sample order, its
 * packed output and its end of input, IirFilter's removal of a constant, BlurKernel's peak
 * handling, and TextCanvas's cell extraction.
 */
package dalvaRex;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 *  The rules that the plug-in's jobs rest on
 */
public class RulesTest {

    /** Two channels, blocks of two rows of two samples, a 2x1 map. */
    FrameReader reader() throws Exception {
        // One block: eight sample ints from 0 to 7, an 8-byte timestamp of 5000, then the two map
        // values 7 and 8.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 8; i++) out.writeInt(i);
        out.writeLong(5000);
        out.writeInt(7);
        out.writeInt(8);
        return new FrameReader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 1, 2, 1, true, 8, 0, 4, 2, 2, 2);
    }

    @Test
    public void frameReaderGivesChannelsInBlockLayoutThenTimeAndPixels() throws Exception {
        FrameReader reader = reader();
        int[] samples = new int[8];
        assertEquals(1, reader.readFrames(samples));
        // Sample s of channel c is header[s%2 + c*2 + (s/2)*4].
        assertArrayEquals(new int[] {0, 1, 4, 5, 2, 3, 6, 7}, samples);
        int[] packed = new int[4];
        assertEquals(4, reader.packFrame(0, packed));
        // packFrame puts 0 and the timestamp ahead of the two pixels, four values in all.
        assertArrayEquals(new int[] {0, 5000, 7, 8}, packed);
    }

    @Test
    public void frameReaderFailsOnceThenStops() throws Exception {
        FrameReader reader = reader();
        int[] samples = new int[8];
        reader.readFrames(samples);
        // The first failed read returns −1 and every later one returns 0.
        assertEquals(-1, reader.readFrames(samples));
        assertEquals(0, reader.readFrames(samples));
    }

    @Test
    public void iirFilterTakesConstantToZero() {
        IirFilter filter = new IirFilter(null, 0);
        float y = 0;
        // Feeds 5000 samples of a constant 1000.
        for (int i = 0; i < 5000; i++) y = filter.filter(1000);
        // Float rounding leaves a remainder near a thousandth of the input.
        assertEquals(0, y, 2);
    }

    @Test
    public void blurKernelKeepsLonePeakAndOnePlateauPixel() {
        BlurKernel kernel = new BlurKernel(9, 9, 1);
        float[] values = new float[81];
        values[40] = 5;
        kernel.blur(values);
        // A lone point keeps its value through the blur.
        assertEquals(5, values[40], 0.001);

        float[] plateau = new float[81];
        plateau[40] = 3;
        plateau[41] = 3;
        plateau[49] = 3;
        // Of three equal neighbouring pixels, only one is kept as the peak.
        kernel.suppressNonPeaks(plateau, 0);
        int kept = 0;
        for (float value : plateau) if (value > 0) kept++;
        assertEquals(1, kept);
    }

    @Test
    public void extractCellGivesNullForEmptyCellAndMissingColumn() {
        BX.TextPanel panel = new BX.TextPanel(new BX());
        panel.setColumnHeadings("A\tB\tC");
        panel.setRows(new String[] {"x\t\tz"});
        assertEquals("x", new String(panel.canvas.extractCell(0, 0)));
        // An empty cell and a column past the last one both give null.
        assertNull(panel.canvas.extractCell(1, 0));
        assertEquals("z", new String(panel.canvas.extractCell(2, 0)));
        assertNull(panel.canvas.extractCell(3, 0));
    }
}
