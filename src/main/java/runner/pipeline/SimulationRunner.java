/*
 * Generates simulated paired reads. It loads a GTF annotation and a FASTA index, reads
 * per-transcript counts from a tab-separated file, and passes them with the fragment, error and
 * indel settings to GenomeHeaderList.drawReads. Reads go to fw.fastq and rw.fastq, and per-read
 * mapping details go to simulmapping.info under the output path, all through one ReadPairAnalyzer.
 * Every input option is appended to Config.getPathInput() without any check for absolute paths.
 */
package runner.pipeline;

import analyzer.ReadPairAnalyzer;

import genomic.Transcript;
import genomic.annotation.FeatureComparator;
import genomic.annotation.GenomeAnnotation;
import genomic.annotation.GenomeHeaderList;

import helper.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.TreeMap;

import org.apache.commons.cli.Option;

import parser.GTFParser;

public class SimulationRunner extends Runner {

	/**
	 * Not final because it is assigned inside a try block; the matching catch exits the process.
	 */
	private GenomeAnnotation ga;
	private final GenomeHeaderList ghl;
	private final File simulFile;

	public static void main(String[] args) {
		new SimulationRunner(args);
	}

	public SimulationRunner(String[] args) {
		super(args);

		try {
			this.ga = GTFParser.parse(Config.getPathInput() + commandLine.getOptionValue('g'));
		} catch (IOException e) {
			System.err.println("Error while reading GTF file");
			System.exit(1);
		}

		this.ghl = GenomeHeaderList.generate(new File(Config.getPathInput() + commandLine.getOptionValue('f')));
		this.simulFile = new File(Config.getPathInput() + commandLine.getOptionValue('s'));

		// Keyed by FeatureComparator, so two lines naming transcripts that the comparator treats
		// as equal keep only the later count.
		TreeMap<Transcript, Integer> counts = new TreeMap<>(new FeatureComparator());

		try (BufferedReader reader = new BufferedReader(new FileReader(simulFile))) {
			// skip the header line
			reader.readLine();
			String line;
			while ((line = reader.readLine()) != null) {
				// Column 1 is the transcript id looked up in the annotation and column 2 is the
				// count; column 0 is not used. For example, fields id, T1 and 5 map transcript T1
				// to 5.
				String[] data = line.split("\t");
				counts.put(ga.getTranscript(data[1]), Integer.parseInt(data[2]));
			}
		} catch (IOException e) {
			// This handler does not exit, so the simulation continues with whatever counts were
			// read before the error.
			System.err.println("Error while reading simulmapping file");
		}

		try {
			ReadPairAnalyzer rpa = new ReadPairAnalyzer(true, new File(Config.getPathOutput() + "fw.fastq"), new File(Config.getPathOutput() + "rw.fastq"), new File(Config.getPathOutput() + "simulmapping.info"));
			// The column header is written and flushed before any reads are drawn, so it comes
			// first in simulmapping.info.
			rpa.getSimulMappingWriter().append("readid\tchr\tgene_id\ttranscript_id\tfw_regvec\trw_regvec\tfw_regvec_transcript\trw_regvec_transcript\tfw_mut\trw_mut\n").flush();
			// Without -r, -1 is passed as the read length. The error rate from -e is passed before
			// the indel rate from -G, the reverse of the order in which the options are declared.
			ghl.drawReads(counts, commandLine.hasOption('r') ? Integer.parseInt(commandLine.getOptionValue('r')) : -1, Integer.parseInt(commandLine.getOptionValue('l')), Integer.parseInt(commandLine.getOptionValue('v')), Double.parseDouble(commandLine.getOptionValue('e')), Double.parseDouble(commandLine.getOptionValue('G')), rpa);
		} catch (IOException e) {
			System.err.println("Error while writing to output");
			System.exit(1);
		}
	}

	@Override
	protected void addOptions() {
		Option gtf = new Option("g", "gtf", true, "Main GTF file");
		gtf.setRequired(true);
		this.options.addOption(gtf);

		Option fasta = new Option("f", "fasta", true, "Main FASTA file");
		fasta.setRequired(true);
		this.options.addOption(fasta);

		Option simFile = new Option("s", "simFile", true, "Simulation count file");
		simFile.setRequired(true);
		this.options.addOption(simFile);

		Option readLen = new Option("r", "readLength", true, "Read length");
		readLen.setRequired(false);
		this.options.addOption(readLen);

		Option fragLen = new Option("l", "fragLength", true, "Average fragment length");
		fragLen.setRequired(true);
		this.options.addOption(fragLen);

		Option fragVar = new Option("v", "readVariance", true, "Fragment length variance");
		fragVar.setRequired(true);
		this.options.addOption(fragVar);

		Option inDel = new Option("G", "inDelRate", true, "InDel rate [0-1]");
		inDel.setRequired(true);
		this.options.addOption(inDel);

		Option errRate = new Option("e", "errRate", true, "Sequencing error rate [0-1]");
		errRate.setRequired(true);
		this.options.addOption(errRate);
	}

}
