package com.motorola.cmp.service;

import com.motorola.cmp.service.IStatusChangedListener;
import com.pelvazo.common.media.MPDStatus;
import com.pelvazo.common.model.ShoutCastStation;
import com.pelvazo.common.model.Song;

interface IPelvaZoMPD {
    void startPlayingShoutCast(in ShoutCastStation station);
    boolean addCurrentStationFavorites();
    void startPlayingSongs(in Song[] songs, int position);
    void addStatusChangedListener(IStatusChangedListener listener);
    void removeStatusChangedListener(IStatusChangedListener listener);
    void seekMs(int ms);
    void invalidateNotifications();
    void videoPlayerTakingOver();
    void release();
    int getVolume();
    void setVolume(int vol);
    MPDStatus getMPDStatus();
    void seek(int milis);
    void skipBack();
    void skipForward();
    void startPlayingSongIds(in int[] songs, int position, int startedFrom, int idFrom);
    boolean startPlaying(int artist_id, int album_id, int playlist, boolean random, String filter, int position, int song_id, int startedFrom);
    void stop();
    void stopExit();
    void togglePause();
    int getCurrentPosition();
    int getBufferingPercentage();
    int getDuration();
    void deleteFromQueue(in int[] songs);
    boolean getRepeat();
    void setRepeat(boolean repeat);
    void shuffleAllSongs();
}
