/*
 * Builds URLs for a REST target from the scheme, host, port, context and path that subclasses
 * supply. commonURL writes the shared scheme-host-port prefix. targetURL keeps its first result,
 * while the two overloads rebuild their URL on every call.
 */
package co.melnoria.plantview.config.api;

public abstract 	class AbstractRestServiceConfig 
implements 		RestServiceConfig{


/** 
 * Cached full target URL.
 */
protected 	String 			targetURL;


/**
 * Appends scheme, host and, when it is not the scheme's default, the port.
 */
protected 	void 			commonURL(StringBuilder 	sb){
sb.append(targetScheme())
  .append("://")
  .append(targetHost());

 
	if (targetPort() != (targetScheme().equals("http") ? 80 : 443)){
	sb.append(":").append(Integer
					.toString(targetPort()));
	}
}

@Override
public 		String 			targetURL() {
	// Computed once, so later changes to the underlying settings are not seen by this method.
	if (this.targetURL == null){
	StringBuilder 	sb = new StringBuilder();

	commonURL(sb);
	sb.append(targetContext()); 
	sb.append(targetPath());
	this		  .targetURL = 
				 sb.toString();
	} return this.targetURL; }

@Override
public 		String 			targetURL(String 	contextPath) {
StringBuilder 	sb = new StringBuilder();

	commonURL(sb);
	sb.append(contextPath);
return 			sb.toString(); }

@Override
public 		String 			targetURLPath(String 	path) {
StringBuilder 	sb = new StringBuilder();

	commonURL(sb);
	sb.append(targetContext());
	sb.append(path);
return 			sb.toString(); }

}
