/*
 * MyBatis calls handleResult once per row, so rows are streamed to the log instead of being
 * collected into a list.
 */
package co.melnoria.components.jdbc.ibatis;

import org.apache.ibatis.session.ResultContext;
import org.apache.ibatis.session.ResultHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes every row of a query to the log.
 */
public class LogResultHandler implements ResultHandler<Object> {

	private static final Logger logger = LoggerFactory.getLogger(LogResultHandler.class);

	@Override
	public void handleResult(ResultContext<? extends Object> context) {
		// The result count is the row's 1-based position, e.g. "#3: ..." for the third row.
		logger.info("#{}: {}", context.getResultCount(), context.getResultObject());
	}
}
