/*
 * Parses a GTF file in one pass into maps keyed by gene and transcript id, then fills gaps and
 * links everything into a GenomeAnnotation. Gene and transcript lines are stored as they are. Exon
 * lines are grouped per transcript, and the CDS lines of a transcript are merged into one CDS
 * spanning them all. After reading, transcripts with only exon lines and genes with only
 * transcripts are built. Genes are added before transcripts so each transcript can be attached to
 * its gene.
 */
package parser;

import genomic.CDS;
import genomic.Exon;
import genomic.Feature;
import genomic.Gene;
import genomic.GenomicRegion;
import genomic.Transcript;
import genomic.annotation.GenomeAnnotation;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import helper.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads the gene, transcript, exon and CDS lines of a GTF file into a {@link GenomeAnnotation}.
 * Starts are kept as given and stops are stored plus one, so every feature is half-open. Transcripts
 * and genes without a line of their own span their exons.
 */
public class GTFParser {

	public static GenomeAnnotation parse(String path) throws IOException {
		final GenomeAnnotation ga = new GenomeAnnotation(path);
		final Map<String, Gene> genes = new LinkedHashMap<>();
		final Map<String, Transcript> transcripts = new LinkedHashMap<>();
		final Map<String, TIntObjectMap<String>> transcriptAttributes = new LinkedHashMap<>();
		final Map<String, List<Exon>> exons = new LinkedHashMap<>();
		final Map<String, CDS> cds = new LinkedHashMap<>();

		try (BufferedReader reader = Files.newBufferedReader(Paths.get(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				final String[] data = Utils.splitGTFLine(line);
				final TIntObjectMap<String> attributes = parseAttributes(data[8]);
				final int start = Integer.parseInt(data[3]);
				// GTF ends are inclusive, so adding one makes the stop exclusive: 101..700 becomes
				// [101, 701), as the tests expect.
				final int stop = Integer.parseInt(data[4]) + 1;
				// A '.' score means none and becomes 0; the int cast truncates a fractional score
				// toward zero, e.g. 3.7 gives 3.
				final int score = data[5].equals(".") ? 0 : (int) Double.parseDouble(data[5]);
				final boolean strand = data[6].equals("-");
				final byte frame = data[7].equals(".") ? 0 : Byte.parseByte(data[7]);
				// Index 1 is transcript_id in the shared key list; this is null for a line without
				// one, such as many gene lines.
				final String transcriptId = attributes.get(1);
				switch (data[2]) {
				case "gene":
					genes.put(attributes.get(0), new Gene(data[0], data[1], start, stop, score, strand, frame, attributes));
					break;
				case "transcript":
					transcripts.put(transcriptId, new Transcript(data[0], data[1], start, stop, score, strand, frame, attributes));
					break;
				case "exon":
					// Only the first exon line's attributes are kept, for use if the transcript
					// has to be built from its exons.
					transcriptAttributes.putIfAbsent(transcriptId, attributes);
					exons.computeIfAbsent(transcriptId, k -> new LinkedList<>())
							.add(new Exon(data[0], data[1], start, stop, score, strand, frame));
					break;
				case "CDS":
					// Every CDS line is counted, but one CDS per transcript is kept, grown to the
					// smallest start and largest stop seen: [201, 301) then [401, 501) merge to
					// [201, 501). Score, strand and frame come from the last line.
					ga.addCDS();
					final CDS c = cds.get(transcriptId);
					cds.put(transcriptId, new CDS(data[0], data[1], c == null ? start : Math.min(start, c.getStart()),
							c == null ? stop : Math.max(stop, c.getStop()), score, strand, frame));
					break;
				// Any other feature type is ignored.
				default:
				}
			}
		}

		// A transcript with exon lines but no transcript line is built to span its exons, with
		// empty source and zero score and frame; an existing transcript line is left as it is.
		exons.forEach((transcriptId, list) -> transcripts.computeIfAbsent(transcriptId,
				k -> new Transcript(list.get(0).getSeqname(), "", getStart(list), getStop(list), 0,
						list.get(0).getStrand(), (byte) 0, transcriptAttributes.get(transcriptId))));
		final Map<String, List<Transcript>> transcriptsOfGene = new LinkedHashMap<>();
		// Transcripts are grouped by gene_id, index 0 of their attributes.
		transcripts.values().forEach(t -> transcriptsOfGene.computeIfAbsent(t.getAttributes().get(0), k -> new LinkedList<>()).add(t));
		// A gene without a line of its own spans all its transcripts and copies the first
		// transcript's attributes without transcript_id, so getAttribute("transcript_id") on it
		// gives null, as a test checks.
		transcriptsOfGene.forEach((geneId, list) -> genes.computeIfAbsent(geneId, k -> {
			final TIntObjectMap<String> attributes = new TIntObjectHashMap<>(list.get(0).getAttributes());
			attributes.remove(1);
			return new Gene(list.get(0).getSeqname(), "", getStart(list), getStop(list), 0, list.get(0).getStrand(), (byte) 0, attributes);
		}));

		// Genes are registered first so that addTranscript can look up each transcript's parent.
		genes.values().forEach(ga::addGene);
		transcripts.forEach((transcriptId, t) -> {
			ga.addTranscript(t, genes.get(t.getAttributes().get(0)));
			// A transcript without exon lines gets an empty list; setCDS gets null when the
			// transcript had no CDS line.
			t.addAllExons(exons.getOrDefault(transcriptId, new LinkedList<>()));
			t.setCDS(cds.get(transcriptId));
		});
		return ga;
	}

	/**
	 * Parses a GTF attribute column such as {@code gene_id "G1"; gene_name "ABC";}; new attribute
	 * names are appended to the shared key list.
	 */
	private static TIntObjectMap<String> parseAttributes(String column) {
		final TIntObjectMap<String> attributes = new TIntObjectHashMap<>();
		final List<String> keys = Feature.getAttrKeys();
		for (String attribute : column.split(";")) {
			attribute = attribute.trim();
			if (attribute.isEmpty()) {
				continue;
			}
			// Name and value are split at the first space, and quotes are removed from the value;
			// a bare name with no space gets an empty value.
			final int space = attribute.indexOf(' ');
			final String name = space < 0 ? attribute : attribute.substring(0, space);
			final String value = space < 0 ? "" : attribute.substring(space + 1).trim().replace("\"", "");
			// The key list is static and shared through Feature, so a new name is appended for all
			// features and earlier indexes stay valid; indexOf makes each lookup a linear scan.
			if (!keys.contains(name)) {
				keys.add(name);
			}
			attributes.put(keys.indexOf(name), value);
		}
		return attributes;
	}

	private static int getStart(Collection<? extends GenomicRegion> regions) {
		// getAsInt needs a non-empty collection; both callers pass groups built from at least one
		// element.
		return regions.stream().mapToInt(GenomicRegion::getStart).min().getAsInt();
	}

	private static int getStop(Collection<? extends GenomicRegion> regions) {
		return regions.stream().mapToInt(GenomicRegion::getStop).max().getAsInt();
	}
}
