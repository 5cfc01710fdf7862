/*
 * Implements lookup and the profile check on top of a Spring Environment, and walks its property
 * sources directly when that environment is configurable.
 */
package co.melnoria.components.env;

import java.util.Optional;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertySource;

/**
 * Settings looked up through the property sources of the Spring environment in their precedence
 * order (JVM system properties, then OS environment variables, then the registered property
 * files): the first source holding a non-blank value wins, so a blank value in a higher source
 * falls through to the lower ones. Placeholders in the value are resolved against the environment.
 */
public class HierarchicalEnvironmentConfiguration extends EnvironmentConfiguration {

	private final Environment environment;

	public HierarchicalEnvironmentConfiguration(Environment environment) {
		this.environment = environment;
	}

	@Override
	protected Optional<String> lookup(String key) {
		if (environment instanceof ConfigurableEnvironment) {
			for (PropertySource<?> source : ((ConfigurableEnvironment) environment).getPropertySources()) {
				// Sources can hold values that are not strings, so toString turns e.g. an Integer
				// 8080 into "8080" before the blank check.
				Object value = source.getProperty(key);
				if (value != null && !value.toString().trim().isEmpty()) {
					// Placeholders that cannot be resolved stay in the text unchanged.
					return Optional.of(environment.resolvePlaceholders(value.toString()));
				}
			}
			return Optional.empty();
		}
		// A plain Environment gives no access to its sources, so only its own resolved value is
		// used, and a blank value is treated as unset.
		return Optional.ofNullable(environment.getProperty(key)).filter(v -> !v.trim().isEmpty());
	}

	@Override
	public boolean isProfileActive(String profile) {
		return environment.acceptsProfiles(profile);
	}
}
