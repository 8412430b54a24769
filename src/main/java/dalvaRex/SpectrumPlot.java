/*
 * Extends ImageJ's Plot with a reference to the owning BX and a way to place the plot in a
 * SpectrumPlotWindow.
 */
package dalvaRex;

import ij.ImagePlus;
import ij.gui.Plot;
import ij.gui.PlotWindow;
import ij.process.ByteProcessor;

/**
 *  Plot that can be shown in a SpectrumPlotWindow
 */
class SpectrumPlot
extends Plot {
    private ImagePlus imagePlus = null;
    final BX owner;

    SpectrumPlot(BX owner, String title, String xLabel, String yLabel, float[] x, float[] y) {
        super(title, xLabel, yLabel, x, y);
        this.owner = owner;
    }

    private SpectrumPlot(BX owner, String title, String xLabel, String yLabel) {
        super(title, xLabel, yLabel);
        this.owner = owner;
    }

    private PlotWindow showWindow() {
        return show();
    }

    /**
     * Builds a blank byte image of the requested size, keeps it in imagePlus, and passes it with
     * this plot to the new window.
     */
    SpectrumPlotWindow createSpectrumWindow(int width, int height) {

        ByteProcessor bp = new ByteProcessor(width, height);
        imagePlus = new ImagePlus("myname", bp);
        return new SpectrumPlotWindow(owner, imagePlus, this);
    }
}
