/*
 * Holds fixed text labels as public string constants, with no methods or state. The prefixes group
 * the labels by screen or feature. Each value is the exact text that any code passing the constant
 * will send, so editing a value changes that label everywhere the constant is used.
 */
package com.motorola.cmp.common;

public class FlurryEvents {

    /**
     * Main-screen labels. Some of these lower-case values differ only in case from EVENT_ ones
     * further down, for example "radio tab" against "Radio Tab". Java string equality is
     * case-sensitive, so these are distinct labels.
     */
    public static final String MAIN_OPEN_ALBUMS_ACTIVITY = "albums activity opened";
    public static final String MAIN_OPEN_ARTISTS_ACTIVITY = "artists activity opened";
    public static final String MAIN_SONGSLIST_ACTIVITY = "songslist activity opened";
    public static final String MAIN_VIEW_PLAYLISTS = "view playlists";
    public static final String MAIN_MUSIC_PLAYER_START = "music player start";
    public static final String MAIN_SHOUTCAST_PLAYER_START = "shoutcast player start";
    public static final String MAIN_RADIO_TAB = "radio tab";
    public static final String MAIN_VIDEO_TAB = "video tab";
    public static final String MAIN_COMMUNITY_TAB = "community tab";
    public static final String MAIN_SHUFFLE_SONGS = "shuffle all songs";

    /**
     * Player labels for playback, syncing, playlist, video and blip actions, going by their text.
     */
    public static final String PLAYER_BLIP_ACTIVITY = "launch blip activity";
    public static final String PLAYER_LAUNCH_YOUTUBE = "launch youtube";
    public static final String PLAYER_LOCAL_SONG = "play song local";
    public static final String PLAYER_STREAM_SONG = "play song streaming";
    public static final String PLAYER_SONG_SYNC = "song sync";
    public static final String PLAYER_SONG_RESYNC = "song resync";
    public static final String PLAYER_PLAY_NEXT_SONG = "play next song";
    public static final String PLAYER_PLAY_PREV_SONG = "play previous song";
    public static final String PLAYER_CREATE_PLAYLIST = "playlist created";
    public static final String PLAYER_VIDEO_LIBRARY_PLAY = "library video played";
    public static final String PLAYER_VIDEO_LIBRARY_ADD = "video added to library";
    public static final String PLAYER_BLIP_SENT = "blip sent";
    public static final String PLAYER_PLAYLIST_PLAY = "playlist played";
    public static final String PLAYER_ADD_SONG_PLAYLIST = "add song playlist";
    public static final String PLAYER_LONG_PRESS_ITEM = "long press item";
    
    /**
     * PLAYER_SHUFFLE_SONGS holds "shuffle songs", a different text from MAIN_SHUFFLE_SONGS
     * ("shuffle all songs"), so the two constants never yield the same label.
     */
    public static final String PLAYER_SHUFFLE_SONGS = "shuffle songs";

    /**
     * Preference labels; the pelvazo ones cover signin, failed signin and account setup.
     */
    public static final String PREFS_OPEN_PREFERENCES = "preferences opened";
    public static final String PREFS_LYRIC_LANGUAGE = "select lyric language";
    public static final String PREFS_PELVAZO_SIGNIN = "pelvazo signin";
    public static final String PREFS_PELVAZO_SIGNIN_FAIL = "pelvazo fail signin";
    public static final String PREFS_PELVAZO_ACCONT_SETUP = "pelvazo account setup";
    public static final String PREFS_LYRICS_DIABLED = "lyrics disabled";

    // CAR
    public static final String CAR_DOCK_MUSIC_PLAYER_START = "car dock music player start";
    /**
     * Car-dock labels come in start and stop pairs for each player kind; the music start label is
     * the line just above.
     */
    public static final String CAR_DOCK_MUSIC_PLAYER_STOP = "car dock music player stop";
    public static final String CAR_DOCK_SHOUTCAST_PLAYER_START = "car dock shoutcast player start";
    public static final String CAR_DOCK_SHOUTCAST_PLAYER_STOP = "car dock shoutcast player stop";

    /**
     * Song identification labels covering launch, success, failure and choosing a previous result.
     */
    public static final String CMP_SONGID_FAILURE = "songid failure";
    public static final String CMP_SONGID_LAUNCHED = "songid launched";
    public static final String CMP_SONGID_SUCCESS = "songid success";
    public static final String CMP_SONGID_PREVIOUS_SELECTED = "previous songid selected";

    /**
     * Blip outcome labels, with one success text and one failure text per network; the Twitter
     * pair follows below.
     */
    public static final String CMP_FB_BLIP_SUCCESS = "fb blip success";
    public static final String CMP_FB_BLIP_FAIL = "fb blip fail";

    public static final String CMP_TWITTER_BLIP_SUCCESS = "twitter blip success";
    public static final String CMP_TWITTER_BLIP_FAIL = "twitter blip fail";

    /**
     * GoTV labels for opening, searching and playing.
     */
    public static final String CMP_OPEN_GOTV = "open gotv";
    public static final String CMP_SEARCH_GOTV = "search gotv";
    public static final String CMP_PLAY_GOTV = "play gotv";

    /**
     * Single labels for opening song details from the lyric view, deleting a file and hitting a
     * data limit.
     */
    public static final String CMP_LYRIC_VIEW_SONG_DETAILS = "lyric view open song details";

    public static final String CMP_FILE_DELETE = "file deleted";

    public static final String CMP_DATA_LIMITED = "data limited";

    /**
     * Title-case labels. Several overlap in meaning with lower-case ones above, such as "View
     * Playlists" and MAIN_VIEW_PLAYLISTS, yet they compare unequal because of letter case.
     */
    public static final String EVENT_CLICKED_BLIP = "Clicked Blip Button";
    public static final String EVENT_SEND_BLIP = "Sent Blip";
    public static final String EVENT_COMMUNITY = "Community Tab";
    public static final String EVENT_RADIO_TAB = "Radio Tab";
    public static final String EVENT_VIDEOS = "Video Tab";
    public static final String EVENT_AD_CLICK = "Clicked Ad";
    public static final String EVENT_SYNCED_SONG = "Synced Song";
    public static final String EVENT_SYNCED_VIDEO = "Synced Video";
    public static final String EVENT_LYRIC_LANG = "Lyric Language Dialog";
    public static final String EVENT_COVER_MGR = "Album Art Manager";
    public static final String EVENT_PROFILE_PAGE_ALBUM = "Viewed Album Profile Page";
    public static final String EVENT_PROFILE_PAGE_ARTIST = "Viewed Artist Profile Page";
    public static final String EVENT_PROFILE_PAGE_SONG = "Viewed Song Profile Page";
    public static final String EVENT_PROFILE_PAGE_USER = "Viewed User Profile Page";
    public static final String EVENT_PLAYLISTS = "View Playlists";
    public static final String EVENT_SC_MENU = "Shoutcast Menu";
    public static final String EVENT_SC_PLAY = "Played Shoutcast Station";
    public static final String EVENT_YOUTUBE_VIDEO = "Played Youtube Video";
    public static final String EVENT_LAST_FM_RADIO = "Played last.fm radio";

    /**
     * Community labels for maps, hot playlists, the top-50 lists and lyric search.
     */
    public static final String COMMUNITY_MUSIC_MAPS = "music map";
    public static final String COMMUNITY_HOT_PLAYLISTS = "hot playlists";
    public static final String COMMUNITY_TOP_50_ALL = "top 50 all";
    public static final String COMMUNITY_TOP_50_BY_COUNTRY = "top 50 by country";
    public static final String COMMNITY_TOP_50_ARTISTS = "top 50 artists";
    public static final String COMMUNITY_TOP_50_SONGS = "top 50 songs";
    public static final String COMMUNITY_LYRIC_SEARCH = "lyric search";
}
