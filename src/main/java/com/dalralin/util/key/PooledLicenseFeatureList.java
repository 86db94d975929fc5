package com.dalralin.util.key;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A set of licence features kept together, looked up by feature ID.
 */
public class PooledLicenseFeatureList implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<Long, Feature> features = new HashMap<Long, Feature>();

	/**
	 * With two features of one ID the later argument is kept; a null element throws
	 * NullPointerException.
	 */
	public PooledLicenseFeatureList(Feature... features) {
		for (Feature feature : features) {
			this.features.put(Long.valueOf(feature.getId()), feature);
		}
	}

	/** The feature of that ID, or null if the list does not hold it. */
	public Feature getFeature(long featureId) {
		return this.features.get(Long.valueOf(featureId));
	}
}
