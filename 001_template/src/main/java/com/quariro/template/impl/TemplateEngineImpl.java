/*
 * Implements the template contract with a Velocity engine that loads templates from Velocity's
 * in-memory string repository instead of files. Registering and deleting write to that repository
 * through a static lookup, and merge then reads the named template back through this engine's
 * string loader. Merge and evaluate both render against a copy of the caller's map with a utils
 * helper added, and write into an in-memory string. The constructor must set every property before
 * init, and init must run before any rendering.
 */
package com.quariro.template.impl;

import com.quariro.template.TemplateEngine;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.Log4JLogChute;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;
import org.perf4j.aop.Profiled;

/**
 * {@link com.quariro.template.TemplateEngine} based on velocity.
 */
public class TemplateEngineImpl implements TemplateEngine {

    private final Logger log = Logger.getLogger(TemplateEngineImpl.class);

    /**
     * Configured and initialised once in the no-argument constructor; every rendering call goes
     * through it.
     */
    private final VelocityEngine velocity = new VelocityEngine();

    public TemplateEngineImpl() {
        // Each property here must be set before init below, which reads this configuration.
        velocity.addProperty(RuntimeConstants.RESOURCE_LOADER, "string");
        velocity.addProperty("string.resource.loader.description", "Velocity StringResource loader");
        velocity.addProperty("string.resource.loader.class", "org.apache.velocity.runtime.resource.loader.StringResourceLoader");
        velocity.addProperty("string.resource.loader.repository.class", "org.apache.velocity.runtime.resource.util.StringResourceRepositoryImpl");

        // Sends Velocity's own log output to the Log4j logger named after this class.
        velocity.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, Log4JLogChute.class.getName());
        velocity.setProperty(Log4JLogChute.RUNTIME_LOG_LOG4J_LOGGER, this.getClass().getName());
        velocity.init();
    }

    public TemplateEngineImpl(Map<String, String> resources) {
        // Chains to the configuring constructor first, so the engine is initialised before any
        // template is registered; each map key becomes a template name and its value the template
        // text.
        this();
        for (Map.Entry<String, String> resource : resources.entrySet()) {
            registerTemplate(resource.getKey(), resource.getValue());
        }
    }

    @Profiled(tag = "templateEngine#registerTemplate")
    public void registerTemplate(String name, String template) {
        log.info("Registering template with name " + name);
        StringResourceRepository repo = StringResourceLoader.getRepository();
        // Putting a second template under the same name replaces the earlier text.
        repo.putStringResource(name, template);
    }

    @Profiled(tag = "templateEngine#merge")
    public String merge(String templateName, Map<String, Object> context) {
        log.info("Merging template with context");
        long now = 0;
        if (log.isDebugEnabled()) {
            log.debug(String.format("Merging template with name %s with context %s", templateName, context));
            now = System.currentTimeMillis();
        }
        Context velocityContext = createContext(context);
        // Fails with Velocity's resource-not-found error when no template is registered under this
        // name.
        Template template = velocity.getTemplate(templateName);
        StringWriter stringWriter = new StringWriter();
        template.merge(velocityContext, stringWriter);
        stringWriter.flush();
        if (log.isDebugEnabled()) {
            long delta = System.currentTimeMillis() - now;
            log.debug(String.format("Merged template %s with context in %d ms", templateName, delta));
        }
        return stringWriter.toString();
    }

    @Profiled(tag = "templateEngine#deleteTemplate")
    public void deleteTemplate(String name) {
        log.info("Deleting template with name " + name);
        StringResourceRepository repo = StringResourceLoader.getRepository();
        repo.removeStringResource(name);
    }

    @Profiled(tag = "templateEngine#evaluate")
    public String evaluate(Map<String, Object> context, String template) {
        log.debug("Evaluating template with context");
        StringWriter writer = new StringWriter();
        // Goes through this instance's engine, so registered templates can be parsed; the class
        // name labels the template in log and error messages.
        velocity.evaluate(createContext(context), writer, "com.quariro.template.impl.TemplateEngineImpl", template);
        writer.flush();
        return writer.toString();
    }

    private static Context createContext(Map<String, Object> context) {
        // Copies the map so the caller's data is left untouched, and a caller key named utils is
        // overwritten; a null map fails here with a NullPointerException. For {name: "Ann"}, the
        // template sees $name and $utils.
        Map<String, Object> c = new HashMap<String, Object>(context);
        c.put("utils", new TemplateUtils());
        return new VelocityContext(c);
    }

}
