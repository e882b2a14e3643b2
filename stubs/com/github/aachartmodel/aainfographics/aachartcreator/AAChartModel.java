// Stand-in for AAChartCore's AAChartModel (com.github.AAChartModel:AAChartCore): what a chart shows,
// set with fluent setters and read back with getters.
package com.github.aachartmodel.aainfographics.aachartcreator;

public class AAChartModel {
    private AAChartType chartType;
    private String title;
    private String subtitle;
    private String yAxisTitle;
    private Object backgroundColor;
    private Boolean dataLabelsEnabled;
    private Boolean legendEnabled;
    private String[] categories;
    private Object[] series;

    public AAChartModel chartType(AAChartType chartType) {
        this.chartType = chartType;
        return this;
    }

    public AAChartModel title(String title) {
        this.title = title;
        return this;
    }

    public AAChartModel subtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public AAChartModel yAxisTitle(String yAxisTitle) {
        this.yAxisTitle = yAxisTitle;
        return this;
    }

    public AAChartModel backgroundColor(Object backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public AAChartModel dataLabelsEnabled(Boolean dataLabelsEnabled) {
        this.dataLabelsEnabled = dataLabelsEnabled;
        return this;
    }

    public AAChartModel legendEnabled(Boolean legendEnabled) {
        this.legendEnabled = legendEnabled;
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

    public AAChartType getChartType() {
        return chartType;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getYAxisTitle() {
        return yAxisTitle;
    }

    public Object getBackgroundColor() {
        return backgroundColor;
    }

    public Boolean getDataLabelsEnabled() {
        return dataLabelsEnabled;
    }

    public Boolean getLegendEnabled() {
        return legendEnabled;
    }

    public String[] getCategories() {
        return categories;
    }

    public Object[] getSeries() {
        return series;
    }
}
