/*
 * Holds timing figures and parallel arrays of class names and scores from a classification run,
 * and lets scripts look up one class's score by name.
 */
package com.pelvera.android.script.events;

import android.text.TextUtils;

import com.pelvera.annotations.ScriptAllowed;

import utils.StringUtils;

import org.mozilla.javascript.NativeArray;

@ScriptAllowed
public class EventOnMachineLearningResults extends EventParamObject {

    @ScriptAllowed
    public long prepareDuration, classifyDuration, totalDuration;

    @ScriptAllowed
    public NativeArray classNames, scores, indexes;

    @ScriptAllowed
    public float getScore(Object... values){
        if (values == null || values.length <= 0) return 0;

        String className = StringUtils.safeToString(values[0], null);

        if (TextUtils.isEmpty(className)) return 0;

        final long n = this.classNames.getLength();

        for(int i = 0; i < n; i++){
            if (this.classNames.get(i).equals(className))
                return (Float) this.scores.get(i);
        }

        return 0;
    }

    @Override
    @ScriptAllowed
    public String toString(){
        StringBuilder sb = new StringBuilder();

        sb.append("onMachineLearningResults event object.");
        sb.append("\nPrepare duration: ").append(prepareDuration);
        sb.append("\nClassify duration: ").append(classifyDuration);
        sb.append("\nTotal duration: ").append(totalDuration);
        sb.append(super.toString());

        return sb.toString();
    }

    /**
     * Passes nulls to the base, so every field is set after construction.
     */
    protected EventOnMachineLearningResults() {
        super(null, null, null);
    }
}
