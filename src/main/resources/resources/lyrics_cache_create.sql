CREATE TABLE lyrics (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    hash TEXT,
    version INTEGER,
    group_id INTEGER,
    data BLOB,
    last_used INTEGER
);
go;
CREATE INDEX lyrics_hash ON lyrics (hash);
