-- One small table that tells the databases apart: it holds the database's own name.
CREATE TABLE IF NOT EXISTS t_example (name VARCHAR(64) PRIMARY KEY);
MERGE INTO t_example KEY (name) VALUES (DATABASE());
