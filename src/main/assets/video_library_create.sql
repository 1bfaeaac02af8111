CREATE TABLE video_library (
    video_id INTEGER PRIMARY KEY AUTOINCREMENT,
    title TEXT,
    data BLOB
);
