package genomic;

/**
 * An intron with its counts, from one line of a count file: seqname, start, stop, nfrags, nreads,
 * mm0frags, mm0reads, tab-separated.
 */
public class ExtendedGenomicRegion extends GenomicRegion {

	private static final long serialVersionUID = 1L;

	public enum COUNT_TYPE {NFRAGS, NREADS, MM0FRAGS, MM0READS}

	private final int frags, reads, mm0Frags, mm0Reads;

	public ExtendedGenomicRegion(String line) {
		this(line.split("\t"));
	}

	private ExtendedGenomicRegion(String[] data) {
		// Strand is always false, so this equals a forward-strand GenomicRegion with the same
		// coordinates. Fewer than seven fields throws; extra fields are ignored.
		super(data[0], Integer.parseInt(data[1]), Integer.parseInt(data[2]), false);
		this.frags = Integer.parseInt(data[3]);
		this.reads = Integer.parseInt(data[4]);
		this.mm0Frags = Integer.parseInt(data[5]);
		this.mm0Reads = Integer.parseInt(data[6]);
	}

	public int getFrags() {return frags;}

	public int getReads() {return reads;}

	public int getMm0Frags() {return mm0Frags;}

	public int getMm0Reads() {return mm0Reads;}
}
