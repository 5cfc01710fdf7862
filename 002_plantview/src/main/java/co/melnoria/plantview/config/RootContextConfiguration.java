/*
 * Builds the root application context. It imports the feature configurations, scans service,
 * session, filter and i18n packages for every component except controllers and controller advice,
 * and defines the shared infrastructure beans. Messages and validators share one message source,
 * and the JSON mapper writes java.util.Date values through one UTC formatter. The class also acts
 * as AsyncConfigurer and SchedulingConfigurer, handing @Async methods the task executor and
 * @Scheduled methods the task scheduler, and it shuts both pools down before the context is
 * destroyed.
 */
package co.melnoria.plantview.config;

import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.components.env.HierarchicalEnvironmentConfiguration;
import co.melnoria.components.i18n.web.filter.LanguageAdapterFilter;
import co.melnoria.components.security.web.filter.UserPrincipalAdapterFilter;
import co.melnoria.plantview.config.security.LocalSecurityConfiguration;
import co.melnoria.plantview.config.security.encode.ClearTextEncodeConfiguration;
import co.melnoria.plantview.config.security.encode.EncryptedEncodeConfiguration;
import co.melnoria.plantview.local.components.browser.ControlPanel;
import co.melnoria.plantview.local.components.io.jetstream.JetStreamViewer;
import co.melnoria.plantview.local.security.EncryptPropertySourceRegister;
import co.melnoria.plantview.local.web.filter.NetworkFilter;
import co.melnoria.plantview.local.web.filter.ServerModeFilter;
import co.melnoria.plantview.local.web.filter.SettingsFilter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.env.Environment;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.session.jdbc.config.annotation.web.http.EnableJdbcHttpSession;
import org.springframework.stereotype.Controller;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;

/**
 * HTTP sessions are stored over JDBC and expire after 86400 seconds, which is 24 hours, without a
 * request. Both async and aspect proxies subclass the target class, so beans are proxied even when
 * they implement no interface.
 */
@Configuration
@EnableAsync(proxyTargetClass = true)
@EnableJdbcHttpSession(maxInactiveIntervalInSeconds = 86400)
@EnableAspectJAutoProxy(proxyTargetClass = true)
@Import({MyBatisConfguration.class,
	     EncryptedEncodeConfiguration.class,
	     ClearTextEncodeConfiguration.class,
	     ApiClientConfiguration.class,
	     LocalSecurityConfiguration.class,
	     ProjectConfiguration.class,
	     TruviewMarkupConfiguration.class,
	     ScalypsoConfiguration.class,
	     AnalyzerContextConfiguration.class,
	     RecapConveterContextConfiguration.class,
	     StorageContextConfiguration.class,
	     CleanerContextConfiguration.class,
	     DownloadAllContextConfiguration.class,
	     OnlineContextConfiguration.class,
	     Ep57PvzContextConfiguration.class,
	     WebhooksContextConfiguration.class})
@ComponentScan(basePackages = {// internationalization components
							   "co.melnoria.plantview.local.i18n",
							   // services package
							   "co.melnoria.plantview.local.components.service",
							   // session handling package
						 	   "co.melnoria.plantview.local.components.session",
						 	   // web filters
						 	   "co.melnoria.plantview.local.web.filter",
						 	   // web handlers
						 	   "co.melnoria.plantview.local.web.handler",
						 	   // global i18n package
						 	   "co.melnoria.components.i18n", "co.melnoria.components.i18n.web.filter",
						 	   // project resources (shared)
						 	   "co.melnoria.tasks.service",
						 	   "co.melnoria.plantview.local.components.backup",
						 	   "co.melnoria.plantview.local.system",
						 	   "co.melnoria.plantview.local.components.pannellum.service",	
						 	   "co.melnoria.plantview.local.components.releases.service",
						 	   "co.melnoria.plantview.local.components.system.service",
						 	   "co.melnoria.plantview.local.components.zoomify.service",
						 	   "co.melnoria.components.system.service"},
			   // excluded components
		       excludeFilters = { @ComponentScan.Filter({Controller.class, ControllerAdvice.class}) })
public class RootContextConfiguration implements AsyncConfigurer, SchedulingConfigurer {
	
	// Named loggers rather than class loggers. The two below get the names root.[threading] and
	// root.[scheduling], so they sit beneath this one in the dot-separated logger hierarchy.
	private static final Logger log = LoggerFactory.getLogger("root");
	
	private static final Logger threadingLogger = LoggerFactory.getLogger(log.getName() + ".[threading]");
	
	private static final Logger schedulingLogger = LoggerFactory.getLogger(log.getName() + ".[scheduling]");
	
	// These hold the beans defined further down. They are kept only so preDestroyActions can shut
	// the pools down.
	@Autowired
	ThreadPoolTaskScheduler taskScheduler;
	
	@Autowired
	ThreadPoolTaskExecutor taskExecutor;

	/*-
	 * 
	 * Internationalization and localization
	 * 
	 */
	
	@Bean
    public MessageSource messageSource() {
    	
		// A cache time of -1 loads each bundle once and never reloads it. When a key appears in
		// several basenames, the one listed first wins.
		ReloadableResourceBundleMessageSource messageSource = new ReloadableResourceBundleMessageSource();
		messageSource.setCacheSeconds(-1);
		messageSource.setDefaultEncoding(StandardCharsets.UTF_8.name());
	    messageSource.setBasenames("classpath:co/melnoria/components/i18n/languages",
	    							"classpath:co/melnoria/commons/i18n/messages",
	    							"classpath:co/melnoria/projects/i18n/messages",
	    							"classpath:org/springframework/security/messages",
	    							"classpath:co/melnoria/plantview/local/i18n/messages",
	    							"classpath:co/melnoria/plantview/local/i18n/ui/labels",
	    							"classpath:co/melnoria/plantview/local/i18n/ui/texts",
	    							"classpath:co/melnoria/plantview/local/i18n/ui/buttons",
	    							"classpath:co/melnoria/plantview/local/i18n/ui/tooltips",
	    							"classpath:co/melnoria/plantview/local/i18n/ui/validations");
	    // If no bundle exists for the requested locale, lookup falls back to the base bundle
	    // rather than the server's own locale.
	    messageSource.setFallbackToSystemLocale(false);
	    return messageSource;
    	
    }


	/*-
	 * 
	 * Encrypted property registries
	 * 
	 */
	
	@Bean
	public static EncryptPropertySourceRegister encryptPropertySourceRegister() {
		
		// The method is static, so the container can call it without first creating this
		// configuration instance and its autowired fields. The three listed resources are handed
		// to the register in this order.
		List<String> resources = Arrays.asList("classpath:/co/melnoria/plantview/config/bot.properties",
											   "classpath:/co/melnoria/plantview/config/datasource.properties",
											   "classpath:/co/melnoria/plantview/config/httpconfig.properties");
		EncryptPropertySourceRegister register = new EncryptPropertySourceRegister();
		register.setResources(resources);
		return register;
		
	}
	

	/*-
	 * 
	 * Locale management
	 * 
	 */
	
	@Bean
	public LocaleResolver localeResolver() {
		
		// The locale is read from and written to a cookie named language. Without that cookie, US
		// English applies.
		CookieLocaleResolver cookieLocaleResolver = new CookieLocaleResolver();
		cookieLocaleResolver.setCookieName("language");
		cookieLocaleResolver.setDefaultLocale(Locale.US);
		// 10 * 365 * 24 * 3600 = 315,360,000 seconds, about ten years ignoring leap days, which
		// still fits in an int.
		cookieLocaleResolver.setCookieMaxAge(10 * 365 * 24 * 3600);
		return cookieLocaleResolver;
		
	}
	

	/*-
	 * 
	 * JSR-303 validation
	 * 
	 */
	
	@Bean
	public LocalValidatorFactoryBean localValidatorFactoryBean() {
		LocalValidatorFactoryBean v = new LocalValidatorFactoryBean();
		// This call goes through the configuration proxy, so validation messages come from the
		// same singleton message source and not from a new copy.
		v.setValidationMessageSource(messageSource());
		return v;
	}
	
	@Bean
	public MethodValidationPostProcessor methodValidationPostProcessor() {
		MethodValidationPostProcessor p = new MethodValidationPostProcessor();
		// Method-level constraints on proxied beans are checked with the validator above, so their
		// messages use the same bundles.
		p.setValidator(localValidatorFactoryBean());
		return p;
	}

	
	// FastDateFormat is thread-safe, so one instance serves every mapper call. The Z is quoted, so
	// it is written and expected as a literal character, not parsed as an offset; the time is UTC.
	final FastDateFormat isoFormat = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
	
	@Bean
	public ObjectMapper objectMapper() {
		
		ObjectMapper objectMapper = new ObjectMapper();
		// Modules found on the classpath are registered first, then JavaTimeModule and Afterburner
		// are added explicitly.
		objectMapper.findAndRegisterModules();
		objectMapper.registerModule(new JavaTimeModule());
		objectMapper.registerModule(new AfterburnerModule().setUseValueClassLoader(true));
		// Null properties are left out of output and unknown input properties are ignored. With
		// the two date features off, dates are written as text, and parsed java.time values keep
		// their own offset.
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		objectMapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
		objectMapper.configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, false);
		// Only format and parse are overridden, and both delegate to isoFormat. Dates are
		// therefore written with milliseconds and a literal trailing Z, and text without
		// milliseconds does not parse.
		objectMapper.setDateFormat((new ISO8601DateFormat() {

			@Override
			public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
				String value = isoFormat.format(date);
		        toAppendTo.append(value);
		        return toAppendTo;
			}
			
			@Override
			public Date parse(String source) throws ParseException {
				return isoFormat.parse(source);
			}
			
			@Override
			public Date parse(String source, ParsePosition pos) {
				return isoFormat.parse(source, pos);
			}
			
		}));
		return objectMapper;
		
	}

	
	@Autowired
	protected Environment environment;
	
	@Bean
	public EnvironmentConfiguration environmentConfiguration() {
		// Non-static bean methods run after this instance's fields are injected, so the
		// environment is already set when it is wrapped here.
		return new HierarchicalEnvironmentConfiguration(environment);
	}
	
	@Bean
	public Jaxb2Marshaller jaxb2Marshaller() {
	
		Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
		// The marshaller binds the JAXB-annotated classes it finds in the REST controller package.
		marshaller.setPackagesToScan("co.melnoria.plantview.local.rest.controller");
		return marshaller;
	
	}
	
	
	/*-
	 * 
	 * Control Panel
	 * 
	 */
	
	@Bean
	public ControlPanel controlPanel() {
		ControlPanel controlPanel = new ControlPanel();
		return controlPanel;
	}
	
	/*-
	 * 
	 * Jet Stream Viewer
	 * 
	 */
	
	@Bean
	public JetStreamViewer jetStreamViewer() {
		JetStreamViewer jetStreamViewer = new JetStreamViewer();
		return jetStreamViewer;
	}

	
	/*-
	 * 
	 * Scheduling and asynchronous execution
	 * 
	 */
	
	@Bean
	public ThreadPoolTaskScheduler taskScheduler() {
		log.info("Setting up thread pool task scheduler with 10 threads.");
		ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
		// With ten threads, at most ten scheduled tasks run at once, and the rest wait for a free
		// thread.
		scheduler.setPoolSize(10);
		scheduler.setThreadNamePrefix("scheduler-");
		scheduler.setAwaitTerminationSeconds(20);
		// At shutdown, running tasks are not awaited for completion, but termination may still
		// block for up to 20 seconds.
		scheduler.setWaitForTasksToCompleteOnShutdown(false);
		// A rejected task is only logged and then dropped. Nothing is thrown back to the caller
		// that submitted it.
		scheduler.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				schedulingLogger.error("Execution of task {} was rejected for unknown reasons.", r);
			}
		});
		log.info("Configuring scheduler {}.", scheduler);
		return scheduler;
	}
	
	
	@Bean
	public ThreadPoolTaskExecutor taskExecutor() {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setCorePoolSize(10);
		// A queue capacity of 0 means tasks are never queued. Each task takes an idle thread or
		// starts a new one, up to 100, so with 100 tasks running, a 101st is rejected, logged and
		// dropped.
		executor.setMaxPoolSize(100);
		executor.setQueueCapacity(0);
		executor.setThreadNamePrefix("task-");
		executor.setAwaitTerminationSeconds(20);
		executor.setWaitForTasksToCompleteOnShutdown(false);
		executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
				threadingLogger.error("Execution of task {} was rejected for unknown reasons.", r);
			}
		});
		// The underlying pool is created here, so the executor can run tasks as soon as this
		// method returns.
		executor.initialize();
		return executor;
	}

	@Override
	public Executor getAsyncExecutor() {
		// The call returns the singleton executor bean, so @Async methods share the pool with
		// anything that injects ThreadPoolTaskExecutor.
		Executor executor = taskExecutor();
		log.info("Configuring asynchronous method executor {}.", executor);
		return executor;
	}
	
	@Override
	public void configureTasks(ScheduledTaskRegistrar registrar) {
		// Through the proxy this is the same 10-thread scheduler bean, which then runs every
		// @Scheduled method.
		TaskScheduler scheduler = taskScheduler();
		log.info("Configuring scheduled method executor {}.", scheduler);
		registrar.setTaskScheduler(scheduler);
	}
	
	@Override
	public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
		return new AsyncUncaughtExceptionHandler() {
			public void handleUncaughtException(Throwable t, Method method, Object... params) {
				// The current time in milliseconds, written in hexadecimal, tags every line of one
				// failure so they can be grouped; 255 ms would give ff.
				final String token = Long.toHexString(System.currentTimeMillis());
				schedulingLogger.error(token + " async method unknown error on " + method.getDeclaringClass() + " in " + method);
				if(params != null) {
					for (int i = 0; i < params.length; i++) {
						Object param = params[i];
						// Each argument is logged with its index and class. A null argument is
						// printed as null with an empty class.
						schedulingLogger.error(token + " " + method + " param[" + i + "]=" + param +" " + (param != null ? param.getClass() : ""));
					}
				}
				// The stack trace is logged last, with an empty message and without the token.
				schedulingLogger.error("", t);
			}
		};
	}
	
	/*-
	 * 
	 * Language adapter filter
	 * 
	 */
	
	@Bean
	public LanguageAdapterFilter languageAdapterFilter() {
		LanguageAdapterFilter adapterFilter = new LanguageAdapterFilter();
		// Ajax calls, bucket elements and static asset paths skip the language filter.
		adapterFilter.setIgnoreResources("/ajax/**,/bucket/elements/**,/img/**,/css/**,/js/**,/fonts/**,/sound/**");
		adapterFilter.setThreadContextInheritable(true);
		return adapterFilter;
	}
	
	
	/*-
	 * 
	 * Settings filter
	 * 
	 */
	
	@Bean
	public SettingsFilter settingsFilter() {
		SettingsFilter settingsFilter = new SettingsFilter();
		// The settings filter skips the same paths as the language filter.
		settingsFilter.setIgnoreResources("/ajax/**,/bucket/elements/**,/img/**,/css/**,/js/**,/fonts/**,/sound/**");
		return settingsFilter;
	}
	
	
	/*-
	 * 
	 * Network filter
	 * 
	 */
	
	@Bean
	public NetworkFilter networkFilter() {
		NetworkFilter networkFilter = new NetworkFilter();
		// Two comma-separated patterns are given: the owned-project list and the owned-project
		// check.
		networkFilter.setVerifyMatchers("/projects/list_owned/**,/ajax/controller/projects/check_owned/**");
		return networkFilter;
	}
	
	
	/*-
	 * 
	 * Server mode filter
	 * 
	 */

	@Bean
	public ServerModeFilter serverModeFilter() {
		ServerModeFilter serverModeFilter = new ServerModeFilter();
		// Unlike the language and settings filters, this filter does not skip /ajax or
		// /bucket/elements, but it does skip /templates.
		serverModeFilter.setIgnoreResources("/img/**,/css/**,/js/**,/fonts/**,/sound/**,/templates/**");
		return serverModeFilter;
	}
	
	/*-
	 * 
	 * User principal adapter filter
	 * 
	 */
	
	@Bean
	public UserPrincipalAdapterFilter userPrincipalAdapterFilter() {
		UserPrincipalAdapterFilter adapterFilter = new UserPrincipalAdapterFilter();
		// Login and auth paths are also skipped, so those requests reach this filter's skip list
		// before any principal is adapted.
		adapterFilter.setIgnoreResources("/img/**,/css/**,/js/**,/fonts/**,/sound/**,/templates/**,/login/**,/auth/**");
		return adapterFilter;
	}
	
	
	/*-
	 * 
	 * Server shutdown utilities
	 * 
	 */
	
	@PreDestroy
	public void preDestroyActions() {
		// The scheduler is stopped first, then the executor. Each follows the await and no-wait
		// settings given above.
		log.info("Shutting down method scheduler {}", taskScheduler);
		taskScheduler.shutdown();
		log.info("Shutting down async method executor {}", taskExecutor);
		taskExecutor.shutdown();
	}
	
	
}
