/*
 * Runs a sixth-order recursive filter one sample at a time. The last seven inputs and outputs are
 * kept in circular buffers whose slots are tracked by indexRing.
 */
package dalvaRex;

/**
 *  A simple IIR filter to remove DC from signal
 */
class IirFilter {
        final BX owner;

        int bufferLength;
        float[] inputHistory;
        float[] outputHistory;
        float[] forwardCoeffs;
        float[] feedbackCoeffs;
        int[] indexRing;
        int order;

    public IirFilter(BX owner, int type) {
            this.owner = owner;
            this.inputHistory = null;
            this.outputHistory = null;
            this.forwardCoeffs = null;
            this.feedbackCoeffs = null;
            this.indexRing = null;
            this.order = 6;

            this.bufferLength = order + 1;
            inputHistory = new float[bufferLength];
            outputHistory = new float[bufferLength];
            // indexRing[0] is the slot being written and indexRing[k] the slot written k samples
            // ago. Starting at bufferLength-k means the first call reads zeroed history.
            indexRing = new int[order+1];
            indexRing[0] = 0;
            for (int k = 1; k <= order; k++) {
                indexRing[k] = bufferLength - k;
            }
            if (type == 0) {
                forwardCoeffs = new float[] {
                        1.0F, 0.0F, -3.0F, 0.0F, 3.0F, 0.0F, -1.0F };
                feedbackCoeffs = new float[] {
                        0.0F, 5.4243345F, -12.450279F, 15.471052F, -10.976301F, 4.2164354F, -0.68553597F };
            }
        }

        /**
         *  Apply the filter to one sample
         */
        public float filter(float input) {
            inputHistory[indexRing[0]] = input;
            float y = inputHistory[indexRing[0]];
            // Computes y = x + Σ(feedback[k]·y[n-k] + forward[k]·x[n-k]) for k = 1..6, so index 0
            // of each coefficient array is never read. Each ring entry is shifted down one stage
            // after use, which ages the history; after the first call indexRing is
            // [1,0,6,5,4,3,2].
            for (int stage = order; stage >= 1; stage--) {
                int idx = indexRing[stage];
                y += feedbackCoeffs[stage] * outputHistory[idx] + forwardCoeffs[stage] * inputHistory[idx];
                indexRing[stage] = indexRing[stage-1];
            }
            outputHistory[indexRing[0]] = y;
            indexRing[0] = (indexRing[0] + 1) % bufferLength;
            return y;
        }
    }
