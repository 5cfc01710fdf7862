/*
 * Read only through DataImportContext.isReplace. Any value other than REPLACE, including null,
 * behaves like INSERT_UPDATE.
 */
package co.melnoria.projects.data.movement;

/**
 * How a data set is applied: INSERT_UPDATE adds and updates rows and keeps the others, REPLACE
 * makes the project hold exactly what the data set holds.
 */
public enum ImportType {
	INSERT_UPDATE, REPLACE
}
