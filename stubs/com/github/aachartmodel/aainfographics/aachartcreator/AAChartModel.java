// Stand-in for AAChartCore's AAChartModel (com.github.AAChartModel:AAChartCore): what a chart shows,
// set with fluent setters; the categories and series are kept.
package com.github.aachartmodel.aainfographics.aachartcreator;

public class AAChartModel {
    private String[] categories;
    private Object[] series;

    /**
     * Ignores its argument, as do the other setters except categories and series; AAChartCore
     * stores each value.
     */
    public AAChartModel chartType(AAChartType chartType) {
        return this;
    }

    public AAChartModel title(String title) {
        return this;
    }

    public AAChartModel subtitle(String subtitle) {
        return this;
    }

    public AAChartModel yAxisTitle(String yAxisTitle) {
        return this;
    }

    public AAChartModel backgroundColor(Object backgroundColor) {
        return this;
    }

    public AAChartModel dataLabelsEnabled(Boolean dataLabelsEnabled) {
        return this;
    }

    public AAChartModel legendEnabled(Boolean legendEnabled) {
        return this;
    }

    public AAChartModel categories(String[] categories) {
        this.categories = categories;
        return this;
    }

    public AAChartModel series(Object[] series) {
        this.series = series;
        return this;
    }

    public String[] getCategories() {
        return categories;
    }

    public Object[] getSeries() {
        return series;
    }
}
