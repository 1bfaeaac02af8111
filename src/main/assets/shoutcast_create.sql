CREATE TABLE shoutcast_stations (
    station_id INTEGER PRIMARY KEY AUTOINCREMENT,
    sc_id INTEGER,
    name TEXT,
    mime_type TEXT,
    bitrate TEXT,
    genre TEXT,
    tune_url TEXT UNIQUE,
    favorite INTEGER DEFAULT 0,
    last_listen_date TEXT
);
