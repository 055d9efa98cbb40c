package analyzer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Where simulated read pairs go: the forward and reverse FASTQ files and the mapping info file.
 */
public class ReadPairAnalyzer {

	private final boolean mode;
	private final Writer fwd, rev, simulMapping;

	/**
	 * @param mode	true: reads are written out directly
	 */
	public ReadPairAnalyzer(boolean mode, File fw, File rw, File simulMapping) throws IOException {
		// All three files are opened and truncated here. The writers are buffered, so whoever
		// writes must flush and close them or output is lost.
		this.mode = mode;
		this.fwd = new BufferedWriter(new FileWriter(fw));
		this.rev = new BufferedWriter(new FileWriter(rw));
		this.simulMapping = new BufferedWriter(new FileWriter(simulMapping));
	}

	public boolean getMode() {return mode;}

	public Writer getFwdFastQWriter() {return fwd;}

	public Writer getRevFastQWriter() {return rev;}

	public Writer getSimulMappingWriter() {return simulMapping;}
}
