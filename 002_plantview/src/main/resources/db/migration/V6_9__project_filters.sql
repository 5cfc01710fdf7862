-- Every local project has its filter row (an empty filter), as it has its virtual tour settings
-- (V6_5); the online profile seeds them from the bot account instead (ProjectFilterService).
INSERT INTO projects_filters (partition_key, project_id)
  SELECT p.partition_key, p.id FROM projects p
  WHERE NOT EXISTS (SELECT 1 FROM projects_filters f WHERE f.partition_key=p.partition_key AND f.project_id=p.id);

CREATE TRIGGER trg_projects_filters_i AFTER INSERT ON projects REFERENCING NEW ROW AS r FOR EACH ROW
  INSERT INTO projects_filters (partition_key, project_id)
  SELECT r.partition_key, r.id FROM (VALUES(0)) AS x(d)
  WHERE NOT EXISTS (SELECT 1 FROM projects_filters f WHERE f.partition_key=r.partition_key AND f.project_id=r.id);
