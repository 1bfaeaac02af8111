/*
 * Lists personal radio results from a HomeServerResults object, showing each entry's display name
 * in a single-line row. setResults can replace the result set, and a null set counts as empty in
 * both getCount and getItem. The adapter also answers FastScrollView's queries: it reports no
 * alphabet jumping and turns the fast scroller on only above 25 entries.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.motorola.cmp.R;
import com.motorola.cmp.radio.personal.HomeServerResults;
import com.motorola.cmp.radio.personal.ResultEntry;
import com.motorola.cmp.views.FastScrollView;

public class PersonalRadioAdapter extends BaseAdapter implements FastScrollView.FastScrollableAdapter {

    protected LayoutInflater mInflator;

    private HomeServerResults mResults;

    public PersonalRadioAdapter(Context ctx, HomeServerResults res) {
        mInflator = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setResults(res);
    }

    /**
     * This only swaps the reference and notifies no observers, so a caller that needs the list
     * redrawn must trigger that itself.
     */
    public void setResults(HomeServerResults res) {
        mResults = res;
    }

    @Override
    public int getCount() {
        return mResults == null ? 0 : mResults.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mResults == null ? null : mResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever the results are replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ResultEntry res = (ResultEntry) getItem(position);
        // A holder is created once for each inflated row; recycled rows reuse the one stored in
        // their tag.
        if (convertView == null) {
            convertView = mInflator.inflate(R.layout.list_item, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(holder);
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // getItem returns null only when there are no results, and then getCount is 0, so this
        // line is not reached with a null entry.
        holder.text.setText(res.displayName);
        return convertView;
    }
    
    public class ViewHolder {
        public TextView text;
    }

    @Override
    public int getAlphaIndex(char letter) {
        return 0;
    }

    @Override
    public char getFirstLetter(int pos) {
        ResultEntry res = (ResultEntry) getItem(pos);
        // A missing entry or a null or empty name falls back to 'A', so the scroller still gets a
        // letter.
        if (res == null || res.displayName == null || res.displayName.length() <= 0) {
            return 'A';
        }
        return res.displayName.charAt(0);
    }

    @Override
    public int getTopOffset() {
        return 0;
    }

    @Override
    public boolean supportsAlphaJumping() {
        return false;
    }

    @Override
    public boolean useFastScroller() {
        // The count must be strictly more than 25: 25 entries give false and 26 give true.
        return getCount() > 25;
    }

}
