package com.valnorex.sky.workflow.executor.transfer;

import java.io.IOException;

/**
 * 
 * For internal errors where the detailed logs are best viewed by GX administrator
 * but general message can be seen by GX user
 */
public class IOExceptionUserMessage extends IOException {

  private static final long serialVersionUID = 1L;

  /**
   * The message may be shown to users, so keep it readable and put technical detail in the cause.
   */
  public IOExceptionUserMessage(String message, Throwable cause) {
    super(message, cause);
  }
  
  public IOExceptionUserMessage(String message) {
    super(message);
  }
}
