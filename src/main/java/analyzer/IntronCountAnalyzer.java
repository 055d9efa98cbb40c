package analyzer;

import genomic.ExtendedGenomicRegion;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the intron count files of each tissue's replicates. Every intron gets an int key, whose
 * identifier is "seqname:start:stop".
 */
public class IntronCountAnalyzer {

	/**
	 * The list index is the intron key. Keys are given out as 0, 1, 2... in first-seen order
	 * across all tissues and files, so a key means the same intron everywhere.
	 */
	private final List<String> identifiers = new ArrayList<>();
	private final TObjectIntMap<String> keys = new TObjectIntHashMap<>();
	/**
	 * Per tissue: replicate index to (intron key to that replicate's count line)
	 */
	private final List<TIntObjectMap<TIntObjectMap<String>>> rawData = new ArrayList<>();

	/**
	 * @param tissues	per tissue, its replicates' count files
	 */
	public IntronCountAnalyzer(List<List<File>> tissues) throws IOException {
		for (List<File> replicates : tissues) {
			TIntObjectMap<TIntObjectMap<String>> tissue = new TIntObjectHashMap<>();
			for (File f : replicates) {
				TIntObjectMap<String> replicate = new TIntObjectHashMap<>();
				for (String line : Files.readAllLines(f.toPath())) {
					// Only empty lines are skipped; any other line must parse as a count line or
					// the constructor throws.
					if (!line.isEmpty()) {
						ExtendedGenomicRegion egr = new ExtendedGenomicRegion(line);
						// Strand is not in the identifier, so introns that differ only by strand
						// share a key.
						String identifier = egr.getSeqname() + ":" + egr.getStart() + ":" + egr.getStop();
						if (!keys.containsKey(identifier)) {
							keys.put(identifier, identifiers.size());
							identifiers.add(identifier);
						}
						// If an intron appears twice in one file, its last line wins.
						replicate.put(keys.get(identifier), line);
					}
				}
				// The replicate index is the file's position in its tissue's list, starting at 0.
				tissue.put(tissue.size(), replicate);
			}
			rawData.add(tissue);
		}
	}

	public String getIdentifier(int key) {return identifiers.get(key);}

	public List<TIntObjectMap<TIntObjectMap<String>>> getRawData() {return rawData;}
}
