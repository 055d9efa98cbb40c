import analyzer.FoldChangeAnalyzer;
import analyzer.IntronCountAnalyzer;
import analyzer.IntronOverlapAnalyzer;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Log2 credible intervals of intron counts between two tissues of two replicates each:
 * java -cp target/mgmm.jar examples/FoldChangeExample.java A1 A2 B1 B2
 */
public class FoldChangeExample {

	/**
	 * Expects exactly four count files: the first tissue's two replicates, then the second's.
	 * Fewer arguments throw.
	 */
	public static void main(String[] args) throws Exception {
		List<List<File>> tissues = Arrays.asList(
				Arrays.asList(new File(args[0]), new File(args[1])),
				Arrays.asList(new File(args[2]), new File(args[3])));
		FoldChangeAnalyzer fca = new FoldChangeAnalyzer(new IntronOverlapAnalyzer(new IntronCountAnalyzer(tissues)));
		fca.analyze();
		// Prints one line per replicate pair of an intron, each interval as [lower, upper] to
		// three decimals.
		fca.getFoldChanges().forEach((intron, replicatePairs) -> replicatePairs.forEach(intervals ->
				System.out.println(intron + "\t" + intervals.stream()
						.map(i -> String.format("[%.3f, %.3f]", i[0], i[1]))
						.collect(Collectors.joining(" ")))));
	}
}
