/*
 * Reads fixed-size records from a binary stream (headerCount ints, an optional long timestamp,
 * then pixelCount ints) and hands out header values a few columns at a time. readFrames walks a
 * running column index across each record's header and loads the next record whenever that index
 * starts a new block. packFrame then copies the latest timestamp and pixels out. frameClock counts
 * readFrames calls against wall-clock time divided by timeScale, so elapsed reports how far real
 * time has run ahead of reading.
 */
package dalvaRex;

import java.io.DataInputStream;

/**
 *  Reads frames from the data stream
 */
class FrameReader {
    DataInputStream input;
    double frameClock;
    double timeScale;
    int framesToRead;
    int blockWidth;
    int columnsPerFrame;
    int frameCount;
    boolean failed;
    int timeHigh;
    int timeLow;
    int[] frameData;
    int pixelCount;
    boolean hasTimestamps;
    double frameInterval;
    int headerCount;
    int extraHeaderInts;
    long timestamp;
    int cursor; // header index
    long frameIndex;
    int[] header;
    boolean ready;
    int rowStride;
    int blocksPerRow;
    int frameStride;

    public FrameReader(DataInputStream input, double timeScale, int pixelWidth, int pixelHeight,
            boolean hasTimestamps, int headerCount, double frameInterval, int framesToRead, int columnsPerFrame,
            int blockWidth, int blocksPerRow) {
        frameClock = 0.0;
        this.frameCount = 0;
        this.failed = false;
        this.timeHigh = 0;
        this.timeLow = 0;
        this.frameData = null;
        this.timestamp = 0L;
        this.header = null;

        this.input = input;
        this.timeScale = timeScale;

        this.pixelCount = pixelWidth * pixelHeight;
        this.frameData = new int[this.pixelCount];

        this.hasTimestamps = hasTimestamps;
        this.frameInterval = frameInterval;
        this.headerCount = headerCount;

        this.framesToRead = framesToRead;
        this.columnsPerFrame = columnsPerFrame;
        this.blockWidth = blockWidth;
        this.blocksPerRow = blocksPerRow;

        if (this.hasTimestamps) {
            extraHeaderInts += 2;
        }
        this.header = new int[headerCount];
        // rowStride is the header span of one row of blocks. frameStride is the number of column
        // steps readFrames takes before it reads a new record.
        rowStride = blockWidth * columnsPerFrame;
        frameStride = blocksPerRow * blockWidth;

        resetClock();
    }

    void resetClock() {
        frameClock = System.currentTimeMillis() / timeScale;
    }

    void tick() {
        ++frameClock;
    }

    int readFrames(int[] out) {
        int blockNumber;
        int blockOffset;
        int rowOfBlock;
        ++frameClock;
        // Returns 0 without reading once a read has failed, -1 on the read that fails, and
        // otherwise the count of successful calls.
        if (failed) return 0;
        for (int i=0; i<framesToRead; i++) {
            blockNumber = (int)(frameIndex / frameStride);
            blockOffset = (int)(frameIndex++ - blockNumber * frameStride);
            // A record is read only when the column index is a multiple of frameStride, which
            // includes the first call because frameIndex starts at 0.
            if (blockOffset==0) {
                try {
                    for (int k=0; k<headerCount; k++) {
                        header[k] = input.readInt();
                    }
                    if (hasTimestamps) {
                        timestamp = input.readLong();
                    }
                    for (int k=0; k<pixelCount; k++) {
                        frameData[k] = input.readInt();
                    }
                } catch (Exception e) {
                    // stop reading after a read error
                    System.out.println("Reading exception: "+e);
                    failed = true;
                    return -1;
                }
            }

            // Determine 2D grid of columns in the current block
            rowOfBlock = blockOffset/blockWidth;
            int columnOfBlock = blockOffset%blockWidth;
            for (int col=0; col<columnsPerFrame; col++) {
                // Output is column-major, so out needs framesToRead·columnsPerFrame slots. For
                // example, with blockWidth 4, columnsPerFrame 2, blocksPerRow 3 and frameIndex 5,
                // the block row is 1 and the column is 1, so header indices 9 and 13 are copied.
                // header must hold blocksPerRow·rowStride ints.
                int dest = i + col*framesToRead;
                int source = columnOfBlock + col*blockWidth + rowOfBlock*rowStride;
                out[dest] = header[source];
            }
            cursor += columnsPerFrame;
            cursor %= headerCount;
        }

        if (hasTimestamps && timestamp>0L) {
            // phase lies in [-1, 0) and moves the timestamp back by part of one frameInterval. For
            // example, cursor 6 of 24 with frameInterval 0.01 gives phase -0.75 and, after
            // truncation, an offset of -7. The sum is split into high and low 32-bit halves for
            // packFrame.
            double phase = 1.0 * cursor /headerCount - 1.0;
            long offset = (long)(phase * frameInterval * 1000.0);
            long total = timestamp + offset;
            timeHigh = (int)(total >> 32);
            timeLow = (int)total;
        }
        ++frameCount;
        return frameCount;
    }

    /**
     * Writes two timestamp ints (zeros when hasTimestamps is false), then the pixels of the last
     * record read, and returns the next free offset. out therefore needs offset + 2 + pixelCount
     * slots.
     */
    int packFrame(int offset, int[] out) {
        if (hasTimestamps) {
            out[offset++] = timeHigh;
            out[offset++] = timeLow;
        } else {
            out[offset++] = 0;
            out[offset++] = 0;
        }
        for (int i=0; i<pixelCount; i++) {
            out[offset++] = frameData[i];
        }
        return offset;
    }

    boolean skipFrames(int amount) {
        if (failed) return false;
        // Each skipped record has the layout read in readFrames. A read exception is printed and
        // the loop goes on, and true is returned unless failed was already set.
        for (int num=0; num<amount; num++) {
            try {
                for (int i=0; i<headerCount; i++) input.readInt();
                if (hasTimestamps) {
                    input.readLong();
                }
                for (int i=0; i<pixelCount; i++) input.readInt();
            } catch (Exception e) {
                System.out.println("In skipFrames exception: "+e);
            }
        }
        return true;
    }

    double elapsed() {
        return System.currentTimeMillis()/timeScale - frameClock;
    }
}
