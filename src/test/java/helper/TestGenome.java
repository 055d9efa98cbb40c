package helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

/**
 * Test input: a FASTA genome of two random 3000-base chromosomes "1" and "2" (60 bases a line) in
 * an input folder, an output folder, and a config that points at them, loaded into {@link Config}.
 */
public class TestGenome {

	/** Gene G1 on chromosome 1, '+': exons 101-300 and 501-700 of transcript T1. */
	public static final String GTF_G1 =
			"1\ttest\tgene\t101\t700\t.\t+\t.\tgene_id \"G1\"; gene_name \"ABC\"; gene_biotype \"protein_coding\";\n"
			+ "1\ttest\ttranscript\t101\t700\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\"; gene_name \"ABC\";\n"
			+ "1\ttest\texon\t101\t300\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\"; exon_number \"1\";\n"
			+ "1\ttest\texon\t501\t700\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\"; exon_number \"2\";\n";
	/** Gene G1.5 on chromosome 2, '-': one exon 1001-1400 of transcript T2. */
	public static final String GTF_G15 =
			"2\ttest\tgene\t1001\t1400\t.\t-\t.\tgene_id \"G1.5\"; gene_name \"XYZ\"; gene_biotype \"lncRNA\";\n"
			+ "2\ttest\ttranscript\t1001\t1400\t.\t-\t.\tgene_id \"G1.5\"; transcript_id \"T2\";\n"
			+ "2\ttest\texon\t1001\t1400\t.\t-\t.\tgene_id \"G1.5\"; transcript_id \"T2\";\n";

	public final File input, output, config, fasta;
	private final Map<String, String> chromosomes = new LinkedHashMap<>();

	public TestGenome(File dir) throws IOException {
		input = new File(dir, "in");
		output = new File(dir, "out");
		input.mkdirs();
		output.mkdirs();
		// The fixed seed gives the same chromosomes on every run, so exact expected results stay
		// valid.
		Random random = new Random(7);
		StringBuilder sb = new StringBuilder();
		for (String chr : new String[] {"1", "2"}) {
			StringBuilder seq = new StringBuilder();
			for (int x = 0; x < 3000; x++) {
				seq.append("ACGT".charAt(random.nextInt(4)));
			}
			chromosomes.put(chr, seq.toString());
			// Only chromosome and base counts vary in this header; the rest of the line has the
			// shape the parser is fed in every test.
			sb.append(">").append(chr).append(" dna:chromosome chromosome:GRCh37:").append(chr).append(":1:3000:1 REF\n");
			// 3000 is a multiple of 60, so each chromosome has exactly 50 full lines and seq is
			// never read past its end.
			for (int x = 0; x < 3000; x += 60) {
				sb.append(seq, x, x + 60).append("\n");
			}
		}
		fasta = write("genome.fa", sb.toString());
		config = new File(dir, "config.properties");
		// Names given to write() resolve in path.input. Caches and results go to path.output.
		Files.writeString(config.toPath(), "path.input=" + input + "\npath.output=" + output + "\npath.tmp=" + dir + "\n");
		// The config is loaded here, so a test can call code that reads Config as soon as the
		// genome exists.
		Config.setProperties(config);
	}

	/**
	 * @return	the bases [pos, pos + length) of a chromosome, pos 1-based
	 */
	public String get(String chr, int pos, int length) {
		// Positions are 1-based, so get("1", 101, 200) is substring(100, 300), bases 101-300. An
		// unknown chromosome throws a NullPointerException.
		return chromosomes.get(chr).substring(pos - 1, pos - 1 + length);
	}

	public File write(String name, String text) throws IOException {
		// Files always go into the input folder, and an existing file is overwritten.
		File f = new File(input, name);
		Files.writeString(f.toPath(), text);
		return f;
	}
}
