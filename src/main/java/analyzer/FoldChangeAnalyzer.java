/*
 * Computes, for each intron found in a replicate of both the first and second tissue, log2 bounds
 * of credible intervals from a Beta distribution built on the two replicates' counts. analyze()
 * runs the IntronOverlapAnalyzer if needed. It then turns each tissue's raw replicate counts into
 * ExtendedGenomicRegion maps, keeping only that tissue's listed introns. Finally it compares every
 * replicate of tissue 0 with every replicate of tissue 1. getFoldChanges returns null until
 * analyze has run.
 */
package analyzer;

import genomic.ExtendedGenomicRegion;
import genomic.annotation.IntronPair;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.math3.distribution.BetaDistribution;

public class FoldChangeAnalyzer {

	public enum MODE {BASIC, LEAST_SUMS, ABSOLUTE_LEAST};
	
	/**
	 * Dividing a log10 by log10(2) gives a log2, e.g. log10(0.5)/LOG2 = -1.
	 */
	private static final double LOG2 = Math.log10(2d);
	private final IntronOverlapAnalyzer ioa;
	private List<TIntObjectMap<Map<String, ExtendedGenomicRegion>>> dataList;	
	private Map<IntronPair, List<List<double[]>>> foldChanges;

	
	/**
	 * @param ioa	fully parameterized IntronOverlapAnalyzer
	 */
	public FoldChangeAnalyzer(IntronOverlapAnalyzer ioa) {
		this.ioa = ioa;
	}
	
	/**
	 * 
	 * @return	full parameterized IntronOverlapAnalyzer
	 */
	public IntronOverlapAnalyzer getIOA() {
		return ioa;
	}
	
	/**
	 * Collects the introns of every tissue replicate and computes log2 fold change
	 * bounds for each intron pair of the first two tissues.
	 */
	public void analyze() {
		// Replaced on every call, so results from an earlier run are discarded.
		foldChanges = Collections.synchronizedMap(new THashMap<IntronPair, List<List<double[]>>>());
		if(!ioa.isAnalyzed()) {
			ioa.analyze();
		}
		dataList = ioa.getRawData()
				.parallelStream()
				.map(rawTissue -> {
					// Collecting an ordered parallel stream keeps encounter order, so each entry
					// of dataList sits at its tissue's index.
					int tissueIndex = ioa.getRawData().indexOf(rawTissue);
					// Maps each key to the "seqname:start:stop" strings of its introns, dropping
					// keys with no introns, so these strings match the identifiers tested below.
					Map<String, List<String>> intronList = ioa
							.getIntrons(tissueIndex)
							.entrySet()
							.stream()
							.filter(e -> e.getValue().size() > 0)
							.collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue()
									.stream()
									.map(gr -> new StringBuilder(gr.getSeqname()).append(":").append(gr.getStart()).append(":").append(gr.getStop()).toString())
									.collect(Collectors.toList()
									))
							);
					TIntObjectMap<Map<String, ExtendedGenomicRegion>> egrMap = new TIntObjectHashMap<>();
					rawTissue
						.forEachEntry((replicateKey, rawReplicate) -> {
							Map<String, ExtendedGenomicRegion> values = new THashMap<>();
							rawReplicate
								.forEachEntry((intKey, value) -> {
									String key = ioa.getICA().getIdentifier(intKey);
									// Text before the first colon selects the intronList entry; an
									// identifier without a colon makes substring throw.
									String shortKey = key.substring(0, key.indexOf(":"));
									if(	intronList.containsKey(shortKey) 
										&& 	intronList
											.get(shortKey)
											.contains(key)) {
										values.put(key,
												new ExtendedGenomicRegion(value));
									}
									return true;
								});
							egrMap.put(replicateKey, values);
							return true;
						});
					return egrMap;
				})
				.collect(Collectors.toList());
		// compute!
		dataList
			.get(0)
			.valueCollection()
			.forEach(replicate1 -> 
				dataList
					.get(1)
					.valueCollection()
					.forEach(replicate2 -> 
						replicate1
							.keySet()
							.stream()
							.forEach(intron -> {
								ExtendedGenomicRegion alpha = replicate1.get(intron);
								ExtendedGenomicRegion beta = replicate2.get(intron);
								List<double[]> logList = new ArrayList<>(ExtendedGenomicRegion.COUNT_TYPE.values().length*4);
								// Introns absent from the second replicate produce no entry.
								if(beta != null) {
									for(ExtendedGenomicRegion.COUNT_TYPE cType : ExtendedGenomicRegion.COUNT_TYPE.values()) {
										final BetaDistribution b = getBeta(alpha, beta, cType);
										// Floating-point steps give 0.8, 0.85, 0.9 and 0.95; the
										// next value slightly exceeds 1.0, so exactly four levels
										// per count type, matching the capacity above.
										for(double cred = 0.8d; cred < 1.0d; cred+= 0.05d) {
											logList.add(analyze(b, cred));
										}
									}
									final IntronPair pair = new IntronPair(alpha, beta);
									if(!foldChanges.containsKey(pair)) {
										foldChanges.put(pair, new LinkedList<>());
									}
									foldChanges
										.get(pair)
										.add(logList);
								}
							})));
	}
	
	/**
	 * 
	 * @return	per intron pair, a list of log2 [low, up] intervals for each replicate pair: four
	 * 			credibility levels per count type
	 */
	public Map<IntronPair, List<List<double[]>>> getFoldChanges() {
		return foldChanges;
	}
	
	public BetaDistribution getBeta(ExtendedGenomicRegion alpha, ExtendedGenomicRegion beta, ExtendedGenomicRegion.COUNT_TYPE cType) {
		double aCount, bCount;
		switch(cType) {
			case NFRAGS:
				// Adding one to each count keeps both Beta parameters positive when a count is
				// zero; the default case yields the uniform Beta(1, 1).
				aCount = alpha.getFrags() + 1; bCount = beta.getFrags() + 1;
				break;
			case NREADS:
				aCount = alpha.getReads() + 1; bCount = beta.getReads() + 1;
				break;
			case MM0FRAGS:
				aCount = alpha.getMm0Frags() + 1; bCount = beta.getMm0Frags() + 1;
				break;
			case MM0READS:
				aCount = alpha.getMm0Reads() + 1; bCount = beta.getMm0Reads() + 1;
				break;
			default:
				aCount = 1; bCount = 1; break;
		}
		return new BetaDistribution(aCount, bCount);
	}
	
	public double[] analyze(BetaDistribution b, double credInterval) {
		// Equal-tailed interval: credInterval 0.9 takes the 0.05 and 0.95 quantiles. Both bounds
		// lie in [0, 1], so their log2 values are at most zero, and a bound of 0 gives negative
		// infinity.
		double lowBound = b.inverseCumulativeProbability((1d - credInterval)/ 2d);
		double uppBound = b.inverseCumulativeProbability((1d + credInterval)/ 2d);
		return new double[] {
			Math.log10(lowBound)/LOG2,
			Math.log10(uppBound)/LOG2,
		};
	}	
}
