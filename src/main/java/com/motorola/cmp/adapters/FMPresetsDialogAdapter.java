/*
 * Shows the ten FM preset slots as dialog rows, each with its slot number and either the stored
 * station's frequency or an available label. Rows reuse a holder kept in the view tag. getItem
 * passes the position straight to FMPresets, and a null result is shown as an empty slot.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.common.model.FMStation;
import com.motorola.cmp.fm.FMPresets;
import com.motorola.cmp.fm.FMUtils;

/**
 * Array adapter for the presets dialog.
 */
public class FMPresetsDialogAdapter extends BaseAdapter {
	private FMPresets mPresets;
	private LayoutInflater mInflater;
	private final Context mContext;

	public class ViewHolder {
		TextView t1;
		TextView t2;
		TextView preset;
	}

	public FMPresetsDialogAdapter(Context ctx, FMPresets list) {
		mPresets = list;
		mInflater = LayoutInflater.from(ctx);
		mContext = ctx;
	}

	@Override
	public int getCount() {
		// The row count is fixed at ten whatever the presets hold, so empty slots still get a row.
		return 10;
	}

	@Override
	public Object getItem(int pos) {
		return mPresets.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		ViewHolder holder;

		if (v == null) {
			v = mInflater.inflate(R.layout.fm_preset_dialog_item, parent, false);

			holder = new ViewHolder();
			holder.t1 = (TextView) v.findViewById(R.id.text1);
			holder.t2 = (TextView) v.findViewById(R.id.text2);
			holder.preset = (TextView) v.findViewById(R.id.text_preset_num);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		FMStation s = (FMStation) getItem(position);
		if ((s != null)) {
			// Slot labels are one-based: position 0 shows "1" and position 9 shows "10".
			holder.preset.setText(String.valueOf(position + 1));
			holder.t1.setText(FMUtils.formatFrequency(mContext, s.freq));
			// Text style is set on both branches because a recycled row can carry the other style
			// from the slot it showed before.
			holder.t1.setTextAppearance(mInflater.getContext(), R.style.textMinorBlackBold);
			holder.t2.setVisibility(View.GONE);
		} else {
			holder.preset.setText(String.valueOf(position + 1));
			holder.t1.setText(R.string.available);
			holder.t1.setTextAppearance(mInflater.getContext(), R.style.textMinorGrey);
			holder.t2.setVisibility(View.GONE);
		}

		return v;
	}

}
