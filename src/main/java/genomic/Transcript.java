package genomic;

import augmentedTree.Interval;

import gnu.trove.map.TIntObjectMap;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for RNA-seq transcripts.
 * 
 * {@link Gene} can have multiple transcripts. 
 *
 */
public class Transcript extends Feature {
	
	private static final long serialVersionUID = -8579405013098330131L;

	private boolean sorted = false;
	/**
	 * Shared across all instances and not synchronized; used only to number transcripts that lack
	 * an id.
	 */
	private static int count = 0;

	private List<Exon> exons;
	private Gene parent;
	private CDS cds;

	public Transcript(	final String seqname,
						final String source, 
						final int start, final int end,
						final int score,
						final boolean strand, 
						final byte frame,
						final TIntObjectMap<String> attributes) { 
		super(seqname, source, start, end, score, strand, frame, attributes);
		this.exons = new LinkedList<Exon>(); 
		count++;
		
		String transcript_id = null;
		// Attribute key 1 holds the transcript id; a missing or empty value gives an id like
		// FT-T-0000042.
		if (attributes.containsKey(1)) {
			transcript_id = attributes.get(1);
		} 
		
		if (transcript_id == null || transcript_id.isEmpty()) {
			this.id = "FT-T-" + StringUtils.leftPad(count+"", 7, '0');
		} else {
			this.id = transcript_id;
		}
	}
	
	public void addExon(Exon e) {
		exons.add(e); 
		sorted = false;
	}
	
	public void addAllExons(List<Exon> list) {
		list.forEach(e -> {
			if(!exons.contains(e)) {exons.add(e);}	
		});
		sorted = false;
	}
	
	public void setCDS(CDS c) {cds = c;}
	
	/**
	 * Parent is set only when the gene already lists this transcript; otherwise the call has no
	 * effect.
	 */
	public void setParent(Gene g) {if(g.getTranscripts().contains(this)) {parent = g;}}
	
	public Gene getParent() {return parent;}
	
	/**
	 * 
	 * @return	all exons, sorted
	 */
	public List<Exon> getExons(){
		if(!sorted) {
			exons = sortExons(exons);
			sorted = true;
		}
		return exons;
	}
	
	/**
	 * 
	 * @param	from	start position in transcript
	 * @param	length	length of desired exon result set
	 * @return	all exons from position on.
	 */
	public List<Exon> getExons(int from, int length) {
		List<Exon> exonList = new LinkedList<>();
		for(Exon e : this.getExons()) {
			// Takes exons ending after from until the remaining length reaches zero, so the last
			// exon can run past the requested length.
			if(length > 0 && e.getStop() > from) {
				exonList.add(e);
				length -= e.getStop() - Math.max(from, e.getStart());
			}
		}
		return exonList;
	}

	
	/**
	 * Converts transcript position to genomic position
	 * 
	 * @param	pos	position to convert (relative to transcript, exons only)
	 * @return	genomic position. Returns -1 if no match was found (e.g. if too big)
	 */
	public int getGenomicPos(int pos) {
		for(Exon e : this.getExons()) {
			// Subtracts exon sizes until pos falls inside one; pos 0 matches the first exon and
			// returns its stop minus its size.
			pos -= e.getSize();
			if(pos < 0) {
				return e.getStop() + pos;
			}
		}
		return -1;
	}
	
	/**
	 * Converts genomic position to transcript position (with exons only)
	 * 
	 * @param	pos	position to convert (relative to genome assembly)
	 * @return	intronic position. Returns -1 if no match was found
	 */
	public int getIntronicPos(int pos) {
		// anything wrong?
		if(pos < this.getStart() || pos >= this.getStop()) {
			return -1;
		}
		// find!
		int intronicPos = 0;
		for(Exon e : this.getExons()) {
			// Positions between exons are counted against the following exon, so the result can
			// lie inside a gap.
			if(pos < e.getStop()) {
				return pos - e.getStart() + intronicPos;
			}
			intronicPos += e.getSize();
		}
		// Reached when pos lies inside the transcript range but after the stop of its last exon.
		throw new IndexOutOfBoundsException("Index " + pos + " in Transcript ranging from " + this.getStart() + " to " + this.getStop());
	}
	
	/**
	 * Sorts exon with rising start positions
	 * 
	 * @param 	e	list with exons
	 * @return		same list instance
	 */
	public static <T extends Interval> List<T> sortExons(List<T> e) {
		Collections.sort(
				e,
				(e1, e2) -> e1.getStart() - e2.getStart()
		);
		return e;
	}
	
	/**
	 * Returns introns of this transcript.
	 * 
	 * @return	introns in the range of this transcript
	 * 			ordered with raising start position.
	 */
	public List<Intron> getIntrons() {
		// Uses the exon list directly, sorting it in place as well.
		return Transcript.getIntrons(this, exons);
	}
	
	/**
	 * Returns the introns between and around the given exons.
	 * 
	 * Start with position of {@code gr} (5 prime position), 
	 * and end with the stop of {@code gr} (3 prime position)
	 * 
	 * @param	gr	region enclosing the exons
	 * @param	e	exons, sorted in place
	 * @return	introns in the range of the {@code gr} 
	 * 			ordered with raising start position.
	 */
	public static <T extends Interval> List<Intron> getIntrons(GenomicRegion gr, List<T> e) {
		List<Intron> introns = new LinkedList<>();
		// With no exons, no introns are returned, not even one spanning the whole region.
		if(e.isEmpty()) return introns;
		List<T> exons = Transcript.sortExons(e);
		
		/*
		 * FIRST (5 prime) 
		 */
		if(gr.getStart() < exons.get(0).getStart()) {
			Intron iS = new Intron(
					gr.getSeqname(), 
					"", 
					gr.getStart(), exons.get(0).getStart(), 
					0, gr.getStrand(), (byte)0);
			introns.add(iS);
		}
		
		/*
		 * MIDDLE (CENTRAL)
		 */
		for(int i = 0; i <= exons.size()-2; i++) {
			
			T e1 = exons.get(i);
			T e2 = exons.get(i+1);
			
			Intron iM = new Intron(
					gr.getSeqname(),
					"",
					e1.getStop(), e2.getStart(), 
					0, gr.getStrand(), (byte)0);
			introns.add(iM);
		}
		
		/*
		 *  LAST (3 prime)
		 */
		if(exons.get(exons.size()-1).getStop() < gr.getStop()) {
			
			T e3 = exons.get(exons.size()-1);
			Intron iE = new Intron(
					gr.getSeqname(),
					"",
					e3.getStop(), gr.getStop(),
					0, gr.getStrand(), (byte)0);
			introns.add(iE);
			
		}
		
		return introns;
	}
	
	public CDS getCDS() {return cds;}
	
	public int getSize() {return getExons().stream().mapToInt(e -> e.getSize()).sum();}
	
	@Override
	public int compareTo(Object o) {
		Transcript t = (Transcript) o;
		
		// Orders transcripts by total exon length only, so different transcripts of equal size
		// compare as equal.
		return Integer.compare(this.getSize(), t.getSize());
	}
	
	
}
