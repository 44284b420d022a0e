package spry.util;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BiFunction;

/** Reads a config file into a list of rules.
 * Processing logic for each config line:
 * - Trim whitespace
 * - If empty, skip it
 * - Otherwise, create a rule from ruleReader and keep it if it is not null
 *
 * @param <T>
 */
public class ConfigFileReader<T extends ConfigRule> {
	private List<T> configRules = Lists.newArrayList();
	private BiFunction<String, File, T> ruleReader;
	private File configFile;
	private File dataFile;
	

	/**
	 * Static method for reading config file
	 *
	 * @param configfile
	 * @param datafile	 - passed to ruleReader with each line
	 * @param ruleReader - the strategy for constructing a rule, passed line, and supplied with the datafile
	 * @param <T>
	 */
	public static <T> List<T> read(File configfile, File datafile, BiFunction<String, File, T> ruleReader)
	{
		ConfigFileReader reader = new ConfigFileReader(configfile, datafile, ruleReader);
		return reader.read();
	}
	
	
	/**
	 * Constructor for opening the config file
	 */
	public ConfigFileReader(File configfile, File datafile, BiFunction<String, File, T> ruleReader)
	{
		this.ruleReader = ruleReader;
		this.configFile = configfile;
		this.dataFile = datafile;
	}
	
	
	/**
	 * Iterate over lines, parse into filters (hand back to parent)
	 */
	@SuppressWarnings("unchecked")
	public List<T> read() {
		try {
			List<String> lines = Files.readAllLines(this.configFile.toPath());
			lines.forEach(this::readConfigLine);
		}
		catch (IOException io) {
			System.err.println("Could not read config file " + this.configFile.getAbsolutePath());
		}
		return configRules;
	}
	
	/**
	 * Called once per config line. In other words, a handler.
	 * @param line
	 */
	private void readConfigLine(String line)
	{
		line = line.trim();
		if (line.isEmpty()) return;
		
		T rule = ruleReader.apply(line, this.dataFile);
		if (rule != null)
			configRules.add(rule);
		
	}
	
	
}
