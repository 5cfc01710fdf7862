/*
 * Configures the Spring MVC servlet context: which controllers are picked up, how request and
 * response bodies are converted, which content type is negotiated, which interceptors run on each
 * request, and how views and multipart uploads are resolved. Spring calls the overridden adapter
 * callbacks while building the MVC infrastructure and uses the @Bean methods to create the Tiles,
 * view-name and multipart beans. The injected services feed the converters and interceptors. The
 * multipart bean also sets the upload limit that an interceptor later exposes through a getter.
 */
package co.melnoria.plantview.config;

import co.melnoria.components.annotations.web.WebController;
import co.melnoria.components.annotations.web.WebControllerAdvice;
import co.melnoria.components.env.EnvironmentConfiguration;
import co.melnoria.components.system.service.SystemInfoService;
import co.melnoria.components.web.interceptor.BeansExposureInterceptor;
import co.melnoria.plantview.config.api.RestServiceConfig;
import co.melnoria.plantview.local.components.releases.service.ReleaseMonitor;
import co.melnoria.plantview.local.components.service.ServerModeInfoService;
import co.melnoria.plantview.local.components.system.service.SystemConfigService;
import co.melnoria.plantview.local.i18n.LocalMessages;
import co.melnoria.plantview.local.web.handler.PartitionKeyHandlerMethodArgumentResolver;
import co.melnoria.plantview.local.web.interceptor.ImageTokenHandlerInterceptor;
import co.melnoria.plantview.local.web.interceptor.MenuSupportInterceptor;
import co.melnoria.plantview.local.web.interceptor.MimeTypesHandler;
import co.melnoria.plantview.local.web.interceptor.ProjectFunctions;
import co.melnoria.plantview.local.web.interceptor.UnpubChangesHandlerInterceptor;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.http.converter.xml.MarshallingHttpMessageConverter;
import org.springframework.http.converter.xml.SourceHttpMessageConverter;
import org.springframework.oxm.Marshaller;
import org.springframework.oxm.Unmarshaller;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.validation.Validator;
import org.springframework.validation.beanvalidation.SpringValidatorAdapter;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;
import org.springframework.web.servlet.RequestToViewNameTranslator;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor;
import org.springframework.web.servlet.view.DefaultRequestToViewNameTranslator;
import org.springframework.web.servlet.view.tiles3.TilesConfigurer;
import org.springframework.web.servlet.view.tiles3.TilesViewResolver;

@Configuration
@EnableWebMvc
@EnableAsync(proxyTargetClass = true)
@ComponentScan(basePackages = {
        "co.melnoria.plantview.local.web.ajax.validator",
        "co.melnoria.plantview.local.web.ajax.controller",
        "co.melnoria.plantview.local.web.controller",
        "co.melnoria.plantview.local.web.server.controller",
        "co.melnoria.plantview.local.web.controller.errors",
        "co.melnoria.plantview.local.web.controller.security",
        "co.melnoria.plantview.local.web.editor",
        "co.melnoria.plantview.local.security",
        "co.melnoria.plantview.local.web.adivisor"
},
        // @formatter:off
        useDefaultFilters = false,
        includeFilters = {
                @ComponentScan.Filter({ WebController.class, WebControllerAdvice.class, RestController.class, RestControllerAdvice.class })
        }
        // @formatter:on
)
@Import(AuditingConfiguration.class)
public class WebServletContextConfiguration extends WebMvcConfigurerAdapter {

    // The mapper, marshaller and unmarshaller are wired into the JSON and XML converters below;
    // the mapper is also handed to MimeTypesHandler.
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private Marshaller marshaller;
    @Autowired
    private Unmarshaller unmarshaller;

    @Autowired
    private SpringValidatorAdapter validator;

    @Autowired
    private LocalMessages messages;
    @Autowired
    private ReleaseMonitor releaseMonitor;
    @Autowired
    private SystemConfigService systemConfigService;
    @Autowired
    private SystemInfoService systemInfoService;

    @Autowired
    private ServerModeInfoService modeInfoService;
    @Autowired
    private RestServiceConfig restServiceConfig;
    @Autowired
    private EnvironmentConfiguration environmentConfiguration;

    // Upload limit in bytes. It stays 0 until multipartResolver() assigns it, and the
    // MAX_UPLOAD_SIZE exposure reads it through the getter rather than copying it at registration.
    private long maxUploadSize;

    public long getMaxUploadSize() {
        return maxUploadSize;
    }

    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {
        // Overriding this callback replaces Spring's default converter list, so only the
        // converters added here are used. They are tried in list order, and the first one that can
        // handle the type and media type wins.
        converters.add(new ResourceHttpMessageConverter());
        converters.add(new ByteArrayHttpMessageConverter());
        converters.add(new StringHttpMessageConverter(StandardCharsets.UTF_8));
        converters.add(new FormHttpMessageConverter());
        converters.add(new SourceHttpMessageConverter());

        // Enable XML conversions
        MarshallingHttpMessageConverter xmlConverter = new MarshallingHttpMessageConverter();
        // Each MediaType is built from the type of the constant plus the subtype "xml", giving
        // application/xml and text/xml.
        xmlConverter.setSupportedMediaTypes(Arrays.asList(
                new MediaType(MediaType.APPLICATION_XML.getType(), "xml"),
                new MediaType(MediaType.TEXT_XML.getType(), "xml")
        ));
        xmlConverter.setMarshaller(marshaller);
        xmlConverter.setUnmarshaller(unmarshaller);
        converters.add(xmlConverter);

        // Enable JSON conversions
        MappingJackson2HttpMessageConverter jsonConverter = new MappingJackson2HttpMessageConverter();
        // TEXT_XML.getType() is "text", so this list yields application/json and text/json; the
        // converter is registered after the XML converter.
        jsonConverter.setSupportedMediaTypes(Arrays.asList(
                new MediaType(MediaType.APPLICATION_JSON.getType(), "json"),
                new MediaType(MediaType.TEXT_XML.getType(), "json")
        ));
        jsonConverter.setObjectMapper(objectMapper);
        converters.add(jsonConverter);
    }

    // Spring consults the path extension first, then the "mediaType" request parameter, then the
    // Accept header. For example, /projects.xml or ?mediaType=xml selects application/xml. Unknown
    // extensions are skipped rather than rejected, JAF lookup is off so only the two mapped
    // extensions resolve, and JSON is used when nothing matches.
    @Override
    public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
        // @formatter:off
        configurer
                .favorPathExtension(true)
                .ignoreUnknownPathExtensions(true)
                .favorParameter(true).parameterName("mediaType")
                .ignoreAcceptHeader(false)
                .useJaf(false)
                .defaultContentType(MediaType.APPLICATION_JSON)
                .mediaType("xml", MediaType.APPLICATION_XML)
                .mediaType("json", MediaType.APPLICATION_JSON);
        // @formatter:on
    }

    @Override
    public Validator getValidator() {
        // Hands the injected adapter to Spring MVC so that @Valid and @Validated arguments are
        // checked by it instead of a default validator.
        return validator;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        super.addInterceptors(registry);

        // A request carrying ?language=xx switches the locale through the configured
        // LocaleResolver; this interceptor is registered first, so interceptors after it see the
        // new locale.
        LocaleChangeInterceptor localeChangeInterceptor = new LocaleChangeInterceptor();
        localeChangeInterceptor.setParamName("language");
        registry.addInterceptor(localeChangeInterceptor);

        // @formatter:off
        BeansExposureInterceptor beansExposureInterceptor = new BeansExposureInterceptor();
        // Plain beans are exposed as fixed objects; the dynamic ones are passed as method
        // references, not values read now, so the interceptor can obtain current values when it
        // runs.
        beansExposureInterceptor.exposeBean("MIME_TYPE_HANDLER", new MimeTypesHandler(objectMapper));
        beansExposureInterceptor.exposeDynamicBean("MAX_NO_THREADS", systemInfoService::getMaxNumberOfThreads);
        beansExposureInterceptor.exposeBean("fn", new ProjectFunctions());
        // The mode check runs once, while interceptors are registered, so RELEASE_AVAILABLE is
        // either exposed for the whole run or not at all.
        if(modeInfoService.notOnlineMode()) {
            beansExposureInterceptor.exposeDynamicBean("RELEASE_AVAILABLE", releaseMonitor::getReleaseAvailable);
        }

        beansExposureInterceptor.exposeDynamicBean("SYSTEM_PARAMETERS", systemConfigService::getSystemConfig);
        beansExposureInterceptor.exposeBean("ENVIRONMENT", environmentConfiguration);
        // Exposes the limit computed in multipartResolver(); before that bean method has run, the
        // getter returns 0.
        beansExposureInterceptor.exposeDynamicBean("MAX_UPLOAD_SIZE", this::getMaxUploadSize);
        beansExposureInterceptor.exposeBean("REST_CONFIG", restServiceConfig);
        registry.addInterceptor(beansExposureInterceptor);
        // @formatter:on

        MenuSupportInterceptor menuSupportInterceptor = new MenuSupportInterceptor();
        // Titles are resolved from the message bundle once, at configuration time, not per
        // request. Patterns use Ant syntax: * matches one path segment and ** matches any number
        // of them, so /editor/42/builder matches the builder pattern.
        menuSupportInterceptor.addTitle("/analyzer/**", messages.getMessage("lbl.analyzer.console"));
        menuSupportInterceptor.addTitle("/recap-converter/**", messages.getMessage("lbl.recap.converter.console"));
        menuSupportInterceptor.addTitle("/e57pvz-compressor/**", messages.getMessage("lbl.e57pvz.console"));
        menuSupportInterceptor.addTitle("/editor/*/elements/**", messages.getMessage("lbl.project.action.edit.elements"));
        menuSupportInterceptor.addTitle("/editor/*/builder", messages.getMessage("lbl.project.action.edit.builder"));
        menuSupportInterceptor.addTitle("/editor/*/composer", messages.getMessage("lbl.project.action.edit.composer"));
        menuSupportInterceptor.addTitle("/editor/*/hotspots", messages.getMessage("lbl.project.action.edit.hotspots"));
        menuSupportInterceptor.addTitle("/editor/*/hotspots/**", messages.getMessage("lbl.project.action.edit.hotspot"));
        menuSupportInterceptor.addTitle("/editor/*/categories/**",
                messages.getMessage("lbl.project.action.edit.categories"));
        menuSupportInterceptor.addTitle("/editor/*/description/**",
                messages.getMessage("lbl.project.action.edit.description"));
        menuSupportInterceptor.addTitle("/player/*", messages.getMessage("lbl.project.action.player"));
        menuSupportInterceptor.addTitle("/storage/upload/*", messages.getMessage("storage.upload.header"));
        menuSupportInterceptor.addTitle("/storage/download/*", messages.getMessage("storage.download.header"));
        menuSupportInterceptor.addTitle("/storage/console/**", messages.getMessage("lbl.storage.console"));
        menuSupportInterceptor.addTitle("/projects/editor/**", messages.getMessage("lbl.project.editor.menu_support"));
        menuSupportInterceptor.addTitle("/projects/cleaner/**", messages.getMessage("project.cleaner.header"));
        menuSupportInterceptor.addTitle("/projects/list_owned/**", messages.getMessage("lbl.project.action.list"));

        // The interceptor is limited to the title patterns it holds, so every addTitle call must
        // come before this registration; patterns added later would not trigger it.
        registry
                .addInterceptor(menuSupportInterceptor)
                .addPathPatterns(menuSupportInterceptor.getTitlePatterns());


        // Calling the @Bean methods inside a @Configuration class goes through Spring's proxy, so
        // the container-managed singletons, with their injected dependencies, are registered
        // rather than new bare instances. Both apply to all paths.
        registry.addInterceptor(unpubChangesHandlerInterceptor());
        registry.addInterceptor(imageTokenHandlerInterceptor());
    }

    @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> argumentResolvers) {
        // Custom resolvers are added alongside Spring's built-in ones, letting controller methods
        // declare the partition-key argument type this resolver handles.
        argumentResolvers.add(new PartitionKeyHandlerMethodArgumentResolver());
    }

    @Bean
    public UnpubChangesHandlerInterceptor unpubChangesHandlerInterceptor() {
        return new UnpubChangesHandlerInterceptor();
    }

    @Bean
    public ImageTokenHandlerInterceptor imageTokenHandlerInterceptor() {
        return new ImageTokenHandlerInterceptor();
    }

    @Bean
    public TilesConfigurer tilesConfigurer() {
        TilesConfigurer tilesConfigurer = new TilesConfigurer();
        // Loads Tiles definitions from both XML files; the view names that controllers return must
        // match definition names in them.
        tilesConfigurer.setDefinitions("/templates/templates.xml", "/templates/views.xml");
        return tilesConfigurer;
    }

    @Bean
    public ViewResolver viewResolver() {
        // Resolves logical view names as Tiles definitions configured by the bean above.
        TilesViewResolver viewResolver = new TilesViewResolver();
        return viewResolver;
    }

    @Bean
    public RequestToViewNameTranslator viewNameTranslator() {
        // When a handler returns no view name, one is derived from the request path; for example,
        // /projects/list.html becomes projects/list, with the leading slash and extension
        // stripped.
        return new DefaultRequestToViewNameTranslator();
    }

    @Bean
    public MultipartResolver multipartResolver() {
        // The property is read in megabytes and converted to bytes: the default 50 gives 50 * 1024
        // * 1024 = 52,428,800. The method name gives the bean the name multipartResolver, which is
        // the name DispatcherServlet looks up.
        maxUploadSize = environmentConfiguration.getLong("viinplan.max_upload_size", 50L) * 1024 * 1024;
        CommonsMultipartResolver multiPartResolver = new CommonsMultipartResolver();
        multiPartResolver.setMaxUploadSize(maxUploadSize);
        // Using the same value for the per-file limit means a single file may use the whole
        // request limit.
        multiPartResolver.setMaxUploadSizePerFile(maxUploadSize);
        multiPartResolver.setDefaultEncoding(StandardCharsets.UTF_8.name());
        return multiPartResolver;
    }

}
