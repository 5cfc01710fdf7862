-- Folder, map and placeholder nodes stand for a bucket and bucket element of their project that no
-- file brings; every project holds them (an import adds those its data lacks: DataImportService).
-- Adding them is no change of the project to publish.
INSERT INTO buckets (partition_key, project_id, hash, folder, type)
  SELECT p.partition_key, p.id, t.hash, t.hash, t.type FROM projects p,
  (VALUES (CAST('#*folder' AS VARCHAR(64)), CAST('FOLDER' AS VARCHAR(16))), ('#*map', 'MAP'), ('#*placeholder', 'PLACEHOLDER')) AS t(hash, type)
  WHERE NOT EXISTS (SELECT 1 FROM buckets b WHERE b.partition_key=p.partition_key AND b.project_id=p.id AND b.hash=t.hash);

INSERT INTO buckets_elements (partition_key, project_id, bucket_hash, hash, name, mime_type)
  SELECT p.partition_key, p.id, t.hash, t.hash, t.name, t.mime_type FROM projects p,
  (VALUES (CAST('#*folder' AS VARCHAR(64)), CAST('*folder' AS VARCHAR(64)), CAST('plantview/folder' AS VARCHAR(100))),
    ('#*map', '*map', 'plantview/map'), ('#*placeholder', '*placeholder', 'plantview/placeholder')) AS t(hash, name, mime_type)
  WHERE NOT EXISTS (SELECT 1 FROM buckets_elements be WHERE be.partition_key=p.partition_key AND be.project_id=p.id AND be.bucket_hash=t.hash AND be.hash=t.hash);

DELETE FROM trg_buckets WHERE change_key IN ('#*folder', '#*map', '#*placeholder');
DELETE FROM trg_buckets_elements WHERE change_key IN ('#*folder|#*folder', '#*map|#*map', '#*placeholder|#*placeholder');
