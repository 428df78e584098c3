package com.mivaren.context;

/**
 * A driving score report, kept as the JSON the engine builds it from.
 */
public class DrivingScoreReport extends CkBase {

    private DrivingScoreReport(String json) {
        super(json);
    }
}
