package cysaria;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A simple data container for alignment data.
 *
 */
public class Alignment {

	private boolean mapped;
	private int aliStart, aliStop;
	private final StringBuilder seq0, seq1;
	private final List<int[]> cigar;

	/**
	 * Constructor for UNMAPPED alignment
	 */
	public Alignment() {
		mapped = false;
		aliStart = -1;
		aliStop = -1;
		seq0 = new StringBuilder();
		seq1 = new StringBuilder();
		cigar = new LinkedList<>();
	}
	
	/**
	 * Constructor for MAPPED alignment
	 * 
	 * @param	seq0	StringBuilder of sequence 0
	 * @param	seq1	StringBuilder of sequence 1
	 * @param	cigar	list of cigar values with int[{count, type character] pairs
	 */
	public Alignment(final StringBuilder seq0, final StringBuilder seq1, final List<int[]> cigar) {
		mapped = true;
		aliStart = -1;
		aliStop = -1;
		this.seq0 = seq0;
		this.seq1 = seq1;
		this.cigar = cigar;
	}
	
	/**
	 * Append two alignments to one.
	 * 
	 * If two exact mapped operation types next to each other, 
	 * they will be merged.
	 * 
	 * If {@code ali} is NOT mapped or EMPTY,
	 * current instance is returned without changes
	 * 
	 * @param	ali	alignment to append to current instance.
	 * @return this	return this alignment in order to append other alignments easily.
	 */
	public Alignment append(final Alignment ali) {
		if(ali.isMapped() && !ali.isEmpty()) {
				// Keeps the earliest start and the latest stop; an unset -1 on either side gives way
				// to a set position.
				aliStart = this.aliStart == -1 || ali.aliStart == -1 ? Math.max(this.aliStart, ali.aliStart) : Math.min(this.aliStart, ali.aliStart);
				aliStop = Math.max(this.aliStop, ali.aliStop);
				// append
				mapped = true;
				this.seq0.append(ali.seq0);
				this.seq1.append(ali.seq1);
				// check if same cigar-op
				if(	this.isMapped() 
						&& !this.isEmpty()
						&& this.cigar.get(this.cigar.size()-1)[1] == ali.cigar.get(0)[1]) {
					// merge cigar values to one
					this.cigar.get(this.cigar.size()-1)[0] += ali.cigar.remove(0)[0];
				}
				// append cigar values
				this.cigar.addAll(ali.cigar);
		}
		return this;
	}
	
	/**
	 * 
	 * @return	true if alignment was successful, usually true
	 */
	public boolean isMapped() {return this.mapped;}

	/**
	 * 
	 * @return	align string for sequence 0
	 */
	public String getSeq0() {return seq0.toString();}
	
	/**
	 * Counts residues only, ignoring gap characters.
	 */
	public int getSeq0Size() {return seq0.toString().replace("-", "").length();}
	public int getSeq1Size() {return seq1.toString().replace("-", "").length();}
	
	/**
	 * 
	 * @return	align string for sequence 1
	 */
	public String getSeq1() {return seq1.toString();}

	/**
	 * 
	 * @return	list of int[] where [0] => 	range of cigar-op (#), 
	 * 										[1] => cigar-op (character)
	 */
	public List<int[]> getCigar() {return this.cigar;}
	
	/**
	 * 
	 * @return	cigar string (e.g. 2M3M1X...)
	 */
	public String getCigarString() {
		return this.cigar
				.stream()
				.map(c -> c[0] + "" + (char)c[1])
				.collect(Collectors.joining());
	}
	
	/**
	 * 
	 * @return	true if cigar is empty, mostly on unmapped reads
	 */
	public boolean isEmpty() {return this.cigar.isEmpty();}
	
	/**
	 * Sets alignment start in sequence0
	 * 
	 * @param	start	start in sequence 0
	 */
	public void setAlignmentStart(int start) {this.aliStart = start;}
	
	/**
	 * 
	 * @return	alignment start in sequence 0, -1 if not set
	 */
	public int getAlignmentStart() {return this.aliStart;}
	
	/**
	 * Sets alignment stop in sequence0
	 * 
	 * @param	stop	alignment stop
	 */
	public void setAlignmentStop(int stop) {this.aliStop = stop;}
	
	/**
	 * 
	 * @return	alignment stop, -1 if not set
	 */
	public int getAlignmentStop() {return this.aliStop;}
	
	/**
	 * Count mismatches of {@code this} alignment.
	 * 
	 * @return mismatches
	 */
	public int getMMCount() {
		// [1] => type, [0] => count
		return cigar
				.stream()
				.filter(c -> c[1] == 'X')
				.mapToInt(c -> c[0])
				.sum();
	}
	
	/**
	 * Method for counting introns.
	 * 
	 * Introns are applied as <i>N</i> type
	 * 
	 * @param	count	number of NT's not aligning to the target sequence.<BR>
	 * 					Most likely the reference sequence of the following intron.
	 */
	public void addIntron(int count) {
		// Added as-is; it is not merged with a preceding N entry, unlike append.
		cigar.add(
				new int[] {
						count,
						'N'
				}
		);
	}
	
	@Override
	public String toString() {
		if(this.isMapped()) {
			return new StringBuilder(this.seq0)
					.append("\n")
					.append(this.seq1)
					.append("\n")
					.append(this.getCigarString())
					.toString();
		} else {
			return "Unmapped";
		}
	}
}
