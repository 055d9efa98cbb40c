package runner.pipeline;

import genomic.annotation.GenomeAnnotation;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import minion.ChainedRead;
import minion.ReadGroup;
import minion.SeedChain;

import parser.GTFParser;

/**
 * Splits each read's chains into groups of consecutive chains, starting a new read wherever two
 * neighbours cannot share a gene.
 */
public class CRSplitter implements Function<ReadGroup, ReadGroup>{
	
	private final GenomeAnnotation ga;
	
	public static void main(String[] args) throws IOException {
		CRSplitter crs = new CRSplitter(GTFParser.parse("PATH HERE"));
		AtomicInteger x = new AtomicInteger(1);
		while(x.get() < 10) {
		System.out.println(CRReader.stream(new File("C:/Daten/fw.fastq_overlaps.fastm"))
				.map(crs)
				.flatMap(Collection::stream)
				.filter(r -> r.getChains().size() >= x.get())
				.count());
		System.out.println(CRReader.stream(new File("C:/Daten/fw.fastq_overlaps.fastm"))
				.map(crs)
				.flatMap(Collection::stream)
				.filter(r -> r.getChains().size() >= x.get())
				.map(r -> r.getReadID())
				.distinct()
				.count());
		x.incrementAndGet();
		}
	}
	
	public CRSplitter(GenomeAnnotation ga) {
		this.ga = ga;
	}

	@Override
	public ReadGroup apply(ReadGroup readGroup) {
	ReadGroup splitGroup = new ReadGroup(readGroup.getReadName());
		readGroup.forEach(read -> {
			List<SeedChain> oldChains = read.getChains();
			String readID = read.getReadID();
			String chr = read.getChr();
			String seq = read.getSeq();
			
			// Chains are removed from the read's own list while splitting, so the input read's
			// chain list is left empty afterwards.
			while(!oldChains.isEmpty()) {
				List<SeedChain> newChains = new LinkedList<>();
				SeedChain lastChain = oldChains.remove(0);
				newChains.add(lastChain);
					if(!oldChains.isEmpty()) {
						SeedChain nextChain = oldChains.get(0);
						// Chains are merged only if they touch or a read gap separates them and some
						// annotated gene spans from the earlier chain's start to the later one's stop;
						// overlapping chains always begin a new group.
						while(nextChain.getTransStart() >= lastChain.getTransStop() //There is a gap between two chains, or none
								&& ga.streamSpanning(chr, lastChain.getGeneStart(), nextChain.getGeneStop())
								      .findAny()
								      .isPresent()){ //and they are located within the same gene
							
							newChains.add(oldChains.remove(0));
							lastChain = nextChain;
							if(oldChains.isEmpty()) {
								break;
							}
							nextChain = oldChains.get(0);
						}
					}
					// Every split piece keeps the original read id, chromosome and full sequence,
					// so several records may share one read id.
					ChainedRead newRead = new ChainedRead(chr, readID, seq, newChains);
					splitGroup.add(newRead);
			}
		});
		
		return splitGroup;
	}


}
