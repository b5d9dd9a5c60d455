/*
 * Collects printed text into a line buffer and sends each completed line to the class log at info
 * level when any println variant is called. Print, append and println overloads all funnel into
 * one shared StringBuilder, and println() empties it after logging. Flush, close and the
 * error-state methods do nothing, and checkError always reports no error. Byte-array writes and
 * the printf/format calls return without recording anything.
 */
package com.raldaro.adk.runtime.service.web;

import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;

public class WebLogger extends PrintStream {
	private static final Log log = new Log(WebLogger.class);

	/**
	 * Holds the text of the current line; every print and append overload adds to it, and
	 * println() logs and clears it.
	 */
	private StringBuilder lineBuilder = new StringBuilder();

	/**
	 * Opens a file named WebLogger.tmp in the working directory as the underlying stream; the file
	 * can fail to open, which is why this constructor declares IOException.
	 */
	public WebLogger() throws IOException {
		super("WebLogger.tmp");
	}

	public WebLogger(OutputStream pOut) {
		super(pOut);
	}

	/**
	 * The overrides below keep the underlying stream untouched: close leaves it open, and no error
	 * flag is ever raised or read.
	 */
	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	@Override
	public boolean checkError() {
		return false;
	}

	@Override
	protected void setError() {
	}

	@Override
	protected void clearError() {
	}

	@Override
	public void write(int pB) {
		lineBuilder.append(Integer.toString(pB));
	}

	@Override
	public void write(byte[] pBuf, int pOff, int pLen) {
	}

	@Override
	public void print(boolean pB) {
		lineBuilder.append(Boolean.toString(pB));
	}

	@Override
	public void print(char pC) {
		lineBuilder.append(pC);
	}

	@Override
	public void print(int pI) {
		lineBuilder.append(Integer.toString(pI));
	}

	@Override
	public void print(long pL) {
		lineBuilder.append(Long.toString(pL));
	}

	@Override
	public void print(float pF) {
		lineBuilder.append(Float.toString(pF));
	}

	@Override
	public void print(double pD) {
		lineBuilder.append(Double.toString(pD));
	}

	@Override
	public void print(char[] pS) {
		lineBuilder.append(pS);
	}

	@Override
	public void print(String pS) {
		lineBuilder.append(pS);
	}

	@Override
	public void print(Object pObj) {
		// Writes "null" for a null object, as PrintStream does, so toString is called only on a
		// non-null value.
		if (pObj == null) {
			lineBuilder.append("null");
		} else {
			lineBuilder.append(pObj.toString());
		}
	}

	@Override
	public void println() {
		// An empty buffer still produces a log call with an empty message.
		log.info(lineBuilder.toString());

		// Reset
		lineBuilder.setLength(0);
	}

	@Override
	public void println(boolean pX) {
		// Each value goes through the matching print overload first, so it is converted the same
		// way as a plain print before the line is logged.
		print(pX);
		println();
	}

	@Override
	public void println(char pX) {
		print(pX);
		println();
	}

	@Override
	public void println(int pX) {
		print(pX);
		println();
	}

	@Override
	public void println(long pX) {
		print(pX);
		println();
	}

	@Override
	public void println(float pX) {
		print(pX);
		println();
	}

	@Override
	public void println(double pX) {
		print(pX);
		println();
	}

	@Override
	public void println(char[] pX) {
		print(pX);
		println();
	}

	@Override
	public void println(String pX) {
		print(pX);
		println();
	}

	@Override
	public void println(Object pX) {
		print(pX);
		println();
	}

	@Override
	public PrintStream printf(String pFormat, Object... pArgs) {
		return this;
	}

	@Override
	public PrintStream printf(Locale pL, String pFormat, Object... pArgs) {
		return this;
	}

	@Override
	public PrintStream format(String pFormat, Object... pArgs) {
		return this;
	}

	@Override
	public PrintStream format(Locale pL, String pFormat, Object... pArgs) {
		return this;
	}

	@Override
	public PrintStream append(CharSequence pCsq) {
		// StringBuilder appends a null sequence as the text "null".
		lineBuilder.append(pCsq);
		return this;
	}

	@Override
	public PrintStream append(CharSequence pCsq, int pStart, int pEnd) {
		lineBuilder.append(pCsq, pStart, pEnd);
		return this;
	}

	@Override
	public PrintStream append(char pC) {
		lineBuilder.append(pC);
		return this;
	}
}
