// Stand-in for AAChartCore's AAChartView (com.github.AAChartModel:AAChartCore): draws nothing, keeps
// the last chart model it was asked to draw.
package com.github.aachartmodel.aainfographics.aachartcreator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AAChartView extends View {
    private AAChartModel chartModel;

    public AAChartView(Context context) {
        super(context);
    }

    public AAChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void aa_drawChartWithChartModel(AAChartModel chartModel) {
        this.chartModel = chartModel;
        invalidate();
    }

    /** The model last passed to aa_drawChartWithChartModel, or null. */
    public AAChartModel getChartModel() {
        return chartModel;
    }
}
