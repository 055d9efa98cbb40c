package genomic.annotation;

import java.io.Serializable;

/**
 * Contains Header Information in Fasta-Genome Format.
 * 
 * 
 */
public class GenomeHeader implements Serializable {
    /**
     * Changing this value makes serialized instances unreadable.
     */
    private static final long serialVersionUID = 2613167786329536667L;
    private final long offset;
    private final long terminator;
    private final String header;

    /**
     * Create new Genome-Header
     * 
     * @param header
     *            Header String
     * @param offset
     *            Start of Sequence in File
     * @param terminator
     *            End of Sequence in File
     */
    public GenomeHeader(String header, long offset, long terminator) {
        this.header = header;
        this.offset = offset;
        this.terminator = terminator;
    }

    /**
     * Get the offset of the sequence following the header line
     * 
     * @return The offset in Bytes to the first given Character of the current
     *         Sequence section.
     */
    public long getOffset() {
        // The stored offset points at the header line; adding its length plus one newline moves to
        // the first sequence byte.
        return offset + header.length() + 1;
    }

    /**
     * Return the terminator as a Byte Offset in Fasta File from the starting
     * point
     * 
     * @return The offset in Bytes to the last given Character of the current
     *         Sequence section.
     */
    public long getTerminator() {
        return terminator;
    }

    /**
     * Get size of the Chromosome in BasePairs
     * 
     * @return the total Amount of nucleotides for the internal Chromosome
     */
    public long getSize() {
        // Assumes 60 bases per line plus one newline; e.g. 6100 bytes give 6100/61*60 = 6000
        // bases.
        return (long) (((getTerminator() - getOffset()) / 61.0) * 60);
    }

    /**
     * Getter for the current Header Information
     * 
     * @return Header information
     */
    public String getHeader() {
        return header;
    }

    @Override
    public String toString() {
        return header;
    }
}
