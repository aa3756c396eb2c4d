package com.torvazo.common;

import com.torvazo.common.beans.ExecResult;
import com.torvazo.common.chooser.OperationResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Runs an external command with a time limit and collects its exit status and output.
 */
public class CommandRunner {

	private static final String TAG = CommandRunner.class.getName();

	private static CommandRunner instance;

	/**
	 * Created lazily under the class lock. The runner holds no per-call state, so calls share one
	 * instance.
	 */
	public static synchronized CommandRunner getInstance() {
		if (instance == null) {
			instance = new CommandRunner();
		}
		return instance;
	}

	/**
	 * SUCCESS when the command exits with 0 in time, FAILED on another exit code, TIMED_OUT when it
	 * is still running after timeoutMs (it is then destroyed), EXCEPTION when it cannot be run.
	 */
	public ExecResult execute(long timeoutMs, String... cmd) {
		ExecResult result = new ExecResult();
		Process process = null;
		try {
			process = new ProcessBuilder(cmd).start();
			// stdin is closed at once, so a command that reads input sees end of stream instead of
			// waiting.
			process.getOutputStream().close();
			// Both streams drain on their own threads, so a full pipe cannot stall the process
			// before waitFor returns.
			StreamReader out = new StreamReader(process.getInputStream());
			StreamReader err = new StreamReader(process.getErrorStream());
			out.start();
			err.start();
			if (process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
				// Each join is bounded, so a call can take up to three times timeoutMs (3 s for
				// 1000). A reader still running afterwards gives the text read so far.
				out.join(timeoutMs);
				err.join(timeoutMs);
				result.setStatus(process.exitValue() == 0 ? OperationResult.SUCCESS : OperationResult.FAILED);
			} else {
				// After a timeout the readers are not joined, and the output is whatever arrived
				// before destroy.
				process.destroy();
				result.setStatus(OperationResult.TIMED_OUT);
			}
			result.setStdout(out.getText());
			result.setStderr(err.getText());
		} catch (IOException | InterruptedException | RuntimeException ex) {
			Logger.error(TAG, "execute error", ex);
			if (process != null) {
				process.destroy();
			}
			result.setStatus(OperationResult.EXCEPTION);
			result.setStderr(ex.getMessage());
		}
		return result;
	}

	private static class StreamReader extends Thread {
		private final InputStream in;
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		private StreamReader(InputStream in) {
			this.in = in;
		}

		@Override
		public void run() {
			byte[] bytes = new byte[4096];
			int n;
			try {
				while ((n = in.read(bytes)) != -1) {
					// Locked together with getText, so a read during a timeout never sees a
					// half-written buffer.
					synchronized (buffer) {
						buffer.write(bytes, 0, n);
					}
				}
			} catch (IOException ignored) {
				// the process was destroyed or its stream closed
			}
		}

		private String getText() {
			synchronized (buffer) {
				// Bytes are decoded with the platform default charset.
				return buffer.toString();
			}
		}
	}
}
