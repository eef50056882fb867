/*
 * Answers counting and lookup questions over a list of ProgressHolder records given at
 * construction. Each method walks the whole list in order, filtering by level type.
 */
package com.syritix.vocabularybuilder.alert;

import java.util.List;

public class ProgressCounter {
    private List<ProgressHolder> progressList;

    /**
     * A raw List is accepted, so any element that is not a ProgressHolder fails with
     * ClassCastException when a loop reaches it.
     */
    public ProgressCounter(List progressList) {
        this.progressList = progressList;
    }

    public int countDoneByType(int type) {
        int count = 0;

        for(ProgressHolder progress: progressList) {
            // A level counts only when its type matches and isTestDone is true.
            if((progress.getLevelType() == type) && (progress.isTestDone())) {
                count++;
            }
        }

        return count;
    }

    public int countByType(int type) {
        int count = 0;

        for(ProgressHolder progress: progressList) {
            if(progress.getLevelType() == type) {
                count++;
            }
        }

        return count;
    }

    /**
     * Returns the first record matching both level and type, or null when none does.
     */
    public ProgressHolder findProgress(int level, int type) {
        for(ProgressHolder progress: progressList) {
            if((progress.getLevelType() == type) && (progress.getLevel() == level)) {
                return progress;
            }
        }

        return null;
    }

}
