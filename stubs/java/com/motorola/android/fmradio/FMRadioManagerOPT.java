/* Stands in for the command table of the phone's FM radio service (com.motorola.android.fmradio),
 * which no registry serves: the command codes the service reports through
 * IFMRadioServiceCallback, their names and how long a client waits for each (ms), and the bands. */
package com.motorola.android.fmradio;

public class FMRadioManagerOPT {
    public static final int CMD_TUNE = 0;
    public static final int CMD_SEEK = 1;
    public static final int RDS_PS = 4;
    public static final int RDS_RT = 5;
    public static final int RDS_PI = 6;
    public static final int RDS_PTY = 7;
    public static final int RDS_RTPLUS = 8;
    public static final int CMD_POWER_ON = 9;
    public static final int CMD_GET_FREQ = 12;
    public static final int CMD_IS_MUTE = 13;
    public static final int CMD_GET_VOLUME = 14;
    public static final int CMD_GET_AUDIO_MODE = 15;
    public static final int CMD_SET_MUTE = 18;
    public static final int CMD_SET_BAND = 19;
    public static final int CMD_RDS_ON = 20;
    public static final int CMD_RDS_OFF = 21;
    public static final int CMD_SET_VOLUME = 22;

    /* Bands: US 87.9-107.9 MHz in 200 kHz steps, Europe 87.5-108 MHz in 100 kHz steps, Japan
     * 76-90 MHz in 100 kHz steps, Europe 87.5-108 MHz in 50 kHz steps. Indexed by band code. */
    public static final int BAND_US = 0;
    public static final int BAND_EU = 1;
    public static final int BAND_JAPAN = 2;
    public static final int BAND_EU_50K = 3;
    public static final int[] BAND_MIN_FREQ = {87900, 87500, 76000, 87500};
    public static final int[] BAND_MAX_FREQ = {107900, 108000, 90000, 108000};
    public static final int[] BAND_STEP = {200, 100, 100, 50};

    /* Codes 24-33 are the values the client reads synchronously and reports to itself. */
    public static String[] COMMAND_TABLE = {
        "TUNE", "SEEK", "SCAN", "ABORT", "RDS_PS", "RDS_RT", "RDS_PI", "RDS_PTY", "RDS_RTPLUS",
        "POWER_ON", "POWER_OFF", "RESET", "GET_FREQ", "IS_MUTE", "GET_VOLUME", "GET_AUDIO_MODE",
        "SET_AUDIO_MODE", "SET_AUDIO_ROUTE", "SET_MUTE", "SET_BAND", "RDS_ON", "RDS_OFF",
        "SET_VOLUME", "GET_RSSI", "GET_BAND", "GET_MAX_FREQ", "GET_MIN_FREQ", "GET_RDS_PI",
        "GET_RDS_PS", "GET_RDS_PTY", "GET_RDS_RT", "GET_RDS_RTPLUS", "GET_STEP_UNIT", "IS_RDS_ON"
    };

    /* Power-on includes binding the service; a seek may run through the whole band. */
    public static int[] COMMAND_TIMEOUT = {
        3000, 10000, 20000, 2000, 2000, 2000, 2000, 2000, 2000,
        10000, 5000, 5000, 2000, 2000, 2000, 2000,
        2000, 2000, 2000, 3000, 2000, 2000,
        2000, 2000, 2000, 2000, 2000, 2000,
        2000, 2000, 2000, 2000, 2000, 2000
    };
}
