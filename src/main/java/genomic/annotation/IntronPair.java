/*
 * Pairs the two count records of one intron from two replicates. Equality and hash go by both
 * regions' coordinates and strand only, since region equality ignores counts.
 */
package genomic.annotation;

import genomic.ExtendedGenomicRegion;

import java.util.Objects;

/**
 * One intron as counted in two replicates; equal when both regions are.
 */
public class IntronPair {

	private final ExtendedGenomicRegion alpha, beta;

	public IntronPair(ExtendedGenomicRegion alpha, ExtendedGenomicRegion beta) {
		this.alpha = alpha;
		this.beta = beta;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IntronPair && alpha.equals(((IntronPair) o).alpha) && beta.equals(((IntronPair) o).beta);
	}

	@Override
	public int hashCode() {
		return Objects.hash(alpha, beta);
	}

	@Override
	public String toString() {
		// Prints only the first region's coordinates, in the seqname:start:stop form the count
		// analyzer uses for identifiers; the fold-change test looks introns up by this string.
		return alpha.getSeqname() + ":" + alpha.getStart() + ":" + alpha.getStop();
	}
}
