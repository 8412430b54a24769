/*
 * Subclasses ImageJ's PlotWindow so it can be built from a given image and SpectrumPlot while
 * keeping its owning BX.
 */
package dalvaRex;

import ij.ImagePlus;
import ij.gui.PlotWindow;

/**
 *  Window that shows a SpectrumPlot
 */
class SpectrumPlotWindow
extends PlotWindow {
    final BX owner;

    SpectrumPlotWindow(BX owner, ImagePlus imagePlus, SpectrumPlot plot) {
        super(imagePlus, plot);
        this.owner = owner;
        System.out.println("Dana creating SpectrumPlotWindow");
    }
}
