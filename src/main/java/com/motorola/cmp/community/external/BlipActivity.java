/*
 * Lets the user share the song passed in the launching intent with a love, hate or typed custom
 * message, sent by SMS, by email or through an enabled social network. onCreate reads the song and
 * wires the buttons, the text field and the destination spinner. onStart rebuilds the spinner from
 * the enabled networks plus fixed SMS and email rows. The chosen row id is kept in mBlipViaKey,
 * and the Say It button builds the message and dispatches on that id. A Twitter send without
 * stored credentials first runs the auth activity, and onActivityResult replays the send kept in
 * mPendingBlip.
 */
package com.motorola.cmp.community.external;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.cmp.R;
import com.motorola.cmp.adapters.IconifiedListAdapter;
import com.motorola.cmp.adapters.IconifiedSpinnerListAdapter;
import com.motorola.cmp.common.FlurryAgent;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.dialog.DataModeWarningDialog;
import com.motorola.cmp.common.dialog.ErrorDialog;
import com.motorola.cmp.common.dialog.MessageDialog;
import com.motorola.cmp.preferences.MainPreferencesActivity;
import com.motorola.cmp.preferences.SocialNetworkUtil;
import com.motorola.cmp.preferences.TwitterAuthActivity;
import com.motorola.cmp.service.SocialStatusUpdater;
import com.pelvazo.common.Log;
import com.pelvazo.common.MemoryLeaksManager;
import com.pelvazo.common.RemoteImageCache;
import com.pelvazo.common.model.Song;

import java.util.Locale;

/**
 * A song dialog activity, normally started through showBlipDialog, which puts the song under the
 * same "song" key that onCreate reads; onCreate finishes at once when that extra is missing.
 */
public class BlipActivity extends Activity {

    /**
     * Extra key read in onCreate; showBlipDialog writes the matching literal rather than this
     * constant.
     */
    public static final String KEY_SONG = "song";

    private static final int REQUEST_FACEBOOK_AUTH = 1;
    /**
     * Passed to startActivityForResult in setupTwitter and matched in onActivityResult to resume
     * the pending send.
     */
    private static final int REQUEST_TWITTER_AUTH = 2;

    /**
     * Values for mType and setMessageType: LOVE and HATE send the canned text from getLoveMessage,
     * while CUSTOM sends the text field's contents through getCustomMessage.
     */
    private static final int LOVE = 0;
    private static final int HATE = 1;
    private static final int CUSTOM = 2;

    /**
     * Starts as HATE so the setMessageType(LOVE) call at the end of onCreate passes its "which !=
     * mType" check. That call then shows the love icon and dims the hate icon. If this started as
     * LOVE, that first call would do nothing and the hate icon would stay undimmed.
     */
    private int mType = HATE;

    private ImageButton mBtnLoveIt;
    private ImageButton mBtnHateIt;
    private TextView mTxtLoveIt;
    private TextView mTxtHateIt;
    private EditText mTxtCustomMessage;
    private Spinner mSpnNetworkList;
    /**
     * Row id of the selected spinner entry: 5000 opens network settings, 5001 is SMS, 5002 is
     * email, and any other value is matched against SocialNetwork.getId(). It stays -1 until a row
     * is selected; pressing Say It then matches no network unless one has that id, so nothing is
     * sent.
     */
    private long mBlipViaKey = -1;

    private Song mSong;

    /**
     * Set to true by LOVE and false by HATE; CUSTOM leaves it unchanged. It starts false, but the
     * setMessageType(LOVE) call in onCreate makes it true before any click.
     */
    private boolean mLoveIt = false; // love_it means love!

    /**
     * The send to replay once Twitter auth returns; onActivityResult clears it whether or not the
     * replay ran.
     */
    private Runnable mPendingBlip;

    /**
     * False until the text field first gains focus, so that first focus, which can come without a
     * tap, does not switch to CUSTOM. Each later focus gain does switch.
     */
    private boolean honorFocusRequest = false;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MemoryLeaksManager.getInstance().monitorObject(this);

        setContentView(R.layout.blip_dialog);

        Intent intent = getIntent();
        // A null result, from a missing extra, finishes the activity on the next lines before any
        // view is wired.
        mSong = (Song) intent.getParcelableExtra(KEY_SONG);
        if (mSong == null) {
            // in case they start intent without proper args
            finish();
            return;
        }

        // set artist and title to a non-null default, if they are empty, otherwise when we
        // ignore the null artist or title we end up with the track name starting with a space
        if (TextUtils.isEmpty(mSong.artist)) mSong.artist = "";
        if (TextUtils.isEmpty(mSong.title)) mSong.title = "";

        // Both parts empty gives the generic send_blip title; otherwise the title is "title -
        // artist", so a song titled "Song A" with no artist shows "Song A - ".
        if (TextUtils.isEmpty(mSong.title) && TextUtils.isEmpty(mSong.artist)) {
            setTitle(getString(R.string.send_blip));
        }
        else {
            setTitle(mSong.title + " - " + mSong.artist);
        }

        mBtnLoveIt = (ImageButton) findViewById(R.id.button_love_it);
        mBtnHateIt = (ImageButton) findViewById(R.id.button_hate_it);
        mTxtLoveIt = (TextView) findViewById(R.id.txt_love_it);
        mTxtHateIt = (TextView) findViewById(R.id.txt_hate_it);
        mTxtCustomMessage = (EditText) findViewById(R.id.edit_custom);
        mTxtCustomMessage.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Returning false below lets the field still handle Enter itself after the
                // keyboard is hidden.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // hide keyboard!
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mTxtCustomMessage.getWindowToken(), 0);
                }
                return false;
            }
        });
        mTxtCustomMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap switches to CUSTOM even when the field already has focus, so no focus
                // change fires.
                setMessageType(CUSTOM);
            }
        });
        mTxtCustomMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (honorFocusRequest) {
                        setMessageType(CUSTOM);
                    }
                    // ensure the onFocusChange logic doesn't execute every time focus is passed, only when it is actually taken and then returned after losing focus to another widget
                    honorFocusRequest = true;
                }
            }
        });

        mSpnNetworkList = (Spinner) findViewById(R.id.spinner_blip_via);
        mSpnNetworkList.setPromptId(R.string.send_blip_via);
        mSpnNetworkList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long id) {

                // The id is stored before the 5000 check, so after choosing the settings row
                // mBlipViaKey is 5000, which no send branch matches.
                mBlipViaKey = id;

                // "manage networks" entry
                if (id == 5000L) {
                    // if BLUR installed say so and skip showing the preferences!
                    if (BlurCredentials.isBlurEnabled(BlipActivity.this)) {
                        // display blur accounts screen
                        Intent i = BlurCredentials.getAccountsIntent(BlipActivity.this);
                        BlipActivity.this.startActivity(i);
                    }
                    else {
                        // When the accounts check is off, opens the app's preferences with the
                        // load_social_prefs flag set; onStart rebuilds the spinner on return, so
                        // newly enabled networks show up.
                        Intent i = new Intent(BlipActivity.this, MainPreferencesActivity.class);
                        i.putExtra("load_social_prefs", true);
                        BlipActivity.this.startActivity(i);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });

        mBtnLoveIt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setMessageType(LOVE);
            }
        });

        mBtnHateIt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                setMessageType(HATE);
            }
        });

        // Say It: a CUSTOM type with empty text shows the error; otherwise the message is built
        // for the current type and sent to the selected destination.
        Button btnDone = (Button) findViewById(R.id.button_say_it);
        btnDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // enforce blip message
                if (mType == CUSTOM && mTxtCustomMessage.getText().length() <= 0) {
                    showNoCustomMessageError();
                } else {
                    String message = null;

                    // The text field is used only while CUSTOM is selected, so this choice
                    // follows the selected message type.
                    if (mType == CUSTOM) {
                        message = getCustomMessage(mTxtCustomMessage.getText().toString());
                    } else {
                        message = getLoveMessage(mLoveIt);
                    }

                    // An empty built message goes to the same error dialog as an empty custom
                    // text, and nothing is sent.
                    if (StringUtilsExtended.hasChars(message)) {


                        // Dispatch on the selected row: SMS is sent at once, while email and
                        // network sends run as a callback given to
                        // DataModeWarningDialog.showWarningIfNeeded.
                        if (mBlipViaKey == 5001L) {

                            sendSMS(message);

                        } else if (mBlipViaKey == 5002L) {

                            final String s = message;

                            DataModeWarningDialog.showWarningIfNeeded(BlipActivity.this, new Runnable() {

                                @Override
                                public void run() {
                                    sendEmail(s);
                                }
                            });

                        } else {

                            // Enabled networks are read again at click time. A network disabled
                            // since onStart finds no match and nothing is sent; null entries are
                            // skipped, and break stops at the first matching id.
                            SocialNetwork[] networks = SocialNetworkUtil.getEnabledNetworks(BlipActivity.this);
                            if (networks != null && networks.length > 0) {

                                for (SocialNetwork s : networks) {

                                    if (s == null)
                                        continue;

                                    if (s.getId() == mBlipViaKey) {

                                        final SocialNetwork target = s;
                                        final String s1 = message;

                                        DataModeWarningDialog.showWarningIfNeeded(BlipActivity.this, new Runnable() {

                                            @Override
                                            public void run() {
                                                submitBlip(s1, target);
                                            }
                                        });

                                        break;
                                    }
                                }
                            }
                        }

                    } else {
                        showNoCustomMessageError();
                        return;
                    }
                }
            }
        });

        // setup default selection properly
        setMessageType(LOVE);
    }

    /**
     * Dims a type button by starting the blip_hide animation on its icon and dropping its label
     * alpha to 100 of 255.
     */
    private void hideButtonIcon(ImageView img, TextView tv) {

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.blip_hide);
        img.startAnimation(anim);

        tv.setTextColor(tv.getTextColors().withAlpha(100));

    }

    /**
     * Undoes hideButtonIcon: clearing the animation restores the icon, invalidate forces a redraw,
     * and the label goes back to full alpha 255.
     */
    private void showButtonIcon(ImageView img, TextView tv) {

        img.clearAnimation();
        img.invalidate();

        tv.setTextColor(tv.getTextColors().withAlpha(255));
    }

    /**
     * Does nothing when the type is unchanged. Otherwise it shows the new type's button and dims
     * the previous one only if that was LOVE or HATE. For example, LOVE to CUSTOM dims love;
     * CUSTOM to HATE then clears the dim on hate, which was set at startup, and love stays dimmed.
     */
    private void setMessageType(int which) {

        if (which != mType) {

            Log.d("PelvaZo", "Set message type: " + mType + " -> " + which);

            if (which == LOVE) {

                showButtonIcon(mBtnLoveIt, mTxtLoveIt);
                showButtonIcon(mBtnLoveIt, mTxtLoveIt);
                showButtonIcon(mBtnLoveIt, mTxtLoveIt);

                if (mType == HATE) {
                    hideButtonIcon(mBtnHateIt, mTxtHateIt);
                }

                // hide keyboard!
                InputMethodManager ime = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Uses the text field's window token, so the keyboard is hidden even when the
                // field does not have focus.
                ime.hideSoftInputFromWindow(mTxtCustomMessage.getWindowToken(), 0);
                mLoveIt = true;

            } else if (which == HATE) {

                showButtonIcon(mBtnHateIt, mTxtHateIt);

                if (mType == LOVE) {
                    hideButtonIcon(mBtnLoveIt, mTxtLoveIt);
                }

                // hide keyboard!
                InputMethodManager ime = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                ime.hideSoftInputFromWindow(mTxtCustomMessage.getWindowToken(), 0);
                mLoveIt = false;

            } else if (which == CUSTOM) {

                // Choosing CUSTOM does not hide the keyboard. Switching to LOVE or HATE hides it,
                // and the text field keeps its text.
                mTxtCustomMessage.setEnabled(true);

                // Only the previously active button is dimmed; the other one is already dimmed
                // from an earlier switch or from startup.
                if (mType == LOVE) {
                    hideButtonIcon(mBtnLoveIt, mTxtLoveIt);
                }
                if (mType == HATE) {
                    hideButtonIcon(mBtnHateIt, mTxtHateIt);
                }

            }

            // store new type!
            mType = which;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The session opened here with the API key string is closed in onStop, so each start is
        // paired with one stop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));

        FlurryAgent.onEvent("launch blip activity");

        // A new adapter is built on every start, so the list reflects the current enabled networks
        // after returning from settings.
        final IconifiedSpinnerListAdapter adapter = new IconifiedSpinnerListAdapter(this);
        adapter.setLayoutId(R.layout.menu_list_item2);

        // show what networks are enabled [twitter, facebook, etc]
        SocialNetwork[] nets = SocialNetworkUtil.getEnabledNetworks(this);
        if (nets != null) {
            Log.d("CMP", "have [" + nets.length + "] networks to blip to");

            for (final SocialNetwork s : nets) {
                Log.d("CMP", "adding [" + s.getNetworkName() + "] network to blip list");

                // add the item to the adapter
                s.getIconBitmap(this, new RemoteImageCache.ProviderLogoListener() {

                    @Override
                    public void onLogoProvided(Bitmap b) {

                        // The icon callback may come after the activity began finishing; it adds
                        // nothing in that case.
                        if (!isFinishing()) {

                            BitmapDrawable drawable = null;
                            if (b != null) {
                                drawable = new BitmapDrawable(b);
                            }

                            // A null bitmap gives a row with no icon. Network rows are added from
                            // this callback, so their place relative to the SMS and email rows
                            // depends on when it runs.
                            adapter.addItem(new IconifiedListAdapter.ListItem(drawable, s.getFormattedName().toString(),true, s.getId()));
                        }
                    }
                });
            }
        } else {
            Log.d("CMP", "null network list passed!");
        }

        // offer SMS
        adapter.addItem(new IconifiedListAdapter.ListItem(this, R.drawable.icon_sms, R.string.sms, 5001L));

        // offer EMAIL
        adapter.addItem(new IconifiedListAdapter.ListItem(this, R.drawable.icon_email, R.string.email, 5002L));

        // load into UI!
        Log.d("CMP", "have [" + adapter.getCount() + "] blip destinations");
        mSpnNetworkList.setAdapter(adapter);
    }


    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Formats blip_love_msg with title then artist, or artist then title when the default language
     * is Korean, then appends a space and the loving_it or hating_it text. For example, a
     * non-Korean locale with title "T" and artist "A" gives format(blip_love_msg, "T", "A") + " "
     * + loving_it.
     */
    private String getLoveMessage(boolean love_it) {

        /*
         * Korean uses the artist before the song unlike English
         */
        String loveTastString = "";

        // Only the language code is compared, so a Korean-language locale with any country takes
        // the artist-first order.
        boolean isKorea =  Locale.KOREA.getLanguage().equals( Locale.getDefault().getLanguage());

        if ( isKorea ) {
            loveTastString = String.format( getString( R.string.blip_love_msg ), mSong.artist, mSong.title);
        }
        else {

            loveTastString = String.format( getString( R.string.blip_love_msg ), mSong.title, mSong.artist);
        }

        StringBuilder message = new StringBuilder( loveTastString );
        message.append(" ");
        message.append(getString(love_it ? R.string.loving_it : R.string.hating_it));

        return message.toString();
    }

    /**
     * Builds the same locale-ordered prefix from blip_custom_msg_prefix, then appends the user's
     * text in quotes: a text of great gives prefix + ` - "great"`.
     */
    private String getCustomMessage(String msg) {

        String loveTastString = "";

        boolean isKorea =  Locale.KOREA.getLanguage().equals( Locale.getDefault().getLanguage());

        if ( isKorea ) {
            loveTastString = String.format( getString( R.string.blip_custom_msg_prefix ), mSong.artist, mSong.title);
        }
        else {

            loveTastString = String.format( getString( R.string.blip_custom_msg_prefix ), mSong.title, mSong.artist);
        }

        StringBuilder message = new StringBuilder( loveTastString);

        message.append(" - \"");
        message.append(msg);
        message.append("\"");

        return message.toString();
    }

    /**
     * A null network sends nothing. Twitter without stored credentials asks yes or no first, and
     * yes starts auth with this send pending. Any other case hands the song, message and network
     * name to the SocialStatusUpdater service and closes the dialog.
     */
    private void submitBlip(final String message, final SocialNetwork network) {

        if (network != null) {

            if ("twitter".equals(network.getNetworkName()) && !isTwitterSetup()) {

                // setup twitter first, then come back and send out blip! :)
                MessageDialog.showYesNo(new ErrorDialog(this), getString(R.string.twitter_auth_required), new Runnable() {

                    @Override
                    public void run()  {
                        setupTwitter(message, network);
                    }
                }, null);

            } else {

                // delegate blip submit to service
                Intent i = new Intent(BlipActivity.this, SocialStatusUpdater.class);
                // The cast selects the Parcelable overload of putExtra.
                i.putExtra("key_song", (Parcelable)mSong);
                i.putExtra("key_status", message);
                i.putExtra("key_network_name", network.getNetworkName());
                BlipActivity.this.startService(i);

                // close blip dialog
                finish();
            }
        }
    }

    /**
     * The smsto: URI carries no number, so the messaging app asks for the recipient, and the text
     * goes in the sms_body extra. The dialog closes only when an app was started; otherwise a
     * toast shows and the user can pick another destination.
     */
    private void sendSMS(String pMessage) {

        Uri smsToUri = Uri.parse("smsto:");
        Intent i = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
        i.putExtra("sms_body", pMessage);

        try {
            startActivity(i);
            finish();
        } catch (final android.content.ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                    R.string.no_email_or_text_message_applications_found,
                    Toast.LENGTH_SHORT).show();
        }

    }

    private void sendEmail(String message) {

        String body = new String(message);

        // Each song field has spaces turned into hyphens, and an empty field becomes "-". For
        // example, artist "The Band", no album and title "My Song" give "The-Band/-/My-Song" after
        // the see_videos_and_lyrics text.
        String artist = "-";
        if (StringUtilsExtended.hasChars(mSong.artist)) {
            artist = mSong.artist.replace(" ", "-");
        }

        String album = "-";
        if (StringUtilsExtended.hasChars(mSong.album)) {
            album = mSong.album.replace(" ", "-");
        }

        String title = "-";
        if (StringUtilsExtended.hasChars(mSong.title)) {
            title = mSong.title.replace(" ", "-");
        }

        body = body + getString(R.string.see_videos_and_lyrics) + artist + "/" + album + "/" + title;

        final Intent i = new Intent(android.content.Intent.ACTION_SEND);
        // onCreate turned an empty artist into "", so the subject is then formatted with an empty
        // name.
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(getString(R.string.im_listening_to), mSong.artist));
        i.putExtra(android.content.Intent.EXTRA_TEXT, body);
        // The message/rfc822 type limits the chooser to apps that handle email.
        i.setType("message/rfc822");
        try {
            startActivity(i);
            finish();
        } catch (final android.content.ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(),
                    R.string.no_email_or_text_message_applications_found,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void showNoCustomMessageError() {
        // Shared by the empty custom text check and the empty built message check in the Say It
        // handler.
        MessageDialog.showOk(new ErrorDialog(this), getString(R.string.blip_error_message));
    }

    /**
     * Static entry point that starts this activity for song s from any Context.
     */
    public static void showBlipDialog(final Context context, final Song s) {

        Intent i = new Intent(context, BlipActivity.class);
        i.putExtra("song", (Parcelable) s);
        context.startActivity(i);
    }

    /**
     * Twitter counts as set up only when both the token and the secret in the private
     * PelvaZoPrefsFile preferences have characters.
     */
    private boolean isTwitterSetup() {

        final SharedPreferences userPreferences = this.getSharedPreferences("PelvaZoPrefsFile", 0);

        final String token = userPreferences.getString("twitter_token", null);
        final String secret = userPreferences.getString("twitter_token_secret", null);

        return (StringUtilsExtended.hasChars(token) && StringUtilsExtended.hasChars(secret));
    }

    /**
     * The pending send is stored before the auth activity starts, so onActivityResult can replay
     * it on return.
     */
    private void setupTwitter(final String message, final SocialNetwork network) {

        mPendingBlip = new Runnable() {

            @Override
            public void run() {
                submitBlip(message, network);
            }
        };

        Intent i = new Intent(this, TwitterAuthActivity.class);
        startActivityForResult(i, REQUEST_TWITTER_AUTH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Success is judged from the stored credentials, not from resultCode. The replayed
        // submitBlip then finds Twitter set up and goes straight to the service. Clearing
        // afterwards keeps a later auth result from resending.
        if (requestCode == REQUEST_TWITTER_AUTH) {

            if (isTwitterSetup()) {
                if (mPendingBlip != null) {
                    mPendingBlip.run();
                }
            }

            mPendingBlip = null;
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Ends the session opened in onStart.
        FlurryAgent.onEndSession(this);
    }

    /**
     * Back with any text in the field shows a discard prompt, where OK finishes and Cancel keeps
     * the dialog open; with an empty field, and for other keys, the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Any text in the field, even while LOVE or HATE is selected, asks for confirmation
            // before leaving.
            if (mTxtCustomMessage.getText().length() > 0) {
                AlertDialog ad = new AlertDialog.Builder(this)
                .setTitle(R.string.discard)
                .setMessage(R.string.discard_blip_msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // plan to discard, so exit
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();

                // key handled, the dialog decides whether to exit
                result = true;
            } else {
                // no custom text, so must have been using a selection that
                // won't be lost so simply exit, let user perform BACK
                // as they requested.
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
