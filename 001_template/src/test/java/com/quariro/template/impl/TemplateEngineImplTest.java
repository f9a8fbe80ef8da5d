/*
 * Tests TemplateEngineImpl through the TemplateEngine interface. They cover registering, deleting
 * and merging named templates, evaluating inline text, and the $utils helper that templates see.
 * JUnit 4 creates a new test-class instance for each test method, so every test gets a fresh
 * engine from the field and no registrations leak between tests.
 */
package com.quariro.template.impl;

import static org.junit.Assert.assertEquals;

import com.quariro.template.TemplateEngine;

import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.exception.ResourceNotFoundException;
import org.junit.Test;

public class TemplateEngineImplTest {

    private final TemplateEngine engine = new TemplateEngineImpl();

    /**
     * Builds a mutable one-entry map, unlike Collections.singletonMap, so tests can put further
     * entries into it.
     */
    private static Map<String, Object> context(String key, Object value) {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put(key, value);
        return context;
    }

    @Test
    public void mergeRendersRegisteredTemplate() {
        engine.registerTemplate("greeting", "Hello $name!");
        assertEquals("Hello World!", engine.merge("greeting", context("name", "World")));
    }

    @Test
    public void constructorRegistersTemplatesFromMap() {
        // The map constructor takes template names mapped to template text, and the test expects
        // each entry to be mergeable by name just like registerTemplate.
        TemplateEngine fromMap = new TemplateEngineImpl(Collections.singletonMap("fromMap", "Got $n"));
        assertEquals("Got 3", fromMap.merge("fromMap", context("n", 3)));
    }

    /**
     * After deleteTemplate the name no longer resolves, so the test expects Velocity's
     * ResourceNotFoundException from merge.
     */
    @Test(expected = ResourceNotFoundException.class)
    public void mergeOfDeletedTemplateFails() {
        engine.registerTemplate("gone", "text");
        engine.deleteTemplate("gone");
        engine.merge("gone", context("x", 1));
    }

    @Test
    public void evaluateRendersTextDirectly() {
        assertEquals("a-b", engine.evaluate(context("x", "b"), "a-$x"));
    }

    @Test
    public void evaluateParsesRegisteredTemplate() {
        engine.registerTemplate("header", "HEAD $name");
        // #parse inside evaluated text resolves "header" against the registered templates, giving
        // "HEAD N" followed by " body".
        assertEquals("HEAD N body", engine.evaluate(context("name", "N"), "#parse(\"header\") body"));
    }

    @Test
    public void utilsHelpersAreSeenByTemplates() {
        Map<String, Object> context = context("items", new String[] { "a", "b", "c" });
        context.put("date", new GregorianCalendar(2026, 0, 2).getTime());
        // Worked example: join of a,b,c with "," gives "a,b,c", length gives 3, "x=%02d" with 7
        // gives "x=07", and GregorianCalendar months count from zero, so month 0 formats as 01.
        assertEquals("a,b,c 3 x=07 2026-01-02", engine.evaluate(context,
                "$utils.join($items, \",\") $utils.length($items) $utils.format(\"x=%02d\", 7)"
                + " $utils.formatDate(\"yyyy-MM-dd\", $date)"));
    }

    @Test
    public void callersUtilsEntryIsOverriddenAndMapLeftUnchanged() {
        Map<String, Object> context = context("utils", "mine");
        context.put("items", new String[] { "a", "b" });
        // The caller's "utils" value is hidden by the engine's helper, because length runs and
        // gives 2.
        assertEquals("2", engine.evaluate(context, "$utils.length($items)"));
        // The caller's map still holds "mine", so evaluate must not write its helper into the map
        // it was given.
        assertEquals("mine", context.get("utils"));
    }
}
