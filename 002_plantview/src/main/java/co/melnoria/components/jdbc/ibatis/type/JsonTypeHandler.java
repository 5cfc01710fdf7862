/*
 * Subclasses pass their class to the constructor; writes serialise the value with Jackson into a
 * string parameter, and reads parse the column text back into that class.
 */
package co.melnoria.components.jdbc.ibatis.type;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

/**
 * Stores a compound value as JSON text in one column.
 */
public abstract class JsonTypeHandler<T> extends BaseTypeHandler<T> {
	/**
	 * One mapper is shared by every handler; unknown JSON properties are ignored, so text holding
	 * fields that the class lacks can still be read.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final Class<T> type;

	protected JsonTypeHandler(Class<T> type) {
		this.type = type;
	}

	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, T parameter, JdbcType jdbcType) throws SQLException {
		try {
			ps.setString(i, MAPPER.writeValueAsString(parameter));
		} catch (IOException e) {
			// Jackson failures are wrapped in SQLException, so MyBatis reports them like database
			// errors.
			throw new SQLException("Cannot write " + type.getSimpleName() + " as JSON", e);
		}
	}

	@Override
	public T getNullableResult(ResultSet rs, String columnName) throws SQLException {
		return read(rs.getString(columnName));
	}

	@Override
	public T getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
		return read(rs.getString(columnIndex));
	}

	@Override
	public T getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
		return read(cs.getString(columnIndex));
	}

	private T read(String json) throws SQLException {
		// A NULL or empty column gives null instead of a parse error.
		if (json == null || json.isEmpty()) {
			return null;
		}
		try {
			return MAPPER.readValue(json, type);
		} catch (IOException e) {
			throw new SQLException("Cannot read " + type.getSimpleName() + " from JSON", e);
		}
	}
}
