CREATE TABLE download_history (
    job_id INTEGER PRIMARY KEY,
    timestamp INTEGER,
    state INTEGER,
    data BLOB
);
