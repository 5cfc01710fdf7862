/*
 * The default methods let the import continue and do nothing else, so a subclass overrides only
 * the hooks it needs. The import calls finallyHandle only for handlers whose preHandle it reached,
 * and it calls them before the surrounding transaction ends.
 */
package co.melnoria.projects.data.movement;

/**
 * Hooks around an import: preHandle before any row is written (false stops the import),
 * postHandle after all rows are written, finallyHandle always at the end.
 */
public abstract class ImportHandlerAdapter {

	public boolean preHandle(DataImportContext dataImportContext) {
		return true;
	}

	public void postHandle(DataImportContext dataImportContext) {
	}

	public void finallyHandle(DataImportContext dataImportContext) {
	}
}
