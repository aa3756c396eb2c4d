/*
 * Collects the status and the captured standard output and error of a command run.
 */
package com.torvazo.common.beans;

import com.torvazo.common.chooser.OperationResult;

public class ExecResult {

	/**
	 * Starts as TIMED_OUT, so a result whose status is never set reports a timeout.
	 */
	private OperationResult status = OperationResult.TIMED_OUT;

	private String stdout = null;
	private String stderr = null;

	public OperationResult getStatus() {
		return status;
	}

	public void setStatus(OperationResult status) {
		this.status = status;
	}

	public String getStdout() {
		return stdout;
	}

	public void setStdout(String stdout) {
		this.stdout = stdout;
	}

	public String getStderr() {
		return stderr;
	}

	public void setStderr(String stderr) {
		this.stderr = stderr;
	}

	@Override
	public String toString() {
		// Unset streams print as "null".
		return String
				.format("Status: %s\nStdout: %s\nStderr: %s", getStatus(), getStdout(), getStderr());
	}

}
