package minion;

/**
 * A chain of seeds: the read positions [transStart, transStop), 0-based, matching the genome
 * positions [geneStart, geneStop), 1-based.
 */
public class SeedChain {

	private final int transStart, transStop, geneStart, geneStop;

	/**
	 * Values are stored as given, with no check that starts precede stops.
	 */
	public SeedChain(int transStart, int transStop, int geneStart, int geneStop) {
		this.transStart = transStart;
		this.transStop = transStop;
		this.geneStart = geneStart;
		this.geneStop = geneStop;
	}

	public int getTransStart() {return transStart;}

	public int getTransStop() {return transStop;}

	public int getGeneStart() {return geneStart;}

	public int getGeneStop() {return geneStop;}
}
