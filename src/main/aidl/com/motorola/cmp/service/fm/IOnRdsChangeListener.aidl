package com.motorola.cmp.service.fm;

/* RDS data forwarded from FMControllerService to the FM player. */
interface IOnRdsChangeListener {
    void onDisabled();
    void onEnabled();
    void onPiAvailable(int pi);
    void onPsAvailable(String ps);
    void onPtyAvailable(int pty);
    void onRtAvailable(String rt);
    void onRtPlusAvailable(String rtPlus);
}
