package minion;

import java.util.List;

/**
 * A read on one chromosome with its seed chains, in read order.
 */
public class ChainedRead {

	private final String chr, readID, seq;
	private final List<SeedChain> chains;

	/**
	 * The chain list is stored as given, so later changes to it show here.
	 */
	public ChainedRead(String chr, String readID, String seq, List<SeedChain> chains) {
		this.chr = chr;
		this.readID = readID;
		this.seq = seq;
		this.chains = chains;
	}

	public String getChr() {return chr;}

	public String getReadID() {return readID;}

	public String getSeq() {return seq;}

	/**
	 * @return	the live chain list
	 */
	public List<SeedChain> getChains() {return chains;}
}
