package com.valnorex.sky.workflow.executor.gx;

/**
 * This exception indicates that Gx is in limited mode.
 */
public class GxServerLimitedModeException extends GxServerException {

	private static final long serialVersionUID = 1L;
	/**
	 * Every instance has this fixed message; the two constructors differ only in the cause.
	 */
	private static final String MESSAGE = "The CLC Genomics Cloud Engine needs a valid license to run the analysis.";
	
	public GxServerLimitedModeException() {
		super(MESSAGE);
	}

	public GxServerLimitedModeException(Throwable cause) {
		super(MESSAGE, cause);
	}

}
