/*
 * Performs a list of path moves in order and records each one that succeeds. When a move fails,
 * the recorded moves are undone in reverse order, then an IOServiceException carrying the context
 * is thrown. A RenameContext is built with chained move calls and passed to rename once; its done
 * list and error show how far it got.
 */
package co.melnoria.plantview.local.components.io.service;

import co.melnoria.plantview.local.components.io.service.exceptions.IOServiceException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Moves a set of files or folders as one step: when a move fails, the moves already done are undone
 * and an IOServiceException carrying the {@link RenameContext} is thrown.
 */
@Service
public class RenameService {

	private static final Logger logger = LoggerFactory.getLogger(RenameService.class);

	/**
	 * The moves of one rename, what was done and the error that stopped it.
	 */
	public static class RenameContext {
		private final List<Path[]> moves = new ArrayList<>();
		/**
		 * Holds only the moves actually performed, so rollback never touches a skipped move.
		 */
		private final List<Path[]> done = new ArrayList<>();
		private Throwable error;

		/** Adds a move; a missing source is skipped when renaming. */
		public RenameContext move(Path from, Path to) {
			moves.add(new Path[] { from, to });
			return this;
		}

		public List<Path[]> getDone() {
			return Collections.unmodifiableList(done);
		}

		public boolean hasError() {
			return error != null;
		}

		public Throwable getError() {
			return error;
		}
	}

	public RenameContext rename(RenameContext context) {
		for (Path[] move : context.moves) {
			Path from = move[0], to = move[1];
			// A move onto the same path, or one whose source is gone, is skipped without error, so
			// a context can list cache folders that may not exist.
			if (from.equals(to) || Files.notExists(from)) {
				continue;
			}
			try {
				if (to.getParent() != null) {
					// The target's parent folders are created first, because Files.move does not
					// create them.
					Files.createDirectories(to.getParent());
				}
				// No REPLACE_EXISTING option is given, so an existing target makes the move fail
				// and starts the rollback.
				Files.move(from, to);
				context.done.add(move);
			} catch (IOException | RuntimeException x) {
				context.error = x;
				rollback(context);
				throw new IOServiceException("Rename of '" + from + "' to '" + to + "' failed: " + x.getMessage(), x, context);
			}
		}
		return context;
	}

	private void rollback(RenameContext context) {
		// Moves are undone newest first, so a move that depends on an earlier one is reversed
		// before it. A failing undo is logged and the remaining undos still run.
		for (int i = context.done.size() - 1; i >= 0; i--) {
			Path[] move = context.done.get(i);
			try {
				Files.move(move[1], move[0]);
			} catch (IOException | RuntimeException x) {
				logger.error("Rename rollback of '{}' to '{}' failed: {}", move[1], move[0], x.getMessage());
			}
		}
	}
}
