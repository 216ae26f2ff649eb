package jp.co.welmerel.hbmoni;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/** Types into Home's first-run login dialog as a person would. */
public final class LoginDialog {
	private LoginDialog() {
	}

	public static void enter(Dialog dialog, String id, String password) {
		List<View> views = new ArrayList<>();
		flatten(dialog.getWindow().getDecorView(), views);
		List<EditText> edits = new ArrayList<>();
		Button ok = null;
		for (View v : views) {
			if (v instanceof EditText) edits.add((EditText) v);
			else if (v instanceof Button) ok = (Button) v;
		}
		edits.get(0).setText(id);
		edits.get(1).setText(password);
		ok.performClick();
	}

	private static void flatten(View v, List<View> out) {
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) flatten(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
