/*
 * Runs database backups inside a transaction, passing the target path on to the repository's
 * backup or hotbackup call.
 */
package co.melnoria.plantview.local.components.service;

import co.melnoria.plantview.local.components.repository.DatabaseRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DatabaseService {

	@Autowired
	private DatabaseRepository database;

	public void backup(String path) {
		database.backup(path);
	}

	public void hotbackup(String path) {
		database.hotbackup(path);
	}

}
