/* Stand-in for the chart library, which no registry here serves: only the type the chart label formatters name. */
package com.github.mikephil.charting.components;

public class AxisBase {
}
