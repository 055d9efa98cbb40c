package genomic.annotation;

import genomic.Feature;

import java.util.Comparator;

/**
 * Orders features by position: seqname, start and stop, then id, so that different features on
 * the same coordinates stay apart.
 */
public class FeatureComparator implements Comparator<Feature> {

	private static final Comparator<Feature> ORDER = Comparator.comparing(Feature::getSeqname)
			.thenComparingInt(Feature::getStart)
			.thenComparingInt(Feature::getStop)
			.thenComparing(Feature::getId, Comparator.nullsFirst(Comparator.naturalOrder()));

	@Override
	public int compare(Feature f1, Feature f2) {
		return ORDER.compare(f1, f2);
	}
}
