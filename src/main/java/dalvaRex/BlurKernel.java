/*
 * Blurs float images with an ImageJ Gaussian run on a reusable work image, scaled so that a
 * blurred single-pixel impulse keeps a peak of 1. It can also reduce an image to its local maxima.
 * The constructor measures that scale once; blur and suppressNonPeaks then work in place on arrays
 * of at least width·height values.
 */
package dalvaRex;

import ij.IJ;
import ij.ImagePlus;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

/**
 *  Gaussian blurring kernel for peak detection
 */
class BlurKernel {
    int pixelCount;
    int width;
    int height;
    ImagePlus workImage;
    float normalization;
    String sigmaText;

    public BlurKernel(int width, int height, double sigma) {
        this.width = width;
        this.height = height;
        // Negative sigma is clamped to 0. Its three-decimal text form is what the blur command
        // receives.
        if (sigma < 0.0) sigma = 0.0;
        sigmaText = IJ.d2s(sigma, 3);
        pixelCount = width * height;
        ImageProcessor processor = new FloatProcessor(width, height);
        workImage = new ImagePlus(null, processor);
        float[] pixels = (float[]) processor.getPixels();
        // A unit impulse at the centre is blurred with normalization 1, and the centre value left
        // after blurring sets the scale. For example, a centre value of 0.04 gives normalization
        // 25.
        pixels[width/2 + width*(height/2)] = 1.0F;
        normalization = 1.0F;
        blur(pixels);
        normalization = 1.0F / pixels[width/2 + width*(height/2)];
    }

    public void blur(float[] values) {
        ImageProcessor proc = workImage.getProcessor();
        float[] pixels = (float[]) proc.getPixels();
        for (int i=0; i<pixelCount; i++) pixels[i] = values[i];
        // z=0 limits the blur to x and y. The processor is fetched again afterwards to read the
        // blurred pixels.
        IJ.run(workImage, "Gaussian Blur 3D...", "x=" + sigmaText + " y=" + sigmaText + " z=0");
        proc = workImage.getProcessor();
        pixels = (float[]) proc.getPixels();
        for (int i=0; i<pixelCount; i++) values[i] = pixels[i] * normalization;
    }

    /**
     *  Keeps pixels that are peaks in their 3x3 neighbourhood, setting all others to the threshold
     */
    public void suppressNonPeaks(float[] values, float threshold) {
        float[] result = new float[pixelCount];
        for (int i=0; i<pixelCount; i++) result[i] = threshold;
        // Border pixels are never tested and keep the threshold. A tie with the left, right,
        // upper-left or lower-right neighbour rejects a pixel, while ties with the other four
        // neighbours do not. Results go into a separate buffer, so every test reads the original
        // values.
        for (int y=1; y<height-1; y++) {
            for (int x=1; x<width-1; x++) {
                int index = x + y*width;
                float value = values[index];
                boolean peak = true;
                if (value<=values[index-1]) peak=false;
                if (value<=values[index+1]) peak=false;
                if (value<values[index+width]) peak=false;
                if (value<values[index-width]) peak=false;
                if (value<=values[index-1-width]) peak=false;
                if (value<=values[index+1+width]) peak=false;
                if (value<values[index+width-1]) peak=false;
                if (value<values[index-width+1]) peak=false;
                if (peak) result[index] = values[index];
            }
        }
        for (int i=0; i<pixelCount; i++) values[i] = result[i];
    }
}
