/*
 * Builds the two-chromosome test genome and a GTF with genes G1 and G1.5, then checks that
 * GenomeHeaderList.generate indexes the FASTA, writes indexCache.ser into the output folder and
 * returns sequences by coordinates, exon, transcript and gene. Minus-strand features come back
 * reverse-complemented. A second generate on the same FASTA must give the same file identifier and
 * the same bases. A different FASTA is added to the cache by its first generate, and generating it
 * again leaves the cache length unchanged.
 */
package genomic.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import genomic.Gene;
import genomic.Transcript;

import helper.TestGenome;
import helper.Utils;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import parser.GTFParser;

public class GenomeHeaderListTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void indexesTheGenomeAndFetchesSequences() throws Exception {
		TestGenome genome = new TestGenome(tmp.getRoot());
		GenomeAnnotation ga = GTFParser.parse(genome.write("genes.gtf", TestGenome.GTF_G1 + TestGenome.GTF_G15).getPath());
		GenomeHeaderList ghl = GenomeHeaderList.generate(genome.fasta);

		assertEquals(java.util.Arrays.asList("1", "2"), ghl.getIds());
		// Each chromosome is 3000 bases written 60 to a line, so the size counts bases only, not
		// line breaks.
		assertEquals(3000, ghl.getHeader("1").getSize());
		assertEquals(3000, ghl.getHeader("2").getSize());
		assertTrue(new File(genome.output, "indexCache.ser").isFile());
		// across line breaks: bases 55 to 125 of chromosome 2
		assertEquals(genome.get("2", 55, 70), ghl.getSequence("2", 55, 70, false));
		// Bases 60 and 61 lie on either side of the first line break; the true flag returns their
		// reverse complement.
		assertEquals(Utils.getReverseComplement(genome.get("2", 60, 2)), ghl.getSequence("2", 60, 2, true));

		Transcript t = ga.getTranscript("T1");
		// Exon index 1 is T1's second exon, 501-700, so 200 bases from 501.
		assertEquals(genome.get("1", 501, 200), ghl.getSequence(t.getExons().get(1), false));
		// A transcript joins its exons in order, 101-300 then 501-700, leaving out the intron.
		assertEquals(genome.get("1", 101, 200) + genome.get("1", 501, 200), ghl.getSequence(t, false));
		Gene g = ga.getGene("G1");
		// A gene gives its whole span 101-700, intron included, so 600 bases.
		assertEquals(genome.get("1", 101, 600), ghl.getSequence(g));
		// G1.5 is on '-', so its span 1001-1400 comes back reverse-complemented with no flag.
		assertEquals(Utils.getReverseComplement(genome.get("2", 1001, 400)), ghl.getSequence(ga.getGene("G1.5")));

		GenomeHeaderList cached = GenomeHeaderList.generate(genome.fasta);
		assertEquals(ghl.getFileIdentifier(), cached.getFileIdentifier());
		// The read from the cache reaches 2941 + 60 - 1 = 3000, the last line of chromosome 1.
		assertEquals(genome.get("1", 2941, 60), cached.getSequence("1", 2941, 60, false));

		// a second genome is appended to the cache and found there afterwards
		File cache = new File(genome.output, "indexCache.ser");
		// A one-line, 30-base chromosome X copied from chromosome 1, so its index differs from
		// genome.fa.
		File other = genome.write("other.fa", ">X dna:chromosome chromosome:GRCh37:X:1:30:1 REF\n" + genome.get("1", 1, 30) + "\n");
		GenomeHeaderList.generate(other);
		// The length is taken after the first generate of other.fa, so the second call must find X
		// in the cache without writing to it.
		long length = cache.length();
		assertEquals(java.util.Arrays.asList("X"), GenomeHeaderList.generate(other).getIds());
		assertEquals(length, cache.length());
	}
}
