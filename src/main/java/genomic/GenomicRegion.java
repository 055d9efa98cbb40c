/*
 * Holds the fixed coordinates of a region: sequence name, start, stop and strand flag. It serves
 * as the interval type for the augmented tree through getStart and getStop. Equality and hash use
 * all four fields, so the same span on opposite strands gives two different regions.
 */
package genomic;

import augmentedTree.Interval;

import java.io.Serializable;
import java.util.Objects;

/**
 * A half-open region [start, stop) on one strand of a sequence; the strand is true on the reverse
 * ('-') strand.
 */
public class GenomicRegion implements Interval, Serializable {

	private static final long serialVersionUID = 1L;

	private final String seqname;
	private final int start, stop;
	private final boolean strand;

	public GenomicRegion(final String seqname, final int start, final int stop, final boolean strand) {
		this.seqname = seqname;
		this.start = start;
		this.stop = stop;
		this.strand = strand;
	}

	public String getSeqname() {return seqname;}

	@Override
	public int getStart() {return start;}

	@Override
	public int getStop() {return stop;}

	public boolean getStrand() {return strand;}

	/**
	 * Length of the half-open span, e.g. [301, 501) gives 200.
	 */
	public int getSize() {return stop - start;}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof GenomicRegion)) {
			return false;
		}
		GenomicRegion gr = (GenomicRegion) o;
		// Subclass fields are not compared, so an ExtendedGenomicRegion equals a plain region with
		// the same four fields; the overlap test relies on this.
		return seqname.equals(gr.seqname) && start == gr.start && stop == gr.stop && strand == gr.strand;
	}

	@Override
	public int hashCode() {
		return Objects.hash(seqname, start, stop, strand);
	}
}
