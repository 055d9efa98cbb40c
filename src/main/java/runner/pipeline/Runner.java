/*
 * Shared base for command-line runners. It builds an option set holding -h and a required -c, lets
 * the subclass add its own options, parses the arguments and loads the config file before the
 * subclass constructor continues.
 */
package runner.pipeline;

import helper.Config;

import java.io.File;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public abstract class Runner {
	protected CommandLine commandLine;
	protected Options options;

	public Runner(String[] args) {
		try {
			this.options = new Options();
			this.options.addOption("h", "help", false, "Display this message");
			Option c = new Option("c", "config", true, "Use given config file");
			c.setRequired(true);
			this.options.addOption(c);
			// Called from the superclass constructor, before subclass fields are initialised, so
			// implementations should only touch this.options.
			addOptions();

			// Since -c is required, -h given alone fails parsing, prints usage to stderr and exits
			// with status 1; status 0 needs every required option as well.
			commandLine = new DefaultParser().parse(this.options, args);
			if (commandLine.hasOption('h')) {
				System.out.println(this.getHelpMessage());
				System.exit(0);
			}
			Config.setProperties(new File(commandLine.getOptionValue('c')));
		} catch (ParseException e) {
			System.err.println(this.getHelpMessage());
			System.exit(1);
		}
	}

	protected abstract void addOptions();

	private String getHelpMessage() {
		return "Usage:\n" + this.options.getOptions().stream()
				.map(o -> "\t-" + o.getOpt() + " --" + o.getLongOpt() + "\t" + o.getDescription() + (o.isRequired() ? " [required]" : " [optional]"))
				.collect(Collectors.joining("\n"));
	}

}
