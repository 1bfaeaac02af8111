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
 * Array adapter for list containing only non empty presets
 */
public class FMPresetsDialogListAdapter extends BaseAdapter {
	public class ViewHolder {
		TextView t1;
		TextView t2;
		TextView preset;
	}

	private FMPresets mPresets;
	private LayoutInflater mInflater;
	private final Context mContext;
	/**
	 * mPresetsNum maps a list row to a preset slot. Only the first mPresetsCount entries are used.
	 */
	private int mPresetsCount = 10;
	private int[] mPresetsNum = new int[10];

	/**
	 * Contructor takes only non empty presets
	 * 
	 * @param ctx
	 * @param list
	 * @param nonEmptyCount
	 */
	public FMPresetsDialogListAdapter(Context ctx, FMPresets list, int nonEmptyCount) {
		mPresets = list;
		mInflater = LayoutInflater.from(ctx);
		mPresetsCount = nonEmptyCount;
		mContext = ctx;

		// access array of presets and store id's of non empty presets
		for (int i = 0, j = 0; i < 10; i++) {
			if (mPresets.get(i) != null) {
				mPresetsNum[j++] = i;
			}
		}
	}

	@Override
	public int getCount() {
		return mPresetsCount;
	}

	@Override
	public Object getItem(int pos) {
		// Takes a slot index, not a row index. getView translates the row through mPresetsNum
		// first.
		return mPresets.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Returns id of preset that corresponds to row position in list
	 * 
	 * @param rowIndex
	 * @return preset id
	 */
	public int getPresetId(int rowIndex) {
		return mPresetsNum[rowIndex];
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

		FMStation s = (FMStation) getItem(mPresetsNum[(position)]);
		if ((s != null)) {
			holder.preset.setText(String.valueOf(mPresetsNum[position] + 1));
			holder.t1.setText(FMUtils.formatFrequency(mContext, s.freq));
			holder.t1.setTextAppearance(mInflater.getContext(), R.style.textMinorBlackBold);
			holder.t2.setVisibility(View.GONE);
		}
		return v;
	}
}
