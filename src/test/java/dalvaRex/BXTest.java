/*
 * Drives the plug-in end to end. A separate Java process writes one recording for all tests, and
 * each test opens it through run with macro options. Tests then move sliders, press Play or click
 * the table the way AWT would, and check the image, labels, levels, plot and preferences.
 * Preferences are reset before each test, and playback is stopped and windows closed after.
 */
package dalvaRex;

import static org.junit.Assert.*;

import ij.IJ;
import ij.Macro;
import ij.Prefs;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.Plot;

import java.awt.Button;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Polygon;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 *  The plug-in's jobs, run through BX.run with macro options on a recording from the stand-in device
 */
public class BXTest {
    static String recording;
    BX bx;

    @BeforeClass
    public static void record() throws Exception {
        // The recording is a temporary file, removed when the JVM exits.
        File file = File.createTempFile("sample", ".rec");
        file.deleteOnExit();
        recording = file.getPath();
        String java = System.getProperty("java.home") + "/bin/java";
        Process device = new ProcessBuilder(java, "stubs/RecordingDevice.java", recording, "1500", "2800", "1500", "2800")
                .inheritIO().start();
        // The recording program must exit with 0 before any test runs.
        assertEquals(0, device.waitFor());
    }

    @Before
    public void setUp() {
        // ImageJ passes macro options only to threads whose names start with Run$_, so run reads
        // them here instead of showing the dialog.
        Thread.currentThread().setName("Run$_test");
        // Resets the keys that run reads, since the gain and frequency tests write them.
        Prefs.set("optinav.dBgain", 0);
        Prefs.set("optinav.frequency", 2000);
    }

    @After
    public void tearDown() {
        if (bx == null || bx.window == null) return;
        // Stops any playback before the windows close.
        BX.syncScrollState(bx);
        bx.window.close();
        bx.plotWindow.close();
    }

    BX open(String options) {
        // The word timestamps ticks that box; any option not given keeps the dialog's default.
        Macro.setOptions("recording=" + recording + " timestamps " + options);
        bx = new BX();
        bx.run("");
        return bx;
    }

    /** Moves a slider and hands its event to the window, as AWT does, then waits for the queue. */
    void slide(Scrollbar bar, int value, boolean adjusting) throws Exception {
        bar.setValue(value);
        // setValue alone fires no event, so the window's listener is called directly.
        bx.window.adjustmentValueChanged(new AdjustmentEvent(bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
                AdjustmentEvent.TRACK, value, adjusting));
        // An empty task waits until the runnable the listener queued has run.
        EventQueue.invokeAndWait(() -> {});
    }

    double level(int channel) {
        // The second tab-separated field of a row is the level in dB.
        return Double.parseDouble(new String(bx.levels.rows.get(channel)).split("\t")[1]);
    }

    @Test
    public void startShowsFrameZero() {
        open("");
        assertTrue(bx.window.isShowing());
        assertTrue(bx.plotWindow.isShowing());
        // Block 0's spot is at (52, 24) with 60 dB.
        assertEquals(60, bx.imp.getProcessor().getf(52, 24), 0.01);
        // A background of 30 dB means a raw value of 1000, since 10 × log10(1000) = 30.
        assertEquals(30, bx.imp.getProcessor().getf(10, 10), 0.01);
        // One row per channel.
        assertEquals(4, bx.levels.rowCount);
    }

    @Test
    public void settingsCheck() throws Exception {
        IJ.getErrorMessage();
        int images = WindowManager.getImageCount();
        // Width 0 fails filterEvent, so run returns before any window is made.
        open("width=0");
        assertNotNull(IJ.getErrorMessage());
        assertNull(bx.window);
        assertEquals(images, WindowManager.getImageCount());

        // A thread without the Run$_ name gets the real dialog.
        Thread user = new Thread(() -> new BX().run(""));
        user.start();
        GenericDialog gd = null;
        // Polls for up to 200 × 50 ms = 10 s until the dialog shows.
        for (int i = 0; i < 200 && (gd == null || !gd.isShowing()); i++) {
            Thread.sleep(50);
            gd = GenericDialog.getInstance();
        }
        GenericDialog dialog = gd;
        assertNotNull(dialog);
        TextField width = (TextField) dialog.getNumericFields().get(0);
        Button ok = dialog.getButtons()[0];
        // Empty text gives NaN, and 0 is not above zero; both must disable OK through the dialog
        // listener.
        for (String text : new String[] {"", "0"}) {
            EventQueue.invokeAndWait(() -> {
                width.setText(text);
                dialog.textValueChanged(new TextEvent(width, TextEvent.TEXT_VALUE_CHANGED));
            });
            assertFalse(text, ok.isEnabled());
        }
        EventQueue.invokeAndWait(() -> {
            width.setText("64");
            dialog.textValueChanged(new TextEvent(width, TextEvent.TEXT_VALUE_CHANGED));
        });
        assertTrue(ok.isEnabled());
        // Cancel lets run return on the user thread.
        EventQueue.invokeAndWait(() -> dialog.actionPerformed(new ActionEvent(dialog.getButtons()[1], 0, "Cancel")));
        user.join(10000);
    }

    @Test
    public void scrub() throws Exception {
        open("");
        // While dragging, only the label and dirty change: 10 × 0.02133 s gives 0.213 s, and the
        // map still holds block 0.
        slide(bx.scrollBar, 10, true);
        assertEquals("0.213", bx.elapsedLabel.getText());
        assertTrue(bx.dirty);
        assertEquals(60, bx.imp.getProcessor().getf(52, 24), 0.01);
        // Releasing the bar reads block 10.
        slide(bx.scrollBar, 10, false);
        assertFalse(bx.dirty);
        // Block 10's spot is at about (51, 28).
        assertTrue(bx.imp.getProcessor().getf(51, 28) > 59);
        // 50 × 0.02133 s is about 1.067 s.
        slide(bx.scrollBar, 50, false);
        assertEquals("1.07", bx.elapsedLabel.getText());
    }

    @Test
    public void play() throws Exception {
        open("");
        // The press is delivered on the event queue, as AWT would deliver it.
        EventQueue.invokeAndWait(() -> bx.playButton.dispatchEvent(new ActionEvent(bx.playButton, ActionEvent.ACTION_PERFORMED, "Play")));
        Thread.sleep(1000);
        // One second holds about 47 blocks.
        int frame = bx.scrollBar.getValue();
        assertTrue("frame " + frame, frame > 30 && frame < 60);
        assertEquals("Stop", bx.playButton.getLabel());
        // Moving the bar during playback must end it, so the test waits for the thread.
        slide(bx.scrollBar, 190, false);
        bx.playThread.join(5000);
        assertFalse(bx.moving);
        // The bar's event goes on once the play thread has ended.
        Thread.sleep(200);
        EventQueue.invokeAndWait(() -> {});
        assertEquals(bx.scrollBar.getValue(), bx.frame);
        slide(bx.scrollBar, 190, false);
        assertEquals(190, bx.frame);

        // Playing from 190, playback stops by itself at 199, the last of the recording's 200
        // blocks, once no block is left to read.
        EventQueue.invokeAndWait(() -> bx.playButton.dispatchEvent(new ActionEvent(bx.playButton, ActionEvent.ACTION_PERFORMED, "Play")));
        bx.playThread.join(5000);
        assertFalse(bx.moving);
        assertEquals(199, bx.scrollBar.getValue());
        assertEquals("Play", bx.playButton.getLabel());
    }

    @Test
    public void gain() throws Exception {
        open("");
        double before = level(0);
        // +10 dB on the slider is an amplitude factor of about 3.162, so each band level rises by
        // 10 dB.
        slide(bx.gainSlider, 10, false);
        assertEquals(bx.messages.get("Gain setting:"), bx.gainLabel.getText());
        assertNotNull(bx.gainLabel.getText());
        assertEquals("10", bx.gainValueLabel.getText());
        assertEquals(10, bx.gainField.getValue());
        assertEquals(10, Prefs.get("optinav.dBgain", 0), 0);
        // Levels are recomputed only when a block is read, so block 0 is read again.
        slide(bx.scrollBar, 0, false);
        assertEquals(before + 10, level(0), 0.02);
    }

    @Test
    public void lowAndHighCut() throws Exception {
        open("");
        slide(bx.lowCutSlider, 20, false);
        slide(bx.highCutSlider, 100, false);
        assertEquals(20, bx.imp.getDisplayRangeMin(), 0);
        assertEquals(100, bx.imp.getDisplayRangeMax(), 0);
        // Above the spot's 60 dB: the frame shown keeps its peak, the next has none.
        slide(bx.lowCutSlider, 61, false);
        assertNotNull(bx.imp.getRoi());
        slide(bx.scrollBar, 1, false);
        assertNull(bx.imp.getRoi());
    }

    @Test
    public void frequency() throws Exception {
        open("");
        // Bin 31 is 1500 Hz, bin 59 is 2812.5 Hz.
        slide(bx.frequencySlider, 31, true);
        assertEquals("1.500", bx.frequencyLabel.getText());
        assertTrue(bx.dirty);
        slide(bx.frequencySlider, 31, false);
        // Releasing the slider leaves freqUpdatesEnabled set and stores the bin's frequency in
        // preferences.
        assertTrue(bx.freqUpdatesEnabled);
        assertEquals(1500, Prefs.get("optinav.frequency", 0), 0);
        // At 1500 Hz channel 0 is more than 20 dB above channel 1, and at 2812.5 Hz it is the
        // other way round.
        assertTrue(level(0) > level(1) + 20);
        slide(bx.frequencySlider, 59, false);
        assertEquals("2.812", bx.frequencyLabel.getText());
        assertTrue(level(1) > level(0) + 20);

        // With showDecibels set, the label shows the bin's spectrum value to two decimals instead
        // of kHz.
        bx.showDecibels = true;
        slide(bx.frequencySlider, 31, false);
        assertEquals(IJ.d2s(bx.displayValues[31], 2), bx.frequencyLabel.getText());
    }

    @Test
    public void peaks() {
        open("");
        Polygon points = bx.imp.getRoi().getPolygon();
        // Only one point survives blur and suppression: the spot at (52, 24).
        assertEquals(1, points.npoints);
        assertEquals(52, points.xpoints[0]);
        assertEquals(24, points.ypoints[0]);
    }

    @Test
    public void levelsTable() throws Exception {
        open("");
        BX.TextPanel table = bx.levels;
        assertArrayEquals(new String[] {"Channel", "Level (dB)"}, table.headers);
        assertEquals(4, table.rowCount);
        BufferedImage image = new BufferedImage(table.canvas.getWidth(), table.canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
        table.canvas.paint(image.getGraphics());
        // The second row lies below the header and the first row.
        int y = table.rowHeight * 2 + table.rowHeight / 2 + 1;
        // A press at x 5, which mousePressed maps to row 1.
        table.canvas.dispatchEvent(new MouseEvent(table.canvas, MouseEvent.MOUSE_PRESSED, 0, 0, 5, y, 1, false));
        assertEquals(1, table.selectionStart);
        table.canvas.paint(image.getGraphics());
        // The selected row is drawn black at its left edge, and the row above it white.
        assertEquals(Color.black.getRGB(), image.getRGB(1, y));
        assertEquals(Color.white.getRGB(), image.getRGB(1, y - table.rowHeight));
    }

    @Test
    public void spectrum() throws Exception {
        open("");
        double[] values = bx.displayValues;
        for (int k = 0; k < values.length; k++) {
            // Bins more than two away from 31 and 59 must lie below both peaks, which leaves room
            // for spread into neighbouring bins.
            if (Math.abs(k - 31) > 2 && Math.abs(k - 59) > 2)
                assertTrue("bin " + k, values[k] < Math.min(values[31], values[59]));
        }
        Plot before = bx.plotWindow.getPlot();
        slide(bx.scrollBar, 1, false);
        // Reading a block replaces the plot object.
        assertNotSame(before, bx.plotWindow.getPlot());
    }
}
