/*
 * Builds a configuration whose target class is e_2, kept in the H0_2 passed in or made by
 * H0_2.Y(). The constructor rejects a config already aimed at another class, then records the
 * target class and, when no name is set, a generated name. d() wraps M0_2.W(config) in a new g_2.
 */
package camera.config;

import F.G0_2;
import F.H0_2;
import F.M0_2;
import F.l1_2;

import L.k_2;

import S.e_2;
import S.g_2;

import java.util.UUID;

public class ConfigBuilder implements l1_2.a_2 {
	public final H0_2 config;

	public ConfigBuilder() {
		this(H0_2.Y());
	}

	public ConfigBuilder(H0_2 config) {
		this.config = config;

		Class oldConfigClass =
			(Class) config.d(k_2.F_3, null);

		if (oldConfigClass != null && !oldConfigClass.equals(e_2.class)) {
			throw new IllegalArgumentException(
				"Invalid target class configuration for "
					+ ConfigBuilder.this
					+ ": "
					+ oldConfigClass);
		}

		setTargetClass(e_2.class);
	}

	public ConfigBuilder setTargetClass(Class targetClass) {
		b().N(k_2.F_3, targetClass);
		// A name is generated only when none exists, such as the canonical class name plus a
		// random UUID, so a name already present is kept.
		if (b().d(k_2.E, null) == null) {
			// Set the name based on the class name
			String targetName = targetClass.getCanonicalName() + "-" + UUID.randomUUID();
			setTargetName(targetName);
		}
		return this;
	}

	public ConfigBuilder setTargetName(String targetName) {
		b().N(k_2.E, targetName);
		return this;
	}

	@Override
	public G0_2 b() {
		return config;
	}

	@Override
	public g_2 d() {
		return new g_2(M0_2.W(config));
	}
}
