/*
 * Tests the intron pipeline from count files through overlap to fold changes, on two tissues with
 * two replicates each, written to temporary files. Introns 1:301:501 and 1:1001:1201 are in all
 * four files, while 2:100:300 is missing from a2, so only tissue 1 has it in every replicate.
 */
package analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import genomic.GenomicRegion;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FoldChangeAnalyzerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private IntronCountAnalyzer ica;

	private File counts(String name, String... lines) throws Exception {
		File f = tmp.newFile(name);
		// Lines are joined by newlines plus a final one; the count analyzer skips empty lines.
		Files.writeString(f.toPath(), String.join("\n", lines) + "\n");
		return f;
	}

	@Before
	public void setUp() throws Exception {
		ica = new IntronCountAnalyzer(Arrays.asList(
				Arrays.asList(
						counts("a1", "1\t301\t501\t10\t12\t8\t9", "1\t1001\t1201\t5\t5\t5\t5", "2\t100\t300\t7\t7\t6\t6"),
						counts("a2", "1\t301\t501\t11\t13\t9\t9", "1\t1001\t1201\t4\t6\t3\t4")),
				Arrays.asList(
						counts("b1", "1\t301\t501\t20\t25\t18\t19", "1\t1001\t1201\t9\t9\t8\t8", "2\t100\t300\t3\t3\t3\t3"),
						counts("b2", "2\t100\t300\t3\t4\t3\t3", "1\t301\t501\t22\t21\t20\t20", "1\t1001\t1201\t10\t10\t9\t9"))));
	}

	@Test
	public void intervalsForEveryReplicatePairOfSharedIntrons() {
		FoldChangeAnalyzer fca = new FoldChangeAnalyzer(new IntronOverlapAnalyzer(ica));
		fca.analyze();

		// Intron keys become their seqname:start:stop strings, so lookups below go by text.
		Map<String, List<List<double[]>>> result = fca.getFoldChanges().entrySet().stream()
				.collect(Collectors.toMap(e -> e.getKey().toString(), e -> e.getValue()));
		// Only the two introns every replicate of both tissues has are expected; 2:100:300 drops
		// out through tissue 0.
		assertEquals(2, result.size());
		for (String intron : Arrays.asList("1:301:501", "1:1001:1201")) {
			assertEquals(4, result.get(intron).size());
			for (List<double[]> intervals : result.get(intron)) {
				assertEquals(16, intervals.size());
				for (double[] i : intervals) {
					// Every interval must have its lower bound below its upper and its upper at
					// most zero; tissue 1's counts are about twice tissue 0's for both introns.
					assertTrue(i[0] < i[1] && i[1] <= 0);
				}
				// wider credibility, wider interval
				assertTrue(intervals.get(3)[0] < intervals.get(0)[0] && intervals.get(3)[1] > intervals.get(0)[1]);
			}
		}
	}

	@Test
	public void overlapKeepsIntronsAllReplicatesHave() {
		IntronOverlapAnalyzer ioa = new IntronOverlapAnalyzer(ica);
		assertFalse(ioa.isAnalyzed());
		ioa.analyze();

		// Tissue 0 keeps only seqname 1, since a2 lacks 2:100:300; the set comparison works
		// because region equality ignores counts.
		assertEquals(Arrays.asList("1"), List.copyOf(ioa.getIntrons(0).keySet()));
		assertEquals(Set.of(new GenomicRegion("1", 301, 501, false), new GenomicRegion("1", 1001, 1201, false)),
				Set.copyOf(ioa.getIntrons(0).get("1")));
		assertEquals(2, ioa.getIntrons(1).size());
		// Tissue 1 keeps all three introns, although b2 lists 2:100:300 first.
		assertEquals(Arrays.asList(new GenomicRegion("2", 100, 300, false)), ioa.getIntrons(1).get("2"));
	}
}
