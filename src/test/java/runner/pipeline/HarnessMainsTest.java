/*
 * Puts a two-group fastM seed file, a copy of the test genome, a GTF and the config where the
 * harness mains read them. It runs CRReader and CRSplitter with stdout captured and checks the
 * counts they print. It then runs CRAligner and reads its SAM lines back from "PATH HERE", the
 * file that first held the GTF.
 */
package runner.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import helper.TestGenome;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The author's harness mains read fixed paths, relative on Linux: "C:/Daten/..." and "PATH HERE"
 * in the working folder (target/ under Maven).
 */
public class HarnessMainsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void harnessMainsCountSplitAndMapTheSeedFile() throws Exception {
		TestGenome genome = new TestGenome(tmp.getRoot());
		File daten = new File("C:/Daten");
		// The folder persists between runs, so mkdirs and REPLACE_EXISTING below let the test run
		// again.
		daten.mkdirs();
		String seq = genome.get("1", 151, 100);
		// Both reads are chromosome 1 bases 151-250. In a, the chains 0-50 to 151-201 and 50-100
		// to 201-251 are contiguous. In b, the second chain lands at 2151, outside G1.
		Files.writeString(new File(daten, "fw.fastq_overlaps.fastm").toPath(),
				"a\n1\ta\t" + seq + "\t0,50,151,201\t50,100,201,251\n\nb\n1\tb\t" + seq + "\t0,50,151,201\t50,100,2151,2201\n");
		Files.copy(genome.fasta.toPath(), new File(daten, "Homo_sapiens.GRCh37.75.dna.toplevel.fa").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.writeString(new File(daten, "Homo_sapiens.GRCh37.75.gtf").toPath(), TestGenome.GTF_G1);
		Files.writeString(new File("PATH HERE").toPath(), TestGenome.GTF_G1);
		Files.copy(genome.config.toPath(), new File(daten, "config.properties").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			CRReader.main(new String[0]);
			CRSplitter.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		List<String> counts = Arrays.asList(out.toString().split("\n"));
		// two groups; split reads with at least 1 chain: 3 (2 read ids), at least 2 chains: 1 (1 read id)
		assertEquals(Arrays.asList("2", "3", "2", "1", "1", "0", "0"), counts.subList(0, 7));
		// The two mains print 19 lines in all; only the first seven are pinned.
		assertEquals(19, counts.size());

		CRAligner.main(new String[0]);
		List<String> sam = Files.readAllLines(new File("PATH HERE").toPath());
		// Read a is an exact copy of 151-250, so it maps at 151 as 100=.
		assertTrue(sam.stream().anyMatch(l -> l.matches("a\t0\t1\t151\t.*\t100=\t.*")));
		assertTrue(sam.stream().anyMatch(l -> l.startsWith("b\t")));
	}
}
