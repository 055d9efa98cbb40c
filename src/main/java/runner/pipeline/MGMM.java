/*
 * Command-line entry point for a mapping run. It loads a GTF annotation and a FASTA index, then
 * streams seed records through a splitter, an aligner and a SAM writer. Runner's constructor runs
 * first: it parses the arguments and loads the config file, so the Config input and output paths
 * are ready when this class uses them. Each element from CRReader is turned into a ReadGroup by
 * CRSplitter. SAMPrinter then aligns each read with CRAligner and writes the SAM lines. All the
 * work happens inside the constructor.
 */
package runner.pipeline;

import genomic.annotation.GenomeAnnotation;
import genomic.annotation.GenomeHeaderList;

import helper.Config;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.cli.Option;

import parser.GTFParser;

public class MGMM extends Runner {

	/**
	 * Prints a fixed multi-line string to standard output, then passes the arguments to the
	 * constructor, which performs the whole run.
	 */
	public static void main(String[] args) {
		System.out.println("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\n"
						+"\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2588\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2500\u2500\u2500\u2500\u2588\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2500\u2500\u2500\u2588\u2550\u2550\u2550\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2550\u2550\u2550\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2550\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2500\u2500\u2588\u2550\u2550\u2550\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2550\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2588\u2550\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2500\u2500\u2588\u2550\u2550\u2588\u2588\u2580\u2500\u2500\u2500\u2500\u2580\u2588\u2588\u2588\u2588\u2588\u2580\u2500\u2500\u2500\u2500\u2580\u2588\u2588\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2500\u2588\u2588\u2588\u2588\u2588\u2588\u2500\u2500\u2588\u2580\u2588\u2500\u2500\u2588\u2588\u2588\u2500\u2500\u2588\u2580\u2588\u2500\u2500\u2588\u2588\u2588\u2588\u2588\u2588\n"
						+"\u2500\u2500\u2500\u2588\u2588\u2588\u2588\u2588\u2588\u2500\u2500\u2580\u2580\u2580\u2500\u2500\u2588\u2588\u2588\u2500\u2500\u2580\u2580\u2580\u2500\u2500\u2588\u2588\u2588\u2588\u2588\u2588\n"
						+"\u2500\u2500\u2500\u2500\u2588\u2550\u2550\u2580\u2588\u2584\u2500\u2500\u2500\u2500\u2584\u2588\u2588\u2500\u2588\u2588\u2584\u2500\u2500\u2500\u2500\u2584\u2588\u2580\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2500\u2500\u2588\u2550\u2550\u2550\u2550\u2580\u2588\u2588\u2588\u2588\u2588\u2580\u2500\u2500\u2500\u2580\u2588\u2588\u2588\u2588\u2588\u2580\u2550\u2550\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2500\u2500\u2588\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2500\u2500\u2588\u2550\u2550\u2550\u2550\u2550\u2550\u2580\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2500\u2590\u2593\u2593\u258c\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2590\u2593\u2593\u258c\n"
						+"\u2500\u2500\u2500\u2590\u2590\u2593\u2593\u258c\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2590\u2593\u2593\u258c\u258c\n"
						+"\u2500\u2500\u2500\u2588\u2550\u2550\u2590\u2593\u2584\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2584\u2593\u258c\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2588\u2550\u2550\u258c\u2550\u2590\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u258c\u2550\u2590\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2588\u2550\u2550\u2588\u2550\u2590\u2593\u2593\u2593\u2593\u2593\u2593\u2584\u2584\u2584\u2584\u2584\u2584\u2584\u2593\u2593\u2593\u2593\u2593\u2593\u258c\u2550\u2588\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2588\u2550\u2550\u2588\u2550\u2590\u2593\u2593\u2593\u2593\u2593\u2593\u2590\u2588\u2588\u2580\u2588\u2588\u258c\u2593\u2593\u2593\u2593\u2593\u2593\u258c\u2550\u2588\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2588\u2550\u2550\u2588\u2550\u2590\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2580\u2580\u2580\u2580\u2580\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u258c\u2550\u2588\u2550\u2550\u2588\n"
						+"\u2500\u2500\u2588\u2550\u2550\u2588\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2588\u2550\u2550\u2588\n"
						+"\u2500\u2584\u2588\u2550\u2550\u2588\u2590\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u258c\u2588\u2550\u2550\u2588\u2584\n"
						+"\u2500\u2588\u2588\u2588\u2588\u2588\u2590\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u258c\u2500\u2588\u2588\u2588\u2588\u2588\n"
						+"\u2500\u2588\u2588\u2588\u2588\u2588\u2588\u2590\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u258c\u2500\u2588\u2588\u2588\u2588\u2588\u2588\n"
						+"\u2500\u2500\u2580\u2588\u2580\u2588\u2500\u2500\u2590\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u2593\u258c\u2500\u2500\u2500\u2588\u2580\u2588\u2580\n"
						+"\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2590\u2593\u2593\u2593\u2593\u2593\u2593\u258c\u2590\u2593\u2593\u2593\u2593\u2593\u2593\u258c\n"
						+"\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2590\u2593\u2593\u2593\u2593\u258c\u2500\u2500\u2590\u2593\u2593\u2593\u2593\u258c\n"
						+"\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2584\u2588\u2588\u2588\u2588\u2580\u2500\u2500\u2500\u2500\u2580\u2588\u2588\u2588\u2588\u2584\n"
						+"\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2580\u2580\u2580\u2580\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2580\u2580\u2580\u2580");
		new MGMM(args);
	}

	/**
	 * Each file option is resolved the same way. An absolute path is used as given. Otherwise the
	 * value is appended directly to Config.getPathInput(), or to Config.getPathOutput() for -O,
	 * and no separator is inserted. For example, -g genes.gtf with an input path of data/ reads
	 * data/genes.gtf.
	 */
	public MGMM(String[] args) {
		// Must come first: it parses args, exits on -h or on a parse error, and loads the config
		// file that supplies the paths used below.
		super(args);
		try {
			System.out.println("Reading GTF file.");
			// The whole annotation is read up front because both the splitter and the aligner
			// below are built from it.
			GenomeAnnotation ga = new File(commandLine.getOptionValue('g')).isAbsolute() ?
			                      GTFParser.parse(commandLine.getOptionValue('g')) :
			                      GTFParser.parse(Config.getPathInput() + commandLine.getOptionValue('g'));
			System.out.println("Indexing FASTA file.");
			// The FASTA index from -f is passed to the aligner alongside the annotation; the two
			// must describe the same genome for alignments to line up.
			GenomeHeaderList ghl = new File(commandLine.getOptionValue('f')).isAbsolute() ?
			                       GenomeHeaderList.generate(new File(commandLine.getOptionValue('f'))) :
			                       GenomeHeaderList.generate(new File(Config.getPathInput() + commandLine.getOptionValue('f')));
			// The splitter is used as the map function of the seed stream, so it must turn each
			// seed element into the ReadGroup type that SAMPrinter consumes.
			CRSplitter crs = new CRSplitter(ga);
			// The SAM header path from -H is resolved against the input path like the other
			// inputs. The scoring values come straight from -m, -M, -o and -e as integers and from
			// -F as a double. A value that is not a number throws NumberFormatException, which the
			// IOException handler below does not catch, so it ends the run with a stack trace
			// rather than the short error message.
			final CRAligner cra = new CRAligner(ga, ghl,
				new File(commandLine.getOptionValue('H')).isAbsolute() ? new File(commandLine.getOptionValue('H')).toPath() : new File(Config.getPathInput() + commandLine.getOptionValue('H')).toPath(),
				Integer.parseInt(commandLine.getOptionValue('m')),
				Integer.parseInt(commandLine.getOptionValue('M')),
				Integer.parseInt(commandLine.getOptionValue('o')),
				Integer.parseInt(commandLine.getOptionValue('e')),
				Double.parseDouble(commandLine.getOptionValue('F'))
			);
			// Opening the FileWriter creates or truncates the output file, and the SAMPrinter
			// constructor immediately writes the aligner's SAM header into it. This only happens
			// after the GTF and FASTA have loaded, so a failure while reading them leaves an
			// existing output file untouched.
			SAMPrinter samPrinter = new SAMPrinter(cra, new File(commandLine.getOptionValue('O')).isAbsolute() ? new FileWriter(new File(commandLine.getOptionValue('O'))) : new FileWriter(new File(Config.getPathOutput() + commandLine.getOptionValue('O'))));
			System.out.println("Starting mapping.");
			try {
				// forEachOrdered keeps the stream's encounter order even for a parallel stream, so
				// read groups are written in the order CRReader delivers the seeds.
				CRReader.stream(new File(commandLine.getOptionValue('s')).isAbsolute() ? new File(commandLine.getOptionValue('s')) : new File(Config.getPathInput() + commandLine.getOptionValue('s')))
					.map(crs)
					.forEachOrdered(samPrinter);
			} finally {
				// close() flushes the writer, so output written before it may not reach the file
				// otherwise.
				samPrinter.close();
			}
		} catch (IOException e) {
			// Any IOException thrown in this block, including one from opening the output file,
			// ends the process with status 1 after a one-line message.
			System.err.println("Error while reading input files: " + e);
			System.exit(1);
		}
	}

	/**
	 * Adds the mapping options on top of -h and -c from Runner. Option letters are case-sensitive,
	 * so -m/-M, -o/-O and -h/-H are distinct options, and none of them may reuse h or c.
	 */
	@Override
	protected void addOptions() {
		// Every option here is required; if any is missing, parsing fails, and Runner prints usage
		// and exits with status 1.
		Option gtf = new Option("g", "gtf", true, "Main GTF file");
		gtf.setRequired(true);
		this.options.addOption(gtf);

		Option fasta = new Option("f", "fasta", true, "Main FASTA file");
		fasta.setRequired(true);
		this.options.addOption(fasta);

		Option fastM = new Option("s", "fastM", true, "FastM Seed file");
		fastM.setRequired(true);
		this.options.addOption(fastM);

		Option samHeader = new Option("H", "samHeader", true, "SAM Header file");
		samHeader.setRequired(true);
		this.options.addOption(samHeader);

		Option output = new Option("O", "output", true, "Output file");
		output.setRequired(true);
		this.options.addOption(output);

		// Only the string is stored at parse time. The constructor converts -m, -M, -o and -e with
		// Integer.parseInt, and nothing here checks the signs given in the descriptions.
		Option match = new Option("m", "match", true, "Match cost (Positive Integer)");
		match.setRequired(true);
		this.options.addOption(match);

		Option misMatch = new Option("M", "mismatch", true, "Mismatch cost (Negative Integer for penalty)");
		misMatch.setRequired(true);
		this.options.addOption(misMatch);

		Option gapOp = new Option("o", "gapOpen", true, "Gap Open Cost (Negative Integer for penalty)");
		gapOp.setRequired(true);
		this.options.addOption(gapOp);

		Option gapEx = new Option("e", "gapExtend", true, "Gap Extend Cost (Negative Integer for penalty)");
		gapEx.setRequired(true);
		this.options.addOption(gapEx);

		// Converted with Double.parseDouble in the constructor; the [0-1] range in the description
		// is not enforced by this class.
		Option fuzzy = new Option("F", "fuzzy", true, "Fuzzyness for Intron Pathing [0-1] (Recommmended: 0.05)");
		fuzzy.setRequired(true);
		this.options.addOption(fuzzy);
	}

}
