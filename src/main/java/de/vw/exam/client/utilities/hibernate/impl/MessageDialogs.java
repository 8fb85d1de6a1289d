/*
 * Shows modal JFace dialogs from whatever thread calls and returns the user's answer.
 * showDialogAnyThread runs a DialogCode directly when the caller is on an SWT UI thread. Otherwise
 * it queues the code on the default display and polls until the code reports completion.
 * messageBoxAnyThread and askDatabasePassword wrap an OK/Cancel message box and a masked password
 * prompt in that mechanism, both parented to the active shell.
 */
package de.vw.exam.client.utilities.hibernate.impl;

import de.vw.exam.shared.common.types.BooleanByRef;
import de.vw.exam.shared.common.types.ByRef;

import org.eclipse.jdt.annotation.Checks;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialogs that can be opened from any thread. 
 */
class MessageDialogs {

    private MessageDialogs() {
    }

    
	private static Display getDefaultDisplay() {
		return Display.getDefault();
    }

	private static Display getCurrentDisplay() {
		Display current = Display.getCurrent();
		// Falls back to the default display when the calling thread owns none.
		return (current != null) ? current : getDefaultDisplay();
	}

    static Shell getActiveShell() {
        // Throws when the display has no active shell, so a dialog needs a focused window to
        // attach to.
        return Checks.requireNonNull(getCurrentDisplay().getActiveShell());
    }

    static int messageBoxAnyThread(final String title, final String msg, final int style) {
    	return MessageDialogs.showDialogAnyThread(new DialogCode<Integer>() {
    		@Override
    		public Integer createAndOpen() {
    			MessageDialog dlg = new MessageDialog(getActiveShell(), title, null, msg, style, new String[]{ IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL }, 0);
    			dlg.setBlockOnOpen(true);
    			dlg.open();
    			// Button index 0 is OK; any other return code maps to SWT.CANCEL.
    			return (dlg.getReturnCode() == 0) ? SWT.OK : SWT.CANCEL;
    		}
    	});
	}
    
    public interface DialogCode<T> {
    	T createAndOpen();
    }
    
    private static <T> T showDialogAnyThread(final DialogCode<T> code) {
    	final ByRef<T> result = new ByRef<>(null);
    	final BooleanByRef finished = new BooleanByRef(false);
    	// On a UI thread the dialog opens directly, because polling there would block the event
    	// loop that asyncExec relies on.
    	if (Display.getCurrent() != null) {
    		result.set(code.createAndOpen());
    		finished.set(true);
    	} else {
			Display.getDefault().asyncExec(() -> {
				result.set(code.createAndOpen());
				finished.set(true);
			});
			// wait until the UI thread has closed the dialog
			try {
				// Polls every 100 ms; if the wait is interrupted first, result is still null when
				// it reaches requireNonNull.
				while (!finished.toBoolean()) {
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
    	}
    	return Checks.requireNonNull(result.get());    	
    }
	
    static boolean askDatabasePassword(String userName, String password, String url) {

		String passwordPrompt = "Please give the database password for user " + userName + ".";
		String dialogMessage = "To run the migration on \r\n" + url + "\r\n" + passwordPrompt;
		
    	return MessageDialogs.showDialogAnyThread(new DialogCode<Boolean>() {

			@Override
			public Boolean createAndOpen() {
				InputDialog dialog = new InputDialog(getActiveShell(), "Database Password", dialogMessage, null, new IInputValidator() {			
					// A non-null return is an error text that keeps OK disabled. Empty input shows
					// the prompt, a wrong entry shows the mismatch message, and only text equal to
					// password passes.
					public String isValid(String newText) {
						if (newText != null && !newText.isEmpty()) {
							if (newText.equals(password)) {
								return null;
							} else { 
								return "Password Not Correct";
							}
						}
						return passwordPrompt;
					}
				}) {
					@Override
					protected int getInputTextStyle() {
						return super.getInputTextStyle() | SWT.PASSWORD;
					}
				};
				// True only when OK is pressed, which the validator allows only after the expected
				// password is typed.
				return dialog.open() == Window.OK;
			}
			
    	});
    }
}
