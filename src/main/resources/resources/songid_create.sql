CREATE TABLE search_history (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    rec_path TEXT,
    timestamp INTEGER,
    data BLOB
);
