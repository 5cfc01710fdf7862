-- Every local project has its owner company (a package carries the owner id only). Removing the
-- local copy removes its import record.
INSERT INTO projects_companies (partition_key, id)
  SELECT DISTINCT p.partition_key, p.owner_id FROM projects p
  WHERE p.owner_id IS NOT NULL AND NOT EXISTS (SELECT 1 FROM projects_companies c WHERE c.partition_key=p.partition_key AND c.id=p.owner_id);

DELETE FROM projects_imports i
  WHERE NOT EXISTS (SELECT 1 FROM projects p WHERE p.partition_key=i.partition_key AND p.id=i.project_id);

CREATE TRIGGER trg_projects_owner_i AFTER INSERT ON projects REFERENCING NEW ROW AS r FOR EACH ROW
  INSERT INTO projects_companies (partition_key, id)
  SELECT r.partition_key, r.owner_id FROM (VALUES(0)) AS x(d)
  WHERE r.owner_id IS NOT NULL AND NOT EXISTS (SELECT 1 FROM projects_companies c WHERE c.partition_key=r.partition_key AND c.id=r.owner_id);

CREATE TRIGGER trg_projects_imports_d AFTER DELETE ON projects REFERENCING OLD ROW AS r FOR EACH ROW
  DELETE FROM projects_imports WHERE partition_key=r.partition_key AND project_id=r.id;
