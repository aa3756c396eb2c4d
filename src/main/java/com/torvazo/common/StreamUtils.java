/*
 * Stream helpers that copy bytes or read bytes or text, each stopping early when the given
 * CancelFlag reports cancelled. copy does the work: it skips to an offset, copies until the stream
 * ends or a byte limit is reached, then closes whichever streams it was asked to, ignoring close
 * errors. readBytes collects copy's output in memory.
 */
package com.torvazo.common;

import com.torvazo.common.beans.CancelFlag;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class StreamUtils {
	public static byte[] readBytes(InputStream input, long offset, long end, boolean close, int bufferSize, CancelFlag cancelFlag) throws IOException {
		ByteArrayOutputStream result =  new ByteArrayOutputStream();
		copy(input, result, offset, end, close, true, bufferSize, cancelFlag);
		return result.toByteArray();
	}
	
	public static byte[] readBytes(InputStream input, int bufferSize, CancelFlag cancelFlag) throws IOException {
		// An offset and end of 0 give a limit of 0, which copy treats as no limit, so the whole
		// stream is read and the input is closed.
		return readBytes(input, 0, 0, true, bufferSize, cancelFlag);
	}
	
	public static void copy(InputStream in, OutputStream out, long offset, long end, boolean closeInput, boolean closeOutput, int bufferSize, CancelFlag cancelFlag) throws IOException {
	    try {
	        byte[] buf = new byte[bufferSize];
	        // A limit of zero or less means copy to the end of the stream. Example: offset 10, end
	        // 110 and bufferSize 64 give a limit of 100, read as 64 then 36 bytes, stopping at a
	        // total of 100.
	        long limit = end - offset;
	        int len = buf.length;
	        if (limit > 0 && len > limit) len = (int)limit;
	        long total = 0;
	        // skip may skip fewer bytes than asked, so it is repeated; a skip of 0 reads one byte to
	        // tell a slow stream from its end.
	        long skipped = 0;
	        while (skipped < offset) {
	            long s = in.skip(offset - skipped);
	            if (s <= 0) {
	                if (in.read() == -1) break;
	                s = 1;
	            }
	            skipped += s;
	        }
	        int n;
	        do {
				n = in.read(buf, 0, len);
				if (n == -1) break;
				
				// The cancel check follows the read, so the chunk just read is dropped, not
				// written.
				if (cancelFlag != null && cancelFlag.isCancelled()) break;
				
				out.write(buf, 0, n);
				total += n;
	            if (limit > 0) {
	                if (total >= limit) break;
	                // Shrinks the next read so no more than limit bytes are taken from the stream.
	                if ((total + len) > limit) len = (int)(limit - total);
	            }
        } while (true);
    } finally {
	        if (closeOutput && out != null) {
		    	try {
					out.close();
				} catch (IOException e) {

    			}
	        }
	        if (closeInput && in != null) {
		    	try {
					in.close();
				} catch (IOException e) {
	
    			}
	        }
	}
    }
    
	public static String readText(InputStream input, String lineSeperator, CancelFlag cancelFlag) throws IOException {
		BufferedReader reader = null;
		try {
			reader =  new BufferedReader(new InputStreamReader(input));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				if (cancelFlag != null && cancelFlag.isCancelled()) {
					break;
				}
				// The separator is appended after every line, the last one included; a cancel
				// returns the lines read so far.
				sb.append(line).append(lineSeperator);
			}
			return sb.toString();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					
				}
			}
		}
	}
}
