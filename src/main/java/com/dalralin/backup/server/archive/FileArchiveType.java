package com.dalralin.backup.server.archive;

import com.dalralin.backup.server.web.option.IntegerUISelectOption;
import com.dalralin.backup.server.web.option.UIInputOption;

import java.util.Collections;
import java.util.List;

/**
 * The archive formats, with the wrapper that writes each and its options
 * (each option names a field of the wrapper).
 */
public enum FileArchiveType {

	TAR("Tar archive (.tar, .tar.gz)", TarArchiveOutputStream.class, new UIInputOption("tarUseCompression",
			"Compress with gzip", false) {
		// Needed because the option is an anonymous subclass of a serializable class.
		private static final long serialVersionUID = 1L;

		/** A check box: true when it is given as true, on or 1. */
		@Override
		public Object validate(String input) {
			// Null becomes empty, so an unchecked box gives false. For example, " ON " gives true,
			// while "yes" and "2" give false.
			String value = input == null ? "" : input.trim();
			return Boolean.valueOf(value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on") || value.equals("1"));
		}
	}),
	/**
	 * Levels 0 to 9 are offered; as the label says, 0 stores entries without compression.
	 */
	ZIP("Zip archive (.zip)", ZipArchiveOutputStreamWrapper.class, new IntegerUISelectOption("zipCompressionLevel",
			"Compression level (none: stored)", false, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 }));

	private final String description;

	private final Class outputStreamClass;

	private final List<UIInputOption> inputOptions;

	private FileArchiveType(String description, Class outputStreamClass, UIInputOption inputOption) {
		this.description = description;
		this.outputStreamClass = outputStreamClass;
		// Each format has exactly one option, held in an immutable list.
		this.inputOptions = Collections.singletonList(inputOption);
	}

	public String getDescription() {
		return description;
	}

	public Class getOutputStreamClass() {
		return outputStreamClass;
	}

	public List<UIInputOption> getInputOptions() {
		return inputOptions;
	}
}
