/*
 * Abstract base for background worker threads. Subclasses supply cancellation, a progress listener
 * typed with dialog parameters, labels and an operation result, plus the context they run in and
 * the result they produce.
 */
package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.DialogParams;
import com.torvazo.common.beans.OperationResult;
import com.torvazo.common.beans.ScopedLabel;
import com.torvazo.common.chooser.FileMapper;
import com.torvazo.common.chooser.ProgressListener;

public abstract class BaseWorkerThread extends Thread {

	public abstract void cancelTask();

	/**
	 * Does nothing by default; subclasses that write files keep the resolver for existing targets.
	 */
	public void setConflictResolver(FileMapper conflictResolver) {

	}

	public abstract void setCallback(
			ProgressListener<DialogParams, ScopedLabel, OperationResult> callback);

	public abstract Context getContext();

	public abstract OperationResult getOperationResult();

}
