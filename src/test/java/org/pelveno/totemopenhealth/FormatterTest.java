/*
 * Checks the chart label formatters under a US locale, which fixes the grouping comma and the
 * decimal point: point values get an empty label, x labels round 12345.6 to 12,346, and y labels
 * keep 1234.5.
 */
package org.pelveno.totemopenhealth;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

public class FormatterTest {

    @Test
    public void chartLabels() {
        Locale.setDefault(Locale.US);
        assertEquals("", new MyValueFormatter().getFormattedValue(72.5F, null, 0, null));
        assertEquals("12,346", new MyXAxisValueFormatter().getFormattedValue(12345.6F, null));
        assertEquals("1,234.5", new MyYAxisValueFormatter().getFormattedValue(1234.5F, null));
    }
}
