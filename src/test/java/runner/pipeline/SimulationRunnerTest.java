/*
 * Writes a GTF with G1, G1.5 and a 40-base single-exon T3. SimulationRunner turns a counts table
 * into fw.fastq, rw.fastq and simulmapping.info, and the test checks that they agree with each
 * other and with the genome. ReadPair is then built by hand to check its genome regions across
 * T1's junction and where deletions and mutations land in each read. drawRead is checked to mutate
 * every base of both reads.
 */
package runner.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import genomic.Transcript;
import genomic.annotation.GenomeAnnotation;
import genomic.annotation.GenomeHeaderList;
import genomic.annotation.ReadPair;

import gnu.trove.map.hash.TIntCharHashMap;

import helper.TestGenome;
import helper.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import parser.GTFParser;

public class SimulationRunnerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestGenome genome;

	@Before
	public void setUp() throws Exception {
		genome = new TestGenome(tmp.getRoot());
		genome.write("genes.gtf", TestGenome.GTF_G1 + TestGenome.GTF_G15
				+ "2\ttest\texon\t2001\t2040\t.\t+\t.\tgene_id \"G3\"; transcript_id \"T3\";\n");
	}

	/** read id to [sequence, quality] */
	private Map<String, String[]> readFastQ(String name) throws Exception {
		// Records take four lines each, and the id drops the leading '@'.
		List<String> lines = Files.readAllLines(new File(genome.output, name).toPath());
		Map<String, String[]> reads = new HashMap<>();
		for (int x = 0; x < lines.size(); x += 4) {
			assertEquals("+", lines.get(x + 2));
			reads.put(lines.get(x).substring(1), new String[] {lines.get(x + 1), lines.get(x + 3)});
		}
		return reads;
	}

	private String genomeAt(String chr, String regvec) {
		// A regvec such as 281-301|501-511 is a list of half-open pieces, here 20 bases from 281
		// then 10 from 501.
		return Arrays.stream(regvec.split("\\|")).map(r -> r.split("-"))
				.map(r -> genome.get(chr, Integer.parseInt(r[0]), Integer.parseInt(r[1]) - Integer.parseInt(r[0])))
				.collect(Collectors.joining());
	}

	private static String differences(String a, String b) {
		// Gives comma-separated indexes where a and b differ, in the same format as the fw_mut and
		// rw_mut columns. b must be at least as long as a.
		return IntStream.range(0, a.length()).filter(i -> a.charAt(i) != b.charAt(i))
				.mapToObj(Integer::toString).collect(Collectors.joining(","));
	}

	@Test(timeout = 60000)
	public void simulatesReadPairsFromCounts() throws Exception {
		// T3 is shorter than the read length and gives no reads
		genome.write("counts.txt", "gene_id\ttranscript_id\tcount\nG1\tT1\t200\nG1.5\tT2\t50\nG3\tT3\t10\n");

		new SimulationRunner(new String[] {"-c", genome.config.getPath(), "-g", "genes.gtf", "-f", "genome.fa", "-s", "counts.txt",
				"-r", "50", "-l", "120", "-v", "10", "-e", "0.01", "-G", "0.01"});

		Map<String, String[]> fw = readFastQ("fw.fastq");
		Map<String, String[]> rw = readFastQ("rw.fastq");
		List<String> info = Files.readAllLines(new File(genome.output, "simulmapping.info").toPath());
		assertEquals("readid\tchr\tgene_id\ttranscript_id\tfw_regvec\trw_regvec\tfw_regvec_transcript\trw_regvec_transcript\tfw_mut\trw_mut", info.get(0));
		Map<String, Long> perTranscript = info.stream().skip(1).collect(Collectors.groupingBy(l -> l.split("\t")[3], Collectors.counting()));
		// Counts of 200 and 50 only bound the read numbers, so the draws may vary around them.
		assertTrue(perTranscript.toString(), perTranscript.get("T1") > 120 && perTranscript.get("T1") < 280);
		assertTrue(perTranscript.toString(), perTranscript.get("T2") > 20 && perTranscript.get("T2") < 80);
		assertEquals(2, perTranscript.size());
		assertEquals(info.size() - 1, fw.size());
		int checked = 0;
		for (String line : info.subList(1, info.size())) {
			String[] d = line.split("\t", -1);
			String[] fwRead = fw.get(d[0]), rwRead = rw.get(d[0]);
			assertEquals(fwRead[0].length(), fwRead[1].length());
			assertEquals(rwRead[0].length(), rwRead[1].length());
			// reads without a deleted base equal the genome at their regvec but at their mutations
			if (fwRead[0].length() == 50) {
				// fw_mut must list exactly the read positions that differ from the genome at
				// fw_regvec. The reverse read is compared against the reverse complement of
				// rw_regvec.
				assertEquals(line, d[8], differences(fwRead[0], genomeAt(d[1], d[4])));
				checked++;
			}
			if (rwRead[0].length() == 50) {
				assertEquals(line, d[9], differences(rwRead[0], Utils.getReverseComplement(genomeAt(d[1], d[5]))));
				checked++;
			}
		}
		// Ensures enough full-length reads were actually compared, not just skipped.
		assertTrue(checked > 200);
	}

	@Test
	public void readPairReportsRegionsAcrossJunctionsAndEditsAtReadPositions() throws Exception {
		GenomeAnnotation ga = GTFParser.parse(new File(genome.input, "genes.gtf").getPath());
		GenomeHeaderList ghl = GenomeHeaderList.generate(genome.fasta);
		Transcript t = ga.getTranscript("T1");
		String seq = ghl.getSequence(t, false);
		TIntCharHashMap mutations = new TIntCharHashMap();
		// Fragment positions 2 and 35 are transcript bases 182 and 215; each is set to the
		// complement, so it always differs.
		mutations.put(2, Utils.getComplement(seq.charAt(182)));
		mutations.put(35, Utils.getComplement(seq.charAt(215)));
		// fragment [180, 240) of the transcript: forward read [180, 210), reverse read [210, 240)
		ReadPair rp = new ReadPair(ghl, 180, 60, 30, mutations, Arrays.asList(0, 40));
		rp.setSource(t);
		rp.saveSeq(Utils.indel(Utils.mutate(seq, rp.getMutatedPos()), rp.getInDels()));

		// T1 positions 0-199 map to 101-300, so 180-210 becomes 281-301|501-511 and 210-240
		// becomes 511-541. Mutation 35 is reported as 23: base 215 is index 5 of the 29 reverse
		// bases, and 28 - 5 = 23.
		assertEquals(rp.getReadID() + "\t1\tG1\tT1\t281-301|501-511\t511-541\t180-210\t210-240\t1\t23\n", rp.toString());
		String fwExpected = seq.substring(181, 210);
		// The forward read starts at 181, so mutation 2, transcript 182, is read index 1.
		assertEquals(differences(fwExpected, rp.getReadFwd()), "1");
		String rwExpected = Utils.getReverseComplement(seq.substring(210, 220) + seq.substring(221, 240));
		assertEquals(differences(rwExpected, rp.getReadRev()), "23");
	}

	@Test
	public void mutationsReachEveryBaseOfBothReads() throws Exception {
		GenomeHeaderList ghl = GenomeHeaderList.generate(genome.fasta);
		String seq = genome.get("1", 1, 30);

		// The expected keys, 0-9 and 20-29, are every position of two 10-base reads at both ends
		// of the 30 bases.
		ReadPair rp = ghl.drawRead(seq, 10, 30, 1.0, 0);

		int[] mutated = rp.getMutatedPos().keys();
		Arrays.sort(mutated);
		assertEquals(IntStream.concat(IntStream.range(0, 10), IntStream.range(20, 30)).boxed().collect(Collectors.toList()),
				Arrays.stream(mutated).boxed().collect(Collectors.toList()));
	}
}
