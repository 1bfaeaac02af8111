package com.motorola.cmp.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.MediaStore.Audio;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.motorola.cmp.R;
import com.motorola.cmp.common.MediaCursorFetcher;
import com.motorola.cmp.common.MediaStoreUtils;
import com.motorola.cmp.common.StringUtilsExtended;

/**
 * Manages the creation of a playlist.
 * 
 */
public class PlaylistCreationDialog
{
    /**
     * Sentinel id for "new playlist", placed at index 0 of both selection lists. The click
     * handlers test for any negative id, not only this value.
     */
    public static final int         C_NO_PLAYLIST_ID        = -1;

    private final Context                     mCtx;
    private final onPlaylistSelectedListener  mLis;


    public interface onPlaylistSelectedListener
    {   	
    	/**
    	 * Called with the playlist name chosen by the user.
    	 * @param playlistId The id of the playlist. Will be -1 if the
    	 * playlist does not exist yet.
    	 * @param currentPlaylistName The chosen playlist name.
    	 */
		void onNameSelected(int playlistId, String currentPlaylistName);   	
    }
    
    /**
     * Creates a playlist creation dialog with two options: cancel and create.
     * The listener is called when create is chosen with the provided parameter.
     * 
     * @param ctx the context to use for the dialog.
     * @param listener see {@code onPlaylistSelectedListener}.
     */
    @Deprecated
    public PlaylistCreationDialog(final Context ctx, final onPlaylistSelectedListener listener)
    {
        mCtx = ctx;
        mLis = listener;
    }

    /**
     * Displays a list of the user's playlists with a first item to create a new one.
     * Selecting a playlist notifies the listener; selecting {@link R.string#new_playlist}
     * shows {@link #showNewPlaylistNameDialog(int)}.
     */
    @Deprecated
    public void showPlaylistSelectionDialog()
    {
        final int[] ids;
        final String[] playlists;
        Cursor c = null;
        try
        {
            c = MediaCursorFetcher.getPlaylists(mCtx, null);
            // A null cursor yields a list holding only the new-playlist entry.
            final int size = (null != c) ? c.getCount() : 0;
            
            // One extra slot for the leading entry. For example, 3 playlists give arrays of length
            // 4 with playlists at 1 to 3.
            ids = new int[size + 1];
            playlists = new String[size + 1];

            // 0 for a new playlist, ie the only position without a valid database
            // identifier at 0 as well
            playlists[0] = mCtx.getString(R.string.new_playlist);
            ids[0] = C_NO_PLAYLIST_ID;

            if (size > 0)
            {
                int i = 1;
                // The i bound stops the loop from writing past the arrays if the cursor yields
                // more rows than getCount() reported.
                for (boolean exists = c.moveToFirst(); exists && i < playlists.length; exists = c
                        .moveToNext())
                {
                    playlists[i] = c.getString(c.getColumnIndexOrThrow(Audio.Playlists.NAME));
                    // Column 0 of the playlists cursor is taken as the playlist id.
                    ids[i] = c.getInt(0);
                    ++i;
                }
            }
            
            // The items are copied into the arrays above, so the dialog stays usable after the
            // cursor is closed in finally.
            new AlertDialog.Builder(mCtx)
                    .setTitle(R.string.add_to_playlist).setItems(playlists,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which)
                                {
                                    // create a playlist if the user chose the new playlist item
                                    // in the first position
                                    if (ids[which] < 0)
                                    {
                                        showNewPlaylistNameDialog(C_NO_PLAYLIST_ID);
                                    }
                                    else
                                    {
                                        mLis.onNameSelected(ids[which],
                                                playlists[which]);
                                    }
                                }
                            }                    
                    ).show();
        }
        finally
        {
            if (null != c)
            {
                c.close();
            }
        }
    }
    
    @Deprecated
    public void showNewPlaylistNameDialog()
    {
        showNewPlaylistNameDialog(C_NO_PLAYLIST_ID);
    }
    
    /**
     * Asks the user for a playlist name.
     * Also checks if the playlist already exists. If it does, a new playlist may use the existing
     * one after confirmation, while a rename is refused.
     * 
     * @param currentPlaylistId it is the playlist id to be edited, -1 if creating a new playlist
     */
    @Deprecated
    public void showNewPlaylistNameDialog(int currentPlaylistId)
    {
        
        // A new playlist is offered the default name; a rename is offered the current name.
        if(C_NO_PLAYLIST_ID == currentPlaylistId)
            // Suggest a default playlist name
            showNewPlaylistNameDialog(currentPlaylistId, MediaStoreUtils.getDefaultPlaylistName(mCtx));
        else
            showNewPlaylistNameDialog(currentPlaylistId, MediaStoreUtils.getPlaylistName(mCtx, currentPlaylistId));

    }
    
    public void showNewPlaylistNameDialog(int currentPlaylistId, String playlistName)
    {
        // inflate the XML, so we can add the action buttons
        View mainView   = LayoutInflater.from(mCtx).inflate(R.layout.playlist_create_dialog, null);
        
        final AlertDialog lDialog = new AlertDialog.Builder(mCtx)
                .setTitle((currentPlaylistId < 0) ? R.string.new_playlist : R.string.rename)
                .setView(mainView).create();
        
        // Suggest a default playlist name
        final EditText nameEdit = (EditText) mainView.findViewById(R.id.text1);
        // append() leaves the text cursor after the suggested name.
        nameEdit.append(playlistName);
        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The keyboard is forced visible once the field gains focus.
                if(hasFocus)
                    lDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                
            }
        });
        
        Button okButton = (Button) mainView.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The dialog closes only on true. In the use-existing case, the confirmation's yes
                // action dismisses it instead.
                if(validateName(lDialog, nameEdit.getText().toString(), currentPlaylistId))
                {
                    lDialog.dismiss();
                }
            }
        });

        Button cancelButton = (Button) mainView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                lDialog.dismiss();
            }
        });
   
        lDialog.show();
    }
    
    /**
     * Returns true for a new unused name (listener notified) or a rename to the playlist's own
     * name (listener not notified). Returns false for an empty name, an existing name offered for
     * a new playlist (confirmation shown), and an existing name for a rename (error shown).
     */
    protected boolean validateName(AlertDialog dialog, String playlistName, int currentPlaylistId)
    {
        boolean result = false;
        
        if (!StringUtilsExtended.hasChars(playlistName))
        {
            Toast.makeText(mCtx, R.string.playlist_name_empty,
                    Toast.LENGTH_SHORT /* lenght = short */).show();
        }
        else
        {
            // check if this one already exists
            final Integer playlistId = MediaStoreUtils.getPlaylistId(mCtx, playlistName);
            
            if (playlistId != null)
            {
                if(C_NO_PLAYLIST_ID == currentPlaylistId)
                {
                    Runnable yes = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Tell the listener to use the existing playlist
                            mLis.onNameSelected(playlistId, playlistName);
                            dialog.dismiss();
                        }
                    };

                    // Show warning
                    MessageDialog.showYesNo(new QuestionDialog(mCtx), String.format(mCtx.getResources()
                            .getString(R.string.playlist_already_exists_new), playlistName), yes, null);
                    
                }
                else if(currentPlaylistId == playlistId.intValue())
                    result = true;
                else
                {
                    // Show warning
                    ErrorDialog.showOk(new QuestionDialog(mCtx), String.format(mCtx.getResources()
                            .getString(R.string.playlist_already_exists_rename), playlistName), new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // do not do anything 
                        }
                    }, null);
                }
            }
            else
            {
                // Tell the listener the chosen name
                mLis.onNameSelected(currentPlaylistId, playlistName);
                result = true;
            }
        }
        
        return result;
    }
    
    /**
     * Builds the same list as showPlaylistSelectionDialog but returns it unshown. Picking the
     * first entry calls onNewPlaylistRequested instead of opening the name dialog.
     */
    public static AlertDialog createSelectionDialog (Context ctx, final onPlaylistSelectedListener2 listener)
    {
        final int[] ids;
        final String[] playlists;
        Cursor c = null;
        try
        {
            c = MediaCursorFetcher.getPlaylists(ctx, null);
            final int size = (null != c) ? c.getCount() : 0;
            
            ids = new int[size + 1];
            playlists = new String[size + 1];

            // 0 for a new playlist, ie the only position without a valid database
            // identifier at 0 as well
            playlists[0] = ctx.getString(R.string.new_playlist);
            ids[0] = C_NO_PLAYLIST_ID;

            if (size > 0)
            {
                int i = 1;
                for (boolean exists = c.moveToFirst(); exists && i < playlists.length; exists = c
                        .moveToNext())
                {
                    playlists[i] = c.getString(c.getColumnIndexOrThrow(Audio.Playlists.NAME));
                    ids[i] = c.getInt(0);
                    ++i;
                }
            }
        }
        finally
        {
            if (null != c)
            {
                c.close();
            }
        }
        
        // create() rather than show(); the caller decides when to display it.
        return new AlertDialog.Builder(ctx)
        .setTitle(R.string.add_to_playlist).setItems(playlists,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // create a playlist if the user chose the new playlist item
                        // in the first position
                        if (ids[which] < 0)
                        {
                            listener.onNewPlaylistRequested();
                        }
                        else
                        {
                            listener.onNameSelected(ids[which], playlists[which]);
                        }
                    }
                }                    
        ).create();
    }

    public interface onPlaylistSelectedListener2
    {
        void onNameSelected(int playlistId, String currentPlaylistName);

        void onNewPlaylistRequested();
    }
}
