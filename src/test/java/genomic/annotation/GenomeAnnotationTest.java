/*
 * Tests GTFParser together with GenomeAnnotation queries on small GTF texts written by TestGenome
 * into a temporary folder. It checks lookups by chromosome, range, biotype and symbol, fuzzy id
 * matching, transcript-to-gene links and intron derivation. It also covers the parser's handling
 * of exon-only input, the shared attribute key list, and the comparator's tie-break by id.
 */
package genomic.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import genomic.Feature;
import genomic.Gene;
import genomic.GenomicRegion;
import genomic.Transcript;

import helper.TestGenome;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import parser.GTFParser;

public class GenomeAnnotationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private TestGenome genome;

	@Before
	public void setUp() throws Exception {
		genome = new TestGenome(tmp.getRoot());
	}

	private static List<String> ids(List<Gene> genes) {
		return genes.stream().map(Gene::getId).collect(Collectors.toList());
	}

	@Test
	public void queriesTheParsedAnnotation() throws Exception {
		// G1 is on chromosome 1 and G1.5 on chromosome 2, as the queries below show, so sorted
		// order puts G1 first although its text is written second.
		GenomeAnnotation ga = GTFParser.parse(genome.write("genes.gtf", TestGenome.GTF_G15 + TestGenome.GTF_G1).getPath());

		assertEquals(Arrays.asList("G1"), ids(ga.getGenesOnChr("1")));
		assertEquals(Arrays.asList("G1", "G1.5"), ids(ga.getGenesSorted()));
		// A query from 150 to 650 on chromosome 1 returns G1, while 800 to 900 below finds no
		// gene.
		assertEquals(Arrays.asList("G1"), ga.streamSpanning("1", 150, 650).map(Gene::getId).collect(Collectors.toList()));
		List<Gene> inRange = new LinkedList<>();
		ga.iterator("2", 1300, 1500).forEachRemaining(inRange::add);
		assertEquals(Arrays.asList("G1.5"), ids(inRange));
		assertEquals(0, ga.stream("1", 800, 900).count());
		assertEquals(Arrays.asList("G1.5"), ids(ga.getGenesByGeneBioType("lncRNA")));
		assertEquals("G1", ga.getGeneBySymbol("abc").getId());

		// The fuzzy lookup with '.' gives a G1.5 entry whose gene_id reads G1, yet the stored G1.5
		// keeps its own gene_id, so the returned gene does not share attributes with the stored
		// one.
		Gene copy = ga.getGenesFuzzy('.').stream().filter(g -> g.getId().equals("G1.5")).findAny().get();
		assertEquals("G1", copy.getAttribute("gene_id"));
		assertEquals("G1.5", ga.getGene("G1.5").getAttribute("gene_id"));

		Transcript t = ga.getTranscript("T1");
		assertEquals(ga.getGene("G1"), t.getParent());
		// T1's one intron is [301, 501), 200 bases; the exons cover [101, 701) less that intron,
		// which is the 400 asserted.
		assertEquals(Arrays.asList(new GenomicRegion("1", 301, 501, false)), new LinkedList<GenomicRegion>(t.getIntrons()));
		assertEquals(200, t.getIntrons().get(0).getSize());
		assertEquals(400, t.getSize());
		assertTrue(ga.getGene("G1.5").isReverseComp());
	}

	@Test
	public void unknownChromosomeHasNoGenesButNullMeansAll() throws Exception {
		GenomeAnnotation ga = GTFParser.parse(genome.write("genes.gtf", TestGenome.GTF_G1).getPath());
		assertEquals(0, ga.stream("2", 1, 3000).count());
		// GTF_G1 has no gene on chromosome 2, but a null chromosome searches all of them and finds
		// G1.
		assertEquals(1, ga.stream(null, 1, 3000).count());
	}

	@Test
	public void exonLinesAloneYieldSpanningTranscriptsAndGenes() throws Exception {
		// Keeps only the exon lines and adds a leading comment line, which the parser skips.
		String exonsOnly = Arrays.stream(TestGenome.GTF_G1.split("\n")).filter(l -> l.contains("\texon\t"))
				.collect(Collectors.joining("\n", "#comment\n", "\n"));
		GenomeAnnotation ga = GTFParser.parse(genome.write("exons.gtf", exonsOnly).getPath());

		Gene g = ga.getGene("G1");
		Transcript t = ga.getTranscript("T1");
		// From the exons alone, gene and transcript both become [101, 701).
		assertEquals(101, g.getStart());
		assertEquals(701, g.getStop());
		assertEquals(101, t.getStart());
		assertEquals(701, t.getStop());
		assertEquals(Arrays.asList(t), g.getTranscripts());
		assertEquals(2, t.getExons().size());
		// The built gene copies the transcript's attributes without transcript_id, and exon lines
		// alone give no gene for the symbol abc.
		assertNull(g.getAttribute("transcript_id"));
		assertNull(ga.getGeneBySymbol("abc"));
	}

	@Test
	public void attributesAreKeyedByTheSharedKeyList() throws Exception {
		// The new attribute name is appended to the shared key list after gene_id and
		// transcript_id at indexes 0 and 1.
		String gtf = "1\ttest\ttranscript\t101\t700\t.\t+\t.\tgene_id \"G1\"; transcript_id \"T1\"; new_key_for_test \"v\";\n";
		GenomeAnnotation ga = GTFParser.parse(genome.write("attr.gtf", gtf).getPath());

		Transcript t = ga.getTranscript("T1");
		List<String> keys = Feature.getAttrKeys();
		assertEquals(Arrays.asList("gene_id", "transcript_id"), keys.subList(0, 2));
		assertEquals("G1", t.getAttributes().get(0));
		assertEquals("T1", t.getAttributes().get(1));
		assertEquals("v", t.getAttributes().get(keys.indexOf("new_key_for_test")));
		assertEquals("v", t.getAttribute("new_key_for_test"));
	}

	@Test
	public void comparatorKeepsSameCoordinateTranscriptsApart() throws Exception {
		// Copies G1's lines with T1 renamed T1b, so two transcripts share coordinates and differ
		// only in id.
		String gtf = TestGenome.GTF_G1 + TestGenome.GTF_G1.replace("T1", "T1b");
		GenomeAnnotation ga = GTFParser.parse(genome.write("twins.gtf", gtf).getPath());

		TreeMap<Transcript, Integer> counts = new TreeMap<>(new FeatureComparator());
		counts.put(ga.getTranscript("T1"), 5);
		counts.put(ga.getTranscript("T1b"), 7);
		// Both keys stay in the TreeMap because the comparator falls back to id when seqname,
		// start and stop tie.
		assertEquals(2, counts.size());
		assertEquals(Integer.valueOf(5), counts.get(ga.getTranscript("T1")));
		// Gene G1 and transcript T1 must not compare equal; if their coordinates tie, the ids G1
		// and T1 still set them apart.
		assertTrue(new FeatureComparator().compare(ga.getGene("G1"), ga.getTranscript("T1")) != 0);
	}
}
