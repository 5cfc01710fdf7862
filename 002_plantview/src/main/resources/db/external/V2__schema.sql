CREATE TABLE settings (
  partition_key VARCHAR(64) NOT NULL,
  scalypso_use_modeler BOOLEAN DEFAULT FALSE NOT NULL,
  storage VARCHAR(16),
  storage_number_of_threads INT DEFAULT 2 NOT NULL,
  minimal_ui INT DEFAULT 0 NOT NULL,
  multiple_windows BOOLEAN DEFAULT FALSE NOT NULL,
  multiple_windows_name BOOLEAN DEFAULT FALSE NOT NULL,
  CONSTRAINT pk_settings PRIMARY KEY (partition_key)
);

CREATE TABLE identities (
  account_id VARCHAR(64) NOT NULL,
  username VARCHAR(255) NOT NULL,
  `password` VARCHAR(255),
  company_id VARCHAR(64),
  company_name VARCHAR(255),
  company_secret VARCHAR(255),
  profile_id VARCHAR(64),
  auditing_active BOOLEAN,
  last_auth_timestamp DATETIME(3),
  account_expired BOOLEAN DEFAULT FALSE NOT NULL,
  credentials_expired BOOLEAN DEFAULT FALSE NOT NULL,
  company_expired BOOLEAN DEFAULT FALSE NOT NULL,
  expired_lock BOOLEAN DEFAULT FALSE NOT NULL,
  scan_module BOOLEAN DEFAULT FALSE NOT NULL,
  company_logo_raw LONGBLOB,
  company_logo_mime_type VARCHAR(255),
  mask_message LONGTEXT,
  CONSTRAINT pk_identities PRIMARY KEY (account_id)
);

CREATE TABLE identities_authorities (
  account_id VARCHAR(64) NOT NULL,
  authority VARCHAR(100) NOT NULL,
  CONSTRAINT pk_identities_authorities PRIMARY KEY (account_id, authority)
);

CREATE TABLE projects (
  partition_key VARCHAR(64) NOT NULL,
  id VARCHAR(64) NOT NULL,
  `name` VARCHAR(255),
  description LONGTEXT,
  description_auto_open BOOLEAN DEFAULT FALSE NOT NULL,
  folder VARCHAR(255),
  folder_path VARCHAR(1024),
  owner_id VARCHAR(64),
  creator_id VARCHAR(64),
  create_date DATETIME(3),
  checkin_date DATETIME(3),
  checkin_account_id VARCHAR(64),
  checkin_message LONGTEXT,
  origin_id VARCHAR(64),
  location_lat DOUBLE,
  location_lng DOUBLE,
  location_alt DOUBLE,
  backup_auto BOOLEAN DEFAULT FALSE NOT NULL,
  backup_auto_keep_data BOOLEAN DEFAULT FALSE NOT NULL,
  scan_link BOOLEAN DEFAULT FALSE NOT NULL,
  exclusion_id VARCHAR(64),
  storage_active BOOLEAN DEFAULT FALSE NOT NULL,
  storage_loaded BOOLEAN DEFAULT FALSE NOT NULL,
  obsolete BOOLEAN DEFAULT FALSE NOT NULL,
  CONSTRAINT pk_projects PRIMARY KEY (partition_key, id)
);

CREATE TABLE projects_paths (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  `path` VARCHAR(1024),
  folder VARCHAR(255),
  `enabled` BOOLEAN DEFAULT TRUE NOT NULL,
  creation_date DATETIME(3),
  CONSTRAINT pk_projects_paths PRIMARY KEY (partition_key, project_id)
);

CREATE TABLE projects_imports (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  file_name VARCHAR(1024),
  import_date DATETIME(3),
  CONSTRAINT pk_projects_imports PRIMARY KEY (partition_key, project_id)
);

CREATE TABLE projects_filters (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  preset_id VARCHAR(64),
  `filter` LONGTEXT,
  CONSTRAINT pk_projects_filters PRIMARY KEY (partition_key, project_id)
);

CREATE TABLE projects_presets (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  id VARCHAR(64) NOT NULL,
  `type` VARCHAR(32),
  `name` VARCHAR(255),
  preset LONGTEXT,
  CONSTRAINT pk_projects_presets PRIMARY KEY (partition_key, project_id, id)
);

CREATE TABLE projects_vt_settings (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  hotspot_distance INT,
  hotspot_tolerance INT,
  CONSTRAINT pk_projects_vt_settings PRIMARY KEY (partition_key, project_id)
);

CREATE TABLE projects_companies (
  partition_key VARCHAR(64) NOT NULL,
  id VARCHAR(64) NOT NULL,
  `name` VARCHAR(255),
  secret VARCHAR(255),
  `enabled` BOOLEAN DEFAULT TRUE NOT NULL,
  expired_lock BOOLEAN DEFAULT FALSE NOT NULL,
  profile_id VARCHAR(64),
  share_out BOOLEAN DEFAULT FALSE NOT NULL,
  user_agent BOOLEAN DEFAULT FALSE NOT NULL,
  obsolete BOOLEAN DEFAULT FALSE NOT NULL,
  CONSTRAINT pk_projects_companies PRIMARY KEY (partition_key, id)
);

CREATE TABLE bot_companies (
  partition_key VARCHAR(64) NOT NULL,
  id VARCHAR(64) NOT NULL,
  `name` VARCHAR(255),
  secret VARCHAR(255),
  `enabled` BOOLEAN DEFAULT TRUE NOT NULL,
  expired_lock BOOLEAN DEFAULT FALSE NOT NULL,
  profile_id VARCHAR(64),
  share_out BOOLEAN DEFAULT FALSE NOT NULL,
  user_agent BOOLEAN DEFAULT FALSE NOT NULL,
  expiration DATETIME(3),
  user_agent_id VARCHAR(64),
  disk_space BIGINT DEFAULT 0 NOT NULL,
  CONSTRAINT pk_bot_companies PRIMARY KEY (partition_key, id)
);

CREATE TABLE projects_accounts (
  partition_key VARCHAR(64) NOT NULL,
  id VARCHAR(64) NOT NULL,
  username VARCHAR(255),
  company_id VARCHAR(64),
  obsolete BOOLEAN DEFAULT FALSE NOT NULL,
  CONSTRAINT pk_projects_accounts PRIMARY KEY (partition_key, id)
);

CREATE TABLE projects_shares (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  owner_id VARCHAR(64) NOT NULL,
  share_account_id VARCHAR(64),
  share_date DATETIME(3),
  `active` BOOLEAN DEFAULT TRUE NOT NULL,
  change_owner BOOLEAN DEFAULT FALSE NOT NULL,
  download_available BOOLEAN DEFAULT FALSE NOT NULL,
  obsolete BOOLEAN DEFAULT FALSE NOT NULL,
  CONSTRAINT pk_projects_shares PRIMARY KEY (partition_key, project_id, owner_id)
);

CREATE TABLE projects_writers (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  account_id VARCHAR(64) NOT NULL,
  edit_complete BOOLEAN DEFAULT FALSE NOT NULL,
  can_analyze BOOLEAN DEFAULT FALSE NOT NULL,
  analyze_complete BOOLEAN DEFAULT FALSE NOT NULL,
  can_export BOOLEAN DEFAULT FALSE NOT NULL,
  can_import BOOLEAN DEFAULT FALSE NOT NULL,
  advanced_merge BOOLEAN DEFAULT FALSE NOT NULL,
  publish_active BOOLEAN DEFAULT FALSE NOT NULL,
  publish_save_mode VARCHAR(16),
  obsolete BOOLEAN DEFAULT FALSE NOT NULL,
  CONSTRAINT pk_projects_writers PRIMARY KEY (partition_key, project_id, account_id)
);

CREATE TABLE buckets (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  hash VARCHAR(64) NOT NULL,
  folder VARCHAR(1024),
  `type` VARCHAR(16),
  CONSTRAINT pk_buckets PRIMARY KEY (partition_key, project_id, hash)
);

CREATE TABLE buckets_elements (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  bucket_hash VARCHAR(64) NOT NULL,
  hash VARCHAR(64) NOT NULL,
  `name` VARCHAR(1024),
  ext VARCHAR(32),
  mime_type VARCHAR(100),
  `size` BIGINT,
  checksum VARCHAR(255),
  thumbnail VARCHAR(255),
  thumbnail_checksum VARCHAR(255),
  tiles VARCHAR(255),
  tiles_checksum VARCHAR(255),
  dimension_width INT,
  dimension_height INT,
  exif LONGTEXT,
  cubic LONGTEXT,
  truview LONGTEXT,
  custom LONGTEXT,
  pages INT,
  `merge` BOOLEAN,
  target VARCHAR(1024),
  target_bucket_hash VARCHAR(64),
  target_hash VARCHAR(64),
  parent_uuid VARCHAR(64),
  element_key VARCHAR(255),
  element_value LONGTEXT,
  message LONGTEXT,
  CONSTRAINT pk_buckets_elements PRIMARY KEY (partition_key, project_id, bucket_hash, hash)
);

CREATE TABLE buckets_elements_tags (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  bucket_hash VARCHAR(64) NOT NULL,
  bucket_element_hash VARCHAR(64) NOT NULL,
  tag_id VARCHAR(64) NOT NULL,
  CONSTRAINT pk_buckets_elements_tags PRIMARY KEY (partition_key, project_id, bucket_hash, bucket_element_hash, tag_id)
);

CREATE TABLE buckets_elements_exclusions (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  bucket_hash VARCHAR(64) NOT NULL,
  bucket_element_hash VARCHAR(64) NOT NULL,
  exclusion_id VARCHAR(64) NOT NULL,
  CONSTRAINT pk_buckets_elements_exclusions PRIMARY KEY (partition_key, project_id, bucket_hash, bucket_element_hash, exclusion_id)
);

CREATE TABLE projects_tags (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  tag_id VARCHAR(64) NOT NULL,
  `name` VARCHAR(255),
  CONSTRAINT pk_projects_tags PRIMARY KEY (partition_key, project_id, tag_id)
);

CREATE TABLE projects_elements (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  uuid VARCHAR(64) NOT NULL,
  parent_uuid VARCHAR(64),
  `name` VARCHAR(1024),
  `type` VARCHAR(16),
  bucket_hash VARCHAR(64),
  bucket_element_hash VARCHAR(64),
  location_lat DOUBLE,
  location_lng DOUBLE,
  coords_x DOUBLE,
  coords_y DOUBLE,
  coords_z DOUBLE,
  axis_degree INT,
  axis_point1_x DOUBLE,
  axis_point1_y DOUBLE,
  axis_point1_lat DOUBLE,
  axis_point1_lng DOUBLE,
  axis_point2_x DOUBLE,
  axis_point2_y DOUBLE,
  axis_point2_lat DOUBLE,
  axis_point2_lng DOUBLE,
  marker_arrow BOOLEAN,
  marker_degree INT,
  marker_degree_orig INT,
  north_offset_degree DOUBLE,
  north_offset_degree_orig DOUBLE,
  `merge` BOOLEAN,
  CONSTRAINT pk_projects_elements PRIMARY KEY (partition_key, project_id, uuid)
);

CREATE TABLE projects_elements_3d_shown (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  pov_element_uuid VARCHAR(64) NOT NULL,
  ref_element_uuid VARCHAR(64) NOT NULL,
  CONSTRAINT pk_projects_elements_3d_shown PRIMARY KEY (partition_key, project_id, pov_element_uuid, ref_element_uuid)
);

CREATE TABLE projects_elements_3d_position (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  pov_element_uuid VARCHAR(64) NOT NULL,
  ref_element_uuid VARCHAR(64) NOT NULL,
  position_yaw DOUBLE,
  position_pitch DOUBLE,
  CONSTRAINT pk_projects_elements_3d_position PRIMARY KEY (partition_key, project_id, pov_element_uuid, ref_element_uuid)
);

CREATE TABLE projects_elements_3d_linked_position (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  pov_element_uuid VARCHAR(64) NOT NULL,
  ref_element_uuid VARCHAR(64) NOT NULL,
  position_yaw DOUBLE,
  position_pitch DOUBLE,
  CONSTRAINT pk_projects_elements_3d_linked_position PRIMARY KEY (partition_key, project_id, pov_element_uuid, ref_element_uuid)
);

CREATE TABLE projects_hotspots (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  hotspot_id VARCHAR(64) NOT NULL,
  title VARCHAR(255),
  notes LONGTEXT,
  creation_date DATETIME(3),
  creation_type VARCHAR(16),
  update_date DATETIME(3),
  update_type VARCHAR(16),
  CONSTRAINT pk_projects_hotspots PRIMARY KEY (partition_key, project_id, hotspot_id)
);

CREATE TABLE projects_hotspots_coords (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  hotspot_id VARCHAR(64) NOT NULL,
  coords_id VARCHAR(64) NOT NULL,
  x DOUBLE,
  y DOUBLE,
  z DOUBLE,
  CONSTRAINT pk_projects_hotspots_coords PRIMARY KEY (partition_key, project_id, hotspot_id, coords_id)
);

CREATE TABLE projects_hotspots_tags (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  hotspot_id VARCHAR(64) NOT NULL,
  tag_id VARCHAR(64) NOT NULL,
  CONSTRAINT pk_projects_hotspots_tags PRIMARY KEY (partition_key, project_id, hotspot_id, tag_id)
);

CREATE TABLE projects_hotspots_links (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  hotspot_id VARCHAR(64) NOT NULL,
  bucket_hash VARCHAR(64) NOT NULL,
  bucket_element_hash VARCHAR(64) NOT NULL,
  CONSTRAINT pk_projects_hotspots_links PRIMARY KEY (partition_key, project_id, hotspot_id, bucket_hash, bucket_element_hash)
);

CREATE TABLE projects_hotspots_exclusions (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  hotspot_id VARCHAR(64) NOT NULL,
  exclusion_id VARCHAR(64) NOT NULL,
  CONSTRAINT pk_projects_hotspots_exclusions PRIMARY KEY (partition_key, project_id, hotspot_id, exclusion_id)
);

CREATE TABLE projects_elements_hotspots (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  element_uuid VARCHAR(64) NOT NULL,
  element_hotspot_id VARCHAR(64) NOT NULL,
  hotspot_id VARCHAR(64),
  position_yaw DOUBLE,
  position_pitch DOUBLE,
  coords_x DOUBLE,
  coords_y DOUBLE,
  coords_z DOUBLE,
  notes LONGTEXT,
  creation_date DATETIME(3),
  creation_type VARCHAR(16),
  update_date DATETIME(3),
  update_type VARCHAR(16),
  CONSTRAINT pk_projects_elements_hotspots PRIMARY KEY (partition_key, project_id, element_uuid, element_hotspot_id)
);

CREATE TABLE mime_types (
  mime_type VARCHAR(100) NOT NULL,
  `name` VARCHAR(255),
  group_key VARCHAR(64),
  group_name VARCHAR(255),
  group_priority INT DEFAULT 0 NOT NULL,
  CONSTRAINT pk_mime_types PRIMARY KEY (mime_type)
);

CREATE TABLE storage_elements (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  bucket_hash VARCHAR(64) NOT NULL,
  bucket_element_hash VARCHAR(64) NOT NULL,
  `name` VARCHAR(1024),
  `size` BIGINT,
  checksum VARCHAR(255),
  bucket_element_checksum VARCHAR(255),
  bucket_element_mime_type VARCHAR(100),
  uploaded BOOLEAN DEFAULT FALSE NOT NULL,
  upload_date DATETIME(3),
  download_date DATETIME(3),
  downloaded BOOLEAN DEFAULT FALSE NOT NULL,
  disk_usage BIGINT,
  CONSTRAINT pk_storage_elements PRIMARY KEY (partition_key, project_id, bucket_hash, bucket_element_hash)
);

CREATE TABLE tasks_download_all_projects (
  task_id VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  project_name VARCHAR(255),
  project_folder VARCHAR(1024),
  only_assign BOOLEAN DEFAULT FALSE NOT NULL,
  state VARCHAR(16),
  init_date DATETIME(3),
  end_date DATETIME(3),
  message LONGTEXT,
  CONSTRAINT pk_tasks_download_all_projects PRIMARY KEY (task_id, project_id)
);

CREATE TABLE tasks_analyzer_elements (
  task_id VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  bucket_hash VARCHAR(64) NOT NULL,
  bucket_element_hash VARCHAR(64) NOT NULL,
  partition_key VARCHAR(64),
  state VARCHAR(16),
  message LONGTEXT,
  bucket_element_name VARCHAR(1024),
  bucket_element_folder VARCHAR(1024),
  bucket_element_mime_type VARCHAR(100),
  bucket_element_size BIGINT,
  bucket_element_checksum VARCHAR(255),
  init_date DATETIME(3),
  end_date DATETIME(3),
  action VARCHAR(16),
  group_key VARCHAR(64),
  group_priority INT,
  thumbnail BOOLEAN,
  tiles BOOLEAN,
  CONSTRAINT pk_tasks_analyzer_elements PRIMARY KEY (task_id, project_id, bucket_hash, bucket_element_hash)
);

CREATE TABLE tasks_cleaner_elements (
  task_id VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  bucket_hash VARCHAR(64) NOT NULL,
  bucket_element_hash VARCHAR(64) NOT NULL,
  partition_key VARCHAR(64),
  state VARCHAR(16),
  message LONGTEXT,
  bucket_element_name VARCHAR(1024),
  bucket_element_folder VARCHAR(1024),
  bucket_element_mime_type VARCHAR(100),
  bucket_element_size BIGINT,
  bucket_element_checksum VARCHAR(255),
  init_date DATETIME(3),
  end_date DATETIME(3),
  not_in_tree BOOLEAN DEFAULT FALSE NOT NULL,
  CONSTRAINT pk_tasks_cleaner_elements PRIMARY KEY (task_id, project_id, bucket_hash, bucket_element_hash)
);

CREATE TABLE tasks_e57pvz_elements (
  task_id VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  bucket_hash VARCHAR(64) NOT NULL,
  bucket_element_hash VARCHAR(64) NOT NULL,
  scan_index INT DEFAULT 0 NOT NULL,
  partition_key VARCHAR(64),
  state VARCHAR(16),
  message LONGTEXT,
  bucket_element_name VARCHAR(1024),
  bucket_element_folder VARCHAR(1024),
  bucket_element_mime_type VARCHAR(100),
  bucket_element_size BIGINT,
  bucket_element_checksum VARCHAR(255),
  init_date DATETIME(3),
  end_date DATETIME(3),
  CONSTRAINT pk_tasks_e57pvz_elements PRIMARY KEY (task_id, project_id, bucket_hash, bucket_element_hash, scan_index)
);

CREATE TABLE tasks_recapconverter_elements (
  task_id VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  bucket_hash VARCHAR(64) NOT NULL,
  bucket_element_hash VARCHAR(64) NOT NULL,
  scene_id VARCHAR(64) DEFAULT '' NOT NULL,
  partition_key VARCHAR(64),
  state VARCHAR(16),
  message LONGTEXT,
  bucket_element_name VARCHAR(1024),
  bucket_element_folder VARCHAR(1024),
  bucket_element_mime_type VARCHAR(100),
  bucket_element_size BIGINT,
  bucket_element_checksum VARCHAR(255),
  init_date DATETIME(3),
  end_date DATETIME(3),
  CONSTRAINT pk_tasks_recapconverter_elements PRIMARY KEY (task_id, project_id, bucket_hash, bucket_element_hash, scene_id)
);

CREATE INDEX ix_projects_elements_parent ON projects_elements (partition_key, project_id, parent_uuid);

CREATE INDEX ix_projects_elements_be ON projects_elements (partition_key, project_id, bucket_hash, bucket_element_hash);

CREATE INDEX ix_projects_elements_hotspots_h ON projects_elements_hotspots (partition_key, project_id, hotspot_id);

CREATE TABLE cube_faces (
  face VARCHAR(16) NOT NULL,
  suffixes VARCHAR(255) NOT NULL,
  CONSTRAINT pk_cube_faces PRIMARY KEY (face)
);

INSERT INTO cube_faces (face, suffixes) VALUES ('front', '_f|_front|_0');
INSERT INTO cube_faces (face, suffixes) VALUES ('right', '_r|_right|_1');
INSERT INTO cube_faces (face, suffixes) VALUES ('back', '_b|_back|_2');
INSERT INTO cube_faces (face, suffixes) VALUES ('left', '_l|_left|_3');
INSERT INTO cube_faces (face, suffixes) VALUES ('up', '_u|_up|_4');
INSERT INTO cube_faces (face, suffixes) VALUES ('down', '_d|_down|_5');
