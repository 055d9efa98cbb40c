package genomic.annotation;

import augmentedTree.IntervalTree;

import genomic.Feature;
import genomic.Gene;
import genomic.Transcript;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * A data structure container class for GenomeAnnotation data.
 */
public class GenomeAnnotation implements Serializable, Iterable<Gene> {
    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 902973483850049705L;
    /**
     * Shared by all instances and incremented without synchronization, so ids are unique only when
     * annotations are created from a single thread.
     */
    private static int count = 0;

    private final File source;
    private final String id;
    private final THashMap<String, Gene> genes = new THashMap<>();
    private final THashMap<String, Transcript> transcripts = new THashMap<>();
    private int cdsCount = 0;
    private final Map<String, List<Gene>> genesOnChr = new THashMap<>();
    private final Map<String, IntervalTree<Gene>> genesOnChrTree = new THashMap<>();
    private final List<String> chromosomes = new LinkedList<>();

    /**
     * Constructor to construct a <code>GenomeAnnotation</code> element for a
     * provided GenomeAnnotation file.
     * 
     * @param source
     *            Source GenomeAnnotation file path.
     * 
     */
    public GenomeAnnotation(final String source) {
        this(new File(source));
    }

    /**
     * Constructor to construct a <code>GenomeAnnotation</code> element for a
     * provided GenomeAnnotation file.
     * 
     * @param source
     *            Source GenomeAnnotation File.
     * 
     */
    public GenomeAnnotation(final File source) {
        // The counter is bumped before the id is built, so the first annotation gets
        // "FT-GA-0000001", not "FT-GA-0000000".
        count++;
        this.source = source;
        // Padding to 7 digits keeps ids equal in length up to 9,999,999 instances; beyond that the
        // id simply grows longer.
        this.id = "FT-GA-" + StringUtils.leftPad(count + "", 7, '0');
    }

    /**
     * Adds a chromosome to the sorted list of known chromosomes, if it is not
     * already contained.
     * 
     * @param chromosome
     *            Chromosome name
     */
    public void addChromosome(final String chromosome) {
        // The list is kept free of duplicates; contains is a linear scan over the list.
        if (!chromosomes.contains(chromosome)) {
            chromosomes.add(chromosome);
        }
        // The list is sorted lexicographically after every call, so "chr10" comes before "chr2".
        Collections.sort(chromosomes);
    }

    /**
     * Returns all chromosome numbers provided by the GenomeAnnotation file.
     * 
     * @return String List of the chromosome numbers
     */
    public List<String> getChromosomes() {
        // Returns the live internal list; changes made by the caller alter the known chromosomes,
        // which stream(chr, ...) checks against.
        return chromosomes;
    }

    /**
     * Returns the unique identifier for the GenomeAnnotation, used for output
     * files.
     * 
     * @return Returns the current GenomeAnnotation id
     */
    public String getId() {
        return id;
    }

    /**
     * Getter for the source GenomeAnnotation file.
     * 
     * @return GenomeAnnotation source File.
     */
    public File getSource() {
        return source;
    }

    /**
     * Getter for the source GenomeAnnotation filename.
     * 
     * @return GenomeAnnotation source filename.
     */
    public String getSourceName() {
        return source.getName();
    }

    /**
     * Adds a new known gene to the corresponding
     * <code>GenomeAnnotation</code> class.
     * 
     * @param gene
     *            A <code>Gene</code>
     */
    public void addGene(final Gene gene) {

        // The chromosome is registered even if a gene with the same id was already stored.
        addChromosome(gene.getSeqname());
        // A gene with an id that is already present replaces the earlier gene.
        genes.put(gene.getId(), gene);
        // Both per-chromosome caches are dropped, because any cached list or tree would be missing
        // the new gene.
        this.genesOnChr.clear();
        // Trees are rebuilt lazily on the next ranged query.
        this.genesOnChrTree.clear();
    }

    /**
     * Adds a new transcript to the corresponding gene it is part of.
     * 
     * @param transcript
     *            New <code>Transcript</code>
     * 
     * @param parent
     *            Corresponding <code>Gene</code>
     * 
     */
    public void addTranscript(final Transcript transcript, final Gene parent) {
        // The transcript is stored both in its gene and in the annotation-wide map; a repeated
        // transcript id replaces the earlier map entry.
        parent.addTranscript(transcript);
        transcripts.put(transcript.getId(), transcript);
    }

    /**
     * adds a single entry to the list of CDS elements.
     * 
     */
    public void addCDS() {
        // Only a counter is kept; no CDS data is stored.
        cdsCount++;
    }

    /**
     * Returns the count of CDS elements in the current
     * <code>GenomeAnnotation</code> class.
     * 
     * @return CDS Element count
     */
    public int getCDSCount() {
        return cdsCount;
    }

    /**
     * Returns to a GeneID its corresponding <code>Gene</code>
     * <code>Entity</code>
     * 
     * @param id
     *            Gene-ID
     * @return Gene Entity
     */
    public Gene getGene(final String id) {
        return genes.get(id);
    }

    /**
     * Returns all <code>Gene</code> elements. Genes whose ID contains the
     * <code>fuzzyMark</code> are returned as copies whose gene_id attribute is
     * cut before the first occurrence of the <code>fuzzyMark</code>, e.g. with
     * '_' the gene "a_b" gets the gene_id "a".
     * 
     * @param fuzzyMark
     *            character separating the common ID part from the specifier
     * 
     * @return List of all Genes, with generalised IDs where applicable
     */
    public List<Gene> getGenesFuzzy(final char fuzzyMark) {
        // Order follows the iteration order of the hash map, not position.
        final List<Gene> list = new LinkedList<>();
        getGenes().forEach(g -> {
            // Only the first occurrence of the mark counts, e.g. with '_' the id "a_b_c" becomes
            // "a".
            if (g.getId().indexOf(fuzzyMark) > -1) {
                try {
                    // A clone is modified so the stored gene keeps its full id.
                    final Gene gCopy = g.clone();
                    // The attribute slot is found by the position of "gene_id" in the shared
                    // attribute key list.
                    gCopy.getAttributes()
                            .put(Feature.getAttrKeys().indexOf("gene_id"),
                                    g.getId().substring(0, g.getId().indexOf(fuzzyMark)));
                    list.add(gCopy);
                } catch (final CloneNotSupportedException e) {
                    // If cloning fails, the gene is left out of the result.
                    System.err.println(e);
                }
            } else {
                list.add(g);
            }
        });
        return list;
    }

    /**
     * Lists all recognised <code>Gene</code> Elements of the current
     * <code>GenomeAnnotation</code> file.
     * 
     * @return List of all recognised
     *         <code>Gene</code> elements.
     */
    public List<Gene> getGenes() {
        // Returns a fresh copy, so callers may modify it without affecting the annotation.
        final LinkedList<Gene> l = new LinkedList<>();
        l.addAll(genes.values());
        return l;
    }

    /**
     * Lists all recognised <code>Gene</code> Elements of the current
     * <code>GenomeAnnotation</code> file sorted by default(POSITION)
     * 
     * @return Sorted List of all recognised
     *         <code>Gene</code> elements.
     */
    public List<Gene> getGenesSorted() {
        return getGenesSortedBy(Feature.SortOrder.POSITION);
    }

    /**
     * Lists all recognised <code>Gene</code> Elements of the current
     * <code>GenomeAnnotation</code> file sorted by a fixed value.
     * 
     * @param order
     *            SortOrder to sort by
     * @return Sorted List of all recognised
     *         <code>Gene</code> elements.
     */
    public List<Gene> getGenesSortedBy(final Feature.SortOrder order) {
        // Sorts a copy; the map itself stays unordered.
        final List<Gene> l = new ArrayList<>(genes.values());
        switch (order) {
        case POSITION:
            Collections.sort(l, new FeatureComparator());
            break;
        case NAME:
            Collections.sort(l, (g1, g2) -> g1.getId().compareTo(g2.getId()));
            break;
        default:
            // Any other order returns genes in hash-map order.
            break;
        }
        return l;
    }

    /**
     * Get a Transcript by its transcript-ID
     * 
     * @param id
     *            Transcript-ID
     * 
     * @return Transcript entity
     */
    public Transcript getTranscript(final String id) {
        return transcripts.get(id);
    }

    /**
     * Lists all recognised <code>Transcript</code> Elements of the current
     * <code>GenomeAnnotation</code> file.
     * 
     * @return List of all recognised
     *         <code>Transcript</code> elements.
     */
    public List<Transcript> getTranscripts() {
        final LinkedList<Transcript> l = new LinkedList<>();
        l.addAll(transcripts.values());
        return l;
    }

    /**
     * List all Genes on a specific chromosome.
     * 
     * @param chr
     *            chromosome (e.g. "2X" or "chrZ")
     * @return List of genes located there
     */
    public List<Gene> getGenesOnChr(final String chr) {
        // The cached list is returned as is; a caller that changes it changes the cache until the
        // next addGene.
        if (this.genesOnChr.containsKey(chr)) {
            return this.genesOnChr.get(chr);
        }
        final List<Gene> geneList = new LinkedList<>();
        // Scans every gene, once per chromosome, until the next addGene clears the cache.
        genes.forEach((k, v) -> {
            if (v.getSeqname().equals(chr)) {
                geneList.add(v);
            }
        });
        // An empty list is cached too, so chromosomes without genes are not rescanned.
        this.genesOnChr.put(chr, geneList);
        return geneList;
    }

    @Override
    public Iterator<Gene> iterator() {
        return stream().iterator();
    }

    /**
     * Provides a read-only iterator for all <code>Gene</code> elements on the
     * given chromosome between the positions start and end;
     * 
     * @param chr
     *            Chromosome to iterate on
     * @param start
     *            Starting position (optional, 0 by default)
     * @param end
     *            End position (optional, Integer.MAX_VALUE by default)
     * @return Iterator of all genes
     */
    public Iterator<Gene> iterator(final String chr, final Integer start, final Integer end) {
        return stream(chr, start, end).iterator();
    }

    /**
     * Generate a parallel stream of all <code>Gene</code> elements fed into the
     * <code>GenomeAnnotation</code> reader
     * 
     * @return Stream of all <code>Gene</code> elements fed into the
     *         <code>GenomeAnnotation</code> reader
     */
    public Stream<Gene> parallelStream() {
        return stream().parallel();
    }

    /**
     * Generate a stream of all <code>Gene</code> elements fed into the
     * <code>GenomeAnnotationReader</code>
     * 
     * @return Stream of all <code>Gene</code> elements fed into the
     *         <code>GenomeAnnotation</code> reader
     */
    public Stream<Gene> stream() {
        return genes.values().stream();
    }

    /**
     * Generate a parallel stream of all <code>Gene</code> elements on the given
     * chromosome between the positions start and end;
     * 
     * @param chr
     *            Chromosome to iterate on
     * @param start
     *            Starting position (optional, 0 by default)
     * @param end
     *            End position (optional, Integer.MAX_VALUE by default)
     * @return Stream of all genes
     */
    public Stream<Gene> parallelStream(final String chr, final Integer start, final Integer end) {
        return stream(chr, start, end).parallel();
    }

    /**
     * Generate a stream of all <code>Gene</code> elements on the given
     * chromosome between the positions start and end;
     * <p>
     * 
     * Most performant if start=0 && end=Integer.MAX_VALUE (dynamic loading)
     * 
     * @param chr
     *            Chromosome to iterate on
     * @param start
     *            Starting position (optional, 0 by default)
     * @param end
     *            End position (optional, Integer.MAX_VALUE by default)
     * @return Stream of all genes
     */
    public Stream<Gene> stream(final String chr, Integer start, Integer end) {
        // A null chromosome returns all genes on every chromosome; an unknown one, none.
        if (chr == null || !this.chromosomes.contains(chr)) {
            return chr == null ? stream() : Stream.empty();
        }
        if (start == null) {
            start = 0;
        }
        if (end == null) {
            end = Integer.MAX_VALUE;
        }
        // A full-range query skips building the interval tree and uses the cached per-chromosome
        // list.
        if (start == 0 && end == Integer.MAX_VALUE) {
            return getGenesOnChr(chr).stream(); // dynamic loading
        }
        // The tree is built once per chromosome and reused until the next addGene.
        if (!this.genesOnChrTree.containsKey(chr)) {
            this.genesOnChrTree.put(chr, new IntervalTree<>(getGenesOnChr(chr)));
        }
        return this.genesOnChrTree.get(chr).getIntervalsIntersecting(start, end, new LinkedList<>()).stream();
    }

    /**
     * Generate a stream of all <code>Gene</code> elements on the given
     * chromosome spanning the positions start and end;
     * <p>
     * 
     * @param chr
     *            Chromosome to iterate on
     * @param start
     *            Starting position
     * @param end
     *            End position
     * @return Stream of all genes
     */
    public Stream<Gene> streamSpanning(final String chr, final int start, final int end) {
        // No chromosome check is done here; an unknown name builds a tree from an empty list.
        if (!this.genesOnChrTree.containsKey(chr)) {
            this.genesOnChrTree.put(chr, new IntervalTree<>(getGenesOnChr(chr)));
        }
        return this.genesOnChrTree.get(chr).getIntervalsSpanning(start, end, new LinkedList<>()).stream();
    }

    /**
     * Get a <code>Gene</code> entity by Symbol-ID
     * 
     * @param symbol
     *            chosen symbol
     * @return Any gene with this gene name (case-insensitive), else null.
     */
    public Gene getGeneBySymbol(final String symbol) {
        // Genes without a gene_name attribute never match. If several genes match, which one is
        // returned is not fixed.
        return parallelStream().filter(g -> symbol.equalsIgnoreCase(g.getAttribute("gene_name"))).findAny()
                .orElse(null);
    }

    /**
     * Generates a unique Map where each counted biotype is accompanied with a
     * list of transscript count/gene per biotype.
     * 
     * @return Map (GeneBiotype :-> Transscript count)
     */
    public Map<String, List<Integer>> getTransscriptsByGeneBioType() {
        // Synchronized containers are needed because the genes are processed by a parallel stream.
        final Map<String, List<Integer>> bioTypeList = Collections.synchronizedMap(new THashMap<>());
        this.parallelStream().forEach(g -> {
            // Each list entry is the transcript count of one gene, in no fixed order.
            bioTypeList.computeIfAbsent(g.getBiotype(), b -> Collections.synchronizedList(new LinkedList<>()))
                    .add(g.getTranscripts().size());
        });
        return bioTypeList;
    }

    /**
     * Lists the biotype of every gene.
     * 
     * @return all fed biotypes in the annotation file, one entry per gene
     */
    public List<String> getBiotypes() {
        // One entry per gene, duplicates included.
        return stream().map(g -> g.getBiotype()).collect(Collectors.toList());
    }

    /**
     * Get all Genes by a chosen biotype.
     * 
     * @param biotype
     *            chosen biotype
     * @return All containing the biotype genes.
     */
    public List<Gene> getGenesByGeneBioType(final String biotype) {
        return stream().filter(g -> g.getBiotype().equals(biotype)).collect(Collectors.toList());
    }

}
