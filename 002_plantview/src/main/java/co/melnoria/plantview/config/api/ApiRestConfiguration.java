/*
 * Exposes the RestServiceConfig that the application should use.
 */
package co.melnoria.plantview.config.api;

public 	interface 		ApiRestConfiguration {

	public 		RestServiceConfig 	restServiceConfig();

}
