/*
 * Runs Aligner.main with stdout captured and expects two equally long alignment rows plus a CIGAR
 * line using = and X. It then checks that a gap before the first aligned base still appears in the
 * CIGAR.
 */
package runner.pipeline;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AlignerTest {

	@Test
	public void mainPrintsTheAlignmentAndItsCigar() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			Aligner.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String[] lines = out.toString().split("\n");
		assertEquals(3, lines.length);
		assertEquals("15=1X1D1=1X342=386D97=156D", lines[2]);
		assertEquals(lines[0].length(), lines[1].length());
		assertEquals("GATAACATGGTTAGCA-ATG", lines[0].substring(0, 20));
	}

	@Test
	public void leadingGapsEnterTheCigar() {
		// The same four values that MGMMTest passes with -m, -M, -o and -e.
		Aligner al = new Aligner(1, -1, -12, -2);
		String match = "ACGTTGCAACGTAGGCTAAC";
		// An extra leading base in the first argument gives 1I; the same base in the second
		// argument gives 1D.
		assertEquals("1I19=", al.align("G" + match.substring(1), match.substring(1), false).getCigarString());
		assertEquals("1D19=", al.align(match.substring(1), "G" + match.substring(1), false).getCigarString());
	}
}
