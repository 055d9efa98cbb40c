/*
 * Turns each ReadGroup into SAM text. The constructor writes the header, accept aligns a group's
 * candidates and writes one or more records, and close closes the writer. Write errors print the
 * exception and exit with status 1, because Consumer.accept cannot throw IOException.
 */
package runner.pipeline;

import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import minion.ReadGroup;

public class SAMPrinter implements Consumer<ReadGroup> {

	private final CRAligner cra;
	private final Writer out;

	public SAMPrinter(final CRAligner cra, Writer w) {
		this.cra = cra;
		this.out = w;
		try {
			this.out.write(cra.getSamHeader().getTextHeader() + "\n");
		} catch (IOException e) {
			System.err.println(e);
			System.exit(1);
		}
	}

	@Override
	public void accept(ReadGroup readGroup) {
		// Drops candidates that have any chain whose transStart is not below transStop. A
		// candidate with no chains passes, because allMatch on an empty list is true.
		List<SAMRecord> recordList = readGroup.stream()
				.filter(cr-> cr.getChains().stream().allMatch(chain -> chain.getTransStart() < chain.getTransStop()))
				.map(cra)
				.collect(Collectors.toList());
		if (recordList.isEmpty()) {
			SAMRecord newRecord = new SAMRecord(cra.getSamHeader());
			newRecord.setReadName(readGroup.getReadName());
			newRecord.setReadUnmappedFlag(true);
			try {
				this.out.write(newRecord.getSAMString());
			} catch (IOException e) {
				System.err.println(e);
				System.exit(1);
			}
		} else {
			// Kept aside so that, if every alignment is unmapped, exactly one unmapped record is
			// still written for the read.
			SAMRecord firstRecord = recordList.get(0);
			recordList = recordList.stream().filter(record -> !record.getReadUnmappedFlag()).collect(Collectors.toList());
			if (!recordList.isEmpty()) {
				// highest alignment score first; all others are marked as secondary
				Collections.sort(recordList, (r1, r2) -> r2.getIntegerAttribute("AS") - r1.getIntegerAttribute("AS"));
				// Collections.sort is stable, so ties keep stream order. For example, scores 10,
				// 25, 25 become 25, 25, 10, and the last two records are flagged as secondary.
				for (int x = 1; x < recordList.size(); x++)
					recordList.get(x).setNotPrimaryAlignmentFlag(true);
				recordList.forEach(record -> {
					try {
						this.out.write(record.getSAMString());
					} catch (IOException e) {
						System.err.println(e);
						System.exit(1);
					}
				});
			} else {
				try {
					this.out.write(firstRecord.getSAMString());
				} catch (IOException e) {
					System.err.println(e);
					System.exit(1);
				}
			}
		}
	}

	public void close() {
		try {
			this.out.close();
		} catch (IOException e) {
			System.err.println(e);
			System.exit(1);
		}
	}
}
