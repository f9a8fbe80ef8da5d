/*
 * Builds a 4x4 sample wafer map and registers a template that converts it with WafermapUtils. The
 * template prints each row and then a summary for each bin. The context supplies "wafermap" and
 * "wafermapUtils", while $utils comes from the engine. The template must be registered under
 * "report" before merge can find it.
 */
package com.quariro.example;

import com.quariro.template.TemplateEngine;
import com.quariro.template.impl.TemplateEngineImpl;
import com.quariro.template.util.wafermap.WafermapUtils;
import com.quariro.th01.DieStatus;
import com.quariro.th01.THDie;
import com.quariro.th01.ThWafermap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Renders a small wafer map as a text report through the template engine.
 */
public class WafermapReport {

    /**
     * addRule(2, "2") makes bin 2 show as "2" next to bin 1's default "1". Reference die (0,2),
     * which has bin 1, prints "R", and rows are joined with spaces.
     */
    private static final String REPORT =
            "Wafer map ('.' no die, S skipped, I inked, R reference die):\n"
            + "#set($converter = $wafermapUtils.withWafermap($wafermap).setEmpty(\".\").setSkipCode(\"S\")"
            + ".setInkCode(\"I\").addRule(2, \"2\").addRefDie(0, 2).setRefdieCode(\"R\"))\n"
            + "#foreach($row in $converter.convert())\n"
            + "$utils.join($row, \" \")\n"
            + "#end\n"
            + "Bin summary:\n"
            + "#foreach($bin in $wafermapUtils.createCatSummary($wafermap).values())\n"
            + "$utils.format(\"bin %2d: %d dies, pass=%s, inked=%s, skipped=%s\", $bin.bincode, $bin.numberOfDies,"
            + " $bin.pass, $bin.inked, $bin.skipped)\n"
            + "#end\n";

    public static void main(String[] args) {
        // Indexed as [row][column], with x the column and y the row; the null corners have no die.
        THDie[][] grid = {
            { null, die(1, 0, 1), die(2, 0, 1), null },
            { die(0, 1, 1), die(1, 1, 2), die(2, 1, 1), die(3, 1, 5, DieStatus.INK_ONLY) },
            { die(0, 2, 1), die(1, 2, 3), die(2, 2, 7, DieStatus.SKIPPED), die(3, 2, 1) },
            { null, die(1, 3, 2), die(2, 3, 1), null },
        };
        // Bins 1 and 2 count as pass, which sets the pass flag in the summary.
        ThWafermap wafermap = new ThWafermap(grid, Arrays.asList(1, 2));

        TemplateEngine engine = new TemplateEngineImpl();
        engine.registerTemplate("report", REPORT);
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("wafermap", wafermap);
        context.put("wafermapUtils", new WafermapUtils());
        // The template is merged by its registered name, and its literal line ends end up in the
        // printed text.
        System.out.print(engine.merge("report", context));
    }

    private static THDie die(int x, int y, int bincode) {
        return die(x, y, bincode, DieStatus.TESTED);
    }

    private static THDie die(int x, int y, int bincode, DieStatus status) {
        return new THDie(x, y, bincode, status);
    }
}
