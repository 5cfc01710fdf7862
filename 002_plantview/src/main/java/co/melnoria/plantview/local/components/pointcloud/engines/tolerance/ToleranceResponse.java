/*
 * Collects the indexes of accepted candidates, on top of the code, message and error handling of
 * ResponseBase.
 */
package co.melnoria.plantview.local.components.pointcloud.engines.tolerance;

import co.melnoria.components.engines.ResponseBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Response for tolerance engine.
 *
 */
public class ToleranceResponse extends ResponseBase {

    /**
     * Starts empty and is filled only by FinalizeTolerancePostProcessor, in candidate-list order.
     */
    private List<Integer> validIndexes;

    public List<Integer> getValidIndexes() {
        return validIndexes;
    }

    public ToleranceResponse() {
        this.validIndexes = new ArrayList<>();
    }

    /**
     * Appends without checking for duplicates or range.
     */
    public void add(int validIndex) {
        this.validIndexes.add(validIndex);
    }
}
