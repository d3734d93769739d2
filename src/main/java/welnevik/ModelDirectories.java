/*
 * Wraps an MlKitContext given at construction and defines a logger plus three constant directory
 * names formatted from one pattern, e.g. com.google.mlkit.translate.models; the custom and base
 * names differ only in the middle segment.
 */
package welnevik;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import logging.Logger;

public class ModelDirectories {

	public static final Logger logger = new Logger("ModelFileHelper", "");
	
	public static final String translateModelDir = String.format("com.google.mlkit.%s.models", "translate");
	public static final String customModelDir = String.format("com.google.mlkit.%s.models", "custom");
	public static final String baseModelDir = String.format("com.google.mlkit.%s.models", "base");
	
	public final MlKitContext options;
	
	public ModelDirectories(MlKitContext options) {
		this.options = options;
	}

}
