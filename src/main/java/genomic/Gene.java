package genomic;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A gene, identified by its gene_id, with its transcripts.
 */
public class Gene extends Feature implements Cloneable {

	private static final long serialVersionUID = 1L;

	private final List<Transcript> transcripts = new LinkedList<>();

	public Gene(	final String seqname,
					final String source,
					final int start, final int end,
					final int score,
					final boolean strand,
					final byte frame,
					final TIntObjectMap<String> attributes) {
		super(seqname, source, start, end, score, strand, frame, attributes);
		// Key 0 is gene_id, so the id is null when the attributes lack it.
		this.id = attributes.get(0);
	}

	public void addTranscript(Transcript t) {
		transcripts.add(t);
		// Sets the back link, so a transcript's parent is the gene it was last added to.
		t.setParent(this);
	}

	public List<Transcript> getTranscripts() {return transcripts;}

	/**
	 * @return	a copy of the transcripts, in the transcripts' own order
	 */
	public List<Transcript> getTranscriptsSorted() {
		List<Transcript> sorted = new ArrayList<>(transcripts);
		// Only the copy is sorted; the live list keeps insertion order.
		Collections.sort(sorted);
		return sorted;
	}

	public String getBiotype() {return getAttribute("gene_biotype");}

	/**
	 * A copy with its own attributes; the transcripts are shared.
	 */
	@Override
	public Gene clone() throws CloneNotSupportedException {
		// Shallow copy: the id and the transcript list stay shared. Only the attribute map is
		// replaced, so editing the copy's attributes leaves the original alone.
		Gene g = (Gene) super.clone();
		g.attributes = new TIntObjectHashMap<>(attributes);
		return g;
	}
}
