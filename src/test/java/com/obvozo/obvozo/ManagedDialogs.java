package com.obvozo.obvozo;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import java.lang.reflect.Method;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays Android's part for an activity's managed dialogs, where Robolectric differs: Android calls
 * onPrepareDialog before every showDialog, Robolectric only when it creates the dialog. Registered
 * for every test in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = getDialogById(id);
		if (dialog == null) {
			return super.showDialog(id, args);
		}
		try {
			Method prepare = Activity.class.getDeclaredMethod("onPrepareDialog", int.class, Dialog.class, Bundle.class);
			prepare.setAccessible(true);
			prepare.invoke(realActivity, id, dialog, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		dialog.show();
		return true;
	}
}
