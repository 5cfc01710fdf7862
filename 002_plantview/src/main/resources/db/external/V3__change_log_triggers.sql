CREATE TABLE trg_buckets (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_buckets ON trg_buckets (partition_key, project_id);

CREATE TRIGGER trg_buckets_i AFTER INSERT ON buckets FOR EACH ROW INSERT INTO trg_buckets (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.hash), 'I', NOW(3));

CREATE TRIGGER trg_buckets_u AFTER UPDATE ON buckets FOR EACH ROW INSERT INTO trg_buckets (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.hash), 'U', NOW(3));

CREATE TRIGGER trg_buckets_d AFTER DELETE ON buckets FOR EACH ROW INSERT INTO trg_buckets (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.hash), 'D', NOW(3));

CREATE TABLE trg_buckets_elements (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_buckets_elements ON trg_buckets_elements (partition_key, project_id);

CREATE TRIGGER trg_buckets_elements_i AFTER INSERT ON buckets_elements FOR EACH ROW INSERT INTO trg_buckets_elements (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.bucket_hash, NEW.hash), 'I', NOW(3));

CREATE TRIGGER trg_buckets_elements_u AFTER UPDATE ON buckets_elements FOR EACH ROW INSERT INTO trg_buckets_elements (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.bucket_hash, NEW.hash), 'U', NOW(3));

CREATE TRIGGER trg_buckets_elements_d AFTER DELETE ON buckets_elements FOR EACH ROW INSERT INTO trg_buckets_elements (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.bucket_hash, OLD.hash), 'D', NOW(3));

CREATE TABLE trg_buckets_elements_tags (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_buckets_elements_tags ON trg_buckets_elements_tags (partition_key, project_id);

CREATE TRIGGER trg_buckets_elements_tags_i AFTER INSERT ON buckets_elements_tags FOR EACH ROW INSERT INTO trg_buckets_elements_tags (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.bucket_hash, NEW.bucket_element_hash, NEW.tag_id), 'I', NOW(3));

CREATE TRIGGER trg_buckets_elements_tags_u AFTER UPDATE ON buckets_elements_tags FOR EACH ROW INSERT INTO trg_buckets_elements_tags (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.bucket_hash, NEW.bucket_element_hash, NEW.tag_id), 'U', NOW(3));

CREATE TRIGGER trg_buckets_elements_tags_d AFTER DELETE ON buckets_elements_tags FOR EACH ROW INSERT INTO trg_buckets_elements_tags (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.bucket_hash, OLD.bucket_element_hash, OLD.tag_id), 'D', NOW(3));

CREATE TABLE trg_buckets_elements_exclusions (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_buckets_elements_exclusions ON trg_buckets_elements_exclusions (partition_key, project_id);

CREATE TRIGGER trg_buckets_elements_exclusions_i AFTER INSERT ON buckets_elements_exclusions FOR EACH ROW INSERT INTO trg_buckets_elements_exclusions (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.bucket_hash, NEW.bucket_element_hash, NEW.exclusion_id), 'I', NOW(3));

CREATE TRIGGER trg_buckets_elements_exclusions_u AFTER UPDATE ON buckets_elements_exclusions FOR EACH ROW INSERT INTO trg_buckets_elements_exclusions (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.bucket_hash, NEW.bucket_element_hash, NEW.exclusion_id), 'U', NOW(3));

CREATE TRIGGER trg_buckets_elements_exclusions_d AFTER DELETE ON buckets_elements_exclusions FOR EACH ROW INSERT INTO trg_buckets_elements_exclusions (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.bucket_hash, OLD.bucket_element_hash, OLD.exclusion_id), 'D', NOW(3));

CREATE TABLE trg_projects_tags (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_projects_tags ON trg_projects_tags (partition_key, project_id);

CREATE TRIGGER trg_projects_tags_i AFTER INSERT ON projects_tags FOR EACH ROW INSERT INTO trg_projects_tags (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.tag_id), 'I', NOW(3));

CREATE TRIGGER trg_projects_tags_u AFTER UPDATE ON projects_tags FOR EACH ROW INSERT INTO trg_projects_tags (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.tag_id), 'U', NOW(3));

CREATE TRIGGER trg_projects_tags_d AFTER DELETE ON projects_tags FOR EACH ROW INSERT INTO trg_projects_tags (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.tag_id), 'D', NOW(3));

CREATE TABLE trg_projects_elements (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_projects_elements ON trg_projects_elements (partition_key, project_id);

CREATE TRIGGER trg_projects_elements_i AFTER INSERT ON projects_elements FOR EACH ROW INSERT INTO trg_projects_elements (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.uuid), 'I', NOW(3));

CREATE TRIGGER trg_projects_elements_u AFTER UPDATE ON projects_elements FOR EACH ROW INSERT INTO trg_projects_elements (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.uuid), 'U', NOW(3));

CREATE TRIGGER trg_projects_elements_d AFTER DELETE ON projects_elements FOR EACH ROW INSERT INTO trg_projects_elements (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.uuid), 'D', NOW(3));

CREATE TABLE trg_projects_elements_3d_shown (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_projects_elements_3d_shown ON trg_projects_elements_3d_shown (partition_key, project_id);

CREATE TRIGGER trg_projects_elements_3d_shown_i AFTER INSERT ON projects_elements_3d_shown FOR EACH ROW INSERT INTO trg_projects_elements_3d_shown (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.pov_element_uuid, NEW.ref_element_uuid), 'I', NOW(3));

CREATE TRIGGER trg_projects_elements_3d_shown_u AFTER UPDATE ON projects_elements_3d_shown FOR EACH ROW INSERT INTO trg_projects_elements_3d_shown (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.pov_element_uuid, NEW.ref_element_uuid), 'U', NOW(3));

CREATE TRIGGER trg_projects_elements_3d_shown_d AFTER DELETE ON projects_elements_3d_shown FOR EACH ROW INSERT INTO trg_projects_elements_3d_shown (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.pov_element_uuid, OLD.ref_element_uuid), 'D', NOW(3));

CREATE TABLE trg_projects_elements_3d_position (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_projects_elements_3d_position ON trg_projects_elements_3d_position (partition_key, project_id);

CREATE TRIGGER trg_projects_elements_3d_position_i AFTER INSERT ON projects_elements_3d_position FOR EACH ROW INSERT INTO trg_projects_elements_3d_position (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.pov_element_uuid, NEW.ref_element_uuid), 'I', NOW(3));

CREATE TRIGGER trg_projects_elements_3d_position_u AFTER UPDATE ON projects_elements_3d_position FOR EACH ROW INSERT INTO trg_projects_elements_3d_position (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.pov_element_uuid, NEW.ref_element_uuid), 'U', NOW(3));

CREATE TRIGGER trg_projects_elements_3d_position_d AFTER DELETE ON projects_elements_3d_position FOR EACH ROW INSERT INTO trg_projects_elements_3d_position (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.pov_element_uuid, OLD.ref_element_uuid), 'D', NOW(3));

CREATE TABLE trg_projects_elements_3d_linked_position (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_projects_elements_3d_linked_position ON trg_projects_elements_3d_linked_position (partition_key, project_id);

CREATE TRIGGER trg_projects_elements_3d_linked_position_i AFTER INSERT ON projects_elements_3d_linked_position FOR EACH ROW INSERT INTO trg_projects_elements_3d_linked_position (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.pov_element_uuid, NEW.ref_element_uuid), 'I', NOW(3));

CREATE TRIGGER trg_projects_elements_3d_linked_position_u AFTER UPDATE ON projects_elements_3d_linked_position FOR EACH ROW INSERT INTO trg_projects_elements_3d_linked_position (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.pov_element_uuid, NEW.ref_element_uuid), 'U', NOW(3));

CREATE TRIGGER trg_projects_elements_3d_linked_position_d AFTER DELETE ON projects_elements_3d_linked_position FOR EACH ROW INSERT INTO trg_projects_elements_3d_linked_position (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.pov_element_uuid, OLD.ref_element_uuid), 'D', NOW(3));

CREATE TABLE trg_projects_hotspots (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_projects_hotspots ON trg_projects_hotspots (partition_key, project_id);

CREATE TRIGGER trg_projects_hotspots_i AFTER INSERT ON projects_hotspots FOR EACH ROW INSERT INTO trg_projects_hotspots (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.hotspot_id), 'I', NOW(3));

CREATE TRIGGER trg_projects_hotspots_u AFTER UPDATE ON projects_hotspots FOR EACH ROW INSERT INTO trg_projects_hotspots (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.hotspot_id), 'U', NOW(3));

CREATE TRIGGER trg_projects_hotspots_d AFTER DELETE ON projects_hotspots FOR EACH ROW INSERT INTO trg_projects_hotspots (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.hotspot_id), 'D', NOW(3));

CREATE TABLE trg_projects_hotspots_coords (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_projects_hotspots_coords ON trg_projects_hotspots_coords (partition_key, project_id);

CREATE TRIGGER trg_projects_hotspots_coords_i AFTER INSERT ON projects_hotspots_coords FOR EACH ROW INSERT INTO trg_projects_hotspots_coords (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.hotspot_id, NEW.coords_id), 'I', NOW(3));

CREATE TRIGGER trg_projects_hotspots_coords_u AFTER UPDATE ON projects_hotspots_coords FOR EACH ROW INSERT INTO trg_projects_hotspots_coords (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.hotspot_id, NEW.coords_id), 'U', NOW(3));

CREATE TRIGGER trg_projects_hotspots_coords_d AFTER DELETE ON projects_hotspots_coords FOR EACH ROW INSERT INTO trg_projects_hotspots_coords (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.hotspot_id, OLD.coords_id), 'D', NOW(3));

CREATE TABLE trg_projects_hotspots_tags (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_projects_hotspots_tags ON trg_projects_hotspots_tags (partition_key, project_id);

CREATE TRIGGER trg_projects_hotspots_tags_i AFTER INSERT ON projects_hotspots_tags FOR EACH ROW INSERT INTO trg_projects_hotspots_tags (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.hotspot_id, NEW.tag_id), 'I', NOW(3));

CREATE TRIGGER trg_projects_hotspots_tags_u AFTER UPDATE ON projects_hotspots_tags FOR EACH ROW INSERT INTO trg_projects_hotspots_tags (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.hotspot_id, NEW.tag_id), 'U', NOW(3));

CREATE TRIGGER trg_projects_hotspots_tags_d AFTER DELETE ON projects_hotspots_tags FOR EACH ROW INSERT INTO trg_projects_hotspots_tags (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.hotspot_id, OLD.tag_id), 'D', NOW(3));

CREATE TABLE trg_projects_hotspots_links (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_projects_hotspots_links ON trg_projects_hotspots_links (partition_key, project_id);

CREATE TRIGGER trg_projects_hotspots_links_i AFTER INSERT ON projects_hotspots_links FOR EACH ROW INSERT INTO trg_projects_hotspots_links (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.hotspot_id, NEW.bucket_hash, NEW.bucket_element_hash), 'I', NOW(3));

CREATE TRIGGER trg_projects_hotspots_links_u AFTER UPDATE ON projects_hotspots_links FOR EACH ROW INSERT INTO trg_projects_hotspots_links (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.hotspot_id, NEW.bucket_hash, NEW.bucket_element_hash), 'U', NOW(3));

CREATE TRIGGER trg_projects_hotspots_links_d AFTER DELETE ON projects_hotspots_links FOR EACH ROW INSERT INTO trg_projects_hotspots_links (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.hotspot_id, OLD.bucket_hash, OLD.bucket_element_hash), 'D', NOW(3));

CREATE TABLE trg_projects_hotspots_exclusions (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_projects_hotspots_exclusions ON trg_projects_hotspots_exclusions (partition_key, project_id);

CREATE TRIGGER trg_projects_hotspots_exclusions_i AFTER INSERT ON projects_hotspots_exclusions FOR EACH ROW INSERT INTO trg_projects_hotspots_exclusions (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.hotspot_id, NEW.exclusion_id), 'I', NOW(3));

CREATE TRIGGER trg_projects_hotspots_exclusions_u AFTER UPDATE ON projects_hotspots_exclusions FOR EACH ROW INSERT INTO trg_projects_hotspots_exclusions (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.hotspot_id, NEW.exclusion_id), 'U', NOW(3));

CREATE TRIGGER trg_projects_hotspots_exclusions_d AFTER DELETE ON projects_hotspots_exclusions FOR EACH ROW INSERT INTO trg_projects_hotspots_exclusions (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.hotspot_id, OLD.exclusion_id), 'D', NOW(3));

CREATE TABLE trg_projects_elements_hotspots (
  partition_key VARCHAR(64) NOT NULL,
  project_id VARCHAR(64) NOT NULL,
  change_key VARCHAR(512) NOT NULL,
  action CHAR(1) NOT NULL,
  change_date DATETIME(3) NOT NULL
);

CREATE INDEX ix_trg_projects_elements_hotspots ON trg_projects_elements_hotspots (partition_key, project_id);

CREATE TRIGGER trg_projects_elements_hotspots_i AFTER INSERT ON projects_elements_hotspots FOR EACH ROW INSERT INTO trg_projects_elements_hotspots (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.element_uuid, NEW.element_hotspot_id), 'I', NOW(3));

CREATE TRIGGER trg_projects_elements_hotspots_u AFTER UPDATE ON projects_elements_hotspots FOR EACH ROW INSERT INTO trg_projects_elements_hotspots (partition_key, project_id, change_key, action, change_date) VALUES (NEW.partition_key, NEW.project_id, CONCAT_WS('|', NEW.element_uuid, NEW.element_hotspot_id), 'U', NOW(3));

CREATE TRIGGER trg_projects_elements_hotspots_d AFTER DELETE ON projects_elements_hotspots FOR EACH ROW INSERT INTO trg_projects_elements_hotspots (partition_key, project_id, change_key, action, change_date) VALUES (OLD.partition_key, OLD.project_id, CONCAT_WS('|', OLD.element_uuid, OLD.element_hotspot_id), 'D', NOW(3));
