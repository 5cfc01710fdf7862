/*
 * Turns the outcome of a bot run into a logging decision: a MessageAction plus ready-made message
 * text built through the context's log prefix. The decision is made once in the constructor by
 * testing the error against known exception types.
 */
package co.melnoria.plantview.local.components.online;

import co.melnoria.components.errors.ThrowableUtils;
import co.melnoria.plantview.local.components.online.exceptions.AlreadyLockedException;
import co.melnoria.plantview.local.components.online.exceptions.BotProcessorException;
import co.melnoria.plantview.local.components.online.exceptions.ExpiredException;
import co.melnoria.plantview.local.components.online.exceptions.SpaceExhaustedException;
import co.melnoria.plantview.local.components.online.exceptions.UnexpectedExpirationConditionException;

import java.util.Objects;

public class BotWorkerResult {

  /**
   * Both stay null for success, for ExpiredException, and for any case that does not set them;
   * causeMessage is set only for BotProcessorException.
   */
  private String message;
  private String causeMessage;

  public enum MessageAction {
    PRINT_ERROR_STACK,
    PRINT_MESSAGE,
    PRINT_WARN_MESSAGE,
    PRINT_ERROR_MESSAGE,
    PRINT_ERROR_CAUSE_MESSAGE,
    IGNORE
  }

  public String getMessage() {
    return message;
  }

  public String getCauseMessage() {
    return causeMessage;
  }

  private Throwable error;
  private MessageAction messageAction;

  public Throwable getError() {
    return error;
  }

  public MessageAction getMessageAction() {
    return messageAction;
  }

  /**
   * A run counts as successful exactly when no error was recorded.
   */
  public boolean isOk() {
    return Objects.isNull(error);
  }

  public boolean isKo() {
    return Objects.nonNull(error);
  }

  public boolean isExpiredError() {
    return isKo() && error instanceof ExpiredException;
  }

  public boolean isAlreadyLockedError() {
    return isKo() && error instanceof AlreadyLockedException;
  }

  public boolean isUnexpectedExpirationconditionError() {
    return isKo() && error instanceof UnexpectedExpirationConditionException;
  }

  private boolean isBotProcessorError() {
    return isKo() && error instanceof BotProcessorException;
  }

  private boolean isSpaceExhaustedError() {
    return isKo() && error instanceof SpaceExhaustedException;
  }

  public BotWorkerResult(BotWorkerContext context, Throwable error
  ) {
    this.error = error;
    analyzeContext(context);
  }

  /**
   * Checks run in order and the first match returns, so if one listed exception type extends
   * another, the earlier check decides the action.
   */
  private void analyzeContext(BotWorkerContext context) {
    if (Objects.isNull(error)) {
      messageAction = MessageAction.IGNORE;
      return;
    }

    // Expiry is treated as an expected end and logged at no level.
    if (isExpiredError()) {
      messageAction = MessageAction.IGNORE;
      return;
    }

    if (isAlreadyLockedError()
        || isUnexpectedExpirationconditionError()
    ) {
      messageAction = MessageAction.PRINT_WARN_MESSAGE;
      message = context.getLogMessage(error.getMessage());
      return;
    }

    if (isSpaceExhaustedError()) {
      messageAction = MessageAction.PRINT_ERROR_MESSAGE;
      message = context.getLogMessage(error.getMessage());
      return;
    }

    // Keeps the error's own message and, separately, a short printed form of it from
    // ThrowableUtils, each with the company prefix.
    if (isBotProcessorError()) {
      messageAction = MessageAction.PRINT_ERROR_CAUSE_MESSAGE;
      message = context.getLogMessage(error.getMessage());
      causeMessage = context.getLogMessage(ThrowableUtils.prettyPrintShort(error));
      return;
    }

    // Any other error falls through to a full-stack action, with its message marked as having
    // ended the run.
    messageAction = MessageAction.PRINT_ERROR_STACK;
    message = context.getLogMessage("ended with error: " + error.getMessage());
  }
}
