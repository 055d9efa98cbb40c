/*
 * Turns a read and its ordered seed chains into a SAMRecord by aligning the read bases the chains
 * leave uncovered against the genome. For each annotated gene overlapping the chains, it tries
 * subsets of that gene's introns to bridge three kinds of gap: the read prefix before the first
 * chain, each gap between consecutive chains, and the suffix after the last chain. For each gap it
 * keeps the best-scoring choice. The pieces are appended in read order into one Alignment per
 * gene. The gene with the highest total score supplies the position, CIGAR, NM and AS. The
 * constructor builds the Aligner and SAM header once, and apply keeps no per-read state in fields.
 */
package runner.pipeline;

import cysaria.Alignment;

import genomic.Gene;
import genomic.Intron;
import genomic.annotation.GenomeAnnotation;
import genomic.annotation.GenomeHeaderList;

import helper.Config;
import helper.Utils;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import minion.ChainedRead;
import minion.SeedChain;

import parser.GTFParser;

public class CRAligner implements Function<ChainedRead, SAMRecord> {

	private final GenomeAnnotation ga;
	private final GenomeHeaderList ghl;
	private final Aligner al;
	private final SAMFileHeader samHeader;
	/**
	 * Fraction of the read bases in a gap that becomes the allowed slack between intron lengths
	 * and the genomic distance to be explained.
	 */
	private final double fuzzy;

	/**
	 * Wires the parts into one pipeline: annotation, genome and header files feed the aligner with
	 * scores 1, -1, -12, -2 and fuzzy 0.05, and the reader's groups pass through the splitter to
	 * the printer.
	 */
	public static void main(String[] args) throws URISyntaxException {
		try {
			Config.setProperties(new File("C:/Daten/config.properties"));
			CRAligner cra = new CRAligner(GTFParser.parse("C:/Daten/Homo_sapiens.GRCh37.75.gtf"),
					GenomeHeaderList.generate(new File("C:/Daten/Homo_sapiens.GRCh37.75.dna.toplevel.fa")),
					Paths.get(new URI("file:///C:/Daten/fw.fastq.header")), 1, -1, -12, -2, 0.05);
			CRSplitter crs = new CRSplitter(cra.ga);
			SAMPrinter samPrinter = new SAMPrinter(cra, new FileWriter("PATH HERE"));
			CRReader.stream(new File("C:/Daten/fw.fastq_overlaps.fastm")).map(crs).forEach(samPrinter);
			samPrinter.close();
		} catch (IOException e) {
			System.err.println("Error while reading input files");
		}
	}

	/**
	 * match, mismatch, go and ge are handed unchanged to the Aligner and so fix every score
	 * compared in apply.
	 */
	public CRAligner(GenomeAnnotation ga, GenomeHeaderList ghl, Path samHeader, int match, int mismatch, int go, int ge,
			double fuzzy) {
		this.ga = ga;
		this.ghl = ghl;
		this.al = new Aligner(match, mismatch, go, ge);
		this.samHeader = new SAMFileHeader();
		this.fuzzy = fuzzy;

		try {
			// Only @SQ and @HD lines are kept as the text header. If the file cannot be read, the
			// header has no text but still gets the sequences below.
			try (Stream<String> lines = Files.lines(samHeader)) {
				this.samHeader.setTextHeader(lines
						.filter(line -> line.startsWith("@SQ") || line.startsWith("@HD")).collect(Collectors.joining("\n")));
			}
		} catch (IOException e) {
			System.err.println("Header File not found");
		}
		// Each genome id becomes a sequence record, with its size narrowed to int as
		// SAMSequenceRecord requires.
		ghl.getIds()
				.forEach(id -> this.samHeader.addSequence(new SAMSequenceRecord(id, (int) ghl.getHeader(id).getSize())));
	}

	@Override
	public SAMRecord apply(ChainedRead read) {
		// Set up the basics
		String chr = read.getChr();
		String readSeq = read.getSeq();
		// Chains with no read bases are dropped, so every chain used below covers at least one
		// base.
		List<SeedChain> chains = read.getChains().stream().filter(chain -> chain.getTransStart() < chain.getTransStop())
				.collect(Collectors.toList());
		// The record starts as unmapped and is returned that way from every exit that finds no
		// alignment.
		SAMRecord record = new SAMRecord(samHeader);
		record.setReadName(read.getReadID());
		record.setReadString(read.getSeq());
		record.setReferenceName(read.getChr());
		record.setReadUnmappedFlag(true);

		// With no usable chain there is nothing to anchor the read, so it stays unmapped.
		if (chains.isEmpty()) {
			return record;
		}

		SeedChain firstChain = chains.get(0);
		SeedChain lastChain = chains.get(chains.size() - 1);

		// Are both read ends covered by a chain?
		boolean startAtZero = firstChain.getTransStart() == 0;
		// Chain stops are exclusive, so a chain ending at the final base stops at the read length.
		boolean stopAtEnd = lastChain.getTransStop() == readSeq.length();

		// Define corresponding alignment section on genome
		int regionStart = firstChain.getGeneStart();
		int regionStop = firstChain.getGeneStop();
		if (!startAtZero || !stopAtEnd) {// At least one end needs additional part of the genome
			Iterator<Gene> it = ga.iterator(chr, firstChain.getGeneStart(), lastChain.getGeneStop());
			while (it.hasNext()) {
				Gene g = it.next();

				if (!startAtZero) {
					// Extend alignment region to leftmost bound of all overlapping genes
					regionStart = Math.min(regionStart, g.getStart());
				}
				if (!stopAtEnd) {
					// Extend alignment region to rightmost bound of all overlapping genes
					regionStop = Math.max(regionStop, g.getStop());
				}
			}
		}

		// Each gene overlapping the span from the first chain's start to the last chain's stop is
		// tried independently, and only the best total survives.
		Iterator<Gene> it = ga.iterator(chr, firstChain.getGeneStart(), lastChain.getGeneStop());
		Alignment bestAli = null;
		// For each gene that contains parts of the read on one strand...
		while (it.hasNext()) {
			Gene g = it.next();

			// Collects this gene's pieces in read order: prefix, first chain, then gap and chain
			// pairs, then suffix.
			Alignment maxPathing = new Alignment();
			List<Integer> possibleStarts = new LinkedList<>();
			List<Integer> possibleStops = new LinkedList<>();

			// Each kept transcript yields the genomic position where read base 0 would sit if the
			// prefix followed that transcript. The first chain's start is mapped through
			// getIntronicPos, moved back by transStart, and mapped again through getGenomicPos.
			// distinct removes positions shared by several transcripts.
			if (!startAtZero) {
				// Find all transcripts with: enough room for the first part of the read to fit
				// between the transcript start and the first chain start,
				// as well as that the end of the last chain does not exceed the
				// transcripts stop
				possibleStarts.addAll(g.getTranscriptsSorted().stream()
						.filter(t -> t.getSize() >= readSeq.length()
								&& t.getStart() <= firstChain.getGeneStart() - firstChain.getTransStart()
								&& t.getStop() >= lastChain.getGeneStop() + (readSeq.length() - lastChain.getTransStop()))
						.map(t -> t.getGenomicPos(t.getIntronicPos(firstChain.getGeneStart()) - firstChain.getTransStart()))
						.distinct().collect(Collectors.toList()));
			}
			// Yields the exclusive genomic end of the read's last base under each transcript,
			// hence the length minus one and the trailing plus one.
			if (!stopAtEnd) {
				// Same as above, but for the rightmost end of the read
				possibleStops.addAll(g.getTranscriptsSorted().stream()
						.filter(t -> t.getSize() >= readSeq.length()
								&& t.getStart() <= firstChain.getGeneStart() - firstChain.getTransStart()
								&& t.getStop() >= lastChain.getGeneStop() + (readSeq.length() - lastChain.getTransStop()))
						.map(t -> t.getGenomicPos(
								t.getIntronicPos(firstChain.getGeneStart()) - firstChain.getTransStart() + readSeq.length() - 1) + 1)
						.distinct().collect(Collectors.toList()));
			}

			// Build an intron pool for this entire gene
			List<Intron> intronList = g.getTranscripts().stream().map(t -> t.getIntrons()) // Extract Introns from all
																							// Transcripts
					.flatMap(Collection::stream) // Flatten the list
					.distinct() // Remove redundancy
					.collect(Collectors.toList());

			// Find any intronic regions that could be used to start the read from the
			// possible starting transcripts
			Map<Integer, List<List<Intron>>> startSets = new HashMap<>();
			// Example: first chain geneStart 1000, transStart 50 and candidate start 800. This
			// gives a target of 1000 - 800 - 50 = 150 genomic bases not covered by read bases,
			// with slack ceil(50 * 0.05) = 3. Introns may stick out by two bases at either end.
			possibleStarts.forEach(start -> {
				// Find all SUBSETS of introns that can be used to reach the first chain
				List<List<Intron>> subSets = Utils.findAllSubSets(
						intronList.stream().filter(i -> i.getStart() + 2 >= start && i.getStop() - 2 <= firstChain.getGeneStart())
								.collect(Collectors.toList()),
						firstChain.getGeneStart() - start - firstChain.getTransStart(),
						(int) Math.ceil(firstChain.getTransStart() * fuzzy));

				if (subSets == null || subSets.isEmpty()) {
					return;
				}
				if (!startSets.containsKey(start)) {
					startSets.put(start, new LinkedList<>());
				}
				startSets.get(start).addAll(subSets);
			});

			// The best path per start is taken first and then the best across starts. The inner
			// get cannot fail because empty subset lists were never stored. With no starts at all,
			// an empty Alignment results.
			Alignment maxStart = startSets.entrySet().stream().map(e -> {
				// for each acceptable starting gene position
				int start = e.getKey();
				List<List<Intron>> paths = e.getValue();
				return paths.stream().map(path -> {

					// No intron is used, so the whole prefix is aligned to the stretch from the
					// candidate start up to the first chain. The start is then set back from the
					// chain by the reference length actually consumed.
					if (path.isEmpty()) {
						Alignment ali = al.align(readSeq.substring(0, firstChain.getTransStart()),
								ghl.getSequence(g.getSeqname(), start, firstChain.getGeneStart() - start, false),
								false);
						ali.setAlignmentStart(firstChain.getGeneStart() - ali.getSeq1Size());
						return ali;
					}
					// Introns must be in genomic order so each exon piece lies between the
					// previous intron's stop and the next intron's start.
					path.sort((i1, i2) -> i1.getStart() - i2.getStart());

					Alignment ali = al.align(readSeq.substring(0, firstChain.getTransStart()),
							ghl.getSequence(g.getSeqname(), start, path.get(0).getStart() - start, false), true);

					// transCount is the number of read bases consumed so far, so each exon piece
					// receives only the prefix bases not yet aligned.
					for (int y = 1; y < path.size(); y++) {
						int transCount = ali.getSeq0Size();
						ali.addIntron(path.get(y - 1).getSize());
						ali.append(al.align(readSeq.substring(transCount, firstChain.getTransStart()),
								ghl.getSequence(g.getSeqname(), path.get(y - 1).getStop(),
										path.get(y).getStart() - path.get(y - 1).getStop(), false),
								true));
					}

					// The last exon piece runs from the final intron's stop up to the first
					// chain's genomic start.
					int transCount = ali.getSeq0Size();
					ali.addIntron(path.get(path.size() - 1).getSize());
					ali.append(al.align(readSeq.substring(transCount, firstChain.getTransStart()),
							ghl.getSequence(g.getSeqname(), path.get(path.size() - 1).getStop(),
									firstChain.getGeneStart() - path.get(path.size() - 1).getStop(), false),
							true));
					// Example: geneStart 1000, 30 reference bases consumed and introns of 100 and
					// 70 give 1000 - 30 - 170 = 800.
					ali.setAlignmentStart(
							firstChain.getGeneStart() - ali.getSeq1Size() - path.stream().mapToInt(i -> i.getSize()).sum());
					return ali;
				}).max((al1, al2) -> al.score(al1) - al.score(al2)).get(); // Find best scoring alignment
			}).max((al1, al2) -> al.score(al1) - al.score(al2)).orElse(new Alignment());

			// A needed prefix that cannot be placed rules out this gene entirely. When the read
			// starts at zero, maxStart is just the empty Alignment.
			if (!startAtZero && !maxStart.isMapped()) {
				continue;
			}

			maxPathing.append(maxStart);

			// With no prefix, the read begins exactly at the first chain.
			if (startAtZero) {
				maxPathing.setAlignmentStart(firstChain.getGeneStart());
			}

			// Add first chain alignment
			maxPathing.append(al.align(readSeq.substring(firstChain.getTransStart(), firstChain.getTransStop()),
					ghl.getSequence(g.getSeqname(), firstChain.getGeneStart(),
							firstChain.getGeneStop() - firstChain.getGeneStart(), false),
					false));

			// Start section between chains
			for (int x = 1; x < chains.size(); x++) {

				// Example: preChain geneStop 2000 and transStop 80, postChain geneStart 2520 and
				// transStart 100. The target is 520 - 20 = 500, and the slack is max(5, ceil(0.05
				// * 2 * 20)) = 5.
				SeedChain preChain = chains.get(x - 1);
				SeedChain postChain = chains.get(x);

				// Get all subsets of usable introns
				List<List<Intron>> paths = Utils
						.findAllSubSets(
								intronList.stream()
										.filter(i -> i.getStart() + 2 >= preChain.getGeneStop()
												&& i.getStop() - 2 <= postChain.getGeneStart())
										.collect(Collectors.toList()),
								postChain.getGeneStart() - preChain.getGeneStop()
										- (postChain.getTransStart() - preChain.getTransStop()),
								Math.max(5, (int) Math.ceil(fuzzy * 2.0d * (postChain.getTransStart() - preChain.getTransStop()))));

				// No intron subset bridges this gap, so the whole read is returned unmapped, and
				// genes not yet tried are not considered.
				if (paths == null || paths.isEmpty()) {
					return record;
				}

				// The get is reached only with a non-empty path list, so it cannot fail.
				Alignment maxAlignment = paths.stream().map(path -> {

					if (path.isEmpty()) {
						return al.align(readSeq.substring(preChain.getTransStop(), postChain.getTransStart()),
								ghl.getSequence(g.getSeqname(), preChain.getGeneStop(),
										postChain.getGeneStart() - preChain.getGeneStop(), false),
								false);
					}

					path.sort((i1, i2) -> i1.getStart() - i2.getStart());

					Alignment ali = al.align(readSeq.substring(preChain.getTransStop(), postChain.getTransStart()),
							ghl.getSequence(g.getSeqname(), preChain.getGeneStop(),
									path.get(0).getStart() - preChain.getGeneStop(), false),
							true);

					for (int y = 1; y < path.size(); y++) {
						int transCount = ali.getSeq0Size();
						ali.addIntron(path.get(y - 1).getSize());
						ali.append(al.align(
								readSeq.substring(preChain.getTransStop() + transCount, postChain.getTransStart()),
								ghl.getSequence(g.getSeqname(), path.get(y - 1).getStop(),
										path.get(y).getStart() - path.get(y - 1).getStop(), false),
								true));
					}

					int transCount = ali.getSeq0Size();
					ali.addIntron(path.get(path.size() - 1).getSize());
					ali.append(al.align(
							readSeq.substring(preChain.getTransStop() + transCount, postChain.getTransStart()),
							ghl.getSequence(g.getSeqname(), path.get(path.size() - 1).getStop(),
									postChain.getGeneStart() - path.get(path.size() - 1).getStop(), false),
							true));

					return ali;
				}).max((al1, al2) -> al.score(al1) - al.score(al2)).get();

				maxPathing.append(maxAlignment);

				// After its gap, each following chain is aligned directly to its own genomic span.
				maxPathing.append(al.align(
						readSeq.substring(chains.get(x).getTransStart(), chains.get(x).getTransStop()),
						ghl.getSequence(g.getSeqname(), chains.get(x).getGeneStart(),
								chains.get(x).getGeneStop() - chains.get(x).getGeneStart(), false),
						false));
			}

			// Example: lastChain geneStop 3000, transStop 120, read length 150 and stop 3230. The
			// target is 230 - 30 = 200, with slack ceil(30 * 0.05) = 2.
			if (!stopAtEnd) {
				Map<Integer, List<List<Intron>>> stopSets = new HashMap<>();
				possibleStops.forEach(stop -> {

					// Find all SUBSETS of introns that can be used between the last chain and the
					// end of a transcript
					List<List<Intron>> subSets = Utils.findAllSubSets(
							intronList.stream().filter(i -> i.getStart() + 2 >= lastChain.getGeneStop() && i.getStop() - 2 <= stop)
									.collect(Collectors.toList()),
							stop - lastChain.getGeneStop() - (readSeq.length() - lastChain.getTransStop()),
							(int) Math.ceil((readSeq.length() - lastChain.getTransStop()) * fuzzy));

					if (subSets == null || subSets.isEmpty()) {
						return;
					}

					if (!stopSets.containsKey(stop)) {
						stopSets.put(stop, new LinkedList<>());
					}

					stopSets.get(stop).addAll(subSets);
				});

				Alignment maxStop = stopSets.entrySet().stream().map(e -> {
					// for each acceptable ending gene position
					int stop = e.getKey();
					List<List<Intron>> paths = e.getValue();
					return paths.stream().map(path -> {

						if (path.isEmpty()) {
							Alignment ali = al.align(readSeq.substring(lastChain.getTransStop(), readSeq.length()),
									ghl.getSequence(g.getSeqname(), lastChain.getGeneStop(), stop - lastChain.getGeneStop(),
											false),
									false);
							ali.setAlignmentStop(lastChain.getGeneStop() + ali.getSeq1Size());
							return ali;
						}
						path.sort((i1, i2) -> i1.getStart() - i2.getStart());

						Alignment ali = al.align(readSeq.substring(lastChain.getTransStop(), readSeq.length()),
								ghl.getSequence(g.getSeqname(), lastChain.getGeneStop(),
										path.get(0).getStart() - lastChain.getGeneStop(), false),
								true);

						for (int y = 1; y < path.size(); y++) {
							int transCount = ali.getSeq0Size();
							ali.addIntron(path.get(y - 1).getSize());
							ali.append(al.align(readSeq.substring(lastChain.getTransStop() + transCount, readSeq.length()),
									ghl.getSequence(g.getSeqname(), path.get(y - 1).getStop(),
											path.get(y).getStart() - path.get(y - 1).getStop(), false),
									true));
						}

						int transCount = ali.getSeq0Size();
						ali.addIntron(path.get(path.size() - 1).getSize());
						ali.append(al.align(readSeq.substring(lastChain.getTransStop() + transCount, readSeq.length()),
								ghl.getSequence(g.getSeqname(), path.get(path.size() - 1).getStop(),
										stop - path.get(path.size() - 1).getStop(), false),
								true));
						// Mirrors the prefix case: the stop lies past the last chain by the
						// reference bases consumed plus all skipped introns.
						ali.setAlignmentStop(
								lastChain.getGeneStop() + ali.getSeq1Size() + path.stream().mapToInt(i -> i.getSize()).sum());
						return ali;
					}).max((al1, al2) -> al.score(al1) - al.score(al2)).get(); // Find best scoring alignment
				}).max((al1, al2) -> al.score(al1) - al.score(al2)).orElse(new Alignment());

				// A needed suffix that cannot be placed discards this gene, just as a missing
				// prefix does.
				if (!stopAtEnd && !maxStop.isMapped()) {
					continue;
				}

				maxPathing.append(maxStop);
			}

			if (stopAtEnd) {
				maxPathing.setAlignmentStop(lastChain.getGeneStop());
			}

			// Only a strictly higher score replaces the current best, so on a tie the gene the
			// iterator returned earlier wins.
			if (bestAli != null && al.score(maxPathing) <= al.score(bestAli)) {
				continue;
			}

			bestAli = maxPathing;
		}

		if (bestAli == null) {
			return record;
		}

		// NM takes the alignment's mismatch count, and AS takes the same score used to choose
		// between genes.
		record.setReadUnmappedFlag(false);
		record.setAlignmentStart(bestAli.getAlignmentStart());
		record.setCigarString(bestAli.getCigarString());
		record.setAttribute("NM", bestAli.getMMCount());
		record.setAttribute("AS", al.score(bestAli));

		return record;
	}

	public SAMFileHeader getSamHeader() {
		return samHeader;
	}

	public GenomeHeaderList getGHL() {
		return ghl;
	}

	public GenomeAnnotation getGA() {
		return ga;
	}

}
