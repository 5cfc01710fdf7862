/*
 * Classifies six-digit API result codes by range, where the leading three digits group codes into
 * the 400, 401, 403 and 500 families. The ranges overlap, so one code can pass several tests:
 * 401103 passes both isUnAuthorized and isLicenseError.
 */
package co.melnoria.plantview.api.client;

public class ApiCodeSeries
{
  public static final boolean isCredentialsError(int code){
      return 401001<=code && code<=401019;
  }

  public static final boolean isLicenseError(int code){
    return 401101<=code && code<=401119;
  }

  public static final boolean isUnAuthorized(int code){
    return 401000<=code && code<=401999;
  }

  public static final boolean isAccessDenied(int code){
    return 403001<=code && code<=403999;
  }

  public static final boolean isError(int code) {
    return 400_000 <= code && code <= 400_099;
  }

  public static final boolean isProjectError(int code) {
    return 400_100 <= code && code <= 400_199;
  }

  public static final boolean isProjectStateChangedError(int code) {
    return (400_101 == code);
  }

  public static final boolean isProjectImportError(int code) {
    return (400_201 == code);
  }

  public static final boolean isProjectStorageCleanActiveError(int code) {
    return (400_111 == code);
  }

  public static final boolean isClientSessionError(int code) {
    return 400_400 <= code && code <= 400_499;
  }

  public static final boolean isCloudServerError(int code){
    return 500000<=code && code<=500999;
  }
}
