/*
 * A BeanFactoryPostProcessor that reads each configured properties location. It decrypts ENC(...)
 * values in place and appends the result as a property source named after its location. It has the
 * highest priority, so these values are in the environment before the other ordered
 * post-processors run. The encryptor is built lazily, so the password system property is required
 * only when at least one encrypted value is found.
 */
package co.melnoria.plantview.local.security;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jasypt.encryption.pbe.StandardPBEStringEncryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Adds the given property files to the environment, after the sources already there (system
 * properties and environment variables keep precedence) and in the given order. A value written as
 * ENC(...) is a jasypt PBE encrypted value: it is decrypted with the password in the system property
 * {@value #PASSWORD_PROPERTY}. A missing file is skipped.
 */
public class EncryptPropertySourceRegister implements BeanFactoryPostProcessor, EnvironmentAware, ResourceLoaderAware, PriorityOrdered {

	private static final Logger logger = LoggerFactory.getLogger(EncryptPropertySourceRegister.class);

	public static final String PASSWORD_PROPERTY = "jasypt.encryptor.password";

	/**
	 * Locations in load order; each is resolved by the resource loader, so prefixes such as
	 * classpath: apply.
	 */
	private List<String> resources = new ArrayList<>();
	private ConfigurableEnvironment environment;
	/**
	 * The default loader is used until Spring calls setResourceLoader with the context's loader.
	 */
	private ResourceLoader resourceLoader = new DefaultResourceLoader();
	private StandardPBEStringEncryptor encryptor;

	public void setResources(List<String> resources) {
		this.resources = resources;
	}

	@Override
	public void setEnvironment(Environment environment) {
		// The cast assumes a ConfigurableEnvironment, which is needed to add property sources.
		this.environment = (ConfigurableEnvironment) environment;
	}

	@Override
	public void setResourceLoader(ResourceLoader resourceLoader) {
		this.resourceLoader = resourceLoader;
	}

	@Override
	public int getOrder() {
		return Ordered.HIGHEST_PRECEDENCE;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
		for (String location : resources) {
			Resource resource = resourceLoader.getResource(location);
			// A missing location is only logged and the loop continues, so a location that may not
			// exist can still be listed.
			if (!resource.exists()) {
				logger.info("Property file {} not found, skipped", location);
				continue;
			}
			try {
				Properties properties = PropertiesLoaderUtils.loadProperties(resource);
				for (String key : properties.stringPropertyNames()) {
					// Trimming is used only for the ENC(...) check; unencrypted values stay
					// exactly as they were read.
					String value = properties.getProperty(key).trim();
					if (value.startsWith("ENC(") && value.endsWith(")")) {
						// Example: ENC(abc) passes the inner abc (from index 4 up to the last
						// character) to decrypt, and the result replaces the value under the same
						// key. A decryption failure propagates and aborts the context refresh.
						properties.setProperty(key, encryptor().decrypt(value.substring(4, value.length() - 1)));
					}
				}
				// Because of addLast, each file ranks below the sources already present and below
				// earlier files in the list, so the first listed file that defines a key wins.
				environment.getPropertySources().addLast(new PropertiesPropertySource(location, properties));
			} catch (IOException e) {
				// A file that exists but cannot be read is fatal, unlike a missing one.
				throw new IllegalStateException("Unable to read property file " + location, e);
			}
		}
	}

	private StandardPBEStringEncryptor encryptor() {
		if (encryptor == null) {
			String password = System.getProperty(PASSWORD_PROPERTY);
			// This check runs only at the first ENC(...) value, so files without encrypted values
			// load without the password.
			if (password == null) {
				throw new IllegalStateException("Encrypted property found but system property " + PASSWORD_PROPERTY + " is not set");
			}
			encryptor = new StandardPBEStringEncryptor();
			encryptor.setPassword(password);
		}
		return encryptor;
	}

}
