/*
 * Renders entries for a spinner: the closed spinner shows only the entry's label with the icon
 * hidden, while each dropdown row shows the entry's image beside the label. Both views reuse the
 * inflater and layout id inherited from IconifiedListAdapter, and recycle convertView when the
 * framework passes one in.
 */
package com.motorola.cmp.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.motorola.cmp.R;

/**
 * Adapter to render entries in spinners/dropdown. Label text is the entry's label, picture is shown at left
 * in the dropdown only.
 */
public class IconifiedSpinnerListAdapter extends IconifiedListAdapter {

    /**
     * Kept so getDropDownView can apply a text appearance, which needs a Context.
     */
    private Context mCtx;
    
    public IconifiedSpinnerListAdapter(Context ctx) {
        super(ctx);
        mCtx = ctx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem entry = (ListItem) getItem(position);
        if (convertView == null) {
            convertView = mInflator.inflate(mLayoutId, parent, false);
        }

       // let the row wrap its content so it looks normal in the spinner
        ViewGroup.LayoutParams lp = convertView.getLayoutParams();
        // Wrap-content height is forced on every call, recycled rows included, so the closed
        // spinner sizes itself to the label rather than to the layout's own height.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        convertView.setLayoutParams(lp);
        
        ImageView view = (ImageView) convertView.findViewById(R.id.img_icon);
        // The icon is hidden only in the closed spinner; getDropDownView never changes its
        // visibility.
        view.setVisibility(View.GONE);
        
        TextView txt = (TextView) convertView.findViewById(R.id.text1);
        txt.setText(entry.label);
        
        return convertView;       
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        ListItem entry = (ListItem) getItem(position);
        if (convertView == null) {
            convertView = mInflator.inflate(mLayoutId, parent, false);
        }
        
        ImageView view = (ImageView) convertView.findViewById(R.id.img_icon);
        view.setPadding(10, 0, 0, 0);
            
        // Entries without an image get a drawable resource instead, so a recycled dropdown row
        // does not keep the previous entry's picture.
        if (entry.image != null) {
            view.setImageDrawable(entry.image);
        }
        else {
            view.setImageResource(R.drawable.empty);
        }
        
        TextView txt = (TextView) convertView.findViewById(R.id.text1);
        txt.setText(entry.label);
        
        txt.setTextAppearance(mCtx, android.R.style.TextAppearance_Widget_DropDownItem);
        
        return convertView;       
    }
}
