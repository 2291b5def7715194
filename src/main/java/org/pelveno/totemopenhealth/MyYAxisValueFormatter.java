/*
 * Formats Y-axis values with grouping separators and exactly one decimal place; with English-style
 * separators, 72 shows as 72.0 and 1234.56 as 1,234.6.
 */
package org.pelveno.totemopenhealth;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/* Custom Y Axis*/
class MyYAxisValueFormatter implements IAxisValueFormatter {


    private DecimalFormat mFormat;

    public MyYAxisValueFormatter() {
        mFormat = new DecimalFormat(
                "###,###,##0.0");
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return mFormat.format(value);
    }
}
