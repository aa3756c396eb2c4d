/*
 * Runs a varargs command under a timeout, returning an ExecResult; the nested Job pairs a throwing
 * run with cancel.
 */
package com.torvazo.common.chooser;

import java.io.IOException;

import com.torvazo.common.beans.ExecResult;

public interface FileQuery {

    interface Job {
        boolean run() throws IOException, InterruptedException;

        void cancel();
    }

    ExecResult query(long timeout, String... command);
}
