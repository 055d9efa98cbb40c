/*
 * Takes the per-tissue count lines held by an IntronCountAnalyzer and, on analyze(), keeps for
 * each tissue only the intron keys present in every replicate. It parses those lines into regions
 * grouped by seqname. Results exist only after analyze() has run, so getIntrons needs that call
 * first. Tissue indexes follow the order of the count analyzer's raw data list.
 */
package analyzer;

import genomic.ExtendedGenomicRegion;
import genomic.GenomicRegion;

import gnu.trove.map.TIntObjectMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Finds, for each tissue, the introns that all its replicates have.
 */
public class IntronOverlapAnalyzer {

	private final IntronCountAnalyzer ica;
	private List<Map<String, List<GenomicRegion>>> introns;

	public IntronOverlapAnalyzer(IntronCountAnalyzer ica) {
		this.ica = ica;
	}

	public IntronCountAnalyzer getICA() {return ica;}

	public List<TIntObjectMap<TIntObjectMap<String>>> getRawData() {return ica.getRawData();}

	public void analyze() {
		List<Map<String, List<GenomicRegion>>> overlaps = new ArrayList<>();
		for (TIntObjectMap<TIntObjectMap<String>> tissue : getRawData()) {
			Collection<TIntObjectMap<String>> replicates = tissue.valueCollection();
			Map<String, List<GenomicRegion>> overlap = new LinkedHashMap<>();
			// Only the first replicate is walked, since an intron missing there cannot be in all
			// replicates. Each kept region is parsed from that first replicate's line, so its
			// counts are that replicate's. A tissue with no replicates would make next() throw
			// NoSuchElementException.
			replicates.iterator().next().forEachEntry((key, line) -> {
				if (replicates.stream().allMatch(replicate -> replicate.containsKey(key))) {
					GenomicRegion gr = new ExtendedGenomicRegion(line);
					overlap.computeIfAbsent(gr.getSeqname(), k -> new LinkedList<>()).add(gr);
				}
				// Returning true tells the Trove iteration to go on to the next entry.
				return true;
			});
			overlaps.add(overlap);
		}
		introns = overlaps;
	}

	public boolean isAnalyzed() {return introns != null;}

	/**
	 * @return	the introns all replicates of the tissue have, by seqname
	 */
	public Map<String, List<GenomicRegion>> getIntrons(int tissue) {return introns.get(tissue);}
}
