package minion;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The chained reads of one read name, as one fastM group: the read name on the first line, then a
 * line per chained read, chr TAB read id TAB sequence TAB chain TAB chain ..., each chain
 * transStart,transStop,geneStart,geneStop.
 */
public class ReadGroup extends ArrayList<ChainedRead> {

	private static final long serialVersionUID = 1L;

	private final String readName;

	public ReadGroup(String readName) {
		this.readName = readName;
	}

	/**
	 * @throws IndexOutOfBoundsException	on a line with too few fields
	 */
	public ReadGroup(List<String> lines) {
		// The first line is the read name; each following line becomes one ChainedRead.
		this(lines.get(0));
		lines.stream().skip(1).forEach(line -> {
			String[] data = line.split("\t");
			List<SeedChain> chains = new LinkedList<>();
			// Fields from index 3 on are chains, so a read without chains gets an empty list.
			for (int x = 3; x < data.length; x++) {
				String[] c = data[x].split(",");
				// Each chain needs four integers. Fewer throw ArrayIndexOutOfBoundsException;
				// non-numbers throw NumberFormatException.
				chains.add(new SeedChain(Integer.parseInt(c[0]), Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3])));
			}
			add(new ChainedRead(data[0], data[1], data[2], chains));
		});
	}

	public String getReadName() {return readName;}
}
