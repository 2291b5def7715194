/*
 * Formats X-axis values as whole numbers with grouping separators; with English-style separators,
 * 12345.6 shows as 12,346.
 */
package org.pelveno.totemopenhealth;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/* Custom X Axis */
class MyXAxisValueFormatter implements IAxisValueFormatter {

    private DecimalFormat mFormat;

    public MyXAxisValueFormatter() {
        mFormat = new DecimalFormat(
                "###,###,##0");
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {

        return mFormat.format(value);
    }
}
