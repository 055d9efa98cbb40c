/*
 * Aligns a read against a reference sequence with affine gap costs using three dynamic-programming
 * tables, then traces back from an end cell to build two gapped strings and a list of CIGAR runs,
 * wrapped in an Alignment. With freeShift, the end cell is the best one in the last row or column
 * rather than the bottom-right corner. score recomputes an alignment's value from its CIGAR string
 * with the same four parameters.
 */
package runner.pipeline;

import cysaria.Alignment;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class Aligner {

	/**
	 * A gap of length k costs go + k*ge in both align and score; with go -12 and ge -2, a 3-base
	 * gap scores -18.
	 */
	private final int go, ge, match, mismatch;

	public static void main(String[] args) throws IOException {
		// The constructor takes match, mismatch, gap open and gap extend in that order.
		Aligner al = new Aligner(1, -1, -12, -2);
		Alignment output = al.align("GATAACATGGTTAGCAATGTTGCACGGGGTGCCGACCGTGGACTCCTCCCCGGGTGTGGCTCCTTCATCTGACAACATGCAACCGCTACCACCATCGATTGATTCAGCGGACGGTGTTGTTGTCATAGATTCGGCACATTTCCCTTGTAGGTGTGAAATCACTTAGCTTCGCGCCGTAGTCTTATGGCAAAACCGATGGACTATGTTTCGGGTAGCACCAGGAGTCTGTAGCACGTGCATCTCAACGTGGCGTGCGTACACCTTAATCACCGCTTCATGCTAAGGATCTGGCTGCATGCTATGTTGATACGCCTACACTGCTCGAAGAAAATATACGAAGCGGGCGGCCTGGCCGGAGCGGAAGAGTTAAGACCATTGGAAGTAGGGATAGTTTCGAACCTCGGTTACTAGTCCCAATAAGGGAACCCTGTCTGAAGGATGAGTGTCAGCCAGTGTA", "GATAACATGGTTAGCCGAAGTTGCACGGGGTGCCGACCGTGGACTCCTCCCCGGGTGTGGCTCCTTCATCTGACAACATGCAACCGCTACCACCATCGATTGATTCAGCGGACGGTGTTGTTGTCATAGATTCGGCACATTTCCCTTGTAGGTGTGAAATCACTTAGCTTCGCGCCGTAGTCTTATGGCAAAACCGATGGACTATGTTTCGGGTAGCACCAGGAGTCTGTAGCACGTGCATCTCAACGTGGCGTGCGTACACCTTAATCACCGCTTCATGCTAAGGATCTGGCTGCATGCTATGTTGATACGCCTACACTGCTCGAAGAAAATATACGAAGCGGGCGGCCTGGCCGGAGCGCTACCGCATCGACGCGTATTCGTTTACTGTTAATTGCTGACACATGAGCAATATTGTAGACCGTCAATTTCAGCCCTCTTATCCTCGGCGTTGTGTGTCAAATGGCGTAGATCTGGATTGACTCTATGACGGTATCTGCTGATCGGTAGGGAGACCGAGAATCTATCGGGCTATGTCACTAAAACTTTCCAAACACCCCGTGTCGATACTGAACGAATCGATGCACACTCCCTTCCTTGAAAACGCACAATCATACAAGTGGGCACATGATGCGTACGCCCATCTAATACATCCAACTCTCTACGCCCTCTTCAAGAGCTGGAAGGGCACCCTGCACTTGGATAAGTGATAACCTCGTAAGGCAAGCTCGTACCGTCATTCATGCGGAAGAGTTAAGACCATTGGAAGTAGGGATAGTTTCGAACCTCGGTTACTAGTCCCAATAAGGGAACCCTGTCTGAAGGATGAGTGTCAGCCAGTGTAACCCGATGAGGTACCCAGAAGTCGAACTGGGCCAGACAACCCGGCGCTAACGCACTCAAACCCGGGGCCCGACGCGACATATCAGCTAAGAGTAGGCCGGGAGTGTAGACCTTTGGGGTTGAATAAATCTATTGTACTAATCGGCTTCAACGAGCC",
				false);
		System.out.println(output);
	}

	public Aligner(int match, int mismatch, int go, int ge) {
		this.match = match;
		this.mismatch = mismatch;
		this.go = go;
		this.ge = ge;

	}

	public Alignment align(String read, String seq, boolean freeShift) {
		if (seq == null || read == null) {
			return new Alignment();
		}
		final int n = read.length();
		final int m = seq.length();
		// Sequences of 400000 or more characters are refused, since the three tables each hold
		// (n+1)(m+1) ints.
		if (!isCloseToLinear(n, m))
			return new Alignment();

		// MAIN[i][j] is the best score for the first i read characters against the first j
		// sequence characters; INS and DEL hold the best score for alignments ending in a gap of
		// that kind.
		int[][] MAIN = new int[n + 1][m + 1];
		int[][] DEL = new int[n + 1][m + 1]; // moving horizontal in aligngraph (gap in seq0) ---
		int[][] INS = new int[n + 1][m + 1]; // moving vertical in aligngraph (gap in seq1) |
		MAIN[0][0] = 0;
		for (int i = 1; i <= n; i++) {
			MAIN[i][0] = go + i * ge;
			// This large negative value works as minus infinity, so max never picks a gap state
			// that cannot exist on the border.
			DEL[i][0] = -(1 << 30);
		}

		for (int j = 1; j <= m; j++) {
			MAIN[0][j] = go + j * ge;
			INS[0][j] = -(1 << 30);
		}
		char[] seq0 = read.toCharArray();
		char[] seq1 = seq.toCharArray();
		StringBuilder seqBuild0 = new StringBuilder();
		StringBuilder seqBuild1 = new StringBuilder();
		List<int[]> cigarBuilder = new LinkedList<>();

		for (int i = 1; i <= seq0.length; i++) {
			for (int j = 1; j <= seq1.length; j++) {
				final char c0 = seq0[i - 1];
				final char c1 = seq1[j - 1];
				final int substCost = c0 == c1 ? this.match : this.mismatch;

				INS[i][j] = Math.max(INS[i - 1][j] + this.ge, MAIN[i - 1][j] + this.go + this.ge);
				DEL[i][j] = Math.max(DEL[i][j - 1] + this.ge, MAIN[i][j - 1] + this.go + this.ge);
				MAIN[i][j] = Math.max(MAIN[i - 1][j - 1] + substCost, Math.max(INS[i][j], DEL[i][j]));
			}
		}
		int max0 = seq0.length;
		int max1 = seq1.length;
		// Characters after the chosen end cell are not included in the aligned strings or the
		// CIGAR.
		if (freeShift) {
			int maxVal = MAIN[max0][max1];
			for (int i = 0; i <= seq0.length; i++) {
				if (MAIN[i][seq1.length] > maxVal) {
					maxVal = MAIN[i][seq1.length];
					max0 = i;
					max1 = seq1.length;
				}
			}
			for (int i = 0; i <= seq1.length; i++) {
				if (MAIN[seq0.length][i] > maxVal) {
					maxVal = MAIN[seq0.length][i];
					max0 = seq0.length;
					max1 = i;
				}
			}
		}

		// Builds the strings backwards from the end cell; on equal scores, deletion wins over
		// insertion and insertion over the diagonal.
		while (max0 > 0 && max1 > 0) {
			int cigarCount = 0;
			char cigarTag;
			if (MAIN[max0][max1] == DEL[max0][max1]) { // DELETION
				while (true) {
					cigarTag = 'D';
					cigarCount++;
					seqBuild0.append('-');
					seqBuild1.append(seq1[--max1]);
					// The run stops at column 0 or where this gap was opened from MAIN, so one D
					// entry covers the whole gap.
					if (max1 <= 0 || DEL[max0][max1 + 1] == MAIN[max0][max1] + this.go + this.ge)
						break;
				}
			} else if (MAIN[max0][max1] == INS[max0][max1]) { // Insertion
				cigarTag = 'I';
				while (true) {
					cigarCount++;
					seqBuild0.append(seq0[--max0]);
					seqBuild1.append('-');
					if (max0 <= 0 || INS[max0 + 1][max1] == MAIN[max0][max1] + this.go + this.ge)
						break;
				}
			} else { // MATCH OR MISMATCH
				seqBuild0.append(seq0[--max0]);
				seqBuild1.append(seq1[--max1]);

				if (seq0[max0] == seq1[max1]) {
					cigarTag = '=';
					cigarCount++;
				} else {
					cigarTag = 'X';
					cigarCount++;
				}
			}
			// Runs are int pairs of count and tag character, prepended and merged with the front
			// run when the tag repeats.
			if (!cigarBuilder.isEmpty() && cigarBuilder.get(0)[1] == cigarTag) {
				cigarBuilder.get(0)[0] = cigarBuilder.get(0)[0] + cigarCount;
			} else {
				cigarBuilder.add(0, new int[]{cigarCount, cigarTag});
			}
		}
		// Remaining leading characters are aligned against gaps
		if (max0 > 0)
			cigarBuilder.add(0, new int[]{max0, 'I'});
		// Only one of max0 and max1 can still be positive here, because the loop above ends when
		// either reaches 0.
		if (max1 > 0)
			cigarBuilder.add(0, new int[]{max1, 'D'});
		while (max0 > 0) {
			seqBuild0.append(seq0[--max0]);
			seqBuild1.append('-');
		}
		while (max1 > 0) {
			seqBuild0.append('-');
			seqBuild1.append(seq1[--max1]);
		}

		seqBuild0.reverse();
		seqBuild1.reverse();
		return new Alignment(seqBuild0, seqBuild1, cigarBuilder);
	}

	public int score(Alignment ali) {
		if (!ali.isMapped())
			return Integer.MIN_VALUE / 3;
		int score = 0;
		StringBuilder cigar = new StringBuilder(ali.getCigarString());
		while (cigar.length() > 0) {
			int nextScore = 0;
			// Reads the run length digit by digit and then consumes the operation character. The
			// string must end in an operation, otherwise charAt(0) throws.
			while (cigar.length() > 0 && Character.isDigit(cigar.charAt(0))) {
				nextScore = nextScore * 10 + (cigar.charAt(0) - '0');
				cigar.deleteCharAt(0);
			}
			switch (cigar.charAt(0)) {
				case '=':
					score += nextScore * this.match;
					break;
				case 'X':
					score += nextScore * this.mismatch;
					break;
				case 'I':
				case 'D':
					score += this.go + nextScore * this.ge;
					break;
			}
			cigar.deleteCharAt(0);
		}
		return score;
	}

	private boolean isCloseToLinear(int n, int m) {
		return m < 400000;
	}

}
