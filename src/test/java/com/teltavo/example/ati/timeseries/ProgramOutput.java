package com.teltavo.example.ati.timeseries;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Test helper: runs an example program and hands back the lines it prints. */
public final class ProgramOutput {

	/** The main of a program. */
	public interface Program {
		void main(String[] args) throws Exception;
	}

	private ProgramOutput() {
	}

	public static String[] lines(Program program) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			program.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		return printed.toString().split("\n");
	}
}
