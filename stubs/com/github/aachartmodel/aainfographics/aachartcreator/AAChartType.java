// Stand-in for AAChartCore's AAChartType (com.github.AAChartModel:AAChartCore): the kind of chart.
package com.github.aachartmodel.aainfographics.aachartcreator;

public enum AAChartType {
    Line
}
