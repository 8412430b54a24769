/*
 * Reads a recording made of fixed-size blocks and shows one block at a time, where each block
 * holds channel samples, an optional timestamp and a width by height level map. run reads the
 * dialog through filterEvent, derives the block size, the frame count and the DFT bins, and builds
 * the window, plot and filters. renewStream then opens the file, and applyFrame reads a block and
 * passes it to processFrame. processFrame draws the map in dB with its peaks, each channel's band
 * level and the spectrum summed over channels. The play thread and the event queue share stream,
 * reader, samples, packed and bandPass under syncLock, and syncScrollState ends playback before
 * the bar may pick a frame.
 */
package dalvaRex;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.gui.ImageWindow;
import ij.gui.Plot;
import ij.gui.PointRoi;
import ij.plugin.PlugIn;
import ij.process.FloatPolygon;
import ij.process.FloatProcessor;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import javax.swing.JFormattedTextField;

/**
 *  Opens a recording of the microphone array and lets its user scrub, play and tune it
 */
public class BX implements PlugIn, EventFilter {
    /**
     * Filled in run from messages.properties and keyed by the English text, such as the gain
     * label's.
     */
    Map<String, String> messages = new HashMap<String, String>();
    /**
     * Guards stream, reader, samples, packed and bandPass, which both the play thread and the
     * event queue use.
     */
    final Object syncLock = new Object();

    // Settings from the dialog.
    String path;
    int width;
    int height;
    int channels;
    int blockWidth;
    int blocksPerRow;
    double sampleRate;
    double bandwidth;
    int taps;
    double sigma;
    boolean hasTimestamps;
    boolean showDecibels;

    /**
     * Samples per channel in one block, blockWidth times blocksPerRow: the defaults 128 and 8 give
     * 1024.
     */
    int framesToRead;
    /**
     * Seconds per block: 1024 / 48000 Hz is about 0.02133 s.
     */
    double frameInterval;
    int frameCount;
    /**
     * Index of the block shown; setFrame keeps stopMillis in step with it.
     */
    int frame;
    double startMillis;
    double stopMillis;
    /**
     * Equals 10 / ln 10, about 4.343, so dbScale times ln(v) is 10 times log10(v).
     */
    double dbScale;
    double gainDb;
    double gainLinear;
    double lowCut = 40;
    double highCut = 80;
    double frequency;
    /**
     * Bin of frequencies nearest the chosen frequency; processFrame reads displayValue from
     * displayValues at this bin.
     */
    int frequencyIndex;
    double displayValue;
    double[] frequencies;
    double[] displayValues;
    /**
     * Set by recalcFilters and replaced as a whole under syncLock.
     */
    float[] bandPass;
    IirFilter[] filters;
    BlurKernel blurKernel;

    DataInputStream stream;
    FrameReader reader;
    /**
     * One block's samples, with channel c starting at c times framesToRead.
     */
    int[] samples;
    /**
     * Filled by packFrame; two values come first and the map's pixels start at index 2.
     */
    int[] packed;

    ImagePlus imp;
    CustomWindow window;
    SpectrumPlot plot;
    SpectrumPlotWindow plotWindow;
    TextPanel levels;
    Scrollbar scrollBar;
    Scrollbar gainSlider;
    Scrollbar lowCutSlider;
    Scrollbar highCutSlider;
    Scrollbar frequencySlider;
    Label elapsedLabel;
    Label gainLabel;
    Label gainValueLabel;
    Label frequencyLabel;
    JFormattedTextField gainField;
    Button playButton;
    Thread playThread;

    /**
     * The play thread checks this on every pass, so clearing it ends playback.
     */
    volatile boolean moving;
    /**
     * applyFrame clears this once a block has been read and shown.
     */
    boolean dirty;
    boolean settingsChanged;
    boolean paramsChanged;
    boolean updating;
    boolean freqUpdatesEnabled = true;

    public void run(String arg) {
        // The gain and frequency from the last session come from ImageJ's preferences; on first
        // use they are 0 dB and 2000 Hz.
        gainDb = Prefs.get("optinav.dBgain", 0);
        frequency = Prefs.get("optinav.frequency", 2000);
        Properties properties = new Properties();
        try (InputStream in = BX.class.getResourceAsStream("messages.properties")) {
            properties.load(in);
        } catch (IOException e) {
            IJ.handleException(e);
        }
        for (String key : properties.stringPropertyNames()) messages.put(key, properties.getProperty(key));

        // The defaults are what the recording device writes.
        GenericDialogE gd = new GenericDialogE("BX", this);
        gd.addFileField("Recording file", "");
        gd.addNumericField("Width", 64, 0);
        gd.addNumericField("Height", 48, 0);
        gd.addNumericField("Channels", 4, 0);
        gd.addNumericField("Block width", 128, 0);
        gd.addNumericField("Blocks per row", 8, 0);
        gd.addNumericField("Sample rate", 48000, 0, 8, "Hz");
        gd.addNumericField("Band width", 400, 0, 8, "Hz");
        gd.addNumericField("Filter taps", 255, 0);
        gd.addNumericField("Blur sigma", 2, 1, 8, "pixels");
        gd.addCheckbox("Timestamps", true);
        gd.addCheckbox("Show decibels", false);
        gd.showDialog();
        if (gd.wasCanceled()) return;
        // The fields are read again after OK so the plug-in's settings hold the final values; any
        // number not above zero stops here, before a window is made.
        if (!filterEvent(gd, null)) {
            IJ.error("BX", "Every number must be above zero.");
            return;
        }

        framesToRead = blockWidth * blocksPerRow;
        frameInterval = framesToRead / sampleRate;
        // Each block holds 4-byte samples and pixels, plus 8 bytes when it has a timestamp. The
        // defaults give 4 × (4 × 1024 + 64 × 48) + 8 = 28680 bytes.
        long blockBytes = 4L * (channels * framesToRead + width * height) + (hasTimestamps ? 8 : 0);
        // Integer division drops any partial block at the end of the file.
        frameCount = (int) (new File(path).length() / blockBytes);
        // DFT bins of one block below Nyquist.
        frequencies = new double[(framesToRead - 1) / 2];
        // Bin k is (k + 1) × sampleRate / framesToRead, so 1024 samples at 48000 Hz give 511 bins
        // spaced 46.875 Hz apart, from 46.875 Hz to 23953.125 Hz.
        for (int k = 0; k < frequencies.length; k++) frequencies[k] = (k + 1) * sampleRate / framesToRead;
        displayValues = new double[frequencies.length];
        // Picks the nearest bin and clamps it into range. For 2000 Hz, round(42.67) − 1 gives bin
        // 42, and the frequency snaps to 43 × 46.875 = 2015.625 Hz.
        frequencyIndex = Math.max(0, Math.min(frequencies.length - 1, (int) Math.round(frequency / frequencies[0]) - 1));
        frequency = frequencies[frequencyIndex];
        dbScale = 10 / Math.log(10);
        // gainDb is a power ratio, so the amplitude factor is 10^(gainDb / 20); 10 dB gives about
        // 3.162.
        gainLinear = Math.exp(gainDb / (2 * dbScale));
        filters = new IirFilter[channels];
        blurKernel = new BlurKernel(width, height, sigma);
        // The band-pass coefficients must exist before the first block is processed.
        recalcFilters(this, frequency, sampleRate, bandwidth, taps);
        samples = new int[channels * framesToRead];
        packed = new int[2 + width * height];

        imp = new ImagePlus(new File(path).getName(), new FloatProcessor(width, height));
        window = new CustomWindow(this, imp);
        // The plot must exist before the next line makes its window from it.
        applyFrequencyChange(this);
        plotWindow = plot.createSpectrumWindow(600, 300);
        // Opens the file at frame 0 and shows the first block.
        renewStream(this);
    }

    /**
     * Reads the dialog's values; says no when a number is missing, not a number or not above zero.
     */
    public boolean filterEvent(GenericDialogE gd, AWTEvent event) {
        path = gd.getNextString();
        // Nine numbers, taken in the order they were added to the dialog.
        double[] numbers = new double[9];
        boolean valid = true;
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = gd.getNextNumber();
            // A field that is empty or not a number gives NaN, which fails this comparison and so
            // marks the input invalid.
            valid &= numbers[i] > 0;
        }
        width = (int) numbers[0];
        height = (int) numbers[1];
        channels = (int) numbers[2];
        blockWidth = (int) numbers[3];
        blocksPerRow = (int) numbers[4];
        sampleRate = numbers[5];
        bandwidth = numbers[6];
        taps = (int) numbers[7];
        sigma = numbers[8];
        // The two checkboxes follow in the order they were added.
        hasTimestamps = gd.getNextBoolean();
        showDecibels = gd.getNextBoolean();
        return valid;
    }

    /**
     * Sets the shown block and the time at its start: block 10 at 0.02133 s per block lies 213.3
     * ms after startMillis.
     */
    static void setFrame(BX p, int v) {
        p.frame = v;
        p.stopMillis = p.startMillis + v * p.frameInterval * 1000;
    }

    /**
     * Stops playback and waits for the play thread, so the bar holds the frame the user picked.
     */
    static void syncScrollState(BX p) {
        // Cleared first so the play loop leaves at its next check.
        p.moving = false;
        Thread thread = p.playThread;
        if (thread == null || !thread.isAlive()) return;
        // The play thread shows its blocks through the event queue, so the queue goes on while it ends.
        SecondaryLoop loop = Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
        // Calling join directly here would block the queue, and the play thread's pending
        // invokeAndWait with it. This helper thread joins instead and exits the loop once the play
        // thread ends, while enter keeps dispatching events.
        new Thread(() -> {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            loop.exit();
        }).start();
        loop.enter();
    }

    /**
     * Shows frame v: with next false by reopening the stream there, with next true by reading the
     * stream's next block. Returns whether a block was read.
     */
    static boolean applyFrame(BX p, int v, boolean next) {
        if (!next) {
            setFrame(p, v);
            return renewStream(p);
        }
        synchronized (p.syncLock) {
            // A read of zero or less leaves the frame and the image as they were and returns
            // false, which also ends playback.
            if (p.reader.readFrames(p.samples) <= 0) return false;
            setFrame(p, v);
            // packFrame runs only after a read succeeds, so packed always matches samples.
            p.reader.packFrame(0, p.packed);
            p.processFrame();
        }
        p.dirty = false;
        return true;
    }

    /**
     * Reopens the file at the current frame with fresh channel filters and shows that frame.
     */
    static boolean renewStream(BX p) {
        // The lock is held across the close and the reopen, so the play thread never reads a
        // closed stream.
        synchronized (p.syncLock) {
            try {
                if (p.stream != null) p.stream.close();
                p.stream = new DataInputStream(new BufferedInputStream(new FileInputStream(p.path)));
            } catch (IOException e) {
                IJ.error("BX", e.getMessage());
                return false;
            }
            p.reader = new FrameReader(p.stream, p.frameInterval * 1000, p.width, p.height, p.hasTimestamps,
                    p.channels * p.framesToRead, p.frameInterval, p.framesToRead, p.channels, p.blockWidth, p.blocksPerRow);
            // Skips the blocks before the current frame so the next read yields that frame.
            p.reader.skipFrames(p.frame);
            // New filters start without the history of the blocks read before this position.
            for (int c = 0; c < p.channels; c++) p.filters[c] = new IirFilter(p, 0);
            // applyFrame takes syncLock again, which works because Java's monitors are reentrant.
            return applyFrame(p, p.frame, true);
        }
    }

    /**
     * Builds the windowed-sinc band-pass of taps coefficients, bandwidth wide around frequency.
     */
    static void recalcFilters(BX p, double frequency, double sampleRate, double bandwidth, int taps) {
        float[] coefficients = new float[taps];
        // Centre of the taps, 127 for 255 taps, where t is 0 and sinc is 1.
        double middle = (taps - 1) / 2.0;
        for (int j = 0; j < taps; j++) {
            double t = j - middle;
            double x = Math.PI * bandwidth * t / sampleRate;
            double sinc = t == 0 ? 1 : Math.sin(x) / x;
            double hamming = 0.54 - 0.46 * Math.cos(2 * Math.PI * j / (taps - 1));
            // A low-pass of width bandwidth is shifted to frequency by the cosine. The factor 2
            // makes up for the cosine splitting it into two half-height copies, so the gain near
            // frequency is about 1.
            coefficients[j] = (float) (2 * bandwidth / sampleRate * sinc * Math.cos(2 * Math.PI * frequency * t / sampleRate) * hamming);
        }
        // The coefficients are built outside the lock and swapped in whole, so processFrame sees
        // either the old set or the new one.
        synchronized (p.syncLock) {
            p.bandPass = coefficients;
        }
    }

    /**
     * Makes the spectrum plot anew with its marker at the selected frequency and displayValue.
     */
    static void applyFrequencyChange(BX p) {
        float[] x = new float[p.frequencies.length];
        float[] y = new float[x.length];
        for (int k = 0; k < x.length; k++) {
            // Frequencies are converted to kHz to match the axis label.
            x[k] = (float) (p.frequencies[k] / 1000);
            y[k] = (float) p.displayValues[k];
        }
        p.plot = new SpectrumPlot(p, "BX Spectrum", "Frequency (kHz)", "Level (dB)", x, y);
        p.plot.setColor(Color.red);
        p.plot.addPoints(new double[] {p.frequency / 1000}, new double[] {p.displayValue}, Plot.CIRCLE);
        // The curve given to the constructor takes the color set last.
        p.plot.setColor(Color.black);
    }

    static void finishFrequency(BX p) {
        p.freqUpdatesEnabled = true;
    }

    void refresh() {
        imp.updateAndDraw();
        // plotWindow is null until run has created it.
        if (plotWindow != null) plotWindow.drawPlot(plot);
    }

    /**
     * Shows the packed block: the map in dB with its peaks, each channel's band level and the spectrum.
     */
    void processFrame() {
        float[] pixels = (float[]) imp.getProcessor().getPixels();
        for (int i = 0; i < pixels.length; i++) {
            int value = packed[2 + i];
            // Pixels become 10 × log10(value): 1,000,000 gives 60 dB and 1000 gives 30 dB, while
            // zero or negative values show as 0.
            pixels[i] = value > 0 ? (float) (dbScale * Math.log(value)) : 0;
        }
        imp.setDisplayRange(lowCut, highCut);
        // Peaks are found on a blurred copy, so the map shown keeps its raw levels.
        float[] copy = pixels.clone();
        blurKernel.blur(copy);
        blurKernel.suppressNonPeaks(copy, (float) lowCut);
        // The kernel scales a broad background up with the peaks, so a peak's level is read in the map.
        FloatPolygon peaks = new FloatPolygon();
        for (int i = 0; i < copy.length; i++) {
            // A peak must pass lowCut both in the blurred copy and in the raw map; its x is i %
            // width and its y is i / width.
            if (copy[i] > lowCut && pixels[i] > lowCut) peaks.addPoint(i % width, i / width);
        }
        imp.setRoi(peaks.npoints > 0 ? new PointRoi(peaks) : null);

        // Tables for one period. Indexing them by (k + 1) × n mod N means the inner loop needs no
        // further sin or cos calls.
        double[] cosines = new double[framesToRead];
        double[] sines = new double[framesToRead];
        for (int n = 0; n < framesToRead; n++) {
            cosines[n] = Math.cos(2 * Math.PI * n / framesToRead);
            sines[n] = Math.sin(2 * Math.PI * n / framesToRead);
        }
        double[] power = new double[frequencies.length];
        String[] rows = new String[channels];
        float[] signal = new float[framesToRead];
        for (int c = 0; c < channels; c++) {
            // The same filter objects are used from block to block until renewStream replaces
            // them.
            for (int n = 0; n < framesToRead; n++) signal[n] = filters[c].filter(samples[n + c * framesToRead]);
            for (int k = 0; k < power.length; k++) {
                double re = 0;
                double im = 0;
                for (int n = 0; n < framesToRead; n++) {
                    // The product is formed in long and then reduced modulo framesToRead.
                    int phase = (int) ((long) (k + 1) * n % framesToRead);
                    re += signal[n] * cosines[phase];
                    im -= signal[n] * sines[phase];
                }
                // Power is divided by N² and summed over all channels, so the spectrum is the
                // total of every channel.
                power[k] += (re * re + im * im) / ((double) framesToRead * framesToRead);
            }
            // Only outputs whose taps all lie inside the block count.
            double sum = 0;
            for (int n = bandPass.length - 1; n < framesToRead; n++) {
                double y = 0;
                for (int j = 0; j < bandPass.length; j++) y += bandPass[j] * signal[n - j];
                y *= gainLinear;
                sum += y * y;
            }
            // Mean square of the band output in dB; with 1024 samples and 255 taps, 770 outputs
            // are averaged. Each row is the channel number from 1, a tab, and the level.
            rows[c] = (c + 1) + "\t" + IJ.d2s(dbScale * Math.log(sum / (framesToRead - bandPass.length + 1)), 2);
        }
        // A bin with zero power gives −Infinity.
        for (int k = 0; k < power.length; k++) displayValues[k] = dbScale * Math.log(power[k]);
        displayValue = displayValues[frequencyIndex];
        levels.setRows(rows);
        // A new plot is built for each block from the fresh displayValues.
        applyFrequencyChange(this);
        refresh();
    }

    /**
     * Starts playback, or stops it when it runs.
     */
    void play() {
        // A second press stops playback and waits for the thread to end.
        if (moving) {
            syncScrollState(this);
            return;
        }
        moving = true;
        playButton.setLabel("Stop");
        // Restarts the reader's clock from this moment before the loop compares against it.
        reader.resetClock();
        playThread = new Thread(() -> {
            while (moving) {
                double behind = reader.elapsed();
                // A negative behind means playback is ahead, so the thread sleeps a millisecond.
                if (behind < 0) {
                    IJ.wait(1);
                } else if (behind > 1) {
                    reader.skipFrames(1);
                    reader.tick();
                    setFrame(this, frame + 1);
                } else {
                    // Blocks are shown on the event queue, since ImageJ's commands need it.
                    try {
                        EventQueue.invokeAndWait(() -> {
                            // At the end of the file, or after a stop request, moving is cleared
                            // and the loop ends.
                            if (moving && applyFrame(this, frame + 1, true)) scrollBar.setValue(frame);
                            else moving = false;
                        });
                    } catch (Exception e) {
                        // An interrupted or failed hand-off to the queue also ends playback.
                        moving = false;
                    }
                }
            }
            playButton.setLabel("Play");
        }, "BX playback");
        playThread.start();
    }

    /**
     *  The image window with the controls below the map
     */
    static class CustomWindow
    extends ImageWindow implements AdjustmentListener {
        final BX plugin;
        final Panel controls = new Panel(new GridBagLayout());

        CustomWindow(BX plugin, ImagePlus imp) {
            super(imp);
            this.plugin = plugin;
            plugin.elapsedLabel = new Label("0.000");
            // Bar values are block indices, from 0 to frameCount − 1.
            plugin.scrollBar = addSlider(new Label("Time (s)"), 0, 0, plugin.frameCount - 1, plugin.elapsedLabel);
            plugin.gainLabel = new Label(plugin.messages.get("Gain setting:"));
            plugin.gainValueLabel = new Label("" + (int) plugin.gainDb);
            // Shows the gain but cannot be edited, so only the slider changes it.
            plugin.gainField = new JFormattedTextField((int) plugin.gainDb);
            plugin.gainField.setEditable(false);
            plugin.gainField.setColumns(4);
            plugin.gainSlider = addSlider(plugin.gainLabel, (int) plugin.gainDb, -40, 40, plugin.gainValueLabel, plugin.gainField);
            plugin.lowCutSlider = addSlider(new Label("Low cut (dB)"), (int) plugin.lowCut, 0, 120);
            plugin.highCutSlider = addSlider(new Label("High cut (dB)"), (int) plugin.highCut, 0, 120);
            plugin.frequencyLabel = new Label(IJ.d2s(plugin.frequency / 1000.0, 3));
            // The slider's values are bin indices, not Hz.
            plugin.frequencySlider = addSlider(new Label("Frequency (kHz)"), plugin.frequencyIndex, 0,
                    plugin.frequencies.length - 1, plugin.frequencyLabel);
            plugin.playButton = new Button("Play");
            plugin.playButton.addActionListener(e -> plugin.play());
            controls.add(plugin.playButton);
            add(controls);
            plugin.levels = new TextPanel(plugin);
            plugin.levels.setColumnHeadings("Channel\tLevel (dB)");
            add(plugin.levels);
            pack();
        }

        /**
         * Adds a row of the label, a slider from min to max and the components after it.
         */
        Scrollbar addSlider(Label label, int value, int min, int max, Component... after) {
            GridBagConstraints c = new GridBagConstraints();
            c.anchor = GridBagConstraints.WEST;
            controls.add(label, c);
            // With a visible amount of 1 and a maximum of max + 1, the bar can reach every value
            // from min to max.
            Scrollbar slider = new Scrollbar(Scrollbar.HORIZONTAL, value, 1, min, max + 1);
            slider.addAdjustmentListener(this);
            c.ipadx = 250;
            // The slider ends the row when nothing follows it; otherwise the last trailing
            // component does.
            c.gridwidth = after.length == 0 ? GridBagConstraints.REMAINDER : 1;
            controls.add(slider, c);
            c.ipadx = 0;
            for (int i = 0; i < after.length; i++) {
                if (i == after.length - 1) c.gridwidth = GridBagConstraints.REMAINDER;
                controls.add(after[i], c);
            }
            return slider;
        }

        public void adjustmentValueChanged(AdjustmentEvent e) {
            // Not every AWT peer keeps the bar's own flag, which AdjustmentRunnable reads.
            ((Scrollbar) e.getSource()).setValueIsAdjusting(e.getValueIsAdjusting());
            // The runnable is queued after the flag is set, so it reads the flag's new value.
            EventQueue.invokeLater(new AdjustmentRunnable(this, e));
        }

        /**
         * Only the display range changes here; peaks are found again with the new lowCut when the
         * next block is read.
         */
        void setLowCut(int value) {
            plugin.lowCut = value;
            imp.setDisplayRange(plugin.lowCut, plugin.highCut);
            imp.updateAndDraw();
        }

        void setHighCut(int value) {
            plugin.highCut = value;
            imp.setDisplayRange(plugin.lowCut, plugin.highCut);
            imp.updateAndDraw();
        }
    }

    /**
     *  Table of tab-separated rows drawn by a TextCanvas, with a vertical scroll bar
     */
    static class TextPanel
    extends Panel implements MouseListener, MouseMotionListener, KeyListener, MouseWheelListener {
        final TextCanvas canvas;
        final Scrollbar scrollBar = new Scrollbar(Scrollbar.VERTICAL);
        /**
         * One char array per row, with cells separated by tabs.
         */
        Vector<char[]> rows = new Vector<char[]>();
        String[] headers;
        boolean hasHeader;
        int[] columnWidths = new int[0];
        int columnCount;
        int rowCount;
        int rowHeight;
        int linesShown = 1;
        int visibleRows;
        int verticalOffset;
        int scrollX;
        int selectionStart = -1;
        int selectionEnd = -1;

        TextPanel(BX owner) {
            super(new BorderLayout());
            canvas = new TextCanvas(owner, this);
            canvas.setPreferredSize(new Dimension(300, 100));
            add(canvas, BorderLayout.CENTER);
            // Each move of the bar recomputes the pixel offset and redraws the canvas.
            scrollBar.addAdjustmentListener(e -> {
                updateScrollBars();
                canvas.repaint();
            });
            add(scrollBar, BorderLayout.EAST);
        }

        void setColumnHeadings(String line) {
            headers = line.split("\t");
            columnCount = headers.length;
            columnWidths = new int[columnCount];
            hasHeader = true;
        }

        void setRows(String[] lines) {
            Vector<char[]> newRows = new Vector<char[]>();
            // Builds a new list and swaps it in, rather than editing the list that is shown.
            for (String line : lines) newRows.add(line.toCharArray());
            rows = newRows;
            rowCount = lines.length;
            updateScrollBars();
            canvas.repaint();
        }

        /**
         * Counts the rows that fit below the header.
         */
        void updateLayout() {
            // One line is kept for the header: a 100-pixel canvas with 16-pixel rows shows 100 /
            // 16 − 1 = 5 rows. A rowHeight of 0 leaves linesShown unchanged.
            if (rowHeight > 0) linesShown = Math.max(1, canvas.getHeight() / rowHeight - 1);
        }

        void updateScrollBars() {
            // The visible amount is linesShown and the range is 0 to rowCount; AWT clamps the
            // current value into that range.
            scrollBar.setValues(scrollBar.getValue(), linesShown, 0, rowCount);
            // Converts the first visible row into a pixel offset.
            verticalOffset = scrollBar.getValue() * rowHeight;
        }

        public void mousePressed(MouseEvent e) {
            // The header takes the first rowHeight pixels. With rowHeight 16, y = 41 gives
            // floorDiv(24, 16) = 1, the second row after visibleRows. A click in the header gives
            // −1 and is rejected by the check below.
            int row = visibleRows + Math.floorDiv(e.getY() - rowHeight - 1, rowHeight);
            if (row >= visibleRows && row < rowCount) {
                selectionStart = row;
                selectionEnd = row;
                canvas.repaint();
            }
        }

        public void mouseWheelMoved(MouseWheelEvent e) {
            // One row per wheel notch; Scrollbar keeps the value inside its range.
            scrollBar.setValue(scrollBar.getValue() + e.getWheelRotation());
            updateScrollBars();
            canvas.repaint();
        }

        public void mouseClicked(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {}
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}
        public void mouseDragged(MouseEvent e) {}
        public void mouseMoved(MouseEvent e) {}
        public void keyTyped(KeyEvent e) {}
        public void keyPressed(KeyEvent e) {}
        public void keyReleased(KeyEvent e) {}
    }
}
