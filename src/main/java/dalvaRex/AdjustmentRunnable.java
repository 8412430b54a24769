/*
 * Runs the work for one adjustment event, choosing a branch by comparing the event source with the
 * scroll bar and sliders held on the owning window's plugin. Each branch reads the new control
 * value, stores it in fields shared on the plugin object, updates labels and calls static BX
 * helpers. The scroll bar and frequency slider hold back their heavier step while the user is
 * still dragging and set the dirty flag instead.
 */
package dalvaRex;

import ij.IJ;
import ij.Prefs;

import java.awt.event.AdjustmentEvent;

/**
 *  Queued listener callback for adjustments
 */
class AdjustmentRunnable implements Runnable {
    final AdjustmentEvent event;
    final BX.CustomWindow owner;

    AdjustmentRunnable(BX.CustomWindow owner, AdjustmentEvent event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        Object source = event.getSource();
        if (source == owner.plugin.scrollBar) {
            BX.syncScrollState(owner.plugin);
            int value = owner.plugin.scrollBar.getValue();
            BX.setFrame(owner.plugin, value);
            // Elapsed time comes from the plugin's start and stop millisecond stamps, and fewer
            // decimals are shown as it grows. For example, 0.5 s reads "0.500" and 12.34 s reads
            // "12.3".
            double elapsed = (owner.plugin.stopMillis - owner.plugin.startMillis) / 1000.0;
            String str = null;
            if (elapsed < 1.0)
                str = IJ.d2s(elapsed, 3);
            else if (elapsed < 10.0)
                str = IJ.d2s(elapsed, 2);
            else
                str = IJ.d2s(elapsed, 1);
            owner.plugin.elapsedLabel.setText(str);
            // While the thumb is still being dragged, only the frame and label are updated, and
            // dirty records that applyFrame has not yet run for this value.
            if (owner.plugin.scrollBar.getValueIsAdjusting()) {
                owner.plugin.dirty = true;
                return;
            }
            BX.applyFrame(owner.plugin, value, false);
        } else if (source == owner.plugin.gainSlider) {
            owner.plugin.gainDb = owner.plugin.gainSlider.getValue();
            Prefs.set("optinav.dBgain", owner.plugin.gainDb);
            // Converts decibels to a linear factor as exp(dB / (2·dbScale)). For example, gainDb
            // 20 with dbScale 10 gives exp(1) ≈ 2.718.
            owner.plugin.gainLinear = Math.exp(owner.plugin.gainDb / (2.0F * owner.plugin.dbScale));
            owner.plugin.gainField.setValue((int)owner.plugin.gainDb);
            owner.plugin.gainLabel.setText(owner.plugin.messages.get("Gain setting:"));
            owner.plugin.gainValueLabel.setText("" + (int)owner.plugin.gainDb);
        } else if (source == owner.plugin.lowCutSlider) {
            owner.setLowCut(owner.plugin.lowCutSlider.getValue());
            // The new cut-off goes through the owner's setter, and both change flags are raised
            // for code that reads them later.
            owner.plugin.settingsChanged = true;
            owner.plugin.paramsChanged = true;
        } else if (source == owner.plugin.highCutSlider) {
            owner.setHighCut(owner.plugin.highCutSlider.getValue());
            owner.plugin.settingsChanged = true;
            owner.plugin.paramsChanged = true;
        } else if (source == owner.plugin.frequencySlider) {
            System.out.println("Dana in freq slider");
            // The slider value indexes both the frequencies and the displayValues arrays, so its
            // range must fit both.
            owner.plugin.frequencyIndex = owner.plugin.frequencySlider.getValue();
            owner.plugin.frequency = owner.plugin.frequencies[owner.plugin.frequencyIndex];
            owner.plugin.displayValue = owner.plugin.displayValues[owner.plugin.frequencyIndex];
            // In decibel mode the label shows displayValue with two decimals; otherwise it shows
            // frequency / 1000 with three decimals, so 12500 reads "12.500".
            if (owner.plugin.showDecibels) {
                owner.plugin.frequencyLabel.setText(IJ.d2s(owner.plugin.displayValue, 2));
            } else {
                owner.plugin.frequencyLabel.setText(IJ.d2s(owner.plugin.frequency / 1000.0, 3));
            }
            BX.applyFrequencyChange(owner.plugin);
            owner.plugin.refresh();
            int value = owner.plugin.scrollBar.getValue();
            BX.setFrame(owner.plugin, value);
            System.out.println("Dana past updateFrequency");
            System.out.println("Dana freqSliderUpdatesEnabled = " + owner.plugin.freqUpdatesEnabled);
            // Filters are rebuilt only once the slider is released and freqUpdatesEnabled is true.
            // The flag is cleared at once, so while it stays false, later events take the dirty
            // branch instead.
            if (!owner.plugin.frequencySlider.getValueIsAdjusting() && owner.plugin.freqUpdatesEnabled) {
                System.out.println("Dana in not adjusting block");
                owner.plugin.freqUpdatesEnabled = false;
                Prefs.set("optinav.frequency", owner.plugin.frequency);
                // updating is false while recalcFilters runs under syncLock and is set true
                // afterwards. The stream is renewed only when moving is false.
                owner.plugin.updating = false;
                synchronized (owner.plugin.syncLock) {
                    BX.recalcFilters(owner.plugin, owner.plugin.frequency, owner.plugin.sampleRate, owner.plugin.bandwidth, owner.plugin.taps);
                }
                System.out.println("Dana moving = " + owner.plugin.moving);
                owner.plugin.updating = true;
                if (!owner.plugin.moving) {
                    System.out.println("Dana not moving calling renew");
                    BX.renewStream(owner.plugin);
                    System.out.println("Dana returnd from renew");
                }
                BX.finishFrequency(owner.plugin);
            } else {
                owner.plugin.dirty = true;
            }
        }
    }
}
