/*
 * Reads one typed value out of a JSON text by following a dot-separated key path with org.json.
 * Each public extractor passes its path and target class to the generic extract. That method
 * descends through every segment but the last as a nested object, then reads the last segment with
 * the getter for that class. Malformed JSON, a missing key or a value of the wrong kind all come
 * back as null, just like absent input, so callers cannot tell these cases apart.
 */
package co.melnoria.plantview.local.boot.embeddeddb.func;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Objects;

import org.json.JSONObject;

public class JsonFunctions {
    public static String extractString(final String jsonString, final String path) {
        return extract(jsonString, path, String.class);
    }

    public static Boolean extractBoolean(final String jsonString, final String path) {
        return extract(jsonString, path, Boolean.class);
    }

    public static BigDecimal extractNumber(final String jsonString, final String path) {
        return extract(jsonString, path, BigDecimal.class);
    }

    public static Integer extractInt(final String jsonString, final String path) {
        return extract(jsonString, path, Integer.class);
    }

    public static Long extractLong(final String jsonString, final String path) {
        return extract(jsonString, path, Long.class);
    }

    public static Double extractDouble(final String jsonString, final String path) {
        return extract(jsonString, path, Double.class);
    }

    /**
     * The unchecked casts hold because each branch returns a value of exactly the class it tested
     * for.
     */
    @SuppressWarnings("unchecked")
    private static <T> T extract(final String jsonString, final String path, final Class<T> type) {

        // A null or empty text, or a null path, yields null without parsing.
        if (Objects.isNull(jsonString) || jsonString.isEmpty()
                || Objects.isNull(path))
            return null;

        // The -1 limit keeps trailing empty segments, so "data.coords.x" gives [data, coords, x]
        // while "a." gives [a, ""] and then looks up an empty key.
        final String[] paths = path.split("\\.", -1);
        if (paths.length > 0)

            try {
                JSONObject json = new JSONObject(jsonString);
                final String lastPath = paths[paths.length - 1];

                // Each step replaces json with its child object; a missing or non-object segment
                // throws and ends in null.
                for (int i = 0; i < paths.length - 1; i++)
                    json = json.getJSONObject(paths[i]);

                if (type.equals(BigDecimal.class))
                    return (T) json.getBigDecimal(lastPath);

                if (type.equals(BigInteger.class))
                    return (T) json.getBigInteger(lastPath);

                if (type.equals(boolean.class) || type.equals(Boolean.class))
                    return (T) Boolean.valueOf(json.getBoolean(lastPath));

                if (type.equals(double.class) || type.equals(Double.class))
                    return (T) Double.valueOf(json.getDouble(lastPath));

                if (type.equals(int.class) || type.equals(Integer.class))
                    return (T) Integer.valueOf(json.getInt(lastPath));

                if (type.equals(long.class) || type.equals(Long.class))
                    return (T) Long.valueOf(json.getLong(lastPath));

                if (type.equals(String.class))
                    return (T) json.getString(lastPath);

            } catch (final Exception e) {
                return null;
            }

        // Reached when the requested class matches none of the branches above.
        return null;
    }

    /**
     * The first lookup walks data, then facemap, and prints the front string; the second reads
     * coords.x as a Double.
     */
    public static void main(final String[] args) {
        final String jsonString = "{\"data\":{\"coords\":{\"x\":-22.6261484264243,\"y\":-11.8015089074144,\"z\":1.51757866773395},\"facemap\":{\"front\":\"Img_1_2048.JPG\",\"right\":\"Img_2_2048.JPG\",\"back\":\"Img_3_2048.JPG\",\"left\":\"Img_0_2048.JPG\",\"up\":\"Img_4_2048.JPG\",\"down\":\"Img_5_2048.JPG\"}}}";
        System.out.println("extractString data.facemap.front " + extractString(jsonString, "data.facemap.front"));
        System.out.println("extractString data.coords.x " + extractDouble(jsonString, "data.coords.x"));
    }

    private JsonFunctions() {
    }
}
