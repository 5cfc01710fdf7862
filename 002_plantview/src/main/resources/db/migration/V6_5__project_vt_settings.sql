-- Every local project has its virtual tour settings (defaults of ProjectVtSettings); the online
-- profile seeds them from the bot account instead (ProjectVtSettingsService).
INSERT INTO projects_vt_settings (partition_key, project_id, hotspot_distance, hotspot_tolerance)
  SELECT p.partition_key, p.id, 50, 50 FROM projects p
  WHERE NOT EXISTS (SELECT 1 FROM projects_vt_settings s WHERE s.partition_key=p.partition_key AND s.project_id=p.id);

CREATE TRIGGER trg_projects_vt_settings_i AFTER INSERT ON projects REFERENCING NEW ROW AS r FOR EACH ROW
  INSERT INTO projects_vt_settings (partition_key, project_id, hotspot_distance, hotspot_tolerance)
  SELECT r.partition_key, r.id, 50, 50 FROM (VALUES(0)) AS x(d)
  WHERE NOT EXISTS (SELECT 1 FROM projects_vt_settings s WHERE s.partition_key=r.partition_key AND s.project_id=r.id);
