package genomic.annotation;

import genomic.Exon;
import genomic.Transcript;

import gnu.trove.map.hash.TIntCharHashMap;

import helper.Utils;

import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * A simulated pair of reads from the two ends of a fragment of a transcript. Mutations and indels
 * are kept as 0-based positions in the transcript sequence.
 */
public class ReadPair {

	private static final AtomicInteger COUNT = new AtomicInteger();

	/**
	 * IDs start at 1 and are unique within the JVM, across all instances and threads.
	 */
	private final int readID = COUNT.incrementAndGet();
	private final int fragmentOffset, fragmentLength, readLength;
	private final TIntCharHashMap mutations = new TIntCharHashMap();
	private final List<Integer> inDels;
	private Transcript source;
	private String seq;

	/**
	 * @param mutations	mutated bases by position in the fragment
	 * @param inDels	deleted positions in the fragment
	 */
	public ReadPair(GenomeHeaderList ghl, int fragmentOffset, int fragmentLength, int readLength,
			TIntCharHashMap mutations, List<Integer> inDels) {
		this.fragmentOffset = fragmentOffset;
		this.fragmentLength = fragmentLength;
		this.readLength = readLength;
		mutations.forEachEntry((pos, base) -> {
			// Shifts positions into transcript coordinates: offset 100 turns fragment position 5
			// into 105.
			this.mutations.put(pos + fragmentOffset, base);
			return true;
		});
		this.inDels = inDels.stream().map(pos -> pos + fragmentOffset).collect(Collectors.toList());
	}

	public void setSource(Transcript t) {source = t;}

	/**
	 * @param seq	the edited transcript sequence, char 0 marking a deleted base
	 */
	public void saveSeq(String seq) {this.seq = seq;}

	public TIntCharHashMap getMutatedPos() {return mutations;}

	public List<Integer> getInDels() {return inDels;}

	public int getReadLength() {return readLength;}

	public int getReadID() {return readID;}

	/**
	 * Offset 100, fragment 300 and read 76 give the reverse read [324, 400).
	 */
	private int getRevStart() {return fragmentOffset + fragmentLength - readLength;}

	private int getFragmentStop() {return fragmentOffset + fragmentLength;}

	/**
	 * saveSeq must be called first. Deleted bases are stripped, so a read with deletions is
	 * shorter than readLength.
	 */
	public String getReadFwd() {
		return seq.substring(fragmentOffset, fragmentOffset + readLength).replace("\0", "");
	}

	public String getReadRev() {
		return Utils.getReverseComplement(seq.substring(getRevStart(), getFragmentStop()).replace("\0", ""));
	}

	/**
	 * @return	the genome pieces of the transcript positions [from, to): start-end, 1-based start,
	 * 			exclusive end, joined by | across exon junctions
	 */
	private String getRegionVector(int from, int to) {
		final StringJoiner sj = new StringJoiner("|");
		int pos = 0;
		// pos is the transcript offset of the current exon's first base, with exons taken in the
		// transcript's order.
		for (Exon e : source.getExons()) {
			final int a = Math.max(from, pos);
			final int b = Math.min(to, pos + e.getSize());
			if (a < b) {
				// With exons [101, 301) and [501, 701), transcript positions [150, 250) give
				// 251-301|501-551.
				sj.add((e.getStart() + a - pos) + "-" + (e.getStart() + b - pos));
			}
			pos += e.getSize();
		}
		return sj.toString();
	}

	private long countInDels(int from, int to) {
		return inDels.stream().filter(i -> i >= from && i < to).count();
	}

	/**
	 * @return	the mutated, not deleted positions of the read on the transcript positions [from, to),
	 * 			as positions in the read as written
	 */
	private String getMutations(int from, int to, boolean reverse) {
		// Deleted positions are dropped, and reverse positions count from the read's end. For [0,
		// 10) with mutation 5 and deletion 2, forward gives 4 and reverse 9-5=4. Sorting is needed
		// because key order follows the hash.
		return IntStream.of(mutations.keys()).filter(p -> p >= from && p < to && !inDels.contains(p))
				.mapToLong(p -> reverse ? to - 1 - p - countInDels(p + 1, to) : p - from - countInDels(from, p))
				.sorted().mapToObj(Long::toString).collect(Collectors.joining(","));
	}

	/**
	 * @return	one line of the simulation mapping info: readid, chr, gene_id, transcript_id,
	 * 			fw_regvec, rw_regvec, fw_regvec_transcript, rw_regvec_transcript, fw_mut, rw_mut
	 */
	@Override
	public String toString() {
		final int fwStop = fragmentOffset + readLength;
		// setSource must be called first.
		return new StringJoiner("\t", "", "\n")
				.add(Integer.toString(readID))
				.add(source.getSeqname())
				.add(source.getAttribute("gene_id"))
				.add(source.getId())
				.add(getRegionVector(fragmentOffset, fwStop))
				.add(getRegionVector(getRevStart(), getFragmentStop()))
				.add(fragmentOffset + "-" + fwStop)
				.add(getRevStart() + "-" + getFragmentStop())
				.add(getMutations(fragmentOffset, fwStop, false))
				.add(getMutations(getRevStart(), getFragmentStop(), true))
				.toString();
	}
}
