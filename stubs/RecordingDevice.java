// Stand-in for the microphone-array recording device, which is not here: writes a recording in the format FrameReader reads.
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 *  Writes 200 blocks with the BX dialog's default settings: channel k carries a sine at the k-th
 *  frequency given (2000 Hz where none is) plus a DC offset, and each block's map holds power values
 *  of about 30 dB with a bright spot of about 60 dB that moves.
 *  Usage: java stubs/RecordingDevice.java FILE [HZ...]
 */
public class RecordingDevice {
    static final int WIDTH = 64, HEIGHT = 48, CHANNELS = 4, BLOCK_WIDTH = 128, BLOCKS_PER_ROW = 8, BLOCKS = 200;
    static final double SAMPLE_RATE = 48000;

    public static void main(String[] args) throws IOException {
        double[] hz = new double[CHANNELS];
        for (int c = 0; c < CHANNELS; c++) hz[c] = c + 1 < args.length ? Double.parseDouble(args[c + 1]) : 2000;
        int samplesPerBlock = BLOCK_WIDTH * BLOCKS_PER_ROW;
        long startMillis = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(args[0])))) {
            for (int block = 0; block < BLOCKS; block++) {
                int[] header = new int[CHANNELS * samplesPerBlock];
                for (int c = 0; c < CHANNELS; c++) {
                    for (int s = 0; s < samplesPerBlock; s++) {
                        double t = (block * samplesPerBlock + s) / SAMPLE_RATE;
                        int index = s % BLOCK_WIDTH + c * BLOCK_WIDTH + (s / BLOCK_WIDTH) * BLOCK_WIDTH * CHANNELS;
                        header[index] = 3000 + (int) Math.round(10000 * Math.sin(2 * Math.PI * hz[c] * t));
                    }
                }
                for (int value : header) out.writeInt(value);
                out.writeLong(startMillis + Math.round(block * samplesPerBlock * 1000 / SAMPLE_RATE));
                // The spot circles the map once over the recording.
                double angle = 2 * Math.PI * block / BLOCKS;
                double spotX = WIDTH / 2.0 + 20 * Math.cos(angle), spotY = HEIGHT / 2.0 + 14 * Math.sin(angle);
                for (int y = 0; y < HEIGHT; y++) {
                    for (int x = 0; x < WIDTH; x++) {
                        double r2 = (x - spotX) * (x - spotX) + (y - spotY) * (y - spotY);
                        double db = 30 + 30 * Math.exp(-r2 / 18);
                        out.writeInt((int) Math.round(Math.pow(10, db / 10)));
                    }
                }
            }
        }
    }
}
