// Stand-in for AAChartCore's AASeriesElement (com.github.AAChartModel:AAChartCore): one data series of a chart.
package com.github.aachartmodel.aainfographics.aachartcreator;

public class AASeriesElement {
    private Object[] data;

    public AASeriesElement data(Object[] data) {
        this.data = data;
        return this;
    }

    public Object[] getData() {
        return data;
    }
}
