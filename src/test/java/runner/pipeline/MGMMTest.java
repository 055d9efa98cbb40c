/*
 * Writes a GTF with G1, a two-exon minus-strand G3 and three G4 transcripts that differ only in
 * their intron. MGMM then runs in process on a fastM seed file and a SAM header, and each read's
 * SAM columns are checked. A child JVM exposes MGMM's exit status for help, a missing GTF and a
 * failing write. CRSplitter and CRReader are also tested directly, for chain merging and for
 * stopping at a malformed fastM line.
 */
package runner.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import genomic.annotation.GenomeAnnotation;

import helper.TestGenome;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import minion.ChainedRead;
import minion.ReadGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import parser.GTFParser;

public class MGMMTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestGenome genome;

	@Before
	public void setUp() throws Exception {
		genome = new TestGenome(tmp.getRoot());
		// G3's exons 2001-2200 and 2401-2600 leave a 200-base intron, which gives the
		// minusJunction read its 200N.
		genome.write("genes.gtf", TestGenome.GTF_G1
				+ "2\ttest\texon\t2001\t2200\t.\t-\t.\tgene_id \"G3\"; transcript_id \"T3\";\n"
				+ "2\ttest\texon\t2401\t2600\t.\t-\t.\tgene_id \"G3\"; transcript_id \"T3\";\n"
				// G4: T4a keeps the intron [301, 341) of T4b, T4c has a longer one [301, 345)
				+ "2\ttest\texon\t101\t700\t.\t+\t.\tgene_id \"G4\"; transcript_id \"T4a\";\n"
				+ "2\ttest\texon\t101\t300\t.\t+\t.\tgene_id \"G4\"; transcript_id \"T4b\";\n"
				+ "2\ttest\texon\t341\t700\t.\t+\t.\tgene_id \"G4\"; transcript_id \"T4b\";\n"
				+ "2\ttest\texon\t101\t300\t.\t+\t.\tgene_id \"G4\"; transcript_id \"T4c\";\n"
				+ "2\ttest\texon\t345\t700\t.\t+\t.\tgene_id \"G4\"; transcript_id \"T4c\";\n");
	}

	/** transcript T1: positions 0-199 are 101-300, 200-399 are 501-700 */
	private String transcript(int from, int to) {
		// Positions are half-open on T1's spliced sequence, so transcript(150, 250) is genome
		// 251-300 followed by 501-550.
		return (genome.get("1", 101, 200) + genome.get("1", 501, 200)).substring(from, to);
	}

	private static String group(String name, String chr, String seq, String... chains) {
		// A one-read group: the read name line, then chromosome, read id, sequence and one
		// tab-separated field per chain. Each chain is transStart,transStop,geneStart,geneStop,
		// the order CRReader is checked for below.
		return name + "\n" + chr + "\t" + name + "\t" + seq + "\t" + String.join("\t", chains) + "\n";
	}

	@Test
	public void mapsSeedChainsToSam() throws Exception {
		// Some seeds cover only part of a read, and the alignment must extend them. tail's single
		// chain covers read bases 0-60, yet the read continues past exon 1 into 501. fromExon1End
		// starts with base 300 while its chain begins at read base 20. head and at501 start 20
		// bases before their chain. shortChain's chain stops one base short.
		genome.write("reads.fastm", String.join("\n",
				group("exon1", "1", genome.get("1", 151, 100), "0,100,151,251"),
				group("junction", "1", transcript(150, 250), "0,50,251,301", "50,100,501,551"),
				group("head", "1", genome.get("1", 531, 100), "20,100,551,631"),
				group("tail", "1", transcript(140, 240), "0,60,241,301"),
				group("at501", "1", genome.get("1", 501, 100), "20,100,521,601"),
				group("shortChain", "1", genome.get("1", 151, 100), "0,99,151,250"),
				group("fromExon1End", "1", transcript(199, 299), "20,100,520,600"),
				group("toExon1End", "1", transcript(100, 200), "0,60,201,261"),
				group("chr2", "2", genome.get("2", 1001, 100), "0,100,1001,1101"),
				group("minusJunction", "2", genome.get("2", 2151, 50) + genome.get("2", 2401, 50), "0,50,2151,2201",
						"50,100,2401,2451"),
				group("retained", "2", genome.get("2", 251, 100), "91,100,342,351"),
				group("shortIntron", "2", genome.get("2", 251, 50) + genome.get("2", 341, 50), "0,50,251,301", "50,100,341,391")));
		// Only the @HD and @SQ lines are expected back; the @PG line does not appear in out.sam.
		genome.write("header.sam", "@HD\tVN:1.0\n@SQ\tSN:1\tLN:3000\n@SQ\tSN:2\tLN:3000\n@PG\tID:x\n");

		// genes.gtf, genome.fa, reads.fastm and header.sam are written to the input folder, and
		// out.sam is read from the output folder, both named by the config.
		new MGMM(new String[] {"-c", genome.config.getPath(), "-g", "genes.gtf", "-f", "genome.fa", "-s", "reads.fastm",
				"-H", "header.sam", "-O", "out.sam", "-m", "1", "-M", "-1", "-o", "-12", "-e", "-2", "-F", "0.05"});

		List<String> lines = Files.readAllLines(new File(genome.output, "out.sam").toPath());
		assertEquals(Arrays.asList("@HD\tVN:1.0", "@SQ\tSN:1\tLN:3000", "@SQ\tSN:2\tLN:3000"), lines.subList(0, 3));
		// A junction shows as 200N because the intron 301-500 is 200 bases. fromExon1End starts at
		// 300 with 1=, then 99 bases from 501. chr2 lies outside every gene in this GTF and is
		// expected unmapped: flag 4, position 0, CIGAR *. shortIntron's 40N matches T4b's intron
		// 301-340. retained stays 100= inside T4a's exon.
		assertEquals(Arrays.asList(
				"exon1\t0\t1\t151\t100=",
				"junction\t0\t1\t251\t50=200N50=",
				"head\t0\t1\t531\t100=",
				"tail\t0\t1\t241\t60=200N40=",
				"at501\t0\t1\t501\t100=",
				"shortChain\t0\t1\t151\t100=",
				"fromExon1End\t0\t1\t300\t1=200N99=",
				"toExon1End\t0\t1\t201\t100=",
				"chr2\t4\t2\t0\t*",
				"minusJunction\t0\t2\t2151\t50=200N50=",
				"retained\t0\t2\t251\t100=",
				"shortIntron\t0\t2\t251\t50=40N50="),
				lines.subList(3, lines.size()).stream().map(l -> {
					String[] d = l.split("\t");
					// Keeps read name, flag, chromosome, position and CIGAR, and skips column 4,
					// the mapping quality.
					return String.join("\t", d[0], d[1], d[2], d[3], d[5]);
				}).collect(Collectors.toList()));
	}

	private static int run(List<String> args) throws Exception {
		// Starts MGMM's main in a new JVM with the same class path, so its exit status can be read
		// without ending the test JVM. Its output is thrown away.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), MGMM.class.getName()));
		cmd.addAll(args);
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
	}

	@Test
	public void helpStopsAndFailuresEndWithANonZeroStatus() throws Exception {
		genome.write("reads.fastm", group("exon1", "1", genome.get("1", 151, 100), "0,100,151,251"));
		genome.write("header.sam", "@HD\tVN:1.0\n");
		List<String> args = new ArrayList<>(Arrays.asList("-c", genome.config.getPath(), "-g", "genes.gtf", "-f", "genome.fa",
				"-s", "reads.fastm", "-H", "header.sam", "-O", "out.sam", "-m", "1", "-M", "-1", "-o", "-12", "-e", "-2", "-F", "0.05"));

		// Only -c and the config path, which gives status 1.
		assertEquals(1, run(args.subList(0, 4)));
		args.add("-h");
		// -h after the full arguments returns 0 before anything is written.
		assertEquals(0, run(args));
		assertFalse(new File(genome.output, "out.sam").exists());
		args.remove("-h");
		// Index 3 is the -g value.
		args.set(3, "missing.gtf");
		assertEquals(1, run(args));
		args.set(3, "genes.gtf");
		// Index 11 is the -O value; writes to /dev/full fail, so the run must end with 1.
		args.set(11, "/dev/full");
		assertEquals(1, run(args));
	}

	@Test
	public void splitterMergesChainsOnlyWhereOneGeneSpansThem() throws Exception {
		GenomeAnnotation ga = GTFParser.parse(new File(genome.input, "genes.gtf").getPath());
		// junction's chains meet at read base 50 and map to G1's two exons. apart's second chain
		// lands at 2001, where no gene spans both chains. overlap's chains share read bases 40-50.
		ReadGroup in = new ReadGroup(Arrays.asList("r",
				"1\tjunction\tSEQ\t0,50,251,301\t50,100,501,551",
				"1\tapart\tSEQ\t0,50,251,301\t50,100,2001,2051",
				"1\toverlap\tSEQ\t0,50,251,301\t40,100,501,561"));

		ReadGroup out = new CRSplitter(ga).apply(in);

		assertEquals("r", out.getReadName());
		// Merged chains stay one read with two chains; the others become two one-chain reads under
		// the same read id.
		assertEquals(Arrays.asList("junction:2", "apart:1", "apart:1", "overlap:1", "overlap:1"),
				out.stream().map(r -> r.getReadID() + ":" + r.getChains().size()).collect(Collectors.toList()));
	}

	@Test
	public void readerParsesFastMAndFailsAtAMalformedLine() throws Exception {
		// r1b has no chain field. r2's read line stops after its id. r3 follows the malformed
		// group.
		File fastM = genome.write("reads.fastm", "r1\n1\tr1a\tACGT\t0,4,11,15\n1\tr1b\tACGT\n\nr2\n1\tbroken\n\nr3\n1\tr3\tACGT\t0,4,11,15\n");
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		Iterator<ReadGroup> groups = CRReader.stream(fastM).sequential().iterator();
		ReadGroup g = groups.next();
		try {
			groups.next();
			// Reaching this line means the stream ended quietly at r2 instead of throwing.
			fail("a malformed group must not end the stream as if the file ended there");
		} catch (IllegalStateException expected) {
		} finally {
			System.setErr(stderr);
		}

		assertEquals("r1", g.getReadName());
		ChainedRead read = g.get(0);
		assertEquals(Arrays.asList("1", "r1a", "ACGT"), Arrays.asList(read.getChr(), read.getReadID(), read.getSeq()));
		assertEquals(Arrays.asList(0, 4, 11, 15), Arrays.asList(read.getChains().get(0).getTransStart(),
				read.getChains().get(0).getTransStop(), read.getChains().get(0).getGeneStart(), read.getChains().get(0).getGeneStop()));
		// A read line without chains still parses, with an empty chain list.
		assertTrue(g.get(1).getChains().isEmpty());
		assertTrue(err.toString().contains("Error while trying to read line 5 from fastM file."));
	}
}
