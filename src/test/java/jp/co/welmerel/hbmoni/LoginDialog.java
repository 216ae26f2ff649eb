package jp.co.welmerel.hbmoni;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/** Types into Home's first-run login dialog as a person would. */
public final class LoginDialog {
	private LoginDialog() {
	}

	public static void enter(Dialog dialog, String id, String password) {
		List<EditText> edits = new ArrayList<>();
		Button ok = null;
		for (View v : AppHarness.views(dialog.getWindow().getDecorView())) {
			if (v instanceof EditText) edits.add((EditText) v);
			else if (v instanceof Button) ok = (Button) v;
		}
		edits.get(0).setText(id);
		edits.get(1).setText(password);
		ok.performClick();
	}
}
