CREATE TABLE trg_buckets (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_buckets ON trg_buckets (partition_key, project_id);

CREATE TRIGGER trg_buckets_i AFTER INSERT ON buckets REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_buckets (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hash AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_buckets_u AFTER UPDATE ON buckets REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_buckets (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hash AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_buckets_d AFTER DELETE ON buckets REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_buckets (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hash AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_buckets_elements (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_buckets_elements ON trg_buckets_elements (partition_key, project_id);

CREATE TRIGGER trg_buckets_elements_i AFTER INSERT ON buckets_elements REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_buckets_elements (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.bucket_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.hash AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_buckets_elements_u AFTER UPDATE ON buckets_elements REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_buckets_elements (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.bucket_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.hash AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_buckets_elements_d AFTER DELETE ON buckets_elements REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_buckets_elements (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.bucket_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.hash AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_buckets_elements_tags (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_buckets_elements_tags ON trg_buckets_elements_tags (partition_key, project_id);

CREATE TRIGGER trg_buckets_elements_tags_i AFTER INSERT ON buckets_elements_tags REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_buckets_elements_tags (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.bucket_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.bucket_element_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.tag_id AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_buckets_elements_tags_u AFTER UPDATE ON buckets_elements_tags REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_buckets_elements_tags (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.bucket_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.bucket_element_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.tag_id AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_buckets_elements_tags_d AFTER DELETE ON buckets_elements_tags REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_buckets_elements_tags (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.bucket_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.bucket_element_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.tag_id AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_buckets_elements_exclusions (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_buckets_elements_exclusions ON trg_buckets_elements_exclusions (partition_key, project_id);

CREATE TRIGGER trg_buckets_elements_exclusions_i AFTER INSERT ON buckets_elements_exclusions REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_buckets_elements_exclusions (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.bucket_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.bucket_element_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.exclusion_id AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_buckets_elements_exclusions_u AFTER UPDATE ON buckets_elements_exclusions REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_buckets_elements_exclusions (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.bucket_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.bucket_element_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.exclusion_id AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_buckets_elements_exclusions_d AFTER DELETE ON buckets_elements_exclusions REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_buckets_elements_exclusions (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.bucket_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.bucket_element_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.exclusion_id AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_projects_tags (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_projects_tags ON trg_projects_tags (partition_key, project_id);

CREATE TRIGGER trg_projects_tags_i AFTER INSERT ON projects_tags REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_tags (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.tag_id AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_tags_u AFTER UPDATE ON projects_tags REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_tags (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.tag_id AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_tags_d AFTER DELETE ON projects_tags REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_projects_tags (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.tag_id AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_projects_elements (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_projects_elements ON trg_projects_elements (partition_key, project_id);

CREATE TRIGGER trg_projects_elements_i AFTER INSERT ON projects_elements REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.uuid AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_elements_u AFTER UPDATE ON projects_elements REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.uuid AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_elements_d AFTER DELETE ON projects_elements REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.uuid AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_projects_elements_3d_shown (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_projects_elements_3d_shown ON trg_projects_elements_3d_shown (partition_key, project_id);

CREATE TRIGGER trg_projects_elements_3d_shown_i AFTER INSERT ON projects_elements_3d_shown REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements_3d_shown (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.pov_element_uuid AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.ref_element_uuid AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_elements_3d_shown_u AFTER UPDATE ON projects_elements_3d_shown REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements_3d_shown (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.pov_element_uuid AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.ref_element_uuid AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_elements_3d_shown_d AFTER DELETE ON projects_elements_3d_shown REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements_3d_shown (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.pov_element_uuid AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.ref_element_uuid AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_projects_elements_3d_position (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_projects_elements_3d_position ON trg_projects_elements_3d_position (partition_key, project_id);

CREATE TRIGGER trg_projects_elements_3d_position_i AFTER INSERT ON projects_elements_3d_position REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements_3d_position (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.pov_element_uuid AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.ref_element_uuid AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_elements_3d_position_u AFTER UPDATE ON projects_elements_3d_position REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements_3d_position (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.pov_element_uuid AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.ref_element_uuid AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_elements_3d_position_d AFTER DELETE ON projects_elements_3d_position REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements_3d_position (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.pov_element_uuid AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.ref_element_uuid AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_projects_elements_3d_linked_position (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_projects_elements_3d_linked_position ON trg_projects_elements_3d_linked_position (partition_key, project_id);

CREATE TRIGGER trg_projects_elements_3d_linked_position_i AFTER INSERT ON projects_elements_3d_linked_position REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements_3d_linked_position (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.pov_element_uuid AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.ref_element_uuid AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_elements_3d_linked_position_u AFTER UPDATE ON projects_elements_3d_linked_position REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements_3d_linked_position (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.pov_element_uuid AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.ref_element_uuid AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_elements_3d_linked_position_d AFTER DELETE ON projects_elements_3d_linked_position REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements_3d_linked_position (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.pov_element_uuid AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.ref_element_uuid AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_projects_hotspots (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_projects_hotspots ON trg_projects_hotspots (partition_key, project_id);

CREATE TRIGGER trg_projects_hotspots_i AFTER INSERT ON projects_hotspots REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_hotspots_u AFTER UPDATE ON projects_hotspots REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_hotspots_d AFTER DELETE ON projects_hotspots REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_projects_hotspots_coords (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_projects_hotspots_coords ON trg_projects_hotspots_coords (partition_key, project_id);

CREATE TRIGGER trg_projects_hotspots_coords_i AFTER INSERT ON projects_hotspots_coords REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots_coords (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.coords_id AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_hotspots_coords_u AFTER UPDATE ON projects_hotspots_coords REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots_coords (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.coords_id AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_hotspots_coords_d AFTER DELETE ON projects_hotspots_coords REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots_coords (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.coords_id AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_projects_hotspots_tags (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_projects_hotspots_tags ON trg_projects_hotspots_tags (partition_key, project_id);

CREATE TRIGGER trg_projects_hotspots_tags_i AFTER INSERT ON projects_hotspots_tags REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots_tags (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.tag_id AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_hotspots_tags_u AFTER UPDATE ON projects_hotspots_tags REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots_tags (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.tag_id AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_hotspots_tags_d AFTER DELETE ON projects_hotspots_tags REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots_tags (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.tag_id AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_projects_hotspots_links (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_projects_hotspots_links ON trg_projects_hotspots_links (partition_key, project_id);

CREATE TRIGGER trg_projects_hotspots_links_i AFTER INSERT ON projects_hotspots_links REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots_links (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.bucket_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.bucket_element_hash AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_hotspots_links_u AFTER UPDATE ON projects_hotspots_links REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots_links (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.bucket_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.bucket_element_hash AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_hotspots_links_d AFTER DELETE ON projects_hotspots_links REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots_links (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.bucket_hash AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.bucket_element_hash AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_projects_hotspots_exclusions (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_projects_hotspots_exclusions ON trg_projects_hotspots_exclusions (partition_key, project_id);

CREATE TRIGGER trg_projects_hotspots_exclusions_i AFTER INSERT ON projects_hotspots_exclusions REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots_exclusions (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.exclusion_id AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_hotspots_exclusions_u AFTER UPDATE ON projects_hotspots_exclusions REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots_exclusions (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.exclusion_id AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_hotspots_exclusions_d AFTER DELETE ON projects_hotspots_exclusions REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_projects_hotspots_exclusions (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.hotspot_id AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.exclusion_id AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);

CREATE TABLE trg_projects_elements_hotspots (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date TIMESTAMP NOT NULL
);

CREATE INDEX ix_trg_projects_elements_hotspots ON trg_projects_elements_hotspots (partition_key, project_id);

CREATE TRIGGER trg_projects_elements_hotspots_i AFTER INSERT ON projects_elements_hotspots REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements_hotspots (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.element_uuid AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.element_hotspot_id AS VARCHAR(512)), ''), 'I', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_elements_hotspots_u AFTER UPDATE ON projects_elements_hotspots REFERENCING NEW ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements_hotspots (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.element_uuid AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.element_hotspot_id AS VARCHAR(512)), ''), 'U', CURRENT_TIMESTAMP);

CREATE TRIGGER trg_projects_elements_hotspots_d AFTER DELETE ON projects_elements_hotspots REFERENCING OLD ROW AS r FOR EACH ROW INSERT INTO trg_projects_elements_hotspots (partition_key, project_id, change_key, action, change_date) VALUES (r.partition_key, r.project_id, COALESCE(CAST(r.element_uuid AS VARCHAR(512)), '') || '|' || COALESCE(CAST(r.element_hotspot_id AS VARCHAR(512)), ''), 'D', CURRENT_TIMESTAMP);
