CREATE TABLE tasks (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  name VARCHAR(32) NOT NULL,
  partition_key VARCHAR(128),
  project_id VARCHAR(128),
  description VARCHAR(1024),
  state VARCHAR(16),
  message VARCHAR(4096),
  init_date TIMESTAMP,
  end_date TIMESTAMP,
  target_total INTEGER,
  target_done INTEGER
);
CREATE INDEX tasks_project_idx ON tasks (partition_key, project_id, name);

CREATE TABLE storage_tasks_elements (
  task_id VARCHAR(64) NOT NULL,
  project_id VARCHAR(128) NOT NULL,
  bucket_hash VARCHAR(256) NOT NULL,
  bucket_element_hash VARCHAR(256) NOT NULL,
  state VARCHAR(16),
  message VARCHAR(4096),
  name VARCHAR(1024),
  bucket_element_name VARCHAR(1024),
  bucket_folder VARCHAR(1024),
  mime_type VARCHAR(256),
  size BIGINT,
  checksum VARCHAR(128),
  bucket_element_checksum VARCHAR(128),
  bucket_element_size BIGINT,
  group_key VARCHAR(128),
  group_priority INTEGER,
  init_date TIMESTAMP,
  end_date TIMESTAMP,
  PRIMARY KEY (task_id, project_id, bucket_hash, bucket_element_hash),
  FOREIGN KEY (task_id) REFERENCES tasks (id) ON DELETE CASCADE
);
