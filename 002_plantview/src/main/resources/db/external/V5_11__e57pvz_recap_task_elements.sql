ALTER TABLE tasks_e57pvz_elements ADD COLUMN scan_name VARCHAR(1024);
ALTER TABLE tasks_e57pvz_elements ADD COLUMN pvz_name VARCHAR(1024);
ALTER TABLE tasks_e57pvz_elements ADD CONSTRAINT fk_tasks_e57pvz_elements_task FOREIGN KEY (task_id) REFERENCES tasks (id) ON DELETE CASCADE;
ALTER TABLE tasks_recapconverter_elements ADD COLUMN pvz_name VARCHAR(1024);
ALTER TABLE tasks_recapconverter_elements ADD CONSTRAINT fk_tasks_recapconverter_elements_task FOREIGN KEY (task_id) REFERENCES tasks (id) ON DELETE CASCADE;
