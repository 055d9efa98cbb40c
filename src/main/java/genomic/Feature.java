package genomic;

import genomic.annotation.FeatureComparator;

import gnu.trove.map.TIntObjectMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One GTF record. Its attributes are keyed by the index of the attribute name in the list shared
 * by all features, {@link #getAttrKeys()}: 0 is gene_id, 1 is transcript_id.
 */
public class Feature extends GenomicRegion implements Comparable<Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Mutable and shared. Parsers only append, so an index keeps its name once given; positions 0
	 * and 1 must stay gene_id and transcript_id.
	 */
	private static final List<String> ATTR_KEYS = new ArrayList<>(Arrays.asList("gene_id", "transcript_id"));

	public enum SortOrder {POSITION, NAME}

	protected String id;
	protected TIntObjectMap<String> attributes;

	public Feature(	final String seqname,
					final String source,
					final int start, final int end,
					final int score,
					final boolean strand,
					final byte frame,
					final TIntObjectMap<String> attributes) {
		super(seqname, start, end, strand);
		this.attributes = attributes;
	}

	public static List<String> getAttrKeys() {return ATTR_KEYS;}

	public String getId() {return id;}

	public TIntObjectMap<String> getAttributes() {return attributes;}

	/**
	 * An unknown name gives index -1, which has no entry, so the result is null.
	 */
	public String getAttribute(String name) {return attributes.get(ATTR_KEYS.indexOf(name));}

	public boolean isReverseComp() {return getStrand();}

	/**
	 * Position order, as {@link FeatureComparator}.
	 */
	@Override
	public int compareTo(Object o) {
		// Throws ClassCastException for an argument that is not a Feature.
		return new FeatureComparator().compare(this, (Feature) o);
	}
}
