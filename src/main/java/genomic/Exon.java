/*
 * A Feature for an exon record; each exon gets its own new empty attribute map, so its GTF
 * attributes are not kept.
 */
package genomic;

import gnu.trove.map.hash.TIntObjectHashMap;

public class Exon extends Feature {

	private static final long serialVersionUID = 1L;

	public Exon(	final String seqname,
				final String source,
				final int start, final int stop,
				final int score,
				final boolean strand,
				final byte frame) {
		super(seqname, source, start, stop, score, strand, frame, new TIntObjectHashMap<>());
	}
}
