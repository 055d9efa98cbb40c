/*
 * Reads a file of blank-line separated blocks as a stream of ReadGroup objects, one per block of
 * consecutive non-empty lines. A private iterator reads one block ahead in hasNext and holds it in
 * lastRead until next hands it out. This lets hasNext be called repeatedly without consuming
 * input. The stream has unknown size and is marked parallel.
 */
package runner.pipeline;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import minion.ReadGroup;

public class CRReader {

	public static void main(String[] args) {
		System.out.println(stream(new File("C:/Daten/fw.fastq_overlaps.fastm")).count());
	}

	public static Stream<ReadGroup> stream(File fastM) {
		return stream(fastM.toPath());
	}

	public static Stream<ReadGroup> stream(Path fastM) {
		ReadGroupIterator it = new ReadGroupIterator(fastM);
		// Size is unknown because blocks are only discovered while reading.
		Spliterator<ReadGroup> split = Spliterators.spliteratorUnknownSize(it, Spliterator.CONCURRENT);
		return StreamSupport.stream(split, true);
	}

	private static class ReadGroupIterator implements Iterator<ReadGroup> {

		private long readCount = 0;
		private BufferedReader reader;
		private ReadGroup lastRead;

		private ReadGroupIterator(Path fastM) {
			try {
				reader = Files.newBufferedReader(fastM);
			} catch (IOException e) {
				System.err.println("Error while trying to read fastM file.");
			}
		}

		@Override
		public boolean hasNext() {
			// A block already read ahead is pending, so the reader must not advance again.
			if (lastRead != null) {
				return true;
			}
			// The file could not be opened, so the stream is empty.
			if (this.reader == null) {
				return false;
			}

			try {
				String line;
				List<String> lines = new LinkedList<>();
				// A read group ends at an empty line or at the end of the file
				while ((line = this.reader.readLine()) != null && line.length() > 0) {
					readCount++;
					lines.add(line);
				}
				if (lines.size() > 0) {
					lastRead = new ReadGroup(lines);
				} else {
					return false;
				}
				return true;
			} catch (IndexOutOfBoundsException | IOException e) {
				System.err.println("Error while trying to read line " + readCount + " from fastM file.");
				throw new IllegalStateException(e);
			}
		}

		@Override
		public ReadGroup next() {
			if (hasNext()) {
				ReadGroup nextRead = lastRead;
				lastRead = null;
				return nextRead;
			}
			return null;
		}

	}

}
