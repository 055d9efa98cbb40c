/*
 * Static helpers for paths and temp files, DNA string edits and comparison, GTF line splitting,
 * and coordinate work on htsjdk alignment blocks. The methods keep no state of their own; the
 * temp-file helpers take their directory from Config. findAllSubSets is the one recursive search:
 * it collects sets of non-overlapping introns whose sizes add up to a target length within a
 * tolerance.
 */
package helper;

import genomic.Intron;

import gnu.trove.map.hash.TIntCharHashMap;

import htsjdk.samtools.AlignmentBlock;
import htsjdk.samtools.SAMRecord;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class Utils {

	/**
	 * Appends File.separator unless the path already ends in '/' or '\', so callers can
	 * concatenate a file name; null is returned unchanged.
	 */
	public static String checkValidDir(String dir)
	{
		if (dir != null)
		{
			if (!dir.endsWith("/") && !dir.endsWith("\\"))
			{
				dir += File.separator;
			}
		}
		return dir;
	}

	public static String getTempFolder()
	{
		return Config.getPathTmp();
	}

	public static File getTmpFile()
	{
		try
		{
			// The file is created in the Config temp directory, and the checked IOException is
			// rethrown unchecked so callers need no throws clause.
			return File.createTempFile("test", ".tmp", new File(Config.getPathTmp()));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public static void writeFile(String filename, String text) throws IOException
	{
		File file = new File(filename);
		// FileWriter truncates an existing file, so the text replaces any previous content.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file)))
		{
			writer.write(text);
		}
	}

	/**
	 * Characters other than uppercase A, C, G and T, including N and lowercase bases, are returned
	 * unchanged.
	 */
	public static char getComplement(char base)
	{
		switch (base) {
			case 'A':
				return 'T';
			case 'T':
				return 'A';
			case 'C':
				return 'G';
			case 'G':
				return 'C';
			default:
				return base;
		}
	}

	/**
	 * Each of the three equally likely branches maps every base to a different base, so a base
	 * becomes each of the other three with probability 1/3: A gives C, G or T. Other characters
	 * are returned unchanged.
	 */
	public static char mutate(char base) {
		double r = Math.random();
		if (r < 1. / 3.) {
			switch (base) {
				case 'A':
					return 'C';
				case 'T':
					return 'A';
				case 'C':
					return 'G';
				case 'G':
					return 'T';
			}
		} else if (r < 2. / 3.) {
			switch (base) {
				case 'A':
					return 'G';
				case 'T':
					return 'C';
				case 'C':
					return 'T';
				case 'G':
					return 'A';
			}
		} else {
			switch (base) {
				case 'A':
					return 'T';
				case 'T':
					return 'G';
				case 'C':
					return 'A';
				case 'G':
					return 'C';
			}
		}
		return base;
	}

	/**
	 * Map keys are 0-based indices into seq; an index outside the string throws.
	 */
	public static String mutate(String seq, TIntCharHashMap mutated) {
		StringBuilder b = new StringBuilder(seq);
		mutated.forEachEntry((i, c) -> {
			b.setCharAt(i, c);
			return true;
		});
		return b.toString();
	}

	public static String indel(String seq, List<Integer> indels) {
		StringBuilder b = new StringBuilder(seq);
		// Marked positions become char 0 rather than being removed, so the length stays the same
		// as seq.
		indels.forEach(i -> b.setCharAt(i, (char) 0));
		return b.toString();
	}

	/**
	 * Reverses first, then complements each character: "AACG" becomes "GCAA" and then "CGTT".
	 */
	public static String getReverseComplement(String s)
	{
		StringBuilder sb = new StringBuilder(s);
		sb.reverse();
		for (int x = 0; x < sb.length(); x++) {
			sb.setCharAt(x, getComplement(sb.charAt(x)));
		}
		return sb.toString();
	}

	public static int getFastaOffset(int p) {
		// 1-based position -> 0-based offset in a FASTA body with 60 chars per line
		if (p % 60 == 0)
			return p + p / 60 - 2;
		// p=1 gives 0, and p=61 gives 61 past the newline at offset 60; a multiple of 60 subtracts
		// one more, so p=60 gives 59, not 60.
		return p + p / 60 - 1;
	}

	/**
	 * Lengths must match; N matches anything and each IUPAC ambiguity code matches its bases, so
	 * 'R' against 'G' passes but 'R' against 'C' fails. Only uppercase codes are recognised.
	 */
	public static boolean fastaEquals(String a, String b)
	{
		if (a.length() != b.length())
		{
			return false;
		}
		for (int x = 0; x < a.length(); x++)
		{
			char ca = a.charAt(x), cb = b.charAt(x);
			if (ca != cb && ca != 'N' && cb != 'N'
					&& !(ca == 'R' && (cb == 'A' || cb == 'G')) && !(cb == 'R' && (ca == 'A' || ca == 'G'))
					&& !(ca == 'Y' && (cb == 'C' || cb == 'T')) && !(cb == 'Y' && (ca == 'C' || ca == 'T'))
					&& !(ca == 'K' && (cb == 'G' || cb == 'T')) && !(cb == 'K' && (ca == 'G' || ca == 'T'))
					&& !(ca == 'M' && (cb == 'A' || cb == 'C')) && !(cb == 'M' && (ca == 'A' || ca == 'C'))
					&& !(ca == 'S' && (cb == 'C' || cb == 'G')) && !(cb == 'S' && (ca == 'C' || ca == 'G'))
					&& !(ca == 'W' && (cb == 'A' || cb == 'T')) && !(cb == 'W' && (ca == 'A' || ca == 'T'))
					&& !(ca == 'B' && cb != 'A') && !(cb == 'B' && ca != 'A')
					&& !(ca == 'D' && cb != 'C') && !(cb == 'D' && ca != 'C')
					&& !(ca == 'H' && cb != 'G') && !(cb == 'H' && ca != 'G')
					&& !(ca == 'V' && cb != 'T' && cb != 'U') && !(cb == 'V' && ca != 'T' && ca != 'U'))
			{
				return false;
			}
		}
		return true;
	}

	public static int countMismatches(String s1, String s2) {
		int c = 0;
		final int m = Math.min(s1.length(), s2.length());
		for (int i = 0; i < m; i++)
			if (s1.charAt(i) != s2.charAt(i))
				c++;
		// Each extra character in the longer string counts as one mismatch: "ACGT" against "AGG"
		// has one differing position plus one extra character, giving 2.
		c += Math.abs(s1.length() - s2.length());
		return c;
	}

	public static String[] splitGTFLine(String line){
		return splitGTFLine(line, 9);
	}

	/**
	 * The last field takes the rest of the line, tabs included. The line needs at least max-1
	 * tabs; otherwise indexOf gives -1 and substring throws.
	 */
	public static String[] splitGTFLine(String line, int max) {
		String[] data = new String[max];

		int startIndex = 0;
		for (int x = 0; x < data.length; x++) {
			int endIndex;
			if (x == data.length - 1) {
				endIndex = line.length();
			} else {
				endIndex = line.indexOf('\t', startIndex);
			}
			data[x] = line.substring(startIndex, endIndex);
			startIndex = endIndex + 1;
		}
		return data;
	}

	public static File maskFileName(String s)
	{
		// Every character the pattern rejects, such as '.' or '/', becomes '_', so "a.b/c" yields
		// "a_b_c".
		return new File(s.replaceAll("[^A-Za-z0-9-_]", "_"));
	}

	/**
	 * Only exact decimal forms from max down to 0 match, so "07" or a value above max gives -1.
	 */
	public static int parseInt(int max, String parse)
	{
		for (Integer x = max; x >= 0; x--)
		{
			if (parse.equals(x.toString()))
				return x;
		}
		return -1;
	}

	public static List<int[]> mergeAlignmentBlocks(SAMRecord fw, SAMRecord rw)
	{
		List<int[]> blocks = new LinkedList<>();

		// Copies are made so that removing blocks does not alter the records' own lists.
		List<AlignmentBlock> fwList = new ArrayList<>(fw.getAlignmentBlocks());
		List<AlignmentBlock> rwList = new ArrayList<>(rw.getAlignmentBlocks());

		for (int x = 0; x < fwList.size(); x++)
		{
			for (int y = 0; y < rwList.size(); y++)
			{
				AlignmentBlock fwBlock = fwList.get(x);
				AlignmentBlock rwBlock = rwList.get(y);
				// A block from one read that lies within a block of the other is dropped.
				if (rwBlock.getReferenceStart() >= fwBlock.getReferenceStart() && rwBlock.getReferenceStart() + rwBlock.getLength() <= fwBlock.getReferenceStart() + fwBlock.getLength())
				{
					rwList.remove(y);
					y--;
					break;
				}
				else if (fwBlock.getReferenceStart() > rwBlock.getReferenceStart() && fwBlock.getReferenceStart() + fwBlock.getLength() <= rwBlock.getReferenceStart() + rwBlock.getLength())
				{
					fwList.remove(x);
					x--;
					break;
				}
			}
		}
		// Blocks become [start, start+length] pairs, all forward-read blocks first and then
		// reverse-read blocks; at least one must remain or blocks.get(0) throws.
		fwList.forEach(b -> blocks.add(new int[]{b.getReferenceStart(), b.getReferenceStart() + b.getLength()}));
		rwList.forEach(b -> blocks.add(new int[]{b.getReferenceStart(), b.getReferenceStart() + b.getLength()}));

		// Add softclip regions to front and end
		int[] first = blocks.get(0);
		first[0] = fw.getUnclippedStart();
		int[] last = blocks.get(blocks.size() - 1);
		last[1] = rw.getUnclippedEnd();
		return blocks;
	}

	public static long getGenomicPosition(int pos, List<AlignmentBlock> blocks) {
		long genPos = blocks.get(0).getReferenceStart();
		// pos counts aligned bases from the first block's start, skipping gaps between blocks.
		// Blocks of 10 and 5 with pos 12 give the second block's start + 2.
		for (Iterator<AlignmentBlock> it = blocks.iterator(); it.hasNext() && pos > 0; ) {
			AlignmentBlock b = it.next();
			genPos = b.getReferenceStart() + Math.min(b.getLength(), pos);
			pos -= b.getLength();
		}
		// With pos of zero or less, the result is the first block's start; if pos exceeds the
		// total aligned length, it is the last block's end.
		return genPos;
	}

	public static List<List<Intron>> findAllSubSets(List<Intron> candidates, int sum) {
		return findAllSubSets(candidates, sum, 0);
	}

	public static List<List<Intron>> findAllSubSets(List<Intron> candidates, int sum, double fuzzy)
	{
		// The fraction becomes an absolute tolerance rounded up: 0.1 with sum 95 gives ceil(9.5) =
		// 10.
		return findAllSubSets(candidates, sum, (int) Math.ceil(fuzzy * sum));
	}

	public static List<List<Intron>> findAllSubSets(List<Intron> candidates, int sum, int fuzzy)
	{
		// Sorts the caller's list in place, largest intron first.
		Collections.sort(candidates, (i1, i2) -> i2.getSize() - i1.getSize());

		// Prunes the branch: null means even all remaining introns together cannot come within
		// fuzzy below sum.
		if (candidates.stream().mapToInt(i -> i.getSize()).sum() < sum - fuzzy) {
			return null;
		}
		List<List<Intron>> output = new ArrayList<>();
		// The sum is reached without further introns; larger subsets may still fit the tolerance.
		if (Math.abs(sum) <= fuzzy) {
			output.add(new ArrayList<>());
		}
		// Sum 100 with fuzzy 5 and introns of 60 and 43: taking 60 leaves 40, 43 fits under 45,
		// leaving -3, which is within tolerance and yields the subset [43, 60].
		for (int x = 0; x < candidates.size(); x++) {
			final Intron candidate = candidates.get(x);
			if (candidate.getSize() <= sum + fuzzy) {
				// Only later introns that do not overlap the chosen one are passed on, so every
				// returned subset is pairwise disjoint and each combination is found once.
				List<Intron> newCandidates = candidates.subList(x + 1, candidates.size()).stream()
						.filter(i -> i.getStart() > candidate.getStop() || i.getStop() < candidate.getStart()).collect(Collectors.toList());

				List<List<Intron>> cOutput = findAllSubSets(newCandidates, sum - candidate.getSize(), fuzzy);
				if (cOutput != null) {
					cOutput.forEach(cList -> {
								// The chosen intron is appended after those picked deeper in the
								// recursion, so each subset lists its introns in reverse order of
								// choice.
								cList.add(candidate);
								output.add(cList);
							}
					);
				}
			}
		}
		return output;
	}
}
