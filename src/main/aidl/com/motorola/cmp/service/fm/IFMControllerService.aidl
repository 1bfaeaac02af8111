package com.motorola.cmp.service.fm;

import com.motorola.cmp.service.fm.IOnErrorListener;
import com.motorola.cmp.service.fm.IOnRdsChangeListener;

/* The FM player's interface to FMControllerService. Frequencies are in kHz. */
interface IFMControllerService {
    void setOnErrorListener(IOnErrorListener listener);
    void setPoweredOn(boolean on);
    int getCurrentFreq();
    int getBand();
    int getMaxFrequence();
    int getMinFrequence();
    void setRdsEnable(boolean on);
    /* direction: 0 up, 1 down; returns the new frequency or -1 */
    int seek(int direction);
    int getRdsPI();
    String getRdsPS();
    int getRdsPTY();
    String getRdsRT();
    String getRdsRTPLUS();
    int getStepUnit();
    int getVolume();
    boolean isMute();
    boolean isPoweredOn();
    boolean isRdsEnable();
    void setMute(boolean mute);
    void setOnRdsChangeListener(IOnRdsChangeListener listener);
    void setVolume(int volume);
    /* slot is 1-based */
    void tuneToSlot(int slot);
    void tune(int freq);
    boolean isStereo();
    /* 1 presets, 2 tuning */
    void setUiMode(int mode);
    int[] getUiEventHistory();
}
