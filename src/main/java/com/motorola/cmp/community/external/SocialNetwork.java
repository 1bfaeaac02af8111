package com.motorola.cmp.community.external;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.motorola.cmp.common.Log;
import com.motorola.cmp.common.StringUtilsExtended;
import com.motorola.cmp.common.User;
import com.motorola.cmp.preferences.SocialNetworkUtil;
import com.pelvazo.common.RemoteImageCache;
import com.pelvazo.common.concurrent.ExecutorServiceFactory;
import com.pelvazo.common.exception.CommunicationException;
import com.pelvazo.common.http.HttpPostWorker;
import com.pelvazo.common.http.HttpUtils;
import com.pelvazo.common.model.Song;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A social network which can be connected.
 */
public class SocialNetwork {
  private String mNetwork; // Network name
  private int mIcon; // Image icon for this network
  private int mTitle; // Title of this network
  private int mSummary; // Summary text about this network
  private int mUsernameLabel; // Label for the username on the configuration UI
  private String mFormattedName; // Formatted name of this network
  private long mId; // The network id stored on the server side
  private boolean mSupportsFollow = true; // does this network support follow
                                          // requests?
  private Class<?> mConfigClass; // Configuration activity for this service

  /**
   * Build a SocialNetwork from a network name. Network values are read from the
   * list of supported networks returned by
   * {@link SocialNetworkUtil#getAllNetworks()}. If network is not found, no
   * default configuration values are set.
   * 
   * @param network The network name
   */
  public SocialNetwork(String network) {
    mNetwork = network;
    SocialNetwork[] networks = SocialNetworkUtil.getAllNetworks();
    for (SocialNetwork sn : networks) {
      if (sn.getNetworkName().compareTo(mNetwork) != 0)
        continue;
      mIcon = sn.mIcon;
      mUsernameLabel = sn.mUsernameLabel;
      mConfigClass = sn.mConfigClass;
      mSupportsFollow = sn.mSupportsFollow;
      setTitle(sn.mTitle);
      setSummary(sn.mSummary);
      mFormattedName = sn.mFormattedName;
      mId = sn.mId;
      break;
    }
  }

  public SocialNetwork(String network, int icon, String formattedName,
      int usernameLabel, int titleResource, int summaryResource,
      Class<?> configClass, boolean supportsFollow, long id) {
    mNetwork = network;
    mIcon = icon;
    mUsernameLabel = usernameLabel;
    mConfigClass = configClass;
    mSupportsFollow = supportsFollow;
    setTitle(titleResource);
    setSummary(summaryResource);
    mFormattedName = formattedName;
    mId = id;
  }

  /**
   * Invoke the web service to update this item with a given status message for
   * a given song.
   * 
   * @param currentActivity The current activity, for retrieving
   *          saved social network credentials
   * @param song The song that the status update is being submitted for
   * @param status The status message to be posted online
   * @return RES_CODE_OK on success, otherwise, returns a value indicating an
   *         error condition (see RES_CODE_ERROR_*), or -1 if no result code
   *         could be obtained
   * @throws CommunicationException
   */
  public int setStatus(Context currentActivity, Song song, final String status) throws CommunicationException {
    if (song == null)
      return -1;

    int resultCode = -1;

    SharedPreferences mPrefs = currentActivity.getSharedPreferences("PelvaZoPrefsFile", 0);

    String token = null;
    String secret = null;
    String password = null;
    String user = null;
    
    if ("twitter".equals(mNetwork)) {
      token = mPrefs.getString(mNetwork + "_token", "");
      secret = mPrefs.getString(mNetwork + "_token_secret", "");
      
    } else {
      // Retrieve saved social network credentials
      password = mPrefs.getString(mNetwork + "_passwd", "");
      user = mPrefs.getString(mNetwork + "_user", "");
    }
    
    // Set up POST
    HttpPost httpPost = new HttpPost(STATUS_API);


    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    nvps.add(new BasicNameValuePair("network", mNetwork));
    nvps.add(new BasicNameValuePair("status", status));
    nvps.add(new BasicNameValuePair("device", "9100"));

    if (mNetwork.equals("facebook")) {
      user = mPrefs.getString(mNetwork + "_user", "");
      nvps.add(new BasicNameValuePair("nuid", user));
    } else if ("twitter".equals(mNetwork)) {
      nvps.add(new BasicNameValuePair("token", token));
      nvps.add(new BasicNameValuePair("token_secret", secret));

    } else {
      nvps.add(new BasicNameValuePair("nuser", user));
      nvps.add(new BasicNameValuePair("npass", password));
    }

    nvps.add(new BasicNameValuePair("artist", song.artist));
    nvps.add(new BasicNameValuePair("title", song.title));
    nvps.add(new BasicNameValuePair("album", song.album));
    nvps.add(new BasicNameValuePair("user", User.getInstance(currentActivity).getUsername()));

    // Execute
    Log.d("LyricSvc", "Submitting blip (" + mNetwork + ")");
    try {
      UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
      httpPost.setEntity(entity);

      // Debug, credentials are masked
      Log.d("LyricSvc", "Form data: ");
      for (NameValuePair nvp : nvps) {
        String name = nvp.getName();
        boolean secretField = "npass".equals(name) || "token".equals(name) || "token_secret".equals(name);
        Log.d("LyricSvc", name + "=" + (secretField ? "***" : nvp.getValue()));
      }

      HttpPostWorker worker = new HttpPostWorker(httpPost, null, HttpUtils.getThreadSafeClient());
      ExecutorService executorService = ExecutorServiceFactory.getService();
      HttpResponse resp = executorService.submit(worker).get();

      // Verify the response
      String statusRespStr = EntityUtils.toString(resp.getEntity());
      Log.d("LyricSvc", "Server response: " + statusRespStr);
      final String respPattern = "<response>([0-9])</response>";
      Pattern pat = Pattern.compile(respPattern);
      Matcher matcher = pat.matcher(statusRespStr);
      if (matcher.find()) {

        try {
          resultCode = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
          // this shouldn't happen as long as the pattern stays numerical
          resultCode = -1;
        }
      }

    } catch (Exception exc) {
      throw new CommunicationException("Error updating status", exc);
    }

    if ("facebook".equals(mNetwork) && resultCode == 1 || resultCode == 2)
      SocialNetworkUtil.setNetworkValues(currentActivity, mNetwork, null, null);
    else if ("twitter".equals(mNetwork) && resultCode == 1 || resultCode == 2)
      SocialNetworkUtil.setNetworkValuesExtraSmooth(currentActivity, mNetwork, null, null);

    return resultCode;
  }

  /**
   * Follow the service's account using this social network.
   * 
   * @param currentActivity The current activity, for retrieving
   *          saved social network credentials.
   * @return RES_CODE_OK on success, otherwise, returns a value indicating an
   *         error condition found (see RES_CODE_ERROR_*), or -1 if following is
   *         not supported or no result code could be obtained
   * @throws CommunicationException
   */
  public int followPelvaZo(Context currentActivity) throws CommunicationException {
    int resultCode = -1;

    if (!mSupportsFollow)
      return resultCode;

    SharedPreferences mPrefs = currentActivity.getSharedPreferences("PelvaZoPrefsFile", 0);
    // Retrieve saved social network credentials
    String password = mPrefs.getString(mNetwork + "_passwd", "");
    String user = mPrefs.getString(mNetwork + "_user", "");

    // Prepare URL
    String url = SocialNetwork.FOLLOW_API;
    url = StringUtilsExtended.appendQueryString(url, "network", mNetwork);

    // Build
    if (mNetwork.equals("facebook"))
      url = StringUtilsExtended.appendQueryString(url, "nuid", user);
    else {
      url = StringUtilsExtended.appendQueryString(url, "nuser", user);
      url = StringUtilsExtended.appendQueryString(url, "npass", password);
    }

    // Execute
    Log.d("LyricSvc", "Adding follower (" + mNetwork + ")");
    try {
      URL new_url = new URL(url);
      URLConnection conn = new_url.openConnection();
      // close the connection if the server lags for 10 seconds
      conn.setReadTimeout(10000);
      InputStream is = conn.getInputStream();

      // Verify the response
      String followRespStr = StringUtilsExtended.slurp(is);
      final String respPattern = "<response>([0-9])</response>";
      Pattern pat = Pattern.compile(respPattern);
      Matcher matcher = pat.matcher(followRespStr);
      if (matcher.find()) {
        try {
          resultCode = Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
          // this shouldn't happen as long as the pattern stays numerical
          resultCode = -1;
        }
      }
    } catch (MalformedURLException exc) {
      throw new CommunicationException();
    } catch (IOException exc) {
      throw new CommunicationException();
    }
    return resultCode;

  }

  /**
   * Helper to get the icon for the Service.
   * 
   * @param ctx The calling application context
   * @param listener Used to notify the owner of the icon bitmap (may be
   *          remote)
   */
  public void getIconBitmap(Context ctx, final RemoteImageCache.ProviderLogoListener listener) {
    final Context appContext = ctx.getApplicationContext();
    final int iconId = mIcon;

    if (BlurCredentials.isBlurEnabled(ctx)) {

      long provider_id = BlurCredentials.getProviderId(ctx, mNetwork);
      final Handler handler = new Handler();
      new Thread() {
        @Override
        public void run() {
          super.run();
          final Bitmap b = BlurCredentials.getProviderLogo(appContext, provider_id);
          if (listener != null)
            handler.post(new Runnable() {
              @Override
              public void run() {
                if (b != null)
                  listener.onLogoProvided(b);
                if (b == null && "twitter".equals(mNetwork)) {
                  fetchRemoteLogo(appContext, iconId, listener);
                }
              }
            });

        }
      }.start();

    } else if ("twitter".equals(mNetwork)) {

      fetchRemoteLogo(appContext, iconId, listener);
    }
  }

  private void fetchRemoteLogo(final Context appContext, final int iconId,
      final RemoteImageCache.ProviderLogoListener listener) {
    RemoteImageCache remoteImage = new RemoteImageCache(TWITTER_LOGO, TWITTER_LOGO_CACHE_VALID,
        new RemoteImageCache.ProviderLogoListener() {
          @Override
          public void onLogoProvided(Bitmap bitmapLogo) {
            if (iconId == -1)
              listener.onLogoProvided(bitmapLogo);
          }
        });
    // use the cached version if there already is one
    Bitmap bitmapLogo = remoteImage.getCachedFile();
    if (bitmapLogo == null && iconId != -1)
      bitmapLogo = BitmapFactory.decodeResource(appContext.getResources(), iconId);

    if (listener != null) {
      listener.onLogoProvided(bitmapLogo);
    } 
    remoteImage.prepare();
  }

  public void setUsernameLabel(int usernameLabel) {
    mUsernameLabel = usernameLabel;
  }

  public int getUsernameLabel() {
    return mUsernameLabel;
  }

  public void setNetworkName(String network) {
    this.mNetwork = network;
  }

  public String getNetworkName() {
    return mNetwork;
  }

  public void setTitle(int title) {
    this.mTitle = title;
  }

  public int getTitle() {
    return mTitle;
  }

  public void setSummary(int summary) {
    this.mSummary = summary;
  }

  public int getSummary() {
    return mSummary;
  }

  public Class<?> getConfigClass() {
    return mConfigClass;
  }

  public Intent getConfigurationIntent(Context context) {
    if (mConfigClass != null)
      return new Intent(context, mConfigClass);
    else
      return null;
  }

  public CharSequence getFormattedName() {
    return mFormattedName;
  }

  public boolean supportsFollow() {
    return mSupportsFollow;
  }

  private static final String STATUS_API = "https://lyrics.lyricsvc.example/lyricsvc/services/sendUpdateXML";

  private static final String FOLLOW_API = "https://lyrics.lyricsvc.example/lyricsvc/services/addFollowerXML?";

  private static final String TWITTER_LOGO = "http://www.lyricsvc.example/images/icons/logo_twitter.png";
  private static final long TWITTER_LOGO_CACHE_VALID = 86400000L; // refresh logo daily

  public static final int RES_CODE_OK = 0;
  public static final int RES_CODE_ERROR_CREDENTIALS = 1;
  public static final int RES_CODE_ERROR_NOT_AUTH = 2;
  public static final int RES_CODE_ERROR_COMM = 3;
  public static final int RES_CODE_ERROR_ALREADY_FOLLOWING = 4;

  public long getId() {
    return mId;
  }

  public void setId(long id) {
    mId = id;
  }

  public static void prepareRemoteLogos() {
    // only the twitter logo is fetched remotely
    RemoteImageCache twitterLogo = new RemoteImageCache(TWITTER_LOGO, TWITTER_LOGO_CACHE_VALID, null);
    twitterLogo.prepare();
  }
}
