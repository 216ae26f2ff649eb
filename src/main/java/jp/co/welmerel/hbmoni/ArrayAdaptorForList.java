/*
 * Adapts a list of ArrayItemForList entries to list rows. Each row comes from the layout resource
 * given to the constructor, or is a row the list hands back for reuse, and is then filled with the
 * entry's icon and text.
 */
package jp.co.welmerel.hbmoni;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each ArrayItemForList as one settinglist_line row: icon in ImageView01, label in TextView.
 */
public class ArrayAdaptorForList extends ArrayAdapter<ArrayItemForList> {
	private int resource;
	private LayoutInflater inflater;

	public ArrayAdaptorForList(Context context, int resource, List<ArrayItemForList> items) {
		super(context, resource, items);
		this.resource = resource;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row already holds both views, so only their contents change. A new row is
		// inflated without a parent, and the list attaches it itself.
		if (view == null) {
			view = inflater.inflate(resource, null);
		}
		ArrayItemForList item = getItem(position);
		((ImageView) view.findViewById(R.id.ImageView01)).setImageResource(item.getIconResource());
		((TextView) view.findViewById(R.id.TextView)).setText(item.getText());
		return view;
	}
}
