INSERT INTO mime_types (mime_type, name, group_key, group_name, group_priority) VALUES
  ('application/vnd.e57', 'E57 point cloud', 'models', 'Models', 80);
