/*
 * Contract for storing named templates, merging them with a context map, removing them, and
 * evaluating raw template text.
 */
package com.quariro.template;

import java.util.Map;

public interface TemplateEngine {
    void registerTemplate(String name, String templateContent);
    String merge(String name, Map<String, Object> contextData);
    void deleteTemplate(String name);
    String evaluate(Map<String, Object> contextData, String template);
}
