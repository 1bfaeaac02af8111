/*
 * Shows a dialog where the user types a playlist name, using OK and Cancel buttons from an
 * inflated layout. OK passes a non-empty name to the OnCreatePlaylist callback and closes the
 * dialog; an empty name shows a toast and keeps the dialog open. prepare fills the field with a
 * default name.
 */
package com.motorola.cmp.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.motorola.cmp.R;
import com.motorola.cmp.common.MediaStoreUtils;
import com.motorola.cmp.common.StringUtilsExtended;
import com.pelvazo.common.MemoryLeaksManager;

public class CreatePlaylistDialog extends AlertDialog
{
    /**
     * May be null; the OK handler then only dismisses.
     */
    private OnCreatePlaylist  mOnCreatePlayList;   

    private final EditText    mNameEdit;
    
    public interface OnCreatePlaylist
    {
    	/**
    	 * To be called from the onClick() method of the ok button.
    	 * @param playListName The name entered by the user
    	 */
        void createPlaylist(String playListName);
    }
    
    public CreatePlaylistDialog(final Context context, final OnCreatePlaylist onCreatePlaylist)
    {
    	
        super(context);
        MemoryLeaksManager.getInstance().monitorObject(this);
        
        mOnCreatePlayList = onCreatePlaylist;
        
        // inflate the XML, so we can add the action buttons
        View mainView   = LayoutInflater.from(context).inflate(R.layout.playlist_create_dialog, null);

        setTitle(context.getResources().getString(R.string.new_playlist));
        setView(mainView);

        // Final and set once here, so both the OK handler and prepare read the same field.
        mNameEdit = (EditText) mainView.findViewById(R.id.text1);
        
        Button okButton = (Button) mainView.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Validation happens in this handler rather than through AlertDialog buttons, so
            	// the dialog closes only when the name passes.
            	if(!StringUtilsExtended.hasChars(mNameEdit.getText().toString()))
            	{
                    Toast.makeText(context, R.string.playlist_name_empty,
                            Toast.LENGTH_SHORT /* lenght = short */).show();
            	}
            	else
            	{
	            	// The callback runs before dismiss, with the text read again from the field.
	            	if(mOnCreatePlayList != null)
	            		mOnCreatePlayList.createPlaylist(mNameEdit.getText().toString());
	                dismiss();
            	}
            }
        });

        Button cancelButton = (Button) mainView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }
    
    public void prepare(final Context context)
    {
        // Replaces whatever is in the field, so calling it before each show resets the suggestion.
        mNameEdit.setText(MediaStoreUtils.getDefaultPlaylistName(context));
    }
    
}
