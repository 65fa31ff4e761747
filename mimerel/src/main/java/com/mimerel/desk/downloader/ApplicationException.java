/*
 * Raised when an application could not be made ready; the list constructor joins the messages of
 * all the errors with ", " and keeps each error as a suppressed exception.
 */
package com.mimerel.desk.downloader;

import java.util.List;
import java.util.stream.Collectors;

/**
 * An application could not be made ready; the message tells why.
 */
public class ApplicationException extends Exception {

  private static final long serialVersionUID = 1L;

  public ApplicationException(List<Exception> errors) {
    super(errors.stream().map(Exception::getMessage).collect(Collectors.joining(", ")));
    errors.forEach(this::addSuppressed);
  }

  public ApplicationException(String message) {
    super(message);
  }

  /**
   * Reuses the cause's message, which may be null.
   */
  public ApplicationException(Exception cause) {
    super(cause.getMessage(), cause);
  }
}
