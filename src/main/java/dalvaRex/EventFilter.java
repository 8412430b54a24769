package dalvaRex;

import java.awt.AWTEvent;

/**
 *  Callback that checks an event of a dialog
 */
interface EventFilter {
    /**
     * Returns whether the dialog's event passes the check.
     */
    boolean filterEvent(GenericDialogE dialog, AWTEvent event);
}
