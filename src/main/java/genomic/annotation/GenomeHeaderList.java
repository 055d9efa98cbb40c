package genomic.annotation;

import analyzer.ReadPairAnalyzer;

import genomic.Exon;
import genomic.Gene;
import genomic.Transcript;

import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntCharHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import helper.Config;
import helper.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.math3.distribution.NormalDistribution;

import ucar.unidata.io.RandomAccessFile;

/**
 * Container for an Entire Genome Header List
 * 
 * This Header List can be generated Automatically
 * 
 * 
 */
public class GenomeHeaderList implements Serializable {

    /**
     * Changing this value makes entries in the index cache unreadable.
     */
    private static final long serialVersionUID = 5191940715951668286L;

    /**
     * Transient, so it is null after deserialization until setFile is called.
     */
    private transient File file; // current fasta genome file
    private final String fileID; // unique identifier to associate the file with
    private final ArrayList<String> chromosomes; // list of all chromosomes
    /**
     * Header of each chromosome, keyed by the chromosome's index in the
     * chromosome list
     */
    private final TIntObjectHashMap<GenomeHeader> chromosomeHeaders;

    /**
     * Shared by all instances for drawing fragment offsets.
     */
    private final static Random RANDOM = new Random();

    /**
     * Default Constructor to generate a new Genome with empty fields.
     * 
     */
    private GenomeHeaderList(final File f) {
        this.file = f;
        this.fileID = GenomeHeaderList.getFileIdentifier(f);
        this.chromosomes = new ArrayList<>();
        this.chromosomeHeaders = new TIntObjectHashMap<>();
    }

    /**
     * Add full header with offset and size information
     * 
     * @param headerLine
     *            Header line prefixed by its byte offset in the file, fields
     *            separated by ':'
     * @return Successful Operation
     */
    public boolean addHeader(final String headerLine) {
        // The format expected is that of grep -b output, "offset:>header..."; field 6 after
        // splitting on ':' is the chromosome length, from which the terminator is computed.
        final String[] infos = headerLine.split(":");
        // The header keeps everything from '>' on, including any ':' characters in it.
        final String header = headerLine.substring(headerLine.indexOf(">"));
        final long offset = Long.parseLong(infos[0]);
        final long length = Long.parseLong(infos[6]);
        // End of the sequence in the file: the header line, the bases and a newline after each
        // line of 60.
        final long terminator = offset + header.length() + 1 + length + (length + 59) / 60;
        return addHeader(new GenomeHeader(header, offset, terminator));
    }

    /**
     * Add full header with offset and size information
     * 
     * @param h
     *            GenomeHeader Instance
     * @return addHeader successfully performed?
     */
    public boolean addHeader(final GenomeHeader h) {
        // The id runs from after '>' to the first space; a header with no space throws
        // StringIndexOutOfBoundsException.
        final String id = h.getHeader().substring(h.getHeader().indexOf(">") + 1, h.getHeader().indexOf(" "));
        // A duplicate id is rejected, so the first header for a chromosome wins.
        if (chromosomes.contains(id)) {
            return false;
        }
        chromosomes.add(id);
        // The key is the list index; ids are never removed, so the indexes stay stable.
        chromosomeHeaders.put(chromosomes.indexOf(id), h);
        return true;
    }

    /**
     * Get a Header for a requested Chromosome-ID
     * 
     * @param id
     *            Chromosome-ID
     * @return The stored GenomeHeader instance
     */
    public GenomeHeader getHeader(final String id) {
        if (!chromosomes.contains(id)) {
            return null;
        }
        return chromosomeHeaders.get(chromosomes.indexOf(id));
    }

    /**
     * Return a List of all headers/chromosome Ids stored
     * 
     * @return Chromosome Id List
     */
    public List<String> getIds() {
        // Returns the live internal list; changing it breaks the index keys in chromosomeHeaders.
        return chromosomes;
    }

    /**
     * Get the unique FileIdentifier to associate the Header List with the given
     * Genome
     * 
     * @return FileIdentifier String
     */
    public String getFileIdentifier() {
        return fileID;
    }

    /**
     * Generate a file identifier based on the last modified timestamp and file
     * length
     * 
     * @param f
     *            File
     * @return File Identifier String
     */
    public static String getFileIdentifier(final File f) {
        // The identifier changes when the file is modified or resized, which invalidates the
        // cached header list.
        return f.lastModified() + "-" + f.length();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(this.getFileIdentifier()).append(" ->\n\n");
        this.chromosomes
                .forEach(id -> sb.append(id).append(" -> ")
                        .append(this.chromosomeHeaders.get(this.chromosomes.indexOf(id))).append("\n"));
        return sb.toString();
    }

    /**
     * Sets the file, if none is set yet.
     * 
     * @param f
     *            New file
     */
    public void setFile(final File f) {
        // After deserialization, this is how the transient file is restored; an already set file
        // is kept.
        if (file == null) {
            file = f;
        }
    }

    /**
     * Gets the file
     * 
     * @return The containing file
     */
    public File getFile() {
        return file;
    }

    /**
     * Get Base pair sequence of a Chromosome according to the given position or
     * a gene
     * 
     * @param chr
     *            Chromosome to search
     * @param offset
     *            offset from the given chromosome
     * @param length
     *            size of the chromosomal section
     * @param reverseComplement
     *            decide whether the sequence is returned as reverse complement
     *            or not
     * @return The basePair sequence as String, else null
     */
    public String getSequence(final String chr, final int offset, final int length, final boolean reverseComplement) {
        final int id = chromosomes.indexOf(chr);
        if (id > -1) {
            try {
                final long skipLength = chromosomeHeaders.get(id).getOffset();
                final RandomAccessFile raf = new RandomAccessFile(file.getAbsolutePath(), "r");
                try {
                    // Utils.getFastaOffset turns a base position into a byte position that
                    // accounts for line breaks.
                    raf.seek(skipLength + Utils.getFastaOffset(offset));
                    final StringBuilder sb = new StringBuilder();
                    // Newlines are skipped, so length counts bases only. Reading past the end of
                    // the file throws an IOException, which returns null.
                    while (sb.length() < length) {
                        char c = (char) raf.readByte();
                        if (c == '\n') {
                            continue;
                        }
                        if (reverseComplement) {
                            c = Utils.getComplement(c);
                        }
                        sb.append(c);
                    }
                    // Each base is complemented while reading; reversing afterwards gives the
                    // reverse complement.
                    if (reverseComplement) {
                        sb.reverse();
                    }
                    return sb.toString();
                } finally {
                    raf.close();
                }
            } catch (final IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Obtain sequence by a <code>Gene</code> entity of a genome
     * 
     * @param g
     *            chosen <code>Gene</code> entity
     * @return obtained sequence, else null
     */
    public String getSequence(final Gene g) {
        // The gene's size is passed as the length, and the strand as the reverse flag.
        return getSequence(g.getSeqname(), g.getStart(), g.getSize(), g.getStrand());
    }

    /**
     * Generate the sequence of a <code>Transcript</code>, combining all
     * <code>Exon</code> sequences sorted by their start position
     * 
     * @param t
     *            <code>Transcript</code> for which the sequences should be
     *            returned
     * 
     * @param reverseComplement
     *            not applied; the exon sequences are always returned in
     *            forward orientation
     * 
     * @return Concatenated sequence of all Exons
     */
    public String getSequence(final Transcript t, final boolean reverseComplement) {
        final List<Exon> exons = t.getExons();
        // Sorts the transcript's exon list in place. Subtraction is safe only while coordinates
        // stay well below the int limit.
        Collections.sort(exons, (e1, e2) -> e1.getStart() - e2.getStart());
        final StringBuilder sb = new StringBuilder();
        // Exons that cannot be read append the text "null".
        exons.forEach(e -> sb.append(getSequence(e, false)));
        return sb.toString();
    }

    /**
     * <code>Exon</code> Sequence obtained by the main elements
     * 
     * @param e
     *            <code>Exon</code> Entity
     * @param reverseComplement
     *            decide whether the sequence is returned as reverse complement
     *            or not
     * @return the sequence of the specified <code>Exon</code>, else null
     */
    public String getSequence(final Exon e, final boolean reverseComplement) {
        return getSequence(e.getSeqname(), e.getStart(), e.getSize(), reverseComplement);
    }

    /**
     * Generates a <code>ReadPair</code> by a given transcripts including a
     * introduced number of mutations
     * 
     * @param t
     *            chosen <code>Transcript</code> for which the sequences should
     *            be returned
     * @param readLength
     *            size of any drawn read-read
     * @param fragmentLength
     *            size of the whole fragment which can be sequenced
     * @param reverseComplement
     *            passed on to the transcript sequence generation
     * @param mutation
     *            mutation probability for each single nucleotide
     * @param inDel
     *            Indel probability
     * @return drawn <code>ReadPair</code>
     */
    public ReadPair drawRead(final Transcript t, final int readLength, final int fragmentLength,
            final boolean reverseComplement, final double mutation, final double inDel) {
        final ReadPair rp = drawRead(getSequence(t, reverseComplement), readLength, fragmentLength, mutation, inDel);
        rp.setSource(t);
        return rp;
    }

    /**
     * Generates a <code>ReadPair</code> by a given transcripts including a
     * introduced number of mutations
     * 
     * @param seq
     *            sub sequence to be drawn from, usually a <code>Transcript</code> instance
     * @param readLength
     *            size of any drawn read-read
     * @param dist
     *            Normal Distribution to select fragmentLength from
     * @param mutation
     *            mutation probability for each single nucleotide
     * @param inDel
     *            Indel probability
     * @return drawn <code>ReadPair</code>
     */
    public ReadPair drawRead(final String seq, final int readLength, final NormalDistribution dist,
            final double mutation, final double inDel) {
        int fragmentLength;
        do {
            // Sampling repeats until the fragment fits between the read length and the sequence
            // length; if that range holds no reachable values, this never ends.
            fragmentLength = (int) Math.round(dist.sample());
        } while (readLength > -1 && (fragmentLength < readLength || fragmentLength > seq.length()));
        return drawRead(seq, readLength, fragmentLength, mutation, inDel);
    }

    /**
     * Generates a <code>ReadPair</code> by a given transcripts including a
     * introduced number of mutations
     * 
     * @param seq
     *            sub sequence to be drawn from, usually a <code>Transcript</code> instance
     * @param readLength
     *            size of any drawn read-read
     * @param fragLength
     *            size of the whole fragment which can be sequenced
     * @param mutation
     *            mutation probability for each single nucleotide
     * @return drawn <code>ReadPair</code>
     */
    public ReadPair drawRead(final String seq, final int readLength, final int fragLength, final double mutation) {
        return drawRead(seq, readLength, fragLength, mutation, 0);
    }

    /**
     * Generates a <code>ReadPair</code> by a given transcripts including a
     * introduced number of mutations
     * 
     * @param seq
     *            sub sequence to be drawn from, usually a <code>Transcript</code> instance
     * @param readLength
     *            size of any drawn read-read, -1 for the whole fragment
     * @param fragLength
     *            size of the whole fragment which can be sequenced
     * @param mutation
     *            mutation probability for each single nucleotide
     * @param inDel
     *            Indel probability
     * @return drawn <code>ReadPair</code>
     */
    public ReadPair drawRead(final String seq, int readLength, final int fragLength, final double mutation,
            final double inDel) {
        final int seqLength = seq.length();
        int fragmentLength = fragLength;
        // Clamping keeps the offset bound below non-negative.
        if (fragmentLength > seqLength) {
            fragmentLength = seqLength; // cut fragmentLength to chosen cDNA size
        }
        if (readLength == -1) {
            readLength = fragmentLength;
        }
        final TIntCharHashMap mutations = new TIntCharHashMap();
        // The bound is seqLength minus fragmentLength plus one, so e.g. a 500-base sequence with a
        // 200-base fragment gives offsets 0 to 300. An empty sequence gives a bound of 1 and
        // offset 0.
        final int fragmentOffset = RANDOM.nextInt(seqLength - fragmentLength + 1);
        final String fragment = seq.substring(fragmentOffset, fragmentOffset + fragmentLength);
        if (mutation > 0) {
            for (int x = 0; x < fragmentLength; x++) {
                // Only positions that a read from either end can cover are changed; e.g. fragment
                // 300 and read 100 give x<100 or x>=200.
                if (x < readLength || x >= fragmentLength - readLength) { // within the read ends of the fragment
                    if (Math.random() < mutation) {
                        mutations.put(x, Utils.mutate(fragment.charAt(x)));
                    }
                }
            }
        }
        final List<Integer> inDels = new LinkedList<>();
        if (inDel > 0) {
            for (int x = 0; x < fragmentLength; x++) {
                if (x < readLength || x >= fragmentLength - readLength) {
                    if (Math.random() < inDel) {
                        inDels.add(x);
                    }
                }
            }
        }
        // Mutation positions are relative to the fragment start.
        return new ReadPair(this, fragmentOffset, fragmentLength, readLength, mutations, inDels);
    }

    /**
     * Generates a pre-defined count of <code>ReadPair</code> elements
     * associated to a previously added Transcript
     * 
     * @param counts
     *            Map of all count-values and their associated
     *            <code>Transcript</code> entries whose sequence elements are
     *            used for read-generation
     * @param readLength
     *            size of any drawn read-read
     * @param averageFragmentLength
     *            average size of the whole fragment which can be sequenced
     * @param fragmentLengthDeviation
     *            control parameter to steer fragment lengths
     * @param rpa
     *            ReadPair Analyzer to control and use correct Options
     * @return Generated reads per transcript
     */
    public Map<Transcript, List<ReadPair>> drawReads(final Map<Transcript, Integer> counts, final int readLength,
            final double averageFragmentLength, final double fragmentLengthDeviation, final ReadPairAnalyzer rpa) {
        return drawReads(counts, readLength, averageFragmentLength, fragmentLengthDeviation, 0.0, rpa);
    }

    /**
     * Generates a pre-defined count of <code>ReadPair</code> elements
     * associated to a previously added Transcript
     * 
     * @param counts
     *            Map of all count-values and their associated
     *            <code>Transcript</code> entries whose sequence elements are
     *            used for read-generation
     * @param readLength
     *            size of any drawn read-read
     * @param averageFragmentLength
     *            average size of the whole fragment which can be sequenced
     * @param fragmentLengthDeviation
     *            control parameter to steer fragment lengths
     * @param mutation
     *            control parameter as mutation probability for each single
     *            nucleotide
     * @param rpa
     *            ReadPair Analyzer to control and use correct Options
     * @return Generated reads per transcript
     */
    public Map<Transcript, List<ReadPair>> drawReads(final Map<Transcript, Integer> counts, final int readLength,
            final double averageFragmentLength, final double fragmentLengthDeviation, final double mutation,
            final ReadPairAnalyzer rpa) {
        return drawReads(counts, readLength, averageFragmentLength, fragmentLengthDeviation, mutation, 0.0, rpa);
    }

    /**
     * Generates a pre-defined count of <code>ReadPair</code> elements
     * associated to a previously added Transcript
     * 
     * @param counts
     *            Map of all count-values and their associated
     *            <code>Transcript</code> entries whose sequence elements are
     *            used for read-generation
     * @param readLength
     *            size of any drawn read-read
     * @param averageFragmentLength
     *            average size of the whole fragment which can be sequenced
     * @param fragmentLengthDeviation
     *            control parameter to steer fragment lengths
     * @param mutation
     *            control parameter as mutation probability for each single
     *            nucleotide
     * @param inDel
     *            Indel Probability
     * @param rpa
     *            ReadPair Analyzer to control and use correct Options
     * @return Generated reads per transcript, empty if the reads are written
     *         out directly
     */
    public Map<Transcript, List<ReadPair>> drawReads(final Map<Transcript, Integer> counts, final int readLength,
            final double averageFragmentLength, final double fragmentLengthDeviation, final double mutation,
            final double inDel, final ReadPairAnalyzer rpa) {
        final THashMap<Transcript, List<ReadPair>> reads = new THashMap<>();
        final Random r = new Random();
        final NormalDistribution dist = new NormalDistribution(averageFragmentLength, fragmentLengthDeviation);
        // With readLength below 1, a 100000-character quality string stands in for whole-fragment
        // reads.
        final char[] fill = new char[readLength < 1 ? 100000 : readLength];
        Arrays.fill(fill, '~');
        final String fillString = new String(fill);
        final Writer fwd = rpa.getFwdFastQWriter();
        final Writer rev = rpa.getRevFastQWriter();
        final Writer sim = rpa.getSimulMappingWriter();
        counts.forEach((k, v) -> {
            final LinkedList<ReadPair> readList = new LinkedList<>();
            // Adds about 10% Gaussian noise to the requested count; a negative result draws no
            // reads.
            final int count = (int) Math.round(v + r.nextGaussian() * 0.1 * v);
            final String seq = getSequence(k, k.isReverseComp()); // exon sequence
            // A transcript shorter than the read length gives no reads.
            for (int x = 0; x < count && seq.length() >= readLength; x++) {
                final ReadPair rp = drawRead(seq, readLength, dist, mutation, inDel);
                rp.setSource(k);
                // Applies the read's mutations and indels to the whole transcript sequence before
                // saving it.
                rp.saveSeq(Utils.indel(Utils.mutate(seq, rp.getMutatedPos()), rp.getInDels()));
                if (rpa.getMode()) { // write reads out directly
                    try {
                        // Each mate's quality string has its own read's length.
                        fwd.append("@").append(Integer.toString(rp.getReadID())).append("\n")
                                .append(rp.getReadFwd()).append("\n+\n").append(fillString.substring(0, rp.getReadFwd().length())).append("\n");
                        rev.append("@").append(Integer.toString(rp.getReadID())).append("\n")
                                .append(rp.getReadRev()).append("\n+\n").append(fillString.substring(0, rp.getReadRev().length())).append("\n");
                        sim.append(rp.toString());
                    } catch (final IOException e1) {
                    }
                } else {
                    readList.add(rp);
                }
            }
            if (!rpa.getMode()) {
                reads.put(k, readList);
            }
        });
        // The writers from the analyzer are closed here, so a second call cannot write to them.
        try {
            fwd.close();
            rev.close();
            sim.close();
        } catch (final IOException e) {
        }
        return reads;
    }

    /**
     * Generate a GenomeHeaderList for a file. A previously generated List is
     * looked up in the index cache of the output directory; otherwise a List
     * will be generated by scanning the fasta-genome and appended to the index
     * cache.
     * 
     * @param f
     *            Chosen Fasta file genome
     * @return Returning GenomeHeaderList object
     */
    public static GenomeHeaderList generate(final File f) {
        return generate(f, "");
    }

    /**
     * Generate a GenomeHeaderList for a file. A previously generated List is
     * looked up in the index cache of the output directory; otherwise a List
     * will be generated by scanning the fasta-genome and appended to the index
     * cache.
     * 
     * @param f
     *            Chosen Fasta file genome
     * @param type
     *            operation type for generation, <br>
     *            "shell", to invoke an external grep process under Unix like
     *            systems (the result is not cached)
     * @return Returning GenomeHeaderList object
     */
    public static GenomeHeaderList generate(final File f, final String type) {
        GenomeHeaderList ghl = null;
        try {
            final String identifier = GenomeHeaderList.getFileIdentifier(f);
            final File cache = new File(Config.getPathOutput() + "indexCache.ser");
            // The cache is one stream of appended objects; reading stops with an exception at its
            // end, which ends the search.
            try (final ObjectInputStream ois = new ObjectInputStream(new FileInputStream(cache))) {
                Object o;
                while ((o = ois.readObject()) != null) {
                    if (o instanceof GenomeHeaderList) {
                        ghl = (GenomeHeaderList) o;
                        if (ghl.getFileIdentifier().equals(identifier)) {
                            ghl.setFile(f);
                            return ghl;
                        }
                    }
                }
            } catch (final IOException e) {
            }
            System.out.println("No file found.");
            ghl = new GenomeHeaderList(f);
            // The shell path returns without writing to the cache.
            if (type.equals("shell")) {
                final Runtime rt = Runtime.getRuntime();
                // "--" stops grep from reading ">" as an option.
                final String[] cmd = { "grep", "-b", "--", ">", f.getPath() };
                final Process proc = rt.exec(cmd);
                final BufferedReader is = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String line;
                while ((line = is.readLine()) != null) {
                    ghl.addHeader(line);
                }
                is.close();
                proc.destroy();
                return ghl;
            }
            final RandomAccessFile raf = new RandomAccessFile(f.getPath(), "r");
            String line;
            while ((line = raf.readLine()) != null) {
                // An empty line throws StringIndexOutOfBoundsException, which is not an
                // IOException, so it escapes this method.
                switch (line.charAt(0)) {
                case '>':
                    // The chromosome length is taken from field 5 of the colon-separated header.
                    final long chromosomeLength = Long.parseLong(line.split(":")[5]);
                    // Integer division counts full lines only; e.g. length 6050 gives 100 full lines
                    // and 6100 bytes to skip.
                    final long nextOffset = chromosomeLength / 60 * 61;
                    // The header start is the current position minus the header line and its
                    // newline, prefixed in grep -b form.
                    line = raf.getFilePointer() - (line.length() + 1) + ":" + line;
                    ghl.addHeader(line);
                    // skip ahead to the predicted end of this chromosome's sequence
                    final long predict = raf.getFilePointer() + nextOffset;
                    // Jumping close to the next header avoids reading every sequence line; the
                    // remaining partial line is read and skipped.
                    raf.seek(predict);
                    break;
                default:
                }
            }
            raf.close();
            final boolean append = cache.length() > 0;
            // A stream appended to an existing cache continues it without a second stream header.
            try (final ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(cache, true)) {
                @Override
                protected void writeStreamHeader() throws IOException {
                    if (append) {
                        reset();
                    } else {
                        super.writeStreamHeader();
                    }
                }
            }) {
                oos.writeObject(ghl);
            } catch (final IOException e) {
            }
        } catch (IOException | ClassNotFoundException e) {
        }
        // Returns null only if identifier creation fails; otherwise it may return a partly filled
        // list after an IO error.
        return ghl;
    }

}
