/*
 * Feeds key/value pairs to a spinner-style list. Drop-down rows show both the key and the value
 * unless the key is switched off, and the closed view always hides the key. Pairs come either from
 * a KVPair list or from "key|value" strings.
 */
package biz.taltara.fuelandconsumerandroid.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import biz.taltara.fuelandconsumerandroid.R;

import java.util.ArrayList;
import java.util.List;

public class KVAdapter extends ArrayAdapter<KVPair> {

	/**
	 * Must be an Activity, because getDropDownView casts it to get a LayoutInflater.
	 */
	private Context context;
	private int layoutResourceID;
	private boolean showKeyField;

	/**
	 * The key is shown in drop-down rows by default.
	 */
	public KVAdapter(Context context, int layoutResourceID, List<KVPair> dataList) {
		super(context, layoutResourceID, dataList);
		showKeyField = true;
		this.context = context;
		this.layoutResourceID = layoutResourceID;
	}

	public KVAdapter(Context context, int layoutResourceID, String[] valuesArray) {
		super(context, layoutResourceID, makeKVpairs(valuesArray));
		showKeyField = true;
		this.context = context;
		this.layoutResourceID = layoutResourceID;
	}

	// Each entry is "key|value"
	private static List<KVPair> makeKVpairs(String[] valuesArray) {
		List<KVPair> simpleValues = new ArrayList<>();
		for (String element : valuesArray) {
			// Splits on a literal pipe, so "01|Regular" gives key "01" and value "Regular". Text
			// after a second pipe is dropped, and an entry with no pipe makes kvPair[1] throw.
			String[] kvPair = element.split("\\|");
			simpleValues.add(new KVPair(kvPair[0], kvPair[1]));
		}
		return simpleValues;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		KVHolder holder;

		// A view is inflated only when there is none to recycle. The holder is kept in its tag so
		// recycled views skip the lookups.
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutResourceID, parent, false);

			holder = new KVHolder();
			holder.key = (TextView) convertView.findViewById(R.id.keyText);
			holder.value = (TextView) convertView.findViewById(R.id.valueText);
			convertView.setTag(holder);
		} else {
			holder = (KVHolder) convertView.getTag();
		}

		KVPair kvPair = getItem(position);

		holder.key.setText(kvPair.getKey());
		holder.value.setText(kvPair.getValue());

		// Checked on every bind, so the field's setting at bind time decides each row.
		if (!showKeyField) {
			convertView.findViewById(R.id.keyText).setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the drop-down binding, so both views show the same value text.
		View v = getDropDownView(position, convertView, parent);
		// The closed spinner shows only the value, whatever showKeyField says.
		v.findViewById(R.id.keyText).setVisibility(View.GONE);
		return v;
	}

	/**
	 * Applies to rows bound after the call; rows already on screen keep their state.
	 */
	public void setShowKeyField(boolean showKeyField) {
		this.showKeyField = showKeyField;
	}

	static class KVHolder {
		TextView key;
		TextView value;
	}
}
