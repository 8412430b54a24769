package dalvaRex;

import ij.gui.GenericDialog;

/**
 *  Dialog that hands each of its events to an EventFilter, whose answer enables or disables OK
 */
class GenericDialogE
extends GenericDialog {

    GenericDialogE(String title, EventFilter filter) {
        super(title);
        // The filter's answer enables or disables OK, and the filter reads this dialog's fields
        // itself.
        addDialogListener((dialog, event) -> filter.filterEvent(this, event));
    }
}
